/*
 * Holds the tests both audio screens share and the helpers that drive them. Every test starts from
 * start(), which marks external storage mounted, starts the screen through a ScreenHost and waits
 * for its rows. The After methods close the host and open pageHeld before stopping any local
 * server. A subclass names the screen class, gives a way to put one chosen track in the screen's
 * own list, and names the screen's track-info task. stream() builds on showTrack to serve a status
 * page whose answer pageHeld can hold back. The ManagedDialogs shadow sends managed-dialog calls
 * to Activity's own code.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs both audio screens do, each through a screen started as Android starts it and driven
 * by its own controls; the subclasses name the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioScreenTest.ManagedDialogs.class)
public abstract class AudioScreenTest
{
	/**
	 * The screens' managed dialogs as Android runs them. Robolectric's ShadowActivity prepares a
	 * dialog only when it creates it, leaves a removed one showing, and keeps none for a recreation.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@ForType(Activity.class)
		interface Platform
		{
			@Direct boolean showDialog(int id, Bundle args);

			@Direct void dismissDialog(int id);

			@Direct void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			// Each override passes the call on to the real Activity, so preparing, dismissing,
			// removing and restoring managed dialogs all follow the platform's code.
			return Reflector.reflector(Platform.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			// The real dismiss hides the dialog but keeps it, so the next showDialog for the id
			// prepares and shows the same dialog again.
			Reflector.reflector(Platform.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			// The real remove dismisses the dialog and forgets it, so the next showDialog builds a
			// new one.
			Reflector.reflector(Platform.class, realActivity).removeDialog(id);
		}
	}

	/**
	 * The host of the running screen. Tests that start the screen again replace it.
	 */
	ScreenHost host;
	/**
	 * Reassigned after every recreation, because the host then holds a new activity object.
	 */
	Activity screen;
	/**
	 * The titles of the list rows as the last awaitRows returned them. Later checks compare
	 * against it.
	 */
	List<String> rows;

	/**
	 * Set only by tests that serve a stream or a track, and stopped in stopServer.
	 */
	HttpServer server;
	/** Requests for the stream's status page so far. */
	final AtomicInteger pageRequests = new AtomicInteger();
	/** The status page answers once this opens. */
	CountDownLatch pageHeld = new CountDownLatch(0);

	/**
	 * The activity class that start() launches through the host.
	 */
	abstract Class<? extends Activity> screenClass();

	/** Gives the screen, as the program would, a list of its own that holds this one track. */
	abstract void showTrack(String uri, String title, String description, String type) throws Exception;

	/** The lookup the screen runs for its track-info dialog. */
	abstract TrackInfoTask<?, ?> lookup();

	@Before
	public void start() throws Exception
	{
		// With external storage marked mounted, the screens can write to public folders, as the
		// notification-sound test needs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The component is named from the application, the way a launcher's intent names it.
		host = new ScreenHost(new ComponentName(RuntimeEnvironment.getApplication(), screenClass()));
		screen = host.screen();
		// Waits for the first list, so every test begins with the screen's rows in place.
		rows = host.awaitRows();
	}

	@After
	public void close()
	{
		host.close();
	}

	@After
	public void stopServer()
	{
		// The latch is opened first so that any handler still waiting on it returns, and the stop
		// is not held up by it.
		pageHeld.countDown();
		if (server != null)
		{
			// A delay of 0 means stop waits no time for exchanges still open.
			server.stop(0);
		}
	}

	/** The screen's one row is a live stream whose server's status page is this page. */
	void stream(String page) throws Exception
	{
		// The server listens on loopback, and port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		// Only /7.html has a context, so the stream path itself gets the server's 404.
		server.createContext("/7.html", exchange -> {
			// The request is counted before the wait, so a held request already shows in
			// pageRequests.
			pageRequests.incrementAndGet();
			try
			{
				// With the default latch of count 0 this returns at once. With a latch of count 1
				// it waits until the test opens it, or ten seconds.
				pageHeld.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The header gives the length of the body's UTF-8 bytes, so the whole body is sent
			// with a known length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// The track's uri is on the same server, so its host and port lead the screen to this
		// status page.
		showTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "On the air", "stream");
	}

	AudioService player()
	{
		return host.service(AudioService.class);
	}

	String text(int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception
	{
		// performClick returns true only when a click listener ran, so a button without one fails
		// here.
		assertTrue(screen.findViewById(id).performClick());
		// An always-true condition gives the host one pass, so the click's queued work has run
		// before the test checks it.
		host.runUntil("the app", () -> true);
	}

	/** Chooses an item of the options menu in the toolbar. */
	void option(int id) throws Exception
	{
		((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		// Like click, this gives the host one pass so that the option's effects are in place.
		host.runUntil("the app", () -> true);
	}

	/** Long-presses the row and chooses the entry of its context menu titled titleId. */
	void rowMenu(int row, int titleId) throws Exception
	{
		// A long click opens the row's context menu, which then is the latest dialog.
		assertTrue(host.list().getChildAt(row).performLongClick());
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			// Entries are matched by their shown title rather than by position, so the order of
			// the menu's entries does not matter.
			if (((MenuItem)items.getItem(i)).getTitle().equals(screen.getString(titleId)))
			{
				shadowOf(menu).clickOnItem(i);
				host.runUntil("the app", () -> true);
				return;
			}
		}
		// Reached only when no entry has that title, which fails the test with the row and title
		// named.
		fail("No " + screen.getString(titleId) + " in the menu of row " + row);
	}

	/** Runs until the track-info dialog shows, and returns its rows. */
	View trackInfo() throws Exception
	{
		// Waits for the support-library AlertDialog to be showing. The ProgressDialog shown during
		// the lookup is a different class, so it never ends the wait.
		host.runUntil("the track info", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		// The dialog must belong to the current screen, which after a recreation is the new
		// activity.
		assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
		// The scrollview holds the info rows that text(View, int) reads.
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	void allowSettingsWrite(boolean allowed)
	{
		// Sets the WRITE_SETTINGS app op for this process's uid and package. MODE_ERRORED acts as
		// a refusal, so the screen has to send the user to the settings page.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	void playRow(int row) throws Exception
	{
		// The tap should start the row playing, and runUntil waits until the player reports that
		// it plays.
		assertTrue(host.list().getChildAt(row).performClick());
		host.runUntil("playing", () -> player().isPlaying());
	}

	@Test
	public void theScreenStartsTheCacheServiceSoThatItOutlivesTheBind()
	{
		// An intent with the START action must be among those delivered to the cache service, so
		// the service was started and not only bound.
		assertTrue(host.delivered.stream().anyMatch(intent -> AudioCacheService.class.getName().equals(intent.getComponent().getClassName())
				&& "com.mivorio.dev607411.app862272.AudioCache.action.START".equals(intent.getAction())));
	}

	@Test
	public void tappingARowPlaysItAndTheRowsFollowThePlayer() throws Exception
	{
		playRow(1);
		assertEquals(rows.get(1), player().getCurrentItem().title);
		assertEquals(rows.get(1), text(R.id.track_title));
		// Only the playing row is activated. Row 0, which is not playing, is not.
		assertTrue(host.list().getChildAt(1).isActivated());
		assertFalse(host.list().getChildAt(0).isActivated());
	}

	@Test
	public void theTrackTheLaunchNamesPlaysAndARotationDoesNotStartItAgain() throws Exception
	{
		close();
		// The new host's launch intent names row 1 through the AutoPlayTrack extra.
		host = new ScreenHost(new ComponentName(RuntimeEnvironment.getApplication(), screenClass()),
				new Intent().putExtra("AutoPlayTrack", 1));
		screen = host.screen();
		host.runUntil("playing", () -> player().isPlaying());
		assertEquals(rows.get(1), player().getCurrentItem().title);
		// After next the player is on row 2. If the recreated screen acted on the extra again, it
		// would jump back to row 1.
		click(R.id.next);
		host.controller.recreate();
		screen = host.screen();
		host.runUntil("the app", () -> true);
		assertEquals(rows.get(2), player().getCurrentItem().title);
	}

	@Test
	public void playPausePreviousAndNextButtonsDriveThePlayer() throws Exception
	{
		// Play with no row chosen starts the first row, which is why prev below comes back to row
		// 0.
		click(R.id.play);
		assertTrue(player().isPlaying());
		// The pause button shows while playing, and the play button shows again after a pause.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.next);
		assertEquals(rows.get(1), player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals(rows.get(0), player().getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer() throws Exception
	{
		playRow(0);
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		// 5000 ms shows as 0:05 at once, before the player has reached the new position.
		assertEquals("0:05", text(R.id.time_current));
		host.runUntil("the seek", () -> player().getCurrentPosition() >= 5000);
		// The seek must land within a second of its target, between 5000 and 6000 ms.
		assertTrue(player().getCurrentPosition() < 6000);
	}

	@Test
	public void shuffleAndRepeatButtonsToastShowKeepAndPassTheMode() throws Exception
	{
		playRow(0);
		click(R.id.indicator_repeat);
		// The first tap on repeat chooses one-track repeat, which the toast, the icon and the
		// player all show.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton)screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

		// Kept in the preferences: a new screen starts in these modes.
		close();
		// start() builds a new host, which reads the kept modes afresh.
		start();
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		playRow(0);
		// The new screen hands the kept repeat mode to the player in the playlist it gives it.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
	}

	/** The titles of the player's list, in the order it goes through them. */
	List<String> playerOrder()
	{
		List<String> order = new ArrayList<>();
		for (int i = 0; i < player().getPlaylist().size(); i++)
		{
			order.add(player().getPlaylist().getItem(i).title);
		}
		return order;
	}

	@Test
	public void afterAShuffleTheRowsATapAndNextAndPreviousFollowOneOrder() throws Exception
	{
		playRow(0);
		// Shuffles up to 20 times until the player's order differs from the rows, since a shuffle
		// may leave the list in its first order.
		for (int i = 0; i < 20 && playerOrder().equals(rows); i++)
		{
			option(R.id.shuffle_mode_on);
		}
		// The rows are read again, and they should now follow the player's shuffled order.
		List<String> shown = host.awaitRows();
		assertEquals(playerOrder(), shown);
		// The playing track keeps its highlight at its new place in the list.
		assertTrue(host.list().getChildAt(shown.indexOf(rows.get(0))).isActivated());

		// Row 1 now means the second entry of the shuffled list, as do next and prev.
		playRow(1);
		assertEquals(shown.get(1), player().getCurrentItem().title);
		click(R.id.next);
		assertEquals(shown.get(2), player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals(shown.get(1), player().getCurrentItem().title);

		// Turning shuffle off keeps the shuffled order as it stands rather than going back to the
		// first one.
		option(R.id.shuffle_mode_off);
		assertEquals(shown, host.awaitRows());
		assertEquals(shown, playerOrder());
	}

	@Test
	public void repeatAndShuffleSubmenusSetTheModes() throws Exception
	{
		playRow(0);
		option(R.id.repeat_mode_all);
		option(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
		// Called directly so that the menu's check marks reflect the modes before they are read.
		screen.onPrepareOptionsMenu(toolbar.getMenu());
		assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void optionsShareAndStop() throws Exception
	{
		playRow(1);
		option(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text names the playing track through the listening_to string.
		assertEquals(screen.getString(R.string.listening_to, rows.get(1)), share.getStringExtra(Intent.EXTRA_TEXT));
		option(R.id.stop);
		assertTrue(player().isStopped());
	}

	/** The media store's part: it takes the copied sound and names its type. */
	public static class MediaStoreStandIn extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		/**
		 * Every insert gets row id 1 appended to the table uri, so the ringtone service gets a
		 * non-null uri and goes on to set the default.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		/**
		 * A delete matches no rows, so the service's clearing of an earlier entry changes nothing
		 * here.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		/**
		 * Queries return no cursor at all.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void rowMenuSetsTheNotificationSoundAfterBothPermissions() throws Exception
	{
		// Registered under MediaStore.AUTHORITY, so the service's delete and insert reach this
		// provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		// Settings writes are refused at first, so the screen must send the user to grant them.
		allowSettingsWrite(false);
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.runUntil("the settings screen", () -> true);
		// The screen starts the system's write-settings page for a result.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// The grant is made before the result arrives, as if the user had allowed it on that page.
		allowSettingsWrite(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// The screen then asks for the second permission, writing to external storage.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is handed to the screen directly, with the request code it used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		// The default is set only after both grants, the copy and the insert.
		host.runUntil("the notification sound",
				() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
		// The copy lands in Notifications under the file name of the screen's first track.
		assertTrue(new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"silence_1.wav").isFile());
	}

	@Test
	public void rowMenuShowsTheTrackInfo() throws Exception
	{
		rowMenu(1, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals(rows.get(1), text(info, R.id.title_text));
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
		// The artist row is hidden, since the track shows no artist.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void rowMenuShowsALiveStreamsSongAndListenersAgainAfterARotation() throws Exception
	{
		// The page's line gives, in TrackInfo's constructor order, 12 current listeners, status 1,
		// a peak of 30, a maximum of 100, 9 unique listeners, a bitrate of 128 and the song Song.
		stream("<html><body>12,1,30,100,9,128,Song</body></html>");
		rowMenu(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		// The title shows the track's name, an empty line, then the song.
		String title = "Radio" + System.lineSeparator() + System.lineSeparator() + "Song";
		assertEquals(title, text(info, R.id.title_text));
		String figures = text(info, R.id.shoutcast_text);
		// metadata_current_listeners takes the current and unique counts, 12 and 9.
		assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(figures, figures.contains(screen.getString(R.string.metadata_peak_listeners, 30)));

		host.controller.recreate();
		screen = host.screen();
		// The recreated screen shows the dialog again with the same title and figures.
		info = trackInfo();
		assertEquals(title, text(info, R.id.title_text));
		assertEquals(figures, text(info, R.id.shoutcast_text));
	}

	@Test
	public void aStreamWithoutAStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception
	{
		// The body has no line of figures, so there is nothing to show from the page.
		stream("<html><body>No status here</body></html>");
		// The dialog is opened twice, and the second time must reuse the first answer.
		for (int i = 0; i < 2; i++)
		{
			rowMenu(0, R.string.audio_context_menu_track_info);
			View info = trackInfo();
			assertEquals("Radio", text(info, R.id.title_text));
			assertEquals("On the air", text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog())
					.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.runUntil("the dialog's close", () -> !ShadowDialog.getLatestDialog().isShowing());
		}
		// Only one request in all: the first answer, even one without figures, is kept for the
		// second dialog.
		assertEquals(1, pageRequests.get());
	}

	@Test
	public void aBundledTrackThatCannotBeOpenedDropsTheProgressAndSaysSo() throws Exception
	{
		// missing.wav is not among the assets, so opening it for the lookup fails.
		showTrack("missing.wav", "Missing", "Not bundled", "file");
		rowMenu(0, R.string.audio_context_menu_track_info);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// The progress dialog is still the latest dialog but no longer showing, so the failure
		// closed it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cancellingTheProgressCancelsTheLookup() throws Exception
	{
		// A latch of count 1 holds the status page until the test opens it, keeping the lookup
		// running.
		pageHeld = new CountDownLatch(1);
		stream("<html><body>12,1,30,100,9,128,Song</body></html>");
		rowMenu(0, R.string.audio_context_menu_track_info);
		// The task is taken while the lookup is still waiting on the page.
		TrackInfoTask<?, ?> task = lookup();
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.runUntil("the cancel", () -> !progress.isShowing());
		// Cancelling the progress dialog must cancel the task as well.
		assertTrue(task.isCancelled());
		// Opening the latch lets the background work end, so the task can reach FINISHED.
		pageHeld.countDown();
		host.runUntil("the lookup's end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		// No info dialog followed, because a cancelled task hands nothing to its listener.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void rowMenuSharesTheTrack() throws Exception
	{
		rowMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, rows.get(1)), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rowMenuPlaysPausesStopsAndResetsTheTrack() throws Exception
	{
		rowMenu(1, R.string.audio_context_menu_play);
		assertTrue(player().isPlaying());
		assertEquals(rows.get(1), player().getCurrentItem().title);
		rowMenu(1, R.string.audio_context_menu_pause);
		assertTrue(player().isPaused());
		// Play after pause resumes row 1.
		rowMenu(1, R.string.audio_context_menu_play);
		assertTrue(player().isPlaying());
		// The seek takes the player to 30000 ms, and reset position should then bring it back
		// under a second.
		player().seekTo(30000);
		host.runUntil("the seek", () -> player().getCurrentPosition() >= 30000);
		rowMenu(1, R.string.audio_context_menu_reset_position);
		host.runUntil("the track's start", () -> player().getCurrentPosition() < 1000);
		rowMenu(1, R.string.audio_context_menu_stop);
		assertTrue(player().isStopped());
	}

	@Test
	public void rotationKeepsTheStateOfTheScreen() throws Exception
	{
		playRow(1);
		click(R.id.indicator_repeat);
		// The recreation must keep the rows, the track title, the one-track repeat icon and, since
		// row 1 is playing, the pause button.
		host.controller.recreate();
		screen = host.screen();
		host.runUntil("the app", () -> true);
		assertEquals(rows, host.awaitRows());
		assertEquals(rows.get(1), text(R.id.track_title));
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
