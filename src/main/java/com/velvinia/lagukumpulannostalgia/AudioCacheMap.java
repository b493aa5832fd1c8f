package com.velvinia.lagukumpulannostalgia;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio cache: maps a URI to its CacheItem, at most maxSize entries in least recently used order.
 * When it grows past that size the least recently used unlocked entry is dropped and its file is
 * deleted, reported through deleteCallback. All methods are thread-safe. Files live in one
 * directory on external storage; the map keeps only their names.
 */
public class AudioCacheMap
{
    /** Told when the map deletes a cached file itself. */
    public interface DeleteCallback {
        void onDeleted(String from_uri, String to_path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // version of the stream format of writeTo and readFrom
    private static final int FORMAT_VERSION = 1;

    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int size, final DeleteCallback callback) {
        maxSize = size;
        deleteCallback = callback;
    }

    /**
     * The cache directory, the same for every instance: the app's own Music folder on external
     * storage, which needs no runtime permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    // the entry of the URI, created when missing; call with the lock held
    private CacheItem item(final String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(from_uri, item);
        }
        return item;
    }

    public void setState(final String from_uri, final CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(from_uri);
            changed = item.state != state;
            item.state = state;
        }
        changed(from_uri, state, changed);
    }

    public void setState(final String from_uri, final int progress, final CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(from_uri);
            changed = item.state != state;
            item.state = state;
            item.progress = progress;
        }
        changed(from_uri, state, changed);
    }

    // tell the listener of a state change, then trim the map
    private void changed(final String from_uri, final CacheItem.CacheState state, final boolean changed) {
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(from_uri, state);
        }
        trim();
    }

    public synchronized void setProgress(final String from_uri, final int progress) {
        item(from_uri).progress = progress;
    }

    public void setLocked(final String from_uri, final boolean locked) {
        synchronized (this) {
            item(from_uri).locked = locked;
        }
        trim();
    }

    /** Record the file of the URI; only the file name of the path is kept. */
    public void setPath(final String from_uri, final String path) {
        synchronized (this) {
            item(from_uri).fileName = new File(path).getName();
        }
        trim();
    }

    public synchronized boolean hasFile(final String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null && item.fileName.length() > 0;
    }

    /** The path of the URI's file in the cache directory, "" when it has none. */
    public String getPath(final String from_uri) {
        String fileName = getFileName(from_uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The name of the URI's file, "" when it has none. */
    public synchronized String getFileName(final String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A path in the cache directory that no file and no entry uses yet, named after the last
     * segment of the URI: "song.mp3", then "song-1.mp3" and so on.
     */
    public synchronized String getAvailablePath(final String from_uri) {
        String name = Uri.parse(from_uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.replace(".", "").length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isFileNameUsed(file.getName()); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isFileNameUsed(final String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized CacheItem.CacheState getState(final String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the URI's entry, an empty item when there is none. */
    public synchronized CacheItem getItem(final String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null ? new CacheItem(item) : CacheItem.emptyItem();
    }

    public synchronized boolean containsItem(final String from_uri) {
        return items.containsKey(from_uri);
    }

    /**
     * Add the entries of the other cache. On a URI both hold, the other entry wins, but this
     * one's file is kept when the other has none.
     */
    public void merge(final AudioCacheMap other) {
        if (other != null && other != this) {
            addAll(other.snapshot(), true);
        }
    }

    // a copy of all entries
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    private void addAll(final Map<String, CacheItem> entries, final boolean entries_win) {
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem result = mine == null || entries_win ? entry.getValue() : mine;
                CacheItem other = result == mine ? entry.getValue() : mine;
                if (other != null && result.fileName.length() == 0) {
                    result.fileName = other.fileName;
                    result.locked = other.locked;
                }
                items.put(entry.getKey(), result);
            }
        }
        trim();
    }

    /** Drop the least recently used unlocked entries over the size and delete their files. */
    private void trim() {
        List<String[]> deleted = new ArrayList<String[]>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > maxSize && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().locked) {
                    String fileName = entry.getValue().fileName;
                    if (fileName.length() > 0) {
                        deleted.add(new String[] { entry.getKey(), new File(getDirectory(), fileName).getPath() });
                    }
                    it.remove();
                }
            }
        }
        for (String[] uriAndPath : deleted) {
            File file = new File(uriAndPath[1]);
            boolean success = !file.exists() || file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(uriAndPath[0], uriAndPath[1], success);
            }
        }
    }

    /** Write all entries to the stream (the format readFrom reads). */
    public void writeTo(final OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        Map<String, CacheItem> entries = snapshot();
        data.writeInt(FORMAT_VERSION);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.locked);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Read entries written by writeTo. Entries this map already holds are newer and win, but a
     * file is taken from the stream when this map's entry has none. A download that was running
     * when the stream was written is no longer running.
     */
    public void readFrom(final InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT_VERSION) {
            throw new IOException("unknown audio cache format");
        }
        Map<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
        for (int count = data.readInt(); count > 0; count--) {
            String from_uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.NONE;
            }
            item.fileName = data.readUTF();
            item.locked = data.readBoolean();
            item.progress = data.readInt();
            entries.put(from_uri, item);
        }
        addAll(entries, false);
    }
}
