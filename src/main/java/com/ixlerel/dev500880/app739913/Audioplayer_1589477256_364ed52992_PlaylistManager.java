package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by local broadcasts.
 */
public class Audioplayer_1589477256_364ed52992_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread; a cancel request reaches the current loader or
     * builder through them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static so the playlist outlives each service instance; the load and expand actions replace
     * it and the save action reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only on the main thread by a cancel request and never reset, so every later intent
     * handled by this instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the status written to shared preferences; broadcasts read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    
    public Audioplayer_1589477256_364ed52992_PlaylistManager() {
        super("Audioplayer_1589477256_364ed52992_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cut short by destruction, but a running expansion is still
        // cancelled below.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (null != builder && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancel is handled here on the main thread because onHandleIntent would only see it after the
     * queued intents before it had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (null != builder)
                    builder.cancel();
                stopSelf();
            }
        }

        // The intent, a cancel intent included, is still passed on and queued for onHandleIntent,
        // which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return "com.ixlerel.dev500880.app739913.Audioplayer_1589477256_364ed52992.PlaylistManager.";
    }

    /**
     * An extra used for the filename of a file to be loaded.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME";

    /**
     * An extra used for the max age in milliseconds that a file to be loaded
     * must have.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra used when a playlist is expandable. Provides the id of the
     * XML string array resource for all expanded file names.
     */
    private static final String EXTRA_FILES_RES_ID     = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra used when a playlist is expandable. Provides the id of the
     * XML string array resource for all expanded title names.
     */
    private static final String EXTRA_TITLES_RES_ID    = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An extra used when a playlist is expandable. Provides the id of the
     * XML string array resource for all expanded description strings.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra used when a playlist is expandable. Provides the id of the
     * XML string array resource for all expanded track types.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra telling whether an expanded playlist shall be saved afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra used by the broadcasts to provide the id of the playlist
     * concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An extra used by the broadcasts to provide the name of the file
     * concerned.
     */
    private static final String EXTRA_FILENAME_BROADCAST = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME";

    /**
     * An extra used by the error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.STATUS";

    /**
     * Indicates that a playlist was loaded successfully.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Indicates that a playlist was expanded successfully.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Indicates that a playlist was saved successfully.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Indicates that an error has occurred while loading, expanding or saving
     * a playlist.
     */
    private static final String BROADCAST_ERROR_OCCURED = getPrefix() + "broadcast.ERROR";

    /**
     * Indicates that loading has failed.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action used to cancel loading, expanding or saving.
     */
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * An action used to load a playlist from a file.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * An action used to save the current playlist to a file.
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * An action used to expand a playlist to all its possible entries.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status from shared preferences so other components can query it without binding;
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = contextWrapper.getSharedPreferences(
                "com.ixlerel.dev500880.app739913.Audioplayer_1589477256_364ed52992.PlaylistManager", Context.MODE_PRIVATE);
        if (null != p && p.contains("STATUS")) {
            // valueOf throws if the stored string does not match a constant of the enum.
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(
                "com.ixlerel.dev500880.app739913.Audioplayer_1589477256_364ed52992.PlaylistManager", Context.MODE_PRIVATE);
        if (null != p) {
            SharedPreferences.Editor editor = p.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a reader on another thread sees the new status
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy covers loading and expanding only; a plain save does not count.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Expanding counts as saving too, since an expansion may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent =
                new Intent(ACTION_LOAD, null,
                        context, Audioplayer_1589477256_364ed52992_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; omitting the extra would
        // give the one-day default instead.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
        }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // loadPlaylist sets the detailed status, such as STALE or NOT_FOUND, that the
                // not-loaded broadcast reports.
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // loading may have been stopped by a cancel request,
                // by the loader or by the builder
                if (cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        (null != builder && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                else if (null == playlist) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME_BROADCAST, fileName);
                    broadcaster.sendBroadcast(result);
                }
                else if (null != playlist) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME_BROADCAST, fileName);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist expandable = Audioplayer_1589477256_364ed52992_PlaylistManager.currentPlaylist;
                if (null == expandable) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String expandableId = expandable.id;
                // A resource id of 0 is passed straight to getStringArray, which throws
                // Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                Playlist playlist = null;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist later rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !("".equals(fileName)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // we may have been cancelled while starting up
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandable.id);
                    return;
                }
                else if (null != expandable) {
                    Resources res = getResources();
                    if (null != res) {
                        builder = new Playlist.PlaylistBuilder(expandable.id, expandable.name);

                        if (null != builder) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The builder takes only id and title in its constructor; the other
                            // header fields are copied so the expanded playlist keeps them.
                            builder.path = expandable.path;
                            builder.type = expandable.type;
                            builder.description = expandable.description;
                            builder.version = expandable.version;

                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // the builder may have been cancelled
                if (null != builder && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandableId);
                    return;
                }
                // is it now expanded?
                else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the newly built playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                    // save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // This overwrites the EXPANDED status with SAVING and then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, expandableId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (null != loader) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!loader.isFailed() && !loader.isCancelled()) {
                    final long age = now - loader.lastModified;
                    // A negative age, meaning a modification time in the future, also counts as
                    // stale. For example, maxAge 86400000 with an age of 90000000 gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The status becomes FRESH only after toPlaylist returns; an IOException
                        // thrown there ends in ERROR_LOADING.
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later cancel request sets the state on this saving
        // loader.
        loader = new Playlist.PlaylistFile(playlist);
        if (null != loader) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME_BROADCAST, fileName);
        broadcaster.sendBroadcast(result);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_OCCURED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the last one set, so callers must set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName)
            intent.putExtra(EXTRA_FILENAME_BROADCAST, fileName);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
