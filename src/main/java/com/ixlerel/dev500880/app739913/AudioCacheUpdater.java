/*
 * Runs cache-update requests one at a time on a background worker. A SET_DOWNLOADED request loads
 * the audio cache map from the named file, marks the given key as downloaded at the given path,
 * and saves the map back. Each outcome is announced through an in-process broadcast of SAVED,
 * CANCELLED or ERROR that carries the request's extras. The load or save in progress is held in
 * cacheTask, so a CANCEL request handled by onStartCommand on the main thread, or the service's
 * destruction, can signal it. On Android O and later each incoming request puts the service in the
 * foreground, and the worker leaves the foreground once it finishes a request.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Signal for the load or save now running on the worker, or null between steps; the main
     * thread reads it to cancel that step.
     */
    private CacheTask cacheTask;
    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers in this process
     * see them.
     */
    private LocalBroadcastManager localBroadcaster;
    /**
     * True while startForeground is in effect, so the worker, onDestroy and a cancel each stop the
     * foreground only when it was started.
     */
    private boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private static String channelId = "audio_cache";
    /**
     * One fixed id for every foreground notification, so each new request updates the same
     * notification instead of adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Tells listeners a load or save was cancelled, copying the request's extras so they can tell
     * which file and key it concerned.
     */
    private void sendCancelled(Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            bintent.putExtras(extras);
        }
        localBroadcaster.sendBroadcast(bintent);
    }

    /**
     * Reports a failed or incomplete request with the same extras as sendCancelled.
     */
    private void sendError(Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            Bundle extras = intent.getExtras();
            // A request with no extras at all has none to pass on.
            if(extras != null) {
                bintent.putExtras(extras);
            }
        }
        localBroadcaster.sendBroadcast(bintent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every send method uses this
        // broadcaster.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is quiet and hidden on the
        // lock screen, and it backs the saving notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Flags a load or save still running on the worker so that step can stop and report
        // cancellation.
        if(cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if(isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Every exit from this block, by break or by falling off its end, still reaches the
        // foreground cleanup below.
        handling: {
            if(intent != null) {
                final String action = intent.getAction();
                if("com.ixlerel.dev500880.app739913.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.AUDIO_CACHE_FILENAME");
                    // The filename, key and path must all be present and non-empty; if any is not,
                    // control drops to the error broadcast.
                    if(filename != null && filename.length() > 0) {
                        String key = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.KEY");
                        if(key != null && key.length() > 0) {
                            String path = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.PATH");
                            if(path != null && path.length() > 0) {
                                AudioCacheMap cacheMap = new AudioCacheMap();
                                // The worker keeps its own reference, since onDestroy on the main
                                // thread may null the field while the load or save runs.
                                CacheTask task = new CancelSignal();
                                cacheTask = task;
                                try {
                                    cacheMap.load(AudioCacheUpdater.this, filename, task);
                                    // A cancelled load ends the request before the map is changed
                                    // or saved.
                                    if(task.isCancelled()) {
                                        sendCancelled(intent);
                                        cacheTask = null;
                                        break handling;
                                    }
                                    cacheTask = null;
                                } catch (FileNotFoundException e) {
                                    //ignore
                                } catch (IOException e) {
                                    // Any other read failure stops the request with an error
                                    // broadcast.
                                    e.printStackTrace();
                                    sendError(intent);
                                    cacheTask = null;
                                    break handling;
                                }

                                // A missing cache file is not an error: the update goes on with
                                // the map as load left it, so the entry is still set and saved.
                                cacheMap.setPath(key, path);
                                cacheMap.setDownloaded(key, true);
                                cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                                if(filename != null && filename.length() > 0) {
                                    // Each step gets its own signal, so cacheTask points at
                                    // whichever step is in progress.
                                    task = new CancelSignal();
                                    cacheTask = task;
                                    try {
                                        cacheMap.save(AudioCacheUpdater.this, filename, task);
                                        if(task.isCancelled()) {
                                            sendCancelled(intent);
                                            break handling;
                                        }
                                        cacheTask = null;
                                        // Success is reported with the request's extras, and the
                                        // break skips the error broadcast below.
                                        Intent bintent = new Intent();
                                        bintent.setAction("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.SAVED");
                                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            Bundle extras = intent.getExtras();
                                            bintent.putExtras(extras);
                                        }
                                        localBroadcaster.sendBroadcast(bintent);
                                        break handling;
                                    } catch (IOException e) {
                                        // A failed save falls through to the error broadcast.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when the save threw.
                    sendError(intent);
                } else if("com.ixlerel.dev500880.app739913.AudioCacheUpdater.action.CANCEL".equals(action)) {

                }
            }
        }
        // Runs after every request, so the notification goes once the worker is done with it.
        if(isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before the worker takes it, so a cancel
        // can reach a step already running.
        if(intent != null) {
            // On Android O and later each request shows the saving notification and puts the
            // service in the foreground while it is queued or handled.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Cancelling here acts at once on the running step; the worker then reports
                // CANCELLED, and stopSelf ends the service, whose onDestroy cancels again if a
                // step is still set.
                if (action.equals("com.ixlerel.dev500880.app739913.AudioCacheUpdater.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // Every request, a CANCEL included, is still handed to IntentService for queueing; on the
        // worker, CANCEL does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }
}
