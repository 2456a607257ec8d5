/*
 * Holds an activity and one item, and when run replaces dialog 3 with dialog 2, which shows that
 * item through the activity's track-info fields.
 */
package com.mivorio.dev607411.app862272;

final class Audio437211_PlainInfoRunnable implements Runnable
{
   final Audio437211 audio;
   
   final AudioItem item;
   
   Audio437211_PlainInfoRunnable(Audio437211 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Opens dialog 2 from the item alone: only the title and description are filled, and every
    * other field is blank.
    */
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.dismissLoadingDialog();
      // Here prepareTrackInfoDialog runs before the fields are set, while
      // Audio437211_TrackInfoListener calls it after refreshTrackInfoViews.
      audio.prepareTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      // The flag is set before showDialog(2), so it is already true when that dialog opens.
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
