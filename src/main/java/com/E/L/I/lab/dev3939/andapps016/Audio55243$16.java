package com.E.L.I.lab.dev3939.andapps016;

final class Audio55243$16 implements TrackInfoCallbacks.ItemCallback {
    private final Audio55243 audio;
    private final AudioItem item;

    Audio55243$16(final Audio55243 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
                this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
		public final void onError(final String filePath, final int item) {
        // Only the codes -3 and -1 record the path; any other value leaves lastBadHtml unchanged.
        if (item == -3 || item == -1) {
                this.audio.lastBadHtml = filePath;
        }
    }
}
