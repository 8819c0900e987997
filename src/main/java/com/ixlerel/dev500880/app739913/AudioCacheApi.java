/*
 * Declares the cache operations on tracks, each naming a track by its URI string, and a nested
 * listener that receives a URI with its new CacheItem state.
 */
package com.ixlerel.dev500880.app739913;

import android.app.PendingIntent;

/**
 * What the players call on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    /** Told about every change of an item's state. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this outside its lock, and only when setSizeAndState finds the new
         * state differs from the stored one.
         */
        void onStatusChanged(String content_uri, CacheItem.CacheItemState state);
    }

    boolean downloadWithState(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void mergeAndDeleteFile(String filename);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String content_uri);

    boolean isItemDownloaded(String content_uri);

    String getCachedPath(String content_uri);

    String getCacheName(String content_uri);

    void setCurrentFile(String filename);
}
