/*
 * Handles the outcome of one item's metadata fetch for an Audio437211 activity. Track info goes to
 * showTrackInfo together with the item captured at construction, while an error may store the
 * failing URL in the activity's lastBadUrl.
 */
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
   public final void onError(String url, int errorCode)
   {
      // Only a URL with no status page is kept on the activity. Any other error is dropped.
      switch (errorCode)
      {
         // Both codes fall through to the same assignment, so the URL from the latest such error
         // replaces any earlier one.
         case MetadataTask.ERROR_NOT_METADATA:
         case MetadataTask.ERROR_NO_PAGE:
            audio.lastBadUrl = url;
            break;
      }
   }
}
