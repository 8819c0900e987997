package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map file named by FILENAME into a new map, registers that map with
 * AudioCacheService under the filename and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 * The answers carry FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /** Cancels the running load when the service is destroyed; no intent is handled after that. */
    private final CacheTask cancelSignal = new CancelSignal();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void sendResult(String result, String filename, boolean merge) {
        Intent broadcastIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no filename, so nothing is loaded or reported.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", false);
        // A fresh map for each intent. It is registered only after a complete load, so a half-read
        // or failed map never replaces the registered one.
        AudioCacheMap cacheMap = new AudioCacheMap();
        try {
            cacheMap.load(this, filename, cancelSignal);
            // load stops quietly between entries when cancelled, so the flag is checked here and
            // the partial map is dropped.
            if (cancelSignal.isCancelled()) {
                sendResult("CANCELLED", filename, merge);
            } else {
                AudioCacheService.putCache(filename, cacheMap);
                sendResult("LOADED", filename, merge);
            }
        } catch (FileNotFoundException e) {
            sendResult("FILE_NOT_FOUND", filename, merge);
        } catch (IOException e) {
            e.printStackTrace();
            sendResult("ERROR", filename, merge);
        }
    }

    @Override
    public void onDestroy() {
        // Signals the load still running on the worker thread before the service goes away.
        cancelSignal.cancel();
        super.onDestroy();
    }
}
