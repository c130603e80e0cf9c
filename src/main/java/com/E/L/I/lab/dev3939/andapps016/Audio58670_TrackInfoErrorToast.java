/*
 * Runnable that closes dialog 3 in Audio58670 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.widget.Toast;

final class Audio58670_TrackInfoErrorToast
  implements Runnable
{
  final Audio58670 outer;

  Audio58670_TrackInfoErrorToast(Audio58670 activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
