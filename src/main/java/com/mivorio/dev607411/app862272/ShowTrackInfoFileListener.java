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
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 store the message in owner.lastBadHtml. Other codes are ignored.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.owner.lastBadHtml = errorMessage;
	}

}
