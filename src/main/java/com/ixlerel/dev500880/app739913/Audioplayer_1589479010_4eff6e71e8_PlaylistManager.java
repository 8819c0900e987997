/*
 * Runs playlist work on the IntentService worker thread. An intent chooses one of three jobs: load
 * a playlist file, expand the current playlist from string-array resources, or save it. Each
 * outcome is announced as a local broadcast. Progress is kept in the status field and also
 * committed to private shared preferences, so the static helpers can read it from any context. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save read,
 * so a load (or setCurrentPlaylist) must come first. A cancel intent is handled in onStartCommand
 * rather than waiting in the queue, and it flags whatever loader and expander it finds.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager loads, expands and saves a Playlist.
 */
public class Audioplayer_1589479010_4eff6e71e8_PlaylistManager extends IntentService {
	/**
	 * Name of the shared preferences file that holds the status, and the root of every action and
	 * broadcast name.
	 */
	private static final String PREFS_FILENAME = "com.ixlerel.dev500880.app739913.Audioplayer_1589479010_4eff6e71e8.PlaylistManager";

	private static final String PREFIX = PREFS_FILENAME + '.';

	private static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app739913.PlaylistManager.extra.";

	/**
	 * Intent action for loading a Playlist from disk.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = PREFIX
            + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /**
     * Set by loadPlaylist for reading and by savePlaylist for writing; volatile because
     * onStartCommand and onDestroy run on the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent and never cleared in this instance, so any later load or expand
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; load and expand replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1589479010_4eff6e71e8_PlaylistManager() {
		super("Audioplayer_1589479010_4eff6e71e8_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, loader holds the file being written, so it is left alone; only a pending
		// or running read is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty name fails at once with ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);

					// Checked after loading because a cancel intent may flag the loader or set
					// cancelled while the read runs; the playlist is then dropped even if it was
					// read completely.
					if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							final Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							Audioplayer_1589479010_4eff6e71e8_PlaylistManager.currentPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, fileName);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(msg);
						}
					} else {
						final Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(msg);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = getCurrentPlaylist();
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					Playlist playlist = null;
					// Each missing id defaults to 0, so all four extras must name a string-array
					// resource for the getStringArray calls below to succeed.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty name with the flag set triggers a save; savePlaylist checks
					// the name again before writing.
					final boolean savePlaylistAfter = !"".equals(fileName)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The new builder reuses the id and name of the current playlist and,
							// below, copies its default artist, image, album and genre.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								expander.defaultArtist = playlistToExpand.defaultArtist;
								expander.defaultImage = playlistToExpand.defaultImage;
								expander.defaultAlbum = playlistToExpand.defaultAlbum;
								expander.defaultGenre = playlistToExpand.defaultGenre;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The builder may have been cancelled from onStartCommand during addTracks or
					// build, in which case the result is discarded.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist, which also becomes currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1589479010_4eff6e71e8_PlaylistManager.currentPlaylist = playlist;
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(msg);
                        }
                        // Saving runs on the same thread after the expanded broadcast, so the
                        // stored status moves from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (savePlaylistAfter) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                } else {
                    // No current playlist exists to expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist holds; a null playlist or a null or empty name
				// ends in ERROR_SAVING.
				savePlaylist(this.getCurrentPlaylist(), intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}

	}

	/**
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, so it reaches a job already running
			// on the worker; the intent is still queued afterwards and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Ending the service leads to onDestroy, which repeats the cancel for any job
				// still active.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// helpers
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1589479010_4eff6e71e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check in loadPlaylist, so any file that reads successfully is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		// Falls back to UNKNOWN when nothing has been stored; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    status.name()));
        }
        return status;
    }

    // getters / setters

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589479010_4eff6e71e8_PlaylistManager.currentPlaylist = playlist;
    }

    // helpers
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled or failed read falls through to return null without changing the
                // status.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.lastModified;
                    // With the one-day default, a file last modified 25 hours ago gives an age of
                    // 90,000,000 ms, which exceeds 86,400,000, so it is STALE; a modification time
                    // in the future gives a negative age and is STALE too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    final Playlist pl = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                    return pl;
                }
            } catch (final FileNotFoundException fne) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Callers set the status before calling broadcastError, which sends the current value.
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(
				PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so onDestroy and a cancel intent now see the file being written.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
                try {
                    loader.write(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(fileName);
					return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
		}

		// Reached on a null playlist, a null or empty name, or a write that threw.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastError(final String fileName, final String playlistId) {
		final Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, which is why every caller sets the status first.
		msg.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			msg.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(msg);
	}
}
