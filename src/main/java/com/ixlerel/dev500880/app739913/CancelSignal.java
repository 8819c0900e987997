package com.ixlerel.dev500880.app739913;

/**
 * A CacheTask that is only a flag: the running load or save reads it between entries.
 */
public class CancelSignal implements CacheTask {
    /**
     * Volatile, so the running task sees a cancel from another thread without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
