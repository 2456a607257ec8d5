/*
 * Holds the artist, album and year that a track-info lookup reads from one file. from builds it in
 * one step from a retriever already pointed at that file.
 */
package com.mivorio.dev607411.app862272;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's data source. */
    static TrackDetails from(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set. This only reads the three keys in turn
        // and passes each result on unchanged.
        return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
