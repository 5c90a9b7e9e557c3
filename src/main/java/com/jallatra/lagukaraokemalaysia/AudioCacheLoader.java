/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the named index
 * file and registers the resulting map with AudioCacheService under that same file name. It then
 * broadcasts the outcome locally, echoing the file name and the caller's MERGE_AND_DELETE flag so
 * the receiver knows what to do next.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME from the app's files, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
        String result = "LOADED";
        try {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; a
            // missing file then reports FILE_NOT_FOUND, not ERROR. On any failure registerCache is
            // skipped.
            AudioCacheService.registerCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action suffix, for example
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND. MERGE_AND_DELETE is false when the request
        // did not carry it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE", false))
        );
    }
}
