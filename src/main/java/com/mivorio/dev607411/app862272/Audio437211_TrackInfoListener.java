/*
 * Receives fetched TrackDetails for the item captured at construction. It copies them, with the
 * item's title and description, into the Audio437211 activity's track-info fields, then refreshes
 * the views and opens dialog 2.
 */
package com.mivorio.dev607411.app862272;

final class Audio437211_TrackInfoListener implements TrackInfoListener
{
   final Audio437211 audio;
   
   final AudioItem item;
   
   Audio437211_TrackInfoListener(Audio437211 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Replaces dialog 3 with dialog 2. A null result still opens it with artist, album and year
    * blank. The title and description always come from the item.
    */
   @Override
   public final void onTrackDetails(TrackDetails details)
   {
      audio.removeDialog(3);
      audio.dismissLoadingDialog();
      audio.trackInfoTitle = item.title;
      if (details != null)
      {
         audio.trackInfoArtist = details.artist;
         audio.trackInfoAlbum = details.album;
         audio.trackInfoYear = details.year;
      }
      else
      {
         // Empty strings on a null result keep an earlier track's artist, album and year from
         // showing.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // The stream field is cleared in both branches.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoViews();
      audio.showingTrackInfo = true;
      // prepareTrackInfoDialog runs only after every field and the showing flag are set, just
      // before showDialog(2).
      audio.prepareTrackInfoDialog();
      audio.showDialog(2);
   }
}
