package com.jallatra.lagukaraokemalaysia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records a finished download (KEY at PATH) in a cache file that
 * is not the current one (AUDIO_CACHE_FILENAME), and reports SAVED or ERROR with every extra it
 * was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 4102;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            // The registered map if there is one, else the file, else a new map.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.PATH"));
            map.setDownloaded(key, true);
            map.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent)
        );
    }
}
