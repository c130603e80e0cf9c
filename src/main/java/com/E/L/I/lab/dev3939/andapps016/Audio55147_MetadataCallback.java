/*
 * Turns one item's metadata read into the owner's track info dialog. Dialog 3 goes first, the six
 * fields are written, and then updateTrackInfoViews, showingTrackInfo, refreshTrackInfoDialog and
 * showDialog(2) follow in that order.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55147_MetadataCallback implements MetadataCallback {
	Audio55147_MetadataCallback(final Audio55147 activity, final AudioItem item) {
		outer = activity; this.item = item; }

	final Audio55147 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(final Metadata metadata) {
		// Dismiss dialog 3 and clear earlier track info before the new values go in.
		outer.removeDialog(3);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null result empties artist, album and year instead of keeping the previous track's
		// values. Shoutcast is emptied on both branches.
		if (metadata != null) {
			outer.trackInfoArtist      = metadata.artist;
			outer.trackInfoAlbum       = metadata.album;
			outer.trackInfoYear        = metadata.year;
		} else {
			outer.trackInfoArtist      ="";
			outer.trackInfoAlbum       ="";
			outer.trackInfoYear        ="";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Fields must be set first, because the views are prepared from them.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoDialog();
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
