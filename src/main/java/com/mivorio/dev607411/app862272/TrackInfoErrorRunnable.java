/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev607411.app862272;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio437211 owner;
	
	TrackInfoErrorRunnable(Audio437211 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
}
