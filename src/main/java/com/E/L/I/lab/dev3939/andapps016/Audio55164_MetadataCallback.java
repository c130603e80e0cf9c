/*
 * Receives one item's metadata result and shows it in the owner's Track Info dialog. Title and
 * description always come from the item; artist, album and year come from the metadata when there
 * is any. The fields are written before updateTrackInfoViews and refreshTrackInfoDialog are called
 * and before dialog 2 opens, so the dialog shows this item's values.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio55164_MetadataCallback implements MetadataCallback {
    final Audio55164 audio;
    final AudioItem item;

    Audio55164_MetadataCallback(Audio55164 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(Metadata metadata) {
        // Dialog 3 is removed before the Track Info dialog is shown.
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so no values from an earlier track remain.
        // Shoutcast is always cleared.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDialog();
        audio.showDialog(2); // Track Info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
