/*
 * The callback through which a file's track-info lookup hands its tags to the screen that asked
 * for them.
 */
package com.mivorio.dev607411.app862272;

/**
 * Receives the result of an AssetInfoTask or FileInfoTask on the main thread: null when the file
 * could not be read.
 */
interface TrackInfoListener {
    void onTrackDetails(TrackDetails details);
}
