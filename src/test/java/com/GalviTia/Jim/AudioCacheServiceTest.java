/*
 * Drives the audio cache service against a loopback HTTP server that stands in for the network,
 * covering download, save and load, delete, cancel, refused answers and unmounted storage. Each
 * test calls the cache, then takes the service intent the app started and handles it itself with
 * runNext. The cancel test instead starts the downloader so that it works on its own thread. Work
 * that ends off the test thread reaches the cache only through the main looper, so awaitStatus
 * polls the cache while idling that looper. The server's handler records the last Accept header
 * and uses two latches to hold the slow download halfway.
 */
package com.GalviTia.Jim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.GalviTia.Jim.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService as the episode screen does and does the system's part itself: each
 * service that it starts is run here, with its intent copied through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The contents only have to match byte for byte; its length, 100000, is what the server
     * declares and what the progress broadcast must report.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * Counted down by the handler once the first 1000 bytes of /slow.mp3 are flushed, so the test
     * knows the download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler before the rest of the body until the test counts it down;
     * tearDown also counts it down, so a handler never waits out its five seconds after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    /**
     * Kept so that a test can destroy the service, which is what makes it start its saver.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // download refuses to start without mounted storage (see downloadNeedsMountedStorage), so
        // every other test needs this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // /page.html answers HTML, /missing.mp3 404, /slow.mp3 stops after its first part until
        // released, and any other path the audio.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so this one handler answers all requests.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();

            // Recorded before the path is checked, so even the 404 request leaves its header here.
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if(path.equals("/missing.mp3")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The type depends only on the suffix, so /slow.mp3 and /missing.mp3 share the
                // audio type and only /page.html gets HTML.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The HTML page also declares and sends the full 100000 audio bytes, so the client
                // can refuse it only by its type.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try(OutputStream body = exchange.getResponseBody()) {
                    body.write(AUDIO, 0, 1000);
                    // Flushing puts the first 1000 bytes on the wire before the handler blocks, so
                    // the client can report progress while it waits.
                    if(path.equals("/slow.mp3")) {
                        body.flush();
                        firstPartSent.countDown();
                        release.await(5, TimeUnit.SECONDS);
                    }
                    body.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch(Exception e) {
                    // The client went away after a cancel
                }
            }
            // Reached on both branches; it ends the exchange even after the catch.
            exchange.close();
        });
        server.start();
        // Port 0 made the system pick a free port, so the base URL is built from the address the
        // server actually bound.
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Counted down before the stop, so a handler still blocked on /slow.mp3 goes on and
        // returns instead of holding its thread.
        release.countDown();
        server.stop(0);
    }

    /**
     * The next intent that the app started, for the given service, as the system hands it on.
     */
    private Intent nextStarted(Class<?> service) {
        // Each call takes the next start that the shadow recorded, so two calls in a row give two
        // different intents; with none left this is null and the next line fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Parcel parcel = Parcel.obtain();

        assertEquals(service.getName(), intent.getComponent().getClassName());
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without this createFromParcel would start reading at
        // the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private <T extends IntentService> void runNext(Class<T> service) {
        // handleIntent runs the service's onHandleIntent on the test thread, so the work is done
        // when this returns and no waiting is needed.
        Robolectric.buildIntentService(service, nextStarted(service)).create().handleIntent();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();

        // Searches from the newest broadcast back, so a test sees the last one sent for the
        // action.
        for(int i = sent.size() - 1; i >= 0; i--) {
            if(action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // Throws instead of returning null, so a missing broadcast fails at this point with the
        // action's name.
        throw new AssertionError("no " + action);
    }

    /**
     * Waits, at most five seconds, for work on other threads to reach the cache.
     */
    private void awaitStatus(String uri, CacheStatus status) throws InterruptedException {
        // At most 500 rounds of 10 ms, five seconds; each round runs the main looper's posted
        // tasks, which is how results from other threads reach the cache.
        for(int i = 0; i < 500 && cache.getStatus(uri) != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserted again after the loop, so a timeout fails with the expected and the actual
        // status.
        assertEquals(status, cache.getStatus(uri));
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInPlace() throws Exception {
        String uri = base + "/episode.mp3";

        // The third argument comes back as the AUTOPLAY extra of the DOWNLOADED broadcast, checked
        // below.
        assertTrue(cache.download(uri, false, true));
        runNext(FileDownloader.class);

        assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.hasFile(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath()));
        // The downloader asks for audio, as the header the server recorded shows.
        assertEquals("audio/*", accept);
        assertTrue(lastBroadcast("com.GalviTia.Jim.AudioCache.broadcast.DOWNLOADED").getBooleanExtra("com.GalviTia.Jim.extra.AUTOPLAY", false));
        // The last progress broadcast carries 100000 as both done and total bytes, the length the
        // server declared.
        Intent progress = lastBroadcast("com.GalviTia.Jim.FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra("com.GalviTia.Jim.extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra("com.GalviTia.Jim.extra.TOTAL_BYTES", 0));
    }

    /**
     * On a first run there is no saved file: the service still takes the name, and saves its
     * entries under it when it is destroyed.
     */
    @Test
    public void saveAndLoadGiveBackTheSameEntries() {
        String uri = base + "/kept.mp3";

        // Nothing is saved yet, so the loader finds no file, but the name is kept for the save on
        // destroy.
        cache.requestCache("test_cache.dat");
        runNext(AudioCacheLoader.class);
        cache.setPath(uri, "/sdcard/kept.mp3");
        cache.setDownloaded(uri, true);
        cache.setProgressWithStatus(uri, 4200, CacheStatus.PAUSED);
        // Destroying the service starts the saver, which runNext then handles.
        controller.destroy();
        runNext(AudioCacheSaver.class);

        // A new instance starts with no entries, so whatever it shows after loading came from the
        // saved file.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.requestCache("test_cache.dat");
        runNext(AudioCacheLoader.class);

        assertEquals("/sdcard/kept.mp3", cache.getLocalPath(uri));
        assertTrue(cache.hasFile(uri));
        assertEquals(4200, cache.getProgress(uri));
        assertEquals(CacheStatus.PAUSED, cache.getStatus(uri));
    }

    @Test
    public void deleteRemovesTheFileAndTheEntryGoesBackToReady() throws Exception {
        String uri = base + "/episode.mp3";

        cache.download(uri, false, false);
        runNext(FileDownloader.class);
        // The path is read before the delete, because the test must then check that the file
        // itself is gone.
        File file = new File(cache.getLocalPath(uri));

        // The call returns at once; the entry reaches READY only later, so the test waits for it.
        assertTrue(cache.deleteCachedFile(uri));
        awaitStatus(uri, CacheStatus.READY);

        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));
        assertEquals(uri, lastBroadcast("com.GalviTia.Jim.AudioCache.broadcast.DELETED").getStringExtra("com.GalviTia.Jim.extra.FROM_URI"));
    }

    @Test
    public void cancelMidDownloadEndsCancelledWithNoFile() throws Exception {
        String uri = base + "/slow.mp3";

        cache.download(uri, false, false);
        // Started, not handled here: the download runs on the service's own worker thread
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // Waits until the server has sent its first part and is blocked, so the cancel lands
        // mid-download.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        // Runs the tasks that the worker posted, so the cache shows DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(uri));

        cache.cancelDownload(uri);
        // cancelDownload started a second downloader intent; it goes to the same running service
        // as start ID 2 while the first download is still open.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Lets the server go on, so the worker's blocked read returns and the cancelled download
        // can end.
        release.countDown();
        awaitStatus(uri, CacheStatus.CANCELLED);

        assertFalse(new File(cache.getLocalPath(uri)).exists());
    }

    @Test
    public void refusedAnswersEndInErrorWithNoFile() {
        // Each case pairs a path with text that the error message must hold: the HTML page comes
        // back with status 200 and is refused for its type, the other for its 404.
        String[][] cases = {{"/page.html", "text/html"}, {"/missing.mp3", "404"}};

        // Both cases use the same service instance, and each runs its own downloader intent.
        for(String[] c : cases) {
            String uri = base + c[0];

            cache.download(uri, false, false);
            runNext(FileDownloader.class);

            assertEquals(CacheStatus.ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getLocalPath(uri)).exists());
            Intent error = lastBroadcast("com.GalviTia.Jim.AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra("com.GalviTia.Jim.extra.FILE"));
            assertTrue(error.getStringExtra("com.GalviTia.Jim.extra.ERROR_MESSAGE").contains(c[1]));
        }
    }

    @Test
    public void downloadNeedsMountedStorage() {
        String uri = base + "/episode.mp3";

        // Set after setUp mounted storage, so only this test sees unmounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertFalse(cache.download(uri, false, false));
        // No downloader was started, so no intent is waiting.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A refused download leaves no entry behind, so the status stays NONE.
        assertEquals(CacheStatus.NONE, cache.getStatus(uri));
    }
}
