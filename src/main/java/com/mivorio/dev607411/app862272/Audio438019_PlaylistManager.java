/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports each
 * outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader into the static
 * currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources through Playlist.PlaylistBuilder, and can then save it. SAVE writes currentPlaylist to
 * a file. Every status change is committed to shared preferences, so the static readStatus helpers
 * can report progress from any component. CANCEL is caught in onStartCommand on the main thread,
 * which sets flags that the busy worker and its loader or builder check.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438019_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file; the status is stored in it under the key "STATUS" as a
     * PlaylistStatus constant name.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager";
    private static final String ACTION_LOAD = "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev607411.app862272.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance and is shared between the worker thread and
     * the static accessors.
     */
    private static Playlist currentPlaylist; // last loaded or expanded playlist
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader; // current file loading or saving process
    private volatile Playlist.PlaylistBuilder expander; // current playlist expanding process
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // flag that loading/expanding/saving operation is cancelled
    private LocalBroadcastManager broadcaster; // for sending broadcast intents

    public Audio438019_PlaylistManager() {
        super("Audio438019_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio438019_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Loads an existing playlist from a file on internal storage
     * @param filename Name of playlist file
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field before open runs, so a CANCEL arriving meanwhile can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from when the load started, not from when the read finished.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                // Returns null and leaves the status unchanged; onHandleIntent then reports
                // cancellation or PLAYLIST_NOT_LOADED from the flags and the current status.
                if (loader.isCancelled() || loader.hasFailed()) return null;
                long age = start - loader.savedTime;
                // A max age of zero or less skips the check. Example: with a max of 86,400,000 ms
                // and a file saved 90,000,000 ms before start, age exceeds max and the file is
                // STALE; a negative age, meaning a saved time after start, is also treated as
                // stale.
                if (max_age_millisecs > 0 && (age<0 || age>max_age_millisecs)) {
                    // File too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.readPlaylist(this);
                // AudioService is told about the playlist here, before onHandleIntent sends its
                // own broadcast.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the committed status rather than the instance field, so it works without a running
     * service instance. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =  context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            s = PlaylistStatus.valueOf(name);
        }
        return s;
    }

    /**
     * Common prefix of this class's action and broadcast strings, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. A successful save returns early, so it never reaches the error path. An
     * IOException falls through to it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field so onDestroy sees this save; onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus right after this call sees the new value; this
     * is fine because it runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =  getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name travels with the error, so receivers can tell cancellation,
     * not-found and failure apart; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled but a running save is not. An active expansion is
        // always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles an intent: LOAD, EXPAND, SAVE or CANCEL
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist from file and broadcast result
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24*60*60*1000 = 86,400,000 ms.
                // createLoadIntent passes 0 instead.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // maximum age of loaded file. Default 1 day.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even if a playlist was read. In that case currentPlaylist
                    // is not updated, though AudioService was already notified.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (p == null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                        return;
                    }
                    if (p != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so a later EXPAND or
                        // SAVE uses this playlist.
                        currentPlaylist = p;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND depends on an earlier LOAD or setCurrentPlaylist; without one it ends in
                // ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // An absent extra gives 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off. A null filename passes this test, so
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // cancelled is never reset on this instance, so once a CANCEL has arrived,
                    // later EXPAND intents handled by the same instance stop here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the source id and name and copies artist,
                            // description, album and artwork. It is stored in the field so
                            // onStartCommand and onDestroy can cancel it during addTracks or
                            // build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileNames = r.getStringArray(files_res_id);
                                String[]titles = r.getStringArray(titles_res_id);
                                String[]descriptions = r.getStringArray(desc_res_id);
                                String[]trackTypes = r.getStringArray(type_res_id);
                                expander.artist = playlist.artist;
                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Broadcast result
                    if (expander != null && expander.isCancelled()) {
                        // Expanding canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel takes precedence over any built result.
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.mivorio.dev607411.app862272.Audio438019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; both use whatever playlist was last loaded,
                // expanded or set.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so it can flag a
        // job the worker is already running. The CANCEL intent is still passed to super and
        // queued, where onHandleIntent ignores it. stopSelf leads to onDestroy, which repeats the
        // cancellation checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
