/*
 * Checks that AudioCacheService passes SAVE_CACHE to AudioCacheSaver and LOAD_CACHE to
 * AudioCacheLoader, and rebroadcasts their replies under its own AudioCache prefix. setUp gives
 * every test two items, one downloaded with a path and one only queued, so a round trip shows both
 * downloaded flags, both statuses and the path. Commands are sent by calling onStartCommand
 * directly with rising start ids, and runStarted follows each one before its results are checked.
 */
package com.lanvirel.pigeonringtones.sounds;

import static com.lanvirel.pigeonringtones.sounds.ServiceHost.EXTRA;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.app;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.idle;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.last;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.runStarted;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.sent;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest {

    /**
     * Shared prefix of the service's actions and broadcasts. command appends "action." and the
     * assertions append "broadcast.".
     */
    private static final String CACHE = "com.lanvirel.pigeonringtones.sounds.AudioCache.";
    /**
     * Only used as keys; nothing is fetched in these tests.
     */
    private static final String COO = "http://sounds/coo.ogg";
    private static final String WINGS = "http://sounds/wings.ogg";

    private AudioCacheService service;

    @Before
    public void setUp() {
        service = start(AudioCacheService.class, new Intent(CACHE + "action.START"));
        // COO is complete and WINGS only queued, so a reloaded map can be told apart from a fresh
        // one on every field the assertions read.
        service.setFilePath(COO, "/ringtones/coo.ogg");
        service.setDownloaded(COO, true);
        service.setStatus(COO, CacheItem.CacheState.DOWNLOADED);
        service.setStatus(WINGS, CacheItem.CacheState.QUEUED);
    }

    private static Intent command(String action, String filename) {
        Intent i = new Intent(CACHE + "action." + action);
        // A null filename leaves FILENAME out, which the save test uses to reach the default name.
        return (filename == null) ? i : i.putExtra(EXTRA + "FILENAME", filename);
    }

    // A fresh service that loads the file.
    private static AudioCacheService load(String filename) throws ClassNotFoundException {
        // The start intent itself carries LOAD_CACHE, and runStarted follows before the instance
        // is returned, so the assertions see its loaded items.
        AudioCacheService loaded = start(AudioCacheService.class, command("LOAD_CACHE", filename));
        runStarted();
        return loaded;
    }

    @Test
    public void saveWritesTheMapToTheNamedOrTheDefaultFile() throws Exception {
        // getFileStreamPath resolves names in the folder that openFileOutput writes to, so the
        // saver's private file is found there.
        service.onStartCommand(command("SAVE_CACHE", "sounds.dat"), 0, 2);
        runStarted();
        assertTrue(app().getFileStreamPath("sounds.dat").exists());
        assertEquals("sounds.dat", last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Without FILENAME the service falls back to a default name, and that name also appears in
        // the SAVED broadcast.
        service.onStartCommand(command("SAVE_CACHE", null), 0, 3);
        runStarted();
        String defaultFile = "com.lanvirel.pigeonringtones.sounds_cache.dat";
        assertTrue(app().getFileStreamPath(defaultFile).exists());
        assertEquals(defaultFile, last(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadBringsTheSavedItemsBackIntoAFreshService() throws Exception {
        service.onStartCommand(command("SAVE_CACHE", "sounds.dat"), 0, 2);
        runStarted();

        // The items below are read through the instance that load returned, not through service,
        // so they come from sounds.dat.
        AudioCacheService loaded = load("sounds.dat");
        assertEquals("sounds.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(loaded.isCached(COO));
        assertEquals("/ringtones/coo.ogg", loaded.getFilePath(COO));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(COO));
        // WINGS keeps its false downloaded flag and QUEUED status, so fields never set survive the
        // round trip too.
        assertFalse(loaded.isCached(WINGS));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(WINGS));
        // AudioCacheMap does not parcel its listener, so this STATUS_CHANGE broadcast shows that
        // the loaded map is being listened to again.
        loaded.setStatus(WINGS, CacheItem.CacheState.READY);
        idle();
        assertEquals("READY", last(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));

        // There is no ERROR before the missing file is loaded and exactly one after. openFileInput
        // fails, AudioCacheLoader replies ERROR, and the service passes it on once.
        assertTrue(sent(CACHE + "broadcast.ERROR").isEmpty());
        load("none.dat");
        assertEquals(1, sent(CACHE + "broadcast.ERROR").size());
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterTheSave() throws Exception {
        service.onStartCommand(command("SAVE_CACHE", "sounds.dat"), 0, 2);
        // LOAD_CACHE arrives while the save is still pending, so only the saver has been started
        // at this point.
        service.onStartCommand(command("LOAD_CACHE", "sounds.dat"), 0, 3);
        Intent save = shadowOf(app()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Nothing else is queued, which shows the load was held back rather than started alongside
        // the save.
        assertNull(shadowOf(app()).peekNextStartedService());

        // Running the saver by hand makes its SAVED reply the event that releases the held load.
        start(AudioCacheSaver.class, save);
        idle();
        assertEquals(1, sent(CACHE + "broadcast.SAVED").size());
        // Peeking leaves the loader queued, so runStarted runs it next.
        Intent load = shadowOf(app()).peekNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        runStarted();
        assertEquals("sounds.dat", last(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void destroyingTheServiceSavesTheMapBackToTheFileItCameFrom() throws Exception {
        // The map is saved and loaded first so that the service knows its source file. The WINGS
        // change is then made only in memory.
        service.onStartCommand(command("SAVE_CACHE", "sounds.dat"), 0, 2);
        runStarted();
        AudioCacheService loaded = load("sounds.dat");
        loaded.setStatus(WINGS, CacheItem.CacheState.READY);

        // onDestroy is called directly, and runStarted runs the save it queues. A further instance
        // loading the same file then reads READY back.
        loaded.onDestroy();
        runStarted();
        assertEquals(CacheItem.CacheState.READY, load("sounds.dat").getStatus(WINGS));
    }

    @Test
    public void saverAndLoaderStoppedBeforeTheirResultSendCancelled() {
        service.onStartCommand(command("SAVE_CACHE", "sounds.dat"), 0, 2);
        Intent save = shadowOf(app()).getNextStartedService();
        // create().destroy() runs onDestroy before any intent is handled, so cancelled is already
        // true when onHandleIntent runs on this thread.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().destroy().get();
        // The saver still writes the file, but its reply is CANCELLED, which the service
        // rebroadcasts under its own prefix.
        saver.onHandleIntent(save);
        idle();
        assertEquals(1, sent(CACHE + "broadcast.CANCELLED").size());

        service.onStartCommand(command("LOAD_CACHE", "sounds.dat"), 0, 3);
        Intent load = shadowOf(app()).getNextStartedService();
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class, load).create().destroy().get();
        loader.onHandleIntent(load);
        idle();
        // Two in all, one from the saver and one from the loader. The last still names the file,
        // so a receiver can tell which request ended.
        assertEquals(2, sent(CACHE + "broadcast.CANCELLED").size());
        assertEquals("sounds.dat", last(CACHE + "broadcast.CANCELLED").getStringExtra(EXTRA + "FILENAME"));
    }
}
