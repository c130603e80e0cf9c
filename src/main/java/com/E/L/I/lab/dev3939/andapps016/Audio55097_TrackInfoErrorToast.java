/*
 * Runnable used when track info can't be looked up. It leaves the owner's fields and
 * showingTrackInfo unchanged and reports the failure with a long toast.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio55097_TrackInfoErrorToast implements Runnable {
	Audio55097_TrackInfoErrorToast(final Audio55097 activity) {
		outer = activity; }

	final Audio55097 outer;

	/**
	 * Failure path: drops the progress dialog and shows a toast instead of track info.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio55097.ACT_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
