/*
 * Relays a stream lookup to the owner. A result goes straight to showTrackInfo together with the
 * item given at construction. An error does nothing beyond possibly updating the owner's
 * lastBadUrl.
 */
package com.E.L.I.lab.dev3939.andapps016;

/**
 * Receives stream metadata for one audio item and passes it to the owning activity.
 */
final class Audio54561_StreamInfoCallback implements TrackInfoCallbacks.ItemCallback {

    final Audio54561 owner;
    final AudioItem audioItem ;

    Audio54561_StreamInfoCallback(Audio54561 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.audioItem, trackInfo) ;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadUrl. All other errors are dropped
        // silently.
        if ((code == -3)
                        || (code == -1))
            this.owner.lastBadUrl = url ;
    }
}
