/*
 * Runnable that reports a failed lookup with a long toast. It leaves the owner's track info fields
 * and showingTrackInfo unchanged.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio55164_TrackInfoErrorToast implements Runnable {
    final Audio55164 audio;

    Audio55164_TrackInfoErrorToast(Audio55164 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Used when no track info can be shown at all: dialog 3 is closed and a toast shown
        // instead.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
