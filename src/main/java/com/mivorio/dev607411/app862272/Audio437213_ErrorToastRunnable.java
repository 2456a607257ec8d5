/*
 * When run, removes dialog 3 from the owning Audio437212 activity and shows a long toast saying
 * the track information could not be got.
 */
package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class Audio437213_ErrorToastRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio437213_ErrorToastRunnable(Audio437212 activity)
    {
        owner = activity;
    }

    final Audio437212 owner;
}
