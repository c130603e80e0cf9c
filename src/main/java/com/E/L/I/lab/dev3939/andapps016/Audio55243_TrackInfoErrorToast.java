/*
 * Runnable for a failed lookup. Dialog 3 is removed and a long toast reports the failure, while
 * the owner's fields and showingTrackInfo keep their values.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio55243_TrackInfoErrorToast implements Runnable {
    private final Audio55243 audio;

    Audio55243_TrackInfoErrorToast(final Audio55243 audio) {
        this.audio = audio;
    }

    @Override
		public final void run() {
        this.audio.removeDialog(3);
        // No track info dialog follows here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
