package com.E.L.I.lab.dev3939.andapps016;

final class Audio55243$17 implements MetadataCallback {
    private final Audio55243 audio;
    private final AudioItem item;

    Audio55243$17(final Audio55243 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
		public final void onMetadata(final Metadata trackInfo) {
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoLoading();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year rather than keeping the previous track's
        // values.
        if (trackInfo != null) {
                this.audio.trackInfoArtist = trackInfo.artist;
                this.audio.trackInfoAlbum = trackInfo.album;
                this.audio.trackInfoYear = trackInfo.year;
        } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
        }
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
