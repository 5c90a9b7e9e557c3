package com.jallatra.lagukaraokemalaysia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the local file of an AudioItem: an asset is copied out of the app once, and a remote
 * track is taken from the audio cache or downloaded into it, to play once it is there.
 */
final class FileResolver {
    /** The track is being downloaded; it plays when the download ends. */
    static final int LOCATION_DOWNLOADING = -1;
    /** The track has no local file and cannot be fetched. */
    static final int LOCATION_UNAVAILABLE = -2;

    interface FileResultListener {
        void onResult(FileResult fileResult);

        void onError(String fileDescr, int locationCode);
    }

    private final Context context;
    private final AudioCacheApi cache;

    /** cache may be null: remote tracks then do not resolve. */
    FileResolver(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    static boolean isRemote(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    /** The SoundboardService PLAY intent for a resolved file. */
    static Intent playIntent(Context context, String path, String title) {
        return new Intent("com.jallatra.lagukaraokemalaysia.soundboard.action.PLAY", null, context, SoundboardService.class)
            .putExtra(AudioService.EXTRA_URL, path)
            .putExtra(AudioService.EXTRA_TITLE, title);
    }

    /** The local file that holds the item, or null when there is none to read. */
    String findLocalPath(AudioItem item) {
        if (isRemote(item.location)) {
            if (cache != null && cache.isCached(item.url)) {
                String path = cache.getCachePath(item.url);
                if (new File(path).exists()) return path;
            }
            return null;
        }
        File file = new File(context.getFilesDir(), "tracks/" + item.fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(item.location);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }
        return file.getPath();
    }

    void resolve(AudioItem item, FileResultListener listener) {
        String path = findLocalPath(item);
        if (path != null) {
            listener.onResult(new FileResult(path));
        } else if (isRemote(item.location) && cache != null && cache.downloadFile(item.url, false, true, autoplayIntent(item))) {
            listener.onError(item.url, LOCATION_DOWNLOADING);
        } else {
            listener.onError(item.location, LOCATION_UNAVAILABLE);
        }
    }

    // Plays the file where the cache puts it once the download ends.
    private PendingIntent autoplayIntent(AudioItem item) {
        String path = new File(cache.getCacheDirectory(), AudioCacheMap.fileNameFor(item.url)).getPath();
        return PendingIntent.getService(context, item.url.hashCode(), playIntent(context, path, item.title),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
