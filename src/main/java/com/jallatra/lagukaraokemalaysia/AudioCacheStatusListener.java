package com.jallatra.lagukaraokemalaysia;

import com.jallatra.lagukaraokemalaysia.CacheItem.CacheStatus;

/** Hears of each change of an entry's status in an AudioCacheMap. */
interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheStatus status);
}
