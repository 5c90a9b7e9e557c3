package com.jallatra.lagukaraokemalaysia;

// Hands the resolved file of the specified item to the player
final class AudioItemListener implements FileResolver.FileResultListener {
  final Audioplayer_1583550478_d9625ed7b5 outer;
  final AudioItem item;
  
  AudioItemListener(Audioplayer_1583550478_d9625ed7b5 outer,
      AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(FileResult fileResult) {
    // Opens the item captured when this listener was created, not whatever is current when the
    // result arrives.
    outer.openAudioItem(this.item, fileResult);
  }

  @Override
  public final void onError(String fileDescr, int locationCode) {
    // Only location codes -3 and LOCATION_DOWNLOADING record the descriptor; any other code
    // leaves resolvedFileDescr unchanged.
    if (locationCode == -3 ||
     locationCode == FileResolver.LOCATION_DOWNLOADING) {
      // Remember the resolved file
      outer.resolvedFileDescr = fileDescr;
    }
  }
}
