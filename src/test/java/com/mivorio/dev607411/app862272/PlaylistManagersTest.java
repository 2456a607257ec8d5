/*
 * Drives five playlist-manager IntentServices through Robolectric service controllers, sending
 * them action intents and checking the local broadcasts they send back. listen registers one
 * receiver for every manager's broadcasts before each test. next takes received intents in arrival
 * order, pumping the main looper while the workers run on their own threads. roundTrip checks
 * EXPAND with saving followed by LOAD, the failure test covers missing, unsavable and stale files,
 * and the cancel test uses Gate to hold a worker mid-task while CANCEL arrives. Every controller
 * created goes into started, so stop can destroy it.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers, each started by intent as the screens start theirs, with the track
 * arrays of the screen whose list is expandable (two bundled tracks and a bundled M3U of two).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String EXTRA = "com.mivorio.dev607411.app862272.PlaylistManager.extra.";
    private static final String NAME = "Audio437212/playlist_862272_607411_437212";

    /** A manager's class, the number in its action names, and its own static members. */
    private static final class Manager {
        /**
         * type lets create build a stock instance, while current and setCurrent reach the
         * manager's static current list, so a test can seed or clear it between intents.
         */
        final Class<? extends IntentService> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Builds a subclass whose resource reads and file opening wait on the given Gate, so a
         * worker can be held at a known point.
         */
        final Function<Gate, IntentService> gated;

        Manager(Class<? extends IntentService> type, String number, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> loadIntent,
                Function<Gate, IntentService> gated) {
            this.type = type;
            // Action and broadcast names are this prefix plus "action." or "broadcast." and a
            // suffix, as action and next build them.
            this.prefix = "com.mivorio.dev607411.app862272.Audio" + number + ".PlaylistManager.";
            this.current = current;
            this.setCurrent = setCurrent;
            this.loadIntent = loadIntent;
            this.gated = gated;
        }
    }

    /**
     * Each gated subclass returns the Gate as its resources, so reading a string array waits in
     * getStringArray, and it waits again before opening its input file.
     */
    private static final Manager M437211 = new Manager(Audio437211_PlaylistManager.class, "437211",
            Audio437211_PlaylistManager::getCurrentPlaylist, Audio437211_PlaylistManager::setCurrentPlaylist,
            Audio437211_PlaylistManager::createLoadIntent,
            gate -> new Audio437211_PlaylistManager() {
                @Override public Resources getResources() { return gate; }
                @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    gate.pass();
                    return super.openFileInput(name);
                }
            });
    private static final Manager M437212 = new Manager(Audio437212_PlaylistManager.class, "437212",
            Audio437212_PlaylistManager::getCurrentPlaylist, Audio437212_PlaylistManager::setCurrentPlaylist,
            Audio437212_PlaylistManager::createLoadIntent,
            gate -> new Audio437212_PlaylistManager() {
                @Override public Resources getResources() { return gate; }
                @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    gate.pass();
                    return super.openFileInput(name);
                }
            });
    private static final Manager M437213 = new Manager(Audio437213_PlaylistManager.class, "437213",
            Audio437213_PlaylistManager::getCurrentPlaylist, Audio437213_PlaylistManager::setCurrentPlaylist,
            Audio437213_PlaylistManager::createLoadIntent,
            gate -> new Audio437213_PlaylistManager() {
                @Override public Resources getResources() { return gate; }
                @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    gate.pass();
                    return super.openFileInput(name);
                }
            });
    /**
     * This manager's factory for load intents is loadIntent rather than createLoadIntent, and
     * Manager.loadIntent hides that difference from the tests.
     */
    private static final Manager M438016 = new Manager(Audio438016_PlaylistManager.class, "438016",
            Audio438016_PlaylistManager::getCurrentPlaylist, Audio438016_PlaylistManager::setCurrentPlaylist,
            Audio438016_PlaylistManager::loadIntent,
            gate -> new Audio438016_PlaylistManager() {
                @Override public Resources getResources() { return gate; }
                @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    gate.pass();
                    return super.openFileInput(name);
                }
            });
    private static final Manager M438019 = new Manager(Audio438019_PlaylistManager.class, "438019",
            Audio438019_PlaylistManager::getCurrentPlaylist, Audio438019_PlaylistManager::setCurrentPlaylist,
            Audio438019_PlaylistManager::createLoadIntent,
            gate -> new Audio438019_PlaylistManager() {
                @Override public Resources getResources() { return gate; }
                @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
                    gate.pass();
                    return super.openFileInput(name);
                }
            });
    /**
     * Fixes the order in which the looping tests visit the managers, and listen uses it to build
     * its filter.
     */
    private static final Manager[] ALL = { M437211, M437212, M437213, M438016, M438019 };

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on the main looper and drained from the front by next, so broadcasts are
     * checked in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller a test creates, the player included, kept so stop can destroy them after
     * the test.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private int startId;
    /** The player; roundTrip starts one that holds the list as it was, unless a test did. */
    private ServiceController<AudioService> player;

    @Before
    public void listen() {
        // One filter holds all five broadcast actions of every manager, so a single receiver
        // catches them all. Registration happens before any service starts, so no broadcast is
        // missed.
        IntentFilter filter = new IntentFilter();
        for (Manager m : ALL) {
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // An intent's categories must all be in the filter, so intents that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Destroys the created services in creation order, so no service keeps running into the
        // next test.
        for (ServiceController<?> controller : started) {
            controller.destroy();
        }
    }

    private ServiceController<? extends IntentService> create(Manager m, IntentService service) {
        // A given instance, such as a gated subclass, is wrapped as it is; otherwise Robolectric
        // builds the manager's own class. Both are created before any intent is delivered.
        ServiceController<? extends IntentService> controller = (service != null)
                ? ServiceController.of(service, null).create() : Robolectric.buildService(m.type).create();
        started.add(controller);
        return controller;
    }

    private static void start(ServiceController<?> controller, Intent intent) {
        // Calls onStartCommand at once with flags 0 and start id 1; an IntentService hands the
        // work to its own worker thread, which is why next has to wait.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent action(Manager m, String action) {
        // An explicit intent aimed at the manager's class, with no data URI.
        return new Intent(m.prefix + "action." + action, null, context, m.type);
    }

    private Intent expandIntent(Manager m, String fileName) {
        // Points the manager at the four Audio437212 track arrays. SAVE_AFTER_EXPANDING is true
        // only when a file name is given, so a null name asks for an expand without a save.
        return action(m, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437212_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio437212_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio437212_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio437212_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName != null);
    }

    private Playlist seed() {
        // A list with only its name set and no tracks, for tests that need some current list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = NAME;
        return builder.build();
    }

    /** The next broadcast of manager m, which must be the one named; its status is checked when given. */
    private Intent next(Manager m, String broadcast, PlaylistStatus status) throws InterruptedException {
        // Waits up to ten seconds, idling the main looper every five milliseconds, because local
        // broadcasts are delivered there while the worker thread sends them.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && (System.currentTimeMillis() < end); ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        if (received.isEmpty()) {
            // fail throws, so the remove below never runs on an empty list.
            fail("no " + broadcast);
        }
        // Broadcasts are consumed first in, first out, so an unexpected earlier broadcast fails
        // the action check instead of being skipped.
        Intent intent = received.remove(0);
        assertEquals(m.prefix + "broadcast." + broadcast, intent.getAction());
        if (status != null) {
            // The status travels as a string extra, so it is compared with the enum constant's
            // name.
            assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        }
        return intent;
    }

    /**
     * EXPAND of a fresh list with SAVE_AFTER_EXPANDING, then LOAD of the saved file; returns the
     * loaded list after checking it holds the expanded one's tracks.
     */
    private Playlist roundTrip(Manager m, Consumer<Playlist.PlaylistBuilder> metadata) throws InterruptedException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = NAME;
        metadata.accept(builder);
        // The fresh list has metadata but no tracks, and it becomes the manager's current list,
        // which EXPAND starts from.
        m.setCurrent.accept(builder.build());
        // Only when no test has set up its own player: the new player is given the same list
        // object, so the assertSame after EXPAND shows that the manager swapped the player's list.
        if (player == null) {
            player = Robolectric.buildService(AudioService.class).create();
            started.add(player);
            player.get().playlist = m.current.get();
        }
        // One controller serves both EXPAND and LOAD, so both run on the same service instance.
        ServiceController<? extends IntentService> controller = create(m, null);
        start(controller, expandIntent(m, "list.json"));
        // The EXPANDED broadcast names the list in PLAYLIST_ID, here NAME, and the SAVED broadcast
        // follows with the file name.
        assertEquals(NAME, next(m, "PLAYLIST_EXPANDED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = m.current.get();
        // The player that holds the list takes the expanded one.
        assertSame(expanded, player.get().playlist);
        assertEquals("list.json", next(m, "PLAYLIST_SAVED", null).getStringExtra(EXTRA + "FILENAME"));
        // The M3U entry gave way to its two entries, titled by the list.
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            uris.add(expanded.getUri(i));
        }
        assertEquals(Arrays.asList("silence_1.wav", "silence_2.wav", "silence_3.wav", "silence_4.wav"), uris);
        assertEquals("Silence 4", expanded.getItem(3).title);
        // The folder must be Audio437212 after EXPAND and again after LOAD.
        assertEquals("Audio437212", expanded.folder);

        // Clearing the current list shows that LOAD builds a new list from list.json instead of
        // keeping the expanded object, as assertNotSame then checks.
        m.setCurrent.accept(null);
        start(controller, m.loadIntent.apply(context, "list.json"));
        assertEquals(NAME, next(m, "PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = m.current.get();
        assertNotSame(expanded, loaded);
        // The loaded copy is a distinct object that must still match the expanded list under both
        // of Playlist's comparisons.
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.isIdentical(expanded));
        assertEquals("Audio437212", loaded.folder);
        return loaded;
    }

    @Test
    public void audio437211ManagerExpandsSavesAndLoads() throws Exception {
        // Each single-manager test sets one metadata field before EXPAND and checks that it
        // survives the save and the load.
        assertEquals("Someone", roundTrip(M437211, b -> b.author = "Someone").author);
    }

    @Test
    public void audio437212ManagerExpandsSavesAndLoadsAndHandsTheListToThePlayer() throws Exception {
        // The player holds this list, on its fourth track, when the manager expands it and loads a copy.
        player = Robolectric.buildService(AudioService.class).create();
        started.add(player);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = NAME;
        Playlist held = builder.addTracks(context, R.array.Audio437212_track_files, R.array.Audio437212_track_titles,
                R.array.Audio437212_track_descriptions, R.array.Audio437212_track_types).build();
        // Index 3 is the fourth track, and the loaded list must come back on that same index once
        // the manager hands it to this player.
        held.setCurrentIndex(3);
        player.get().playlist = held;

        // Because player is already set, roundTrip keeps this player and its held list.
        Playlist loaded = roundTrip(M437212, b -> b.coverName = "cover.png");
        assertEquals("cover.png", loaded.coverName);
        // After LOAD, the player holds the loaded object itself, not a copy.
        assertSame(loaded, player.get().playlist);
        assertEquals(3, loaded.getCurrentIndex());
    }

    @Test
    public void audio437213ManagerExpandsSavesAndLoads() throws Exception {
        assertEquals("Ambient", roundTrip(M437213, b -> b.genre = "Ambient").genre);
    }

    @Test
    public void audio438016ManagerExpandsSavesAndLoads() throws Exception {
        Playlist loaded = roundTrip(M438016, b -> { });
        // fileNames must come back equal, entry by entry, to the bundled track_files array.
        assertArrayEquals(context.getResources().getStringArray(R.array.Audio437212_track_files), loaded.fileNames);
    }

    @Test
    public void audio438019ManagerExpandsSavesAndLoads() throws Exception {
        assertEquals("Nobody", roundTrip(M438019, b -> b.artist = "Nobody").artist);
    }

    @Test
    public void managersReportMissingStaleAndUnsavableLists() throws Exception {
        for (Manager m : ALL) {
            ServiceController<? extends IntentService> controller = create(m, null);
            // missing.json is never saved by any test, so LOAD reports NOT_FOUND.
            start(controller, m.loadIntent.apply(context, "missing.json"));
            next(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

            // SAVE fails with no current list, and fails again with a list but no FILENAME extra.
            // Both failures arrive as ERROR broadcasts with ERROR_SAVING.
            m.setCurrent.accept(null);
            start(controller, action(m, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            next(m, "ERROR", PlaylistStatus.ERROR_SAVING);
            m.setCurrent.accept(seed());
            start(controller, action(m, "SAVE"));
            next(m, "ERROR", PlaylistStatus.ERROR_SAVING);

            // Saved, then loaded with a maximum age shorter than the file's age.
            start(controller, action(m, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            next(m, "PLAYLIST_SAVED", null);
            // Thirty milliseconds of sleep make the file older than the ten-millisecond MAX_AGE
            // below (age at least 30 > 10), so LOAD reports STALE, while the same file without the
            // extra loads.
            Thread.sleep(30);
            start(controller, action(m, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
            next(m, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
            start(controller, action(m, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
            next(m, "PLAYLIST_LOADED", null);
        }
    }

    /**
     * Stops a manager's worker where it opens its file or reads the track arrays (the builder that
     * a cancel reaches is in place by then), until the test lets it go.
     */
    private static final class Gate extends Resources {
        /**
         * reached counts workers that have stopped, and release holds them until the test grants
         * permits.
         */
        final Semaphore reached = new Semaphore(0);
        final Semaphore release = new Semaphore(0);

        Gate(Resources res) {
            // Shares the app's assets, display metrics and configuration, so the released reads
            // return the real arrays.
            super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        }

        void pass() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                reached.release();
                release.acquireUninterruptibly();
            }
        }

        @Override
        public String[] getStringArray(int id) throws NotFoundException {
            pass();
            return super.getStringArray(id);
        }

        void cancelWhenReached(ServiceController<?> controller, Intent cancel) throws InterruptedException {
            // Waits up to ten seconds for a worker to stop, then sends CANCEL while it is still
            // held, so the cancel lands before the task can finish. The four permits let the held
            // call and up to three later pass calls go on without stopping.
            assertTrue(reached.tryAcquire(10, TimeUnit.SECONDS));
            start(controller, cancel);
            release.release(4);
        }
    }

    @Test
    public void cancelDuringAnExpandOrALoadIsReportedCancelled() throws Exception {
        for (Manager m : ALL) {
            // The seeded list gives EXPAND a list named NAME, which the CANCELLED_EXPANDING error
            // reports as PLAYLIST_ID.
            m.setCurrent.accept(seed());
            Gate gate = new Gate(context.getResources());
            ServiceController<? extends IntentService> controller = create(m, m.gated.apply(gate));
            start(controller, expandIntent(m, "list.json"));
            gate.cancelWhenReached(controller, action(m, "CANCEL"));
            assertEquals(NAME, next(m, "ERROR", PlaylistStatus.CANCELLED_EXPANDING).getStringExtra(EXTRA + "PLAYLIST_ID"));

            // A new Gate and a new gated instance for the load half, since the first Gate's
            // permits were handed out. SAVE writes saved.json, so the gated LOAD has a file to
            // read and is held at its first pass.
            gate = new Gate(context.getResources());
            controller = create(m, m.gated.apply(gate));
            start(controller, action(m, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            next(m, "PLAYLIST_SAVED", null);
            start(controller, m.loadIntent.apply(context, "saved.json"));
            gate.cancelWhenReached(controller, action(m, "CANCEL"));
            assertEquals("saved.json", next(m, "ERROR", PlaylistStatus.CANCELLED_LOADING).getStringExtra(EXTRA + "FILENAME"));
        }
    }
}
