/*
 * Runnable that shows the track info dialog without metadata. It removes the
 * ACT_GETTING_TRACK_INFO dialog, clears the pending lookup and calls refreshTrackInfoDialog before
 * writing any field. It then raises showingTrackInfo and shows ACT_SHOWING_TRACK_INFO, and its
 * analytics label records the descriptor-error path.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55097_ItemInfoFallback implements Runnable {
	Audio55097_ItemInfoFallback(final Audio55097 activity, final AudioItem item) {
		outer = activity; this.item = item; }

	final Audio55097 outer;
	final AudioItem item;

	/**
	 * Fallback when no metadata is available: only title and description come from the item, and
	 * every other field is blanked.
	 */
	@Override
	public final void run() {
		outer.removeDialog(Audio55097.ACT_GETTING_TRACK_INFO);
		outer.hideTrackInfoLoading();
		outer.refreshTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio55097.ACT_SHOWING_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
