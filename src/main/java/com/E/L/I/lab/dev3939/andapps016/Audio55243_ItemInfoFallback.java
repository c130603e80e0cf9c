/*
 * Runnable that shows dialog 2 for an item without metadata. Dialog 3 is closed, the pending
 * lookup is cleared and refreshTrackInfoDialog is called before any field is written.
 * showingTrackInfo is raised only after all fields and updateTrackInfoViews, just before
 * showDialog(2). The analytics label marks the descriptor-error path.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55243_ItemInfoFallback implements Runnable {
    private final Audio55243 audio;
    private final AudioItem item;

    Audio55243_ItemInfoFallback(final Audio55243 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
		public final void run() {
        // Fallback path without metadata: only title and description come from the item, and the
        // other fields are cleared so nothing from an earlier track shows.
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoLoading();
        this.audio.refreshTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
