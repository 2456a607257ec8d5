/*
 * Holds one parse of a stream's status page: the listener counts, whether the server has a source,
 * the bitrate and the current song. Every field is final, so an instance never changes after it is
 * built. empty() always returns the same shared instance, which is what lets a reference test tell
 * "no metadata" apart from real figures.
 */
package com.mivorio.dev607411.app862272;

/**
 * The figures of a live stream's SHOUTcast-style status page ("/7.html"). The screens compare a
 * result with empty() by reference: that one instance means "no metadata".
 */
final class TrackInfo {
    /**
     * All the figures are zero and the title is empty. A parsed page that happens to give the same
     * values is still a different object, so it is not mistaken for this one.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the server has a source, 0 when not. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Unlike the figures, the song title is reached only through getSongTitle.
     */
    private final String songTitle;

    /** The arguments come in the order of the status page's line. */
    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackInfo empty() {
        // Returns the stored constant and never builds a new object.
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
