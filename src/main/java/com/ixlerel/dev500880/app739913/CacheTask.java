package com.ixlerel.dev500880.app739913;

/**
 * A load or save of an AudioCacheMap that another thread can cancel.
 */
public interface CacheTask {
    void cancel();

    /**
     * The running load or save polls this to stop early.
     */
    boolean isCancelled();
}
