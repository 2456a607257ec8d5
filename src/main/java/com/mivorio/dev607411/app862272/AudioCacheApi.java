/*
 * Declares what a bound client can ask of the cache service. It covers opening or merging cache
 * files, starting, cancelling and deleting downloads, and looking up a track's cache entry and
 * local path. It also covers setting an entry's pin, state and progress.
 */
package com.mivorio.dev607411.app862272;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on {@link AudioCacheService}. Tracks are named by their uri.
 */
public interface AudioCacheApi {

    /** Makes the named cache file the current one, loading it in the background. */
    void open(String filename);

    /** Loads the named cache file in the background, merges it into the current one and deletes it. */
    void loadAndMerge(String audioFilename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadIfNeeded(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    String getCachedPath(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setStatus(String key, CacheItem.DownloadState status);

    void setProgress(String key, int progress);
}
