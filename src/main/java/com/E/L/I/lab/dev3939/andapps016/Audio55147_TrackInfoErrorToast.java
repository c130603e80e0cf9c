/*
 * Runnable for a failed lookup. The owner's track info fields and showingTrackInfo keep whatever
 * values they had, and the toast uses the long duration.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio55147_TrackInfoErrorToast implements Runnable {
	Audio55147_TrackInfoErrorToast(final Audio55147 activity) {
		outer = activity; }

	final Audio55147 outer;

	/**
	 * Failure path: drops dialog 3 and shows a toast instead of track info.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
