/*
 * Relays a stream lookup to the owner. Results go to showTrackInfo with the item given at
 * construction; errors can only set lastBadUrl.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Callback for a track info request on behalf of one item.
 */
final class Audio55147_StreamInfoCallback implements TrackInfoCallbacks.ItemCallback {
	Audio55147_StreamInfoCallback(final Audio55147 activity, final AudioItem item) {
		outer = activity; this.item = item;
	}

	final Audio55147 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int responseCode) {
		// Only codes -1 and -3 keep the address; any other code is ignored.
		switch (responseCode) {
		// -1 falls through into the -3 case.
		case -1:
		case -3: outer.lastBadUrl = url;
		}	
	}
}
