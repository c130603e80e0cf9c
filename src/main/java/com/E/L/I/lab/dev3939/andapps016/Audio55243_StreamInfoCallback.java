/*
 * Relays a stream lookup's outcome to the owner. A result goes, with the item bound at
 * construction, to showTrackInfo; an error at most records its URL in lastBadUrl.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55243_StreamInfoCallback implements TrackInfoCallbacks.ItemCallback {
    private final Audio55243 audio;
    private final AudioItem item;

    Audio55243_StreamInfoCallback(final Audio55243 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
                this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
		public final void onError(final String url, final int code) {
        // Only the codes -3 and -1 record the URL; any other value leaves lastBadUrl unchanged.
        if (code == -3 || code == -1) {
                this.audio.lastBadUrl = url;
        }
    }
}
