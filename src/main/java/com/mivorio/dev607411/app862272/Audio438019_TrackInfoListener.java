package com.mivorio.dev607411.app862272;

final class Audio438019_TrackInfoListener
implements TrackInfoListener
{
	final Audio438019
	activity;
	
	final AudioItem
	item;

	Audio438019_TrackInfoListener(Audio438019 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
		this.activity.removeDialog(3);
		Audio438019.access$5300(this.activity);

		this.activity.title 
		= 	this.item.title;

		// Without track details, artist, album and genre are blank. Lyrics are always blank.
		if (trackDetails != null)
		{
			this.activity.artist 
			= 	trackDetails.artist;

			this.activity.album 
			= 	trackDetails.album;

			this.activity.genre 
			= 	trackDetails.genre;
		}
		else
		{
			this.activity.artist 
			= 	"";

			this.activity.album 
			= 	"";

			this.activity.genre 
			= 	"";
		}

		this.activity.lyrics
		= 	"";

		this.activity.uri 
		= 	this.item.uri;

		Audio438019.access$5100(this.activity);

		// infoReady is set only after every field is filled, and before dialog 2 is shown.
		this.activity.infoReady 
		= 	true;

		Audio438019.access$5500(this.activity);

		// Show the info ...

		this.activity.showDialog(2);
    }
}
