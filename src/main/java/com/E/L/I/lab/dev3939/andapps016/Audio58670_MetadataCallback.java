/*
 * Turns the metadata read for one track into Audio58670's track info dialog. It clears the loading
 * state and takes title and description from the AudioItem and artist, album and genre from the
 * metadata. It then shows dialog 2 and logs an analytics event.
 */
package com.E.L.I.lab.dev3939.andapps016;

final class Audio58670_MetadataCallback
  implements MetadataCallback
{
  final Audio58670 outer;
  final AudioItem item;

  Audio58670_MetadataCallback(Audio58670 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onMetadata(Metadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this.outer.removeDialog(3);
    this.outer.hideTrackInfoLoading();
    this.outer.trackInfoTitle = this.item.title;
    // Without metadata, artist, album and genre are blanked, so values from an earlier track do
    // not remain.
    if (metadata != null)
    {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoGenre = metadata.genre;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
    }
    // The comment is always cleared here, whatever the metadata holds.
    this.outer.trackInfoComment = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    // Set before showDialog, so the dialog sees the flag already true.
    this.outer.trackInfoShown = true;
    // This runs after the fields and the flag are set, so the refresh sees the new track.
    this.outer.refreshTrackInfoDialog();
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
