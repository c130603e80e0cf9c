/*
 * Runnable for a lookup that cannot start. It changes none of the owner's track info fields or
 * flags, so values from an earlier lookup stay, and its toast uses the long duration.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of opening dialog 2.
 */
final class Audio54561_TrackInfoErrorToast implements Runnable {

    final Audio54561 owner;

    Audio54561_TrackInfoErrorToast(Audio54561 activity) {

        this.owner = activity ;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3) ;
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
    }

}
