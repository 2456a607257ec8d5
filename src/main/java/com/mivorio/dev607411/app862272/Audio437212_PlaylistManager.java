/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It records each step as a PlaylistStatus in SharedPreferences and reports results as local
 * broadcasts. Loading reads a file through Playlist.PlaylistLoader, rejects copies older than a
 * maximum age, and hands the result to AudioService. Expanding rebuilds the static current
 * playlist from four string-array resources and can then save it, while saving writes the current
 * playlist to a file. A cancel request is caught in onStartCommand on the main thread, so it can
 * flag work that is already running, and the static getters read the saved status so other
 * components can check progress.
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

public class Audio437212_PlaylistManager extends IntentService {

	private static final String prefix =                                     "com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.";

	static final String ACTION_CANCEL =                                      prefix + "action.CANCEL";	
	static final String ACTION_SAVE =                                        prefix + "action.SAVE";
	/**
	 * Extra keys use their own prefix, which is not the action prefix, so receivers must read
	 * extras with these constants rather than building keys from getPrefix().
	 */
	static final String EXTRA_PREFIX =                                       "com.mivorio.dev607411.app862272.PlaylistManager.extra.";
	static final String EXTRA_DESCRIPTIONS_RES_ID =       EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME =                                     EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID =                 EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =             EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =                                  EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =                                       EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TITLES_RES_ID =                 EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =       EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * SharedPreferences key that setStatus writes and getStatus reads, both in the same
	 * preferences file.
	 */
	static final String KEY_STATUS =                                         "STATUS";

    public Audio437212_PlaylistManager() {
        super("Audio437212_PlaylistManager");
    }
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because cancel() and onDestroy run on the main thread while onHandleIntent reads
     * these fields on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance; expand and save
     * both act on it.
     */
    private static Playlist currentPlaylist;  
	/**
	 * In-memory copy of the last status set, sent as EXTRA_STATUS by broadcastError and
	 * playlistNotLoaded.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_EXPAND =                              prefix + "action.EXPAND";
	private static final String ACTION_LOAD =                                prefix + "action.LOAD";
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests ages when
	 * maxage > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio437212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status, and
	 * also when the loader reports cancelled or failed; in that last case the status stays
	 * LOADING. On success it sets FRESH and notifies AudioService, and the caller sends the
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
	    Playlist playlist = null;
		
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
			    // Captured before open(), so the age is measured from before the file is read.
			    final long now = System.currentTimeMillis();
			    loader.open(this, filename);
			    if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTime;
                    // A negative age means the saved time is in the future, which also counts as
                    // stale. With maxage 86,400,000 and a file saved 90,000,000 ms ago, age >
                    // maxage, so the method returns STALE and null.
                    if (maxage > 0 && (age < 0 || age > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
			    }
			    return playlist;
            } catch (FileNotFoundException e) {
    		    setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;	    
	}

	/**
	 * The stored text is always a constant name, because setStatus writes status.name(), so
	 * valueOf can parse it back; without a stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
		    status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return status;
	}
                        	                
	/**
	 * Returns the prefix used for this class's actions and broadcasts.
	 */
	public static String getPrefix() {
	    return prefix;
	}	
	
	/**
	 * Get the current, in-memory playlist
	 * @return Playlist. The current playlist, or null if there isn't one.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist; }
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as both loading and saving, since an expand can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // stop unfinished work, but let a running save complete
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        	    setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // leaves a null filename out of the extras.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxage);
        	        // Cancellation is checked before the result, so a playlist read just before a
        	        // cancel is not broadcast, although AudioService.onPlaylistLoaded has already
        	        // been called.
        	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
        	        } else if (playlist != null) {
        		        playlistLoaded(playlist, filename);
        		    } else {		
        			    playlistNotLoaded(filename);
    			    }
                } else {
        		    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
        		}
            } else if (ACTION_EXPAND.equals(action)) { 
			    setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it broadcasts ERROR_EXPANDING with no ids.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four resource ids default to 0, so callers must supply each one for
                    // getStringArray to find an array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    if (expander != null && expander.isCancelled()) {
    				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
        	        } else if (expandedPlaylist != null) {
                        playlistExpanded(expandedPlaylist);
    			        if (save) {
    				        savePlaylist(expandedPlaylist, filename);
        			    }
    			    } else if (!cancelled) {
    				    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
    			    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {  
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; when none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches the job in progress. stopSelf then lets onDestroy cancel unfinished work,
			// while the super call still queues the CANCEL intent, which onHandleIntent ignores.
			if (ACTION_CANCEL.equals(action)) {
				cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    
    /**
     * The status and the AudioService callback happen even for a null playlist; only a non-null
     * one replaces currentPlaylist and is broadcast.
     */
    private void playlistExpanded(Playlist playlist) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
            
    /**
     * Replaces currentPlaylist before broadcasting, so receivers that call getCurrentPlaylist()
     * get the new one.
     */
    private void playlistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(prefix + "broadcast.PLAYLIST_LOADED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		currentPlaylist = playlist;
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * Sends the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void playlistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Builds a new playlist that keeps the source's id, name and metadata and adds tracks from the
     * four resource arrays; it returns null when cancelled or when no builder is made.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist newPlaylist = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // Kept in a field so cancel() and onDestroy can reach the builder while addTracks
                // runs.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    expander.updated = playlist.updated;
                    expander.languageCode = playlist.languageCode;
                    expander.countryCode = playlist.countryCode;
                    expander.coverName = playlist.coverName;
                    expander.ownerClassName = playlist.ownerClassName;
                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A check failure sets ERROR_SAVING and broadcasts it with the filename, if any.
        if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

		setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with the saving loader; onDestroy leaves it running while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
				loader.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
            // Reached only when save() returns without an IOException; receivers then get the
            // filename in PLAYLIST_SAVED.
            setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction(prefix + "broadcast.PLAYLIST_SAVED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		broadcaster.sendBroadcast(intent);
        }

    }
    
    private void setStatus(PlaylistStatus status) {
    	// The field is set first so broadcasts made right after this call carry the new status.
    	this.status = status;
    	SharedPreferences prefs = 
    		getSharedPreferences("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
            	// commit() writes synchronously, so getStatus in other components sees the new
            	// value once this returns.
            	editor.commit();
    		}
    	}
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(prefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when non-null, so receivers must allow for
		// either extra being missing.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	    
    /**
     * Cancel any pending playlist-related tasks.
     */
    private void cancel() {
    	// Never cleared, so it stays set for the rest of this service instance.
    	cancelled = true;
    	if (loader != null) {
	    	loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    	}
    	if (expander != null) {
    		expander.cancel();
    	}
    }
}
