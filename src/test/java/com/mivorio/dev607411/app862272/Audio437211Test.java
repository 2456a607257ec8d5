/*
 * Runs the shared audio-screen tests against Audio437211 and adds one restart case of its own. The
 * case holds back a track-info lookup so that it never runs. It sets the playlist manager's stored
 * status to LOADING and recreates the screen, then expects the unable-to-get-info toast. showTrack
 * gives the player a one-track list under the screen's playlist name, then stops and restarts the
 * screen so that it picks the list up.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Audio437211, whose playlist is built at once from its track arrays.
 */
public class Audio437211Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio437211.class;
	}

	/** The player holds another form of the screen's list: the screen takes it when it comes back. */
	@Override
	void showTrack(String uri, String title, String description, String type) throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
		// The new list carries the name of the player's current list.
		builder.name = player().getPlaylist().name;
		player().setPlaylist(builder.addTracks(new String[] { uri }, new String[] { title },
				new String[] { description }, new String[] { type }).build());
		// A full pause, stop, restart and resume cycle makes the screen read the player's list
		// again, and awaitRows then shows just the one title.
		host.controller.pause().stop().restart().resume();
		rows = host.awaitRows();
		assertEquals(List.of(title), rows);
	}

	@Test
	public void aBundledTracksLookupUnderWayAsTheScreenComesBackWhileItsListLoadsEndsInAMessage() throws Exception
	{
		// The executor drops every task, so the lookup started from the row menu never runs and is
		// still pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		rowMenu(1, R.string.audio_context_menu_track_info);
		// The manager's preferences are written directly, STATUS set to LOADING by enum name and
		// committed at once, so the recreated screen sees a list that is still loading.
		screen.getSharedPreferences("com.mivorio.dev607411.app862272.Audio437211.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		// The screen is recreated while the lookup is still pending and the stored status still
		// reads LOADING.
		host.controller.recreate();
		// After the recreation the host holds a new activity, so the field is fetched again.
		screen = host.screen();
		host.runUntil("the app", () -> true);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Override
	TrackInfoTask<?, ?> lookup()
	{
		// Audio437211 keeps its running lookup in infoTask, which the shared cancel test reads.
		return ((Audio437211)screen).infoTask;
	}
}
