/*
 * Keeps a bounded, insertion-ordered index from key to CacheItem. Every write goes through entry
 * and put, so adding a key past maxEntries evicts the oldest entries and deletes their downloaded
 * files. Status changes are reported to statusListener and file deletions to deleteListener. read
 * and write store the index as a count followed by one record per entry, and mergeFrom combines
 * two maps without holding both locks.
 */
package com.jallatra.lagukaraokemalaysia;

import android.os.Environment;

import com.jallatra.lagukaraokemalaysia.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: a song's URI (the key) to its CacheItem. Synchronized, because the
 * loader, saver and updater use maps on their worker threads.
 */
final class AudioCacheMap {

    /**
     * Told of each file that eviction tries to delete; success is File.delete's result.
     */
    interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, any setter on this map adds an entry and then evicts it at once, so the
     * map stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    CacheDeleteListener deleteListener;
    /**
     * Called inside this map's lock, and only when setStatus actually changes the status.
     */
    AudioCacheStatusListener statusListener;
    private final int maxEntries;
    // Insertion order: the first entries are the oldest.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** The same name for the same key, so the path of a download is known before it ends. */
    static String fileNameFor(String key) {
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so the same key always yields the same
        // 36-character name.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.jallatra.lagukaraokemalaysia/cache/audio").getPath();
    }

    String generatePath(String key) {
        return new File(getDirectory(), fileNameFor(key)).getPath();
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() and is not added, so the read-only getters never
        // grow or evict the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized void setStatus(String key, CacheStatus status) {
        // entry adds a missing key, so setting the status of an unknown key can evict the oldest
        // entry.
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        // Unlike setStatus, a progress change does not notify statusListener.
        entry(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheStatus status) {
        // Progress is set first, so a listener woken by setStatus already sees the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    /** Takes in the other map's entries; a downloaded entry wins over one that is not. */
    void mergeFrom(AudioCacheMap other) {
        // Copied first, so the two maps are never locked together.
        Map<String, CacheItem> others;
        synchronized (other) {
            // Copied under other's lock and released before this lock is taken, so two threads
            // merging two maps in opposite directions cannot deadlock.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Example: if this map has A not downloaded and other has A downloaded plus B,
                // then A is replaced and B is added. The other map's CacheItem object itself is
                // stored, not a copy.
                if (mine == null || (e.getValue().downloaded && !mine.downloaded)) {
                    put(e.getKey(), e.getValue());
                }
            }
        }
    }

    // The key's entry, made when missing.
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    // Past maxEntries the oldest entries go, and their files with them.
    private void put(String key, CacheItem item) {
        // Re-putting an existing key keeps its old place in insertion order, so an update does not
        // make an entry newer.
        items.put(key, item);
        // The iterator is taken after the insert, and removal goes through it to avoid
        // ConcurrentModificationException. Example: with maxEntries 3, a fourth insert removes
        // only the first entry.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxEntries && it.hasNext()) {
            Map.Entry<String, CacheItem> oldest = it.next();
            it.remove();
            String path = oldest.getValue().filePath;
            // Only entries marked downloaded with a non-empty path have a file deleted; others are
            // just dropped.
            if (oldest.getValue().downloaded && path.length() > 0) {
                boolean success = new File(path).delete();
                if (deleteListener != null) deleteListener.onDeleted(oldest.getKey(), path, success);
            }
        }
    }

    //----- The index file: a count, then key, path and downloaded flag of each entry

    static AudioCacheMap read(File file) throws IOException {
        // Every record goes through setFilePath, and so through put, so the capacity applies while
        // reading. With a default size of 2 and 3 records in the file, the first record is
        // evicted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less gives an empty map. A file cut short throws EOFException,
            // which is an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                // Reads must follow write's order exactly: key, then path, then downloaded flag.
                map.setFilePath(key, in.readUTF());
                map.setDownloaded(key, in.readBoolean());
            }
        }
        return map;
    }

    synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Only key, path and downloaded flag are stored. A map read back has whatever status
            // and progress a new CacheItem holds.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().filePath);
                out.writeBoolean(e.getValue().downloaded);
            }
        }
    }
}
