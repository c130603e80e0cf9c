/*
 * Groups the callback interfaces that track info lookups use to answer a screen.
 */
package com.E.L.I.lab.dev3939.andapps016;

/** What the track info lookups report to a screen. */
public final class TrackInfoCallbacks {

    private TrackInfoCallbacks() {
    }

    /** The answer about one live stream. */
    public interface ItemCallback {
        /** The stream's statistics, or TrackInfo.empty() when there are none. */
        void onTrackInfo(TrackInfo trackInfo);

        /**
         * The status page of the stream at url could not be had: -1 when it could not be read,
         * -3 when it was no status page, otherwise the server's HTTP status.
         */
        void onError(String url, int code);
    }
}
