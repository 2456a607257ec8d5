/*
 * Drives AudioService the way the screens do. Setup builds the service with a START intent, takes
 * the service from its binder, and builds a playlist from the bundled resource arrays. Each test
 * sends action intents through the ServiceController and idles the main looper so the service's
 * local broadcasts arrive. A receiver turns each broadcast into a short string of its action name
 * and extras, kept in order and drained by broadcasts(), so each assertion sees only what one step
 * produced. Robolectric's MediaPlayer shadow answers every source with the same media info,
 * DURATION ms long, so idling that long plays a track to its end.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The player bound as the screens bind it, playing Audio437211's bundled tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of every action, extra and broadcast name the service uses; the tests build each name
     * by appending to it.
     */
    private static final String P = "com.mivorio.dev607411.app862272.";
    /**
     * Track length in milliseconds, shared by the media info and playToTheEnd so that idling this
     * long reaches a track's completion.
     */
    private static final int DURATION = 250;

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the last segment of the action and then appends the extras present, in a
            // fixed order; for example a state broadcast for a playing track reads "STATE_CHANGED
            // Playing".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String[] extras = { "STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" };
            for (String extra : extras) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    name += " " + intent.getStringExtra(P + "extra." + extra);
                }
            }
            // The seek position is an int extra, so it is read apart from the string extras; a
            // seek to 100 reads "POSITION_CHANGED 100".
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                name += " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            }
            received.add(name);
        }
    };
    /** What the test's MediaPlayer knows of every source it is given. */
    private MediaInfo media = new MediaInfo(DURATION, 0);
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // The lambda reads the field on every call, so a test that replaces media changes what the
        // next opened source reports.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + b);
        }
        // A filter matches only intents whose categories it all lists, so the default category is
        // added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The START intent both creates the service and is passed to onBind; the service is
        // reached through the binder's serviceRef, as the screens reach it.
        service = (AudioService)((ServiceBinder<?>)controller.get().onBind(start)).serviceRef.get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio437211/playlist_862272_607411_437211";
        // Track 1 of these arrays is expected below to carry the title "Silence 2", and track 2
        // "Silence 3".
        playlist = builder.addTracks(context, R.array.Audio437211_track_files, R.array.Audio437211_track_titles,
                R.array.Audio437211_track_descriptions, R.array.Audio437211_track_types).build();
    }

    @After
    public void unbind() {
        // Destroying the service after each test leaves no player running into the next one.
        controller.destroy();
    }

    /**
     * A non-negative trackIndex adds TRACK_INDEX and PLAYER_TYPE 0; passing -1 sends the bare
     * action, as PAUSE, STOP, NEXT and PREVIOUS need.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the work the command posted, so the broadcasts are in received before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The broadcasts since the last call. */
    private List<String> broadcasts() {
        List<String> list = new ArrayList<>(received);
        received.clear();
        return list;
    }

    private void playToTheEnd() {
        // Advances the main looper's clock by a whole track, so the shadow player reaches
        // completion and the service's end-of-track handling runs.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsABundledTrackPausesSeeksAndStops() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // A fresh track yields four broadcasts in this order: the track change, its title,
        // Preparing, then Playing once the shadow player has prepared.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Silence 2", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), broadcasts());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals("Silence 2", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        service.seekTo(100);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("POSITION_CHANGED 100"), broadcasts());

        send("PAUSE", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), broadcasts());
        assertTrue(service.isPaused());
        // PLAY with the same index while paused only resumes: a single state broadcast, with no
        // track change or preparing.
        send("PLAY", 1);
        assertEquals("the paused track resumes", Arrays.asList("STATE_CHANGED Playing"), broadcasts());

        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertTrue(service.isStopped() && !service.isPrepared());
        // After a stop the player is no longer prepared, and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackMoveByTheRepeatMode() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        send("NEXT", -1);
        // From index 0, two NEXTs reach index 2, "Silence 3"; PREVIOUS then returns to index 1.
        assertEquals("Silence 3", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals("Silence 2", service.getNowPlayingText());
        // Discards the broadcasts so far, so the next assertion sees only the end-of-track
        // behaviour.
        broadcasts();

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        // With ONE_TRACK the same track starts again from scratch, so the full four-broadcast
        // sequence repeats for "Silence 2".
        assertEquals("ONE_TRACK repeats", Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Silence 2",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts());

        send("NEXT", -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // NEXT moved to the last track (index 2); with ALL_TRACKS its end wraps to index 0,
        // "Silence 1".
        assertEquals("ALL_TRACKS wraps", "Silence 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        broadcasts();
        playToTheEnd();
        // With OFF, the end of the last track only stops playback, and the current index stays at
        // 2.
        assertEquals("OFF stops at the end", Arrays.asList("STATE_CHANGED Stopped"), broadcasts());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatFailsGivesAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio437211/broken";
        // The first file does not exist, so the service fails while opening it; the second opens,
        // but the player is made to fail during playback.
        service.setPlaylist(builder.addTracks(new String[] { "missing.wav", "silence_1.wav" }, new String[] { "Missing", "Bad" },
                new String[] { "", "" }, new String[] { "file", "file" }).build());
        send("PLAY", 0);
        assertEquals("a track that cannot be opened", Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Missing",
                "STATE_CHANGED Preparing", "STATE_CHANGED Stopped", "ERROR Unable to play Missing"), broadcasts());

        media = new MediaInfo(DURATION, 0);
        // Replaces the media info before the second PLAY, so only this source reports an error, 50
        // ms into the track.
        media.scheduleErrorAtOffset(50, 1, -1004);
        send("PLAY", 1);
        // Drops the start-up broadcasts, so only what the scheduled error causes is compared.
        broadcasts();
        playToTheEnd();
        assertEquals("a track the player fails on", Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Bad"),
                broadcasts());
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilItReturnsUnlessTheScreenSaysNot() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        // Takes the listener from the last audio focus request the service made, so the test can
        // play the system's part.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager)context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        // A transient loss pauses playback, and the later gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning resume off between the loss and the gain keeps the player paused when focus
        // returns.
        service.setResumePlayback(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayRequestForAListThePlayerDoesNotHoldLoadsItThenPlaysTheTrack() throws Exception {
        // Saves the playlist to the file that the load intent below names, so the manager has
        // something to load.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio437211_playlist.json");
        // The PLAY intent names a playlist the service does not hold, identified by id, along with
        // the title to play and a PendingIntent that loads the list.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio437211_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Silence 3")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio437211_PlaylistManager.createLoadIntent(context, "Audio437211_playlist.json"), 0));
        // No looper is idled here, so the service's response to the unknown playlist can be read
        // directly as the next started service.
        controller.withIntent(play).startCommand(0, 1);

        // Robolectric only records started services, so the load intent is taken from the shadow
        // application and given to a manager built here.
        Intent load = shadowOf(context).getNextStartedService();
        assertNotNull(load);
        ServiceController<Audio437211_PlaylistManager> manager =
                Robolectric.buildService(Audio437211_PlaylistManager.class, load).create().startCommand(0, 1);
        // Polls the main looper with short sleeps until the service plays or 10 seconds of
        // wall-clock time pass, since the load ends only after real time has passed.
        for (long end = System.currentTimeMillis() + 10000; !service.isPlaying() && (System.currentTimeMillis() < end); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        manager.destroy();
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        // The track is chosen by its title, not by index 1, and the reloaded playlist is a new
        // object that matches the saved one.
        assertEquals("the track of that title, wherever it stands now", "Silence 3", service.getCurrentItem().title);
        assertNotSame(playlist, service.getPlaylist());
    }

    @Test
    public void whilePlayingThePlayerIsInTheForegroundWithANotificationThatOpensTheScreen() throws Exception {
        ScreenHost host = new ScreenHost(new ComponentName(context, Audio437212.class));
        try {
            // Keeps the title of row 1 so it can be compared with the notification title.
            String title = host.awaitRows().get(1);
            assertTrue(host.list().getChildAt(1).performClick());
            AudioService player = host.service(AudioService.class);
            host.runUntil("playing", player::isPlaying);
            ShadowService shadow = shadowOf(player);
            // While playing, the service stays in the foreground, and its notification carries the
            // track title and opens Audio437212 with fromNotification set.
            assertFalse(shadow.isForegroundStopped());
            Notification notification = shadow.getLastForegroundNotification();
            assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(Audio437212.class.getName(), opens.getComponent().getClassName());
            assertTrue(opens.getBooleanExtra("fromNotification", false));

            assertTrue(host.screen().findViewById(R.id.pause).performClick());
            host.runUntil("the pause", player::isPaused);
            // Pausing takes the service out of the foreground, but its notification stays posted:
            // exactly one remains.
            assertTrue(shadow.isForegroundStopped());
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            assertEquals(1, shadowOf(notifications).size());

            ((Toolbar)host.screen().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
            host.runUntil("the stop", player::isStopped);
            // Stopping from the toolbar menu removes the last notification.
            assertEquals(0, shadowOf(notifications).size());
        } finally {
            // Closing in finally releases the host even when an assertion fails.
            host.close();
        }
    }
}
