/*
 * Closes dialog 3 and clears the owner's pending lookup, then calls refreshTrackInfoDialog before
 * any field is written. Artist, album, year and shoutcast are set to empty strings.
 * showingTrackInfo is raised after updateTrackInfoViews and before showDialog(2), so the dialog's
 * preparation sees the new values. The analytics label marks this as the descriptor-error path.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Fallback when the track's metadata cannot be read. Dialog 2 still opens, but only with the
 * item's title and description.
 */
final class Audio54561_ItemInfoFallback implements Runnable {

    final Audio54561 owner;
    final AudioItem audioItem ;

    Audio54561_ItemInfoFallback(Audio54561 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3) ;
        this.owner.hideTrackInfoLoading();
        this.owner.refreshTrackInfoDialog();
        this.owner.trackInfoTitle = audioItem.title ;
        this.owner.trackInfoArtist = "" ;
        this.owner.trackInfoAlbum = "" ;
        this.owner.trackInfoYear = "" ;
        this.owner.trackInfoShoutcast = "" ;
        this.owner.trackInfoDescription = audioItem.description ;
        this.owner.updateTrackInfoViews() ;
        this.owner.showingTrackInfo = true ;
        this.owner.showDialog(2) ;
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
