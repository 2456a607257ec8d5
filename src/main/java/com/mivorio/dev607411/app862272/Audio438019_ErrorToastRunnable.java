/*
 * Removes dialog 3 from the held activity, then shows a long toast with the
 * unable-to-get-track-info string on it.
 */
package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class Audio438019_ErrorToastRunnable
implements Runnable
{
	final Audio437211
	activity;
	
	Audio438019_ErrorToastRunnable(Audio437211 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		Toast.makeText(
				this.activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
