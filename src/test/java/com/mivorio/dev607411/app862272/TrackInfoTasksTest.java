/*
 * Robolectric tests for three background tasks that report to listeners on the main thread.
 * MetadataTask reads a stream server's "/7.html" status page from a local HttpServer. It hands
 * back either a parsed TrackInfo, or an error code followed by TrackInfo.empty(). AssetInfoTask
 * and FileInfoTask read artist, album and year through MediaMetadataRetriever, whose answers are
 * set up beforehand in ShadowMediaMetadataRetriever. The fetch and await helpers poll for up to
 * ten seconds, idling the main looper between sleeps so that results posted there are delivered,
 * and every server a test starts is stopped after it.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Every server started by stream() is kept here so that stopServers can shut it down even when
     * an assertion fails partway through a test.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            // A delay of 0 stops the server at once, without waiting for exchanges that are still
            // open.
            server.stop(0);
        }
    }

    /** A stream URL on a server whose "/7.html" answers with the given status and body. */
    private String stream(final int status, final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress();
        // a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The URL names "/stream", which has no handler, so the tests pass only because the task
        // queries "/7.html" on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Records what a MetadataTask hands its listener, in order. */
    private static final class Recorder implements MetadataTask.FileListener {
        /**
         * Holds each listener call as either the TrackInfo itself or the string "url code", so
         * that a test can compare the whole sequence with one equals.
         */
        final List<Object> calls = new ArrayList<>();
        TrackInfo info;

        @Override
        public void onTrackInfo(TrackInfo info) {
            this.info = info;
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    private static Recorder fetch(String url) throws InterruptedException {
        Recorder recorder = new Recorder();
        new MetadataTask(recorder).execute(url);
        // The loop stops once a TrackInfo arrives, which in every tested case is the last call,
        // after any error; 1000 rounds of 10 ms cap the wait at ten seconds.
        for (int i = 0; i < 1000 && recorder.info == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return recorder;
    }

    private static final class DetailsRecorder implements TrackInfoListener {
        /**
         * This flag is kept apart from details because a failed read reports null, and the wait
         * must still end.
         */
        boolean called;
        TrackDetails details;

        @Override
        public void onTrackDetails(TrackDetails details) {
            this.details = details;
            called = true;
        }
    }

    private static void await(DetailsRecorder recorder) throws InterruptedException {
        for (int i = 0; i < 1000 && !recorder.called; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Each entry is keyed on the data source, so the shadow returns it only if the task opens
     * exactly that source.
     */
    private static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    @Test
    public void statusPageGivesSongTitleAndFigures() throws Exception {
        // The first six comma-separated fields are numbers, read in the order asserted below.
        // Everything after them, commas included, is the title, with the entity &amp; decoded to
        // &.
        Recorder recorder = fetch(stream(200, "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band &amp; Co - Song, Part 2</body></html>"));
        // A single call means no error was reported before the TrackInfo.
        assertEquals(1, recorder.calls.size());
        TrackInfo info = recorder.info;
        assertEquals("Band & Co - Song, Part 2", info.getSongTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void noMetadataGivesErrorWithTheStreamUrlThenEmptyInfo() throws Exception {
        // -1 and -3: the server has no metadata page, so the screen keeps the URL and asks no more.
        String missing = stream(404, "Not found");
        // Here TrackInfo.empty() is compared with equals, while the last case below checks that it
        // is the very same instance.
        assertEquals(List.of(missing + " -1", TrackInfo.empty()), fetch(missing).calls);
        String notMetadata = stream(200, "<html><body>It works!</body></html>");
        assertEquals(List.of(notMetadata + " -3", TrackInfo.empty()), fetch(notMetadata).calls);
        // -2: no answer at all, which may pass, so the screen asks again next time.
        String gone = stream(200, "");
        // Stopping the server before the fetch leaves nothing listening on its port, so the
        // request fails without any response.
        servers.remove(servers.size() - 1).stop(0);
        Recorder recorder = fetch(gone);
        assertEquals(gone + " -2", recorder.calls.get(0));
        assertSame(TrackInfo.empty(), recorder.info);
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        tags(DataSource.toDataSource(fd.getFileDescriptor(), 16, 32), "Artist", "Album", "1999");
        DetailsRecorder recorder = new DetailsRecorder();
        new AssetInfoTask(recorder).execute(fd);
        await(recorder);
        assertEquals("Artist", recorder.details.artist);
        assertEquals("Album", recorder.details.album);
        assertEquals("1999", recorder.details.year);
    }

    @Test
    public void fileInfoTaskReadsAPathOrAUrlAndGivesNullForAnUnreadableFile() throws Exception {
        tags(DataSource.toDataSource("/sdcard/Music/a.mp3"), "Path artist", "Path album", "2001");
        tags(DataSource.toDataSource("https://stream.test/b.mp3", new java.util.HashMap<String, String>()),
                "Url artist", "Url album", "2002");
        // Opening this path makes the shadow retriever throw, so the task meets the same failure
        // as with an unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/bad.mp3"),
                new IllegalArgumentException("unreadable"));

        DetailsRecorder path = new DetailsRecorder();
        new FileInfoTask(path).execute("/sdcard/Music/a.mp3");
        await(path);
        assertEquals("Path artist", path.details.artist);
        assertEquals("2001", path.details.year);

        DetailsRecorder url = new DetailsRecorder();
        new FileInfoTask(url).execute("https://stream.test/b.mp3");
        await(url);
        assertEquals("Url album", url.details.album);

        DetailsRecorder bad = new DetailsRecorder();
        new FileInfoTask(bad).execute("/sdcard/Music/bad.mp3");
        await(bad);
        // called is checked apart from details to show that the listener still ran, with null,
        // after the exception.
        assertEquals(true, bad.called);
        assertNull(bad.details);
    }
}
