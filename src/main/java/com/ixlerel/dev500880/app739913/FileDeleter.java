/*
 * Each path given to execute is deleted in turn on the worker thread, and the combined result goes
 * to the callback, if one was given, when the task finishes.
 */
package com.ixlerel.dev500880.app739913;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed delete does not stop the loop, so later paths are still tried. One failure
            // makes the whole result false: deleting an existing "a" and a missing "b" reports
            // false. With no paths, the result is true.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
