/*
 * Keeps an in-memory audio download cache (an AudioCacheMap keyed by source URI) tied to a named
 * cache file, and runs the downloads, deletes, loads and saves for it. Callers use the binder or
 * start intents; downloads run in FileDownloader, and its broadcasts return to an inner receiver
 * that updates the map, tracks pending keys and counts active downloads to keep a foreground
 * notification up. Loader, saver and updater services reply through local broadcasts handled by
 * three more receivers, which clear the in-flight name guards and chain a waiting load after a
 * save. Each status change the map reports stamps lastChangeTime, and the map is saved when that
 * is newer than lastSaveTime, once the last active download ends or on destroy.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.jallatra.lagukaraokemalaysia.CacheItem.CacheStatus;
import com.jallatra.lagukaraokemalaysia.DeleteFileTask.DeleteFileCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static map from cache file name to its in-memory map, so it outlives any one service
     * instance; created lazily by registerCache and read by findCache.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose save is in flight; startSaving rejects a second save of the same
     * name, and the saver receiver resets it to "" when any reply for it arrives.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain load is in flight, guarded and reset the same way by
     * startLoading and the loader receiver.
     */
    private String loadingFileName;
    /**
     * Name of the cache file the live cacheMap belongs to; "" until setCurrentFile picks one.
     * Downloads are tagged with it so replies can be matched to the right cache.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts loading this name after the running save ends in
     * any way, then clears it.
     */
    private String pendingFileName = "";
    /**
     * Optional extra listener called after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Incremented by startForegroundWith and decremented by finishOne; at zero the service saves
     * if changed and leaves the foreground.
     */
    private int activeDownloadCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads started here or reported as downloading and not yet finished; null instead
     * of empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock millis of the last status change or load; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis of the last save the saver reported as SAVED; failed or cancelled saves
     * leave it unchanged.
     */
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Size value passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message names the path.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener =
        new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Field initializers run in textual order, so mapDeleteListener must stay declared above this
     * line or the map would get null. onCreate keeps this map and attaches mapStatusListener to
     * it.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);

    /**
     * Attached to every map this service adopts; it is the one place that stamps lastChangeTime
     * for status changes, which is what makes saveIfChanged write the cache later.
     */
    private AudioCacheStatusListener mapStatusListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(
                new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.jallatra.lagukaraokemalaysia.extra.STATUS", status.name())
                    .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILE", key)
            );
            // The external listener is called after the broadcast, so it sees the same order of
            // events as broadcast receivers.
            if ( statusListener != null) statusListener.onStatusChanged(key, status);
        }

    };

    /**
     * Each call must be matched by one finishOne, otherwise the count never returns to zero and
     * the notification stays.
     */
    private void startForegroundWith(Notification notification) {
        activeDownloadCount++;
        // Uses the same id that PROGRESS updates post to, so progress replaces this foreground
        // notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    final void broadcastCancelled(String key) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", key)
        );
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED all carry the entry key as FROM_URI and the local
     * file as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", key)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH", path)
        );
    }

    private void broadcastAlreadyCached(String key, String path) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", key)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH", path)
        );
    }

    final void broadcastDeleted(String key, String path) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", key)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH", path)
        );
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, so listeners cannot tell which entry or
     * file it concerns.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILE", "")
        );
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILE", key)
        );
    }

    /**
     * Example: a change stamped at 5000 and a save at 4000 give true; a save after the change
     * gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one builder lazily and reuses it, so every update changes the same notification. Text
     * and progress set for one download stay on the shared builder until overwritten; the
     * "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder == null) {
            builder = notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return builder;
    }

    //----- Cache Storage management

    public static void registerCache(String fileName, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (fileName == null || fileName.length() == 0) return;
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null) return;
        // A null map removes the name, so the same method both registers and unregisters.
        if (map != null) {
            cacheRegistry.put(fileName, map);
        } else {
            cacheRegistry.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when the name is
     * unknown.
     */
    public static AudioCacheMap findCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(fileName) : null;
    }

    /**
     * Stores "notfound_<name>" = true in the service's private preferences; requestLoad checks
     * this flag and skips the name.
     */
    private static void markNotFound(Context context, String fileName) {
        if ( fileName == null || fileName.length() == 0) return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                // apply() writes the preferences asynchronously, while the in-memory value is
                // visible at once.
                editor.apply();
            }
        }
    }

    //----- Loading and saving cache from/to a file

    final void startLoading(String fileName) {
        // Skips null or empty names and a name already being loaded, so repeated LOAD_CACHE
        // requests start one loader per name until the loader replies.
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName);
            // Set before the loader starts so a second call for the same name is rejected at once.
            loadingFileName = fileName;
            startService(loaderIntent);
            // A load that was waiting behind a save has now started, so the waiting slot is
            // cleared.
            if (fileName.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Ignores a save already in flight for the same name. The map is registered under the name
     * first because the intent carries only the file name.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && ! fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(fileName, map);
            saverIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Started as a foreground service through ContextCompat, so it can run while the app
            // is in the background on Android O and later.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Makes fileName current. With no registered map, it installs a fresh empty map, registers it
     * and starts loading the file; the loaded contents are adopted when LOADED arrives for this
     * name. With a registered map, it hooks this service's listeners onto it and, when merge is
     * true, first folds the present map into it.
     */
    private void selectCache(String fileName, boolean merge) {
        AudioCacheMap map = findCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCache(fileName, cacheMap);
            startLoading(fileName);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // The map != cacheMap test keeps a map from merging into itself when the same instance
            // is reselected.
            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set in both branches, so a later LOADED reply for this name matches currentFileName and
        // is adopted.
        currentFileName = fileName;
    }

    // Takes over a loaded cache (merging the current one into it) and deletes its file.
    private boolean mergeAndDelete(String fileName) {
        // Refuses the current file, which would merge a cache into itself. Returning false makes
        // the loader receiver send no LOADED broadcast.
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName)) {
            return false;
        }
        // The loaded map must already be registered under fileName; if it is not, nothing is
        // merged or deleted.
        AudioCacheMap map = findCache(fileName);
        if (map == null) {
            return false;
        }
        if (map != null) {
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;
            // The loaded map absorbs the current entries and then replaces cacheMap. It is
            // registered under currentFileName, so the current name now points at the merged data.
            if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);
            cacheMap = map;
            registerCache(currentFileName, cacheMap);
        }
        // The merged file is deleted in the background, and the delete result is ignored.
        File f = getFileStreamPath(fileName);
        String path = f.getAbsolutePath();
        if (f.exists()) {
            new DeleteFileTask(new DeleteFileCallback() {
                @Override
                public void onResult(boolean result) { }
            }).execute(path);
        }
        // Marks the name as not found so requestLoad will not load the deleted file again, then
        // drops its registry entry so the merged map is kept only under currentFileName.
        markNotFound(AudioCacheService.this, fileName);
        if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(fileName);
        }
        return true;
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save; startSaving
     * ignores an empty currentFileName.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    //---- Public interface

    public final void requestLoad(String fileName) {
        // A null name throws a NullPointerException here; an empty name does nothing.
        if (fileName.length() > 0) {

            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    notFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }
            // Names marked by markNotFound, after a finished merge or a FILE_NOT_FOUND merge
            // reply, are never requested again.
            if (notFound) return;

            // Starts the loader directly, bypassing startLoading and its loadingFileName guard, so
            // several merge loads can run at once.
            if (! fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName);
                // This flag makes the LOADED reply go to mergeAndDelete instead of selectCache.
                loaderIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * These read-only calls use the current map and return false, CacheItem.empty() or "" once
     * onDestroy has set cacheMap to null.
     */
    public final boolean hasEntry(String key) {
        return cacheMap != null ? cacheMap.contains(key) : false;
    }

    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isDownloaded(key) : false;
    }

    public final String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getCacheFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    /**
     * An empty name is ignored, and the current name is a no-op. The first selection
     * (currentFileName empty) merges the startup map into the chosen file's cache, so entries made
     * before any file was picked are kept. Later switches register and save the old cache under
     * its old name, then select the new one without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // Registering before saveCache lets the saver find the outgoing map by its name
                // even after cacheMap is replaced below.
                registerCache(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null after destroy; the old cache is then neither
            // registered nor saved.
            selectCache(filename, false);
        }
    }

    final void broadcastLoaded(String key) {
        localBroadcastManager.sendBroadcast(
            new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", key)
        );
    }

    /**
     * These setters only forward to the map; any broadcast comes from mapStatusListener when the
     * map reports a status change.
     */
    public final void setStatus(String key, CacheStatus status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheStatus status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(key, progress, status);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started. Returns false with no map, a null or empty key, or no network. force
     * skips the already-cached check.
     */
    public final boolean downloadFile(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null checks, so a key that is in flight returns true even while
        // cacheMap is null.
        if (isPendingDownload(key)) return true;
        if (cacheMap == null || key == null || key.length() <= 0) return false;
        // The downloaded flag alone is not trusted: if the file is gone from disk, control falls
        // through and the key is downloaded again.
        if (!force && cacheMap.isDownloaded(key)) {
            String path = cacheMap.getFilePath(key);
            if (new File(path).exists()) {
                cacheMap.setStatus(key, CacheStatus.READY);
                broadcastAlreadyCached(key, path);
                return true;
            }
        }
        // Status QUEUED is set first, the directory is created and a fresh path is stored in the
        // map, so TO_PATH below reads that same path back.
        if (NetworkChecker.isAvailable()) {
            cacheMap.setStatus(key, CacheStatus.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String path = cacheMap.generatePath(key);
            cacheMap.setFilePath(key, path);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", key);
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH", cacheMap.getFilePath(key));
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY", autoplay);
            // Tags the job with the current cache name; the receiver compares it with
            // currentFileName to decide whether a reply belongs to the cache now in use.
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.OVERWRITE", false);
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.jallatra.lagukaraokemalaysia.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
            // Enters the foreground and counts the download before starting FileDownloader. The
            // matching finishOne comes from a DOWNLOADED, CANCELLED or ERROR reply for a current
            // or pending key.
            startForegroundWith(getNotificationBuilder().setContentText("").build());
            startService(downloadIntent);
            // Tracked after the start, so a repeat call for this key returns true at the top
            // without starting a second download.
            trackPendingDownload(key);
            return true;
        }
        return false;
    }

    public final boolean downloadFileDefault(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The request goes to FileDownloader as a
     * CANCEL action, and the outcome comes back as a CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheStatus status = cacheMap.getStatus(key);
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.jallatra.lagukaraokemalaysia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", key);
            intent.putExtra("com.jallatra.lagukaraokemalaysia.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.jallatra.lagukaraokemalaysia.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or an entry not marked downloaded.
     * Otherwise it returns true before the delete finishes, and the result arrives as DELETED or
     * ERROR.
     */
    public final boolean deleteCachedFile(String key) {
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        if (! cacheMap.isDownloaded(key)) {
            return false;
        }
        String path = cacheMap.getFilePath(key);
        // With an empty stored path it still returns true, but leaves the entry unchanged.
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                new DeleteFileTask(new DeleteFileCallback() {
                    @Override
                    public void onResult(boolean result) {
                        // On success the entry is marked not downloaded and reset to READY before
                        // DELETED is broadcast.
                        if (result) {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already missing, so the flags are reset directly and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheStatus.READY);
            }
        }
        // Reaching this line means the entry passed every check; the true result does not mean the
        // file is gone yet.
        return true;
    }

    /**
     * The set is created lazily, and adding a key twice keeps one entry, so DOWNLOADING replies
     * that re-add a key change nothing.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Example: two downloads raise the count to 2; the first finish leaves 1 and does nothing
     * more; the second reaches 0, saves if changed and removes the notification.
     */
    private void finishOne() {
        activeDownloadCount--;
        // Clamped at zero so an extra finish, such as one for a key tracked only by a DOWNLOADING
        // reply, cannot drive the count negative.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final boolean isPendingDownload(String key) {
        if (key == null || pendingDownloads == null) return false;
        return pendingDownloads.contains(key);
    }

    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Reset to null when empty, so isPendingDownload returns false without a lookup.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    //-------------------------------------------------------------------------
    //----- Service internals
    //-------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new CacheServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the map's status listener and the four local receivers.
     * Each receiver is registered only if its field is null, so it is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the builder's "audio_cache" channel id needs
        // this channel there. It uses low importance, stays hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the field-initialized map unless it is null or the shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight guards start empty each time their receiver is registered, so no
                // save or load is treated as running.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Assumes a non-null intent with an action, as only START_NOT_STICKY starts are handled.
        if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.START")) {
        } else if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            // Example: with ONLY_IF_CHANGED true and lastChangeTime 5000, lastSaveTime 6000 the
            // save is skipped; without the extra it always saves.
            if (! intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            startLoading(key);
        } else if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes downloadFile's force flag.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jallatra.lagukaraokemalaysia.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Unknown actions fall through and are ignored.
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first so no late replies are handled, then saves, then detaches
     * the listeners. The save must come before cacheMap is nulled because startSaving needs the
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is gone, so the SAVED reply for this save is not handled
        // by this instance.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the getters return defaults and every setter and download call does nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again while the
     * service is still running.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    //-------------------------------------------------------------------------
    //----- File Downloader receiver & broadcasts interface
    //-------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * A reply counts as current when its AUDIO_CACHE_FILENAME equals currentFileName. A reply
         * for another cache is still applied to the live map when the map already has that key.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheKey = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.AUDIO_CACHE_FILENAME");
            boolean current = audioCacheKey != null && audioCacheKey.equals(currentFileName);
            if ("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Ignores unrelated replies so foreign keys are not added to the current map.
                if ( ! current && ! cacheMap.contains(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH");
                // Marks the entry DOWNLOADING and tracks the key even if the download was not
                // started here, so a later finish reply releases it through finishOne.
                cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                trackPendingDownload(fromUri);
                localBroadcastManager.sendBroadcast(
                        new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI", fromUri)
                                .putExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH", toPath)
                );
            } else if ("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH");

                // Sets the downloaded flag and the DOWNLOADED status, then fires the autoplay
                // PendingIntent if one was passed along; a cancelled PendingIntent is ignored.
                if (current || cacheMap.contains(fromUri)) {
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Computed before removePending, which would make isPendingDownload false.
                    boolean destroyAndNotify = current || isPendingDownload(fromUri);
                    removePending(fromUri);
                    // DOWNLOADED is broadcast before finishOne, which may start a save and leave
                    // the foreground.
                    broadcastDownloaded(fromUri, toPath);
                    if (destroyAndNotify) finishOne();
                }

                // And update in background if non-current cache requested download.
                if (!current && audioCacheKey != null && audioCacheKey.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                    // The updater gets every extra of the downloader reply (including AUTOPLAY and
                    // AUTOPLAY_INTENT) plus the cache name, key and path. Its reply is handled by
                    // AudioCacheUpdaterReceiver.
                    Intent updaterService = new Intent("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) updaterService.putExtras(intent.getExtras());
                    updaterService.putExtra("com.jallatra.lagukaraokemalaysia.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
                    updaterService.putExtra("com.jallatra.lagukaraokemalaysia.extra.KEY", fromUri);
                    updaterService.putExtra("com.jallatra.lagukaraokemalaysia.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                }
            } else if ("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (! current && ! cacheMap.contains(fromUri)) return;

                // Byte counts are narrowed to int for setProgress.
                long progressBytes = intent.getLongExtra("com.jallatra.lagukaraokemalaysia.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.jallatra.lagukaraokemalaysia.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.TO_PATH");
                // Shows only the file name: the part after the last '/', else after the last '\\',
                // else the whole path. Example: "/data/c/song.mp3" gives "song.mp3".
                String toFile = "";
                if (toPath != null) {
                    int idx = toPath.lastIndexOf('/');
                    if (idx < 0) idx = toPath.lastIndexOf('\\');
                    if (idx >= 0) {
                        toFile = toPath.substring(idx + 1);
                    } else {
                        toFile = toPath;
                    }
                }
                Notification notification = getNotificationBuilder()
                    .setContentText(toFile)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();
                // Posted under the foreground notification's id, so it updates that notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (! current && ! cacheMap.contains(fromUri)) return;
                // The status is recorded for any related key, but finishOne only runs for current
                // or pending ones.
                cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);

                // Same release rule as DOWNLOADED: only current or tracked downloads end a
                // foreground count.
                if (current || isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishOne();
                }
            } else if ("com.jallatra.lagukaraokemalaysia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (! current && ! cacheMap.contains(fromUri)) return;
                cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                String errMsg = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.ERROR_MESSAGE");

                // Uses the downloader's message when present; otherwise sends the generic ERROR.
                if (errMsg != null && errMsg.length() > 0) {
                    broadcastErrorMessage(fromUri, errMsg);
                } else {
                    broadcastError();
                }

                if (current || isPendingDownload(fromUri)) {
                    removePending(fromUri);
                    finishOne();
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    //----- Cache Loader receiver & broadcasts interface
    //-------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Merge loads go to mergeAndDelete and stamp lastChangeTime so the merged data is saved
         * later. A plain load is adopted only if it is still the current file; a load that
         * finishes after a switch only clears the guard.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) return;
                // The MERGE_AND_DELETE extra is read from the loader's reply, so the loader must
                // echo the flag it was started with.
                boolean merge = intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // LOADED is broadcast only when the merge took place, not for the current file
                    // or an unregistered one.
                    if (mergeAndDelete(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // Adopts whatever map is now registered under this name, merging in the
                    // current map if it is a different instance.
                    selectCache(fileName, true);
                    if (fileName.equals(pendingFileName)) pendingFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                } else if (fileName.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file for a merge load is marked not found so requestLoad stops asking
                // for it. A missing plain load reports a generic error only if it is still the
                // load in flight.
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE", false);
                if ( merge ) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are silent; the name is not marked, so requestLoad may
                // try it again.
                if (! merge) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    //----- Cache Updater receiver & broadcasts interface
    //-------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles replies from the updater, which records downloads for a non-current cache file.
         * SAVED fires autoplay and broadcasts DOWNLOADED; it also releases the foreground count
         * when the key was pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.PATH");
                if (intent.getBooleanExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.jallatra.lagukaraokemalaysia.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Checked before removal so finishOne runs only for keys this service still
                // tracks.
                if (isPendingDownload(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);
                    finishOne();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.KEY");
                if (key == null || key.length() <= 0) return;
                // Cancelled and failed updates only release a tracked key; they broadcast nothing.
                if (isPendingDownload(key)) {
                    removePending(key);
                    finishOne();
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingDownload(key)) {
                    removePending(key);
                    finishOne();
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    //----- Cache Saver receiver & broadcasts interface
    //-------------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Replies are matched against savingFileName, so replies for another file or arriving
         * after destroy are ignored. All three outcomes clear the guard and start any waiting
         * load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so after a failed or cancelled
                    // save hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(
                        new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME", fileName)
                    );
                    savingFileName = "";

                    // The waiting load starts only after the save has finished, so that file is
                    // not read while it is being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.jallatra.lagukaraokemalaysia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jallatra.lagukaraokemalaysia.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

}
