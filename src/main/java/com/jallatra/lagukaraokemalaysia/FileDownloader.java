package com.jallatra.lagukaraokemalaysia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.jallatra.lagukaraokemalaysia.extra.";
    private static final String ACTION_CANCEL = "com.jallatra.lagukaraokemalaysia.FileDownloader.action.CANCEL";

    /** The TIMESTAMP of the last cancel of each URI; written on the main thread. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * A cancel is noted here, on the main thread, because onHandleIntent would see it only after
     * the download running now. It stops every download of its URI asked for no later than the
     * cancel: the one running and those still queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent result;
        if (isCancelled(intent)) {
            result = result(intent, "CANCELLED");
        } else {
            send(result(intent, "DOWNLOADING").putExtra(EXTRA + "TO_PATH", toPath));
            try {
                if (download(intent, new File(toPath))) {
                    result = result(intent, "DOWNLOADED")
                        .putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
                } else {
                    result = result(intent, "CANCELLED");
                }
            } catch (IOException e) {
                result = result(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            }
        }
        send(result);
    }

    // Copies the answer into file; false when cancelled meanwhile. A partial file is removed.
    private boolean download(Intent intent, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 300) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // The type without its parameters, such as ";charset=utf-8"
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type);
            }
            long total = connection.getContentLengthLong();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) return false;
                    out.write(buffer, 0, n);
                    bytes += n;
                    send(result(intent, "PROGRESS")
                        .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                        .putExtra(EXTRA + "TOTAL_BYTES", total)
                        .putExtra(EXTRA + "TO_PATH", file.getPath()));
                }
                complete = true;
            } finally {
                if (!complete) file.delete();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && intent.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private static Intent result(Intent request, String what) {
        return new Intent("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast." + what)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
