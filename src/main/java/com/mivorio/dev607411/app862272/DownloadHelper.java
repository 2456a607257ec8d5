/*
 * Opens one HTTP connection and refuses the response by status code or MIME type before any file
 * is written. It then copies the body in 8 KiB reads, reports progress every step bytes plus a
 * final report for any remainder, and stops when the listener asks it to. The partial flag ties
 * the finally block to these steps, so the file is deleted after a stop or an exception once
 * writing has begun.
 */
package com.mivorio.dev607411.app862272;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a file over HTTP.
 */
public final class DownloadHelper {

    /**
     * Follows a download: the total size first, then the bytes received so far every step and at
     * the end.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports; read once the total size is known. */
        int getProgressStep();

        /** Returns true to stop the download, whose file is then deleted. */
        boolean onProgress(long progressBytes);

        /** Not called when the server gives no length. */
        void setTotalBytes(long length);
    }

    private DownloadHelper() {
    }

    /**
     * GETs uri with the given Accept header and writes the body to file. A response that is not
     * 2xx, or whose content type is one of unacceptableMimeTypes, is refused with an IOException
     * whose message tells why. A file left partial by a failure or a stop is deleted.
     */
    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // Stays false until writing starts, so a refusal by status or type leaves any existing
        // file at that path untouched.
        boolean partial = false;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, while 304 and 404
            // throw.
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " for " + uri);
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and lowercases the type, so "Text/HTML; charset=UTF-8" becomes
                // "text/html". The collection must therefore hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }
            // getContentLength gives -1 when the length is unknown or larger than
            // Integer.MAX_VALUE, so setTotalBytes is skipped in both cases.
            long length = connection.getContentLength();
            if (length >= 0 && listener != null)
                listener.setTotalBytes(length);
            // The floor of 1 keeps the step positive when the listener returns zero or less.
            // Without a listener, the step is set too high to be reached. For example, a step of
            // 100000 with full 8192-byte reads is first reported after 13 reads, at 106496 bytes.
            int step = listener != null ? Math.max(1, listener.getProgressStep()) : Integer.MAX_VALUE;

            long received = 0;
            long reported = 0;
            boolean stopped = false;
            byte[] buffer = new byte[8192];
            // Set before the output stream is opened, so a failure while opening or copying
            // deletes the file.
            partial = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // The stop flag is tested before each read, so a stop ends the loop without
                // reading another chunk.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (listener != null && received - reported >= step) {
                        reported = received;
                        stopped = listener.onProgress(received);
                    }
                }
            }
            // Reports the bytes received since the last report. It is skipped after a stop and
            // when nothing new arrived, such as an empty body.
            if (!stopped && listener != null && received != reported)
                stopped = listener.onProgress(received);
            // A finished download clears the flag and keeps its file. A stopped one keeps the flag
            // set, so the file is deleted.
            partial = stopped;
        } finally {
            connection.disconnect();
            if (partial)
                file.delete();
        }
    }
}
