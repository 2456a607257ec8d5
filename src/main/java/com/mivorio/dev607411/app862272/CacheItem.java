/*
 * Holds one track's cache record as plain public fields that the cache and the screens read and
 * write directly. empty() returns one shared default record for unknown tracks, so a write to it
 * would change every later lookup of an unknown track.
 */
package com.mivorio.dev607411.app862272;

/**
 * One track's entry in the audio cache: its downloaded file, whether that file is kept for offline
 * play, and the state the cache and the screens last gave it.
 */
public class CacheItem {

    public enum DownloadState {
        /**
         * Covers both download stages and playback states, so the one state field holds whichever
         * was set last.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Created once when the class loads and never replaced.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is kept for offline play. */
    public boolean pinned;

    /** Path of the downloaded file, empty before a download was started. */
    public String path = "";

    public DownloadState state = DownloadState.NONE;

    /** Playback position, as setProgress stored it. */
    public int progress;

    /**
     * The entry of a track the cache does not know. One shared instance: read it, never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
