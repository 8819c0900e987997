package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map from track URI to CacheItem, kept in least-recently-used order. When it grows past its
 * capacity the eldest entry is dropped and its downloaded file deleted; the result goes to
 * deleteListener. The loader, saver and updater use a map from their own threads, so every access
 * is synchronized; the listeners are called outside the lock.
 */
public class AudioCacheMap {
    /** Told whether the file of an entry that was dropped for capacity could be deleted. */
    public interface DeleteListener {
        void onDeleteResult(String content_uri, String path, boolean deleted);
    }

    /**
     * Capacity 0: every entry put in is dropped at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    /**
     * Access order: get and put move an entry to the end, so the eldest entry is the least
     * recently used. Reads such as getState also reorder.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > capacity) {
                // Only collected here, under the lock. deleteEvicted deletes the files and calls
                // the listener after the lock is released.
                evicted.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap() {
        // The default capacity comes from AudioCacheService.
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Setters on an unknown URI add an entry here. That put can push out the eldest entry.
     */
    private CacheItem obtain(String content_uri) {
        CacheItem item = items.get(content_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(content_uri, item);
        }
        return item;
    }

    /** Deletes the files of the entries dropped for capacity. */
    private void deleteEvicted() {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (evicted.isEmpty()) return;
            // Copied and cleared under the lock, so each dropped entry is handled once even when
            // several threads call this.
            dropped = new ArrayList<>(evicted);
            evicted.clear();
        }
        for (Map.Entry<String, CacheItem> entry : dropped) {
            final String content_uri = entry.getKey();
            final String path = entry.getValue().path;
            // Entries with no file on disk leave without a listener call.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                new FileDeleter(success -> {
                    // Read once, so a listener cleared in the meantime is not called after the
                    // check.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(content_uri, path, success);
                    }
                }).execute(path);
            }
        }
    }

    private void statusChanged(String content_uri, CacheItem.CacheItemState state) {
        // Read once, for the same reason as deleteListener above.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(content_uri, state);
        }
    }

    public synchronized boolean contains(String content_uri) {
        return items.containsKey(content_uri);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String content_uri) {
        // The get also marks the entry as most recently used.
        CacheItem item = items.get(content_uri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String content_uri) {
        CacheItem item = items.get(content_uri);
        return (item != null) ? item.state : CacheItem.CacheItemState.NONE;
    }

    public void setState(String content_uri, CacheItem.CacheItemState state) {
        // Size -1 leaves the stored size as it is.
        setSizeAndState(content_uri, -1, state);
    }

    public void setSize(String content_uri, int size) {
        synchronized (this) {
            obtain(content_uri).size = size;
        }
        deleteEvicted();
    }

    /** A negative size leaves the size as it is. */
    public void setSizeAndState(String content_uri, int size, CacheItem.CacheItemState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(content_uri);
            if (size >= 0) {
                item.size = size;
            }
            // Only a real change reaches the status listener; setting the same state again is
            // silent.
            changed = item.state != state;
            item.state = state;
        }
        // Files are deleted before the status listener runs, and both happen outside the lock.
        deleteEvicted();
        if (changed) {
            statusChanged(content_uri, state);
        }
    }

    public synchronized boolean isDownloaded(String content_uri) {
        CacheItem item = items.get(content_uri);
        return item != null && item.cached;
    }

    public void setDownloaded(String content_uri, boolean downloaded) {
        synchronized (this) {
            obtain(content_uri).cached = downloaded;
        }
        deleteEvicted();
    }

    /** The full path of the entry's file, or "" when it has none. */
    public synchronized String getPath(String content_uri) {
        CacheItem item = items.get(content_uri);
        return (item != null) ? item.path : "";
    }

    public void setPath(String content_uri, String path) {
        synchronized (this) {
            obtain(content_uri).path = path;
        }
        deleteEvicted();
    }

    /** The name of the entry's file without its directory, or "". */
    public String getName(String content_uri) {
        String path = getPath(content_uri);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /** The app's folder for downloaded tracks. */
    public String getDirectory() {
        return new File(AppContext.get().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The path a download of the URI goes to: the URI's last segment in the cache folder. When
     * another entry already has that file, or it is on disk and not this URI's own, the name is
     * prefixed with the URI's hash.
     */
    public synchronized String resolvePath(String content_uri) {
        // Uri decodes the segment. For example, a URI ending in "/My%20Song!.mp3" gives "My
        // Song!.mp3", which becomes "My_Song_.mp3" below.
        String name = Uri.parse(content_uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Anything but letters, digits, dot, underscore and dash becomes "_", so the name cannot
        // leave the cache folder.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = new File(getDirectory(), name).getAbsolutePath();
        // toHexString gives no minus sign for a negative hash; it writes eight hex digits, for
        // example "ffffffff_My_Song_.mp3".
        String hashed = new File(getDirectory(), Integer.toHexString(content_uri.hashCode()) + "_" + name).getAbsolutePath();
        boolean own = false;
        // Iterating does not count as access, so this does not change the eviction order. Another
        // URI owning the path decides at once.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path)) {
                if (!entry.getKey().equals(content_uri)) {
                    return hashed;
                }
                own = true;
            }
        }
        // A file on disk that no entry owns is not taken over.
        return (own || !new File(path).exists()) ? path : hashed;
    }

    /** Copies the entries of other into this map; they replace entries with the same URI. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        // The copies are taken under the other map's lock and put under this one. The two locks
        // are never held together, so maps merging each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Merged entries become the most recent, in the other map's order; each put can
                // evict the eldest entry.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        deleteEvicted();
    }

    /**
     * Adds the entries of the named file in the app's storage. Throws FileNotFoundException when
     * there is no such file; stops between entries when the task is cancelled.
     */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing. A missing file throws
        // FileNotFoundException to the caller.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // The file lists the eldest entry first, so putting entries in file order rebuilds the
            // usage order. With more entries than capacity, the first ones are dropped and their
            // files deleted.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // A cancel keeps the entries read so far in the map.
                if (task != null && task.isCancelled()) break;
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.optString("path", "");
                item.cached = object.optBoolean("cached");
                // A missing state reads as NONE. An unknown name makes valueOf throw, which is
                // reported below as a bad file.
                item.state = CacheItem.CacheItemState.valueOf(object.optString("state", "NONE"));
                item.size = object.optInt("size");
                synchronized (this) {
                    // A missing "uri" throws JSONException and ends the load. Entries already put
                    // stay in this map.
                    items.put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad content is reported as a plain IOException, apart from FileNotFoundException.
            throw new IOException("Bad cache file " + filename, e);
        }
        deleteEvicted();
    }

    /**
     * Writes the entries, eldest first, to the named file in the app's storage. A cancelled task
     * leaves the file untouched.
     */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The lock covers only building the JSON; the file is written after it is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task != null && task.isCancelled()) return;
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("cached", item.cached)
                            .put("state", item.state.name())
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file. A cancel after the snapshot no longer stops the
        // write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // org.json leaves out a key whose value is null. A null path is therefore not written
            // and reads back as "".
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
