package com.cydevia.lagumaherzain;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by url, in least recently used order. Past its capacity the map drops the least
 * recently used item and deletes that item's file, handing the result to deleteResultListener.
 * The map reads and writes itself in one binary format: a magic number, the item count, then each
 * item's url, path, progress, status name and downloaded flag.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /** A shared map that stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int MAGIC = 0x41434D31;

    volatile StatusListener statusListener;
    volatile DeleteResultListener deleteResultListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteResultListener deleteResultListener) {
        this.capacity = capacity;
        this.deleteResultListener = deleteResultListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(String url, CacheItem item) {
        File file = new File(item.path);
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            DeleteResultListener listener = deleteResultListener;
            if (listener != null) {
                listener.onDeleteResult(url, item.path, success);
            }
        }
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void changeStatus(String url, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        changeStatus(url, obtain(url), status);
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        CacheItem item = obtain(url);
        item.progress = progress;
        changeStatus(url, item, status);
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        obtain(url).downloaded = downloaded;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path == null ? "" : path;
    }

    /**
     * The folder that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * The item's path, or "" when there is none.
     */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.path;
    }

    /**
     * The folder of the item's file, or "" when it has no path.
     */
    public synchronized String getItemDirectory(String url) {
        String parent = new File(getPath(url)).getParent();
        return parent == null ? "" : parent;
    }

    /**
     * True when the item is downloaded and has a path.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * A copy of the item, or CacheItem.empty() when the url is absent.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : new CacheItem(item);
    }

    /**
     * A new path in the cache folder, named after the url's last segment, that no item uses and
     * no file holds yet.
     */
    public synchronized String createPath(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int i = 1; isUsed(file); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsed(File file) {
        if (file.exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (item.path.equals(file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in copies of the other map's items, replacing those under the same urls.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    /**
     * Adds the items read from the stream; IOException when it is not a cache file.
     */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status in audio cache file", e);
            }
            item.downloaded = in.readBoolean();
            items.put(url, item);
        }
    }
}
