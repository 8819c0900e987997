package com.ixlerel.dev500880.app739913;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy. path holds the full
 * path of the downloaded file, or "" while there is none; cached tells that the file was
 * downloaded completely.
 */
public class CacheItem {
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String path = "";
    public CacheItemState state = CacheItemState.NONE;
    /** Stored size of the track; the players set it back to 0 when they rewind it. */
    public int size;

    /** A fresh item for a URI the map does not hold. */
    public static CacheItem empty() {
        // Returns a new instance on every call, so a caller may change it without affecting other
        // items.
        return new CacheItem();
    }

    /**
     * Copies every field one by one. A field added to the class must be added here too, or copies
     * lose it.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.path = path;
        item.state = state;
        item.size = size;
        return item;
    }
}
