/*
 * Shows a list of audio tracks, controls playback through a bound AudioService and manages
 * downloads through a bound AudioCacheService. onCreate builds the playlist at once from resource
 * arrays, or, when Playlist.isExpandable says so, asks Audio437212_PlaylistManager to load or
 * expand it and waits for its local broadcasts. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so the two must stay paired. Commands go out as
 * startService intents built from the service's action getters, and state, position and title come
 * back as broadcasts that update the controls.
 */
package com.mivorio.dev607411.app862272;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("SpellCheckingInspection")
public class Audio437212 extends MivorioActivity
		implements View.OnClickListener,
				PlaylistAdapter.OnItemClickListener,
				PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Ids passed to showDialog: the first is the filled-in info dialog, the second the
	 * indeterminate progress dialog shown while a track's info is fetched; onPrepareDialog starts
	 * that fetch.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETINFO_TRACK_ID = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to retry the
	 * sound change held in pendingRequestCode and pendingTrackIndex.
	 */
	private static final int REQCODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Used both as runtime permission request codes and as the keys setSoundWithPermission
	 * switches on; onRequestPermissionsResult maps each back to a RingtoneManager type, so the
	 * three values must stay distinct from each other and from
	 * REQCODE_ACTION_MANAGE_WRITE_SETTINGS.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Context menu group ids. onCreateItemContextMenu adds every entry with its group and the row
	 * index as the item id, and onContextItemSelected switches on the group alone, so each group
	 * must be unique and the item id always means a row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_QUEUE = 11;
	private static final int MENU_GROUP_CACHE_QUEUE_NOPLAY = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_SWITCH = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_PLAY_STOP = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	private static boolean initialized = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and several branches
	 * compare it with the no_track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog content: fillTrackInfo sets these, onPrepareDialog puts them into the
	 * views, and onSaveInstanceState stores them so a recreated screen shows the same text at the
	 * same scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Non-null means a lookup is under way; onSaveInstanceState
	 * stores it and onCreate treats a restored one as a reason to reload the playlist with no age
	 * limit.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; onDestroy and the progress dialog's cancel handler cancel it, and
	 * dismissLoadingDialog drops it once it has delivered.
	 */
	TrackInfoTask loadTask;
	/**
	 * Stream URI whose metadata lookup is skipped; isNewUri compares against it, and it is saved
	 * and restored with the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the list comes through Audio437212_PlaylistManager rather than being built in
	 * place; only then does onStop save it, onRestart reload it and the refresh action apply.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays as soon as both the playlist and the service are there;
	 * every branch that consumes an auto-play request clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress means a spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu shows it once the item is there. needRefresh decides whether the menu
	 * keeps the refresh item at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is up; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet read; onCreate fills it from ThemeColors, and the share text uses it to
	 * pick a display name.
	 */
	int themeColor = -1;
	/**
	 * Sound change waiting for a permission, as a request code and a row index; -1 in both means
	 * none. Every path that ends the request, granted or not, sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control icons and texts; applyThemeColors replaces both, and the shuffle and
	 * repeat icons switch between them by mode.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; together they keep onStart and playTrack from binding twice and let onStop unbind a
	 * bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blinker run, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index requested by the launching intent, -1 for none; consumed by refreshPlaylistView
	 * or by the audio connection, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio437212_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Receives Audio437212_PlaylistManager broadcasts. A loaded or expanded list replaces the
	 * screen's list but keeps the shuffle and repeat modes from the preferences; a failed load
	 * starts an expansion from the resource arrays; an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because isSamePlaylist must compare
				// against the old list. True when the service has no list yet or holds this
				// screen's list, meaning the new list should be handed to it.
				boolean wasPlaying =
					(audioService != null)
						&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes read before the swap so the loaded list takes the user's current choice
				// rather than whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio437212_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Moves the service's current track into the new list before the view is
					// rebuilt, so the highlighted row matches what is playing.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Only the loaded branch saves at once; the expanded branch does not, as
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					// updatePlaybackUi does not start the blinking time, so a paused track of this
					// list needs it started here.
					if ((audioService != null)
							&& isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying =
					(audioService != null)
						&& ((audioService.getPlaylist() == null)
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio437212_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden whether or not the manager returned a list.
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra carries a PlaylistStatus name; valueOf throws
				// IllegalArgumentException for a name the enum does not have. Only ERROR_EXPANDING
				// changes the screen.
				String statusName =
						intent.getStringExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls: state changes switch the play and pause
	 * buttons and the blinking, position changes move the seek bar and time, and text and error
	 * broadcasts replace the title. Everything is ignored unless the service holds this screen's
	 * list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
				// Ignore broadcasts if our playlist is not current
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev607411.app862272.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.STATE");
				intent.getIntExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
				// A missing STATE extra or an unknown state name makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state)
				{
					// A new track is starting: title from the service, pause button showing, bar
					// and time back to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped clears the title, except when it already shows the no_track text,
					// which is kept.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
					{
						break;
					}
				}
				// Every state change rebinds all rows so they reflect the new player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev607411.app862272.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar's maximum, which
					// updatePlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev607411.app862272.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev607411.app862272.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.NOW_PLAYING_TEXT");
				// Non-empty text is blanked while the player is stopped and a real title is
				// showing; empty or missing text becomes the no_track string. So a stopped player
				// never shows a stale track name.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null)
							&& (audioService.getState() == AudioService.PlayerState.Stopped)
							&& (statusText != null)
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev607411.app862272.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.mivorio.dev607411.app862272.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev607411.app862272.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

		// Use this string to uniquely identify events in analytics
	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio437212_activity_title);

		// The control bar comes from a stub and must be inflated before the button lookups below.
		// Setting NO_ID leaves the inflated root with the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons found here are cached in fields; updatePlayPauseButtons looks them up again only
		// when still null.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; there is no null check before setHasFixedSize.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = ThemeColors.getThemeColor(this);
		}

			// A dialog that was showing or loading track info forces a fresh
			//  playlist load.
		boolean restartPlaylistLoad;
		// Keys must match onSaveInstanceState. A restored pending lookup also forces
		// restartPlaylistLoad, even when no dialog was showing.
		if (state != null)
		{
			restartPlaylistLoad = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restartPlaylistLoad;
			lastBadUrl = state.getString("LastBad7Html");
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restartPlaylistLoad = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshInProgress = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restartPlaylistLoad = false;
		}
		Intent intent = getIntent();
		if ((intent != null) && (state == null))
		{
			// -1 means no track was requested. refreshPlaylistView or the service connection
			// consumes the value; only a first creation reads it, so a
			// recreation does not start the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// With the manager idle, an expandable list is loaded from the stored json through the
		// manager and arrives as a broadcast, while any other list is built here from four
		// resource arrays. With the manager busy, its result will come as a broadcast anyway, so
		// only the flags are set.
		if (!Audio437212_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
						this,
						R.array.Audio437212_track_types,
						R.array.Audio437212_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A one-day limit on the stored playlist's age.
				// 0 is passed when a track-info dialog or pending request is being restored, as
				// the comment above describes.
				long maxAge =
						((!showingTrackInfo) && (!restartPlaylistLoad)) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Same name, source and owner class as expandPlaylist uses for its empty list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio437212/playlist_862272_607411_437212";
				Playlist.PlaylistBuilder trackBuilder =
						builder.addTracks(
								this,
								R.array.Audio437212_track_files,
								R.array.Audio437212_track_titles,
								R.array.Audio437212_track_descriptions,
								R.array.Audio437212_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation these flags came back from the bundle; only a first creation
			// recomputes them.
			if (state == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio437212_track_types,
						R.array.Audio437212_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio437212_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 means no override, so the active color comes from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		// Play hands this screen's list to the service and starts at the list's current index, or
		// index 0 when there is no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev607411.app862272.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this list, previous goes through the service; otherwise only the
			// list's current index moves and the rows are redrawn, with no playback. Next below
			// works the same way.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// counts as on and switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a mode outside these three is left
			// unchanged.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				default:
				{
					break;
				}

				case OFF:
				{
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// A negative index, such as RecyclerView.NO_POSITION from a row being removed, is ignored.
		if (trackIndex < 0)
		{
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen the pending sound change is retried if writing is now
		// allowed, which may still ask for the storage permission; otherwise it is dropped.
		if (requestCode == REQCODE_ACTION_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// The info lookup is cancelled and the service reference dropped; unbinding already
		// happened in onStop.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index that onCreateItemContextMenu gave the entry; -1 means an
		// item this screen did not add.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean trackStarted = false;
		int groupId = item.getGroupId();
		switch (groupId)
		{
			// pendingItem is read by onPrepareDialog for the progress dialog, which picks the
			// loader and starts the lookup.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						pendingItem = audioItem;
						showDialog(DIALOG_GETINFO_TRACK_ID);
					}
				}
				break;
			}

			// Ringtone, notification and alarm all need write-settings access first. Without it a
			// dialog offers the system settings screen, and onActivityResult resumes with the same
			// index.
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
					}
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
					}
				}
				break;
			}

			case MENU_GROUP_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
					}
				}
				break;
			}

			case MENU_GROUP_SHARE:
			{
				Intent intent = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// buildNowPlayingText wraps its result in the listening_to string, so
							// the fallback below applies only when that string itself comes out
							// empty.
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								text =
										getString(
												R.string.listening_to,
												ThemeColors.getDisplayName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Download and play builds a PendingIntent that plays this row through AudioService,
			// carrying the playlist id, the manager prefix and a nested pending load intent for
			// the same json. A bound cache service gets it with download; otherwise a DOWNLOAD
			// intent carries the same data.
			case MENU_GROUP_CACHE_QUEUE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null)
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLive())
					{
						// The play and load intents get separate ids from PendingIntentIds.next,
						// since PendingIntents with the same request code and equal intents are
						// shared and the later one would reuse the earlier.
						int intentId = PendingIntentIds.next();
						String title = audioItem.title;
						Intent playIntent =
								new Intent(
										"com.mivorio.dev607411.app862272.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.TRACK_INDEX",
								itemId);
						playIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.PLAYER_TYPE",
								0);
						if (playlist != null)
						{
							playIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.PLAYLIST_MANAGER_PREFIX",
								Audio437212_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.TITLE",
								title);
						}

						// The nested intent lets whoever fires the play intent ask the manager to
						// load this list from its file first.
						Intent requestIntent =
								Audio437212_PlaylistManager.createLoadIntent(
										this,
										"Audio437212_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										PendingIntentIds.next(),
										requestIntent,
										0));
						PendingIntent autoPlayIntent =
								PendingIntent.getService(
									this,
									intentId,
									playIntent,
									0);
						// A null PendingIntent is reported as a failure to start the audio service
						// and no download is queued.
						if (autoPlayIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.download(
										audioItem.uri,
										false,
										true,
										autoPlayIntent);
							}
							else
							{
								Intent cacheIntent =
									new Intent(
											"com.mivorio.dev607411.app862272.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
								cacheIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.FROM_URI",
									audioItem.uri);
								cacheIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.AUTOPLAY",
									true);
								cacheIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(cacheIntent);
							}
							trackStarted = true;
						}
						else
						{
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download only: the bound service downloads if needed, otherwise a DOWNLOAD intent
			// with AUTOPLAY false goes to the service.
			case MENU_GROUP_CACHE_QUEUE_NOPLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null)
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.downloadIfNeeded(audioItem.uri);
						}
						else
						{
							Intent cacheIntent =
								new Intent(
										"com.mivorio.dev607411.app862272.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.mivorio.dev607411.app862272.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			case MENU_GROUP_CACHE_CANCEL:
			{
				// Cancel needs the bound cache service; there is no intent fallback as for
				// download or delete.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Both play groups start the row; MENU_GROUP_PLAY is offered for the current paused
			// track, MENU_GROUP_PLAY_SWITCH for any other row.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_SWITCH:
			{
				playTrack(itemId);
				trackStarted = true;
				break;
			}

			case MENU_GROUP_PLAY_PAUSE:
			{
				// Pause and stop act only on the row that is the current track of the list the
				// service holds.
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					Intent intent =
							new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				break;
			}

			case MENU_GROUP_PLAY_STOP:
			{
				if ((audioService != null)
						&& (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId))
				{
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					Intent intent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				break;
			}

			// For the service's current track, playback seeks to 0 and the cache's stored progress
			// for that URI is cleared. For any other row only the stored progress is cleared,
			// which needs the cache service. Rows are redrawn only when something was reset.
			case MENU_GROUP_RESET_POSITION:
			{
				boolean reset = false;
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(itemId), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete uses the bound cache service when there is one, otherwise sends a DELETE
			// intent with the row's URI.
			case MENU_GROUP_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
						}
						else
						{
							Intent cacheIntent =
									new Intent(
											"com.mivorio.dev607411.app862272.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra(
								"com.mivorio.dev607411.app862272.extra.FROM_URI",
								audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Analytics helpers run only when a track was started, by play or download-and-play.
		if (trackStarted)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll row, player state and current track are saved each time the screen leaves the
		// foreground.
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// No save is started while the manager is still saving.
		if (playlistExpandable && !Audio437212_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still under way is ended too.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onStart bound the cache, so its connection is there even before it has come back.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again after a restart; updatePlaybackUi also treats a null
		// titleView as a reason to refresh the title.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-driven lists reload: EXPANDED expands again, SAVED reloads with a one-day
		// age limit, and other statuses keep what is shown.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audio437212_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Keys must match the reads in onCreate.
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is stored only while the dialog shows; otherwise the key is missing
		// and onCreate reads 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the screen is going through a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return
						new AlertDialog.Builder(this)
								.setView(trackInfoView)
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												showingTrackInfo = false;
											}
										})
								.create();
			}

			case DIALOG_GETINFO_TRACK_ID:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the lookup and clears pendingItem. removeDialog runs only when
				// a task was running, so the dialog is built anew the next time it is shown.
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface d)
						{
							if (loadTask != null)
							{
								loadTask.cancel(true);
								loadTask = null;

								pendingItem = null;
								removeDialog(DIALOG_GETINFO_TRACK_ID);
							}
						}
					});
				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs each time a managed dialog is shown, so the info views are refilled
		// from the fields on every show.
		if (id == DIALOG_TRACK_INFO_ID)
		{
			// Each of five sections follows one rule: a non-empty value shows with its heading and
			// divider, an empty one hides all three. The title section instead falls back to
			// track_has_no_title.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					View header;
					View line;
					TextView text;

					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						String value = trackInfoTitle;
						if ((value == null) || (value.length() == 0))
						{
							value = getString(R.string.track_has_no_title);
						}
						text.setText(value);
					}

					header = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog's views are laid
							// out; scrolling before layout would have no content height to scroll
							// into.
							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (text != null)
						{
							text.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETINFO_TRACK_ID)
		{
			// Picks a loader by track kind: a live stream gets MetadataTask, an asset
			// AssetInfoTask on a file descriptor, anything else FileInfoTask on the URI. Each
			// listener is handed the screen and the item so it can call back when done.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					// A stream whose URI equals lastBadUrl skips the metadata fetch and gets
					// empty metadata at once.
					if (isNewUri(audioItem.uri))
					{
						pendingItem = audioItem;
						MetadataTask streamTask = new MetadataTask(new Audio437212_FileListener(this, audioItem));
						loadTask = streamTask;
						streamTask.execute(audioItem.uri);
						return;
					}
					handler.post(new Audio437212_PlainInfoRunnable(this, audioItem));
					return;
				}

				// pendingItem stays set for the lookup so a recreation can restart it.
				pendingItem = audioItem;
				TrackInfoListener listener = new Audio437212_TrackInfoListener(this, audioItem);

					// Tracks stored in the assets folder are read through a file descriptor.
				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					loadTask = assetTask;
					try
					{
						String path = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Assets live under the playlist folder when it is set: folder "music" and
						// uri "a.mp3" open "music/a.mp3".
						if ((folder != null) && !"".equals(folder))
						{
							path = folder + "/" + path;
						}
						AssetFileDescriptor fd = this.getAssets().openFd(path);
						assetTask.execute(fd);
						return;
					}
					catch (IOException e)
					{
						// A missing asset drops the lookup and posts an error toast; loadTask is
						// null here, so the progress dialog's cancel handler would not remove it.
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio437212_ErrorToastRunnable(this));
						}
						return;
					}
				}
				FileInfoTask urlTask = new FileInfoTask(listener);
				loadTask = urlTask;
				urlTask.execute(audioItem.uri);
				return;
			}
			// With no pending item, as after a restore that had none, the progress dialog is
			// removed on a later pass instead of inside its own preparation.
			if (handler != null)
			{
				handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETINFO_TRACK_ID);
							}
						});
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is re-read on every start, so a preference change takes effect after
		// returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent binds with BIND_AUTO_CREATE; the connection callback sets serviceBound
		// and clears nothing else.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent =
				new Intent(
						"com.mivorio.dev607411.app862272.audio.action.START",
						null,
						this,
						AudioService.class);
			intent.putExtra(
					"com.mivorio.dev607411.app862272.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is false here after every onStop, so each start starts and binds the cache
		// service again.
		if (!cacheBound)
		{
			// Started as well, so a download goes on after the screen unbinds.
			startService(new Intent("com.mivorio.dev607411.app862272.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so each is registered at most once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev607411.app862272.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev607411.app862272.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev607411.app862272.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev607411.app862272.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev607411.app862272.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev607411.app862272.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(
						playlistManagerReceiver,
						filter);
			}
		}

		// Resets or refreshes the controls at once; the connection callback refreshes them again
		// once the service is bound.
		updatePlaybackUi();
	}

	/**
	 * Starts the cache check once both services are connected; onStop cancels it.
	 */
	private void startCacheSync()
	{
		// The two connections can arrive in either order and both call this; the check lets the
		// task run once, after the later one, and not again until onStop clears it.
		if (serviceBound && cacheBound && (cacheSyncTask == null))
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Background pass that reconciles the cache records of every track in the list with storage
	 * and with the player. It returns whether any record changed so onPostExecute knows to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio437212 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The list is read through the activity field; count and items are then taken from
			// activity.playlist each time.
			Playlist currentPlaylist = activity.playlist;
			boolean foundUpdated = false;
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				boolean storageAvailable = DeviceStatus.isStorageAvailable();
				boolean downloadAllowed = DeviceStatus.isDownloadAllowed();
				// With the player bound: a pinned record loses its pin when its file is gone; a
				// downloaded unpinned record is pinned if its file exists, else reset to NONE;
				// queued downloads restart when allowed; PLAYING or STREAMING records of other
				// tracks become STOPPED; the current track gets PLAYING, STREAMING or PAUSED.
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() is compared instead,
					// and isCurrentPlaylist being false already keeps every row out of the
					// current-track branch.
					AudioItem currentItem =
							isCurrentPlaylist
									? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
										// A downloaded file must still exist on storage.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.path)))
									{
										activity.cacheService.setPinned(uri, false);
										foundUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.path))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(
												uri,
												CacheItem.DownloadState.NONE);
									}
									foundUpdated = true;
								}
								CacheItem.DownloadState currentState = cacheItem.state;
								if (downloadAllowed && (currentState == CacheItem.DownloadState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLive())
									{
										activity.cacheService.downloadIfNeeded(audioItem.uri);
									}
								}
								else if (((currentState == CacheItem.DownloadState.PLAYING)
											|| (currentState == CacheItem.DownloadState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.cacheService.setStatus(
											uri,
											CacheItem.DownloadState.STOPPED);
									foundUpdated = true;
								}
							}

							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.DownloadState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.DownloadState.STREAMING;
									}
									else
									{
										newState = CacheItem.DownloadState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// record as it is.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.DownloadState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								foundUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without the player only pins and downloaded records are checked; player
					// states are left alone.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									if (storageAvailable && activity.cachedFileExists(cacheItem.path))
									{
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.path))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(
												uri,
												CacheItem.DownloadState.NONE);
									}
								}
								foundUpdated = true;
							}
						}
					}
				}
			}
			// The boxed result is unboxed in onPostExecute.
			return new Boolean(foundUpdated);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// Nothing is redrawn after cancellation or when the list view is gone.
			if (!isCancelled() && updated && (activity.playlistView != null))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * On connect the service is taken from the binder's serviceRef, the controls refreshed, and
	 * the lists reconciled before any pending auto-play runs.
	 */
	private ServiceConnection audioConnection =
			new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder)
				{
					audioService =
							(AudioService)(((ServiceBinder)binder).serviceRef.get());
					serviceBound = true;
					updatePlaybackUi();
					if ((audioService != null)
							&& isCurrentPlaylistPlaying()
							&& (audioService.getState() == AudioService.PlayerState.Paused))
					{
						startBlinking();
					}
					if ((playlist != null) && (audioService != null))
					{
						Playlist servicePlaylist = audioService.getPlaylist();
						// A non-empty service list that is the same list replaces the screen's
						// own, so both share the service's current index. A different non-empty
						// list is left alone; only a missing or empty one is replaced by this
						// screen's list.
						if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
						{
							if (playlist.isSamePlaylist(servicePlaylist))
							{
								playlist = servicePlaylist;
								audioService.resumePosition = 0;
								audioService.setResumePlayback(false);
								PlaylistAdapter adapter =
										(PlaylistAdapter)playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.resumePosition = 0;
							audioService.setResumePlayback(false);
						}
						// An index from the launching intent wins over autoPlayFirst; both are
						// cleared once used.
						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayFirst = false;
						}
						else if (autoPlayFirst)
						{
							playTrack(0);
							autoPlayFirst = false;
						}
					}
					updateModeIcons();
					startCacheSync();
				}

				@Override
				public final void onServiceDisconnected(ComponentName name)
				{
					serviceBound = false;
				}
			};

	/**
	 * On connect the shared cache file is opened first and this screen's own cache file merged
	 * into it, then the sync pass may start.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(ComponentName name, IBinder binder)
				{
					cacheService =
							(AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
					cacheBound = true;
					cacheService.open("audio_cache.dat");
					cacheService.loadAndMerge("Audio437212_cache.dat");
					startCacheSync();
				}

				@Override
				public final void onServiceDisconnected(ComponentName name)
				{
					cacheBound = false;
					cacheBinding = null;
				}
			};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int alternateSwatch, int bestColor)
	{
		// -1 means no alternate swatch; the bar keeps its color, but bestColor is still applied.
		if (alternateSwatch != -1)
		{
			toolbarColor = alternateSwatch;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bestColor);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always shows on the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that need it. Its reference is stored for the
		// spinner, and a spinner asked for before the menu existed is shown now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes; an unknown
		// repeat mode checks the off entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					menuItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 carry the storage permission result for a ringtone, notification or
		// alarm change, applied to pendingTrackIndex. The pending pair is cleared after every
		// result.
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			int color = 0;
			// SHUFFLE keeps the current image and uses activeColor; every other mode resets the
			// plain shuffle image and uses inactiveColor.
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}

				default:
				case SEQUENTIAL:
				{
					Drawable drawable = getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp);
					btn.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				}
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		// Only the three RingtoneManager types have a name; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
		}
		return getString(resId);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			int color = 0;
			// ONE_TRACK shows the repeat-one image, OFF and ALL_TRACKS the plain repeat image; the
			// final setColorFilter decides the tint for all cases.
			switch (repeatMode)
			{
				case OFF:
				{
					Drawable drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
					btn.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				}

				case ONE_TRACK:
				{
					Drawable drawable = getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp);
					btn.setImageDrawable(drawable);
					color = activeColor;
					break;
				}

				case ALL_TRACKS:
				{
					Drawable drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
					btn.setImageDrawable(drawable);
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					btn.setColorFilter(colorPrimary);
					color = activeColor;
					break;
				}

				default:
				{
					Drawable drawable = getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp);
					btn.setImageDrawable(drawable);
					color = inactiveColor;
					break;
				}
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyThemeColors(int overrideColor)
	{
		// Without an override the active color is the foreground of the toolbar theme, and stays
		// as it was when there is none. The inactive color is derived from it, or equals it when
		// there is no toolbar theme.
		if (overrideColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
			}
		}
		else
		{
			activeColor = overrideColor;
		}
		// Play, pause, previous, next, title and times take the active color; shuffle and repeat
		// start inactive until updateModeIcons sets them by mode.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.prev);
		if (btn != null)
		{
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.next);
		if (btn != null)
		{
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null)
		{
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
		{
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	private void setSoundWithPermission(int requestCode, int index)
	{
		// The pending pair is stored first because the permission result arrives later in
		// onRequestPermissionsResult, which reads pendingTrackIndex.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		int permissionCheck =
				ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, a dialog explains first and its OK button asks
			// for the permission; cancel or dismiss drops the pending change.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										String[] permissions =
												{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
										// The stored request code doubles as the permission
										// request code, so the result lands in the matching case.
										ActivityCompat.requestPermissions(
												Audio437212.this,
												permissions,
												pendingRequestCode);
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						onClickListener,
						onCancelListener);
			}
			else
			{
					// After permission is granted onRequestPermissionsResult sets the sound
				String[] permissions =
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(
					this,
					permissions,
					requestCode);
			}
		}
		else
		{
			// Permission already granted: the sound is set at once and the pending pair cleared.
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
				{
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SET_NOTIFICATION_SOUND:
				{
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SET_ALARM_SOUND:
				{
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// Stores the pending change and offers the write-settings screen; its outcome comes back
		// through onActivityResult with REQCODE_ACTION_MANAGE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// Opens the per-app settings page for this package.
								Intent intent =
										new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.mivorio.dev607411.app862272"));
								startActivityForResult(
										intent,
										REQCODE_ACTION_MANAGE_WRITE_SETTINGS);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				onClickListener,
				onCancelListener);
	}

	private void setTrackAsSound(int index, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
		// and telephony for a ringtone; each failure shows its own toast. Otherwise
		// SetRingtoneService gets the item, the list folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLive())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// A device without a phone radio cannot take a ringtone; notification and
					// alarm sounds are still allowed.
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before Android M there is no runtime check for writing settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

		// Makes the current time blink while playback is paused.
	private Blinker blinker =
			new Blinker(new Runnable()
			{
				@Override
				public void run()
				{
					// Does nothing until setCurrentTimeText has found the time view.
					if (currentTimeView != null)
					{
						currentTimeView.setVisibility(
							(blinkVisible ? View.VISIBLE : View.INVISIBLE));
						blinkVisible = !blinkVisible;
					}
				}
			});

	private boolean hasTelephony()
	{
		// True when no TelephonyManager is returned; otherwise true unless the phone type is
		// PHONE_TYPE_NONE.
		boolean telephonyAvailable = true;
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			telephonyAvailable =
					(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return telephonyAvailable;
	}

	private void showRefreshSpinner()
	{
		// If the menu item does not exist yet, refreshInProgress stays true and
		// onCreateOptionsMenu shows the spinner once the item is there; otherwise it is shown now
		// and the flag cleared.
		refreshInProgress = (refreshMenuItem == null);
		if (!refreshInProgress)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * maxAge is in milliseconds: onCreate passes one day normally and 0 when restoring a dialog or
	 * lookup; onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge)
	{
		final String PLAYLIST_LOAD =
				"com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.action.LOAD";
		final String EXTRA_FILE_NAME =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME";
		final String EXTRA_MAX_AGE =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS";
		Intent loadIntent =
				new Intent(
						PLAYLIST_LOAD,
						null,
						this,
						Audio437212_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILE_NAME, "Audio437212_playlist.json");
		loadIntent.putExtra(EXTRA_MAX_AGE, maxAge);
		startService(loadIntent);
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when there is no view yet, no text, or the
					// no_track text, so an error or blank set by a broadcast is kept.
					if ((titleView == null)
							|| (statusText == null)
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					// -1 from the service means no position or no duration, shown as 0:00.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					String totalText = (totalTime != -1)
							? TimeFormatter.format(totalTime)
							: "0:00";
					setTotalTimeText(totalText);
					// The once-a-second updater starts only while playing and reposts itself from
					// there.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
					// If user changes the seek bar's value, use it to seek playback
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(
								SeekBar seekBar,
								int progress,
								boolean fromUser)
						{
							// Only user drags seek, and only when the service holds this list;
							// otherwise only the time text follows the thumb.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isCurrentPlaylistPlaying())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				// The buttons follow the service's playing state while the list is current.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not current: bar disabled and zeroed, play button shown, times 0:00, no_track
				// title, blinking stopped, rows redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs each second while the service plays, reposting itself; it ends when playback stops or
	 * when onStop nulls seekBar.
	 */
	private Runnable progressUpdater =
			new Runnable()
			{
				@Override
				public void run()
				{
					if ((audioService != null) && (seekBar != null))
					{
						int currentTime = audioService.getCurrentPosition();
						// -1 is still passed to setProgress, which clamps it to the bar's minimum,
						// and the time shows 0:00.
						if (currentTime != -1)
						{
							seekBar.setProgress(currentTime);
							setCurrentTimeText(TimeFormatter.format(currentTime));
						}
						else
						{
							seekBar.setProgress(currentTime);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			};

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of the two buttons is visible: pause only when playing and the service holds
		// this list, play otherwise.
		boolean shouldShowPlay =
				!playing || !isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldShowPlay)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldShowPlay)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		// Started for a paused track of this list; stopBlinking undoes it.
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlinking()
	{
		// The blinker is stopped only once the time view has been found, and the view is left
		// visible so it does not stay hidden mid-blink.
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that leave processed false are passed to super.onOptionsItemSelected as well.
		boolean processed = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// This entry only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				processed = true;
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				processed = true;
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// The shuffle entries leave processed false, so super also receives them.
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						null);
				break;
			}

			// With a prepared service the text is listening_to with the service title, plus the
			// URI for a URL item; otherwise the list's current item goes through
			// buildNowPlayingText; an empty result falls back to the theme's display name.
			case R.id.share:
			{
				processed = true;

				String text = "";
				// A title equal to no_track is not shared.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null)
							&& (title.length() > 0)
							&& !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isUrl())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text =
							getString(
									R.string.listening_to,
									ThemeColors.getDisplayName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}

			case R.id.stop:
			{
				processed = true;
				if (audioService != null)
				{
					Intent intent =
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
					startService(intent);
				}
				break;
			}

			default:
			{
				break;
			}
		}

		if (!processed)
		{
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Applies the mode to the service, the list, the icon and the preferences, in that order;
		// commit writes synchronously.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// The stored name is what getRepeatMode reads back, so it must stay a valid RepeatMode
		// name.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private void showChoiceDialog(
			String message,
			DialogInterface.OnClickListener clickHandler,
			DialogInterface.OnCancelListener cancelHandler)
	{
		// Both buttons go to the same handler, which tells them apart by `which`.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickHandler);
		builder.setNegativeButton(android.R.string.cancel, clickHandler);
		builder.setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	private void showToast(String toastMessage)
	{
		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
			{
				toast =
					Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Shuffling reorders the screen's list and redraws it. The service's list takes the mode too
	 * and is reshuffled only when isIdentical says it differs from the screen's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				// The rows show the new order, so a tap plays the track its row shows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		// Turning shuffle off reorders neither list; it only changes the mode.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			boolean replaceCurrentList = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				replaceCurrentList =
						(playlist == null) ||
								!servicePlaylist.isIdentical(playlist);
			}
			if (replaceCurrentList)
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	private SharedPreferences getPrefs()
	{
		// This file holds the shuffle and repeat modes; the list position lives separately in
		// getPreferences(MODE_PRIVATE).
		return getSharedPreferences("com.mivorio.dev607411.app862272.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The preference wins; OFF is the default when nothing is stored. The fallbacks below
		// apply only when no preferences are returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode.
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order as getRepeatMode: preference first with SEQUENTIAL as the default, then list,
		// service, and SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String value =
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for an invalid index, so the handler never receives one from this menu.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs telephony too, matching the check in setTrackAsSound.
				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(
							MENU_GROUP_RINGTONE,
							index,
							0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(
							MENU_GROUP_NOTIFICATION_SOUND,
							index,
							0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(
							MENU_GROUP_ALARM_SOUND,
							index,
							0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(
						MENU_GROUP_SHARE,
						index,
						0,
						R.string.audio_context_menu_share);
				}
				// Playback, position and download entries appear where their handlers in
				// onContextItemSelected act: pause and stop only on the player's current track of
				// this playlist, download only for a downloadable track neither cached nor on its
				// way, cancel while it is queued or downloading, delete once it is downloaded.
				if (audioItem != null)
				{
					// current means the row is the current track of the list the service holds.
					boolean current =
							(audioService != null)
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(index);
					// Any other row offers switching to it; the current track offers play when not
					// playing, pause when playing.
					if (!current)
					{
						menu.add(MENU_GROUP_PLAY_SWITCH, index, 0, R.string.audio_context_menu_play);
					}
					else if (!audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					else
					{
						menu.add(MENU_GROUP_PLAY_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					if (current && !audioService.isStopped())
					{
						menu.add(MENU_GROUP_PLAY_STOP, index, 0, R.string.audio_context_menu_stop);
					}
					// Reset is offered for the current track, or for any row when both services
					// are bound, since then the cache's stored progress can be cleared.
					if (current || ((audioService != null) && (cacheService != null)))
					{
						menu.add(MENU_GROUP_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
					}
					// A cached record counts as downloaded when pinned, and as downloading when
					// QUEUED or DOWNLOADING.
					CacheItem cacheItem =
							((cacheService != null) && cacheService.isCached(audioItem.uri))
									? cacheService.getItem(audioItem.uri)
									: null;
					boolean downloaded = (cacheItem != null) && cacheItem.pinned;
					boolean downloading =
							(cacheItem != null)
									&& ((cacheItem.state == CacheItem.DownloadState.QUEUED)
											|| (cacheItem.state == CacheItem.DownloadState.DOWNLOADING));
					if (audioItem.isDownloadable() && !audioItem.type.isLive() && !downloaded && !downloading)
					{
						menu.add(MENU_GROUP_CACHE_QUEUE, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(MENU_GROUP_CACHE_QUEUE_NOPLAY, index, 0, R.string.audio_context_menu_download);
					}
					if (downloading)
					{
						menu.add(MENU_GROUP_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
					}
					if (downloaded)
					{
						menu.add(MENU_GROUP_CACHE_DELETE, index, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
		}
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row, or 0 when none is, is what refreshPlaylistView scrolls
			// back to.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

				// Store the listIndex, or zero if unknown
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The intent carries only the file name; the list itself reaches the manager through
		// setCurrentPlaylist.
		final String PLAYLIST_SAVE =
				"com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.action.SAVE";
		final String EXTRA_FILE_NAME =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME";
		Intent intent =
				new Intent(
						PLAYLIST_SAVE,
						null,
						this,
						Audio437212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, "Audio437212_playlist.json");
		// Set before startService so the manager finds this list when it handles SAVE.
		Audio437212_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the list's current index, then takes the item from the adapter; with no item or no
	 * service only the index changes.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The adapter must be a PlaylistAdapter; refreshPlaylistView only ever installs that type.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem =
				(adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumePlayback(false);
			Intent intent =
					new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			intent.putExtra("com.mivorio.dev607411.app862272.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulled so updatePlaybackUi refreshes the title for the new track.
			titleView = null;
			// If the service is not bound yet, the same play intent also binds it; the connection
			// then refreshes the controls, so updatePlaybackUi is skipped here.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Title "Song" with artist "Ann" and album "Live" gives "Song (Ann, Live)"; album and year
		// alone give "Song (Live, 1999)". A URL item then gets a space and its URI. With no title
		// only the URI is used.
		String formattedText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist =
					(artist != null) && (artist.length() > 0);
				boolean hasAlbum =
					(album != null) && (album.length() > 0);
				boolean hasYear =
					(year != null) && (year.length() > 0);
				// The part in parentheses appears only when at least one of artist, album or year
				// is non-empty.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}
				formattedText = title;
				if (audioItem.isUrl())
				{
					if (formattedText.length() > 0)
					{
						formattedText += " ";
					}
					formattedText += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					formattedText = audioItem.uri;
				}
			}
		}
		// Every result, even an empty one, is wrapped in the listening_to string.
		formattedText =
			getString(
					R.string.listening_to,
					formattedText);
		return formattedText;
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds this list, whatever its state; callers check the state
		// themselves.
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void expandPlaylist()
	{
		// Hands the manager an empty list with this screen's name, source, modes and owner, plus
		// the resource ids to fill it from. The result arrives as PLAYLIST_EXPANDED, and
		// SAVE_AFTER_EXPANDING asks the manager to store it.
		final String PLAYLIST_EXPAND =
				"com.mivorio.dev607411.app862272.Audio437212.PlaylistManager.action.EXPAND";
		final String EXTRA_FILES_RES_ID =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.FILES_RES_ID";
		final String EXTRA_TITLES_RES_ID =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.TITLES_RES_ID";
		final String EXTRA_DESCRIPTIONS_RES_ID =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final String EXTRA_TRACK_TYPES_RES_ID =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final String EXTRA_FILE_NAME =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME";
		final String EXTRA_SAVE_AFTER_EXPANDING =
				"com.mivorio.dev607411.app862272.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		Intent intent =
				new Intent(
						PLAYLIST_EXPAND,
						null,
						getApplicationContext(),
						Audio437212_PlaylistManager.class);
		// Set before startService so the manager finds the list when it handles EXPAND.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio437212/playlist_862272_607411_437212";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio437212_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio437212_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio437212_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
				R.array.Audio437212_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio437212_track_types);
		intent.putExtra(EXTRA_FILE_NAME, "Audio437212_playlist.json");
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		showRefreshSpinner();
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}
		// The adapter is created once with this screen as both click and context-menu listener;
		// later calls only swap its list.
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null)
		{
			playlistView.setAdapter(
					new PlaylistAdapter(this,
							this,                    // item click listener
							this,                    // context menu listener
							playlist,
							R.layout.audio_list_row_audio437212));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

			// Scroll the list back to its stored scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}

		// A pending auto-play starts only when the service is stopped, or paused on another list,
		// so it never interrupts playback. autoPlayTrack is cleared either way.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}
				boolean sameList =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

		// Hands a freshly loaded playlist to the audio service, keeping the
		//  current track when the service already plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing until the service is bound.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.syncState();
				// When the service's list does not match the screen's, it must be the same list as
				// the new one, or the service keeps its own. The service's current track index is
				// then carried over into the new list.
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The index is trusted only if it points at the item the service plays;
					// otherwise the item is searched in the new list, by item and then by URI.
					int currentTrack = currentPlaylist.getCurrentIndex();
					if ((currentTrack == -1)
							|| !AudioItem.areSameTrack(
									currentPlaylist.getItem(currentTrack),
									audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the player state so rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			// resumePosition is reset whenever a list is handed over here.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void fillTrackInfo(AudioItem audioItem, TrackInfo metadata)
	{
		// With metadata the song title follows the item title after a blank line, "Station" then
		// "Song". The status text is online or offline, then listener counts and bitrate on
		// separate lines.
		String shoutcastInfo;
		// Compared by reference: only the instance returned by TrackInfo.empty() counts as no
		// metadata.
		if ((metadata != null) && (metadata != TrackInfo.empty()))
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? audioItem.title + separator + separator + metadata.getSongTitle()
					: audioItem.title;
			shoutcastInfo = new StringBuilder()
					.append(getString((metadata.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always cleared here, so those dialog sections stay hidden;
		// only the item's description is shown.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata)
	{
		// The progress dialog is removed and the info shown from a handler post; the handler was
		// made in a field initializer, so it runs on the main thread.
		dismissLoadingDialog();
		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETINFO_TRACK_ID);
							fillTrackInfo(audioItem, metadata);
							refreshTrackInfoViews();
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO_ID);
							isNewUri(audioItem.uri);
						}
					});
		}
	}

	/**
	 * The lookup is over: its task and item are dropped, so neither the progress dialog's cancel
	 * nor a recreation starts it again. The caller removes the progress dialog.
	 */
	void dismissLoadingDialog()
	{
		loadTask = null;
		pendingItem = null;
	}

	/**
	 * New track info opens at the top; onPrepareDialog puts the fields into the views when the
	 * dialog shows.
	 */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing to ready: onCreateDialog builds the dialog once and onPrepareDialog fills it each
	 * time it shows.
	 */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * A null URI is never new, so its lookup is skipped.
	 */
	private boolean isNewUri(String uri)
	{
		return (uri != null) && !uri.equals(lastBadUrl);
	}

	/**
	 * False when the cache service is not bound or the path is null or empty.
	 */
	private boolean cachedFileExists(String path)
	{
		return (cacheService != null)
				&& (path != null)
				&& (path.length() > 0)
				&& new File(path).exists();
	}

	/**
	 * Class names of the parent screens, read from a resource array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
