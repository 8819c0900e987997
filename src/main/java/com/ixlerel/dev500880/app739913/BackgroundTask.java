package com.ixlerel.dev500880.app739913;

import android.os.AsyncTask;

/**
 * A metadata lookup run off the main thread. The result goes to the listener on the main
 * thread; a task cancelled before it finishes reports nothing.
 */
public abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected BackgroundTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the main thread. AsyncTask skips it for a cancelled task, so nothing is reported
     * then. A null listener drops the result.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
