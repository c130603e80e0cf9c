package com.E.L.I.lab.dev3939.andapps016;

/**
 * Receives stream metadata for one audio item and passes it to the owning activity.
 */
final class Audio54561$16 implements TrackInfoCallbacks.ItemCallback {

    final Audio54561 owner;
    final AudioItem audioItem ;

    Audio54561$16(Audio54561 activity, AudioItem item) {
        this.owner = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this.owner.showTrackInfo(this.audioItem, metadata) ;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. All other errors are dropped
        // silently.
        if ((code == -3)
                        || (code == -1))
            this.owner.lastBadHtml = message ;
    }
}
