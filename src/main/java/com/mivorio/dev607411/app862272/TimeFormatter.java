/*
 * Turns a playback position in milliseconds into the minutes-and-seconds text of the player's time
 * labels.
 */
package com.mivorio.dev607411.app862272;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as "m:ss": 65000 gives "1:05", an hour and a half "90:00".
	 */
	public static String format(int millis)
	{
		// Integer division drops the part-second, so 65999 still gives 1:05. Minutes never roll
		// over into hours.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
