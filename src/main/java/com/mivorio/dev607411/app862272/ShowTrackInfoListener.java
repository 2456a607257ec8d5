/*
 * Callback that fills the owner's track info fields from the TrackDetails it receives, refreshes
 * the views, then prepares and shows dialog 2 after removing dialog 3 and the loading dialog.
 */
package com.mivorio.dev607411.app862272;

final class ShowTrackInfoListener implements TrackInfoListener {

	final Audio437211 owner;
	final AudioItem item;
	
	ShowTrackInfoListener(Audio437211 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails) {
		this.owner.removeDialog(3);
		this.owner.dismissLoadingDialog();
		this.owner.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year blank. Title and description always come from
		// the item.
		if (trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum = trackDetails.album;
			this.owner.trackInfoYear = trackDetails.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// The dialog is prepared only after the fields and views are updated.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
	
}
