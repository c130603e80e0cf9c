/*
 * Receives the metadata read for one item, null when none was read, and turns it into the owner's
 * track info dialog. The ACT_GETTING_TRACK_INFO dialog is removed, the fields are filled from the
 * item and the metadata, and ACT_SHOWING_TRACK_INFO is shown.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55097_MetadataCallback implements MetadataCallback {
	Audio55097_MetadataCallback(final Audio55097 activity, final AudioItem item) {
		outer = activity; this.item = item; }

	final Audio55097 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(final Metadata metadata) {
		// Dismiss the progress dialog and clear earlier track info before the new values go in.
		outer.removeDialog(Audio55097.ACT_GETTING_TRACK_INFO);
		outer.hideTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// Null metadata empties artist, album and year so that an earlier track's values don't
		// stay. Shoutcast is emptied either way.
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
		outer.showDialog(Audio55097.ACT_SHOWING_TRACK_INFO);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
