package com.jallatra.lagukaraokemalaysia;

/**
 * One entry of the audio cache index: its status, download progress, whether its file is
 * downloaded and where that file is.
 */
final class CacheItem {
    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;
    String filePath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
