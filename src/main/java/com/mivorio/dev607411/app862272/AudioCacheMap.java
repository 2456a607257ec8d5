/*
 * Keeps CacheItem entries keyed by track uri in insertion order, creating an entry on first write
 * to any key. getNextPath picks download file names, and merge folds another map in, deleting
 * second copies through DeleteTask. write and read store the entries in a fixed binary layout.
 * Status changes notify statusListener outside the lock.
 */
package com.mivorio.dev607411.app862272;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, by track uri. The service changes it on the main thread while the
 * saver writes it on its own, so every access to the entries holds the map's lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map with no entries and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told when a merge deletes a track's second copy. */
    public CacheDeleteListener deleteListener;

    /** Told when a track's state changes. */
    public StatusListener statusListener;

    /**
     * LinkedHashMap keeps first-insertion order, so write stores entries in that order and read
     * restores it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** True when a download was started for the track, so it has a file path. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // Only the path is checked, not whether its file still exists; a missing entry or an empty
        // path counts as not downloaded.
        return item != null && item.path.length() > 0;
    }

    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // Callers never get null: an unknown key yields CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadState getStatus(String key) {
        return get(key).state;
    }

    public void setStatus(String key, CacheItem.DownloadState status) {
        // The state changes under the lock, but the listener runs after the lock is released, so
        // outside code never runs while holding it. An unchanged state returns early and notifies
        // no one.
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == status)
                return;
            item.state = status;
        }
        // The field is read once into a local, so a reset to null between the check and the call
        // cannot break the call.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The track's file path, empty when it has none. */
    public synchronized String getPath(String key) {
        return get(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in {@link #getDirectory()} for a new download of the track: named after the uri, and
     * neither an existing file nor another entry's path.
     */
    public synchronized String getNextPath(String key) {
        // Example: if the uri gives song.mp3 and that file exists, the loop tries 1_song.mp3, then
        // 2_song.mp3, and so on, until a name is neither on disk nor another entry's path.
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    /** The folder of the downloaded tracks: the app's own folder on external storage. */
    public String getDirectory() {
        // The path is rebuilt on every call from the external storage root and this class's
        // package name.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getAbsolutePath();
    }

    /**
     * Adds the other map's entries to this one. Where both hold a track, the other's entry wins
     * unless only this map's file exists; this map's file, when it is a second existing copy, is
     * then deleted and reported to the delete listener.
     */
    public void merge(AudioCacheMap other) {
        List<String> keys;
        // The keys are copied under the other map's lock, then each entry is handled under this
        // map's lock only, so the two locks are never held together.
        synchronized (other) {
            keys = new ArrayList<String>(other.items.keySet());
        }
        for (final String key : keys) {
            // If the key has left the other map since the copy, get yields CacheItem.empty().
            CacheItem theirs = other.get(key);
            final String path;
            synchronized (this) {
                CacheItem mine = items.get(key);
                // Cases. If mine is missing or its file is gone, theirs replaces it. If mine
                // exists and theirs does not, mine is kept. If both files exist at one path,
                // theirs replaces mine and nothing is deleted. If both exist at different paths,
                // theirs replaces mine and mine's file is deleted.
                boolean mineExists = mine != null && new File(mine.path).exists();
                if (mineExists && !new File(theirs.path).exists())
                    continue;
                // The other map's CacheItem object itself is stored, so both maps then share it.
                items.put(key, theirs);
                if (!mineExists || mine.path.equals(theirs.path))
                    continue;
                path = mine.path;
            }
            // The delete runs outside the lock. The listener field is read only inside onResult,
            // so whichever listener is set when the result arrives is told.
            new DeleteTask(new DeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    /** Writes the entries; {@link #read(InputStream)} reads them back. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Layout: an int count, then for each entry the key, path and state name as modified
        // UTF-8, the pinned boolean and the progress int. A string over 65535 encoded bytes makes
        // writeUTF throw.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.progress);
        }
        // Flushes out but does not close it; the caller owns the stream.
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The map read back has no delete listener or status listener; callers set them when
        // needed.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map, and a stream that ends early throws
        // EOFException.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = data.readUTF();
            item.path = data.readUTF();
            try {
                // An unknown state name is turned into an IOException, so callers handle it like
                // any other unreadable file.
                item.state = CacheItem.DownloadState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            // A repeated key overwrites the earlier entry but keeps its first position.
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Called only from getNextPath, which is synchronized, so the map's lock is already held.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path))
                return true;
        }
        return false;
    }

    /**
     * Returns the entry, creating and storing a new CacheItem when the key is missing, so setters
     * on an unknown key add it. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
