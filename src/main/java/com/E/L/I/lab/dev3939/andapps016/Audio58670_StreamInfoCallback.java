/*
 * Passes the stream track info for one AudioItem to Audio58670.showTrackInfo, and keeps the url of
 * a failed request in lastBadUrl.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio58670_StreamInfoCallback
  implements TrackInfoCallbacks.ItemCallback
{
  final Audio58670 outer;
  final AudioItem item;

  Audio58670_StreamInfoCallback(Audio58670 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The item captured at construction goes along with the result.
    this.outer.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the url. All other error codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.outer.lastBadUrl = url;
    }
  }
}
