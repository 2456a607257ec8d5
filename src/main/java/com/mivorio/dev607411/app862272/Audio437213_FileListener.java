/*
 * Passes a finished metadata fetch to its owning Audio437212 activity. Track info reaches
 * showTrackInfo together with the captured item. An error with one of the two listed codes stores
 * its URL in lastBadUrl, replacing any earlier one.
 */
package com.mivorio.dev607411.app862272;

/**
 * Listener for one item's metadata fetch; the item is captured at construction so the result stays
 * tied to it.
 */
final class Audio437213_FileListener
    implements MetadataTask.FileListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only a URL with no status page is kept on the owner; any other code is dropped.
        if(code == MetadataTask.ERROR_NOT_METADATA || code == MetadataTask.ERROR_NO_PAGE)
            owner.lastBadUrl = url;
    }

    Audio437213_FileListener(Audio437212 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final AudioItem item;
    final Audio437212 owner;
}
