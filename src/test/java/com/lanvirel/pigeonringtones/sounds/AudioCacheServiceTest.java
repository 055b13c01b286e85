package com.lanvirel.pigeonringtones.sounds;

import static com.lanvirel.pigeonringtones.sounds.ServiceHost.EXTRA;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.app;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.idle;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.last;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.runStarted;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.sent;
import static com.lanvirel.pigeonringtones.sounds.ServiceHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.lanvirel.pigeonringtones.sounds.AudioCache.";

    /**
     * Incremented for every request the server handles, so a reused file leaves it unchanged.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Released once /slow has flushed its first part, so the downloader is certainly inside its
     * copy loop.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * The /slow handler waits on this until the test has stopped the downloader, so the next read
     * returns only after cancelled is set.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    // Serves each path as its own body: audio, but 404 under /missing and text/html for .html.
    // /slow.ogg sends a first part, then waits for the test before it sends the rest.
    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress reads back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetches.incrementAndGet();
            byte[] body = path.getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/ogg");
            // A length of 0 selects chunked transfer, which /slow needs because its body goes out
            // in two writes. All other paths send their exact length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (path.startsWith("/slow")) {
                    out.flush();
                    firstPartSent.countDown();
                    // Waits at most ten seconds, so a test that never counts down cannot block the
                    // handler thread for good.
                    sendRest.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = start(AudioCacheService.class, new Intent(CACHE + "action.START"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void send(String action, String uri, boolean overwrite) {
        // Every request asks for AUTOPLAY, so the DOWNLOADED reply can be checked to carry it
        // back. Start id 2 is used for every command.
        service.onStartCommand(new Intent(CACHE + "action." + action)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", overwrite)
                .putExtra(EXTRA + "AUTOPLAY", true), 0, 2);
    }

    // The statuses that STATUS_CHANGE broadcast for the uri, in order.
    private static List<String> statuses(String uri) {
        // Matches on the FILE extra, which STATUS_CHANGE uses for the uri.
        List<String> found = new ArrayList<String>();
        for (Intent i : sent(CACHE + "broadcast.STATUS_CHANGE"))
            if (uri.equals(i.getStringExtra(EXTRA + "FILE")))
                found.add(i.getStringExtra(EXTRA + "STATUS"));
        return found;
    }

    private static Intent sentFor(String action, String uri) {
        for (Intent i : sent(action))
            if (uri.equals(i.getStringExtra(EXTRA + "FROM_URI")))
                return i;
        // Fails the test when no broadcast of that action names the uri in FROM_URI.
        throw new AssertionError("no " + action + " for " + uri);
    }

    @Test
    public void boundClientSetsStatusesAndHearsEachChange() {
        @SuppressWarnings("unchecked")
        AudioCache cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<String>();
        cache.setListener((uri, status) -> heard.add(uri + " " + status));

        cache.setStatus("a", CacheItem.CacheState.QUEUED);
        cache.setStatusWithProgress("b", 40, CacheItem.CacheState.DOWNLOADING);
        // setFilePath changes no status, so it is neither heard by the listener nor broadcast, and
        // heard below stays at two entries.
        cache.setFilePath("b", "/sounds/b.ogg");
        idle();

        assertEquals(Arrays.asList("a QUEUED", "b DOWNLOADING"), heard);
        assertEquals(Arrays.asList("QUEUED"), statuses("a"));
        assertEquals(Arrays.asList("DOWNLOADING"), statuses("b"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getStatus("b"));
        assertTrue(cache.contains("a"));
        assertFalse(cache.contains("c"));
        // Status DOWNLOADING does not make an item cached; only setDownloaded does.
        assertFalse(cache.isCached("b"));
        cache.setDownloaded("b", true);
        assertTrue(cache.isCached("b"));
        CacheItem b = cache.getItem("b");
        assertEquals("/sounds/b.ogg", b.filePath);
        assertEquals(40, b.progress);
        // The name is the last part of the stored path.
        assertEquals("b.ogg", cache.getFileName("b"));
        // Reading an unknown uri returns a default item but does not add it, as contains("c")
        // showed.
        assertEquals(CacheItem.CacheState.NONE, cache.getItem("c").status);
        assertEquals("", cache.getItem("c").filePath);
    }

    @Test
    public void downloadFetchesEachSoundIntoTheCacheFolder() throws Exception {
        String coo = base + "/coo.ogg";
        String wings = base + "/wings.ogg";
        // Both downloads are queued before runStarted, and each must go through QUEUED,
        // DOWNLOADING and DOWNLOADED in that order.
        send("DOWNLOAD", coo, false);
        send("DOWNLOAD", wings, false);
        runStarted();

        for (String uri : new String[] { coo, wings }) {
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            Intent done = sentFor(CACHE + "broadcast.DOWNLOADED", uri);
            assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
            // The file lies in the cache folder. Its content is the path part of the uri, for
            // example "/coo.ogg", because the server echoes it.
            assertEquals(service.getCacheDirPath(), file.getParent());
            assertArrayEquals(uri.substring(base.length()).getBytes(), Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(uri));
        }
    }

    @Test
    public void downloadOfACachedSoundReusesItsFileUnlessOverwriteIsAsked() throws Exception {
        String coo = base + "/coo.ogg";
        send("DOWNLOAD", coo, false);
        runStarted();
        String first = service.getFilePath(coo);

        // Without overwrite, a cached uri is answered from the cache: ALREADY_IN_CACHE with the
        // same path and status READY.
        send("DOWNLOAD", coo, false);
        idle();
        assertEquals(first, sentFor(CACHE + "broadcast.ALREADY_IN_CACHE", coo).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(coo));
        // Still one fetch, so no request reached the server.
        assertEquals(1, fetches.get());

        // With overwrite the sound is fetched again into a new path. createFilePath skips the
        // first file, which still exists, so coo.ogg, for example, becomes coo-1.ogg.
        send("DOWNLOAD", coo, true);
        runStarted();
        assertEquals(2, fetches.get());
        String second = last(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertNotEquals(first, second);
        assertEquals(second, service.getFilePath(coo));
        assertArrayEquals("/coo.ogg".getBytes(), Files.readAllBytes(new File(second).toPath()));
    }

    @Test
    public void downloadThatFailsEndsInErrorAndLeavesNoFile() throws Exception {
        String missing = base + "/missing.ogg";
        String page = base + "/page.html";
        // missing.ogg gets a 404, and page.html is served as text/html. That second failure shows
        // the service lists text/html among the unacceptable types.
        send("DOWNLOAD", missing, false);
        send("DOWNLOAD", page, false);
        runStarted();

        for (String uri : new String[] { missing, page }) {
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
            // No file exists for either uri, because both refusals happen before the streams are
            // opened.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        // The service hands the downloader's message on in the FILE extra.
        List<Intent> errors = sent(CACHE + "broadcast.ERROR");
        assertEquals(2, errors.size());
        // Errors arrive in queue order, and missing was sent first.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void downloaderStoppedDuringATransferRemovesThePartialFile() throws Exception {
        String slow = base + "/slow.ogg";
        send("DOWNLOAD", slow, false);
        // The FileDownloader intent the service queued is taken and run by hand, so the test can
        // stop it mid-transfer.
        Intent request = shadowOf(app()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks on the network, so it runs on its own thread while this one waits
        // on the latch.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Sets cancelled. Releasing sendRest then lets the blocked read return, the loop sees the
        // flag, and the downloader deletes the partial file and sends CANCELLED.
        downloader.onDestroy();
        sendRest.countDown();
        worker.join(10000);
        // Lets the service handle the CANCELLED reply before its status is checked.
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(slow));
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws IOException {
        // AsyncTask work runs on the calling thread at execute, and idle then delivers
        // onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String coo = base + "/coo.ogg";
        // A file is created by hand at the path the cache would pick, so no download is needed.
        String path = service.createFilePath(coo);
        new File(service.getCacheDirPath()).mkdirs();
        assertTrue(new File(path).createNewFile());
        service.setFilePath(coo, path);
        service.setDownloaded(coo, true);

        send("DELETE", coo, false);
        idle();
        assertFalse(new File(path).exists());
        // After a delete the item stays in the map, no longer downloaded, with status READY.
        assertTrue(service.contains(coo));
        assertFalse(service.isCached(coo));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(coo));
        assertEquals(path, sentFor(CACHE + "broadcast.DELETED", coo).getStringExtra(EXTRA + "TO_PATH"));

        // A folder that is not empty cannot be deleted.
        File folder = new File(service.getCacheDirPath(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setFilePath("folder", folder.getPath());
        service.setDownloaded("folder", true);
        send("DELETE", "folder", false);
        idle();
        assertTrue(folder.exists());
        // File.delete returns false for a folder that has contents, so the callback gets false.
        // The service then reports the unable_to_delete_file string, formatted with the path.
        assertEquals(app().getString(R.string.unable_to_delete_file, folder.getPath()),
                last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // A result that arrives after the service is destroyed is still reported.
        assertTrue(new File(path).createNewFile());
        service.setDownloaded(coo, true);
        send("DELETE", coo, false);
        service.onDestroy();
        idle();
        assertFalse(new File(path).exists());
        // The count reaches 2, one for each successful delete; the folder's failure was reported
        // only as ERROR.
        assertEquals(2, sent(CACHE + "broadcast.DELETED").size());
    }
}
