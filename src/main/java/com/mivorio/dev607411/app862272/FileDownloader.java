package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads a file in the background and reports its state and progress through
 * local broadcasts.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev607411.app862272.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev607411.app862272.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev607411.app862272.extra.OVERWRITE";

    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev607411.app862272.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev607411.app862272.extra.TIMESTAMP";


    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread,
     * so it is volatile to keep writes visible.
     */
    private volatile boolean cancelled;

    /**
     * Holds the request being handled so onStartCommand can match cancel requests against it.
     */
    private volatile String downloadUrl;

    private volatile long requestTimestamp;

    DownloadProgressListener progressListener;
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev607411.app862272.FileDownloader.broadcast.ERROR";

    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev607411.app862272.FileDownloader.broadcast.PROGRESS";

    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev607411.app862272.FileDownloader.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev607411.app862272.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_TO_PATH = "com.mivorio.dev607411.app862272.extra.TO_PATH";

    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev607411.app862272.extra.PROGRESS_BYTES";

    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev607411.app862272.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev607411.app862272.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev607411.app862272.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev607411.app862272.extra.ERROR_MESSAGE";

    /**
     * Constructor.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file from the provided URI.
     *
     * @param uri                   HTTP URI.
     * @param toPath                Path where the file will be saved.
     * @param acceptHeader          The Accept header that will be set in the HTTP request.
     * @param unacceptableMimeTypes MIME types that should not be accepted.
     * @param overwrite             If true, existing files will be overwritten.
     * @param originalIntent        Original Intent that started the download.
     * @return A {@link File} object for the downloaded file, the existing file if overwrite is
     * false and it already exists, or null on bad parameters or a download error.
     * @throws IllegalArgumentException if toPath is a directory and the filename can not be determined.
     */
    private File downloadFile(String uri, String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        // check for bad parameters
        if ((uri == null) || (toPath == null)) {
            return null;
        }

        File file = new File(toPath);

        // the specified toPath can be a file or a directory
        if (file.isDirectory()) {

            // it's a directory, so guess a file name from the URL
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                // Thrown before the try below, so no error broadcast is sent and the exception
                // leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }

        // Returns without any DOWNLOADING broadcast, so receivers only get DOWNLOADED for an
        // existing file.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wl != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // often it was acquired.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failed acquire only logs, and the download goes on without the lock.
                    uoe.printStackTrace();
                }
            }

            // Receivers get the resolved file path, not the directory the caller passed.
            String filePath = file.getAbsolutePath();

            // send a broadcast to mark download start
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcast.putExtras(originalIntent.getExtras());
            }
            // Put after the copied extras, so these values replace any FROM_URI or TO_PATH from
            // the caller.
            broadcast.putExtra(EXTRA_FROM_URI, uri);
            broadcast.putExtra(EXTRA_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcast);

            // start the download; the listener gets its own copy of the Intent
            progressListener = new DownloadProgressListener(uri, new Intent(originalIntent));
            DownloadHelper.download(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Returning null stops onHandleIntent from sending DOWNLOADED.
            broadcastError(uri, ioe.getMessage(), originalIntent);
            return null;
        } finally {
            if (null != wl) {
                // isHeld guards the case where acquire threw and the lock was never taken.
                if (wl.isHeld())
                    wl.release();
            }
        }

        return file;
    }

    /**
     * Broadcast local cancel signal.
     *
     * @param uri            HTTP URI.
     * @param originalIntent Original Intent that started the download.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error broadcast helper.
     *
     * @param uri            HTTP URI.
     * @param errorMessage   Error message.
     * @param originalIntent Original Intent that started the download.
     */
    private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes the next onProgress return true and lets onHandleIntent report a cancel instead of
        // DOWNLOADED.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Download a file and send progress broadcasts.
     *
     * @param intent Intent with details of file transfer to request.
     * @see #BROADCAST_ERROR
     * @see #BROADCAST_DOWNLOADED
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel did its work in onStartCommand; onHandleIntent of the download reports it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means no timestamp, and such a request matches any cancel.
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((downloadUrl == null) || (filePath == null)) {
            // downloadUrl may be null here, so the error broadcast can carry a null FROM_URI.
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File file = downloadFile(downloadUrl, filePath,
                acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // Checked before the file, so a cancel wins even when a file was returned.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
        } else if (file != null) {
            // finish, notify registered listeners about the downloaded file
            String downloadedPath = file.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, downloadUrl);
            broadcast.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here on the calling thread, because the worker is busy with the
            // download it should stop.
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // a cancel request older than the current download does not apply to it
                boolean matched = ((timestamp == 0) || (requestTimestamp == 0)
                        || (timestamp >= requestTimestamp));

                // cancel if the URI is not specified or if it matches and the timestamp matches
                if ((uri == null)
                        || ((uri.length() > 0) && uri.equals(downloadUrl) && matched)) {
                    // don't allow callbacks to progress listener and finish transfer
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Without a start id, this stops the service even if other requests are
                    // pending.
                    stopSelf();
                }
            }
        }

        // Queues the intent for onHandleIntent as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Download progress listener implementation that sends progress broadcasts.
     */
    private final class DownloadProgressListener implements DownloadHelper.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        /**
         * Constructor.
         *
         * @param fromUri   HTTP URI.
         * @param newIntent Original Intent that started the download.
         */
        DownloadProgressListener(String fromUri, Intent newIntent) {
            this.fromUri = fromUri;
            originalIntent = newIntent;
        }

        @Override
        public final int getProgressStep() {
            // update progress every 5% of data or every 2MB, whichever is larger
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // check if the transfer has been cancelled
            if (!cancelled) {
                broadcastProgress(fromUri, originalIntent, progressBytes, totalBytes);
            }

            // Returning true tells the caller to stop; no progress broadcast is sent once
            // cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long length) {
            // Stays 0 until set, which then appears in progress broadcasts as TOTAL_BYTES.
            totalBytes = length;
        }
    }

    /**
     * Send a progress broadcast.
     *
     * @param uri            HTTP URI.
     * @param originalIntent Original Intent that started the download.
     * @param progressBytes  Number of bytes downloaded.
     * @param totalBytes     Total file size in bytes.
     */
    private void broadcastProgress(String uri, Intent originalIntent,
                                   long progressBytes, long totalBytes) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        // Put after the copied extras, so these values replace any the caller supplied.
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

}
