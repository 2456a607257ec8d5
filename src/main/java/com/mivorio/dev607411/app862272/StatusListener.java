/*
 * The callback through which the audio cache reports a track's new download state, keyed by the
 * track's uri.
 */
package com.mivorio.dev607411.app862272;

/**
 * Told when a track's state in the audio cache changes.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.DownloadState status);
}
