/*
 * Reads playback settings from the private "PodcastPreferences" store.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type chosen in the settings; streaming is the only kind there is. */
    public static PlayerType getPlayerType(Context context) {
        // A missing value falls back to STREAM; a stored name that is not a PlayerType constant
        // makes valueOf throw.
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
