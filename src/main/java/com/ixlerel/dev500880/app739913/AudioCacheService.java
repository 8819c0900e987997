/*
 * Keeps an in-memory map of audio cache items, keyed by content URI, for one named cache file at a
 * time, and drives separate services that download audio, load and save cache files, and update
 * other cache files. Clients reach it through the binder from onBind or through start intents.
 * Every outcome comes back as a local broadcast to one of four receivers, which update the map and
 * re-announce the result as this service's own broadcast. A static registry keyed by filename
 * hands maps to and from the loader and saver, and loaderFilename and saveFilename drop a repeat
 * request for a name already in flight. Each started download raises a counter that keeps the
 * service in the foreground; when results bring it back to zero, a save runs if anything changed
 * since the last completed save, so onCreate must run before any of this.
 */
package com.ixlerel.dev500880.app739913;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients and also accepts the same requests as start intents
 * in onStartCommand; every receiver and callback runs on the thread that LocalBroadcastManager
 * delivers on, and they all share the fields below without locking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose entries cacheMap holds. It starts empty, which setCurrentFile
     * reads as no file chosen yet. It is also sent to the downloader as AUDIO_CACHE_FILENAME, so a
     * reply can be matched to the file it was started for.
     */
    private String currentFilename = "";
    /**
     * Name of the save now running. startSaver refuses a second save of the same name until a
     * SAVED, CANCELLED or ERROR reply for it clears this back to empty.
     */
    private String saveFilename;
    /**
     * Name of the load now running. startLoader skips a repeat request for it, and only non-merge
     * loader replies naming it are acted on; it is cleared when such a reply arrives.
     */
    private String loaderFilename;
    /**
     * A name waiting to be loaded. Each saver reply for the current save starts the loader for it
     * and then empties it, and startLoader also empties it when it loads that name directly.
     */
    private String queuedFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set to the current time on each status change and after each load or merge;
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime; // timestamp of last change
    /**
     * Set only when the saver reports SAVED for the file named in saveFilename, to the time that
     * save started, so changes made while it wrote still count as pending.
     */
    private long lastSaveTime; // timestamp of last save
    /**
     * Time the running save was started by startSaver. It is copied into lastSaveTime only when
     * the matching SAVED reply arrives.
     */
    private long saveStartTime;
    /**
     * Map for currentFilename. It is replaced by switchCache and by a merge load, and is null
     * after onDestroy, which is why the public accessors check it for null.
     */
    private AudioCacheMap cacheMap;
    /**
     * URIs whose download was started here or reported DOWNLOADING. The ArraySet is created lazily
     * and set back to null once it is emptied, so a null set means no pending downloads.
     */
    private Set<String> pendingUrls;
    /**
     * Rises once for each downloadWithState call that starts a download, and falls once
     * for each finished, cancelled or failed download that was pending or belonged to the current
     * file. It is clamped at 0, and the foreground state is dropped only when it reaches 0.
     */
    private int foregroundCount;
    /**
     * Set in onCreate. PROGRESS updates post through it under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update rewrites one
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Like the three setters after it, forwards to the current map and does nothing when cacheMap
     * is null, as before onCreate or after onDestroy.
     */
    public final void setItemSize(String content_uri, int size) {
        if (cacheMap!=null) {
            cacheMap.setSize(content_uri, size);
        }
    }

    public final void setItemSizeState(String content_uri, int size, CacheItem.CacheItemState stateNew) {
        if (cacheMap!=null) {
            cacheMap.setSizeAndState(content_uri, size, stateNew);
        }
    }

    public final void setItemState(String content_uri, CacheItem.CacheItemState stateNew) {
        if (cacheMap!=null) {
            cacheMap.setState(content_uri, stateNew);
        }
    }

    public final void setItemDownloaded(String content_uri, boolean downloaded) {
        if (cacheMap!=null) {
            cacheMap.setDownloaded(content_uri, downloaded);
        }
    }

    /**
     * Returns an empty string when there is no map, so callers get a non-null value.
     */
    public final String getCacheDirectory() {
        return (cacheMap!=null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Handed to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path that could not be
     * removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() { // Callback for delete results
        @Override
        public void onDeleteResult(String content_uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(content_uri, path);
            } else {
                broadcastErrorMessage(content_uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each call adds one to foregroundCount, and each must be matched by one decrement in a
     * receiver. The id is the one PROGRESS updates post under, so progress replaces this
     * notification's text.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to each map made current. Every state change stamps lastChangeTime, which marks the
     * cache as needing a save. It then broadcasts STATUS_CHANGE with the state's enum name and the
     * URI, and passes the change on to the client listener if one is set.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() { // Callback for status change
        @Override
        public void onStatusChanged(String content_uri, CacheItem.CacheItemState statusNew) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.STATUS", statusNew.name());
            broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILE", content_uri);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (clientListener != null) {
                clientListener.onStatusChanged(content_uri, statusNew);
            }
        }
    };

    /**
     * Static, so maps outlive a service instance and are shared by filename within the process.
     * The saver is started with only a name after putCache, and LOADED replies are resolved with
     * getCache. The ConcurrentHashMap is created on the first put.
     */
    private static Map<String, AudioCacheMap> audioMaps;

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name instead of
     * storing it.
     */
    public static void putCache(String filename, AudioCacheMap audioCacheMap) {
        if (filename==null || filename.length()<=0) return;

        if (audioMaps==null) {
            audioMaps = new ConcurrentHashMap<>();
        }
        if (audioMaps!=null) {
            if (audioCacheMap!=null) {
                audioMaps.put(filename, audioCacheMap);
            } else {
                audioMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename==null || filename.length()<=0) return null;
        if (audioMaps==null) {
            return null;
        } else {
            return audioMaps.get(filename);
        }
    }

    /**
     * Writes the flag "notfound_" + filename into the private "AudioCacheService" preferences;
     * mergeAndDeleteFile reads it and will not merge that file again. apply() writes
     * asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp!=null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns without starting anything for an empty name, a null map, or a name whose save is
     * already running, so a repeat request is dropped rather than queued. The map is registered
     * before the saver starts because the saver's intent carries only the name.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename==null || filename.length()<=0) return;
        if (audioCacheMap==null) return;
        if (filename.equals(saveFilename)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        putCache(filename, audioCacheMap);
        saverIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        saveFilename = filename;
        // Recording the start rather than the finish means a change stamped during the write stays
        // newer than lastSaveTime.
        saveStartTime = System.currentTimeMillis();

        // On Android 8 and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If no map is registered under the name, an empty map is created, registered and made
     * current, and a load is started. Its LOADED reply later calls this again with merge set. If a
     * map is registered, it takes over this service's listeners. When merge is set and it differs
     * from the current map, the current map's entries are merged into it before it becomes
     * current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMapNew = getCache(filename);
        if (audioCacheMapNew == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            putCache(filename, cacheMap);
            // Example: setCurrentFile("b") with nothing registered under "b" makes an empty map
            // current at once. On LOADED for "b", if the loader has registered a different map
            // under "b", the entries gathered meanwhile are merged into it.
            startLoader(filename);
        } else {
            audioCacheMapNew.deleteListener = deleteListener;
            audioCacheMapNew.statusListener = statusChangeListener;
            if (merge && cacheMap!=null && audioCacheMapNew!=cacheMap) {
                audioCacheMapNew.merge(cacheMap);
            }
            cacheMap = audioCacheMapNew;
        }

        // Set in both branches, so a LOADED reply for this name is accepted even though the
        // placeholder map is still empty.
        currentFilename = filename;
    }

    /**
     * Saves only when some change is newer than the last completed save; used when the foreground
     * count drops to zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by downloadWithState when the item is already downloaded and its file exists, in place
     * of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The FILE extra is an empty string, so listeners cannot tie this error to an item. It is used
     * for loader and saver failures and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastError, but carries a readable message and the URI it concerns.
     */
    final void broadcastErrorMessage(String content_uri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILE", content_uri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond a save started counts as
     * saved. Example: a save started at 1200 reports SAVED, so lastSaveTime is 1200; a change at
     * 1500 gives 1500 > 1200, so the cache is still pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Posts on the "audio_cache" channel that onCreate creates. setOnlyAlertOnce keeps repeated
     * progress updates from alerting again, and setOngoing keeps the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Skips a null or empty name and a name already loading; the reply clears loaderFilename. The
     * loader is started with plain startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename==null || filename.length()<=0) return;
        if (filename.equals(loaderFilename)) return; // wait for loader to finish loading for filename
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        loaderFilename = filename;
        startService(loaderIntent);

        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Sent after a normal load and after a merge load; in the merge case, the name is the file
     * that was merged and deleted.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both loader and saver cancellations, so the name alone does not tell which one was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles the loader's four outcomes. Replies carrying MERGE_AND_DELETE come from
     * mergeAndDeleteFile; all others come from startLoader. Only the latter are checked against or
     * clear loaderFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge of the current file into itself is ignored.
                        if (!(filename.length()>0 && !filename.equals(currentFilename))) {
                            return;
                        }
                        // This is the map just loaded for the other file. The current map's
                        // entries are merged into it, and it becomes the current map, registered
                        // under currentFilename.
                        AudioCacheMap cacheMapNew = getCache(filename);
                        if (cacheMapNew !=null) {
                            cacheMapNew.deleteListener = deleteListener;
                            cacheMapNew.statusListener = statusChangeListener;

                            if ((cacheMapNew!=cacheMap) && (cacheMap!=null)) {
                                cacheMapNew.merge(cacheMap);
                            }
                            cacheMap = cacheMapNew;
                            putCache(currentFilename, cacheMap);
                            // delete the internal cache file
                            final String deletingFilename = filename;
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs in the background, and its result is
                            // not checked.
                            final File fileToDelete = getFileStreamPath(deletingFilename);
                            final String deletingPath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() { // Deletes files on non-UI thread
                                    @Override
                                    public void onComplete(boolean success) {
                                    }
                                }).execute(deletingPath);
                            }

                            // The file is flagged whether or not it existed or was deleted, so
                            // mergeAndDeleteFile will not try it again.
                            markNotFound(AudioCacheService.this, deletingFilename);

                            // Only the other file's registry entry is removed; the merged map
                            // stays registered under currentFilename.
                            if (deletingFilename!=null && deletingFilename.length()>0 && audioMaps!=null) {
                                audioMaps.remove(deletingFilename);
                            }

                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current name. If no map was registered for the file, none
                            // of this happens and no broadcast is sent.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(deletingFilename);
                        }
                    } else {
                        // A load that finishes after the user switched to another file is dropped;
                        // applying it would replace the newer current map. Its name is let go, so
                        // that file can be loaded again.
                        if (!filename.equals(currentFilename)) {
                            if (filename.equals(loaderFilename)) loaderFilename = "";
                            return;
                        }
                        // The name equals currentFilename here, so entries recorded in the
                        // placeholder map while loading are merged into the loaded map when the
                        // loader registered a different one.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) queuedFilename = "";
                        // Stamping a change makes the freshly loaded map count as unsaved, so it
                        // is written at the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so startLoader accepts a later load of this same name.
                        loaderFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                // A cancel for any other name, such as an older load, is ignored.
                if (filename!=null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so it is not retried. A missing normal load
                // raises an error, and the empty placeholder map stays current.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename!=null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            } else if ("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", false);
                // Merge errors are ignored and not flagged, so a later mergeAndDeleteFile may try
                // that file again.
                if (!merge && filename!=null && filename.equals(loaderFilename)) {
                    broadcastError();
                    loaderFilename = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name; an empty name makes startSaver return without
     * saving.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Acts only on replies naming the save now running, so a reply for an older save leaves
     * lastSaveTime and saveFilename alone.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets startSaver accept the next save of this same file.
                    saveFilename = "";
                    // A load waiting in queuedFilename starts only after the current save has
                    // ended; CANCELLED and ERROR do the same below.
                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";

                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
                if (filename!=null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";

                    if (queuedFilename!=null && queuedFilename.length()>0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Duplicates collapse in the set, so a URI added by both downloadWithState and a DOWNLOADING
     * reply is stored once and removed by one result.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Null-safe on both the set and the URI; the set is null whenever nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingUrls != null && fromUri!=null && pendingUrls.contains(fromUri);
    }

    /**
     * Every downloader reply names the cache file the download was started for. A reply is
     * "current" when that name matches currentFilename; a reply for another file still updates the
     * current map when the map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename!=null && filename.equals(currentFilename);
            if ("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (current || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH");
                    // The URI also goes into pendingUrls here, so a result reaching only this
                    // broadcast path is still counted as pending.
                    cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                    addPendingUrl(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        // The caller's PendingIntent is fired only when AUTOPLAY was set; if it
                        // was cancelled in the meantime, that is silently skipped.
                        if (intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // pass
                                }
                            }
                        }

                        // Read before the URI is removed below, since isPendingDownload checks the
                        // same set; reading it afterwards would always give false for a
                        // non-current file.
                        final boolean stopForeground = current || isPendingDownload(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started give a count of 2. The first result drops
                        // it to 1 and the service stays in the foreground. The second drops it to
                        // 0, so the cache is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Saving before leaving the foreground writes the DOWNLOADED state
                                // just set into the cache file.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // update the cache the download was started for
                    if (!current) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH");
                        // All three values must be present, or the other file's cache is not
                        // updated.
                        if (filename!=null && !filename.isEmpty() && fromUri!=null && !fromUri.isEmpty() && toPath!=null && !toPath.isEmpty()) {
                            // Copies all of the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the file, key and path the updater needs;
                            // its reply arrives at AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlerel.dev500880.app739913.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (current || cacheMap.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev500880.app739913.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev500880.app739913.extra.TOTAL_BYTES", 0);

                        // Shows only the last path segment. Example: "/data/cache/a.mp3" becomes
                        // "a.mp3", and a path with only backslashes is split at the last one. With
                        // no TO_PATH, the text is empty.
                        String filenameShort = "";
                        String toPath = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH");
                        if (toPath!=null) {
                            filenameShort = toPath;
                            int slashPos = filenameShort.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = filenameShort.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filenameShort = filenameShort.substring(slashPos + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filenameShort)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the startForeground id, so it rewrites the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (current || cacheMap.contains(fromUri)) {
                        // No broadcast is sent here; the counter and pending set are updated the
                        // same way as for DOWNLOADED.
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                        final boolean stopForeground = current || isPendingDownload(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheItemState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI; otherwise the generic error
                        // with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlerel.dev500880.app739913.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The same extras as broadcastErrorMessage: the message and the URI.
                            broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        final boolean stopForeground = current || isPendingDownload(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (stopForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles replies from AudioCacheUpdater for downloads finished under another cache file,
     * keyed by KEY. The counter is lowered only if the URI is still pending. If
     * FileDownloaderReceiver already cleared it because the current map held it, the count is not
     * lowered twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.KEY");
                if (fromUri==null || fromUri.length()<=0) return;

                String toPath = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.PATH");

                // Autoplay fires here from the updater's reply extras, so a download for another
                // file can still start playback once its cache entry is saved.
                if (intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // pass
                        }
                    }
                }

                // Read before removal, for the same reason as in FileDownloaderReceiver.
                final boolean stopForeground = isPendingDownload(fromUri);
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                broadcastDownloaded(fromUri, toPath);

                if (stopForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.KEY");
                if (fromUri==null || fromUri.length()<=0) return;

                final boolean stopForeground = isPendingDownload(fromUri);
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                if (stopForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.KEY");
                if (fromUri==null || fromUri.length()<=0) return;

                final boolean stopForeground = isPendingDownload(fromUri);
                if (pendingUrls != null) {
                    pendingUrls.remove(fromUri);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                if (stopForeground) {
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }
        }
    }

    // clients
    private StatusListener clientListener;

    /**
     * Same as downloadWithState with no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadFile(String fromUri) {
        return downloadWithState(fromUri, false,false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // sanity checks
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;

        // Skip if not queued or downloading
        CacheItem.CacheItemState status = cacheMap.getState(fromUri);
        // Only a queued or downloading item is cancelled, and its state is left unchanged here.
        // The CANCELLED reply from FileDownloader sets it and releases the foreground count.
        if (!(status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING)) {
            return; // not queued or downloading (no cancellation needed)
        }

        Intent cancelIntent = new Intent("com.ixlerel.dev500880.app739913.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
        cancelIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TIMESTAMP", System.currentTimeMillis());
        // Carries the current file name, so the downloader's CANCELLED reply is treated as
        // current.
        cancelIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(cancelIntent);
    }

    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Returns false with no map, an empty URI, no network per NetworkUtils.isAvailable, or an
        // item not marked downloaded; otherwise it returns true, even when the stored path is
        // empty and nothing is changed.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isAvailable() || !cacheMap.isDownloaded(fromUri)) return false;

        final String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
                // The delete runs in the background, and the item is reset to not-downloaded and
                // READY only after it succeeds; a failure leaves it downloaded and broadcasts a
                // message.
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() { // Deletes files on non-UI thread
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(path);
            } else {
                // The file is already gone, so the flags are reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
            }
        }

        return true;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when there is no map.
        return (cacheMap!=null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String content_uri) {
        return (cacheMap!=null) && cacheMap.contains(content_uri);
    }

    @Override
    public final boolean isItemDownloaded(String content_uri) {
        return (cacheMap!=null) && cacheMap.isDownloaded(content_uri);
    }

    @Override
    public final String getCachedPath(String content_uri) {
        return (cacheMap!=null) ? cacheMap.getPath(content_uri) : "";
    }

    @Override
    public final String getCacheName(String content_uri) {
        return (cacheMap!=null) ? cacheMap.getName(content_uri) : "";
    }

    /**
     * An empty name is ignored, and the same name as the current one does nothing. With no current
     * name yet, the new file's map absorbs the entries gathered so far. Otherwise the old map is
     * registered and saved under its name, then the new file is switched in without merging.
     * Example: from "a" to "b": register and save "a", then switchCache("b", false).
     */
    @Override
    public final void setCurrentFile(String filename) {
        if (filename.length()<=0) return;
        if (cacheMap!=null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename==null || currentFilename.length()<=0) {
                switchCache(filename, true);
                return;
            }
            putCache(currentFilename, cacheMap);
            saveCache(currentFilename);
        }

        // With no map, as after onDestroy, nothing is saved and the new file is switched in
        // directly.
        switchCache(filename, false);
    }

    // service
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder wrapping this service, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8, where a notification needs one. This
        // low-importance channel has no badge, lights or vibration and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize if empty or first time
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered once with the local broadcast manager, so it hears only
        // broadcasts sent within this app.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.DOWNLOADED"); // create intent filter for download status messages
            downloaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starts with no save recorded as running, so startSaver's repeat check cannot
                // match a stale name.
                saveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.ixlerel.dev500880.app739913.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can reach this instance while it is torn
        // down; the save started below therefore has its SAVED reply go unheard here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled, since it saves the current map under
        // currentFilename.
        saveIfChanged();

        // A map registered in the static audioMaps can outlive this service, so its listeners are
        // detached to keep its callbacks from reaching a destroyed instance.
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has the platform call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // audio data
    @Override
    public final boolean downloadWithState(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, so there is no second download and no extra
        // foreground count.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // sanity checks
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        // A download is skipped only when the item is marked downloaded and its file still exists;
        // if the file is gone, it downloads again.
        if (!overwrite && cacheMap.isDownloaded(fromUri)) { // overwrite previously downloaded file?
            String toPath = cacheMap.getPath(fromUri);

            if ((new File(toPath)).exists()) {
                // download already finished and local file exists
                cacheMap.setState(fromUri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true; // do not download twice -- file already in cache
            }
        }

        // Skip downloading if unavailable
        if (!NetworkUtils.isAvailable()) return false;

        // The service enters the foreground and the counter rises only here, once a download is
        // sure to start, so no early return leaves a count that nothing takes back.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Set before the path is resolved, so listeners see the item queued before the downloader
        // starts.
        cacheMap.setState(fromUri, CacheItem.CacheItemState.QUEUED); // not in cache -- start downloading

        // Create the download directory if needed
        (new File(cacheMap.getDirectory())).mkdirs();

        // The path is stored in the map and read back for TO_PATH, so the map and the download
        // share one path.
        final String toPath = cacheMap.resolvePath(fromUri); // resolve URI to filesystem path name
        cacheMap.setPath(fromUri, toPath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", autoplay);
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypePatterns = new ArrayList<String>();
        unacceptableMimeTypePatterns.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.ixlerel.dev500880.app739913.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypePatterns);
        startService(downloaderIntent);

        // Added after starting, so later calls for this URI return early until a result removes
        // it.
        addPendingUrl(fromUri);

        return true;
    }

    @Override
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length()>0) {
            boolean notFound = false;
            if (filename.length()>0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp!=null) {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            // Returns when the file is flagged not found or is the current file.
            if (!(!notFound && !filename.equals(currentFilename))) return;

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FILENAME", filename);
            loaderIntent.putExtra("com.ixlerel.dev500880.app739913.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    // command line
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only keep the service started; the other actions map onto the public
        // methods.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
            // A missing name falls back to the current file; if that is empty too, startSaver
            // receives an empty name and does nothing.
            if (filename==null || filename.length()==0) { // no filename given?
                if (currentFilename!=null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED, the save runs only when hasPendingChanges is true; without it,
            // it runs even when nothing changed, unless a save of that name is already running.
            if (intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.ONLY_IF_CHANGED", false)) {
                if (hasPendingChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FILENAME");
            if (filename==null || filename.length()==0) { // no filename given?
                if (currentFilename!=null && currentFilename.length()>0) {
                    filename = currentFilename;
                }
            }
            // The LOADED reply switches maps only if this name is still current by then.
            startLoader(filename);
        } else if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT");
            downloadWithState(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev500880.app739913.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated unless start
        // intents are still pending.
        return START_NOT_STICKY;
    }
}
