package com.mivorio.dev607411.app862272;

/**
 * Fills the same fields as the track info listener when no track details exist.
 */
final class Audio438019_PlainInfoRunnable
implements Runnable
{
	final Audio438019
	activity;
	
	final AudioItem
	item;
	
	Audio438019_PlainInfoRunnable(Audio438019 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		Audio438019.access$5300(this.activity);

		Audio438019.access$5500(this.activity);

		// Only the item's own title and uri are known ...

		this.activity.title 
		= 	this.item.title;

		this.activity.artist 
		= 	"";

		this.activity.album 
		= 	"";

		this.activity.genre 
		= 	"";

		this.activity.lyrics 
		= 	"";

		this.activity.uri 
		= 	this.item.uri;

		Audio438019.access$5100(this.activity);

		this.activity.infoReady 
		= 	true;

		this.activity.showDialog(2);
	}
}
