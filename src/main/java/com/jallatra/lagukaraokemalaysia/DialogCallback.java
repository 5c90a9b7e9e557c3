package com.jallatra.lagukaraokemalaysia;

/** Receives a track's details once they have been read; null when the file has no tags. */
interface DialogCallback {
    void onTrackInfo(TrackDetails details);
}
