/*
 * Robolectric tests that drive Audio270449_PlaylistManager only through intents and then check its
 * status, its broadcasts and the static current playlist. Each test sets a header-only playlist as
 * current, sends EXPAND, SAVE, LOAD or CANCEL intents through send, and then reads the results
 * with ServiceHost. The manager instance, the current playlist and the recorded broadcasts all
 * carry over from one send to the next within a test, so the order of sends in each test matters.
 */
package com.lanvirel.pigeonringtones.sounds;

import static com.lanvirel.pigeonringtones.sounds.ServiceHost.app;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.idle;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.last;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.sent;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for both the manager's actions and its broadcasts, for example MANAGER +
     * "action.SAVE" or MANAGER + "broadcast.ERROR".
     */
    private static final String MANAGER = "com.lanvirel.pigeonringtones.sounds.Audio270449.PlaylistManager.";
    /**
     * Prefix for every extra key, both the ones sent and the ones read back from broadcasts.
     */
    private static final String EXTRA = "com.lanvirel.pigeonringtones.sounds.PlaylistManager.extra.";

    private Audio270449_PlaylistManager manager;
    private Playlist header;

    // The current playlist to expand: a header with no tracks.
    @Before
    public void setUp() {
        Playlist.Expander expander = new Playlist.Expander("pigeons", "Pigeon sounds");
        expander.kind = "ringtones";
        expander.description = "Sounds of pigeons";
        expander.subtitle = "Coo";
        expander.icon = "pigeon.png";
        header = expander.build();
        Audio270449_PlaylistManager.setCurrentPlaylist(header);
    }

    // Hands the intent to the manager as Android does, and waits until it is handled.
    private void send(Intent intent) {
        // Only the first send builds the service, through the manifest check in ServiceHost.start;
        // later sends reuse the same instance and pass start id 2.
        if (manager == null)
            manager = start(Audio270449_PlaylistManager.class, intent);
        else
            manager.onStartCommand(intent, 0, 2);
        // Without idling, the work and the broadcasts would still be queued when the assertions
        // run.
        idle();
    }

    private static Intent action(String action, String filename) {
        return new Intent(MANAGER + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(int trackTypesId) {
        // FILENAME is put as null here, so an expand saves only when a caller overrides both
        // FILENAME and SAVE_AFTER_EXPANDING.
        return action("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId);
    }

    private static ManagerStatus status() {
        return Audio270449_PlaylistManager.getStatus(app());
    }

    private static String describe(Playlist p) {
        // Flattens every header field and then each track in order into one pipe-separated string,
        // so a single assertEquals compares whole playlists, including track order.
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.kind + "|" + p.description + "|" + p.subtitle + "|" + p.icon);
        for (Playlist.Track t : p.tracks)
            s.append("|").append(t.file).append(",").append(t.title).append(",").append(t.description).append(",").append(t.trackType);
        return s.toString();
    }

    @Test
    public void expandBuildsOneTrackPerArrayEntryAndSavesWhenAsked() {
        send(expand(R.array.track_types));
        assertEquals(ManagerStatus.EXPANDED, status());
        assertEquals("pigeons", last(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Resources r = app().getResources();
        String[] files = r.getStringArray(R.array.track_files);
        String[] titles = r.getStringArray(R.array.track_titles);
        String[] descriptions = r.getStringArray(R.array.track_descriptions);
        String[] types = r.getStringArray(R.array.track_types);
        StringBuilder expected = new StringBuilder(describe(header));
        // Track i is built from entry i of each of the four arrays, so with three entries per
        // array the expected string is the header followed by three "|file,title,description,type"
        // groups.
        for (int i = 0; i < files.length; i++)
            expected.append("|" + files[i] + "," + titles[i] + "," + descriptions[i] + "," + types[i]);
        assertEquals(expected.toString(), describe(Audio270449_PlaylistManager.getCurrentPlaylist()));

        // The same expand with the save flag set is expected to end in SAVED rather than EXPANDED
        // and to report the file name.
        send(expand(R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "pigeons.bin"));
        assertEquals(ManagerStatus.SAVED, status());
        assertEquals("pigeons.bin", last(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandOfUnevenArraysOrOfNoPlaylistIsAnError() {
        // The track types come from a system array, so they don't line up one to one with the
        // app's other track arrays.
        send(expand(android.R.array.phoneTypes));
        assertEquals(ManagerStatus.ERROR_EXPANDING, status());
        assertEquals("pigeons", last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A failed expand has to leave the very same header object in place, not a partly built
        // copy.
        assertSame(header, Audio270449_PlaylistManager.getCurrentPlaylist());

        Audio270449_PlaylistManager.setCurrentPlaylist(null);
        send(expand(R.array.track_types));
        assertEquals(ManagerStatus.ERROR_EXPANDING, status());
        // Broadcasts are recorded across the whole test, so two ERROR broadcasts means one for
        // each failed expand.
        assertEquals(2, sent(MANAGER + "broadcast.ERROR").size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithNoFileName() {
        send(action("SAVE", "pigeons.bin"));
        assertEquals(ManagerStatus.SAVED, status());
        assertEquals("pigeons.bin", last(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // An empty file name, not just a missing one, has to fail the save.
        send(action("SAVE", ""));
        assertEquals(ManagerStatus.ERROR_SAVING, status());
        assertEquals("ERROR_SAVING", last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReadsBackTheSavedPlaylist() {
        send(expand(R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "pigeons.bin"));
        String saved = describe(Audio270449_PlaylistManager.getCurrentPlaylist());
        // Clearing the current playlist ensures that the later comparison can only pass if LOAD
        // rebuilt it from the file.
        Audio270449_PlaylistManager.setCurrentPlaylist(null);

        send(action("LOAD", "pigeons.bin"));
        assertEquals(ManagerStatus.FRESH, status());
        assertEquals("pigeons.bin", last(MANAGER + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved, describe(Audio270449_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadTellsMissingStaleAndForeignFilesApart() throws Exception {
        send(action("LOAD", "none.bin"));
        assertEquals("NOT_FOUND", last(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        send(action("SAVE", "pigeons.bin"));
        // Sleeping 20 ms against a 10 ms maximum age leaves the file at least twice too old, so
        // the load must report STALE.
        Thread.sleep(20);
        send(action("LOAD", "pigeons.bin").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(ManagerStatus.STALE, status());

        // A private file holding plain text stands in for a file that exists but can't be read as
        // a playlist.
        try (OutputStream out = app().openFileOutput("foreign.bin", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        send(action("LOAD", "foreign.bin"));
        assertEquals(ManagerStatus.ERROR_LOADING, status());
        // There are three PLAYLIST_NOT_LOADED broadcasts, one each for the missing, the stale and
        // the foreign file.
        assertEquals(3, sent(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").size());
    }

    @Test
    public void cancelBeforeAnExpandOrALoadEndsItCancelled() {
        // The save comes first so that the later LOAD has a file to find, which makes a cancel the
        // only cause of failure.
        send(action("SAVE", "pigeons.bin"));
        // The cancel arrives before any expand or load, yet the test expects both of the following
        // operations to end cancelled.
        send(action("CANCEL", null));
        send(expand(R.array.track_types));
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, status());
        assertEquals("CANCELLED_EXPANDING", last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Audio270449_PlaylistManager.setCurrentPlaylist(null);
        send(action("LOAD", "pigeons.bin"));
        assertEquals(ManagerStatus.CANCELLED_LOADING, status());
        assertEquals("CANCELLED_LOADING", last(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // A cancelled load must leave the current playlist null instead of setting the one from
        // the file.
        assertNull(Audio270449_PlaylistManager.getCurrentPlaylist());
    }
}
