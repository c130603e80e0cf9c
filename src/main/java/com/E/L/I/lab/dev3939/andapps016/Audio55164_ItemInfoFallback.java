/*
 * Runnable that opens dialog 2 for an item whose metadata couldn't be read. It first closes dialog
 * 3, clears the owner's pending lookup and calls refreshTrackInfoDialog. It then fills the fields
 * and calls updateTrackInfoViews, and it logs the analytics event only after the dialog is shown.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55164_ItemInfoFallback implements Runnable {
    final Audio55164 audio;
    final AudioItem item;

    Audio55164_ItemInfoFallback(Audio55164 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback after an AssetFileDescriptor error: only the title and description come from
        // the item, and the other fields are blanked.
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.refreshTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Fields and showingTrackInfo are set before the dialog is shown.
        audio.showDialog(2); // Track Info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
