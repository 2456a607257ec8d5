package com.mivorio.dev607411.app862272;

final class Audio438019_TrackInfoListener
implements TrackInfoListener
{
	final Audio437211
	activity;
	
	final AudioItem
	item;

	Audio438019_TrackInfoListener(Audio437211 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
		this.activity.removeDialog(3);
		this.activity.dismissLoadingDialog();

		this.activity.trackInfoTitle 
		= 	this.item.title;

		// Without track details, artist, album and year are blank. The stream figures are always blank.
		if (trackDetails != null)
		{
			this.activity.trackInfoArtist 
			= 	trackDetails.artist;

			this.activity.trackInfoAlbum 
			= 	trackDetails.album;

			this.activity.trackInfoYear 
			= 	trackDetails.year;
		}
		else
		{
			this.activity.trackInfoArtist 
			= 	"";

			this.activity.trackInfoAlbum 
			= 	"";

			this.activity.trackInfoYear 
			= 	"";
		}

		this.activity.trackInfoShoutcast
		= 	"";

		this.activity.trackInfoDescription 
		= 	this.item.description;

		this.activity.refreshTrackInfoViews();

		// showingTrackInfo is set only after every field is filled, and before dialog 2 is shown.
		this.activity.showingTrackInfo 
		= 	true;

		this.activity.prepareTrackInfoDialog();

		// Show the info ...

		this.activity.showDialog(2);
    }
}
