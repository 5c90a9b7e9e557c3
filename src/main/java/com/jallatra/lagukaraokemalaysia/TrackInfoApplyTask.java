/*
 * Fills the outer player's track-info fields from the item alone, since no details were fetched,
 * then closes dialog 3, cancels any pending request and opens dialog 2.
 */
package com.jallatra.lagukaraokemalaysia;

final class TrackInfoApplyTask implements Runnable {
  final Audioplayer_1583550478_d9625ed7b5 outer;
  final AudioItem item;
  
  TrackInfoApplyTask(Audioplayer_1583550478_d9625ed7b5 outer,
      AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.cancelTrackInfoRequest();
    this.outer.resetTrackInfoViews();
    this.outer.infoTitle = this.item.title;
    // The chained assignment blanks all four fields at once, so no artist, album, year or comment
    // from an earlier track survives.
    this.outer.infoArtist = this.outer.infoAlbum = this.outer.infoYear = this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    this.outer.updateTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
