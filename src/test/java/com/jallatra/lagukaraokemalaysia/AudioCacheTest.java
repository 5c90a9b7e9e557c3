/*
 * Robolectric tests that drive AudioCacheService through start intents and its binder API, against
 * an HTTP server on the local loopback address. The services that the cache starts
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater) are taken in order
 * from the shadow application's started-service queue. Each one is created and handed its intent
 * through onHandleIntent on the test thread, and then the main looper is idled so its broadcasts
 * arrive before the assertions. A local broadcast receiver registered in setUp collects the
 * cache's broadcasts in got and keeps the download notification each time the downloader reports
 * completion. tearDown releases the slow response, unregisters the receiver, destroys every
 * tracked controller and stops the server.
 */
package com.jallatra.lagukaraokemalaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jallatra.lagukaraokemalaysia.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of intent extra keys; AC is the prefix of the cache's actions and broadcasts, used as
     * AC + "action." and AC + "broadcast.".
     */
    private static final String X = "com.jallatra.lagukaraokemalaysia.extra.";
    private static final String AC = "com.jallatra.lagukaraokemalaysia.AudioCache.";
    /**
     * Body of /song.mp3: 4096 bytes, all set to 7 in the static block, so a downloaded file can be
     * compared byte for byte; /slow.mp3 sends it twice.
     */
    private static final byte[] SONG = new byte[4096];

    static {
        Arrays.fill(SONG, (byte) 7);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built through startCache or create, so tearDown can destroy them all.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Cache broadcasts in arrival order; last() scans it for the newest of one action.
     */
    private final List<Intent> got = new ArrayList<>();
    // The download notification as PROGRESS left it, seen when the downloader's DOWNLOADED comes
    private final List<Notification> shown = new ArrayList<>();
    /**
     * Holds the second half of /slow.mp3 until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The downloader's own broadcast is not kept in got; only the notification as it
            // stands at that moment is saved.
            if (intent.getAction().startsWith("com.jallatra.lagukaraokemalaysia.FileDownloader")) {
                shown.add(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
            } else {
                got.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a /slow.mp3 handler blocked on release does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", SONG));
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8", new byte[10]));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", new byte[10]));
        // Sends half, then waits for the test before the rest.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 8192 bytes but sends only 4096 before waiting, so the client's download
            // stays unfinished until release is counted down.
            ex.sendResponseHeaders(200, 2 * SONG.length);
            OutputStream out = ex.getResponseBody();
            out.write(SONG);
            out.flush();
            try {
                // Waits at most 10 seconds; if the client has closed, the second write throws and
                // the exception is swallowed.
                release.await(10, TimeUnit.SECONDS);
                out.write(SONG);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // One action per cache broadcast name, each appended to AC + "broadcast.".
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(AC + "broadcast." + a);
        }
        filter.addAction("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.DOWNLOADED");
        // An intent that carries categories matches only if the filter lists every one of them, so
        // DEFAULT is added for broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counted down before the server stops, so a slow handler still waiting finishes at once.
        release.countDown();
        // LocalBroadcastManager outlives the test, so the services' receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> c : controllers) c.destroy();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs every task already posted to the main looper, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper each turn so work
     * from background threads gets delivered; fails through assertTrue if the condition never
     * holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * With a null intent the service is only created, for tests that use the binder alone;
     * otherwise the intent is delivered once with startId 1.
     */
    private AudioCacheService startCache(Intent intent) {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(c);
        if (intent != null) c.startCommand(0, 1);
        return c.get();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheApi bind(AudioCacheService service) {
        // onBind returns an IBinder, so it is cast to reach getService.
        return ((CacheServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    /** The next started service of cls; those started before it are dropped. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            // Fails with the class name when the queue runs empty before a start of cls is found.
            assertNotNull(cls.getSimpleName() + " was not started", intent);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /**
     * Creates the service without starting it; each test delivers its intents itself.
     */
    private <T extends Service> T create(Class<T> cls, Intent intent) {
        ServiceController<T> c = Robolectric.buildService(cls, intent).create();
        controllers.add(c);
        return c.get();
    }

    private static void handle(Service service, Intent intent) throws Exception {
        // onHandleIntent is called by reflection so it runs synchronously on the calling thread.
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }

    /** Runs the next started cls on this thread, as its worker thread would. */
    private <T extends Service> T run(Class<T> cls) throws Exception {
        Intent intent = next(cls);
        T service = create(cls, intent);
        handle(service, intent);
        // Delivers the broadcasts the service posted while handling the intent.
        idle();
        return service;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        // Keeps overwriting, so the newest match is returned, or null if there is none.
        for (Intent i : got) if (i.getAction().equals(AC + "broadcast." + broadcast)) found = i;
        return found;
    }

    private PendingIntent autoplay() {
        // Immutable broadcast PendingIntent; when the cache fires it, the shadow application
        // records the broadcast that autoplaySent looks for.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("test.AUTOPLAY".equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void downloadLandsInTheCacheAndAutoplays() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache(new Intent(AC + "action.DOWNLOAD")
            .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));

        run(FileDownloader.class);

        AudioCacheApi api = bind(service);
        String path = api.getCachePath(uri);
        assertEquals(new File(api.getCacheDirectory(), AudioCacheMap.fileNameFor(uri)).getPath(), path);
        assertTrue(Arrays.equals(SONG, Files.readAllBytes(new File(path).toPath())));
        assertTrue(api.isCached(uri));
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(autoplaySent());
        // The notification saved at the downloader's completion has a progress maximum of 4096,
        // the response length.
        assertEquals(SONG.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void repeatIsAlreadyInCacheAndLeavesNoForeground() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache(null);
        AudioCacheApi api = bind(service);
        api.downloadFileDefault(uri);
        run(FileDownloader.class);

        assertTrue(api.downloadFileDefault(uri));
        idle();
        assertNotNull(last("ALREADY_IN_CACHE"));
        // run already took the first downloader start off the queue, so an empty queue means the
        // repeat started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorAreErrors() throws Exception {
        AudioCacheService service = startCache(null);
        AudioCacheApi api = bind(service);
        // Each with its ERROR_MESSAGE, which the service passes on
        for (String[] c : new String[][] {{"/page", "text/html"}, {"/gone.mp3", "404"}}) {
            String uri = base + c[0];
            api.downloadFileDefault(uri);
            run(FileDownloader.class);
            assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheStatus.ERROR, api.getCacheItem(uri).status);
            assertFalse(api.isCached(uri));
            // No partial file is left at the cache path.
            assertFalse(new File(api.getCachePath(uri)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService service = startCache(null);
        AudioCacheApi api = bind(service);
        api.downloadFileDefault(uri);
        Intent download = next(FileDownloader.class);
        FileDownloader downloader = create(FileDownloader.class, download);
        Thread worker = new Thread(() -> {
            try {
                handle(downloader, download);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        File file = new File(api.getCachePath(uri));
        // Proceeds once the first 4096 bytes are on disk and the item's status is DOWNLOADING.
        waitFor(() -> file.length() > 0 && api.getCacheItem(uri).status == CacheStatus.DOWNLOADING);

        api.cancelDownload(uri);
        // cancelDownload starts FileDownloader again; that intent goes to the busy instance
        // through onStartCommand with startId 2 while the worker is still inside onHandleIntent.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Released only after the cancel is delivered, so the download is still unfinished when
        // the cancel arrives.
        release.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheStatus.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDropsOnlyQueuedDownloadsAskedBeforeIt() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheApi api = bind(startCache(null));
        api.downloadFileDefault(uri);
        Intent download = next(FileDownloader.class);
        api.cancelDownload(uri);
        FileDownloader downloader = create(FileDownloader.class, download);
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
        handle(downloader, download);
        idle();
        assertEquals(CacheStatus.CANCELLED, api.getCacheItem(uri).status);
        assertFalse(api.isCached(uri));

        // Moves the main looper clock one second on, so the new request is made later than the
        // cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        api.downloadFileDefault(uri);
        // The same instance handles the new request, as it would for its next queued intent.
        handle(downloader, next(FileDownloader.class));
        idle();
        assertTrue(api.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache(null);
        AudioCacheApi api = bind(service);
        api.downloadFileDefault(uri);
        run(FileDownloader.class);
        File file = new File(api.getCachePath(uri));

        // DELETE goes through onStartCommand with startId 2; the DELETED broadcast comes later, so
        // it is awaited.
        service.onStartCommand(new Intent(AC + "action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        // Built outside startCache, so this service is destroyed here rather than in tearDown.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheApi api = bind(first.get());
        api.setCurrentFile("index1");
        // setCurrentFile starts a loader; index1 does not exist yet, so an ERROR broadcast is
        // expected.
        run(AudioCacheLoader.class);
        assertNotNull("missing file", last("ERROR"));

        api.setDownloaded("k1", true);
        // Sets the path on the map registered under index1, since the test sets it there rather
        // than through the API.
        AudioCacheService.findCache("index1").setFilePath("k1", "/songs/k1.mp3");
        api.setStatus("k2", CacheStatus.QUEUED);
        first.get().onStartCommand(new Intent(AC + "action.SAVE_CACHE").putExtra(X + "FILENAME", "index1"), 0, 2);
        // SAVE_CACHE starts AudioCacheSaver, which writes the index and leaves the foreground.
        AudioCacheSaver saver = run(AudioCacheSaver.class);
        assertNotNull(last("SAVED"));
        assertTrue(shadowOf(saver).isForegroundStopped());
        first.destroy();

        // A new process: nothing registered, the file only.
        AudioCacheService.registerCache("index1", null);
        AudioCacheApi again = bind(startCache(null));
        again.setCurrentFile("index1");
        run(AudioCacheLoader.class);
        assertEquals("index1", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(again.isCached("k1"));
        assertEquals("/songs/k1.mp3", again.getCachePath("k1"));
        // k2 was only QUEUED, so its entry comes back but not as cached.
        assertTrue(again.hasEntry("k2"));
        assertFalse(again.isCached("k2"));
    }

    @Test
    public void loadOfAFileNotCurrentCanBeAskedForAgain() throws Exception {
        AudioCacheService service = startCache(null);
        // Writes an empty map with capacity 8 to the app's file "other".
        new AudioCacheMap(8, null).write(app.getFileStreamPath("other"));
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(new Intent(AC + "action.LOAD_CACHE").putExtra(X + "FILENAME", "other"), 0, i);
            run(AudioCacheLoader.class);
        }
    }

    @Test
    public void requestLoadMergesAndDeletesTheOtherFile() throws Exception {
        AudioCacheApi api = bind(startCache(null));
        api.setCurrentFile("mine");
        // Drops the loader start caused by setCurrentFile, so run picks the one from requestLoad.
        shadowOf(app).clearStartedServices();
        api.setDownloaded("k1", true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        // Conflicting entry: k1 is downloaded in the current map but not in "other"; after the
        // merge it stays cached.
        other.setDownloaded("k1", false);
        other.setFilePath("k2", "/songs/k2.mp3");
        other.setDownloaded("k2", true);
        File file = app.getFileStreamPath("other");
        other.write(file);

        api.requestLoad("other");
        run(AudioCacheLoader.class);
        assertEquals("other", last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isCached("k1"));
        assertEquals("/songs/k2.mp3", api.getCachePath("k2"));
        // The merged file is deleted off the test thread, so its removal is awaited; a repeat
        // request then starts nothing.
        waitFor(() -> !file.exists());
        api.requestLoad("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingMergeFileIsNotAskedForAgain() throws Exception {
        AudioCacheApi api = bind(startCache(null));
        api.requestLoad("nothere");
        run(AudioCacheLoader.class);
        api.requestLoad("nothere");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(last("ERROR"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "/song.mp3";
        AudioCacheService service = startCache(null);
        AudioCacheApi api = bind(service);
        api.setCurrentFile("c1");
        api.downloadFile(uri, false, true, autoplay());
        api.setCurrentFile("c2");
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);

        // Read back from disk, since c1 is no longer the current map.
        AudioCacheMap c1 = AudioCacheMap.read(app.getFileStreamPath("c1"));
        assertTrue(c1.isDownloaded(uri));
        assertTrue(new File(c1.getFilePath(uri)).exists());
        assertEquals(c1.getFilePath(uri), last("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void statusChangesAreHeardOnceThroughTheBinder() {
        AudioCacheApi api = bind(startCache(null));
        api.setProgressAndStatus("k", 50, CacheStatus.QUEUED);
        api.setStatus("k", CacheStatus.QUEUED);
        idle();
        int changes = 0;
        for (Intent i : got) if (i.getAction().equals(AC + "broadcast.STATUS_CHANGE")) changes++;
        assertEquals(1, changes);
        assertEquals("QUEUED", last("STATUS_CHANGE").getStringExtra(X + "STATUS"));
        assertEquals(50, api.getCacheItem("k").progress);
        assertTrue(api.hasEntry("k"));
        assertFalse(api.hasEntry("j"));
    }

    @Test
    public void oldestEntriesGoWithTheirFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        for (String key : new String[] {"a", "b", "c"}) {
            File f = new File(app.getFilesDir(), key);
            assertTrue(f.createNewFile());
            map.setFilePath(key, f.getPath());
            map.setDownloaded(key, true);
        }
        assertFalse(map.contains("a"));
        assertTrue(map.contains("b") && map.contains("c"));
        assertFalse(new File(app.getFilesDir(), "a").exists());
        assertEquals(Arrays.asList("atrue"), deleted);
    }
}
