/*
 * Handles one save per intent on the IntentService worker thread. It looks up the map registered
 * under the intent's file name, writes it over the private file of that name, and broadcasts SAVED
 * or ERROR with the file name. writeFile and foregroundNotification are shared with
 * AudioCacheUpdater.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with {@link AudioCacheService#registerCache} under a file name to the
 * app-private file of that name, and reports by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev607411.app862272.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents, and try-with-resources closes the
        // stream on success or failure.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * The notification of a cache service started with startForegroundService, which must enter
     * the foreground at once on Android O and later. The channel is AudioCacheService's.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called in onCreate, so it runs before onHandleIntent sees any intent.
        // AudioCacheUpdater uses the same notification id.
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getCache gives null when no map is registered under the name; then nothing is written
        // and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both outcomes carry the file name, so a receiver can match the reply to its request.
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
