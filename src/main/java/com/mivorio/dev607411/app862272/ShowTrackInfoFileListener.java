package com.mivorio.dev607411.app862272;

final class ShowTrackInfoFileListener implements MetadataTask.FileListener {

	final Audio437211 owner;
	final AudioItem item;
	
	ShowTrackInfoFileListener(Audio437211 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only a URL with no status page is stored in owner.lastBadUrl. Other codes are ignored.
		if (errorCode != MetadataTask.ERROR_NOT_METADATA && errorCode != MetadataTask.ERROR_NO_PAGE) {
			return;
		}
		this.owner.lastBadUrl = url;
	}

}
