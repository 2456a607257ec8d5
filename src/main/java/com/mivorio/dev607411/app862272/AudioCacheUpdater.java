/*
 * Handles only ACTION_SET_DOWNLOADED intents, one at a time on the IntentService worker thread. It
 * chooses a map for the named cache file, sets the track's path, pin and state, writes the whole
 * map with AudioCacheSaver.writeFile, and reports SAVED or ERROR. AudioCacheLoader.readFile reads
 * a file that is not registered.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered under that name, else the file's, else a new one, gets the track's path, pinned and
 * DOWNLOADED, and is written back. The broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev607411.app862272.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.mivorio.dev607411.app862272.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev607411.app862272.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev607411.app862272.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev607411.app862272.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground with the saver's notification and id before any intent is handled.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            // A registered map is changed in place, so the running service sees the new entry too.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readFile(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts from an empty map, which the write below then creates.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPinned(key, true);
            // The state is set last. If the map has a status listener, it is called only after the
            // path and pin are already set.
            map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including file name, key and path, into the
        // reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
