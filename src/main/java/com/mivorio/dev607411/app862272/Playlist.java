/*
 * Holds AudioItem tracks with a current index, and moves that index for next, previous and shuffle
 * under one lock shared by all lists, so the player and worker threads never see half a change.
 * PlaylistBuilder collects the parallel arrays and metadata, expands M3U entries while building,
 * and hands itself to the private constructor, which copies every field. PlaylistLoader goes the
 * other way: toJson writes those same fields plus the tracks and current index, and readPlaylist
 * refills a builder from them. Any field added to the builder must therefore be added in the
 * constructor, toJson and readPlaylist alike.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. It is built from
 * the screens' four parallel track arrays by PlaylistBuilder, and saved and read back by
 * PlaylistLoader as JSON in an app-private file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL), or the current track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** Held by every change of a list's order or current track, and by syncState(). */
    private static final Object LOCK = new Object();

    /**
     * The application, for reading a bundled M3U list in a builder that was given no context (the
     * managers' PlaylistBuilder(id, name)). Taken from every context this class is handed.
     */
    private static volatile Context appContext;

    public final String id;
    public final String name;
    /** Asset folder of the bundled tracks: the part of the name before its first '/'. */
    public final String folder;
    public final String ownerClassName;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Every new list starts Stopped, including one read back from a file, because toJson does not
     * store this field.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Feed-like metadata that the managers carry over when they expand a list.
    public final String description, artworkUrl, author, linkUrl, updated, languageCode, countryCode,
            coverName, dirPath, mediaType, genre, artist, album, artwork;
    /** The track arrays the list was built from. */
    public final String[] fileNames, titles, descriptions, trackTypes;

    /**
     * The builder's list is used directly, not copied. shuffle() reorders it in place under LOCK,
     * while size(), getItem() and the index searches read it without the lock.
     */
    private final List<AudioItem> tracks;
    /**
     * Stays within the tracks range, or is -1 only when there are no tracks; every setter below
     * keeps this rule.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder b, List<AudioItem> tracks, int currentIndex) {
        // A list with no id takes its name as its id, so isSamePlaylist compares names for such
        // lists.
        id = (b.id != null) ? b.id : b.name;
        name = b.name;
        folder = b.folder();
        ownerClassName = b.ownerClassName;
        source = b.source;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        description = b.description;
        artworkUrl = b.artworkUrl;
        author = b.author;
        linkUrl = b.linkUrl;
        updated = b.updated;
        languageCode = b.languageCode;
        countryCode = b.countryCode;
        coverName = b.coverName;
        dirPath = b.dirPath;
        mediaType = b.mediaType;
        genre = b.genre;
        artist = b.artist;
        album = b.album;
        artwork = b.artwork;
        fileNames = b.fileNames;
        titles = b.titles;
        descriptions = b.descriptions;
        trackTypes = b.trackTypes;
        this.tracks = tracks;
        // A given index that does not fit falls back to 0, so a saved index of 5 for a 3-track
        // list becomes 0; an empty list gets -1.
        this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (tracks.isEmpty() ? -1 : 0);
    }

    private static void remember(Context context) {
        if (context != null) {
            // Keeps the application context rather than the context passed in, because this static
            // field lasts as long as the process.
            appContext = context.getApplicationContext();
        }
    }

    /** Whether the track arrays hold a type (an M3U list) that only a build can read. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Remembered before reading, so a later PlaylistBuilder(id, name) has a context for
        // opening assets.
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the end of the shorter array. An expandable type whose file name is empty does
        // not count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits out a change made to any list on another thread (a manager's worker, the player), so
     * that comparisons made after it see settled lists.
     */
    public static void syncState() {
        synchronized (LOCK) {
            // Taking the lock is the whole job: every change is made while holding it.
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches by isSameTrack, so a different AudioItem object can match. indexOfUri
            // compares only the uri, and a null uri matches a track whose uri is null.
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 only when the list is empty. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        synchronized (LOCK) {
            // An out-of-range index is ignored and the current track stays as it was.
            if (isValidIndex(index)) {
                currentIndex = index;
            }
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none: at the end of the
     * list only ALL_TRACKS wraps, and a track that played to its end under ONE_TRACK stays.
     */
    public int next(AdvanceReason reason) {
        synchronized (LOCK) {
            if (tracks.isEmpty()) {
                return -1;
            }
            // Checked before the end-of-list test, so ONE_TRACK replays even the last track. A
            // MANUAL advance under ONE_TRACK moves on as it would under OFF.
            if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
                return currentIndex;
            }
            // For example, with 3 tracks at index 2, index becomes 3: under OFF or ONE_TRACK the
            // method returns -1 and currentIndex stays 2, while under ALL_TRACKS both become 0.
            int index = currentIndex + 1;
            if (index >= tracks.size()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return -1;
                }
                index = 0;
            }
            currentIndex = index;
            return index;
        }
    }

    /** Moves to the previous track: before the first, ALL_TRACKS wraps to the last, else it stays. */
    public int previous() {
        synchronized (LOCK) {
            // At index 0 under OFF or ONE_TRACK it returns 0 again; under ALL_TRACKS with 4 tracks
            // it becomes 3. An empty list returns -1 unchanged.
            if (currentIndex > 0) {
                currentIndex--;
            } else if ((repeatMode == RepeatMode.ALL_TRACKS) && !tracks.isEmpty()) {
                currentIndex = tracks.size() - 1;
            }
            return currentIndex;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        synchronized (LOCK) {
            // The current item is taken before shuffling, because afterwards currentIndex would
            // point at whichever track landed in that slot.
            AudioItem current = getCurrentItem();
            Collections.shuffle(tracks);
            if (current != null) {
                currentIndex = tracks.indexOf(current);
            }
        }
    }

    /** The same list, whatever its tracks: same id. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** Same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        // The size check comes first, so the loop can index other.tracks without going out of
        // range.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same list holding the same tracks in the same order at the same current track. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist)other;
        // Taken here because the track order and both indexes must not be read in the middle of a
        // change; the lock is shared by all lists, so it covers the other list too.
        synchronized (LOCK) {
            return isSamePlaylist(playlist) && isIdentical(playlist) && (currentIndex == playlist.currentIndex);
        }
    }

    private List<AudioItem> snapshot() {
        synchronized (LOCK) {
            // Returns a copy, so toJson can walk the tracks outside the lock while shuffle() may
            // reorder the original.
            return new ArrayList<AudioItem>(tracks);
        }
    }

    private static String at(String[] array, int index) {
        // A missing or shorter parallel array gives null instead of throwing: at(titles, 3) with
        // two titles is null. Callers pass only indexes of 0 or more.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * Makes a playlist from the four parallel track arrays. An M3U entry is read when the list is
     * built (from the playlist's asset folder, a path or a URL) and its entries take its place.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED }

        public String id;
        public String name;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, artworkUrl, author, linkUrl, updated, languageCode, countryCode,
                coverName, dirPath, mediaType, genre, artist, album, artwork;
        public String[] fileNames, titles, descriptions, trackTypes;

        private final Context context;
        /**
         * Both fields are volatile so a thread other than the one running build() sees changes to
         * state and to the cancel flag.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            remember(context);
            this.context = context;
        }

        public PlaylistBuilder(String id, String name) {
            // Uses the context last remembered by any Playlist call. This is null if none has been
            // seen yet, and then readList cannot open an asset-relative M3U and throws.
            this.context = appContext;
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** The arrays are parallel: the i-th track is files[i], titles[i], descriptions[i], types[i]. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are stored as given, not copied, and the built Playlist shares them.
            this.fileNames = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        private String folder() {
            // The indexOf > 0 test excludes a name that starts with '/'. For example, "rock/hits"
            // gives "rock", while "hits" gives the explicit folder, which is null unless set.
            if ((folder == null) && (name != null) && (name.indexOf('/') > 0)) {
                return name.substring(0, name.indexOf('/'));
            }
            return folder;
        }

        /** Returns null when cancelled or when a list entry cannot be read. */
        public Playlist build() {
            // Marked RUNNING before reading, because readList may block on the network or on disk.
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            // fileNames sets the count; shorter titles, descriptions or types only leave those
            // fields null.
            int count = (fileNames != null) ? fileNames.length : 0;
            try {
                // Cancellation is checked between entries here and between lines inside readList,
                // so cancel() takes effect at the next boundary, not in the middle of a read.
                for (int i = 0; (i < count) && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                    if (type.isExpandable()) {
                        readList(fileNames[i], at(descriptions, i), items);
                    } else {
                        // A plain entry keeps its own type and has no artist, album or year.
                        items.add(new AudioItem(fileNames[i], at(titles, i), at(descriptions, i), null, null, null, type));
                    }
                }
            } catch (IOException e) {
                // One unreadable list entry fails the whole build, and the tracks read so far are
                // dropped.
                e.printStackTrace();
                state = State.FAILED;
                return null;
            }
            // Set to DONE even after a cancel; isCancelled() tells the two outcomes apart.
            state = State.DONE;
            // Current index 0, which the constructor turns into -1 if no track was added.
            return cancelled ? null : new Playlist(this, items, 0);
        }

        /**
         * Adds the entries of an M3U list. "#EXTINF:seconds,title" names the next entry; -1 seconds
         * marks a live stream. A relative entry is relative to the list.
         */
        private void readList(String file, String description, List<AudioItem> items) throws IOException {
            InputStream in;
            // Keeps the trailing slash of the directory part, so "lists/pop.m3u" gives "lists/"
            // and base + entry joins directly; a bare name gives "".
            String base = (file.lastIndexOf('/') >= 0) ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            // The source is chosen in this order: a URL, then an absolute path, then the asset
            // folder. For example, folder "rock" and file "pop.m3u" open the asset "rock/pop.m3u".
            boolean isUrl = AudioItem.isUrl(file);
            if (isUrl) {
                in = new URL(file).openStream();
            } else if (file.startsWith("/")) {
                in = new FileInputStream(file);
            } else if (context != null) {
                String folder = folder();
                in = context.getAssets().open(TextUtils.isEmpty(folder) ? file : folder + "/" + file);
            } else {
                throw new IOException("No context to open " + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                AudioItem.TrackType type = AudioItem.TrackType.FILE;
                String line;
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Takes the text between "#EXTINF:" (8 characters) and the comma.
                        // "#EXTINF:-1,Radio" gives "-1", so the entry becomes a STREAM titled
                        // "Radio"; "#EXTINF:215,Song" gives a FILE.
                        String seconds = line.substring(8, (comma >= 0) ? comma : line.length()).trim();
                        type = seconds.startsWith("-") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        String uri = line;
                        if (!AudioItem.isUrl(line) && !line.startsWith("/")) {
                            // An entry in a list read from a URL is resolved against that URL by
                            // java.net.URL, so "../x.mp3" climbs the list's path. An entry in a
                            // file or asset list is simply prefixed with base.
                            uri = isUrl ? new URL(new URL(file), line).toString() : base + line;
                        }
                        // An entry with no #EXTINF title uses its own line as its title.
                        items.add(new AudioItem(uri, (title != null) ? title : line, description, null, null, null, type));
                        // Reset so that #EXTINF data applies only to the one entry that follows
                        // it.
                        title = null;
                        type = AudioItem.TrackType.FILE;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying stream, including when a line
                // throws.
                reader.close();
            }
        }

        public void cancel() {
            // Only sets the flag; build() and readList() act on it at their next loop check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or reads one from, an app-private JSON file that keeps every field of
     * the list, its tracks and the time it was saved.
     */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        private enum State { PENDING, RUNNING, DONE, FAILED }

        /**
         * Set from another thread to stop open() between reads, or to make save() throw before its
         * rename.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file that open() read was saved, in milliseconds since the epoch. */
        public long savedTime;

        private final Playlist playlist;
        private volatile State state = State.PENDING;
        /**
         * Stays null until open() completes without being cancelled; readPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; the playlist in it comes from readPlaylist. */
        public void open(Context context, String fileName) throws IOException {
            remember(context);
            state = State.RUNNING;
            InputStream in;
            // A missing file fails here, and the exception is passed on unchanged.
            try {
                in = context.openFileInput(fileName);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time and checks for a cancel between reads. A cancel leaves json
                // unset, so readPlaylist then returns null.
                for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // getLong throws for a file without savedTime, and that case is reported as
                    // not a playlist.
                    savedTime = json.getLong("savedTime");
                }
                // Also reached after a cancel, so DONE together with isCancelled() means nothing
                // was loaded.
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        /** The playlist of the file that open() read, or null if none was read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                // Only fills a builder and never calls build(): the tracks come straight from the
                // saved "tracks" array, so M3U entries are not expanded again.
                PlaylistBuilder b = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                b.folder = json.optString("folder", null);
                b.ownerClassName = json.optString("ownerClassName", null);
                // getString and valueOf make source, shuffleMode, repeatMode and each track's type
                // required; a missing or unknown name fails the read.
                b.source = PlaylistSource.valueOf(json.getString("source"));
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.description = json.optString("description", null);
                b.artworkUrl = json.optString("artworkUrl", null);
                b.author = json.optString("author", null);
                b.linkUrl = json.optString("linkUrl", null);
                b.updated = json.optString("updated", null);
                b.languageCode = json.optString("languageCode", null);
                b.countryCode = json.optString("countryCode", null);
                b.coverName = json.optString("coverName", null);
                b.dirPath = json.optString("dirPath", null);
                b.mediaType = json.optString("mediaType", null);
                b.genre = json.optString("genre", null);
                b.artist = json.optString("artist", null);
                b.album = json.optString("album", null);
                b.artwork = json.optString("artwork", null);
                b.fileNames = strings(json.optJSONArray("fileNames"));
                b.titles = strings(json.optJSONArray("titles"));
                b.descriptions = strings(json.optJSONArray("descriptions"));
                b.trackTypes = strings(json.optJSONArray("trackTypes"));
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject t = array.getJSONObject(i);
                    items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), t.optString("artist", null),
                            t.optString("album", null), t.optString("year", null),
                            AudioItem.TrackType.valueOf(t.getString("type"))));
                }
                // optInt turns a missing currentIndex into 0, and the constructor then fits it to
                // the restored tracks.
                return new Playlist(b, items, json.optInt("currentIndex", 0));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor. The file is written whole under another
         * name and then renamed, so a cancelled or failed save leaves the old file as it was.
         */
        public void save(Context context, String fileName) throws IOException {
            remember(context);
            state = State.RUNNING;
            // The temporary file sits beside the target in the app's private files directory, so
            // the rename happens within one directory.
            File temp = context.getFileStreamPath(fileName + ".part");
            try {
                long now = System.currentTimeMillis();
                // The whole JSON is built in memory before any file is opened.
                byte[] bytes = toJson(now).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Checked only once writing is done; a cancel still ends in the catch, which
                // deletes the .part file before the target is touched.
                if (isCancelled()) {
                    throw new IOException("Saving " + fileName + " was cancelled");
                }
                // renameTo reports failure by returning false, not by throwing, so the result is
                // checked here.
                if (!temp.renameTo(context.getFileStreamPath(fileName))) {
                    throw new IOException("Unable to write " + fileName);
                }
                // savedTime changes only after a successful rename.
                savedTime = now;
                state = State.DONE;
            } catch (JSONException | IOException e) {
                // Deletes the partial file on every failure; the target file keeps its old content
                // because no rename took place.
                temp.delete();
                state = State.FAILED;
                // IOExceptions are rethrown as they are and a JSONException is wrapped, so callers
                // handle a single exception type.
                throw (e instanceof IOException) ? (IOException)e : new IOException(e);
            }
        }

        private JSONObject toJson(long now) throws JSONException {
            // The playlist comes from the PlaylistLoader(Playlist) constructor, so save needs that
            // constructor.
            Playlist p = playlist;
            JSONObject o = new JSONObject();
            o.put("savedTime", now);
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("folder", p.folder);
            o.put("ownerClassName", p.ownerClassName);
            o.put("source", p.source.name());
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            // org.json drops a key whose value is null, so null fields are left out, and
            // readPlaylist's optString(..., null) gives them back as null.
            o.put("description", p.description);
            o.put("artworkUrl", p.artworkUrl);
            o.put("author", p.author);
            o.put("linkUrl", p.linkUrl);
            o.put("updated", p.updated);
            o.put("languageCode", p.languageCode);
            o.put("countryCode", p.countryCode);
            o.put("coverName", p.coverName);
            o.put("dirPath", p.dirPath);
            o.put("mediaType", p.mediaType);
            o.put("genre", p.genre);
            o.put("artist", p.artist);
            o.put("album", p.album);
            o.put("artwork", p.artwork);
            o.put("fileNames", array(p.fileNames));
            o.put("titles", array(p.titles));
            o.put("descriptions", array(p.descriptions));
            o.put("trackTypes", array(p.trackTypes));
            JSONArray tracks = new JSONArray();
            // Walks a copy taken under LOCK, so a concurrent shuffle cannot change the order part
            // way through.
            for (AudioItem item : p.snapshot()) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("type", item.type.name());
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static JSONArray array(String[] strings) {
            // A null array stays null, so it is left out of the file and optJSONArray reads it
            // back as null rather than as an empty array.
            if (strings == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String s : strings) {
                array.put(s);
            }
            return array;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                // A JSON null becomes a Java null, so the array keeps its length and every
                // position.
                strings[i] = array.isNull(i) ? null : array.getString(i);
            }
            return strings;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
