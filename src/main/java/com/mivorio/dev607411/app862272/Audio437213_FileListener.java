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
    public final void onError(String html, int code)
    {
        // Only error codes -3 and -1 keep the returned HTML on the owner; any other code is
        // dropped.
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    Audio437213_FileListener(Audio437212 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final AudioItem item;
    final Audio437212 owner;
}
