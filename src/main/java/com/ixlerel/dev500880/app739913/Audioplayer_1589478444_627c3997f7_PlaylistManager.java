/*
 * Runs playlist jobs in the background: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, or saves a playlist to a file, depending
 * on the intent's action. Each job records its progress in a PlaylistStatus that is kept both in a
 * field and in SharedPreferences, and ends with a local broadcast that reports the result. The
 * static currentPlaylist links the jobs: a successful load or expand replaces it, and the expand
 * and save jobs read from it. The loader, expander and cancelled fields are written on the main
 * thread and read on the worker, so cancellation reaches a job that is already running.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixlerel.dev500880.app739913.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistFile;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistFile.State;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589478444_627c3997f7_PlaylistManager extends IntentService
{


    /**
     * Writes the playlist through a new PlaylistFile. Status moves from SAVING to SAVED or to
     * ERROR_SAVING, and a matching broadcast follows. Both the save action and the optional save
     * after an expand use this method.
     */
    private void savePlaylist(Playlist apt_playlist, String a_fileName) {


            // A null playlist, a null name or an empty name fails at once with ERROR_SAVING. The
            // error broadcast includes the file name only when it is not null.
            if (apt_playlist == null || a_fileName == null || "".equals(a_fileName)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(a_fileName, null);
                return;
            }


            setStatus(PlaylistStatus.SAVING);


            // The new PlaylistFile is stored in the shared loader field. While status is SAVING,
            // onDestroy leaves this loader alone, so a write is not cancelled part way through.
            loader = new PlaylistFile(apt_playlist);


            if (loader == null) {
                return;
            }


            try {
                loader.write(this, a_fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(a_fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(a_fileName, null);
                return;
            }



    }



    /**
     * IntentService calls this on its worker thread for one queued intent at a time. A CANCEL
     * intent queued here would only run after the current job, so cancellation is done in
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {
            final String l_action = intent.getAction();
            if (ACTION_LOAD.equals(l_action)) {


                setStatus(PlaylistStatus.LOADING);


                final String l_filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age defaults to one day. createLoadIntent
                // puts 0 here, which turns off the staleness check in loadPlaylist.
                final long l_maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);


                if (l_filename == null || "".equals(l_filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(l_filename, null);
                    return;
                }


                // blocking call
                Playlist lpt_playlist = loadPlaylist(l_filename, l_maxAgeMillisecs);


                // Cancellation is checked after the blocking load. It counts if onStartCommand set
                // the flag or if the loader or expander reports itself cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(l_filename, null);
                } else if (lpt_playlist != null) {
                    // broadcastLoaded also makes this playlist the current one. A null result
                    // instead sends a not-loaded broadcast, and its status extra gives the reason,
                    // such as NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastLoaded(l_filename, lpt_playlist);
                } else {
                    broadcastNotLoaded(l_filename);
                }


            } else if (ACTION_EXPAND.equals(l_action)) {


                setStatus(PlaylistStatus.EXPANDING);


                Playlist lpt_playlist = null;


                // Takes a local copy of the static playlist, so the whole expand works on one
                // object even if setCurrentPlaylist replaces it meanwhile.
                final Playlist lpt_playlistToExpand = currentPlaylist;


                if (lpt_playlistToExpand != null) {


                    final String l_playlistId = lpt_playlistToExpand.id;


                    // try to expand playlist


                    final int l_filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Callers must supply all four resource IDs. Resources.getStringArray throws
                    // NotFoundException for an ID of 0, and nothing here catches it.
                    final int l_titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int l_descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int l_trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);


                    String l_filename = intent.getStringExtra(EXTRA_FILENAME);


                    boolean ltr_shouldSaveAfterExpanding = false;


                    // A missing filename extra gives null, which passes this check. If saving is
                    // then requested, savePlaylist rejects the null name with ERROR_SAVING.
                    if (!"".equals(l_filename)) {
                        ltr_shouldSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }


                    // A cancel that arrives before any work starts ends the expand here, and the
                    // error broadcast carries the playlist id.
                    if (cancelled) {


                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lpt_playlistToExpand.id);
                        return;


                    } else if (lpt_playlistToExpand != null) {


                        final Resources resources = getResources();
                        if (resources != null) {


                            // The builder goes into the shared field, so onStartCommand and
                            // onDestroy can cancel it while it runs.
                            expander = new PlaylistBuilder(lpt_playlistToExpand.id, lpt_playlistToExpand.name);
                            if (expander != null) {


                                // expand the given playlist
                                final String[] files = resources.getStringArray(l_filesResId);
                                final String[] titles = resources.getStringArray(l_titlesResId);
                                final String[] descriptions = resources.getStringArray(l_descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(l_trackTypesResId);


                                // The expanded playlist gets the same id and name, set through the
                                // constructor, and the same descriptive fields, so it stands in
                                // for the original.
                                expander.description = lpt_playlistToExpand.description;
                                expander.author = lpt_playlistToExpand.author;
                                expander.category = lpt_playlistToExpand.category;
                                expander.artwork = lpt_playlistToExpand.artwork;


                                // do expanding
                                lpt_playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }


                    }


                    // Checked after build(), because a cancel may arrive while the tracks are
                    // being added.
                    if (expander != null && expander.isCancelled()) {


                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, l_playlistId);


                    } else if (lpt_playlist != null) {


                        // Order of steps: status EXPANDED, AudioService is told, then the
                        // broadcast, which also replaces currentPlaylist, and only then the
                        // optional save. Listeners therefore hear about the expand before any save
                        // result.
                        setStatus(PlaylistStatus.EXPANDED);


                        // update current playlist
                        AudioService.onPlaylistExpanded(lpt_playlist);


                        broadcastExpanded(lpt_playlist);


                        if (ltr_shouldSaveAfterExpanding) {
                            // do saving
                            savePlaylist(lpt_playlist, l_filename);
                        }


                    } else {


                        // The builder produced no playlist, for example when the resources were
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, l_playlistId);


                    }


                } else {


                    // Expanding needs a current playlist. Without one, the error broadcast has
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);


                }




            } else if (ACTION_SAVE.equals(l_action)) {


                setStatus(PlaylistStatus.SAVING);


                final String l_filename = intent.getStringExtra(EXTRA_FILENAME);


                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, l_filename);


            } else if (ACTION_CANCEL.equals(l_action)) {

                // cancelling is handled in onStartCommand()

            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. It sets the flag, marks the loader CANCELLED, cancels the builder and
     * stops the service. The CANCEL intent is then still queued by super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {


            cancelled = true;
            if (loader != null) {
                loader.state = State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }


            // stopSelf() without a start id stops the service even with intents still queued,
            // which leads to onDestroy.
            stopSelf();
        }


        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Reads the file, then returns null with a status that explains why when the read was
     * cancelled or failed, when the file is stale, or when an exception occurs. Otherwise it
     * converts the file to a Playlist and marks it FRESH.
     */
    private Playlist loadPlaylist(String a_filename, long a_maxAgeMilliseconds) {
        Playlist lpt_playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {


                // The time is taken before the read, so the time spent reading does not add to the
                // file's measured age.
                final long l_currentTimeMillis = System.currentTimeMillis();


                loader.read(this, a_filename);


                if (loader.isCancelled() || loader.isFailed()) {
                    return lpt_playlist;
                }


                // Example: with now = 90,000,000 and lastModified = 1,000,000, the age is
                // 89,000,000 ms. That is more than the default 86,400,000, so the file is STALE.
                final long l_ageMilliseconds = l_currentTimeMillis - loader.lastModified;


                // A maximum age of 0 or less turns the check off. A negative age means
                // lastModified is later than now, and that is also treated as stale.
                if (a_maxAgeMilliseconds > 0) {
                    if (l_ageMilliseconds < 0 || l_ageMilliseconds > a_maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return lpt_playlist;
                    }
                }


                lpt_playlist = loader.toPlaylist(this);


                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before this returns. currentPlaylist is only updated later,
                // in broadcastLoaded, after the cancellation check.
                AudioService.onPlaylistLoaded(lpt_playlist);


            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
                return lpt_playlist;


            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return lpt_playlist;


            }
        }


        return lpt_playlist;
    }
    /**
     * Reads the persisted status, or UNKNOWN if none was stored. The value stays until the next
     * setStatus, so it outlives the service. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper a_cw) {


        PlaylistStatus lt_status = PlaylistStatus.UNKNOWN;


        final SharedPreferences lt_sharedPrefs = a_cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lt_sharedPrefs != null && lt_sharedPrefs.contains(PREF_STATUS)) {
            lt_status = Enum.valueOf(PlaylistStatus.class, lt_sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }


        return lt_status;
    }
    /**
     * Every broadcast method uses broadcaster, so it must be set here before any intent is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        // initialize broadcaster for sending broadcast intents later
        broadcaster = LocalBroadcastManager.getInstance(this);


    }
    /**
     * Get a prefix for all the defined keys in this class.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }
    /**
     * The loader is cancelled only when the service is not saving, so an ongoing write can finish.
     * A running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {


        // Stopping/Cancelling
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }


        super.onDestroy();
    }


    /**
     * The in-memory copy of the persisted status. broadcastError and broadcastNotLoaded read it to
     * fill EXTRA_STATUS, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The maximum age is set to 0, so loads started through this intent never come back STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {


        final Intent llti_loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589478444_627c3997f7_PlaylistManager.class);


        llti_loadIntent.putExtra(EXTRA_FILENAME, fileName);


        llti_loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);


        return llti_loadIntent;


    }



    /**
     * Static, so the playlist is shared by all service instances and by callers outside the
     * service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist apt_playlist) {
        currentPlaylist = apt_playlist;
    }
    static boolean isExpanding(final ContextWrapper a_cw) {
        return getStatus(a_cw) == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the persisted status rather than the field, so callers without an instance can still
     * ask.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper a_cw) {


        final PlaylistStatus l_status = getStatus(a_cw);


        return l_status == PlaylistStatus.LOADING || l_status == PlaylistStatus.EXPANDING;


    }
    static boolean isSavingOrExpanding(final ContextWrapper a_cw) {


        final PlaylistStatus l_status = getStatus(a_cw);


        return l_status == PlaylistStatus.SAVING || l_status == PlaylistStatus.EXPANDING;


    }


    /**
     * Set only by onStartCommand and never reset in this instance. A new service instance starts
     * with false.
     */
    private volatile boolean cancelled;


    /**
     * Handles to the current job's reader and builder. They are volatile because the main thread
     * cancels through them while the worker uses them.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;


    // Holder of the currently loaded or expanded playlist.
    private static Playlist currentPlaylist;


    // the LocalBroadcastManager
    private LocalBroadcastManager broadcaster;


    /**
     * Name of the SharedPreferences file that holds the status. getPrefix adds a dot to it.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager";


    private static final String PREF_STATUS = "STATUS";


    static final String ACTION_LOAD = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.ixlerel.dev500880.app739913.Audioplayer_1589478444_627c3997f7.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /**
     * Save the given PlaylistStatus to the SharedPreferences of the current context.
     */
    private void saveStatus(final String a_key, final PlaylistStatus a_status) {



        // commit() writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        final SharedPreferences lt_sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (lt_sharedPrefs != null) {
            final SharedPreferences.Editor lt_prefsEditor = lt_sharedPrefs.edit();
            if (lt_prefsEditor != null) {
                lt_prefsEditor.putString(a_key, a_status.name());


                lt_prefsEditor.commit();
            }
        }


    }
    /**
     * Keeps the field and the preference in step. Every status change in this class goes through
     * here.
     */
    private void setStatus(PlaylistStatus a_status) {


        status = a_status;
        saveStatus(PREF_STATUS, a_status);


    }
    private void broadcastSaved(String a_filename) {


        Intent lti_resultIntent = new Intent();
        lti_resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        lti_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lti_resultIntent.putExtra(EXTRA_FILENAME, a_filename);
        broadcaster.sendBroadcast(lti_resultIntent);
    }
    /**
     * Used for every failure and cancellation. Receivers tell the cases apart by EXTRA_STATUS, and
     * the filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String a_filename, String a_playlistId) {


        Intent lti_resultIntent = new Intent();
        lti_resultIntent.setAction(ACTION_ERROR);
        lti_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lti_resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (a_filename != null) {
            lti_resultIntent.putExtra(EXTRA_FILENAME, a_filename);
        }
        if (a_playlistId != null) {
            lti_resultIntent.putExtra(EXTRA_PLAYLIST_ID, a_playlistId);
        }
        broadcaster.sendBroadcast(lti_resultIntent);
    }
    /*
	 * Broadcast		------------------------------------------------------------------------------------
	 */
    private void broadcastLoaded(String a_filename, Playlist apt_playlist) {
        if (apt_playlist != null) {


            Intent lti_resultIntent = new Intent();
            lti_resultIntent.setAction(ACTION_PLAYLIST_LOADED);
            lti_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes current only here, after onHandleIntent has ruled out
            // cancellation.
            currentPlaylist = apt_playlist;
            lti_resultIntent.putExtra(EXTRA_FILENAME, a_filename);
            lti_resultIntent.putExtra(EXTRA_PLAYLIST_ID, apt_playlist.id);
            broadcaster.sendBroadcast(lti_resultIntent);
        }
    }
    private void broadcastNotLoaded(String a_filename) {


        Intent lti_resultIntent = new Intent();
        lti_resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        lti_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason the load produced no playlist.
        lti_resultIntent.putExtra(EXTRA_STATUS, status.name());
        lti_resultIntent.putExtra(EXTRA_FILENAME, a_filename);
        broadcaster.sendBroadcast(lti_resultIntent);


    }
    private void broadcastExpanded(Playlist apt_playlist) {
        if (apt_playlist != null) {


            Intent lti_resultIntent = new Intent();
            lti_resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            lti_resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current when it is broadcast.
            currentPlaylist = apt_playlist;
            lti_resultIntent.putExtra(EXTRA_PLAYLIST_ID, apt_playlist.id);
            broadcaster.sendBroadcast(lti_resultIntent);
        }
    }





    /**
     * The string passed to IntentService names its worker thread.
     */
    public Audioplayer_1589478444_627c3997f7_PlaylistManager() {
        super("Audioplayer_1589478444_627c3997f7_PlaylistManager");


    }
}
