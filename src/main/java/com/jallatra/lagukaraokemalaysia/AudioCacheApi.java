/*
 * Declares what a bound client can do with the audio cache. It can look up entries by key and read
 * their file paths and the cache directory. It can change an entry's status, progress and
 * downloaded flag. It can also start, cancel or delete downloads. The binder that implements these
 * calls does the work.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.PendingIntent;

import com.jallatra.lagukaraokemalaysia.CacheItem.CacheStatus;

/**
 * The calls that AudioCacheService offers its clients through the binder that onBind returns.
 */
interface AudioCacheApi {
    void requestLoad(String fileName);
    boolean hasEntry(String key);
    CacheItem getCacheItem(String key);
    boolean isCached(String key);
    String getCachePath(String key);
    String getCacheDirectory();
    String getCacheFileName(String key);
    void setCurrentFile(String filename);
    void setStatus(String key, CacheStatus status);
    void setProgress(String key, int progress);
    void setProgressAndStatus(String key, int progress, CacheStatus status);
    void setDownloaded(String key, boolean downloaded);
    boolean downloadFile(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadFileDefault(String fromUri);
    void cancelDownload(String key);
    boolean deleteCachedFile(String key);
}
