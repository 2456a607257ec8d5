/*
 * Commands arrive as started intents in onStartCommand and as calls from bound clients. Both lead
 * to play, pause, stop or prepare. prepare releases any old MediaPlayer, makes a new one for the
 * track and prepares it asynchronously. onPrepared seeks to a saved position and starts,
 * onCompletion asks the playlist for the next index, and onError stops with an error broadcast.
 * setState is the one place that records the state on the service and the playlist, broadcasts it
 * and moves the service in or out of the foreground. The static instance lets playlist managers on
 * worker threads reach the running player through handOver.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of the playlist it holds with a
 * MediaPlayer and reports by local broadcast. The playlist managers tell it, from their worker
 * threads, of each list they load or expand; the running player takes the list when it holds the
 * same one, or when a PLAY request waits for it. While a track plays it is in the foreground, with a
 * notification that opens the screen that built the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * States travel in broadcasts as text through name(), so a receiver sees the constant names
     * exactly.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev607411.app862272.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running player, or null; set and read on the main thread only. */
    private static AudioService instance;

    /**
     * Null until takePlaylist or setPlaylist gives one. While it is null, PREVIOUS and NEXT do
     * nothing and play reports an error.
     */
    Playlist playlist;
    /** Where the next track that gets ready starts, in milliseconds; back to 0 once used. */
    public int resumePosition;
    /** Whether playback paused by a passing loss of audio focus starts again when focus returns. */
    private boolean resumePlayback;

    /**
     * Set in onCreate and used for every broadcast and for the manager receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * Null when no track is loaded. release always nulls it, so any non-null player was made in
     * prepare for currentItem.
     */
    private MediaPlayer player;
    /** The track given to the player, kept after it stops; null before the first. */
    private AudioItem currentItem;
    /**
     * True only when a URL track plays from the network because no pinned downloaded copy exists.
     * prepare resets it for every track.
     */
    private boolean streaming;
    /**
     * The title, or the uri when the title is empty. It starts empty and feeds the notification
     * and the unable-to-play message.
     */
    private String nowPlayingText = "";
    private PlayerState state = PlayerState.Stopped;
    /**
     * Echoed in state broadcasts. Each started intent may replace it, and an intent without the
     * extra keeps the previous value.
     */
    private int playerType;

    /** A PLAY request for a playlist the player does not hold, waiting for the manager to load it. */
    private String pendingPlaylistId;
    /**
     * The track index and title from that PLAY request, used when the list arrives.
     */
    private int pendingIndex;
    private String pendingTitle;
    /**
     * Listens for the manager's failure broadcasts while a PLAY request waits; null otherwise.
     */
    private BroadcastReceiver managerReceiver;

    /**
     * Any loss while playing pauses. A transient loss, ducking included, marks playback for
     * resuming; a permanent loss does not. On regaining focus, playback resumes only when marked
     * and still paused, and the mark is cleared either way. A loss while not playing changes
     * nothing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                if (resumePlayback && (state == PlayerState.Paused)) {
                    start();
                }
                resumePlayback = false;
            } else if (state == PlayerState.Playing) {
                pause();
                resumePlayback = (change != AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so lists posted by handOver can reach this service from now on.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists makes no second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no badge, lights or vibration, as the cache's channel.
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still refers to this service, so a newer instance created meanwhile
        // stays reachable.
        if (instance == this) {
            instance = null;
        }
        release();
        audioManager.abandonAudioFocus(focusListener);
        // Unregisters any manager receiver, so it does not outlive the service.
        forgetPendingPlay();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    // prepare returns without touching the player when getItem yields null.
                    prepare(playlist.getItem(playlist.previous()));
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    prepare(playlist.getItem(playlist.next(Playlist.AdvanceReason.MANUAL)));
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Managers call in from their worker threads. The list is posted to the main looper, so
     * instance and the player's fields are only touched there. If no player is running when the
     * post executes, the list is dropped.
     */
    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Takes another copy of the list it holds, keeping the track it is on; a copy with no tracks
     * (a list still to be expanded) is not taken. A list that a PLAY request waits for is taken
     * whatever the player holds, and the requested track plays.
     */
    void takePlaylist(Playlist newPlaylist) {
        // A waiting PLAY request is checked first. Its list is taken even while another is held,
        // but only once the list has tracks.
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newPlaylist.id) && (newPlaylist.size() != 0)) {
            int index = pendingIndex;
            String title = pendingTitle;
            forgetPendingPlay();
            playlist = newPlaylist;
            play(index, title);
            return;
        }
        Playlist held = playlist;
        // Otherwise, only a different object that is the same playlist and has tracks replaces the
        // held one.
        if ((held == null) || (held == newPlaylist) || !held.isSamePlaylist(newPlaylist) || (newPlaylist.size() == 0)) {
            return;
        }
        AudioItem current = held.getCurrentItem();
        // The current track is looked up with indexOf first. If that gives -1, indexOfUri looks it
        // up by uri.
        int index = newPlaylist.indexOf(current);
        if ((index == -1) && (current != null)) {
            index = newPlaylist.indexOfUri(current.uri);
        }
        newPlaylist.setCurrentIndex(index);
        // The state is copied so the new list reports the same state as the one it replaces.
        newPlaylist.playerState = held.playerState;
        playlist = newPlaylist;
    }

    /**
     * Plays the track the intent names in the playlist it names. When the player holds another
     * list, the intent's load request is sent and the track plays once the manager hands the list
     * over; the manager's NOT_LOADED or ERROR drops the request.
     */
    private void play(Intent intent) {
        // Any earlier waiting request is dropped first, so only the latest PLAY can be pending.
        forgetPendingPlay();
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Plays at once when the intent names no list, names the list already held, or carries no
        // load request.
        if ((id == null) || ((playlist != null) && id.equals(playlist.id)) || (loadIntent == null)) {
            play(index, title);
            return;
        }
        pendingPlaylistId = id;
        pendingIndex = index;
        pendingTitle = title;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a manager prefix, no failure receiver is registered. The request then waits
        // until the list arrives, another PLAY comes, or the service is destroyed.
        if (managerPrefix != null) {
            // Actions are built from the prefix: for example, prefix "a.b." gives
            // "a.b.broadcast.PLAYLIST_NOT_LOADED" and "a.b.broadcast.ERROR". CATEGORY_DEFAULT is
            // listed so broadcasts carrying that category still match.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    forgetPendingPlay();
                    error(getString(R.string.audio_playlist_not_loaded));
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            // send throws CanceledException when the PendingIntent has been cancelled. That ends
            // the request with the same error as a failed load.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            forgetPendingPlay();
            error(getString(R.string.audio_playlist_not_loaded));
        }
    }

    /**
     * Only the id is cleared. pendingIndex and pendingTitle stay but go unused, since takePlaylist
     * checks the id first. Calling this twice does no harm.
     */
    private void forgetPendingPlay() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays the track at index (the current one when index is not in the list); a title that the
     * track there does not have finds the track by title, as the list may have been shuffled since.
     * A paused track resumes, and a track already playing or preparing goes on.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            error(getString(R.string.audio_no_playlist));
            return;
        }
        AudioItem atIndex = playlist.getItem(index);
        // Example: index 2 with title "B", where track 2 is "C" and track 4 is "B", plays track 4.
        // The first track with a matching title wins. If no title matches, index 2 stays.
        if ((title != null) && ((atIndex == null) || !title.equals(atIndex.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // The same track is already in a player. A paused one resumes, and one playing or
        // preparing is left alone. A stopped one falls through to a fresh prepare.
        if ((player != null) && (item != null) && item.isSameTrack(currentItem)) {
            if (state == PlayerState.Paused) {
                start();
            }
            if (state != PlayerState.Stopped) {
                return;
            }
        }
        prepare(item);
    }

    /** Gives the track to a new player, which starts it once ready. */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so two never play at once. Audio
        // focus is kept.
        release();
        currentItem = item;
        streaming = false;
        nowPlayingText = !TextUtils.isEmpty(item.title) ? item.title : item.uri;
        // TRACK_CHANGED and the new text are sent before preparing, so screens update even if the
        // track then fails.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        // Preparing leaves the foreground state as it was; see setState.
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // An asset uri is opened relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3". With no folder, the uri itself is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource returns, since MediaPlayer
                    // no longer needs it then.
                    fd.close();
                }
            } else {
                // A pinned downloaded copy plays in place of the uri, so streaming is true only
                // for a URL that has no such copy.
                String path = cachedPath(item.uri);
                streaming = (path == null) && item.isUrl();
                player.setDataSource((path != null) ? path : item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any setup failure goes through fail, which stops the service and broadcasts the
            // error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A saved position is used once. For example, 30000 seeks to 30 s, then the field resets
        // to 0 so the next track starts from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        start();
    }

    private void start() {
        // Focus is requested on every start, including a resume from pause or from regained focus.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // Only a playing track pauses. In any other state this does nothing, so repeated PAUSE
        // intents are ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        audioManager.abandonAudioFocus(focusListener);
        // Stopped makes setState remove the notification before stopSelf. Bound clients still keep
        // the service alive until they unbind.
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The next track by the playlist's repeat mode; after the last one, only ALL_TRACKS goes on. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A -1 from next, or having no playlist, ends in stop, which also stops the service.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            prepare(playlist.getItem(index));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position actually reached, which can differ from the one requested.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    /** The current track cannot be played: the player stops and says so. */
    private void fail() {
        // stop runs first, so the Stopped state is broadcast before the error message.
        stop();
        error(getString(R.string.audio_unable_to_play, nowPlayingText));
    }

    private void error(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so takePlaylist can carry it over to a replacement
            // copy.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        // In the foreground while playing, so the music goes on when the screen is left; a pause
        // keeps the notification, a stop removes it.
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_player_notification, notification());
        } else if (newState != PlayerState.Preparing) {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    /** Shows the now-playing text; a tap opens the screen that built the list. */
    private Notification notification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText());
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            // The fromNotification extra marks how the screen was opened. A new request code from
            // PendingIntentIds.next() for each notification keeps the system from treating its
            // PendingIntent as an earlier one.
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, PendingIntentIds.next(), screen, 0));
        }
        return builder.build();
    }

    private static Intent broadcast(String action) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list it.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds another list; the track in the player goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    /** The track in the player (kept after it stops), or null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Lets a client set or clear the resume mark that the focus listener reads on regaining focus.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /** Whether a track is ready in the player: playing or paused. */
    public boolean isPrepared() {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Whether the current track plays from the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The downloaded copy of a track in the cache that both screens open, or null. */
    private static String cachedPath(String uri) {
        // Only the cache registered as "audio_cache.dat" is consulted. A copy counts only if it is
        // pinned and its file still exists; a pinned entry whose file was deleted plays from the
        // uri.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = (cache != null) ? cache.get(uri) : null;
        return ((cached != null) && cached.pinned && new File(cached.path).exists()) ? cached.path : null;
    }

    /** In milliseconds; -1 when unknown (nothing ready, or a live stream). */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the ready track; otherwise the next track that gets ready starts there. */
    public void seekTo(int position) {
        if (isPrepared()) {
            // While preparing or stopped, the position waits in resumePosition, and onPrepared
            // applies it to the next track that gets ready.
            player.seekTo(position);
        } else {
            resumePosition = position;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no list held, the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
