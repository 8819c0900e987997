/*
 * Runs playlist load, expand, save and cancel requests for the app and reports each outcome
 * through local broadcasts. Requests are queued and handled one at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences under STATUS, so the static helpers can report progress from any component without
 * binding to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which a later EXPAND or SAVE reads, so LOAD or setCurrentPlaylist must come first. CANCEL is
 * acted on in onStartCommand on the main thread, where it flags the loader or builder in use.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589477960_42b377dd65_PlaylistManager extends IntentService {

    /**
     * PACKAGE prefixes the action and broadcast names, and also names the shared preferences file
     * that holds the status.
     */
    private static final String PACKAGE = "com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PACKAGE = "com.ixlerel.dev500880.app739913.PlaylistManager";

    /**
     * LOAD, EXPAND and SAVE are processed in onHandleIntent, while CANCEL takes effect in
     * onStartCommand before it is queued.
     */
    public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

    /**
     * Broadcast extras: NOT_LOADED carries status and filename, LOADED carries filename and
     * playlist id, EXPANDED carries the playlist id, SAVED carries the filename, and ERROR carries
     * the status plus whichever of filename and id is known.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    /**
     * Each of these ids names a string array resource, and the four arrays are passed together to
     * addTracks during EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus constant name taken from the status field at the moment of
     * broadcasting.
     */
    static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";

    /**
     * Key under which the status name is stored inside the PACKAGE preferences file.
     */
    static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Static, so a playlist loaded by one intent is still there for a later EXPAND or SAVE, and so
     * the static accessors can reach it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent for action LOAD of the given file, without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, whereas a LOAD intent without
        // this extra gets a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589477960_42b377dd65_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the specified playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read returns null without setting a status; the caller
                // then reports cancellation from the loader state.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Reading was cancelled or failed.
                    return playlist;
                }
                // Example: maxAge 86,400,000 (one day) and a file modified two days ago gives an
                // age of 172,800,000, which exceeds the limit, so the result is STALE with no
                // playlist. A negative age means lastModified is later than now.
                long ageMillis = now - loader.lastModified;
                if (maxAgeInMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeInMilliseconds)) {
                    // File is too old (or dated in the future).
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Conversion happens only after the freshness check. FRESH is set and AudioService
                // is notified before onHandleIntent stores currentPlaylist and broadcasts.
                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of the manager.
     *
     * @param context context
     * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored string must be a PlaylistStatus constant name, since valueOf throws
            // IllegalArgumentException otherwise; putStatusPref writes only name() values.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns PACKAGE with a trailing dot, the same prefix the action and broadcast names start
     * with.
     */
    public static String getNamePrefix() {
        return PACKAGE + ".";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING; the error
        // broadcast includes the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in loader, so a CANCEL in onStartCommand can mark it cancelled,
            // while onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // Success returns early, so the ERROR_SAVING below is reached only after an
                // IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together, so broadcasts and getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is persisted
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before broadcastError
        // for receivers to get the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a load or expand is in progress, false otherwise.
     *
     * @param context context
     * @return whether a load or expand is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so this works even when the service is not running. A status
        // left by a finished service stays until the next setStatus.
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audioplayer_1589477960_42b377dd65_PlaylistManager() {
        super("Audioplayer_1589477960_42b377dd65_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is still pending or running is marked cancelled, except during a save, so
        // that a write is left to finish. A pending or running builder is cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 1000*60*60*24 = 86,400,000 ms, which is
                // one day.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, so a playlist that finished just
                    // as CANCEL arrived is still reported as CANCELLED_LOADING. This overwrites
                    // the status that loadPlaylist set.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                            return;
                        }
                        // Reached when loadPlaylist returned null without a cancel, for example
                        // STALE, NOT_FOUND or ERROR_LOADING. The status extra tells receivers
                        // which case occurred.
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the extra to be true and the filename not to be empty. A
                    // null filename passes this test, and savePlaylist then turns it into
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder keeps the current playlist's id and name and copies
                                // its four source settings, so only the tracks come from the
                                // resource arrays.
                                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (builder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.titleSource = playlist.titleSource;
                                    builder.descriptionSource = playlist.descriptionSource;
                                    builder.typeSource = playlist.typeSource;
                                    builder.extraSource = playlist.extraSource;
                                    expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a cancel during building reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the EXPANDED
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, replacing
                        // EXPANDED as the stored status.
                        if (saveAfterExpanding) {
                            // It's not necessary to set the status myself in the following method,
                            // as it's always done (passed or failed).
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was built, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING right away for a null
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds; if nothing was loaded, set or expanded,
                // the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it interrupts the
            // work in progress instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by LOAD after loading and by EXPAND before building.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service triggers onDestroy, which repeats its own cancellation
                // checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
