/*
 * Keeps the audio cache map for the current cache file and hands the slow work to separate
 * services: AudioCacheSaver and AudioCacheLoader write and read cache files, FileDownloader
 * fetches audio, and AudioCacheUpdater records downloads made for a cache file that is not
 * current. Their results come back as local broadcasts. Four inner receivers turn those reports
 * into map updates and into the public BROADCAST_* broadcasts. Shared state includes the static
 * filename-to-map registry and the savingFile, loadingFile and nextFile strings, which put loads
 * and saves in order. It also includes activeCount with pendingDownloads, which decide when the
 * foreground notification ends. A load asked for while a save runs waits in nextFile until the
 * saver reports.
 */
package com.mivorio.dev607411.app862272;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Actions that onStartCommand handles. START and SET_ITEM only start the service and do no
     * further work.
     */
    private static final String ACTION_START = "com.mivorio.dev607411.app862272.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev607411.app862272.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev607411.app862272.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev607411.app862272.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev607411.app862272.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev607411.app862272.AudioCache.action.DELETE";

    /**
     * Outgoing local broadcasts. Each one goes out with CATEGORY_DEFAULT added, so a listener's
     * IntentFilter must include that category or it will not match.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev607411.app862272.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev607411.app862272.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev607411.app862272.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev607411.app862272.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev607411.app862272.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivorio.dev607411.app862272.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev607411.app862272.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev607411.app862272.AudioCache.broadcast.LOADED";

    /**
     * EXTRA_STATUS carries the DownloadState constant name. EXTRA_FILE carries a source URI in
     * status and error broadcasts, while EXTRA_FILENAME carries a cache file name.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev607411.app862272.extra.STATUS";
    public static final String EXTRA_FILE = "com.mivorio.dev607411.app862272.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev607411.app862272.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev607411.app862272.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev607411.app862272.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev607411.app862272.extra.FILENAME";

    /**
     * Read with ACTION_SAVE_CACHE: when true, the save happens only if hasChanged() reports edits
     * made since the last confirmed save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev607411.app862272.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev607411.app862272.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev607411.app862272.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev607411.app862272.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev607411.app862272.extra.OVERWRITE";

    /**
     * loadAndMerge sets this flag on its loader request. The loader receiver reads it from the
     * reports to choose the merge handling instead of the normal load handling.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev607411.app862272.extra.MERGE_AND_DELETE";

    /**
     * EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that was current when it was
     * requested. FileDownloaderReceiver compares the tag with currentFile to tell current
     * downloads from others.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev607411.app862272.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev607411.app862272.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev607411.app862272.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.mivorio.dev607411.app862272.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev607411.app862272.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev607411.app862272.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev607411.app862272.extra.TOTAL_BYTES";

    /**
     * Requests sent to AudioCacheUpdater (record a finished download in another cache file) and to
     * FileDownloader (cancel a running download).
     */
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev607411.app862272.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_CANCEL_DOWNLOAD = "com.mivorio.dev607411.app862272.FileDownloader.action.CANCEL";

    /**
     * Report actions the four inner receivers listen for. Each receiver is registered in onCreate
     * and unregistered in onDestroy.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev607411.app862272.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev607411.app862272.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev607411.app862272.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev607411.app862272.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev607411.app862272.FileDownloader.broadcast.ERROR";

    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev607411.app862272.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev607411.app862272.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev607411.app862272.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev607411.app862272.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev607411.app862272.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Static registry that maps cache file names to maps, shared by everything in the process. It
     * stays null until the first registerCache call. saveCache registers a map here before it
     * passes only the file name to AudioCacheSaver.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Ignores a null or empty name. A null cache removes the entry rather than storing it, which
     * also keeps nulls out of the ConcurrentHashMap, since that class rejects null values.
     */
    public static void registerCache(String audioFilename, AudioCacheMap cache) {
        if (audioFilename == null || audioFilename.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        if (caches == null)
            return;
        if (cache != null)
            caches.put(audioFilename, cache);
        else
            caches.remove(audioFilename);
    } // of registerCache()

    /**
     * Returns null for an empty name or before any map has been registered, so callers must handle
     * null.
     */
    public static AudioCacheMap getCache(String audioFilename) {
        if (audioFilename == null || audioFilename.length() == 0)
            return null;
        if (caches == null)
            return null;
        return caches.get(audioFilename);
    } // of getCache()

    /**
     * Name of the cache file whose map is cacheMap. It is "" until open() or setCurrentFile sets
     * it, and the receivers compare report file names against it.
     */
    private String currentFile = "";
    /**
     * Together these form the dirty flag. lastChangeTime is stamped on each status change and on
     * each accepted load, and lastSaveTime on each confirmed save. With a change at 1000 and a
     * save at 900, hasChanged() is true.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Called when the last active download ends and in onDestroy. Nothing is saved when no changes
     * have been made since the last confirmed save, or when currentFile is empty, because
     * saveCache rejects empty names.
     */
    private void saveIfChanged()
    {
        if (hasChanged()) {
            saveCache(currentFile, cacheMap);
        }
    } // of saveIfChanged()

    /**
     * Stores a lasting "notfound_<name>" flag in the "AudioCacheService" preferences. loadAndMerge
     * checks this flag and skips flagged names, and nothing in this class clears it. apply()
     * updates memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String audioFilename)
    {
        if (audioFilename == null || audioFilename.length() == 0)
            return;
        SharedPreferences shared = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (shared == null)
            return;
        SharedPreferences.Editor ed = shared.edit();
        if (ed == null)
            return;
        String key = "notfound_"+audioFilename;
        ed.putBoolean(key, true);
        ed.apply();
    } // of markNotFound()

    /**
     * Starts an asynchronous save of the given map under the given name. The result arrives as a
     * saver broadcast that AudioCacheSaverReceiver handles.
     */
    private void saveCache(String audioFilename, AudioCacheMap cache)
    {
        if (audioFilename == null || audioFilename.length() == 0)
            return;
        if (cache == null)
            return;
        // Drops a second save of the file already being saved. Saving a different file replaces
        // savingFile, so later reports for the first file no longer match and are ignored. For
        // example, saving "a" and then "b" leaves only "b"'s report counted.
        if (audioFilename.equals(savingFile))
            return;
        // Save cache asynchronously.
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered first because the saver request carries only the file name.
        // Setting savingFile also makes loadFile hold back new loads until a saver report clears
        // it.
        registerCache(audioFilename, cache);
        intent.putExtra(EXTRA_FILENAME, audioFilename);
        savingFile = audioFilename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    } // of saveCache()

    /**
     * Names of the save and load in progress, where "" means idle. Each is set before its worker
     * starts and cleared only by a report naming the same file. Both are null until onCreate sets
     * them.
     */
    private String savingFile;
    private String loadingFile;

    /**
     * Attached to every map this service adopts as current. It turns each delete result into a
     * DELETED broadcast, or into an ERROR broadcast that carries a message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Map of the current cache file. setCurrentFile and merge loads replace it, and onDestroy sets
     * it to null, which is why the public accessors check for null.
     */
    public AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change marks the map dirty by stamping lastChangeTime, then rebroadcasts the
     * change as STATUS_CHANGE with the state name and URI. Last, it forwards the change to
     * externalListener when that is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.DownloadState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(fromUri, status);
        }
    };
    private StatusListener externalListener;

    /**
     * notificationBuilder is built on first use and reused, so progress updates rewrite one
     * notification. activeCount counts download requests that hold the service in the foreground,
     * and it is never allowed below zero.
     */
    private NotificationCompat.Builder notificationBuilder;
    private int activeCount;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O, notifications need a channel. Its id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel has low importance, no lights, no vibration,
        // no badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);

            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY instance with a fresh map before attaching
        // statusListener, so the listener is not hung on the shared EMPTY object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null. onDestroy sets the
        // fields back to null, so registration and unregistration stay paired.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Marks no save in progress, so the first loadFile starts at once instead of
                // waiting in nextFile.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Marks no load in progress, so loadFile does not mistake a first request for a
                // duplicate.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    } // of onCreate()

    /**
     * The receivers are unregistered first, so no report arriving during teardown changes state.
     * The save comes next because it still needs cacheMap and currentFile. Since the saver
     * receiver is already gone, the result of this last save is never received here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches both listeners, so a map that stays in the static registry no longer calls back
        // into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Bound clients get a ServiceBinder built around this instance and use the AudioCacheApi
     * methods directly rather than intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Counts only reports that name savingFile. Every outcome clears savingFile and then starts
     * any load waiting in nextFile. Only SAVED stamps lastSaveTime: with a change at 1000 and a
     * save at 1500, hasChanged() becomes false until the next change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SAVER_BROADCAST_SAVED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    // savingFile must already be "" here, or loadFile would put the waiting file
                    // straight back into nextFile.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        } // of onReceive()
    } // of class AudioCacheSaverReceiver

    /**
     * Handles loader reports. Merge loads and normal loads share the same actions and are told
     * apart only by the EXTRA_MERGE_AND_DELETE flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (LOADER_BROADCAST_LOADED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName == null || fileName.length() == 0)
                    return;

                // Merge branch: it needs a map registered under the loaded name, and without one
                // nothing happens. The loaded map gets this service's listeners and calls merge
                // with the current map as its argument. It then becomes cacheMap and is registered
                // under currentFile, not under the loaded name.
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    if (!fileName.equals(currentFile)) {
                        AudioCacheMap cache = getCache(fileName);
                        if (cache != null) {
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if (cache != cacheMap && cacheMap != null)
                                cache.merge(cacheMap);
                            cacheMap = cache;

                            registerCache(currentFile, cacheMap);

                            // Once merged, the source file is deleted in the background. The
                            // result is ignored because the merged data already lives in the
                            // current map.
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new DeleteTask(new DeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // Nothing to do once the merged file is deleted.
                                    }
                                }).execute(path);
                            }

                            // Flagging the name and removing it from the registry stop later
                            // loadAndMerge calls from merging the same file again.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && caches != null)
                                caches.remove(fileName);

                            // The merge counts as a change, so the merged map is saved on the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                } else if (fileName.equals(currentFile)) {

                    setCurrentFile(fileName, true);
                    if (fileName.equals(nextFile))
                        nextFile = "";

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    // loadingFile is cleared only on this path, because merge loads never set it.
                    loadingFile = "";
                }

            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        } // of onReceive()
    } // of class AudioCacheLoaderReceiver

    /**
     * Handles AudioCacheUpdater reports, keyed by source URI in EXTRA_KEY. SAVED first fires any
     * autoplay PendingIntent and then always broadcasts DOWNLOADED. The other outcomes only free
     * the download's slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri == null || fromUri.length() <= 0)
                    return;
                final String path = intent.getStringExtra(EXTRA_PATH);

                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT) ;
                    if (pendingIntent != null) {
                        // A cancelled PendingIntent means its owner withdrew it, so autoplay is
                        // simply skipped.
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }
                // Only URIs still marked pending lower activeCount, so a report for a download
                // this instance never counted cannot pull the count down.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        // The set is dropped when it empties. isPending then returns false on
                        // null, and addPending builds a new set.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, path);

                    // Reaching zero means no download holds the foreground anymore. The map is
                    // saved if it has changed, and stopForeground(true) also removes the
                    // notification.
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {
                    broadcastDownloaded(fromUri, path);
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        } // of onReceive()
    } // of class AudioCacheUpdaterReceiver

    /**
     * isCurrent tells whether the download was requested for the open cache file. Reports for
     * other files are applied to cacheMap only when cacheMap.isDownloaded(fromUri) is true.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            // Marks the item DOWNLOADING, which fires statusListener, and records the URI as
            // pending before telling listeners about it.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
                        addPending(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            // This if is not chained to the one above, but the two compare against different
            // actions, so at most one of them runs for a report.
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The finished file is pinned and then marked DOWNLOADED. The status
                        // change marks the map dirty.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because after the
                        // removal isPending would always be false.
                        boolean decrement = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, path);

                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download made for another cache file is passed to AudioCacheUpdater with
                    // all of the original extras plus key and path. Its SAVED report later reaches
                    // AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED.
                    if (!isCurrent) {
                        // Record the download in the cache file it was requested for.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {

                            final Intent work = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                work.putExtras(intent.getExtras());
                            }

                            work.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            work.putExtra(EXTRA_KEY, fromUri);
                            work.putExtra(EXTRA_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, work);
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String contentText = "";

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            contentText = path;
                            int idx;
                            idx = contentText.lastIndexOf('/');
                            if (idx < 0)
                                idx = contentText.lastIndexOf('\\');
                            if (idx >= 0) {
                                contentText = contentText.substring(idx + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(contentText).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILE, fromUri);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                        // A failed download frees its slot the same way a cancelled one does.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        } // of onReceive()
    } // of class FileDownloaderReceiver

    /**
     * These fields double as registration markers: non-null means the receiver is currently
     * registered with broadcastManager.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both are set in onCreate and used by every broadcast and notification in the class.
     */
    NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;

    /**
     * Dispatches on the intent action. For save and load, an empty file name falls back to
     * currentFile when one is set. START_NOT_STICKY keeps the system from restarting the service
     * after a kill unless new start requests arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String audioFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((audioFilename == null || audioFilename.length() == 0) && currentFile != null && currentFile.length() > 0)
                audioFilename = currentFile;
            // Without EXTRA_ONLY_IF_CHANGED the current map is saved unconditionally. With it, the
            // save happens only if changes were made after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Save cache asynchronously.
            if (!onlyIfChanged || hasChanged())
                saveFile(audioFilename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String audioFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((audioFilename == null || audioFilename.length() == 0)&& currentFile != null && currentFile.length() > 0)
                audioFilename = currentFile;
            // Load cache asynchronously.
            loadFile(audioFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result of download() is dropped, since nobody waits on a started
            // command.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCached(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    } // of onStartCommand()

    /**
     * Saves cacheMap under the given name, which need not be currentFile. open() relies on this to
     * save the old map just before switching.
     */
    void saveFile(String audioFilename)
    {
        saveCache(audioFilename, cacheMap);
    } // of saveFile()

    /**
     * Holds only one waiting load: a later request replaces an earlier one. For example, asking
     * for "a" and then "b" during a save loads only "b" once the save finishes.
     */
    private String nextFile = "";

    /**
     * Ignores a repeat of the load in progress and holds the request back while a save runs.
     * Otherwise it starts AudioCacheLoader as a plain service, whose report arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String audioFilename)
    {
        if (audioFilename == null || audioFilename.length() == 0)
            return;
        if (audioFilename.equals(loadingFile))
            return;
        // While a save is running, the load waits in nextFile for the saver's report.
        if (savingFile != null && savingFile.length() > 0) {
            nextFile = audioFilename;
            return;
        }
        Intent work = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        work.putExtra(EXTRA_FILENAME, audioFilename);
        loadingFile = audioFilename;
        startService(work);

        // Clears the waiting slot when the request started here is the one that was waiting, so
        // the saver receiver does not start it twice.
        if (audioFilename.equals(nextFile))
            nextFile = "";
    } // of loadFile()

    /**
     * With no registered map for the name, a fresh empty map is registered and a load is started,
     * and the map fills in when LOADED arrives. With a registered map, that map takes over the
     * listeners and, when merge is true, calls merge with the old current map.
     */
    private void setCurrentFile(final String fileName, boolean merge)
    {
        AudioCacheMap cache = getCache(fileName);

        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && cacheMap != null && cache != cacheMap)
                cache.merge(cacheMap);
            cacheMap = cache;
        }
        // currentFile changes last, so the checks above still see the previous map and file.
        currentFile = fileName;
    }

    /**
     * A strict comparison: a change and a save stamped in the same millisecond count as saved.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    } // of hasChanged()

    /**
     * Pass-throughs to the current map. They do nothing while cacheMap is null after onDestroy.
     */
    public void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public void setStatus(String key, CacheItem.DownloadState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * The helpers below build one local broadcast each, always with CATEGORY_DEFAULT so the
     * filters described above match them.
     */
    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    } // of broadcastDownloaded()

    final void broadcastCancelled(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    } // of broadcastCancelled()

    /**
     * Sends an empty EXTRA_FILE and no message, so listeners only learn that some operation
     * failed.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    } // of broadcastError()

    /**
     * Despite its name, the first parameter is sent as EXTRA_FILE. Callers pass the source URI.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(broadcast);
    } // of broadcastErrorMessage()

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcast);
    } // of broadcastDeleted()

    final void broadcastLoaded(String fileName)
{
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcast);
    } // of broadcastLoaded()

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Switches the current cache file. If no file was current yet, the new one is adopted with
     * merge, so entries gathered before any open are kept. Otherwise the old map is registered and
     * saved under its own name, and the switch happens without merging.
     */
    public void open(final String filename)
    {
        if (filename.length() == 0)
            return;

        if (cacheMap != null) {
            if (filename.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }
            // For example, with "a" current, open("b") saves "a" and sets savingFile to "a".
            // setCurrentFile("b") then holds the load of "b" in nextFile until the save of "a"
            // reports.
            registerCache(currentFile, cacheMap);
            saveFile(currentFile);
        }
        setCurrentFile(filename, false);
    } // of open()

    /**
     * URIs with a download in progress, or null when there are none. A URI joins when download()
     * starts it or when a DOWNLOADING report arrives, and leaves on a final report.
     */
    private Set<String> pendingDownloads;

    /**
     * Safe on a null set and on a null URI: both give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) &&
                (fromUri != null) &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Built once for the "audio_cache" channel created in onCreate. It alerts only once and is
     * ongoing, so progress updates rewrite the same notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    } // of getNotificationBuilder()

    /**
     * Adding a URI that is already pending changes nothing, since a set holds no duplicates.
     * activeCount is counted separately in download().
     */
    void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Downloads only when needed: without overwrite, an existing cached file short-circuits, and
     * no autoplay is set.
     */
    public boolean downloadIfNeeded(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The cancel request carries currentFile,
     * and its CANCELLED report goes through FileDownloaderReceiver, which frees the slot.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return;
        CacheItem.DownloadState status = cacheMap.getStatus(fromUri);
        if (status != CacheItem.DownloadState.QUEUED && status != CacheItem.DownloadState.DOWNLOADING)
            return;

        Intent cancelIntent = new Intent(ACTION_CANCEL_DOWNLOAD, null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);

        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        startService(cancelIntent);
    }

    /**
     * Returns false when there is no map, the URI is empty, NetworkChecker reports no network, or
     * the URI has no entry. An entry with no path returns true at once.
     */
    public boolean deleteCached(final String fromUri) {
        if (cacheMap == null)
            return false;

        if (fromUri == null || fromUri.length() == 0)
            return false;

        if (!NetworkChecker.isAvailable())
            return false;

        if (!cacheMap.containsKey(fromUri))
            return false;

        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() == 0)
            return true;

        // When the file exists, true only means the deletion has started. The background result
        // later unpins the item, sets it READY and broadcasts DELETED, or broadcasts an error on
        // failure.
        final File file = new File(path);
        if (file.exists()) {
            new DeleteTask(new DeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);

                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);

            return true;
        } else {
            // When the file is already gone, the entry is reset directly and no DELETED broadcast
            // is sent.
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);

            return true;
        }
    }

    public void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setPinned(fromUri, pinned);
    } // of setPinned()

    /**
     * The lookups below return neutral values while cacheMap is null: an empty CacheItem, false,
     * or "".
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.get(fromUri);
        return CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.containsKey(fromUri);
        return false;
    }

    public String getCachedPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fromUri);
        return "";
    }

    // Undoes the foreground start of a download request that starts no download.
    private void releaseForeground()
    {
        // The same decrement-and-clamp the receivers use for a finished download. At zero the map
        // is saved if it has changed and the notification is removed.
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true if the URI is already pending, is already cached, or a download was started. It
     * returns false for a missing map, an empty URI or no network.
     */
    public boolean download(String fromUri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {
        // Checked before activeCount++, so a repeated request neither counts twice nor sends a
        // second downloader request.
        if (isPending(fromUri))
            return true;
        // The service enters the foreground and counts the request before any check. Every early
        // return below undoes this through releaseForeground.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap == null) {
            releaseForeground();
            return false;
        }
        if (fromUri == null || fromUri.length() == 0) {
            releaseForeground();
            return false;
        }

        // Without overwrite, an entry whose file still exists is reset to READY and reported as
        // ALREADY_IN_CACHE instead of being downloaded again.
        if (!overwrite) {
            if (cacheMap.containsKey(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(broadcast);
                    releaseForeground();
                    return true;
                }
            }
        }

        if (!NetworkChecker.isAvailable()) {
            releaseForeground();
            return false;
        }

        // The item is QUEUED before its directory is created and a new path is chosen. The stored
        // path is read back into EXTRA_TO_PATH, so the map and the downloader agree on it.
        cacheMap.setStatus(fromUri, CacheItem.DownloadState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        final String path = cacheMap.getNextPath(fromUri);
        cacheMap.setPath(fromUri, path);
        Intent work = new Intent(this, FileDownloader.class);
        work.putExtra(EXTRA_FROM_URI, fromUri);
        work.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        work.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        work.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The request is tagged with the file current now. If another file is opened before the
        // download ends, its reports fail the isCurrent check and go through AudioCacheUpdater.
        work.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        work.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            work.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // overwrite only decides the cache check above. The downloader always receives false here.
        work.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        work.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badMimeTypes);
        startService(work);
        // The URI becomes pending right after the request is sent. A later DOWNLOADING report adds
        // it again with no effect.
        addPending(fromUri);
        return true;
    } // of download()

    /**
     * Starts a background load whose map the loader receiver merges with the current map, after
     * which it deletes the source file. Names flagged as not found, and the current file, are
     * skipped. Unlike loadFile, it neither sets loadingFile nor waits for a save in progress.
     */
    public void loadAndMerge(String audioFilename) {
        if (audioFilename.length() > 0) {
            boolean notFound = false;
            if (audioFilename.length() > 0) {
                SharedPreferences shared = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (shared != null) {
                    String key = "notfound_"+audioFilename;
                    notFound = shared.getBoolean(key, false);
                }
            }
            if (notFound)
                return;
            if (audioFilename.equals(currentFile))
                return;

            Intent work = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            work.putExtra(EXTRA_FILENAME, audioFilename);
            work.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(work);
        }
    }

} // of class AudioCacheService
