package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class Audio437213$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast either way.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio437213$19(Audio437212 audio437212)
    {
        owner = audio437212;
    }

    final Audio437212 owner;
}
