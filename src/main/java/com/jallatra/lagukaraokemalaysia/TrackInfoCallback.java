/*
 * Applies a track-details result for an item to the outer player. It copies the item's title and
 * location, takes artist, album and year from the details, then swaps dialog 3 for dialog 2.
 */
package com.jallatra.lagukaraokemalaysia;

final class TrackInfoCallback implements DialogCallback {
  final Audioplayer_1583550478_d9625ed7b5 outer;
  final AudioItem item;
  
  TrackInfoCallback(Audioplayer_1583550478_d9625ed7b5 outer,
      AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails trackDetails) {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoRequest();
    this.outer.infoTitle = this.item.title;
    // A null result still opens the dialog, with these fields blanked rather than left over from
    // the previous track.
    if (trackDetails != null) {
      this.outer.infoArtist = trackDetails.artist;
      this.outer.infoAlbum = trackDetails.album;
      this.outer.infoYear = trackDetails.year;
    }
    else {
      this.outer.infoArtist = this.outer.infoAlbum = this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.resetTrackInfoViews();
    this.outer.showDialog(2);
  }
}
