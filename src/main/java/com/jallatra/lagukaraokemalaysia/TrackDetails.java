package com.jallatra.lagukaraokemalaysia;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. */
final class TrackDetails {
    String title;
    String artist;
    String album;
    String year;
    String genre;
    String writer;

    /**
     * Reads the tags of the file at path; null when it has none. A file that cannot be read
     * throws a RuntimeException.
     */
    static TrackDetails read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackDetails details = new TrackDetails();
            details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            details.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            details.writer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
            boolean tagged = details.title != null || details.artist != null || details.album != null
                || details.year != null || details.genre != null || details.writer != null;
            return tagged ? details : null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
