package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class Audio437211$19 implements Runnable
{
   final Audio437211 audio;
   
   Audio437211$19(Audio437211 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
   }
}
