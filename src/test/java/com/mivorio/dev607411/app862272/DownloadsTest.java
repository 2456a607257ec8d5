/*
 * Tests FileDownloader and AudioCacheService against a local HTTP server on a free port, with
 * Robolectric standing in for the system. Robolectric only records started services, so pump()
 * delivers each recorded intent to one lazily built instance per class and idles the main looper.
 * await() repeats that until a named local broadcast has arrived, and awaitIdle() waits until a
 * service has stopped itself for its last start id. The receiver collects every downloader and
 * cache broadcast in order, and actions() and statuses() turn them into short lists to assert on.
 * A latch holds /slow.mp3 half way, so a test can cancel or change state mid-download.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Prefix of the cache service's action and broadcast names.
     */
    private static final String CACHE = "com.mivorio.dev607411.app862272.AudioCache.";
    /**
     * The body of every response: 20000 bytes, all set to 7 in setUp. The server sends the first
     * 1000 bytes before any stall.
     */
    private static final byte[] TRACK = new byte[20000];

    /**
     * The /slow.mp3 handler waits on this latch after its first 1000 bytes. A test counts it down
     * once it has done what it must do mid-download, and tearDown always does so.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts every request, 404s included, so a test can show that a kept file or a cached track
     * caused no second fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Intent> received = new ArrayList<>();
    /**
     * One instance per service class name, reused by every pump, so a later intent such as a
     * cancel reaches the same object that holds the running download.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The last start id given to each service, which awaitIdle compares with the id the service
     * last stopped itself with.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared across all services, so every start id is unique.
     */
    private int startId;
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a stalled /slow.mp3 response leave other requests free to be served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Reports external storage as mounted, for code that checks it before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens for both the downloader's and the cache's broadcasts, so one list shows how they
        // interleave.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.mivorio.dev607411.app862272.FileDownloader.broadcast." + action);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "CANCELLED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(CACHE + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a handler stuck on /slow.mp3 finish before the server
        // stops, instead of waiting out its 10 seconds.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager is a singleton that outlives the test: leave no receiver in it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys every service that pump or bindCache created, so none keeps working into the
        // next test.
        for (Service service : services.values())
            service.onDestroy();
        // The registry of cache maps is static: a new test starts as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio437211_cache.dat", null);
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    /** /track.mp3 is audio, /page.html a web page, /slow.mp3 stalls half way until released. */
    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        boolean audio = path.endsWith(".mp3");
        // Any other path gets a 404 with no body (length -1); the "/missing" test relies on this.
        if (!audio && !path.equals("/page.html")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // The page is served as text/html, the type the download intents list as unacceptable.
        exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
        // Declaring the full length lets the client know the total; the progress broadcast is
        // expected to report 20000 of 20000.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(TRACK, 0, 1000);
            // The flush puts the first 1000 bytes on the wire before any stall, so the client sees
            // the download start.
            out.flush();
            if (path.equals("/slow.mp3"))
                release.await(10, TimeUnit.SECONDS);
            out.write(TRACK, 1000, TRACK.length - 1000);
        } catch (InterruptedException e) {
            // An interrupt is rethrown as an IOException, the only checked exception the handler
            // may throw.
            throw new IOException(e);
        }
    }

    /**
     * Plays the system's part: each service intent the app started goes to its service, created
     * once, then the main looper runs.
     */
    private void pump() throws ReflectiveOperationException {
        // Idles first, so work the test posted runs and can start services before the queue is
        // read.
        ShadowLooper.idleMainLooper();
        // Reads until the queue is empty, so a service started while another handles its intent is
        // delivered in the same pump.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                services.put(name, service);
            }
            // Calls onStartCommand directly with a fresh start id, as the system would for a
            // started service.
            service.onStartCommand(intent, 0, ++startId);
            lastStartIds.put(name, startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Tries up to 1000 rounds of 10 ms, about 10 seconds. Every intent received so far is checked,
     * so tests clear received before waiting for an action they have already seen.
     */
    private Intent await(String action) throws Exception {
        for (int i = 0; i < 1000; i++) {
            pump();
            for (Intent intent : received) {
                if (action.equals(intent.getAction()))
                    return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " in " + actions());
    }

    /** Waits until every intent handed to the named IntentService has been handled. */
    private void awaitIdle(Class<? extends Service> type) throws Exception {
        String name = type.getName();
        // The service has handled everything once its stopSelf id equals the last start id it was
        // given. The service must have been started through pump at least once beforehand.
        for (int i = 0; i < 1000 && shadowOf(services.get(name)).getStopSelfId() != lastStartIds.get(name); i++) {
            Thread.sleep(10);
            pump();
        }
        // A final pump delivers broadcasts and starts posted as the service finished.
        pump();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().replaceFirst(".*\\.(\\w+)\\.broadcast\\.", "$1."));
        return actions;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the STATUS_CHANGE broadcasts for this uri, in the order they arrived.
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
        }
        return statuses;
    }

    /**
     * Downloads base + path to the given file or folder, rejecting text/html.
     */
    private Intent download(String path, File file) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, base + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /** Binds AudioCacheService as the screens do, and opens their cache files. */
    private AudioCacheService bindCache() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        IBinder binder = controller.get().onBind(null);
        // Registers the created service's binder, so the bindService call below hands that same
        // binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), binder);
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // Does what the screens do on connecting: open audio_cache.dat, then load and
                // merge the screen's own Audio437211_cache.dat.
                bound[0].open("audio_cache.dat");
                bound[0].loadAndMerge("Audio437211_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind among the started services; it is no start command.
        shadowOf(app).getNextStartedService();
        // Idling runs the connection callback, which fills bound[0].
        ShadowLooper.idleMainLooper();
        // Registering the bound instance makes pump send later AudioCacheService start intents to
        // it instead of building a second one.
        services.put(AudioCacheService.class.getName(), bound[0]);
        // Delivers whatever opening and merging started.
        pump();
        return bound[0];
    }

    @Test
    public void fileDownloaderWritesTheFileAndKeepsAnExistingOne() throws Exception {
        File file = new File(app.getFilesDir(), "track.mp3");
        app.startService(download("/track.mp3", file));

        Intent downloaded = await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED"), actions());
        Intent progress = received.get(1);
        // The single PROGRESS broadcast reports all 20000 bytes, both as progress and as the
        // total.
        assertEquals(TRACK.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(TRACK.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        // OVERWRITE false: the existing file is reported as downloaded, and the server is not asked.
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Clearing lets await match the second DOWNLOADED instead of the first.
        received.clear();
        app.startService(download("/track.mp3", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADED"), actions());
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, requests.get());

        // A folder as the target: the file in it takes its name from the address.
        app.startService(download("/track.mp3", app.getFilesDir()));
        // With the folder as target, the DOWNLOADING broadcast already names filesDir/track.mp3,
        // taken from the address.
        assertEquals(file.getAbsolutePath(), await(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // Waits for the downloader to finish before reading the file it writes.
        awaitIdle(FileDownloader.class);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void fileDownloaderReportsAnUnacceptableTypeAndABadAddress() throws Exception {
        File file = new File(app.getFilesDir(), "page.mp3");
        app.startService(download("/page.html", file));
        Intent error = await(FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // The rejected page leaves no file behind.
        assertFalse(file.exists());

        received.clear();
        app.startService(download("/missing", file));
        error = await(FileDownloader.BROADCAST_ERROR);
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        // The 404 comes only after DOWNLOADING was broadcast, and it also leaves no file.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.ERROR"), actions());
        assertFalse(file.exists());
    }

    @Test
    public void fileDownloaderCancelsOnItsCancelAction() throws Exception {
        File file = new File(app.getFilesDir(), "slow.mp3");
        app.startService(download("/slow.mp3", file));
        await(FileDownloader.BROADCAST_DOWNLOADING);

        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3"));
        // The cancel must reach the downloader while the body is still held; releasing first would
        // let the download complete.
        pump();
        release.countDown();
        awaitIdle(FileDownloader.class);

        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED"), actions());
        // The partly written file is removed, and no DOWNLOADED follows the CANCELLED.
        assertFalse(file.exists());
    }

    @Test
    public void cacheServiceDownloadsATrackOnceAndDeletesIt() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/track.mp3";
        // The first request moves the item through QUEUED, DOWNLOADING and DOWNLOADED, and leaves
        // it pinned at the path the broadcast names.
        assertTrue(cache.downloadIfNeeded(uri));

        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.pinned);
        assertEquals(item.path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(item.path, cache.getCachedPath(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));

        assertTrue(cache.downloadIfNeeded(uri));
        // A second request is answered from the cache with the same path, and the server still
        // counts one request.
        Intent already = await(CACHE + "broadcast.ALREADY_IN_CACHE");
        assertEquals(item.path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(1, requests.get());

        assertTrue(cache.deleteCached(uri));
        Intent deleted = await(CACHE + "broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(item.path).exists());
        assertFalse(cache.getItem(uri).pinned);
        // Deleting removes the file but keeps the item, unpinned and in the READY state.
        assertEquals(CacheItem.DownloadState.READY, cache.getItem(uri).state);
    }

    @Test
    public void cacheServiceCancelsARunningDownload() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/slow.mp3";
        cache.downloadIfNeeded(uri);
        await(CACHE + "broadcast.DOWNLOADING");
        // The path is taken mid-download so its absence can be checked after the cancel.
        String path = cache.getCachedPath(uri);

        // The cancel is pumped before the latch opens, so it reaches the still-held download.
        cache.cancelDownload(uri);
        pump();
        release.countDown();
        awaitIdle(FileDownloader.class);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void cacheServiceMergesSavesAndLoadsItsMapInANewService() throws Exception {
        // The screen's own cache file, from an earlier run, holds another track.
        AudioCacheMap old = new AudioCacheMap(null);
        // Writes the screen's earlier cache file, with one downloaded item, before binding, so
        // loadAndMerge finds it.
        old.setPath("http://old/track.mp3", "/old/track.mp3");
        old.setStatus("http://old/track.mp3", CacheItem.DownloadState.DOWNLOADED);
        AudioCacheSaver.writeFile(app, "Audio437211_cache.dat", old);

        AudioCacheService cache = bindCache();
        assertEquals("Audio437211_cache.dat",
                await(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        String uri = base + "/track.mp3";
        cache.downloadIfNeeded(uri);
        await(CACHE + "broadcast.DOWNLOADED");
        String path = cache.getCachedPath(uri);
        // SAVE_CACHE goes as a start intent, delivered by await's pumping.
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
        await(CACHE + "broadcast.SAVED");

        // A new process: the registry is empty, and a new service reads the file.
        // The old one's last save ends before its process does.
        services.remove(AudioCacheService.class.getName()).onDestroy();
        pump();
        awaitIdle(AudioCacheSaver.class);
        // Clears the static registry entry, so the new service reads audio_cache.dat from disk as
        // a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        received.clear();
        cache = bindCache();
        assertEquals("audio_cache.dat",
                await(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));

        assertTrue(cache.getItem(uri).pinned);
        assertEquals(path, cache.getCachedPath(uri));
        // Both the track downloaded here and the merged old item come back from audio_cache.dat.
        assertEquals(CacheItem.DownloadState.DOWNLOADED, cache.getItem("http://old/track.mp3").state);
        // The merged file was deleted and is not read again.
        assertFalse(app.getFileStreamPath("Audio437211_cache.dat").exists());
        awaitIdle(AudioCacheLoader.class);
        // Received was cleared before binding and no download has run since, so the only action
        // ending in "LOADED" is the one load of audio_cache.dat.
        assertEquals(1, received.stream().filter(i -> i.getAction().endsWith("LOADED")).count());
    }

    @Test
    public void aDownloadEndingAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = bindCache();
        String uri = base + "/slow.mp3";
        cache.downloadIfNeeded(uri);
        await(CACHE + "broadcast.DOWNLOADING");
        // Switches the service to another cache file while the slow download is held, then lets
        // the download finish.
        cache.open("other_cache.dat");
        release.countDown();

        String path = await(CACHE + "broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        awaitIdle(AudioCacheSaver.class);
        CacheItem item = AudioCacheLoader.readFile(app, "audio_cache.dat").get(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        assertEquals(path, item.path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The finished download is recorded in audio_cache.dat, the file open when it started,
        // while the map now open does not count the track as cached.
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cacheServiceLoadsAFileOnlyOnceItsSaveHasLanded() throws Exception {
        AudioCacheService cache = bindCache();
        // Waits out the load that binding started, so its LOADED is cleared and cannot satisfy the
        // await below.
        awaitIdle(AudioCacheLoader.class);
        received.clear();
        String uri = base + "/track.mp3";
        cache.setStatus(uri, CacheItem.DownloadState.PAUSED);
        cache.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 0);
        // Both commands are sent directly; the save and load services they start are only recorded
        // until the loop below delivers them.
        cache.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 0);

        // The system may run a waiting loader before the saver: each started service in turn,
        // loaders first, until it has handled its intent.
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent);
        // Sorts false before true, so intents to classes ending in "Loader" run first and each is
        // handled in full before the next starts.
        started.sort(Comparator.comparing(intent -> !intent.getComponent().getClassName().endsWith("Loader")));
        for (Intent intent : started) {
            app.startService(intent);
            pump();
            awaitIdle(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        }

        await(CACHE + "broadcast.LOADED");
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE", "AudioCache.SAVED", "AudioCache.LOADED"), actions());
        // The expected order still ends with LOADED after SAVED, and the PAUSED state survives, so
        // the load read the file the save wrote.
        assertEquals(CacheItem.DownloadState.PAUSED, cache.getItem(uri).state);
    }
}
