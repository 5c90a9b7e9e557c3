package com.jallatra.lagukaraokemalaysia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's
 * files, and reports SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    // Apart from the download notification, so stopping one leaves the other.
    private static final int NOTIFICATION_ID = 4101;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** The small notification of a foreground cache job, on the channel AudioCacheService makes. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, notification(this));
        String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName)
        );
    }
}
