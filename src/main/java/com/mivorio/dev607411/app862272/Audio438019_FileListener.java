package com.mivorio.dev607411.app862272;

/**
 * Forwards track info to the activity and keeps error messages for some statuses.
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
    public final void onError(String displayMessage, int status)
    {
    	// Only statuses -3 and -1 store the message. Any other status is ignored.
    	switch (status)
    	{
    	case -3:
    	case -1:
    		
    		this.activity.lastBadHtml 
    		= 	displayMessage;
    	}
    }
}
