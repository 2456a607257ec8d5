/*
 * Shows the track info dialog with only the item's title and description, blanking the other
 * fields, after removing dialog 3 and the loading dialog.
 */
package com.mivorio.dev607411.app862272;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio437211 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio437211 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.dismissLoadingDialog();
		// Unlike ShowTrackInfoListener, this prepares the dialog before setting the fields.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
}
