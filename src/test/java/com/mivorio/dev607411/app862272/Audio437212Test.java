/*
 * Runs the shared audio-screen tests against Audio437212 and adds its own. They cover the playlist
 * manager's load, expand and save cycle, a start before any list has arrived, the refresh spinner,
 * and downloads from the row menu. showTrack writes a one-track list to the manager's saved file
 * and restarts the screen. webTrack serves a track from a local HTTP server, and a latch can hold
 * back the second half of the body, so a download can be caught midway.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Audio437212, whose playlist is expandable: its manager loads, expands and saves it; and a saved
 * list may hold tracks on the web, which the row menu downloads.
 */
public class Audio437212Test extends AudioScreenTest
{
	/**
	 * The file name under which showTrack saves the list. The next start's LOAD then finds that
	 * list.
	 */
	private static final String FILE = "Audio437212_playlist.json";

	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio437212.class;
	}

	/** What the screen asked of its playlist manager, in order. */
	private List<String> managerActions()
	{
		List<String> actions = new ArrayList<>();
		// Only intents whose component is the manager class count, in the order the host received
		// them.
		for (Intent intent : host.delivered)
		{
			if (intent.getComponent().getClassName().equals(Audio437212_PlaylistManager.class.getName()))
			{
				// Only the part of the action after its last dot is kept, so an action ending in
				// .LOAD is recorded as LOAD.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
	}

	@Test
	public void showsItsPlaylistThroughItsManagerAndLoadsItOnTheNextStart() throws Exception
	{
		// Nothing was saved: NOT_LOADED, so the screen has the list expanded (the M3U entry gives
		// way to its two tracks) and saved.
		assertEquals(List.of("LOAD", "EXPAND"), managerActions());
		assertEquals(List.of("Silence 1", "Silence 2", "Silence 3", "Silence 4"), rows);
		// Once expanded, the list has been saved, so the manager's stored status reads SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio437212_PlaylistManager.getStatus(screen));

		close();
		start();
		// The second start finds the saved list: LOAD comes first and no EXPAND follows, yet the
		// same four tracks appear.
		assertEquals("LOAD", managerActions().get(0));
		assertFalse(managerActions().contains("EXPAND"));
		assertEquals(List.of("Silence 1", "Silence 2", "Silence 3", "Silence 4"), rows);
	}

	@Test
	public void withNoPlaylistYetTheButtonsSaySo() throws Exception
	{
		close();
		// The manager has not answered yet, so the screen holds no playlist.
		host = new ScreenHost(new ComponentName(screen, Audio437212.class));
		// The click is handled, so performClick returns true, yet with no playlist the screen only
		// shows the error toast.
		assertTrue(host.screen().findViewById(R.id.next).performClick());
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsTheSpinnerWhileTheManagerExpandsTheList() throws Exception
	{
		Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
		MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
		// performIdentifierAction runs the screen's menu handler the way a tap on the refresh item
		// would.
		toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
		// The expanded action view is the spinner, which should stay up until the manager has
		// finished.
		assertTrue(refresh.isActionViewExpanded());
		host.runUntil("the expanded list", () -> !refresh.isActionViewExpanded());
		// The refresh adds a second EXPAND after the one from the first start.
		assertEquals(List.of("LOAD", "EXPAND", "EXPAND"), managerActions());
	}

	/** Saves a list of one track on a server of the test's own, and starts the screen on it. */
	private String webTrack(String path, CountDownLatch release) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the uri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets a held response wait without blocking the server's other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The response declares 2000 bytes but sends only 1000 before the latch, so the client
			// sees a download still in progress until release opens.
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[1000]);
				out.flush();
				// Waits for the latch for at most ten seconds, then sends the second thousand
				// bytes anyway.
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[1000]);
			}
			catch (InterruptedException e)
			{
				// An interrupt skips the second write, and the flag is set again for the server's
				// thread.
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		showTrack(uri, "Web track", "On a server", "file");
		return uri;
	}

	/** Saves the screen's list with the one track, and starts the screen on it. */
	@Override
	void showTrack(String uri, String title, String description, String type) throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		builder.name = "Audio437212/playlist_862272_607411_437212";
		Playlist list = builder.addTracks(new String[] { uri }, new String[] { title },
				new String[] { description }, new String[] { type }).build();
		// The file is written before the restart, so the manager's LOAD on the next start finds
		// this one-track list and no EXPAND replaces it.
		new Playlist.PlaylistLoader(list).save(screen, FILE);
		close();
		start();
		// The restarted screen must show just this one title, which confirms it took the saved
		// list.
		assertEquals(List.of(title), rows);
	}

	@Override
	TrackInfoTask<?, ?> lookup()
	{
		// Audio437212 keeps its running lookup in loadTask, which the shared cancel test reads.
		return ((Audio437212)screen).loadTask;
	}

	@Test
	public void rowMenuDownloadsAndDeletesTheTrack() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		// The latch is opened before any request, so the server sends all 2000 bytes without
		// pausing.
		release.countDown();
		String uri = webTrack("/track.mp3", release);
		AudioCacheService cache = host.service(AudioCacheService.class);
		rowMenu(0, R.string.audio_context_menu_download);
		// The test treats pinned as finished: the file's full 2000 bytes are checked right
		// afterwards.
		host.runUntil("the download", () -> cache.getItem(uri).pinned);
		File file = new File(cache.getCachedPath(uri));
		assertEquals(2000, file.length());

		// Deleting the download should remove the cached file and unpin the entry.
		rowMenu(0, R.string.audio_context_menu_delete_download);
		host.runUntil("the deletion", () -> !file.exists());
		assertFalse(cache.getItem(uri).pinned);
	}

	@Test
	public void aDownloadWhoseFileIsGoneIsUnpinnedWhenTheScreenComesBack() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		release.countDown();
		String uri = webTrack("/track.mp3", release);
		AudioCacheService cache = host.service(AudioCacheService.class);
		rowMenu(0, R.string.audio_context_menu_download);
		host.runUntil("the download", () -> cache.getItem(uri).pinned);
		// The file is removed while the screen is stopped, so on resume the cache entry is still
		// pinned but its file is gone.
		host.controller.pause().stop();
		assertTrue(new File(cache.getCachedPath(uri)).delete());
		host.controller.restart().resume();
		// On its way back the screen must notice the missing file and unpin the entry.
		host.runUntil("the cache check", () -> !cache.getItem(uri).pinned);
	}

	@Test
	public void rowMenuDownloadsAndPlaysTheTrack() throws Exception
	{
		CountDownLatch release = new CountDownLatch(1);
		release.countDown();
		String uri = webTrack("/track.mp3", release);
		// Download-and-play should play the track once it is pinned.
		rowMenu(0, R.string.audio_context_menu_download_and_play);
		host.runUntil("playing", () -> player().isPlaying());
		assertEquals(uri, player().getCurrentItem().uri);
		assertTrue(host.service(AudioCacheService.class).getItem(uri).pinned);
		// From the downloaded copy, not from the network.
		assertFalse(player().isStreaming());
	}

	@Test
	public void rowMenuCancelsADownload() throws Exception
	{
		// The latch is not opened here, so the server holds back the second half and the download
		// stays in DOWNLOADING.
		CountDownLatch release = new CountDownLatch(1);
		String uri = webTrack("/slow.mp3", release);
		AudioCacheService cache = host.service(AudioCacheService.class);
		rowMenu(0, R.string.audio_context_menu_download);
		host.runUntil("the download", () -> cache.getItem(uri).state == CacheItem.DownloadState.DOWNLOADING);
		// The cancel is chosen while the server is still holding the body.
		rowMenu(0, R.string.audio_context_menu_cancel_download);
		// The latch is opened only after the cancel, so the held handler ends at once instead of
		// waiting out its ten seconds.
		release.countDown();
		host.runUntil("the cancel", () -> cache.getItem(uri).state == CacheItem.DownloadState.CANCELLED);
		// A cancelled download is left unpinned.
		assertFalse(cache.getItem(uri).pinned);
	}
}
