/*
 * Runs an action right away and then every 500 ms on the main thread by having the posted Runnable
 * repost itself after each run. start() and stop() both clear any pending post first, so only one
 * chain of ticks is ever queued, and stop() ends it by removing the next post.
 */
package com.mivorio.dev607411.app862272;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread twice a second from start() until stop(); the screens use it
 * to blink the time while playback is paused.
 */
public final class Blinker
{
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public Blinker(final Runnable action)
	{
		tick =
				new Runnable()
				{
					@Override
					public void run()
					{
						action.run();
						// The repost comes after the action, so each gap is counted from the end
						// of the action's run.
						handler.postDelayed(this, INTERVAL_MILLIS);
					}
				};
	}

	public void start()
	{
		// A second start does not run the action twice as often.
		handler.removeCallbacks(tick);
		// post rather than a direct call runs the first tick on the main looper even when start()
		// is called from another thread.
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
