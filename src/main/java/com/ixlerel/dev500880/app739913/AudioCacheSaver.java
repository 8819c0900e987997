package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map AudioCacheService registered under FILENAME to that file and reports SAVED,
 * CANCELLED or ERROR with FILENAME. It is started as a foreground service, so it shows the saving
 * notice on the channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    /** Cancels the running save when the service is destroyed; no intent is handled after that. */
    private final CacheTask cancelSignal = new CancelSignal();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void sendResult(String result, String filename) {
        Intent broadcastIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26 a service started in the foreground must call startForeground soon, so the
        // notice goes up before the intent is queued. The "audio_cache" channel comes from
        // AudioCacheService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false).build());
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
        // Null when no map is registered under this name, for example before the loader has loaded
        // it.
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            sendResult("ERROR", filename);
        } else {
            try {
                cacheMap.save(this, filename, cancelSignal);
                // save returns normally when cancelled, so the flag decides between CANCELLED and
                // SAVED.
                sendResult(cancelSignal.isCancelled() ? "CANCELLED" : "SAVED", filename);
            } catch (IOException e) {
                e.printStackTrace();
                sendResult("ERROR", filename);
            }
        }
        // Runs after every intent, also on error, and removes the notice.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        // Signals the save still running on the worker thread.
        cancelSignal.cancel();
        super.onDestroy();
    }
}
