/*
 * When run, fills the owning Audio437212 activity's track-info fields from the captured item alone
 * and refreshes the views. It then replaces dialog 3 and the loading dialog with dialog 2.
 */
package com.mivorio.dev607411.app862272;

/**
 * Runnable that shows dialog 2 with only the item's title and description.
 */
final class Audio437212_PlainInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissLoadingDialog();
        // prepareTrackInfoDialog runs here before the fields change, whereas
        // Audio437212_TrackInfoListener calls it after refreshTrackInfoViews and after setting the
        // flag.
        owner.prepareTrackInfoDialog();
        // Artist, album, year and stream fields are cleared, as when the details listener receives
        // null.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        // Set before showDialog(2), as in the details listener.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio437212_PlainInfoRunnable(Audio437212 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final AudioItem item;
    final Audio437212 owner;
}
