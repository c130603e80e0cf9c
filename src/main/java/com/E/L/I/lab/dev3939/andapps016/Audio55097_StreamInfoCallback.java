package com.E.L.I.lab.dev3939.andapps016;

/**
 * Callback for a track info request on behalf of one item.
 */
final class Audio55097_StreamInfoCallback implements TrackInfoCallbacks.ItemCallback {
	Audio55097_StreamInfoCallback(final Audio55097 paramOuter_Audio, final AudioItem item) {
		outer = paramOuter_Audio; this.item = item;
	}

	final Audio55097 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String json, final int responseCode) {
		// Only codes -1 and -3 keep the error body; any other code is ignored.
		switch (responseCode) {
		case -1:
		case -3: outer.lastBadResponse = json;
		}	
	}
}
