package com.mivorio.dev607411.app862272;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev607411.app862272.Playlist.PlaylistBuilder;
import com.mivorio.dev607411.app862272.Playlist.PlaylistLoader;
import com.mivorio.dev607411.app862272.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Status is persisted in shared preferences so the static status checks work without a running
 * instance, and the current playlist is static so it outlives each service instance.
 */
public class Audio438016_PlaylistManager extends IntentService
{
	////////////////////////////////////////////////////////////////////////
	// Constants
	
	// Actions ...
	
	/**
	 * Action to load a playlist from a file
	 * asynchronously.
	 */
    private static final String
    ACTION_LOAD = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.action.LOAD";
    
	/**
	 * Action to save the current playlist to a file
	 * asynchronously.
	 */
    private static final String
    ACTION_SAVE = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.action.SAVE";
    
	/**
	 * Action to expand a loaded playlist asynchronously.
	 */
    private static final String
    ACTION_EXPAND = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.action.EXPAND";
    
	/** Action to cancel loading, expanding or saving */
	private static final String 
	ACTION_CANCEL = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.action.CANCEL";
	
	// Broadcasts ...
	
	/**
	 * Indicates a playlist has been loaded
	 * successfully.
	 */
    private static final String
    BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Indicates a playlist has been expanded
	 * successfully.
	 */
    private static final String
    BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Indicates a playlist has been saved
	 * successfully.
	 */
    private static final String
    BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Indicates a playlist has not been loaded!
	 */
    private static final String
    BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    

	/**
	 * Indicates a loading, expanding or saving error
	 */
	private static final String 
	BROADCAST_ERROR = "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.broadcast.ERROR";
	
	// Extras ...
	
	/** Extra specifying a filename ... */
	private static final String
	EXTRA_FILENAME = "com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra describing the maximum age that a 
	 * previously loaded playlist can be loaded again.
	 */
	private static final String 
	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	
	/** 
	 * Indicates that the playlist needs to be
	 * expanded and then saved to a file.
	 */
	private static final String 
	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev607411.app862272.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** An extra containing the file resource */
	private static final String
	EXTRA_FILES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.FILES_RES_ID";
	
	/** An extra containing the titles resource */
	private static final String
	EXTRA_TITLES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.TITLES_RES_ID";
	
	/** An extra containing the descriptions resource */
	private static final String
	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** An extra containing the track types resource */
	private static final String
	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** An extra containing the playlist id */
	private static final String 
	EXTRA_PLAYLIST_ID = "com.mivorio.dev607411.app862272.PlaylistManager.extra.PLAYLIST_ID";
	
	/** An extra containing the status */
	private static final String 
	EXTRA_STATUS = "com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS";	
	
	
	////////////////////////////////////////////////////////////////////////
	// Private fields
	
	// Static ...

	/** The currently loaded / expanded playlist */
	private static Playlist
	currentPlaylist;

	// Non-static ...

	/** Indicates if this job has been cancelled */
	private volatile boolean
	cancelled;

	/** If non-null, this is used to load or save a playlist */
	private volatile PlaylistLoader
	loader;
	
	/** If non-null, this is used to expand a playlist */
	private volatile PlaylistBuilder
	builder;
	
	/** Status */
	private volatile PlaylistStatus
	status
	=	PlaylistStatus.UNKNOWN;
	
	/** App-wide broadcast manager */
	private LocalBroadcastManager
	broadcastManager;
	
	
	////////////////////////////////////////////////////////////////////////
	// Constructor(s)
	
