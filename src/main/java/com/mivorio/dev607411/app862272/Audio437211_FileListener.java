package com.mivorio.dev607411.app862272;

final class Audio437211_FileListener implements MetadataTask.FileListener
{
   final Audio437211 audio;
   
   final AudioItem item;
   
   Audio437211_FileListener(Audio437211 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      audio.showTrackInfo(item, trackInfo);
   }

   @Override
   public final void onError(String html, int errorCode)
   {
      // Only codes -1 and -3 store the returned HTML on the activity. Any other error is dropped.
      switch (errorCode)
      {
         case -3:
         case -1:
            audio.lastBadHtml = html;
            break;
      }
   }
}
