package com.mivorio.dev607411.app862272;

/**
 * Forwards track info to the activity and keeps the URL for some statuses.
 */
final class Audio438019_FileListener
implements MetadataTask.FileListener
{
	final Audio437211
	activity;
	
	final AudioItem
	item;
	
	Audio438019_FileListener(Audio437211 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
    	this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int status)
    {
    	// Only a URL with no status page is stored. Any other status is ignored.
    	switch (status)
    	{
    	case MetadataTask.ERROR_NOT_METADATA:
    	case MetadataTask.ERROR_NO_PAGE:
    		
    		this.activity.lastBadUrl 
    		= 	url;
    	}
    }
}
