/*
 * Receives the details fetched for the item captured at construction and fills the owning
 * Audio437212 activity's track-info fields. The title and description come from the item, the
 * artist, album and year from the details, and the stream field is always blank. It then refreshes
 * the views, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev607411.app862272;

/**
 * Fills the owner's track-info fields from fetched details and then shows dialog 2.
 */
final class Audio437213_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Dialog 3 and the loading dialog are closed before any field changes, so both are gone
        // whether or not details arrived.
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        owner.trackInfoTitle = item.title;
        // With no details, artist, album and year are reset to empty strings so values from an
        // earlier track never show.
        if(details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The stream field is blank in both branches; only the item and the details feed this
        // dialog.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // Set before showDialog(2), so the flag is already true while that dialog is being
        // created.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio437213_TrackInfoListener(Audio437212 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final AudioItem item;
    final Audio437212 owner;
}
