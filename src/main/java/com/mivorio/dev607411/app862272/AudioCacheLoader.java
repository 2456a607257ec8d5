/*
 * Handles one intent at a time on the IntentService worker thread. It reads the file named in the
 * intent into an AudioCacheMap, registers that map with the cache service under the same name, and
 * sends one of three broadcasts naming the file. readFile is also used by AudioCacheUpdater to
 * read a file that is not registered.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file (app-private, named by {@link AudioCacheService#EXTRA_FILENAME}),
 * registers the map it holds with {@link AudioCacheService#registerCache} and reports by local
 * broadcast, echoing {@link AudioCacheService#EXTRA_MERGE_AND_DELETE}.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the named app-private cache file; FileNotFoundException when there is none. */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        // Try-with-resources closes the stream whether the read succeeds or throws.
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            // registerCache runs only after the whole file has parsed, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(fileName, readFile(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match it, because
        // the intent carries that category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag from the request goes back unchanged, defaulting to false, so the receiver has
        // it without keeping the request.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
