/*
 * Receives the metadata read for one item, null when nothing was read, and shows it in the owner's
 * dialog 2. Dialog 3 is closed and the pending lookup cleared first. Title and description then
 * come from the item, and artist, album and year from the metadata. updateTrackInfoViews,
 * showingTrackInfo and refreshTrackInfoDialog follow, and analytics records the metadata path.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55243_MetadataCallback implements MetadataCallback {
    private final Audio55243 audio;
    private final AudioItem item;

    Audio55243_MetadataCallback(final Audio55243 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
		public final void onMetadata(final Metadata metadata) {
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year rather than keeping the previous track's
        // values.
        if (metadata != null) {
                this.audio.trackInfoArtist = metadata.artist;
                this.audio.trackInfoAlbum = metadata.album;
                this.audio.trackInfoYear = metadata.year;
        } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
        }
        // Shoutcast is emptied on both branches, and the description always comes from the item.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.refreshTrackInfoDialog();
        // All track info fields are set before showDialog(2), so the dialog reads this item's
        // values.
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
