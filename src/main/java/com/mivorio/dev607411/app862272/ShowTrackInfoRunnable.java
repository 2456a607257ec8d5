package com.mivorio.dev607411.app862272;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio438016 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio438016 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.dismissLoadingDialog();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
}
