/*
 * Fronts an in-memory audio cache map: AudioCache queries and setters are forwarded to it, and
 * downloads, saves and loads are handed to other services by intent. Their results come back as
 * broadcasts to three inner receivers registered in onCreate, which update the map and rebroadcast
 * AudioCache-level events. Status changes from the map go out both as a STATUS_CHANGE broadcast
 * and to one optional listener. Save and load each track the file they wait for, so replies for
 * other files are ignored, and a load asked for during a save waits in pendingLoadFileName until
 * the saver replies. onDestroy unregisters the receivers, saves to the last loaded file and drops
 * the map, after which the delegating methods return empty defaults.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    private final Handler handler = new Handler();

    /**
     * Each receiver is non-null exactly while registered: onCreate creates and registers it only
     * when null, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The single outside listener, replaced by setListener; while null, status changes only go out
     * as broadcasts.
     */
    private AudioCacheListener listener;

    /**
     * Set when a load intent is started and cleared by a LOADED, CANCELLED or ERROR reply naming
     * loadFileName; loadFileName also makes a repeated request for the same file return early.
     */
    private boolean isLoading;
    private String loadFileName;

    /**
     * Set by saveCache and cleared by the saver receiver; loadCache reads isSaving to decide
     * whether a load must wait.
     */
    private boolean isSaving;
    private String saveFileName;

    /**
     * Name of the last file whose load completed; onDestroy saves back to it, and while it is
     * empty that save does nothing.
     */
    String loadedFileName = "";
    /**
     * One slot only, so a second load asked for during the same save replaces the first.
     */
    String pendingLoadFileName = "";

    /**
     * Made at construction, replaced whole by the map the loader sends back, and null after
     * onDestroy.
     */
    AudioCache cache = new AudioCacheMap();
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service, so bound clients reach the
        // AudioCache methods below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Leaves the service with a map of its own, not null and not the shared EMPTY instance,
        // before a listener is set on it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Every status change of the map is relayed twice: as a STATUS_CHANGE broadcast, then to
        // the outside listener if one is set.
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheState status)
            {
                sendStatusBroadcast(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });
        // The filter covers the four FileDownloader outcomes that FileDownloaderReceiver branches
        // on.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state starts cleared whenever a new saver receiver is registered, so no
                // stale filename blocks the first saveCache.
                isSaving = false;
                saveFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Load state starts cleared the same way, so the first loadCache for any file is
                // not skipped.
                isLoading = false;
                loadFileName = "";
            }
        }
    }
    /**
     * From API 33 the three-argument overload with RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps out; older platforms lack that overload and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the save state here lets the saveCache call below go ahead even if a save
            // of the same file was still in flight.
            isSaving = false;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadFileName = "";
        }
        // Runs after the receivers are gone, so this service never hears the SAVED reply; an empty
        // loadedFileName makes it a no-op.
        saveCache(loadedFileName);
        // The listener is detached before the map is dropped so later changes to that map reach
        // neither broadcasts nor the outside listener.
        if (cache != null)
            cache.setListener(null);
        // From here every delegating method returns its empty default: an empty CacheItem, "",
        // false or NONE.
        cache = null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by exact string; START and SET_ITEM need no work, and any unknown
        // action falls through to the return.
        final String action = intent.getAction();
        if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.START")) {
            // no work needed
        } else if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name; loading
            // below does the same.
            if (filename == null || filename.length() == 0) {
                filename = "com.lanvirel.pigeonringtones.sounds_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.lanvirel.pigeonringtones.sounds_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.SET_ITEM")) {
            // no work needed
        } else if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
            // Missing OVERWRITE or AUTOPLAY extras read as false.
            boolean overwrite = intent.getBooleanExtra("com.lanvirel.pigeonringtones.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", false);
            download(from_uri, overwrite, autoplay);
        } else if (action.equals("com.lanvirel.pigeonringtones.sounds.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
            deleteItem(from_uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public CacheItem getItem(String uri) {
        // Query and setter overrides below all delegate to the map and, once it is null, return a
        // default or do nothing.
        return (cache != null)
            ? cache.getItem(uri)
            : CacheItem.empty();
    }
    @Override
    public String getCacheDirPath() {
        return (cache != null)
            ? cache.getCacheDirPath()
            : "";
    }
    @Override
    public void setListener(AudioCacheListener l) {
        // Stores the listener only; the map's own listener, set in onCreate or after a load, calls
        // it.
        listener = l;
    }
    @Override
    public void setProgress(String uri, int percent) {
        if (cache != null)
            cache.setProgress(uri, percent);
    }
    @Override
    public void setStatusWithProgress(String uri, int percent, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatusWithProgress(uri, percent, status);
    }
    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }
    @Override
    public void setFilePath(String uri, String path) {
        if (cache != null)
            cache.setFilePath(uri, path);
    }
    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true in two cases: the item is cached, overwrite is off and its file still exists,
     * giving status READY and an ALREADY_IN_CACHE broadcast; or the device is connected and a
     * FileDownloader start was issued. With no map, an empty uri, or offline and nothing usable
     * cached, it returns false and changes nothing. Example: overwrite off, item cached but its
     * file removed from disk, online: the shortcut is skipped, and a new path is made and
     * downloaded to.
     */
    public boolean download(final String from_uri, boolean overwriteExisting, boolean autoplay) {
        if (cache != null
            && from_uri != null
                && from_uri.length() > 0) {
            String to_path;
            if (!overwriteExisting
                && cache.isCached(from_uri)) {
                to_path = cache.getFilePath(from_uri);
                File f = new File(to_path);
                // isCached alone is not enough; the file on disk must still exist for the cached
                // copy to be reused.
                if (f.exists()) {
                    cache.setStatus(from_uri, CacheItem.CacheState.READY);

                    Intent res = new Intent();
                    res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", from_uri);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", to_path);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", autoplay);
                    sendBroadcast(res);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before FileDownloader starts; its DOWNLOADING broadcast later
                // moves the item on.
                cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
                // Makes the cache directory if needed; mkdirs returns false when it already
                // exists, and that result is not checked.
                new File(cache.getCacheDirPath()).mkdirs();
                to_path = cache.createFilePath(from_uri);
                // The new path is stored first so TO_PATH below is read back from the map.
                cache.setFilePath(from_uri, to_path);
                Intent dli = new Intent(this, FileDownloader.class);
                dli.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", from_uri);
                dli.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", cache.getFilePath(from_uri));
                dli.putExtra("com.lanvirel.pigeonringtones.sounds.extra.ACCEPT_HEADER", "audio/*");
                dli.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false; overwriteExisting only decides
                // whether the cached-file shortcut above is skipped.
                dli.putExtra("com.lanvirel.pigeonringtones.sounds.extra.OVERWRITE", false);
                ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                // text/html is handed to the downloader as its one unacceptable MIME type.
                unacceptable_mime_types.add("text/html");
                dli.putStringArrayListExtra("com.lanvirel.pigeonringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(dli);
                return true;
            }
        }
        return false;
    }
    /**
     * Plain error with an empty FILE extra and no ERROR_MESSAGE; used for loader and saver errors
     * and for downloader errors that carry no message.
     */
    final void sendErrorBroadcast() {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILE", "");
        sendBroadcast(res);
    }
    final void sendStatusBroadcast(String uri, CacheItem.CacheState status) {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.STATUS_CHANGE");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers can turn it back with
        // CacheState.valueOf.
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.STATUS", status.name());
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILE", uri);
        sendBroadcast(res);
    }
    @Override
    public boolean contains(String uri) {
        return (cache != null)
            ? cache.contains(uri)
            : false;
    }
    @Override
    public boolean isCached(String uri) {
        return (cache != null)
            ? cache.isCached(uri)
            : false;
    }
    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return (cache != null)
            ? cache.getStatus(uri)
            : CacheItem.CacheState.NONE;
    }
    @Override
    public String getFilePath(String uri) {
        return (cache != null)
            ? cache.getFilePath(uri)
            : "";
    }
    @Override
    public String getFileName(String uri) {
        return (cache != null)
            ? cache.getFileName(uri)
            : "";
    }

    @Override
    public String createFilePath(String uri) {
        return (cache != null)
            ? cache.createFilePath(uri)
            : "";
    }
    /**
     * Does nothing for a null or empty name or with no map, and skips a name equal to the save in
     * flight; saveFileName is cleared on every saver reply, so the same file can be saved again
     * afterwards.
     */
    final void saveCache(final String cache_filename) {
        if (cache_filename != null
            && cache_filename.length() > 0
                && cache != null) {
            if (cache_filename.equals(saveFileName))
                return;
            Intent save_intent = new Intent(this, AudioCacheSaver.class);
            // The map goes to AudioCacheSaver as a parcelable extra, which needs cache to be an
            // AudioCacheMap, as every assignment in this class makes it.
            save_intent.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            save_intent.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
            // The flag is set before the saver starts so a loadCache arriving before its reply is
            // queued, not run alongside the save.
            isSaving = true;
            saveFileName = cache_filename;
            startService(save_intent);
        }
    }
    /**
     * isLoading is not checked, so asking for a different file mid-load replaces loadFileName and
     * the earlier reply no longer matches. Example: saveCache("a") then loadCache("b") stores "b"
     * as pending; the SAVED reply for "a" clears isSaving and calls loadCache("b"), which then
     * starts the loader.
     */
    final void loadCache(final String cache_filename) {
        if (cache_filename != null
            && cache_filename.length() > 0
                && cache != null) {
            if (cache_filename.equals(loadFileName))
                return;
            // While a save is in flight the load is queued; the saver receiver starts it.
            if (isSaving) {
                pendingLoadFileName = cache_filename;
                return;
            }
            Intent load_intent = new Intent(this, AudioCacheLoader.class);
            load_intent.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
            isLoading = true;
            loadFileName = cache_filename;
            startService(load_intent);
            // Clears the queue slot when the load just started is the queued one.
            if (cache_filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }
    /**
     * Needs a map, a non-empty uri, a connection and a cached item; it then returns true whatever
     * happens to the file, whose deletion result comes later through the callback. If the stored
     * path is null or empty it still returns true but changes nothing.
     */
    public boolean deleteItem(final String uri) {
        if (cache != null
            && uri != null
                && uri.length() > 0
                    && ConnectivityChecker.isConnected()
                        && cache.isCached(uri)) {
            String filePath = cache.getFilePath(uri);
            if (filePath != null
                && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The callback runs once AsyncFileDeleter reports; on success the item goes
                    // back to not downloaded but READY and a DELETED broadcast names the path,
                    // otherwise an error broadcast carries the formatted unable_to_delete_file
                    // message.
                    AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // The service's own wrappers, as cache is null once it is destroyed.
                                setDownloaded(uri, false);
                                setStatus(uri, CacheItem.CacheState.READY);
                                sendDeletedBroadcast(uri, filePath);
                            } else {
                                sendErrorBroadcast(uri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleter.execute(filePath);
                } else {
                    // The file is already gone, so the item is reset at once, with no DELETED
                    // broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * DELETED broadcast: the item's uri plus the path of the removed file.
     */
    private void sendDeletedBroadcast(String uri, String toPath) {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.DELETED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", uri);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", toPath);
        sendBroadcast(res);
    }
    /**
     * Error broadcast carrying a message in ERROR_MESSAGE and the item's uri in FILE.
     */
    private void sendErrorBroadcast(String uri, String errorMessage) {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.ERROR_MESSAGE", errorMessage);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILE", uri);
        sendBroadcast(res);
    }
    /**
     * CANCELLED broadcast naming the cache file, used for load and save cancels.
     */
    final void sendCancelledBroadcast(String cacheFileName) {
        Intent res = new Intent();
        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.CANCELLED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cacheFileName);
        sendBroadcast(res);
    }

    /**
     * Maps FileDownloader outcomes onto the map's status and rebroadcasts them as AudioCache
     * events; any reply whose uri is null, empty or no longer in the map is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
                if (from_uri != null
                    && from_uri.length() > 0
                        && cache.contains(from_uri)) {
                    final String to_path = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH");
                    // DOWNLOADING also carries TO_PATH on, as the downloader reported it.
                    cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
                    Intent res = new Intent();
                    res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.DOWNLOADING");
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", from_uri);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", to_path);
                    sendBroadcast(res);
                }
            }
            if ("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
                if (from_uri != null
                    && from_uri.length() > 0
                        && cache.contains(from_uri)) {
                    final String to_path = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH");
                    // The downloaded flag is set before the status turns DOWNLOADED.
                    cache.setDownloaded(from_uri, true);
                    cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
                    // AUTOPLAY is passed back out as given to the downloader, which download set
                    // from its caller.
                    boolean autoplay = intent.getBooleanExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", false);
                    Intent res = new Intent();
                    res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.DOWNLOADED");
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI", from_uri);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.TO_PATH", to_path);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.AUTOPLAY", autoplay);
                    sendBroadcast(res);
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
                if (from_uri != null
                    && from_uri.length() > 0
                        && cache.contains(from_uri)) {
                    // A cancel only changes the item's status; this receiver sends no AudioCache
                    // broadcast of its own for it.
                    cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FROM_URI");
                if (from_uri != null
                    && from_uri.length() > 0
                        && cache.contains(from_uri)) {
                    cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
                    String error_string = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.ERROR_MESSAGE");
                    // A non-empty downloader message goes out in the FILE extra of the ERROR
                    // broadcast; with none, the plain error broadcast is sent.
                    if (error_string != null
                        && error_string.length() > 0) {
                        Intent res = new Intent();
                        res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.ERROR");
                        res.addCategory(Intent.CATEGORY_DEFAULT);
                        res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILE", error_string);
                        sendBroadcast(res);
                    } else {
                        sendErrorBroadcast();
                    }
                }
            }
        }

    }
    /**
     * Accepts loader replies only for the file in loadFileName; every accepted reply clears the
     * load state after its broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                    && cache_filename.equals(loadFileName)) {
                    loadedFileName = cache_filename;
                    // The whole map is replaced by the one the loader parcelled back, so a
                    // listener is attached to it as onCreate did for the first map.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lanvirel.pigeonringtones.sounds.extra.AUDIO_CACHE");
                    // A load that was both started and queued is taken off the queue here as well.
                    if (cache_filename.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheState status) {
                            sendStatusBroadcast(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    Intent res = new Intent();
                    res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.LOADED");
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
                    sendBroadcast(res);
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                    && cache_filename.equals(loadFileName)) {
                    // A cancelled load leaves the current map and loadedFileName as they were.
                    sendCancelledBroadcast(cache_filename);
                    isLoading = false;
                    loadFileName = "";
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                    && cache_filename.equals(loadFileName)) {
                    sendErrorBroadcast();
                    isLoading = false;
                    loadFileName = "";
                }
            }
        }

    }
    /**
     * Accepts saver replies only for the file in saveFileName; whichever of the three outcomes
     * arrives, the save state is cleared and a queued load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                    && cache_filename.equals(saveFileName)) {
                    Intent res = new Intent();
                    res.setAction("com.lanvirel.pigeonringtones.sounds.AudioCache.broadcast.SAVED");
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    res.putExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME", cache_filename);
                    sendBroadcast(res);
                    // isSaving must be false before loadCache runs below, otherwise the pending
                    // load would be queued again instead of started.
                    isSaving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null
                        && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself once it starts that name; it
                        // is cleared again in the next line.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                && cache_filename.equals(saveFileName)) {
                    // A cancelled save still frees a waiting load, the same as a finished one.
                    sendCancelledBroadcast(cache_filename);
                    isSaving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null
                        && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cache_filename = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.extra.FILENAME");
                if (cache_filename != null
                    && cache_filename.equals(saveFileName)) {
                    // A failed save sends the plain error broadcast and then also frees a waiting
                    // load.
                    sendErrorBroadcast();
                    isSaving = false;
                    saveFileName = "";
                    if (pendingLoadFileName != null
                        && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

    }

}
