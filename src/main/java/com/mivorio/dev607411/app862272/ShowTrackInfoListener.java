package com.mivorio.dev607411.app862272;

final class ShowTrackInfoListener implements TrackInfoListener {

	final Audio438016 owner;
	final AudioItem item;
	
	ShowTrackInfoListener(Audio438016 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails trackDetails) {
		this.owner.removeDialog(3);
		this.owner.dismissLoadingDialog();
		this.owner.trackTitle = this.item.title;
		if (trackDetails != null) {
			this.owner.trackArtist = trackDetails.artist;
			this.owner.trackAlbum = trackDetails.album;
			this.owner.trackYear = trackDetails.year;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
	
}
