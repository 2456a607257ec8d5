/*
 * Shows a list of audio tracks and controls a bound playback service and a bound download-cache
 * service from it, with a control bar that follows their state. The list is either built at once
 * from resource arrays or loaded and expanded by a playlist manager service. The manager answers
 * through local broadcasts, and the resulting list is passed on to the playback service. Playback
 * state reaches the screen through local broadcasts and a one-second position poll. onStart binds
 * both services and registers the receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters. Shuffle and repeat modes are stored in shared preferences and win over the list's
 * or the service's own modes.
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

public class Audio437211 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so all instances share it. isParentReachable only asks it whether the parent screen
     * named by the given key can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * The refresh menu item. It is kept only while needRefresh holds, so updateRefreshMenu and
     * hideRefreshProgress can expand or collapse its action view. It is null when the menu has no
     * refresh entry or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it in once.
     */
    int themeColor = -1;

    /**
     * Request code and list row of a set-as-sound action that is waiting on a permission, or -1
     * for none. setAsSound and requestWriteSettingsPermission fill both fields. The permission
     * result handlers and the dialog listeners read them and then set them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when playerConnection connects and cleared only in onDestroy. Clicks, broadcasts and
     * menus can arrive before the bind completes, so almost every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect. onStart
     * only binds the cache while it is false, and startCacheSync needs it true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list this screen shows and the adapter draws. A manager broadcast with a loaded or
     * expanded list replaces it. When the service holds the same playlist it becomes the service's
     * own instance, so the shown list and the played list can then be one object.
     */
    private Playlist playlist;
    /**
     * Read again from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already shown instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;
    private int toolbarSwatch;
    /**
     * Tint for the control bar's buttons, texts and active mode indicators. applyToolbarColors
     * replaces the starting value with the toolbar theme's foreground or with a swatch colour
     * before the controls are seen.
     */
    private int activeColor = -536870913;
    /**
     * Tint for a mode indicator that is off. applyToolbarColors derives it from activeColor, and
     * it equals activeColor when the theme gives no toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * Set when the activity hands back a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when refresh progress was asked for while the refresh menu item did not exist yet.
     * onCreateOptionsMenu then calls updateRefreshMenu to show it. The flag is saved and restored
     * across recreation.
     */
    private boolean progressWhenReady;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound turns true when the player connection arrives. serviceBinding turns true as
     * soon as onStart or playTrack calls bindService. onStart binds only when both are false, and
     * onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share action. The menu builder checks them,
     * and the handlers check them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Flipped by the blink runnable on each run, so the elapsed-time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Built by the no-argument constructor on the thread that creates the activity, so the
     * runnables posted through it run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the list is expandable and a refresh makes sense. onCreateOptionsMenu keeps the
     * refresh item only then, and the flag is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a list that the manager must expand. It decides whether
     * onCreate builds the list directly or loads it through the manager, and whether onStop saves
     * and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Display rotation taken at the end of onCreate. It stays -1 if the window manager returns no
     * default display.
     */
    private int lastRotation = -1;
    /**
     * Process-local broadcast manager. All three receivers are registered and unregistered through
     * it, so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the shown one but
     * keeps the stored shuffle and repeat modes. A failed load starts an expansion, and an expand
     * error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before playlist is replaced. It is true when the service has no list
                // yet or holds one that isSamePlaylist matches with the current list. In that case
                // the service is handed the new list as well.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, not from the loaded file, so a stored list cannot
                // override the user's current shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio437211_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter gets the list, so the service's current index and
                    // player state are already copied into it when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this load path saves. The expand path sends SAVE_AFTER_EXPANDING, so
                    // the manager stores the expanded list itself.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Redraws the control bar for the new list, which may now match or stop
                    // matching the service's list.
                    updatePlaybackUi();

                    // Restarts the blinking time display when the player is already paused on this
                    // list, so the paused look comes back without waiting for a state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // The stored list could not be used, so the track resources are expanded from
                // scratch. The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same as the loaded case, except that nothing is saved here and the refresh
                // progress is hidden afterwards.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio437211_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The expansion is over whether or not a list came back, so the refresh progress
                // stops in both cases.
                hideRefreshProgress();

            } else if ("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing status is ignored. Any other value must be the name of a
                // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
                String statusName = intent.getStringExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                // Load and save errors leave the screen as it is. Only an expand error ends the
                // refresh progress here.
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop together with the other two receivers. Its
     * filter lists the set-sound service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no handling needed
            } else if ("com.mivorio.dev607411.app862272.SetRingtoneService.ERROR".equals(action)) {
                // no handling needed
            }
        }
    }

    /**
     * Copies the audio service's broadcasts into the control bar, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen keeps the idle state
            // that updatePlaybackUi gave it.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev607411.app862272.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.STATE");
                intent.getIntExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant. valueOf throws on null or on
                // an unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // A new track is loading: show its title, switch to the pause button, stop
                    // blinking and put progress and elapsed time back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi sets the bar's maximum to the new duration and starts
                        // the one-second position poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking elapsed time. The bar
                    // keeps its current position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A shown title is blanked when the player stops. The no-track label is
                        // kept, so the idle state still reads as no track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the rows follow the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev607411.app862272.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in the same units as the bar's maximum, which
                    // updatePlaybackUi sets from the service's duration. A missing extra gives 0.
                    int pos = intent.getIntExtra("com.mivorio.dev607411.app862272.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.mivorio.dev607411.app862272.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track label. If the player is stopped and
                // some other title is showing, the title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev607411.app862272.broadcast.ERROR".equals(action)) {

                // A missing message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev607411.app862272.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * When the player service connects: take the service from the binder, redraw the controls,
     * reconcile the service's list with this one, run any pending auto-play, then try to start the
     * cache sync.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may give null. The later steps check audioService before they use
            // it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Nothing is reconciled until both the list and the service exist. A list that arrives
            // later goes to the service through syncServicePlaylist in the manager receiver.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // same playlist, so use the service's copy
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An index from the launching intent wins over a first-track request. It is
                // consumed here and both markers are reset, so a later reconnect does not start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes, which win over whatever the service
            // reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Whichever of the two connections arrives last starts the sync. The first one finds
            // the other service's flag still false, so startCacheSync does nothing then.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects: open the cache store, merge this screen's own cache file
     * into it, then try to start the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The store is opened before the merge, so the merge and the sync that follows work on
            // an open store.
            cacheService.open("audio_cache.dat");
            cacheService.loadAndMerge("Audio437211_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, the next onStart binds again and startCacheSync will not run
            // until then.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Drives the blinking while paused. Each run flips the elapsed-time text's visibility.
     * stopBlinking stops the timer and makes the text visible again.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Contents of the track info dialog. onPrepareDialog fills the rows from these fields, and
     * onSaveInstanceState carries them across recreation. A null or empty field hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. If it is still set after recreation, the progress
     * dialog's preparation starts the lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    volatile String lastBadUrl;

    /**
     * True while the info dialog is meant to be on screen. Its OK button and its cancel clear it,
     * and onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog. It is made once in onCreateDialog, searched for its rows in
     * onPrepareDialog and read for its scroll offset when state is saved.
     */
    private View trackInfoView;

    /**
     * Builds the controls and the list, restores saved dialog and refresh state, reads the
     * auto-play request on first creation, then either builds the playlist right away or asks the
     * manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Whether a lookup was running or the info dialog was showing before recreation. Either
        // one forces a maximum age of 0 for the list load further down.
        boolean trackInfoInProgress = false;
        boolean trackInfoExists = false;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio437211_activity_title);

        // The control bar is a ViewStub inflated here. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields. updatePlayPauseButtons looks them up again if they are
        // still null, so the order of these calls does not matter.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and both mode indicators are all handled by this activity's onClick, which
        // tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view must exist. This method and many later ones use recyclerView without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor is used only to build the fallback text for sharing.
        if (themeColor == -1) {
            themeColor = ThemeColors.getThemeColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoExists = showingTrackInfo;
            // The last URL whose metadata lookup came back empty. isNewUri uses it to skip a
            // second lookup of that URL.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle writes statusText back as well, so the restored title and the field
            // stay equal.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is -1 when absent. A value of 0 or more is played once the service is
        // bound or the list is refreshed; only a first creation reads it, so a
        // recreation does not start the track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is switched off on every creation. Only an explicit
        // AutoPlayTrack index from the intent plays.
        autoPlayPending = false;

        // If the manager is already loading, a request from before recreation is still running.
        // Its broadcast reaches the receiver registered in onStart, so no new request is sent.
        if (!Audio437211_PlaylistManager.isLoading(this)) {
            // An expandable list goes through the manager. A fixed one is built from the four
            // resource arrays right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio437211_track_types, R.array.Audio437211_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day at most. When track info was in progress or showing before recreation, a
                // maximum age of 0 is passed instead.
                long maxAgeMillis = trackInfoInProgress || trackInfoExists ? 0 : DateUtils.DAY_IN_MILLIS;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // receiver turns the second one into expandPlaylist.
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // The builder uses the same name, source and owner class as expandPlaylist, and
                // the modes stored in preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio437211/playlist_862272_607411_437211";
                builder = builder.addTracks(this, R.array.Audio437211_track_files, R.array.Audio437211_track_titles, R.array.Audio437211_track_descriptions, R.array.Audio437211_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // refreshList creates the adapter. No service is bound yet, so any auto-play waits
                // for onServiceConnected.
                refreshList();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are only
            // computed on first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio437211_track_types, R.array.Audio437211_track_files);
                needRefresh = playlistExpandable;
            }
            // An expand in progress means the refresh progress should show, either now or once the
            // menu is built.
            if (Audio437211_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts the current list into the manager's static holder, then starts the manager's SAVE
     * action for the JSON file. The intent carries only the file name, so the list itself travels
     * through the holder set just before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.action.SAVE", null,
                this, Audio437211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", "Audio437211_playlist.json");
        Audio437211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the manager's LOAD action for the JSON file with the given maximum age in
     * milliseconds. The answer is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.action.LOAD", null,
                this, Audio437211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", "Audio437211_playlist.json");
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager an empty list that carries the name, source, stored modes and owner class.
     * The manager is then asked to expand the four track resource arrays into it and save the
     * result. Refresh progress shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio437211_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio437211/playlist_862272_607411_437211";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio437211_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids go in the intent, not the strings, so the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILES_RES_ID", R.array.Audio437211_track_files);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio437211_track_titles);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio437211_track_descriptions);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio437211_track_types);
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.FILENAME", "Audio437211_playlist.json");
        intent.putExtra("com.mivorio.dev607411.app862272.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Request to play the first track once both list and service are ready. onCreate clears it,
     * and it is cleared again whenever it is acted on.
     */
    boolean autoPlayPending;

    /**
     * Creates the adapter on the first call and otherwise gives it the new list. It then scrolls
     * back to the saved row and carries out any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is both the click listener and the context-menu listener of the rows.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio437211));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The first fully visible row saved by savePlaylistState, or 0 if nothing was saved. A
            // list that is now shorter is still scrolled to that row number.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the request stays pending, and onServiceConnected carries it out
        // later.
        if (playlist != null && audioService != null) {
            boolean doPlay = false;
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts if the service is stopped, or is paused on another
                // playlist. A service already playing this list is not interrupted.
                doPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (doPlay) {
                    playTrack(autoPlayTrack);
                }
                // The index is consumed whether or not it played, so a later refresh does not
                // start a stale request on a busy player.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                doPlay = audioService.isStopped() || (audioService.isPaused() && !playing);
                if (doPlay) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences opened by name, holding the shuffle and repeat modes. They are separate from
     * getPreferences, which holds the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev607411.app862272.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keeps statusText equal to the shown title, so the title survives recreation and the no-track
     * comparisons elsewhere see what is on screen. The view is found again whenever onStop or
     * playTrack has cleared the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is found lazily, so this works before the controls were looked up and after onStop.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Row to play from the launching intent, or -1 for none. Both refreshList and
     * onServiceConnected can act on it, and whichever runs it first resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves the first fully visible row, plus the list's player state and current index when there
     * is a list, into this activity's own preferences. Nothing is saved while layoutManager is
     * null. commit writes before returning.
     */
    private void savePlaylistState() {

        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, for example with an empty list. It is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Copies the current position of the service's playlist into the given one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list gets the new one
        // as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.syncState() is called before any comparison, so each comparison below
                // runs after it.
                Playlist.syncState();
                // matches compares against the playlist field, not against newPlaylist. In the
                // manager receiver the field already points at newPlaylist when this runs.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other list keeps it: the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index counts only if its item is the track the service is
                    // really on. Otherwise the service's current item is looked up in the new
                    // list, first with indexOf and then by URI. Example: the service is on track X
                    // while its list's index says 2; X is found at 5 in the new list, so the new
                    // list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the two lists matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, so the dialog restored after recreation
        // opens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                // Inflated without a parent because it becomes the dialog's content view.
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                return new AlertDialog.Builder(this).setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case ID_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed dialog, so it is not brought back after a
                        // recreation. The cancel only acts while a task exists.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title falls back to the no-title text. Each optional row below
                        // shows or hides its heading, divider and text together.
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out. It
                            // restores the offset saved in onSaveInstanceState, which is 0 for a
                            // freshly shown dialog.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ID_GETTING_TRACK_INFO_DIALOG:
                // pendingItem comes from the context menu, or from saved state after recreation.
                final AudioItem item = pendingItem;
                // Nothing to look up, for example after a cancelled lookup. The dialog is being
                // prepared for display, so its removal is posted to run afterwards.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }
                // Live streams get a metadata lookup unless their URL is the one in lastBadUrl. In
                // that case the plain item info is posted instead.
                if (item.type.isLive()) {
                    if (isNewUri(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new Audio437211_FileListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        handler.post(new Audio437211_PlainInfoRunnable(this, item));
                    }
                } else {
                    pendingItem = item;
                    // Asset tracks are opened through a file descriptor, with the list's folder in
                    // front when there is one. Item "a.mp3" in folder "music" opens "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio437211_TrackInfoListener(this, item));
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            showingTrackInfo = false;
                            if (handler != null) {
                                handler.post(new Audio437211_ErrorToastRunnable(this));
                            }
                        }
                    } else {
                        // Other tracks are looked up by their URI string.
                        FileInfoTask task = new FileInfoTask(new Audio437211_TrackInfoListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Called when a lookup is done. It clears the lookup state at once, then on the main thread
     * replaces the progress dialog with the info dialog, filled from the result and scrolled to
     * the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over: its task and item are dropped, so the progress dialog's cancel and a
     * recreation do not start it again. The caller removes the progress dialog itself.
     */
    void dismissLoadingDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Only resets the saved scroll offset, so the next fill of the info dialog starts at the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built in onCreateDialog and its rows are filled from the trackInfo
     * fields in onPrepareDialog, when showDialog runs, so nothing is left to do before it.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * With a real metadata result, the song title goes after the track title and a blank line, and
     * the listener text gives online status, current and unique, peak and max listeners and
     * bitrate, one per line. Without one, only the track title is used. Example: "Radio A" playing
     * "Tune" gives "Radio A", two line separators, then "Tune".
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // TrackInfo.empty() is compared by reference, so only that exact instance counts as no
        // result.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied here, so their rows stay hidden in the info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the URL is non-null and is not the one stored in lastBadUrl. A null URL never
     * triggers a lookup.
     */
    private boolean isNewUri(String uri) {
        if (uri != null
                && (lastBadUrl == null || !uri.equals(lastBadUrl))) {
            return true;
        }
        return false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's index, hands the list to the service and starts its play action for that
     * row. If the service is not bound yet it binds with the same intent; otherwise the controls
     * are redrawn at once. With no adapter item or no service nothing is sent, but the list's
     * index has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev607411.app862272.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only when the device reports a phone type. A missing telephony
        // service counts as having one.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(RINGTONE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(NOTIFICATION_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(ALARM_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(SHARE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
        // Playback, position and download entries appear where their handlers in
        // onContextItemSelected act: pause and stop only on the player's current track of this
        // playlist, download only for a downloadable track that is neither cached nor on its way,
        // cancel while it is queued or downloading, delete once it is downloaded.
        if (item != null) {
            // current means this list is the service's and this row is its current index. current
            // implies audioService is non-null, so the calls on it below are covered.
            boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            if (!current) {
                menu.add(PLAY_TRACK_AND_LOG_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_play);
            } else if (!audioService.isPlaying()) {
                menu.add(PLAY_TRACK_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_play);
            } else {
                menu.add(PAUSE_TRACK_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
            }
            if (current && !audioService.isStopped()) {
                menu.add(STOP_TRACK_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset position is offered for the current track, or for any track while both
            // services are bound, so the cache can clear that track's saved progress.
            if (current || (audioService != null && cacheService != null)) {
                menu.add(SEEK_TO_START_GROUP_ID, position, 0, R.string.audio_context_menu_reset_position);
            }
            CacheItem cacheItem = cacheService != null && cacheService.isCached(item.uri)
                    ? cacheService.getItem(item.uri) : null;
            // downloaded means the entry is pinned. downloading means it is queued or in progress.
            // A non-live downloadable track with no cache entry gets both download entries, and a
            // pinned one gets only delete.
            boolean downloaded = cacheItem != null && cacheItem.pinned;
            boolean downloading = cacheItem != null && (cacheItem.state == CacheItem.DownloadState.QUEUED
                    || cacheItem.state == CacheItem.DownloadState.DOWNLOADING);
            if (item.isDownloadable() && !item.type.isLive() && !downloaded && !downloading) {
                menu.add(DOWNLOAD_TRACK_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_TRACK_ONLY_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading) {
                menu.add(CANCEL_DOWNLOAD_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (downloaded) {
                menu.add(DELETE_DOWNLOAD_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu. -1 marks entries not added by
     * this screen, and those go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // The group id chooses the action. Every handled case returns true, even when its guards
        // let nothing happen.
        switch (item.getGroupId()) {
            case TRACK_INFO_CONTEXT_GROUP_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLive();
                        // The progress dialog's preparation reads pendingItem and starts the
                        // lookup, so it is set before showDialog.
                        pendingItem = track;
                        showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case RINGTONE_CONTEXT_GROUP_ID:
                // Writing a system sound needs the write-settings grant. Without it the rationale
                // dialog leads to the system settings page, and onActivityResult finishes the
                // request.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                return true;
            case NOTIFICATION_CONTEXT_GROUP_ID:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                return true;
            case ALARM_CONTEXT_GROUP_ID:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                return true;
            case SHARE_CONTEXT_GROUP_ID:
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String contents = describeNowPlaying(track);
                            if (contents.length() == 0) {
                                contents = getString(R.string.listening_to,
                                        ThemeColors.getDisplayName(this, themeColor));
                            }
                            // Plain-text send intent. The system chooser or a default app receives
                            // it.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, contents);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case DOWNLOAD_TRACK_CONTEXT_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Download-and-play builds a play intent for this row and list, adds a
                        // pending load intent for the stored JSON list, and gives the cache the
                        // result as the download's autoplay intent. Each PendingIntent gets a
                        // fresh request code from PendingIntentIds, so it does not replace an
                        // earlier one made from an equal intent.
                        int requestCode = PendingIntentIds.next();
                        Playlist ownerPlaylist = playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev607411.app862272.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev607411.app862272.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
                        if (ownerPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYLIST_ID", ownerPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio437211_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev607411.app862272.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio437211_PlaylistManager.createLoadIntent(this, "Audio437211_playlist.json");
                        playIntent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
                        PendingIntent autoplayActionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If the PendingIntent cannot be made, nothing is downloaded and a toast
                        // says the audio service could not be started.
                        if (autoplayActionIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound the call is direct. Otherwise the same request goes
                        // to the cache service as a DOWNLOAD intent with autoplay on.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoplayActionIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev607411.app862272.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.AUTOPLAY_INTENT", autoplayActionIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case DOWNLOAD_TRACK_ONLY_CONTEXT_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Download only: nothing is played afterwards, and a bound cache is asked
                        // to download only if needed.
                        if (cacheService != null) {
                            cacheService.downloadIfNeeded(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev607411.app862272.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_CONTEXT_GROUP_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem itemDownload = playlist.getItem(position);
                    if (itemDownload != null) {
                        cacheService.cancelDownload(itemDownload.uri);
                    }
                }
                return true;
            case DELETE_DOWNLOAD_CONTEXT_GROUP_ID:
                if (playlist != null) {
                    AudioItem cachedItem = playlist.getItem(position);
                    if (cachedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(cachedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev607411.app862272.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev607411.app862272.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case SEEK_TO_START_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // For the playing row the player seeks to 0 and stops resuming, and the
                    // cache's saved progress is reset. For any other row only the cache's progress
                    // is reset. Rows are redrawn only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case PLAY_TRACK_CONTEXT_GROUP_ID:
            // Both play groups do the same. The group only decides which menu entry was shown.
            case PLAY_TRACK_AND_LOG_CONTEXT_GROUP_ID:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_TRACK_CONTEXT_GROUP_ID:
                // Pause and stop act only on the service's current track of this list, the same
                // rule the menu used to offer them.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case STOP_TRACK_CONTEXT_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text: the title, then any of album, artist and year in parentheses in that
     * order, then the URI for URL items; with no title, just the URI. Title "Song", artist "Band",
     * year "1999" and no album give "Song (Band, 1999)". The result is wrapped in the listening-to
     * string, even when it is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemDesc = title + " (";
                    if (hasAlbum) {
                        itemDesc += album;
                        if (hasArtist) {
                            itemDesc += ", " + artist;
                        }
                        if (hasYear) {
                            itemDesc += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            itemDesc += artist;
                            if (hasYear) {
                                itemDesc += ", " + year;
                            }
                        } else if (hasYear) {
                            itemDesc += year;
                        }
                    }
                    itemDesc += ")";
                } else {
                    itemDesc = title;
                }
                if (item.isUrl()) {
                    if (itemDesc.length() > 0) {
                        itemDesc += " ";
                    }
                    itemDesc += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    itemDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, the method asks
     * for it, after a rationale when the platform wants one, and returns;
     * onRequestPermissionsResult finishes the request. If it is held, the matching sound is set at
     * once and the request is cleared.
     */
    private void setAsSound(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio437211.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
            return;
        }
        // An unknown request code sets nothing but still clears the pending request.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsSoundChecked(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                setAsSoundChecked(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM:
                setAsSoundChecked(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // Treats a missing telephony manager as a phone, and only PHONE_TYPE_NONE as no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to the name used in error toasts. Any other value throws, so
     * callers pass only the three sound types.
     */
    private String soundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the request and shows a rationale. OK opens the system write-settings page for this
     * package, whose result returns with REQUEST_CODE_WRITE_SETTINGS. Cancel, or dismissing the
     * dialog, drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev607411.app862272"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons use the same listener, which tells them apart by its which argument. Dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Last checks before the item, its list folder and the sound type go to the set-ringtone
     * service. External storage must be mounted, the index valid and the track not live, and a
     * ringtone needs telephony. A failed check shows a toast instead.
     */
    private void setAsSoundChecked(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 1 to 3 both choose the sound type and serve as the storage permission request code. 50
     * marks the result from the write-settings page.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;
    private static final int ID_TRACK_INFO_DIALOG = 2;

    /**
     * Context-menu group ids. onCreateItemContextMenu sets them and onContextItemSelected switches
     * on them.
     */
    private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
    private static final int NOTIFICATION_CONTEXT_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;
    private static final int DOWNLOAD_TRACK_CONTEXT_GROUP_ID = 11;
    private static final int DOWNLOAD_TRACK_ONLY_CONTEXT_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_GROUP_ID = 13;
    private static final int PLAY_TRACK_CONTEXT_GROUP_ID = 14;
    private static final int PLAY_TRACK_AND_LOG_CONTEXT_GROUP_ID = 15;
    private static final int PAUSE_TRACK_CONTEXT_GROUP_ID = 16;
    private static final int STOP_TRACK_CONTEXT_GROUP_ID = 17;
    private static final int SEEK_TO_START_GROUP_ID = 18;
    private static final int DELETE_DOWNLOAD_CONTEXT_GROUP_ID = 19;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio437211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isSaving keeps a second save from starting while one is still running.
        if (playlistExpandable && !Audio437211_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Nulling the task lets the connections made by the next onStart start a fresh sync.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so onStart binds again. A bind still under way is ended too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart bound the cache, so its connection is there even before it has come back.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These are looked up again by the setters and by updatePlaybackUi.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a progress request is not carried into the next start.
        hideRefreshProgress();
    }

    /**
     * Binds to the audio and cache services and registers the three local receivers; onStop undoes
     * both.
     */
    @Override
    public void onStart() {

        super.onStart();

        // Read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stays true until onStop, so a second onStart without a stop does not bind
        // again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev607411.app862272.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well, so a download goes on after the screen unbinds.
            startService(new Intent("com.mivorio.dev607411.app862272.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is made once per start. The null checks keep a repeated onStart from
        // registering it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev607411.app862272.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev607411.app862272.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev607411.app862272.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev607411.app862272.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev607411.app862272.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev607411.app862272.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev607411.app862272.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the idle state until the player connection arrives and redraws the bar.
        updatePlaybackUi();
    }

    /**
     * The guard used by the receivers and the controls. It is true only when both the service and
     * the list exist and the service's list is the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the control bar from the service. With no service, or one playing another list,
     * everything goes back to zero and no-track. Otherwise the bar's maximum becomes the duration,
     * elapsed and total times are shown, and polling starts while playing.
     */
    private void updatePlaybackUi() {
        // Looked up again each time because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean hasPlayer = audioService != null;
            if (!hasPlayer || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            boolean hasTrack = audioService.isPrepared();
            if (hasTrack) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when none is shown yet or the no-track text is. A
                // title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText = "0:00";
                // A position or duration of -1 shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                positionText = "0:00";
                if (duration != -1) {
                    positionText = TimeFormatter.format(duration);
                }
                setTotalTimeText(positionText);

                // Posted on the seek bar, so progressUpdater runs on the main thread one second
                // later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call and replaces the old one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags seek. Progress set by code arrives with fromTouch false, so
                    // the poll does not seek the player.
                    if (fromTouch && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Polls the service once a second. It reschedules itself only while isPlaying is true, so a
     * pause ends the loop. A -1 position goes to the bar, which clamps it to 0, and shows as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                }

                seekBar.setProgress(position);
                setCurrentTimeText(positionText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Acts only once the time view has been looked up, and leaves the view visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Exactly one of play and pause is shown: pause when forPlaying is true and the service plays
     * this list, and play otherwise.
     */
    private void updatePlayPauseButtons(boolean forPlaying) {
        boolean playing = forPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev607411.app862272.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev607411.app862272.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When the service is not on this list, prev and next only move the list's index and
            // redraw the rows. Nothing is played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the stored mode, OFF when none was stored. A stored name must be a RepeatMode
     * constant. With no preferences object, the list's mode is used, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the list, redraws the indicator and stores it so that
     * getRepeatMode returns it from now on, then shows the feedback text if there is any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    int primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primary);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored mode under PLAYLIST_MODE, SEQUENTIAL when none was stored. The fallbacks
     * follow the same order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint. The other modes reset the icon and
     * use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the shown list and on the service's list, shuffling both when shuffle is
     * turned on. The service's list is shuffled separately only when isIdentical says it differs
     * from the shown list, so one shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows show the new order, so a tap plays the track its row shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist == null || !servicePlaylist.isIdentical(playlist);
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument form receives the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio437211_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (menuShuffleMode != null) {
            SubMenu submenu = menuShuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
        if (menuRepeatMode != null) {
            SubMenu submenu = menuRepeatMode.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing title and URL while a track is
                // prepared. Otherwise it describes the list's current item. Empty text falls back
                // to the display name from themeColor.
                String contents = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        contents = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (contents.length() > 0) {
                            contents = contents + " ";
                        }
                        contents = contents + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    contents = describeNowPlaying(playlist.getCurrentItem());
                }
                if (contents.length() == 0) {
                    contents = getString(R.string.listening_to, ThemeColors.getDisplayName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contents);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean ret = super.onOptionsItemSelected(item);
            if (!ret) {
                return ret;
            }
        }
        return true;
    }

    /**
     * With -1 the active tint comes from the toolbar theme's foreground, otherwise from the given
     * colour. The inactive tint is derived from it through the theme. Buttons and texts take the
     * active tint, and the mode indicators the inactive one until their update methods redraw
     * them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // Without a toolbar theme the inactive tint stays equal to the active one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(color);
    }

    // Shows the refresh progress now, or marks it to be shown once the menu item exists
    private void updateRefreshMenu() {
        boolean start = true;
        if (refreshItem != null) {
            // Expanding the action view shows the progress. progressWhenReady stays true only when
            // there was no item to expand.
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        progressWhenReady = start;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The running sync, or null when there is none. startCacheSync starts a new one only while it
     * is null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs the cache sync once per start, when both the player and the cache service are bound.
     * onStop cancels it.
     */
    private void startCacheSync() {
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Walks this screen's list in the background and brings each cache entry in line with the
     * files on disk and with playback. It returns whether anything changed, and only then are the
     * rows redrawn on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute. The task reads the activity's list and services directly, from the
         * background thread.
         */
        Audio437211 activity;

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist ownerPlaylist = activity.playlist;
            boolean didUpdate = false;
            if (ownerPlaylist != null && activity.cacheService != null) {
                // Storage availability and the download permission are read once per run.
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean downloads = DeviceStatus.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, nowPlaying is AudioItem.empty(). The checks below
                    // also need playingPlaylist, so no row is then treated as current.
                    AudioItem nowPlaying = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked for each item, so the cancel from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A pinned item stays pinned only while storage is available and
                                // its cached file exists.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setPinned(url, false);
                                        didUpdate = true;
                                    }
                                } else {
                                    // A downloaded, unpinned item is pinned if its file is there
                                    // and storage is available; otherwise it goes back to NONE and
                                    // will need downloading again.
                                    if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                        if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                            activity.cacheService.setPinned(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                        }
                                        didUpdate = true;
                                    }
                                }
                                // Queued entries are started again when downloads are allowed. A
                                // PLAYING or STREAMING mark on a track that is not the player's
                                // current one becomes STOPPED.
                                CacheItem.DownloadState state = cacheItem.state;
                                if (downloads && state == CacheItem.DownloadState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((state == CacheItem.DownloadState.PLAYING ||
                                        state == CacheItem.DownloadState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.DownloadState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. A stopped player leaves
                            // the entry as it is.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.DownloadState.STREAMING);
                                        didUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.DownloadState.PLAYING);
                                        didUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.DownloadState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.path))) {
                                        activity.cacheService.setPinned(url, false);
                                        didUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                        if (storageAvailable && activity.cachedFileExists(cacheItem.path)) {
                                            activity.cacheService.setPinned(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.DownloadState.NONE);
                                        }
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed, because the untyped AsyncTask passes the result as an Object to
            // onPostExecute.
            return new Boolean(didUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean didUpdate = ((Boolean) result).booleanValue();
            // Rows are redrawn only when some entry changed and the list view exists.
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Null or empty paths count as missing. The path is the cache entry's own (CacheItem.path), the
     * file the cache service downloaded to.
     */
    private boolean cachedFileExists(String path) {
        // Also false while the cache service is not bound.
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }
}