	public Audio438016_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Audio438016_PlaylistManager");
	}
	
	////////////////////////////////////////////////////////////////////////
	// Private methods
	
	/** 
	 * Builds an intent that loads a playlist, asynchronously.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		// Build an intent ...
		
        Intent intent
        =	new Intent(
        		ACTION_LOAD,
        	    null,
        	    context,
        	    Audio438016_PlaylistManager.class);
        
        intent.putExtra(
        		EXTRA_FILENAME, 
        		filename);
        
        // A max age of 0 turns off the age check in load, which applies only when maxAge > 0. The
        // one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
	}

	/** Loads the playlist */
	private Playlist load(String filename, long maxAge)
	{
		this.loader
		=	new PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// Load the file. 
				
				long 
				now = System.currentTimeMillis();
				
				// open must run before savedTime is read for the age check below.
				this.loader.open(this, filename);
				
				if (	(this.loader.isCancelled())
					||	(this.loader.hasFailed()))
				{
					return null;
				}

				// Check the age ...

				long 
				age = (now - this.loader.savedTime);

				// Example: with the default maxAge of 86,400,000 ms (24 * 60 * 60 * 1000), a file
				// loaded 25 hours ago has an age of 90,000,000 and is STALE. A negative age (load
				// time later than now) also counts as stale.
				if (	(maxAge > 0)
					&&	(	(age < 0)
						||	(age > maxAge)))
				{
					// Too old ...
					
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				// If we get here, then the file is OK ...

				Playlist 
				playlist = this.loader.readPlaylist(this);

				// Status is FRESH before AudioService is told about the playlist.
				this.setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException fnf)
			{
				// The caller then sends PLAYLIST_NOT_LOADED carrying this status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}
	
	/** 
	 * Reads the manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus
		status
		=	PlaylistStatus.UNKNOWN;
		
		// The file name and the "STATUS" key must match setStatus.
		SharedPreferences
		p = context.getSharedPreferences(
				"com.mivorio.dev607411.app862272.Audio438016.PlaylistManager", 
				Context.MODE_PRIVATE);

		if ((p != null) && (p.contains("STATUS")))
		{
			// The stored string must be a PlaylistStatus name, as setStatus writes it. valueOf
			// throws for any other string.
			status
			=	PlaylistStatus.valueOf(
					p.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		// Matches the prefix of the action and broadcast names but not the extras, which lack
		// "Audio438016.".
		return "com.mivorio.dev607411.app862272.Audio438016.PlaylistManager.";
	}

	/** 
	 * Sets the current playlist. 
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio438016_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Saves a playlist to a file */
	private void save(Playlist playlist, String newFilename)
	{
		// A null or empty filename gives ERROR_SAVING. With a null filename the error broadcast
		// has no filename extra.
		if (		(playlist == null)
				||	(newFilename == null)
				||	("".equals(newFilename)))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(newFilename, null);
			
			return;
		}
		
		// Save the file. First build a loader instance ...
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader lets onStartCommand and onDestroy reach the one doing the save.
		this.loader 
		=	new PlaylistLoader(playlist);
		
		if (this.loader == null)
		{
			return;
		}
			
		try
		{
			this.loader.save(
					this, 
					newFilename);
		
			this.setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, newFilename);
			
			this.broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(newFilename, null);
		}
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		SharedPreferences
        p = this.getSharedPreferences(
        	"com.mivorio.dev607411.app862272.Audio438016.PlaylistManager", 
    		Context.MODE_PRIVATE);
        
        if (p == null)
        {
        	return;
        }
        
        SharedPreferences.Editor
        editor = p.edit();
        
        if (editor == null)
        {
        	return;
        }
		
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	private void broadcastError(String requestedFilename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the extra comes from the field.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (requestedFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, requestedFilename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	// Static methods
	
	/* Returns the current playlist */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This reads the persisted status, not the field, so it works from any component.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus
		status = readStatus(context);
		
		return	(	(status == PlaylistStatus.LOADING)
				||	(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus
		status = readStatus(context);
		
		return	(	(status == PlaylistStatus.SAVING)
				||	(status == PlaylistStatus.EXPANDING));
	}
	
	////////////////////////////////////////////////////////////////////////
	// Public methods
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get our global broadcast manager ...
		
		this.broadcastManager 
		= 	LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Attempts to stop any in-progress processes.
	 */
	@Override
	public void onDestroy()
	{
		// Stop the loader, unless a save is in progress ...
		
		if (	(this.status != PlaylistStatus.SAVING)
			&&	(this.loader != null)
			&&	(	(this.loader.isPending())
				||	(this.loader.isRunning())))
		{
			// The loader is not stopped while status is SAVING, so an in-progress save runs to the
			// end.
			this.loader.cancelMode = CancelMode.CANCEL;
		}

		if (	(this.builder != null)
			&&	(	(this.builder.isPending())
				||	(this.builder.isRunning())))
		{
			this.builder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent == null)
		{
			return;
		}
		
	    final String 
	    action = intent.getAction();
	
	    // Load ?
	
	    if (ACTION_LOAD.equals(action))
	    {
	    	// Load the playlist ...
			
			this.setStatus(PlaylistStatus.LOADING);

			String 
			filename 
			=	intent.getStringExtra(EXTRA_FILENAME);
			
			// If the extra is absent, the default is one day: 86,400,000 ms.
			long
			maxAge
			=	intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000L);
			
			if (	(filename == null)
				||	("".equals(filename)))
			{
				// No file to load from ...
				
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				
				return;
			}
			
			Playlist
			newPlaylist
			=	this.load(
					filename,
					maxAge);
			
			// Cancellation is checked before the null result, so a cancelled load is reported as
			// CANCELLED_LOADING through BROADCAST_ERROR, not as NOT_LOADED.
			if (	(this.cancelled)
				||	((this.loader != null) && this.loader.isCancelled())
				||	((this.builder != null) && this.builder.isCancelled()))
			{
				// We've been cancelled.

				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				
				return;
			}
			
			// status holds whatever load set (STALE, NOT_FOUND, ERROR_LOADING). It stays LOADING
			// if load returned early without setting one.
			if (newPlaylist == null)
			{
				// Oops, unable to load ...

				Intent
				i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, this.status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(i);
				
				return;
			}
			
			// Broadcast a success message
			
			if (newPlaylist != null)
			{
				Intent
				i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Make sure that actions that require
				// a populated playlist can find it ...
				
				Audio438016_PlaylistManager.currentPlaylist 
				= 	newPlaylist;
				
				// currentPlaylist is already set, so receivers of this broadcast can read it
				// through getCurrentPlaylist.
				i.putExtra(
						EXTRA_FILENAME,
						filename);
				
				i.putExtra(
						EXTRA_PLAYLIST_ID,
						newPlaylist.id);
				
				this.broadcastManager.sendBroadcast(i);
			}

			return;
	    }
	    
	    // Expanding a playlist ?
	    
	    if (ACTION_EXPAND.equals(action))
	    {
			// Builds an expanded playlist from the current one
			// and the given string-array resources ...
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
	    	// Get the current playlist ...
	    	
	    	Playlist 
	    	playlist = Audio438016_PlaylistManager.currentPlaylist;
	    	
	    	// Expanding needs a playlist left by an earlier load or expand in this process.
	    	if (playlist == null)
	    	{
	    		// Oops, nothing there to expand ...
	    		
	    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, null);
	    		
	    		return;
	    	}
	    	
	    	// Maintain a copy of the id ...
	    	
	    	String
	    	playlistId
	    	=	playlist.id;
	    	
			// Each resource id must be supplied. A missing extra gives 0, which getStringArray
			// cannot resolve.
			int 
			filesResourceId 
			=	intent.getIntExtra(
					EXTRA_FILES_RES_ID, 
					0);

			int 
			titlesResourceId 
			=	intent.getIntExtra(
					EXTRA_TITLES_RES_ID,
					0);
	
			int 
			descriptionsResourceId 
			=	intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 
					0);
	
			int 
			trackTypesResourceId 
			=	intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 
					0);
			
			String 
			filename 
			=	intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes the empty check. save then rejects it with ERROR_SAVING.
			boolean 
			saveAfter 
			=	(	(!"".equals(filename))
				&&	intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, 
					false));
			
	    	Playlist
	    	newPlaylist 
	    	= 	null;

	    	// cancelled is set from onStartCommand on the main thread while this runs on the
	    	// worker thread, hence volatile.
	    	if (this.cancelled)
	    	{
	    		// We've been cancelled ...
	    		
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlist.id);
	    		return;
	    	}
	    	else if (playlist != null)
	    	{
				Resources 
				r 
				= 	this.getResources(); 
				
				// Use the current playlist to build a new expanded one ...

				if (r != null)
				{
					// From the original ...
					
					this.builder 
					= 	new PlaylistBuilder(
							playlist.id,
							playlist.name);

					if (this.builder != null)
					{
						String[]
						fileArray
						=	r.getStringArray(
								filesResourceId);

						String[]
						titleArray
						=	r.getStringArray(
								titlesResourceId);

						String[]
						descriptionArray
						=	r.getStringArray(
								descriptionsResourceId);

						String[]
						trackTypeArray
						=	r.getStringArray(
								trackTypesResourceId);
						
						// Copy any parameters that we can over to the existing
						// instance ...

						this.builder.fileNames
						=	playlist.fileNames;
						
						this.builder.descriptions
						=	playlist.descriptions;
						
						this.builder.titles
						=	playlist.titles;
						
						this.builder.trackTypes
						=	playlist.trackTypes;
	
						// ... and build the new one
	
						newPlaylist 
						=	this.builder.addTracks(
								fileArray,
								titleArray,
								descriptionArray,
								trackTypeArray).build();
					}
				}
			}

	    	// A cancelled expansion returns before the save step.
	    	if (	(this.builder != null)
	    		&&	this.builder.isCancelled())
	    	{
	    		// Oops, we've been cancelled ...
	    		
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlistId);
	    		
	    		// Return *without* attempting to save.
	    		
	    		return;
	    	}
	    	else if (newPlaylist == null)
	    	{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
	    	}
	    	else
	    	{
	    		// Got an expanded playlist.
	    		
	    		this.setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlaylist);
				
				// Replace the current playlist with the new one ...
				
				if (newPlaylist != null)
				{
					Intent
	    			i = new Intent();
					
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Make sure that actions that require
					// a populated playlist can find it ...
					
					Audio438016_PlaylistManager.currentPlaylist 
					= 	newPlaylist;
	
					// currentPlaylist is replaced before the broadcast so receivers find the
					// expanded playlist.
					i.putExtra(
							EXTRA_PLAYLIST_ID,
							newPlaylist.id);
	
					this.broadcastManager.sendBroadcast(i);
				}
		
				// Also, if the user has asked that the new playlist 
				// is saved to the given filename ...
				
				if (saveAfter)
				{
					// Save to the given filename ...
					
					this.save(
							newPlaylist,
							filename);
				}
	    	}
	    	
	    	return;
	    }
	
	    // Saving a playlist ?
	    
	    if (ACTION_SAVE.equals(action))
	    {
			this.setStatus(PlaylistStatus.SAVING);

			// This saves whatever playlist the last load or expand left. Nothing is saved if there
			// is none.
			this.save(
					Audio438016_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
	    }
	    
	    // Cancelling ?
	    
	    if (ACTION_CANCEL.equals(action))
	    {
	    	// The intent will have been delivered to "onStartCommand",
	    	// so we're cancelling ...
	    	
	    	return;
	    }
	}
	
	/**
	 * This allows this service to deal with
	 * cancelling.
	 */
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId)
	{
		// onStartCommand runs on the main thread, so a cancel reaches the job currently running on
		// the worker thread instead of waiting in the queue.
		if (	(intent != null)
			&&	ACTION_CANCEL.equals(intent.getAction()))
		{
			// We've been told to cancel whatever we
			// are doing, so finish up ...
			
			this.cancelled = true;
			
			if (this.loader != null)
			{
				this.loader.cancelMode = CancelMode.CANCEL;
			}
			
			if (this.builder != null)
			{
				this.builder.cancel();
			}
			
			// stopSelf without a start id stops the service even while other requests are still
			// queued.
			this.stopSelf();
		}
		
    	return super.onStartCommand(
    			intent, 
    			flags, 
    			startId);
	}
}
