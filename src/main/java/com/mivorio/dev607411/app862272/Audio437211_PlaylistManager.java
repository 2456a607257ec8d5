/*
 * Runs playlist load, expand and save jobs as an IntentService, one intent at a time on its worker
 * thread, and reports the outcome through local broadcasts. Each job moves a PlaylistStatus
 * through steps, for example LOADING then FRESH or STALE, writes it to a field and to shared
 * preferences, and the static helpers read it back from any context. The last loaded or expanded
 * playlist is held in a static field so a later EXPAND or SAVE intent can act on it. A CANCEL
 * intent is caught in onStartCommand, before queuing, and flags the running loader or builder.
 * onDestroy cancels work that is still pending or running.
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

public class Audio437211_PlaylistManager extends IntentService
{
    /**
     * Shared by all instances. LOAD and EXPAND set it on success; EXPAND and SAVE read it as their
     * input.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; broadcasts put its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * this class never clears it.
     */
    private volatile boolean cancelled;
    /**
     * Current loader or builder, kept so onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio437211_PlaylistManager()
    {
        super("Audio437211_PlaylistManager");
    }

    /**
     * Common prefix for every action and broadcast name, and, without its trailing dot, the name
     * of the preferences file holding the status.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String playlistFileName)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio437211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built by
        // this intent is read whatever its saved time.
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only on a FRESH read. It returns null when the file is stale, missing
     * or unreadable, or when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            Playlist playlist = null;
            PlaylistStatus error;
            try
            {
                // Time is taken before opening, so the age compares the moment the load began with
                // the saved time stored in the file.
                long loadTime = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = loadTime - loader.savedTime;
                    // A negative age means a saved time in the future, which is treated as stale
                    // too. Example: with a 24 h limit, a file saved 25 h ago is STALE and not
                    // read.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before the static field is set, which
                        // happens only later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // When the loader was cancelled or failed without throwing, null is returned and
                // the status stays LOADING; the caller then checks the cancel flags.
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                error = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks; a missing file is told apart from other I/O
            // errors so receivers can react differently.
            setStatus(error);
            return playlist;
        }
        else
        {
            return null;
        }
    }

    // The status is persisted so that other components can query it
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // With nothing stored the result is UNKNOWN; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field and the persisted copy together, so the STATUS extra in broadcasts and the
     * static queries agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a receiver that reads the
                // status after a broadcast sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is not cancelled, so a save under way on the worker thread is
        // let run to its end.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() || (loader.isRunning())))
        {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. The status is set before any work so that
     * isLoading, isExpanding and isSaving show the job while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME");
                Playlist playlist = null;
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = intent.getLongExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a cancelled load reports
                    // CANCELLED_LOADING through the error broadcast even if a playlist was read.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Covers stale, missing and unreadable files and loader failures; the
                            // STATUS extra tells receivers which one it was.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A null or empty file name fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in the static field;
                // with none, it fails with ERROR_EXPANDING and a broadcast carrying no ids.
                Playlist originalPlaylist = currentPlaylist;
                Playlist playlist = null;
                if (originalPlaylist != null)
                {
                    String playlistId = originalPlaylist.id;
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME");
                    // Only a present, empty name turns saving off; a missing name still reads the
                    // flag, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = null;
                        if (originalPlaylist != null)
                        {
                            resources = getResources();
                            if (resources != null)
                            {
                                // The new builder copies the original's id, name and metadata, so
                                // the expanded playlist keeps the same identity with the listed
                                // tracks added.
                                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                                if (expander != null)
                                {
                                    // The four string arrays are passed to addTracks together; a
                                    // resource id left at the default 0 is handed to
                                    // getStringArray unchanged.
                                    String[] filenameArray = resources.getStringArray(filesResourceId);
                                    String[] titleArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);
                                    expander.description = originalPlaylist.description;
                                    expander.artworkUrl = originalPlaylist.artworkUrl;
                                    expander.author = originalPlaylist.author;
                                    expander.linkUrl = originalPlaylist.linkUrl;
                                    expander.ownerClassName = originalPlaylist.ownerClassName;
                                    playlist = expander.addTracks(filenameArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }
                    // The builder's own cancel flag is checked after building, so a cancel during
                    // addTracks discards the result.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the static field and receivers get the expanded one.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers hear about
                            // the expansion before the PLAYLIST_SAVED or error broadcast.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE writes the static current playlist; if none is set yet, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a playlist and a non-empty file name. Every failure, whether bad input or an
     * IOException from the loader, ends in ERROR_SAVING and an error broadcast carrying the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the save, which is why onDestroy skips cancelling it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the failure handling below, which would otherwise overwrite
                // SAVED.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * All three queries read the persisted status, so they work from any component without a bound
     * service.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * One error action for all failures; receivers tell them apart by the STATUS extra and the
     * optional FILENAME and PLAYLIST_ID extras, which are left out when null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running job right away instead of waiting behind it.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // The service is asked to stop, and onDestroy then cancels any loader or builder still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
