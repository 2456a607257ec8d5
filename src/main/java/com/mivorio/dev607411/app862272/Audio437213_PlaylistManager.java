/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. The current status lives in a volatile field
 * and is copied into private SharedPreferences, so the static helpers such as getStatus can read
 * it without a service instance. A loaded or expanded playlist goes into the static
 * currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist must come
 * before them. Cancel intents take effect in onStartCommand on the main thread, where they set
 * flags and cancel the live loader or expander while the worker is still busy.
 */
package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437213_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev607411.app862272.Audio437213.PlaylistManager.";
	private static final String GROUP_EXTRA_PREFIX = "com.mivorio.dev607411.app862272.PlaylistManager.extra.";
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME = "com.mivorio.dev607411.app862272.Audio437213.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = GROUP_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = GROUP_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = GROUP_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = GROUP_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = GROUP_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = GROUP_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = GROUP_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = GROUP_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = GROUP_EXTRA_PREFIX + "STATUS";

	/**
	 * Every result broadcast uses this prefix plus a suffix such as PLAYLIST_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load and each save replaces this object. onStartCommand and onDestroy read it from the
	 * main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only a cancel intent sets this. Load and expand check it, and expand checks it before it
	 * starts building.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives this service instance and other components can share it
	 * through the getter and setter.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

 	public Audio437213_PlaylistManager() {
		super("Audio437213_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio437213_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy for both loading and saving, because an expand can end by calling
	 * savePlaylist.
	 */
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
	    SharedPreferences prefs = getSharedPreferences(Audio437213_PlaylistManager.PLAYLIST_MANAGER_SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
	    }
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The intent is still passed to super and queued, but onHandleIntent ignores it.
			// stopSelf then leads to onDestroy, which cancels any running work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is not cancelled. A loader that is loading is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to a day when the extra is absent. createLoadIntent passes
				// 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				// A missing or empty filename gives ERROR_LOADING and an error broadcast without
				// opening anything.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over the result, so a playlist that did load is dropped
					// and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						// status now holds what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed
						// while opening.
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Resources resources = null;
				// A local copy is taken so a concurrent setCurrentPlaylist cannot change the
				// source while it is being expanded.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four array ids must be supplied. The default of 0 makes getStringArray
					// throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. savePlaylist also
					// rejects a null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							// The builder takes the id and name, and the fields below copy
							// dirPath, folder, mediaType and genre. Tracks come from the four
							// parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.dirPath = playlist.dirPath;
								expander.folder = playlist.folder;
								expander.mediaType = playlist.mediaType;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that arrives during building is checked before the result, so a
					// built playlist is thrown away.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						// The save sets its own status afterwards, SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not stay stored.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING
				// and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status name tells receivers which failure or cancel happened. The filename and playlist
	 * id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Returns the read playlist only when opening succeeds and the saved copy is fresh enough.
	 * Every other path returns null and sets a status, except a cancelled or failed open, which
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count towards the age.
				final long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = currentTime - loader.savedTime;
					// A maxAge of 0 or less skips the check. A negative age counts as stale.
					// Example: max 86400000 and savedTime 25 h ago give an age of 90000000, so
					// STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// A stale file is never read, so the caller receives null and sends
						// PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Success gives SAVED and a PLAYLIST_SAVED broadcast and returns early. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so onDestroy sees this saving loader and, while status is SAVING,
			// leaves it running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * A max age of 0 turns the freshness check off, so any saved copy loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio437213_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

}
