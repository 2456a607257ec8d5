/*
 * doInBackground fetches the status page, takes the text inside its body tag, and splits it into
 * six numbers and a title to build the TrackInfo. Every failure path goes through fail(), which
 * stores a negative code in the error field and returns the empty info. onPostExecute on the main
 * thread reads that field, so the url and error fields carry state from the background run to the
 * callback, and each task instance serves one execute.
 */
package com.mivorio.dev607411.app862272;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's metadata from its server's SHOUTcast-style status page, "/7.html" on the
 * stream's host and port: a body holding one line "current listeners, status, peak listeners,
 * max listeners, unique listeners, bitrate, song title". execute(streamUrl).
 * <p>
 * On the main thread the listener gets onTrackInfo with the figures; when there are none, it gets
 * onError(streamUrl, code) and then onTrackInfo(TrackInfo.empty()). Codes ERROR_NO_PAGE and
 * ERROR_NOT_METADATA say the server has no such page, so the screen keeps the URL and asks no
 * more for it; ERROR_NO_ANSWER (no connection or no complete answer) may pass, so it asks again.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo> {

    /** The server answered without the page (an HTTP status other than 200). */
    static final int ERROR_NO_PAGE = -1;
    /** No answer: the connection or the read failed. */
    static final int ERROR_NO_ANSWER = -2;
    /** The page is not a metadata page. */
    static final int ERROR_NOT_METADATA = -3;

    /**
     * DOTALL lets the body span line breaks. The reluctant group stops at the first closing tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** A status page is one short line; a server that streams audio instead is not read on. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int TIMEOUT_MILLIS = 15000;

    interface FileListener {
        void onTrackInfo(TrackInfo info);

        void onError(String url, int code);
    }

    private final FileListener listener;
    /**
     * Set in doInBackground and read in onPostExecute to name the stream in onError.
     */
    private String url;
    /**
     * Zero means success, because every error code is negative.
     */
    private int error;

    MetadataTask(FileListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but replaces its path and query. When the
            // stream URL has no port, getPort gives -1 and the new URL uses the protocol's default
            // port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers hand the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_NO_PAGE);
            }
            // A read that fails or times out is an IOException and maps to ERROR_NO_ANSWER.
            page = read(connection);
        } catch (IOException e) {
            return fail(ERROR_NO_ANSWER);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return fail(ERROR_NOT_METADATA);
        }
        // The limit of 7 keeps commas inside the title. For example, "5,1,10,100,4,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than six commas cannot hold all the figures.
        if (fields.length < 7) {
            return fail(ERROR_NOT_METADATA);
        }
        try {
            // Html.fromHtml decodes entities in the title, so "&amp;" becomes "&". A non-integer
            // in any of the first six fields falls to the catch below.
            return new TrackInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            return fail(ERROR_NOT_METADATA);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs before onTrackInfo, so the listener learns of the failure before it receives the
        // empty info.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info);
    }

    private TrackInfo fail(int code) {
        error = code;
        return TrackInfo.empty();
    }

    private static int number(String field) {
        // Trims each field so that padded values such as " 128 " still parse.
        return Integer.parseInt(field.trim());
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        char[] buffer = new char[1024];
        // The body is decoded as UTF-8 whatever charset the server declares.
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try {
            int n;
            // The cap is tested before each read, so up to 1023 characters beyond 8192 can be
            // appended. A page cut off before its closing body tag then fails as
            // ERROR_NOT_METADATA.
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) != -1) {
                page.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return page.toString();
    }
}
