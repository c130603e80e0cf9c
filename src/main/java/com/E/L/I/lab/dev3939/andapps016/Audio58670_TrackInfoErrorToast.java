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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
