/*
 * Each uri owns one mutable CacheItem. Setters create that item on demand through item(). Getters
 * answer from a fresh empty item, so a query never adds a uri. Only status changes reach the
 * listener; path, progress and downloaded changes stay silent. writeToParcel and CREATOR share one
 * field order, and AudioCacheSaver writes that form to disk, so any change to it also changes the
 * saved file format.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// The cache itself: a map from each uri to its CacheItem, with the folder that holds the files.
// It is parcelled into the intents of AudioCacheSaver and AudioCacheLoader; the listener is not.
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * A map with no items, holding the default ringtone folder read when the class is first used.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Used by createFilePath. It is kept through parcelling, so a loaded map keeps the folder it
     * was saved with rather than reading the public folder again.
     */
    private final String cacheDir;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not parcelled: a map from CREATOR has none until setListener is called, and while it is
     * null, status changes go unheard.
     */
    private AudioCacheListener listener;

    public AudioCacheMap() {
        // Defaults the folder to the shared public Ringtones directory on external storage.
        this(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    // The item of the uri, created when the map does not hold it yet.
    private CacheItem item(String uri) {
        // Used only by the setters and CREATOR. Getters go through getItem, so reading never
        // inserts a key and contains stays false for uris that were only queried.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheState status) {
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For an absent uri this is a new item each time, with status NONE, an empty path, not
        // downloaded and progress 0. Changes made to it are not stored in the map.
        return (item != null) ? item : CacheItem.empty();
    }
    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }
    @Override
    public void setListener(AudioCacheListener l) {
        listener = l;
    }
    @Override
    public void setProgress(String uri, int percent) {
        // Changes progress without telling the listener; only setStatusWithProgress both moves
        // progress and notifies.
        item(uri).progress = percent;
    }
    @Override
    public void setStatusWithProgress(String uri, int percent, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        item.progress = percent;
        item.status = status;
        statusChanged(uri, status);
    }
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).status = status;
        statusChanged(uri, status);
    }
    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }
    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }
    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }
    @Override
    public boolean isCached(String uri) {
        // True only once setDownloaded(uri, true) was called. An absent item, or one holding just
        // a path or a status, gives false.
        return getItem(uri).downloaded;
    }
    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }
    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }
    @Override
    public String getFileName(String uri) {
        // For an absent uri the path is the empty string, so the name is empty too.
        return new File(getFilePath(uri)).getName();
    }
    // A path in the cache folder named after the uri's last segment that no file holds yet:
    // "name.ext", else "name-1.ext", "name-2.ext" and so on.
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            name = "sound";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the name: ".ogg" keeps base ".ogg" and gets no
        // extension, while "coo.ogg" splits into "coo" and ".ogg".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        File file = new File(cacheDir, name);
        // Example: with coo.ogg and coo-1.ogg present, the loop tries coo-2.ogg, finds it free and
        // returns it. The path is only checked, not created, so it stays free only until some file
        // takes it.
        for (int n = 1; file.exists(); n++)
            file = new File(cacheDir, base + "-" + n + ext);
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Layout: folder, item count, then for each item its key, path, downloaded as 1 or 0,
        // status by enum name, and progress. CREATOR reads in exactly this order.
        out.writeString(cacheDir);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The folder comes from the parcel rather than from Environment, hence the private
            // constructor.
            AudioCacheMap map = new AudioCacheMap(in.readString());
            // Counts down from the stored size, and item() inserts each key as it is read.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name not in CacheState;
                // AudioCacheLoader catches that as a RuntimeException and reports ERROR.
                item.status = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }
        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
