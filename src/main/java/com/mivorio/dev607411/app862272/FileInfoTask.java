/*
 * Loads a MediaMetadataRetriever from the path or URL in the background and builds a TrackDetails
 * from it. The result, or null after a runtime failure, goes to the listener on the main thread.
 */
package com.mivorio.dev607411.app862272;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file given by path or by URL: execute(pathOrUrl). The listener gets null
 * when the file cannot be read.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackDetails> {
    private final TrackInfoListener listener;

    FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... files) {
        String file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A string containing "://" is treated as a URL and given to the overload that takes
            // request headers, here an empty map. Anything else is opened as a local path.
            if (file.contains("://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs in finally, so the retriever is freed on success and on failure.
                // Its IOException is only printed, so the result already chosen is kept.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
