/*
 * Finds the app's launcher activities through the package manager and launches each one in a
 * ScreenHost. It waits until the recycler shows rows, then prints the toolbar title and the row
 * titles. Each host is closed before the next screen starts, so no services or cached state carry
 * over.
 */
package com.mivorio.dev607411.app862272;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts each launcher screen as Android starts it and prints what it shows: its title and its
 * playlist's rows. README: mvn -B -ntp test -Dtest=LauncherScreensTest
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreensTest
{
	@Test
	public void eachLauncherScreenShowsItsPlaylist() throws Exception
	{
		List<ComponentName> screens = ScreenHost.launcherScreens();
		// Exactly two launcher entries are expected, so adding or removing a launcher activity
		// changes this count.
		assertEquals(2, screens.size());
		for (ComponentName screen : screens)
		{
			ScreenHost host = new ScreenHost(screen);
			List<String> rows = host.awaitRows();
			String title = ((Toolbar)host.screen().findViewById(R.id.toolbar)).getTitle().toString();
			System.out.println(screen.getShortClassName() + ": \"" + title + "\"");
			for (String row : rows)
			{
				System.out.println("    " + row);
			}
			assertFalse(rows.isEmpty());
			host.close();
		}
	}
}
