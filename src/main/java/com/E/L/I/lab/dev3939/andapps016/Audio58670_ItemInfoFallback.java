/*
 * Runnable that fills Audio58670's track info fields from the AudioItem alone, with no metadata,
 * swaps dialog 3 for dialog 2 and sets trackInfoShown. It follows the same steps as
 * Audio58670_MetadataCallback.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio58670_ItemInfoFallback
  implements Runnable
{
  final Audio58670 outer;
  final AudioItem item;

  Audio58670_ItemInfoFallback(Audio58670 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Same steps as the metadata callback but with blank artist, album and genre. The analytics
    // label marks this as the error path.
    this.outer.removeDialog(3);
    this.outer.hideTrackInfoLoading();
    this.outer.refreshTrackInfoDialog();
    // The item is fixed at construction, so running this later still shows the track it was made
    // for.
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoGenre = "";
    this.outer.trackInfoComment = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
