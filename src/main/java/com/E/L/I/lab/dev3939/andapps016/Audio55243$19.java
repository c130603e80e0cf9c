package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio55243$19 implements Runnable {
    private final Audio55243 audio;

    Audio55243$19(final Audio55243 audio) {
        this.audio = audio;
    }

    @Override
		public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; no track info dialog follows here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
