package com.jallatra.lagukaraokemalaysia;

/**
 * A track as the player sees it: its title, where its file is (an asset name or a remote URL),
 * the URL to fetch it from (empty for an asset) and its file name.
 */
final class AudioItem {
    final String title;
    final String location;
    final String url;
    final String fileName;

    AudioItem(Playlist.Track track) {
        this.title = track.title;
        this.location = track.file;
        this.url = FileResolver.isRemote(track.file) ? track.file : "";
        this.fileName = track.file.substring(track.file.lastIndexOf('/') + 1);
    }
}
