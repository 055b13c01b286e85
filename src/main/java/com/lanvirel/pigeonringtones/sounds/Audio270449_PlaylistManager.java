/*
 * A background service runs each queued intent one at a time on a worker thread and branches on
 * the action string to read, rebuild or write a playlist. Each outcome is reported by a broadcast.
 * A static field holds the playlist shared between requests and with other components. Status is
 * kept both in a volatile field and in shared preferences, so static helpers can query progress
 * without reaching the service. Expanding needs a current playlist set beforehand, for example by
 * a load. Cancel requests are seen in onStartCommand on the main thread, which sets the volatile
 * flags the worker reads.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// The manager loads and saves playlists (in binary form) in the background.
// The manager also builds Playlists from non-binary data,
// a.k.a. "expanding" them.
// It has 4 actions (plus a pseudo-action, "onDestroy")
// * "Load" a playlist from a binary file;
// * "Expand" the current playlist;
// * "Save": write the current playlist to a binary file;
// * "Cancel" the previous actions.
// While the actions are independent of each other,
// only one action can take place at a time.
// The current playlist can also be accessed.
// Several status messages are broadcast.
public class Audio270449_PlaylistManager extends IntentService {

    // A current playlist. The playlist can be loaded from a binary file,
    // expanded from the code, and saved.
    private static Playlist currentPlaylist;

    // For saving or loading and expanding
    private volatile ManagerStatus status;

    // For cancel
    private volatile boolean cancelled;

    // For loading and saving
    private volatile Playlist.BinaryFile playlistFile;

    // For expanding
    private volatile Playlist.Expander expander;

    /**
     * IntentService needs a name for its worker thread; the UNKNOWN status stays in memory only
     * until the first setStatus call writes preferences.
     */
    public Audio270449_PlaylistManager() {
        super("Audio270449_PlaylistManager");
        this.status = ManagerStatus.UNKNOWN;
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expand or setCurrentPlaylist supplies one; being static, it
        // outlives each service instance.
        return currentPlaylist;
    }

    // Loads a playlist from a binary file. Returns null if the file is missing,
    // could not be read, or is older than the given maximum age.
    private Playlist loadPlaylist(String f, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // The new BinaryFile goes into the field so that onStartCommand and onDestroy can mark it
        // CANCELLED while the load runs.
        this.playlistFile = new Playlist.BinaryFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load and not from its end.
                long loadingTimestamp = System.currentTimeMillis();
                playlistFile.load(this, f);
                // A file still in progress after load, or one that failed, yields no playlist; a
                // failed one ends in ERROR_LOADING.
                boolean stopped = playlistFile.isInProgress()
                        || playlistFile.state == Playlist.BinaryFile.State.FAILED;
                if (playlistFile.state == Playlist.BinaryFile.State.FAILED)
                    setStatus(ManagerStatus.ERROR_LOADING);
                if (! stopped) {
                    // Example with the default one-day limit of 86400000 ms: a file stamped
                    // 3600000 ms before the load gives diff 3600000, which is in range, so FRESH;
                    // a stamp later than the load clock gives a negative diff, which is STALE; a
                    // limit of zero or less skips the age check.
                    long diff = loadingTimestamp - playlistFile.timestamp;
                    if (maxAgeInMillisecs <= 0 || (diff >= 0 && diff <= maxAgeInMillisecs)) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(ManagerStatus.FRESH);
                    } else
                        setStatus(ManagerStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is not an error broadcast here; the playlist stays null and the
                // caller reports NOT_FOUND in its not-loaded broadcast.
                setStatus(ManagerStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
            }
        }
        // Null covers every outcome but FRESH, and the caller tells them apart through the status
        // set above.
        return playlist;
    }

    // Reads the status last stored in the shared preferences.
    static ManagerStatus getStatus(ContextWrapper wrapper) {
        // UNKNOWN is the answer when nothing has been stored yet.
        ManagerStatus status = ManagerStatus.UNKNOWN;

        SharedPreferences pm = wrapper.getSharedPreferences(
                "com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager", Context.MODE_PRIVATE);

        if (pm != null && pm.contains("STATUS")) {
            String s = pm.getString("STATUS", status.name());
            // A stored string that matches no constant name makes valueOf throw
            // IllegalArgumentException.
            status = ManagerStatus.valueOf(s);
        }
        return status;
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // Saves the current playlist to a binary format, then broadcasts an Intent.
    private void savePlaylist(Playlist pl, String f) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (pl != null && f != null && ! "".equals(f)) {
            setStatus(ManagerStatus.SAVING);

            DataOutputStream s = null;
            // The field now wraps the playlist being written, replacing any BinaryFile left from a
            // load.
            this.playlistFile = new Playlist.BinaryFile(pl);

            try {
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.BinaryFile.State.RUNNING;
                    try {
                        // Creates a file. See ContextWrapper API.
                        // The same file is overwritten if it already exists.
                        s = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(f, Context.MODE_PRIVATE)));
                        this.playlistFile.write(s);
                        this.playlistFile.state = Playlist.BinaryFile.State.DONE;
                    } catch (IOException ioe) {
                        this.playlistFile.state = Playlist.BinaryFile.State.FAILED;
                        throw ioe;
                    } finally {
                        // The save counts as done only if both flush and close succeed. An
                        // IOException from either is rethrown and ends in ERROR_SAVING; close
                        // runs even when flush fails.
                        if (s != null) {
                            try {
                                s.flush();
                            } finally {
                                s.close();
                            }
                        }
                    }

                    // The rest of the code below may never be called if an IOException has been thrown.

                    setStatus(ManagerStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME", f);
                    sendBroadcast(i);
                }
                // Success returns here, so the error tail below runs only for rejected arguments
                // or a caught IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // The filename may be null in this path; broadcastError then leaves it out of the extras.
        setStatus(ManagerStatus.ERROR_SAVING);
        broadcastError(f, null);
    }

    /**
     * Updates the in-memory status and persists its name under "STATUS"; commit writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(ManagerStatus status) {
        this.status = status;
        SharedPreferences pm = this.getSharedPreferences(
                "com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager", Context.MODE_PRIVATE);
        if (pm != null) {
            SharedPreferences.Editor editor = pm.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String f, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.STATUS", this.status.name());
        if (f != null)
            i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME", f);
        if (playlistId != null)
            i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }

    /**
     * Reads the persisted status, so it works from any component holding a context, whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == ManagerStatus.EXPANDING;
    }

    /**
     * True during a load or an expand, judged from the persisted value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        ManagerStatus currentStatus = getStatus(wrapper);
        return currentStatus == ManagerStatus.LOADING || currentStatus == ManagerStatus.EXPANDING;
    }

    /**
     * True during a save or an expand; an expand that saves afterwards passes from EXPANDING to
     * SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        ManagerStatus currentStatus = getStatus(wrapper);
        return currentStatus == ManagerStatus.SAVING || currentStatus == ManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // No setup beyond the base class; all state starts in the field defaults and the
        // constructor.
        super.onCreate();
    } // onCreate

    @Override
    public void onDestroy() {
        // A file still pending or running is marked CANCELLED unless the status is SAVING, in
        // which case a write in progress keeps its state.
        if (this.status != ManagerStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.BinaryFile.State.PENDING
                || this.playlistFile.state == Playlist.BinaryFile.State.RUNNING))
            this.playlistFile.state = Playlist.BinaryFile.State.CANCELLED;

        // An unfinished expander is told to cancel, so a build still running can observe it and
        // the EXPAND branch reports CANCELLED_EXPANDING.
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING
                || this.expander.state == Playlist.Expander.State.RUNNING))
            this.expander.cancel();

        super.onDestroy();
    } // onDestroy

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(ManagerStatus.LOADING);
                String f = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME");
                // The default 86400 * 1000 is computed in int as 86400000, which fits, and is then
                // widened to long: one day in milliseconds.
                long maxAgeInMillisecs = intent.getLongExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);

                if (f != null && ! "".equals(f)) {
                    Playlist playlist = loadPlaylist(f, maxAgeInMillisecs);
                    // Cancellation wins over the result: a set flag, a file still in progress, or
                    // a cancelled expander discard even a loaded playlist and end in
                    // CANCELLED_LOADING.
                    if (cancelled || ((this.playlistFile != null) && this.playlistFile.isInProgress())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(ManagerStatus.CANCELLED_LOADING);
                        broadcastError(f, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new one.
                            this.currentPlaylist = playlist;
                            i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME", f);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME", f);
                        sendBroadcast(i);
                    }
                } else { // ! empty f
                    // A missing or empty filename is reported as a load error without touching any
                    // file.
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(f, null);
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is persisted first, so both isExpanding and isLoadingOrExpanding hold
                // while the arrays are read and built.
                setStatus(ManagerStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                Playlist cpl = getCurrentPlaylist();
                if (cpl != null) {
                    playlistId = cpl.id;
                    // Each of the four ids defaults to 0, which names no resource, so callers pass
                    // all of them for getStringArray to succeed.
                    int filesId = intent.getIntExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String f = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty check, for example with the save
                    // extra set; savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(f) &&
                            intent.getBooleanExtra(
                                    "com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel seen before the work starts is reported here, and the build is
                    // skipped.
                    if (cancelled) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (cpl != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new expander keeps the current playlist's id, title and
                            // metadata, while its track data comes from the four resource arrays.
                            expander = new Playlist.Expander(cpl.id, cpl.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                expander.kind = cpl.kind;
                                expander.description = cpl.description;
                                expander.subtitle = cpl.subtitle;
                                expander.icon = cpl.icon;
                                playlist = expander.setTrackData(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while build runs is seen here, after the fact, and any
                    // built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(ManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(ManagerStatus.EXPANDED);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before receivers hear
                            // of it.
                            this.currentPlaylist = playlist;
                            i.putExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status goes on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand)
                            savePlaylist(playlist, f);

                    } else if (! cancelled) { // a cancel seen before expanding is reported above
                        // Reached when resources or the build gave no playlist and no earlier
                        // cancel was reported.
                        setStatus(ManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs an existing playlist; without one, no playlist id can be
                    // sent.
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.action.SAVE".equals(action)) {
                // Set here so that even a rejected save shows SAVING briefly; savePlaylist sets it
                // again for valid arguments.
                setStatus(ManagerStatus.SAVING);

                Playlist pl = getCurrentPlaylist();
                String f = intent.getStringExtra("com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.FILENAME");
                // Whatever playlist is current is written; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(pl, f);
            } else if ("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    } // onHandleIntent

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (playlistFile != null)
                    this.playlistFile.state = Playlist.BinaryFile.State.CANCELLED;
                if (expander != null)
                    this.expander.cancel();
                // stopSelf without a start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, whose
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
