/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a local broadcast, and stores a status value in shared preferences that other
 * components read through the static helpers. Load reads a file through PlaylistFile, checks its
 * age and, when fresh, makes the result the shared current playlist. Expand appends tracks from
 * string-array resources to that current playlist through PlaylistBuilder and may then save it,
 * while save writes the current playlist as it stands. Expand and save therefore need an earlier
 * successful load or expand. Cancel requests are handled on the main thread by setting flags on
 * the loader and expander, which the worker checks after each step.
 */
package com.ixlerel.dev500880.app739913;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixlerel.dev500880.app739913.Playlist.PlaylistBuilder;
import com.ixlerel.dev500880.app739913.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589476719_1caee1be89_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread to cancel them.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	
	private static final String PREFIX = "com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager";
	
    public  static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public  static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public  static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public  static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    public  static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Set only by a cancel request; load checks it after reading and expand checks it before
     * building.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted under "STATUS", and its name travels in error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; load and expand set it, expand and save read it.
     */
    private static Playlist currentPlaylist; 
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1589476719_1caee1be89_PlaylistManager() {
		super("Audioplayer_1589476719_1caee1be89_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {
		// The loader is left alone while saving, so an in-progress write is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistFile.State.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander
						.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty file name fails at once with ERROR_LOADING, before any
				// PlaylistFile is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// still runs the read but reports CANCELLED_LOADING instead of its result.
				final boolean loaderCancelled = loader==null ? false : loader.isCancelled();
				if (cancelled || loaderCancelled || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, fileName);
				} else {
					// Reached when the playlist was stale, not found or unreadable; the status set
					// in loadPlaylist, for example STALE or NOT_FOUND, tells receivers which.
					final Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(bintent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expanding so error broadcasts can still name the playlist.
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name disables saving. A null name passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist addedPlaylist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					addedPlaylist = expandPlaylist(
							playlist,
							filesResId,
							titlesResId,
							descriptionsResId,
							trackTypesResId);
				}
				// The builder can be cancelled from the main thread while addTracks runs, so the
				// result is thrown away if that happened.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} 
				if (addedPlaylist != null) {
					// The expanded broadcast goes out before any save, so receivers see EXPANDED
					// before SAVED.
					broadcastPlaylistExpanded(playlist, addedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(addedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; if no playlist has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Seeds a builder with the existing playlist's arrays and appends the four resource arrays to
	 * them. A resource id with no string array, including the default 0, makes getStringArray
	 * throw Resources.NotFoundException, which is not caught here.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		final Resources res = getResources();
		if (playlist == null || res == null) {
			return result;
		}
		// Stored in the field before the arrays are read so a cancel request can reach the builder
		// during the work.
		expander = new PlaylistBuilder(playlist.id, playlist.name);
		if (expander != null) {
			final String[] files = res.getStringArray(filesResId);
			final String[] titles = res.getStringArray(titlesResId);
			final String[] descriptions = res.getStringArray(descriptionsResId);
			final String[] trackTypes = res.getStringArray(trackTypesResId);
			// A local reference keeps this build on one builder even if the field is reassigned.
			final PlaylistBuilder playlistExpander = expander;
			playlistExpander.files = playlist.files;
			playlistExpander.titles = playlist.titles;
			playlistExpander.descriptions = playlist.descriptions;
			playlistExpander.trackTypes = playlist.trackTypes;
			result = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
					.build();
		}
		return result;
	}

	/**
	 * Returns null for stale, missing, failed, cancelled or unreadable files, with the reason left
	 * in status. Example: with a one-day limit of 86,400,000 ms and a file modified two hours
	 * earlier, age is 7,200,000 ms, so the load is FRESH. A lastModified in the future gives a
	 * negative age, which counts as STALE unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Read before the file is read, so time spent reading does not add to the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTimeMillis - loader.lastModified;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads; the current playlist itself
						// is set later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader with a writer built from the playlist, so a cancel request during
		// the save marks this writer instead of the earlier reader.
		loader = new PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist == null)
			return;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast is sent, so receivers calling getCurrentPlaylist see the new
		// playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist oldPlaylist,
			Playlist newPlaylist) {
		if (newPlaylist == null)
			return;
		setStatus(PlaylistStatus.EXPANDED);
		// The service is given the expanded playlist, which then becomes the current one.
		AudioService.onPlaylistExpanded(newPlaylist);
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(newPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell error kinds apart, for example
		// ERROR_SAVING from CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	/**
	 * Reads the persisted value rather than the instance field, so callers get an answer even when
	 * no service instance exists. Before any status has been saved the result is UNKNOWN, and a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		result = prefs != null && prefs.contains("STATUS")
				? PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()))
				: result;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus oStatus = getStatus(context);
		return (oStatus == PlaylistStatus.LOADING || oStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus oStatus = getStatus(context);
		return (oStatus == PlaylistStatus.SAVING || oStatus == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so any readable file loads
	 * as FRESH.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audioplayer_1589476719_1caee1be89_PlaylistManager.class);
		intent.putExtra(Audioplayer_1589476719_1caee1be89_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		intent.putExtra(Audioplayer_1589476719_1caee1be89_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void saveStatus(String key, PlaylistStatus pstatus) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, pstatus.name());
				// commit writes the value before returning, so a getStatus call made right after
				// setStatus sees the new status.
				edit.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent is queued, so a cancel request takes effect at
	    // once instead of waiting behind queued work. The cancel intent is still passed on, and it
	    // does nothing when onHandleIntent later reaches it.
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
