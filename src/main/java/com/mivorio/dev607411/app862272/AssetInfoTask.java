/*
 * doInBackground builds TrackDetails from one asset descriptor through a MediaMetadataRetriever,
 * and onPostExecute passes whatever it returned to the listener given at construction.
 */
package com.mivorio.dev607411.app862272;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags: execute(assetFileDescriptor). The descriptor is closed afterwards.
 * The listener gets null when the file cannot be read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // At least one descriptor must be passed, and only the first one is read.
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length are needed because an asset descriptor points into the
            // package file rather than at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackDetails.from(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure from setDataSource or TrackDetails.from becomes the null result,
            // and the finally block still runs.
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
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
