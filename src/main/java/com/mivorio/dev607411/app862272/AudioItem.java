/*
 * Describes a track that is handed between screens and the player as a Parcelable. Its uri decides
 * where the track comes from. isUrl accepts http or https, and isAsset accepts anything that is
 * not empty, a URL, an absolute path or a file: uri. isSameTrack compares uri, title and type
 * only. TrackType is parsed leniently from text and written into parcels by name.
 */
package com.mivorio.dev607411.app862272;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. A uri that is neither a URL nor an absolute path names a file bundled in
 * the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    /**
     * A track's type, written in lower case in the screens' track_types arrays.
     */
    public enum TrackType {
        /** A file that plays to its end: bundled, on storage or at a URL. */
        FILE,
        /** A live stream, which has no end and cannot be downloaded. */
        STREAM,
        /** An M3U list whose entries take its place when the playlist is built. */
        M3U;

        public boolean isLive() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == M3U;
        }

        /** An unknown or missing name is a plain file. */
        static TrackType parse(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // The name is trimmed and upper-cased in Locale.US, so " stream " and "Stream"
                    // both give STREAM whatever the device locale.
                    if (type.name().equals(name.trim().toUpperCase(Locale.US))) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    /**
     * Every string field is empty rather than null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The one item that stands for no track; it is the same track as none. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isUrl(String uri) {
        return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isUrl() {
        return isUrl(uri);
    }

    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !isUrl() && !uri.startsWith("/") && !uri.startsWith("file:");
    }

    /** Only what is fetched by URL can be downloaded for offline play. */
    public boolean isDownloadable() {
        return isUrl();
    }

    /** Same uri, title and type; an item with no uri (such as empty()) matches none. */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null titles as equal. Description, artist, album and year
        // are ignored.
        return (other != null) && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && (type == other.type);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and any item are not.
        return (a == null) ? (b == null) : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes last as its name, and createFromParcel must read the strings in this same
        // order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
