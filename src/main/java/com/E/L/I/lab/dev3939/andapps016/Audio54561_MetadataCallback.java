/*
 * Called with the result of a metadata read for one item; the result is null when nothing was
 * read. It closes dialog 3 and clears the owner's pending lookup first, then writes all six track
 * info fields. updateTrackInfoViews, showingTrackInfo and refreshTrackInfoDialog follow, in that
 * order, before showDialog(2), and an analytics event records the metadata path.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Fills the track info fields for one item from its media metadata and opens dialog 2.
 */
final class Audio54561_MetadataCallback implements MetadataCallback {

    final Audio54561 owner;
    final AudioItem audioItem ;

    Audio54561_MetadataCallback(Audio54561 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(Metadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3) ;
        this.owner.hideTrackInfoLoading();
        // Title and description always come from the audio item. Only artist, album and year come
        // from the metadata.
        this.owner.trackInfoTitle = this.audioItem.title ;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist ;
            this.owner.trackInfoAlbum = trackInfo.album ;
            this.owner.trackInfoYear = trackInfo.year ;
        } else {
            // A null result clears these fields so values from a previously shown track don't
            // linger.
            this.owner.trackInfoArtist = "" ;
            this.owner.trackInfoAlbum = "" ;
            this.owner.trackInfoYear = "" ;
        }
        this.owner.trackInfoShoutcast = "" ;
        this.owner.trackInfoDescription = this.audioItem.description ;
        // The fields are written before updateTrackInfoViews and showDialog(2), so both see this
        // item's values. Shoutcast is emptied on both branches. Unlike the fallback runnable, this
        // one calls refreshTrackInfoDialog after the fields are set.
        this.owner.updateTrackInfoViews() ;
        this.owner.showingTrackInfo = true ;
        this.owner.refreshTrackInfoDialog() ;
        this.owner.showDialog(2) ;
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
