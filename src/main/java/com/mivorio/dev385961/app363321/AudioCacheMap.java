package com.mivorio.dev385961.app363321;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of remote tracks, keyed by the track's uri. An entry names its cached copy
 * by file name only; the copy lives in getDirectory(). The map is changed on the main thread and
 * written by the saver's worker thread, hence the concurrent map.
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onDelete(String audiofile, String path, boolean deleted);
    }

    // Stands for "no map yet"; AudioCacheService replaces it with a map of its own
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_FORMAT = 0x41434d31;

    StatusListener statusListener;
    EntryDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder for downloaded tracks on external storage.
     */
    public static String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev385961.app363321/cache/audio").getPath();
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The entry itself, or CacheItem.empty() when the map has none.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String uri) {
        return getItem(uri).state;
    }

    // The map holds an entry for the uri
    public boolean isCached(String uri) {
        return find(uri) != null;
    }

    // The entry names a cache file (which may or may not exist)
    public boolean hasFile(String uri) {
        return getItem(uri).fileName.length() > 0;
    }

    public String getFilePath(String uri) {
        String name = getItem(uri).fileName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * A path in the cache directory for the uri's copy that no file and no other entry takes:
     * the uri's last path segment, numbered when that name is taken.
     */
    public String createFilePath(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";

        String candidate = name;
        for (int n = 1; isTaken(candidate, uri); n++) {
            candidate = base + "-" + n + ext;
        }
        return new File(getDirectory(), candidate).getPath();
    }

    private boolean isTaken(String name, String uri) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points the uri's entry at a file in the cache directory. A different file the entry named
     * before is deleted, and deleteListener is told the outcome.
     */
    public void setPath(final String uri, String path) {
        if (uri == null) {
            return;
        }
        CacheItem item = obtain(uri);
        String oldName = item.fileName;
        item.fileName = path != null && path.length() > 0 ? new File(path).getName() : "";

        final File oldFile = new File(getDirectory(), oldName);
        if (oldName.length() > 0 && !oldName.equals(item.fileName) && oldFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleteListener != null) {
                        deleteListener.onDelete(uri, oldFile.getPath(), deleted);
                    }
                }
            }).execute(oldFile.getPath());
        }
    }

    /**
     * Creates the entry if needed; statusListener hears of every change of state.
     */
    public void setStatus(String uri, CacheItem.CacheItemState state) {
        if (uri == null || state == null) {
            return;
        }
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    // Only an existing entry keeps a progress
    public void setProgress(String uri, int progress) {
        CacheItem item = find(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setPinned(String uri, boolean pinned) {
        if (uri != null) {
            obtain(uri).pinned = pinned;
        }
    }

    /**
     * Takes in the other map's entries, which are the newer: each replaces this map's entry for
     * the same uri, except that an entry naming no file keeps the file (and pin) known here.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine != null && theirs.fileName.length() == 0 && mine.fileName.length() > 0) {
                mine.state = theirs.state;
                mine.progress = theirs.progress;
            } else {
                // A copy: the two maps stay registered and must not share entries
                CacheItem copy = new CacheItem();
                copy.fileName = theirs.fileName;
                copy.state = theirs.state;
                copy.pinned = theirs.pinned;
                copy.progress = theirs.progress;
                items.put(entry.getKey(), copy);
            }
        }
    }

    /**
     * Writes the map to a file next to the target, then moves it over the target, so a reader
     * never meets a half-written map.
     */
    void writeTo(File file) throws IOException {
        File part = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
        try {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(FILE_FORMAT);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_FORMAT) {
                throw new IOException(file + " is not a cache map");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                try {
                    item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(file + " holds an unknown state");
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        } finally {
            in.close();
        }
    }
}
