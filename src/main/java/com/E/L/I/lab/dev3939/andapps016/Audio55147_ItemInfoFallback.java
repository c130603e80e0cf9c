/*
 * Runnable that closes dialog 3, clears the pending lookup and calls refreshTrackInfoDialog before
 * writing the owner's fields from the item alone. It then raises showingTrackInfo ahead of
 * showDialog(2), so the dialog's preparation sees the new values. Analytics tags this as the
 * descriptor-error path.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55147_ItemInfoFallback implements Runnable {
	Audio55147_ItemInfoFallback(final Audio55147 activity, final AudioItem item) {
		outer = activity; this.item = item; }

	final Audio55147 outer;
	final AudioItem item;

	/**
	 * Fallback when no metadata is available: only title and description come from the item, and
	 * every other field is blanked.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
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
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
