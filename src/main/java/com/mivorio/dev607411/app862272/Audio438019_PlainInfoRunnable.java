/*
 * Fills the held activity's track info fields from just the item's title and description, then
 * swaps dialog 3 and the loading dialog for dialog 2, marking info as showing.
 */
package com.mivorio.dev607411.app862272;

final class Audio438019_PlainInfoRunnable
implements Runnable
{
	final Audio437211
	activity;
	
	final AudioItem
	item;
	
	Audio438019_PlainInfoRunnable(Audio437211 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		this.activity.dismissLoadingDialog();

		this.activity.prepareTrackInfoDialog();

		// Only the item's own title and description are known ...

		this.activity.trackInfoTitle 
		= 	this.item.title;

		// Blanking artist, album, year and stream fields overwrites whatever an earlier track left
		// in them.
		this.activity.trackInfoArtist 
		= 	"";

		this.activity.trackInfoAlbum 
		= 	"";

		this.activity.trackInfoYear 
		= 	"";

		this.activity.trackInfoShoutcast 
		= 	"";

		this.activity.trackInfoDescription 
		= 	this.item.description;

		this.activity.refreshTrackInfoViews();

		this.activity.showingTrackInfo 
		= 	true;

		this.activity.showDialog(2);
	}
}
