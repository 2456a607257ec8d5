/*
 * When run, removes dialog 3 from the Audio437211 activity and shows a long toast saying the track
 * information could not be got.
 */
package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class Audio437211_ErrorToastRunnable implements Runnable
{
   final Audio437211 audio;
   
   Audio437211_ErrorToastRunnable(Audio437211 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
