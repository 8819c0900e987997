package com.ixlerel.dev500880.app739913;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import android.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Shows the list of tracks of this audio player together with the playback
 * controls, which are driven by the bound {@link AudioService}.
 */
public class Audioplayer_1589476719_1caee1be89 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabled = true;
	private static ActivityHelper activityHelper = new ActivityHelper();

	/**
	 * Set from the dark vibrant swatch in onToolbarSwatchReady and used as the background of the
	 * music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists yet. It is saved and
	 * restored with the instance state, and the code compares it with the no_track string to
	 * decide whether a new now-playing text may overwrite the title.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated view of the track-info dialog (id 2), reused by onPrepareDialog each time the
	 * dialog is shown and read in onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Values that onPrepareDialog renders into dialog 2. They are saved and restored with the
	 * instance state so an open dialog survives recreation. Any row whose value is null or empty
	 * is hidden.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose metadata is being fetched for the progress dialog (id 3); null when no fetch is
	 * running. A non-null value restored in onCreate makes the playlist load request use an age of
	 * 0.
	 */
	AudioItem gettingTrackInfo;
	BackgroundTask metadataTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned nothing or TrackMetadata.none().
	 * isNotLastBadHtml uses it so that stream is not looked up again.
	 */
	volatile String lastBadHtml;

	private boolean playlistIsExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist. onCreate sets it to
	 * false, and it is consumed in onServiceConnected or refreshList.
	 */
	private boolean startPlaybackPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress should be shown but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu then calls showRefreshItem. Saved under the key
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept when the options menu is created. Only expandable
	 * playlists set it to true.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheApi cacheApi;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved. onCreate fills it from Utils.getDefaultTitleIndex, and the share
	 * actions use it to pick the app title.
	 */
	int defaultTitleIndex = -1;

	/**
	 * Sound type (one of the PERMISSION_SET_* codes) and track position waiting on a permission or
	 * settings prompt. -1 means nothing is waiting. Each dialog outcome, permission result or
	 * completed request resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused and only its text is replaced, so a quick second message updates
	 * the one already shown instead of queueing a new one.
	 */
	private Toast toast = null;

	/**
	 * Tint for active controls and inactiveColor for indicators in their off state.
	 * applyToolbarColors at the end of onCreate overwrites both start values.
	 */
	private int themeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
	 * not bind a second time. It is cleared only in onStop, so both flags can be true at once, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches that decide which entries onItemContextMenu adds and whether
	 * onContextItemSelected acts on them. shareActionEnabled controls the share item in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Visibility the next blink step applies to the current-time text; it flips on every run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so runnables posted from metadata callbacks run on
	 * that thread's looper, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra of the starting intent, or -1 for none. Whichever
	 * of onServiceConnected and refreshList first sees both a playlist and a service consumes it.
	 * It takes priority over startPlaybackPending.
	 */
	private int pendingAutoPlay = -1;

	/**
	 * These sound-type codes are also the request codes given to requestPermissions, so
	 * onRequestPermissionsResult can switch on them directly.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION = 2;
	private static final int PERMISSION_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder. serviceRef.get() can give null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the controls before the list sync below, so the seek bar and title already
			// reflect whatever the service is doing.
			updateFromService();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServiceList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list and is told
				// not to resume. A service holding a list with different content is left as it is.
				if (audioServiceList == null || audioServiceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
				}
				else {
					// When the contents match, the activity adopts the service's own instance, so
					// the current index and player state are shared and the adapter shows the
					// service's copy.
					boolean samePlaylist = playlist.isSameList(audioServiceList);
					if (samePlaylist) {
						playlist = audioServiceList;
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServiceList);
						}
					}
				}
				// An explicit autoplay index wins over the plain start request. Both are cleared
				// here, so playback starts only once per connection.
				if (pendingAutoPlay >= 0) {
					playTrack(pendingAutoPlay);
					pendingAutoPlay = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeIndicators();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Passes the shared audio_cache.dat to mergeAndDeleteFile first, then selects this
			// player's own cache file as the current file.
			audioCacheService.mergeAndDeleteFile("audio_cache.dat");
			audioCacheService.setCurrentFile("Audioplayer_1589476719_1caee1be89_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheApi is dropped together with the binding.
			cacheApi = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private DelayedRunner blinkRunner = new DelayedRunner(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each run applies the stored visibility and then inverts it, so successive runs
				// alternate between visible and invisible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself only when isPlaying() is
	 * true, so it stops on pause or stop, and updateFromService starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has no position. The bar gets -1, which
				// ProgressBar clamps to its minimum, and the text shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean isPlayingPlaylist()
	{
		// isSameList compares lists by content, not reference, so a reloaded but equal list still
		// counts as playing.
		return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
	}

	/**
	 * Runs when the user returns from the write-settings screen. The result code is not used; the
	 * permission is checked again instead. If it was granted and a request is waiting, the request
	 * is replayed through requestSetAsSound, which then checks the storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					// repeat the request that was waiting for the settings permission
					requestSetAsSound(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// Called for every request code, so results meant for the base class still reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, a device
	 * that cannot place calls, gives false. The ringtone menu entry and setAsSound use this to
	 * keep ringtones off such devices.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so storage mounted read-only makes setAsSound refuse.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Stores the type and position first so the permission callbacks can finish the job later.
	 * There are three paths: explain and then ask, ask directly using the type as request code,
	 * or, when storage access is already granted, map the type to a RingtoneManager type, call
	 * setAsSound and clear the waiting state. A requested permission's answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestSetAsSound(int type, int position)
	{
		permissionRequestCode = type;
		pendingTrackIndex = position;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, the permission is requested once the user agrees.
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK requests the permission with the stored code. Cancel, or any other
						// button, drops the waiting request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1589476719_1caee1be89.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// The type doubles as request code, for example PERMISSION_SET_ALARM (3), so
				// onRequestPermissionsResult knows which sound to set.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// permission was granted
			switch (type)
			{
				case PERMISSION_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared only after the granted path; the other paths keep the values for their
			// callbacks.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load this player's saved playlist JSON, passing
	 * ageMillisecs as the maximum age extra. onCreate passes 0 when a track-info dialog is being
	 * restored and DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise; onRestart passes the one-day
	 * value. The receiver registered in onStart handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void startPlaylistLoad(long ageMillisecs)
	{
		Intent intent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.action.LOAD", null, Audioplayer_1589476719_1caee1be89.this, Audioplayer_1589476719_1caee1be89_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589476719_1caee1be89_playlist.json");
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		startService(intent);
	}

	/**
	 * Completion step of a metadata fetch, called from the task listeners and from
	 * onPrepareDialog. The fetch state is cleared right away, so the cancel listener of dialog 3
	 * finds nothing to cancel. The dialog work is posted to the handler so it runs on the
	 * handler's thread: remove the progress dialog, fill the trackInfo fields, show dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// we're done
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3, rather than dismissing it, makes the next showDialog(3)
					// build a fresh dialog and run onPrepareDialog, which starts a new fetch.
					removeDialog(3);
					String shoutcast = "";
					// TrackMetadata.none() is compared by reference, so only that exact instance
					// counts as "no metadata".
					if (metadata == null || metadata == TrackMetadata.none())
					{
						trackInfoTitle = item.title;
					}
					else {
						String separator = System.getProperty("line.separator");

						// The song title is separated from the title by one blank line, for
						// example "Title\n\nSong title".
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title);
						// Five lines joined by the platform line separator: online or offline
						// depending on whether status is non-zero, current and unique listeners,
						// peak listeners, maximum listeners, and bitrate.
						shoutcast = 
							(metadata.status != 0 ? getString(R.string.metadata_status_online)
									: getString(R.string.metadata_status_offline))
									+ separator
									+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
									+ separator
									+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
									+ separator
									+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
									+ separator
									+ getString(R.string.metadata_bitrate, metadata.bitrate);
						
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always emptied, so onPrepareDialog hides those
					// rows and shows only the title, stream statistics and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
						
					trackInfoScrollY = 0;
					showingTrackInfo = true ;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Uses the same listener for OK and Cancel, so the listener must switch on which. The cancel
	 * listener covers back presses and taps outside the dialog, which call neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updateControls(boolean isPlaying)
	{
		// Pause shows only while the service plays and its list is this one; otherwise Play shows.
		// The buttons are looked up on first need and then kept.
		boolean showPause = (isPlaying && isPlayingPlaylist());
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (showPause)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (showPause)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri gives false, so a track without a uri never starts a live-stream lookup. For
	 * example, with lastBadHtml equal to uri U, isNotLastBadHtml(U) is false and the dialog shows
	 * the item without metadata.
	 */
	private boolean isNotLastBadHtml(String uri)
	{
		boolean result = (uri != null);
		if (result)
		{
			// check against the last "bad" html
			result = !uri.equals(lastBadHtml);
		}
		return result;
	}

	/**
	 * Needs the cache service to be bound; with it missing, or with a null or empty uri, the
	 * answer is false without touching the file system.
	 */
	private boolean cachedFileExists(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getCachedPath(uri)).exists();
	}

	/**
	 * Null or empty text is ignored.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Applies the mode to this activity's list and to the service's list, and saves it in
	 * preferences, where currentShuffleMode looks first. This list is shuffled when the mode is
	 * SHUFFLE. The service's list is shuffled only when this activity has no list or hasSameOrder
	 * reports a different order, so when the service holds the same instance the order just
	 * produced is kept.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}
		Playlist listCurrent = (audioService != null ? audioService.getPlaylist() : null );
		if (listCurrent != null)
		{
			listCurrent.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				if (this.playlist == null || !listCurrent.hasSameOrder(this.playlist))
				{
					listCurrent.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next currentShuffleMode call already reads
				// the new value.
				e.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the indicator with themeColor. Every other mode resets the drawable and tints
	 * it with inactiveColor.
	 */
	private void updateShuffleIndicator(final Playlist.PlaylistMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;

			switch (mode)
			{
				case SHUFFLE:
					color = themeColor;
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			// SRC_IN keeps the icon's shape and replaces its color with the chosen tint.
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the list, updates the indicator and saves the mode
	 * under REPEAT_MODE, where currentRepeatMode looks first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon; both end up tinted
	 * with themeColor by the final setColorFilter, which replaces any earlier filter. OFF uses the
	 * plain icon tinted with inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		ImageView indicatorView;
		indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			int color = themeColor;

			switch (mode)
			{
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case OFF:
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both modes come from saved preferences first, so the indicators follow the last user choice
	 * rather than whichever list is loaded.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(currentShuffleMode());
		updateRepeatIndicator(currentRepeatMode());
	}

	/**
	 * A color of -1 means the theme decides: themeColor becomes the contrast color of the toolbar
	 * theme's background. When no toolbar theme resolves, the previous themeColor stays.
	 * inactiveColor is derived from the same background and themeColor, and falls back to
	 * themeColor itself.
	 */
	private void applyToolbarColors(int color)
	{
		// -1 means: take the color from the toolbar theme
		if (color == -1)
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				this.themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackground(this, id));
			}
		}
		else
		{
			themeColor = color;
		}
		// The indicators are first tinted inactive below. updateModeIndicators applies the real
		// state later.
		inactiveColor = themeColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackground(this, id), themeColor);
		}
		
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorView;
		indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Looks the view up on first use and keeps it; onStop does not clear this one, unlike the
	 * title view and the seek bar.
	 */
	private void setCurrentTimeText(String text)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in error toasts. Any other value throws
	 * IllegalArgumentException; setAsSound only receives TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM from this class.
	 */
	private String getTypeName(int type)
	{
		int textId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for ringtones a device with telephony. Each failure shows a long toast and stops. On
	 * success the item, the playlist folder and the type go to SetRingtoneService, whose outcome
	 * is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (this.playlist != null)
		{
			AudioItem item = (this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null);
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else
				{
					// Only ringtones are refused without telephony; notification and alarm sounds
					// still go through.
					if (!hasTelephony())
					{
						// we cannot set ringtone on devices without telephony
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Checks the submenu entries that match the current modes before the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check current shuffle and repeat modes
		MenuItem item;
		SubMenu submenu;
		int id;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				id = (currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions, such as -1, are ignored. Otherwise playback starts at the tapped row.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the track position in the item id;
	 * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. An invalid position adds nothing, and a null item at a valid position gets a
	 * generic header and no info entry.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				// group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the switch and telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position and the group id the action. An item id of -1 goes to the
	 * base class, as does any unknown group. Groups 1 to 3 check the write-settings permission
	 * first and the storage permission next; groups 11 to 19 drive downloads and playback of one
	 * row through the cache and audio services.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1: // ringtone
				if (ringtoneEnabled)
				{
					// When settings may be written, the flow goes straight to the
					// storage-permission step; otherwise the settings screen is offered first, and
					// onActivityResult replays this request.
					if (canWriteSettings())
					{
						// permission already granted
						requestSetAsSound(PERMISSION_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(PERMISSION_SET_RINGTONE, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						// permission already granted
						requestSetAsSound(PERMISSION_SET_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(PERMISSION_SET_NOTIFICATION, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						// permission already granted
						requestSetAsSound(PERMISSION_SET_ALARM, position);
					}
					else
					{
						requestWriteSettings(PERMISSION_SET_ALARM, position);
					}
				}
				break;

			case 6: // track info
				if (this.playlist != null)
				{
					AudioItem playlistItem = this.playlist.getItem(position);
					if (playlistItem != null)
					{
						// Only marks the item and shows the progress dialog; the fetch itself
						// starts in onPrepareDialog for id 3.
						gettingTrackInfo = playlistItem; 
						showDialog(3);
					}
				}
				break;
			case 4: // share
				if (shareEnabled)
				{
					Intent intent = null;
					if (this.playlist != null)
					{
						AudioItem displayedItem = this.playlist.getItem(position);
						if (displayedItem != null)
						{
							String nowPlayingText = nowPlayingText(displayedItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, Utils.getAppTitle(this, defaultTitleIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 11: // download, then play
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent distinct. PendingIntents
						// whose intents differ only in extras are otherwise treated as the same
						// one and would overwrite each other's track index.
						int requestCode = RandomIds.next();
						Playlist playlistLocal = playlist;
						String title = item1.title;

						// Builds the play command the cache service fires when the download ends:
						// track index, player type 0, playlist id, the manager's action prefix,
						// the title when present, and a PendingIntent that reloads the playlist
						// file first.
						Intent resultIntent = new Intent(
								"com.ixlerel.dev500880.app739913.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						resultIntent.putExtra(
								"com.ixlerel.dev500880.app739913.extra.TRACK_INDEX",
								position);
						resultIntent.putExtra(
								"com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE",
								0);
						if (playlistLocal != null)
						{
							resultIntent.putExtra(
									"com.ixlerel.dev500880.app739913.extra.PLAYLIST_ID",
									playlistLocal.id);
						}
						
						resultIntent.putExtra(
							"com.ixlerel.dev500880.app739913.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1589476719_1caee1be89_PlaylistManager.getActionPrefix());
						
						if (title != null 
								&& !title.isEmpty())
						{
							resultIntent.putExtra(
									"com.ixlerel.dev500880.app739913.extra.TITLE",
									title);
						}

						Intent loadIntent = Audioplayer_1589476719_1caee1be89_PlaylistManager.createLoadIntent(this, "Audioplayer_1589476719_1caee1be89_playlist.json");
						resultIntent.putExtra(
								"com.ixlerel.dev500880.app739913.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RandomIds.next(), loadIntent, 0));

						PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
						if (resultPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								boolean force = false;
								boolean alwaysNotify = true;
								// force is false and alwaysNotify is true in the call to
								// downloadWithState.
								audioCacheService.downloadWithState(item1.uri, force, alwaysNotify, resultPendingIntent);
							}
							else
							{
								// let the cache service start and play when the download is done
								Intent serviceIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", item1.uri);
								serviceIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT", resultPendingIntent);
								startService(serviceIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isCacheable() && !item1.trackType.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", item1.uri);
							intent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(item1.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
				{
					// Pause and stop apply only when this row is the current track of the
					// service's list, so a long-press on another row does nothing.
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if (audioService != null && this.playlist != null
						&& this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
				{
					audioService.resumePosition = 0;
					audioService.setResumePlayback(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // rewind
				if (audioService != null && this.playlist != null)
				{
					boolean changed = false;
					// For the current track the service seeks to 0. For any row the cache item's
					// size is reset to 0 when the cache service is bound. The list is redrawn only
					// if one of these happened.
					if (this.playlist.isSameList(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
						}
						changed = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(this.playlist.getItemUri(position), 0);
							changed = true;
						}
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				if (this.playlist != null)
				{
					AudioItem item1 = this.playlist.getItem(position);
					if (item1 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item1.uri);
						}
						else
						{
							Intent intent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the waiting request, then shows a rationale. OK opens the system write-settings
	 * screen for this package with request code 50, which is handled in onActivityResult. Cancel,
	 * back or any other button clears the waiting request.
	 */
	private void requestWriteSettings(int permissionId, int position)
	{
		this.permissionRequestCode = permissionId;
		this.pendingTrackIndex = position;
		String permissionRationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package: uri makes the settings screen open on this app's own entry.
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlerel.dev500880.app739913"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(permissionRationale, listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets up the controls and the list, restores saved state, then chooses how to get the
	 * playlist. When the manager is idle, an expandable playlist is loaded through the service and
	 * any other playlist is built from resources right away. When the manager is busy, its result
	 * is awaited through the broadcast receiver. The recycler view must exist in the layout,
	 * because it is used without a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1589476719_1caee1be89_activity_title);
		boolean needTrackInfo = false;
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this) ;
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this) ;
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this) ;
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleIndex == -1) {
			defaultTitleIndex = Utils.getDefaultTitleIndex(this);
		}

		if (savedInstanceState != null)
		{
			// Restores the dialog, title and refresh state written by onSaveInstanceState; the
			// keys must match exactly, including LastBad7Html.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
			{
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText) ;
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// -1 when the extra is absent, which means no autoplay.
			pendingAutoPlay = startIntent.getIntExtra("AutoPlayTrack", -1);
		}

		// Start requests from earlier instances are not carried over.
		startPlaybackPending = false;
		if (!Audioplayer_1589476719_1caee1be89_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589476719_1caee1be89_track_types, R.array.Audioplayer_1589476719_1caee1be89_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// A pending or open track-info dialog forces an age of 0; otherwise one day
				// (86,400,000 ms) is passed.
				long pendingAgeMillisecs = (showingTrackInfo || needTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
				startPlaylistLoad(pendingAgeMillisecs);
			}
			else {
				// Non-expandable lists come straight from the four resource arrays with the saved
				// modes, and are shown at once through refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1589476719_1caee1be89/playlist_0";
				builder.addTracks(this, R.array.Audioplayer_1589476719_1caee1be89_track_files, R.array.Audioplayer_1589476719_1caee1be89_track_titles, R.array.Audioplayer_1589476719_1caee1be89_track_descriptions, R.array.Audioplayer_1589476719_1caee1be89_track_types);
				builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				builder.playlistMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Check playlist resource to see if we can expand.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589476719_1caee1be89_track_types, R.array.Audioplayer_1589476719_1caee1be89_track_files);
			}
			// Shows the refresh progress while an expansion started earlier is still running, so
			// the user sees that the list will change.
			if (Audioplayer_1589476719_1caee1be89_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks for colors derived from the toolbar theme; onToolbarSwatchReady may apply
		// palette colors later.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With a playlist and a service present it handles pending playback: it
	 * starts only when the service is stopped, or paused on a different list, so a list that is
	 * already playing is not restarted.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1589476719_1caee1be89));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null)
		{
			if (pendingAutoPlay >= 0)
			{
				boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or is paused on a different
				// list. A list that is already playing is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(pendingAutoPlay);
				}
				// The autoplay index is cleared even when playback was not started, so it is used
				// at most once.
				pendingAutoPlay = -1;
			}
			else if (startPlaybackPending)
			{
				boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else {
				// With nothing pending, startPlaybackPending stays as it is.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Preference file shared with other audio screens for the shuffle and repeat modes. The list
	 * position uses getPreferences instead, whose file is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.ixlerel.dev500880.app739913.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The default OFF means the method returns null only when no preferences are available.
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode savedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.PlaylistMode savedShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Order of sources: saved preference, then the playlist, then the service, then OFF. The
	 * fallbacks are used only when savedRepeatMode returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode()
	{
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as currentRepeatMode: preference, playlist, service, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode currentShuffleMode()
	{
		Playlist.PlaylistMode mode = savedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListIndex()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing has been saved.
			final int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}

	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			// -1 (no fully visible row, for example an empty list) is stored as 0.
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1)
			{
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor e = prefs.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstItem);
					if (playlist != null)
					{
						// The player state and the current track are written next to the list
						// position.
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The share item is pinned to the toolbar or removed, depending on shareActionEnabled. The
	 * refresh item is kept only for expandable lists; if progress was requested before this menu
	 * existed, it is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh) ;
			if (refreshSpinning)
			{
				this.showRefreshItem() ;
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Sets refreshSpinning to false once the progress is on the menu item, and to true while that
	 * item is still missing.
	 */
	private void showRefreshItem()
	{
		// without a menu item yet, remember to show progress once it exists
		boolean spinning;
		MenuItem item = this.refreshMenuItem;
		if (item != null)
		{
			MenuItemCompat.expandActionView(item);
			spinning = false;
		}
		else
		{
			spinning = true;
		}
		this.refreshSpinning = spinning;
	}

	/**
	 * refreshSpinning is cleared even when no menu item exists, so a later menu creation does not
	 * start progress.
	 */
	private void hideRefreshItem()
	{
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshSpinning = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Repeat entries need a playlist; without one they fall through to the base class. Shuffle
	 * entries work without a list and also end in the base class. Refresh saves the scroll
	 * position and starts an expansion. Share builds a text from the service's now-playing text,
	 * then from the list's current item, then from the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					switch (item.getItemId()) {
						case R.id.repeat_mode_single:
							mode = Playlist.RepeatMode.ONE_TRACK;
							break;
						case R.id.repeat_mode_all:
							mode = Playlist.RepeatMode.ALL_TRACKS;
							break;
						case R.id.repeat_mode_off:
							mode = Playlist.RepeatMode.OFF;
							break;
					}
					String message = null;
					setRepeatMode(mode, message);
					return true;
				}
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
				switch (item.getItemId())
				{
					case R.id.shuffle_mode_on:
						mode = Playlist.PlaylistMode.SHUFFLE;
						break;
					case R.id.shuffle_mode_off:
						mode = Playlist.PlaylistMode.SEQUENTIAL;
						break;
				}
				String message = null;
				setShuffleMode(mode, message);
				break;
			case R.id.refresh :
				saveListIndex() ;
				// Expand playlist & save changes
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.goto_current_track :
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share :
				String trackDescription = "";
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String title = this.audioService.getNowPlayingText();
					// A now-playing text equal to no_track is not shared; the app-title fallback
					// below is used instead.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem shareItem = this.audioService.getCurrentItem();
					// For web items the uri follows the description, separated by a space.
					if (shareItem != null && shareItem.isWebUrl())
					{
						if (trackDescription.length() > 0)
						{
							trackDescription += " ";
						}
						trackDescription += shareItem.uri;
					}
				}
				else if (this.playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackDescription = nowPlayingText(playlist.getCurrentItem());
				}
				if (trackDescription.length() == 0)
				{
					trackDescription = getString(R.string.listening_to, Utils.getAppTitle(this, defaultTitleIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
				return true;
			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					startService(intent2);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds title (artist, album, year) from creator, collection and subtitle, keeping only the
	 * non-empty parts; for example "Song", "Band", "", "1999" gives "Song (Band, 1999)". Web items
	 * then get the uri appended after a space. Without a title the uri alone is used. The result
	 * is always wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		boolean hasTitle = (item != null && item.title != null && item.title.length() > 0);
		if (hasTitle)
		{
			boolean hasArtist = (item.creator != null && item.creator.length() > 0);
			boolean hasAlbum = (item.collection != null && item.collection.length() > 0);
			boolean hasYear = (item.subtitle != null && item.subtitle.length() > 0);

			nowPlayingText = item.title;
			boolean appendedTrackInfo = (hasArtist || hasAlbum || hasYear);
			if (appendedTrackInfo)
			{
				nowPlayingText += " (";
				if (hasArtist)
				{
					nowPlayingText += item.creator;
					if (hasAlbum)
					{
						nowPlayingText += ", " + item.collection;
					}
					if (hasYear)
					{
						nowPlayingText += ", " + item.subtitle;
					}
				}
				else if (hasAlbum)
				{
					nowPlayingText += item.collection;
					if (hasYear)
					{
						nowPlayingText += ", " + item.subtitle;
					}
				}
				else if (hasYear)
				{
					nowPlayingText += item.subtitle;
				}
				nowPlayingText += ")";
			}
			if (item.isWebUrl())
			{
				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}
				nowPlayingText += item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			nowPlayingText = item.uri;
		}
		else {
			nowPlayingText = "";
		}
		String nowListeningToLabel = getString(R.string.listening_to, nowPlayingText);
		return nowListeningToLabel;
	}

	/**
	 * The request codes are the PERMISSION_SET_* types passed in requestSetAsSound. A grant sets
	 * the matching sound for pendingTrackIndex. The waiting state is cleared whatever the result,
	 * including for codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case PERMISSION_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Next and previous go through the service only while it plays this list. Otherwise they move
	 * the list's own index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE.
	 * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Play hands the list to the
	 * service and plays the list's current index, or 0 without a list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		int id = v.getId();
		switch (id) {
			case R.id.next:
				// Skip and rewind actions are service intents; the new position comes back through
				// the state broadcasts.
				if (isPlayingPlaylist()) {
					Intent intent2 = new Intent(audioService.getSkipAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					startService(intent2);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent3 = new Intent(audioService.getPauseAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					startService(intent3);
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent4 = new Intent(audioService.getRewindAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					startService(intent4);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
				break;

			case R.id.play:
				if (audioService != null) {
					// Unlike playTrack, setResumePlayback is not touched here; only resumePosition
					// is reset.
					audioService.setPlaylist(this.playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
						"com.ixlerel.dev500880.app739913.extra.TRACK_INDEX",
						trackIndex);
					intent.putExtra(
						"com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE",
						0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and BIND_AUTO_CREATE. serviceBinding stays true until
		// onStop, so a second onStart before the connection arrives does not bind again.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev500880.app739913.audio.action.START", null, Audioplayer_1589476719_1caee1be89.this, AudioService.class);
			serviceIntent.putExtra(
				"com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE",
				0);
			
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, which keeps each registration paired with one removal.
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app739913.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app739913.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app739913.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app739913.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev500880.app739913.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter2 = new IntentFilter("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET");
			filter2.addAction("com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter3 = new IntentFilter("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter3.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter3.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter3.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter3.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
			}
		}

		// Usually runs before the connection is up, so it first shows the idle state;
		// onServiceConnected then refreshes again.
		updateFromService();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining the instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the scroll position at every pause, so restoreListIndex can bring it back on the next
	 * refreshList.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListIndex();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync task, unbinds the service and unregisters the receivers. The title view and
	 * the seek bar are forgotten so they are looked up again after restart, and the refresh
	 * progress is hidden.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistIsExpandable && !Audioplayer_1589476719_1caee1be89_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected yet is let go too, so the next onStart binds again.
		if (this.serviceBound || this.serviceBinding)
		{
			this.unbindService(serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clearing trackTitleView also lets the next updateFromService overwrite the title.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	/**
	 * Publishes the playlist with setCurrentPlaylist before starting the SAVE action, so the list
	 * is in place when the manager service handles the intent.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.action.SAVE", null, this, Audioplayer_1589476719_1caee1be89_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589476719_1caee1be89_playlist.json");
		Audioplayer_1589476719_1caee1be89_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Started when the service is paused on this list, from onServiceConnected, the
	 * PLAYLIST_LOADED broadcast and the Paused state broadcast.
	 */
	private void startBlinking()
	{
		if (blinkRunner != null)
		{
			blinkRunner.start();
		}
	}

	private void stopBlinking()
	{
		// Needs the time view to exist; once stopped, the time is left visible whatever step the
		// blink was at.
		if (blinkRunner != null && currentTimeView != null)
		{
			blinkRunner.stop() ;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and the current time back to zero, looking the seek bar up if onStop
	 * cleared it.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up again on every call. When the service plays this list, the bar is
	 * enabled and gets the duration as maximum, the current position, the times and a seek
	 * listener, and polling starts if playback is running. Otherwise the controls show the idle
	 * state: bar disabled, times 0:00, title no_track, blinking stopped.
	 */
	private void updateFromService()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlayingPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when there is no title view yet, no status text,
					// or the no_track text, so a custom status such as an error message is kept.
					if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}
					// Polling starts only while playing; progressUpdater then reposts itself every
					// 1000 ms.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user count. The service seeks only while it plays this
						// list, but the time text follows the thumb in every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				this.updateControls(this.audioService.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updateControls(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it can be saved and
	 * reapplied later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The list's current index moves before any check, so the row selection changes even without a
	 * service. The item is read through the adapter, and nothing is sent if it or the service is
	 * missing. Otherwise the service gets this list, resume is switched off, and a play intent
	 * with the track index is started.
	 */
	private void playTrack(int position)
	{
		if (this.playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);

		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
		audioService.setResumePlayback(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1589476719_1caee1be89.this, audioService.getClass());
		intent.putExtra(
			"com.ixlerel.dev500880.app739913.extra.TRACK_INDEX",
			position);
		startService(intent);

		// Clearing the view makes the next updateFromService look it up again and write the new
		// track's title, because its title check treats a missing view as needing an update.
		trackTitleView = null;
		// Without a live binding, the play intent is also used to bind; with one, the controls are
		// refreshed now.
		if (!serviceBound)
		{
			serviceBinding = true;
			// Binding with the play intent lets the
			// connection callback refresh the controls.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateFromService();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the PlaylistManager results. A loaded or expanded list replaces the current one,
	 * keeps the current repeat and shuffle modes, takes over the service's track and state, and is
	 * handed to the service when it was playing the old content or had no list. Only a loaded list
	 * is saved back and refreshes the controls. A failed load starts an expansion from resources,
	 * and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced: the service either has no list or holds
				// content equal to the old one.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				Playlist.RepeatMode oldRepeat = currentRepeatMode();
				Playlist.PlaylistMode oldShuffle = currentShuffleMode();
				Playlist playlistNew = Audioplayer_1589476719_1caee1be89_PlaylistManager.getCurrentPlaylist();
				if (playlistNew != null) {
					playlist = playlistNew;
					// Apply last state (repeat / shuffle modes)
					playlist.repeatMode = oldRepeat;
					playlist.playlistMode = oldShuffle;
					moveCurrentPlaylistState(playlist);
					refreshList();
					updateModeIndicators();
					// Loaded lists are written back at once; expansions were started with
					// SAVE_AFTER_EXPANDING, so that branch does not save.
					savePlaylistToFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateFromService();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}
			}
			else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)));
				Playlist.RepeatMode oldRepeat = currentRepeatMode();
				Playlist.PlaylistMode oldShuffle = currentShuffleMode();
				Playlist playlistNew = Audioplayer_1589476719_1caee1be89_PlaylistManager.getCurrentPlaylist();
				if (playlistNew != null) {
					playlist = playlistNew;
					// Apply last state (repeat / shuffle modes)
					playlist.repeatMode = oldRepeat;
					playlist.playlistMode = oldShuffle;
					moveCurrentPlaylistState(playlist);
					refreshList();
					updateModeIndicators();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must be the name of a PlaylistStatus constant, or valueOf
					// throws IllegalArgumentException. Only ERROR_EXPANDING has an effect.
					PlaylistStatus status1 = PlaylistStatus.valueOf(status);
					switch (status1)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Turns the service's broadcasts into control updates, but only while the service plays this
	 * list. State changes set buttons, blinking, title and progress, and redraw the rows in every
	 * state. Position broadcasts move the bar. Text broadcasts set the title, showing no_track for
	 * empty text. Errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				// we listen only when our list is playing
				return;
			}
			if ("com.ixlerel.dev500880.app739913.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing runs the full refresh, which also restarts the one-second polling.
					case Playing:
						updateFromService();
						updateControls(true);
						stopBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlerel.dev500880.app739913.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.ixlerel.dev500880.app739913.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);

					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.ixlerel.dev500880.app739913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					// while stopped, blank the title unless it shows "no track"
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ixlerel.dev500880.app739913.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ixlerel.dev500880.app739913.broadcast.ERROR".equals(action))
			{
				String errorString = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.ERROR_MESSAGE");
				if (errorString != null)
				{
					setTrackTitle(errorString);
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void moveCurrentPlaylistState(Playlist playlistNew)
	{
		// When the service's list matches the old list, only the player state is copied. When its
		// contents differ from the new list, the method returns without touching the service.
		// Otherwise the current index is taken over, and in both of the latter cases the new list,
		// now carrying the service's state, is handed to the service with resume reset. A service
		// without a list simply receives the new list.
		Playlist result = playlistNew;
		if (audioService != null && result != null)
		{
			Playlist nowPlayingList = audioService.getPlaylist();
			if (nowPlayingList != null)
			{
				if (!nowPlayingList.matches(playlist))
				{
					if (!nowPlayingList.isSameList(result)) {
						return;
					}
					// The service's index is kept if it still points at the service's current
					// item. Otherwise the item is searched in the new list, first as an item and
					// then by uri. For example, a current item now at row 5 moves the index from 3
					// to 5. Not found stays -1, and the index is left unchanged.
					int index = nowPlayingList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(nowPlayingList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = result.indexOf(currentItem);
							if (index == -1)
							{
								index = result.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (result.isValidIndex(index))
					{
						result.setCurrentIndex(index);
					}
				}
				result.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(result);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1589476719_1caee1be89_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * A dark vibrant color of -1 leaves the controls background as it is. The dominant color goes
	 * to applyToolbarColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkVibrantColor, int dominantColor)
	{
		if (darkVibrantColor != -1)
		{
			toolbarColor = darkVibrantColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(dominantColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Publishes a track-less template list (id, origin, modes, class name) and asks the
	 * PlaylistManager to expand it from the four resource arrays and save the result to the
	 * playlist file. The progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589476719_1caee1be89.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589476719_1caee1be89_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1589476719_1caee1be89/playlist_0";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.playlistMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.className = getClass().getName();
		Audioplayer_1589476719_1caee1be89_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589476719_1caee1be89_track_files);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589476719_1caee1be89_track_titles);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589476719_1caee1be89_track_descriptions);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589476719_1caee1be89_track_types);
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589476719_1caee1be89_playlist.json");
		intent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem() ;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status starts a new expansion, and a SAVED
	 * status reloads the file with a one-day maximum age. Other statuses leave the list alone.
	 * AdLoader.reset runs only in this case.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistIsExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Audioplayer_1589476719_1caee1be89_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand playlist & save changes
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is stored only while the info dialog shows; otherwise the key is
		// absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View child = trackInfoView.findViewById(R.id.scrollview);
			if (child != null)
			{
				trackInfoScrollY = child.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null) {
			metadataTask.cancel(true) ;
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Managed dialogs: this method runs once per id until removeDialog, and onPrepareDialog runs
	 * before every show. Id 2 is the track-info view, whose OK button and cancel clear
	 * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the fetch and
	 * removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(Audioplayer_1589476719_1caee1be89.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(Audioplayer_1589476719_1caee1be89.this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: // getting track info
				ProgressDialog infoDialog = new ProgressDialog(Audioplayer_1589476719_1caee1be89.this);
				dialog = infoDialog;
				String message = getString(R.string.getting_track_info);
				infoDialog.setMessage(message);
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Acts only while a task is running; when showTrackInfo has already
						// cleared metadataTask, cancelling does nothing here.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For id 2 it fills each row of the info view and hides each heading, line and text group
	 * whose value is null or empty; a missing title shows track_has_no_title. For id 3 it starts
	 * the metadata fetch for gettingTrackInfo, so every showDialog(3) begins a new fetch, and each
	 * path ends in showTrackInfo or in removing dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView v;
		switch (id) {
			case 2: // track info
				if (this.showingTrackInfo && trackInfoView != null)
				{
					v = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (v != null) {
						String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						v.setText(text);
					}
					View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
					View lineArtist = trackInfoView.findViewById(R.id.artist_line);
					v = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelArtist != null) {
							labelArtist.setVisibility(View.VISIBLE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelArtist != null) {
							labelArtist.setVisibility(View.GONE);
						}
						if (lineArtist != null) {
							lineArtist.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
					View lineAlbum = trackInfoView.findViewById(R.id.album_line);
					v = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelAlbum != null) {
							labelAlbum.setVisibility(View.VISIBLE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelAlbum != null) {
							labelAlbum.setVisibility(View.GONE);
						}
						if (lineAlbum != null) {
							lineAlbum.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					View labelYear = trackInfoView.findViewById(R.id.year_heading);
					View lineYear = trackInfoView.findViewById(R.id.year_line);
					v = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelYear != null) {
							labelYear.setVisibility(View.VISIBLE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelYear != null) {
							labelYear.setVisibility(View.GONE);
						}
						if (lineYear != null) {
							lineYear.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
					View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
					v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelShoutcast != null) {
							labelShoutcast.setVisibility(View.VISIBLE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (labelShoutcast != null) {
							labelShoutcast.setVisibility(View.GONE);
						}
						if (lineShoutcast != null) {
							lineShoutcast.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					View labelDescription = trackInfoView.findViewById(R.id.description_heading);
					View lineDescription = trackInfoView.findViewById(R.id.description_line);
					v = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelDescription != null) {
							labelDescription.setVisibility(View.VISIBLE);
						}
						if (lineDescription != null) {
							lineDescription.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the current pass, once the
								// description text is in place and the saved offset can be
								// reached.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, Audioplayer_1589476719_1caee1be89.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (labelDescription != null) {
							labelDescription.setVisibility(View.GONE);
						}
						if (lineDescription != null) {
							lineDescription.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // getting track info
				final AudioItem item = gettingTrackInfo;
				if (item != null)
				{
					// Live streams are looked up with JsoupMetadataTask unless the last lookup for
					// the same uri failed, in which case the item is shown without metadata.
					// Assets are read with AssetMetadataTask, and other tracks with
					// StreamMetadataTask.
					if (item.trackType.isLiveStream())
					{
						if (isNotLastBadHtml(item.uri))
						{
							BackgroundTask.Listener listener = new BackgroundTask.Listener()
							{
								@Override
								public void onMetadataLoaded(TrackMetadata metadata)
								{
									// a page that failed is not asked again (see isNotLastBadHtml)
									if (metadata == null || metadata == TrackMetadata.none()) lastBadHtml = item.uri;
									showTrackInfo(item, metadata);
								}
							};
							JsoupMetadataTask task = new JsoupMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, TrackMetadata.none());
						}
					}
					else {
						BackgroundTask.Listener listener = new BackgroundTask.Listener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							metadataTask = task;
							try
							{
								String uri = item.uri;
								String path = playlist.folder;
								String filename;
								// A non-empty folder is prefixed: folder "music" and uri "a.mp3"
								// open "music/a.mp3". The playlist must be non-null on this path.
								if (path != null && !"".equals(path))
								{
									filename = path + "/" + uri;
								}
								else {
									filename = uri;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
							}
							catch (IOException ioe)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the progress dialog removed without showing dialog 2.
								ioe.printStackTrace();
								metadataTask = null;
								gettingTrackInfo = null;
								if (handler != null)
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else {
							StreamMetadataTask task = new StreamMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// Without an item to look up, the progress dialog is just removed.
					if (handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and with
	 * what the service is playing, returning whether anything changed. It reads the activity's
	 * fields through its activity reference and stops early when cancelled. onPostExecute redraws
	 * the rows only for a change that was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Audioplayer_1589476719_1caee1be89 activity;

		@Override
		protected final Object doInBackground(Object[] arguments)
		{
			boolean update = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// onWifi and autoDownload come from the same check, so both are true only while
				// Wi-Fi is connected.
				boolean onWifi = NetworkUtils.isWifiConnected();
				boolean autoDownload = NetworkUtils.isWifiConnected();
				if (activity.audioService != null)
				{
					boolean playlistsMatch = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays another list, a placeholder from AudioItem.empty()
					// stands in for the current item.
					AudioItem currentAudioItem = (playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());
					
					String uri;
					AudioItem item;
					int size = activity.playlist.size();
					for (int n = 0; n < size; n++)
					{
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(n);
						if (item != null) {
							uri = item.uri;
							boolean currentTrack = item.isSameItem(currentAudioItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An item flagged cached counts as present only while on Wi-Fi and
								// its file exists; otherwise it is marked not downloaded. An item
								// in state DOWNLOADED without the flag is flagged when its file is
								// found, and reset to NONE when it is not.
								if (cacheItem.cached) {
									boolean exists = onWifi && activity.cachedFileExists(uri);
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean exists = onWifi && activity.cachedFileExists(uri);
									if (exists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									update = true;
								}
								// Queued items start downloading on Wi-Fi if they are cacheable
								// and not live. Items marked PLAYING or STREAMING that are no
								// longer the current track of this list go to STOPPED.
								CacheItem.CacheItemState cacheItemState = cacheItem.state;
								// start downloading queued items when allowed
								if (autoDownload && cacheItemState == CacheItem.CacheItemState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheItemState == CacheItem.CacheItemState.PLAYING
										|| cacheItemState == CacheItem.CacheItemState.STREAMING) {
									if (!playlistsMatch || !currentTrack) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
										update = true;
									}
								}
							}
							// The current track of this list is marked STREAMING or PLAYING while
							// the service plays, or PAUSED while it is paused; a stopped service
							// leaves its state as set above.
							if (playlistsMatch)
							{
								if (currentTrack)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STREAMING);
										}
										else {
											activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PLAYING);
										}
										update = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
										update = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run; playing states are not touched.
					String uri;
					AudioItem item;
					int size = activity.playlist.size();
					for (int n = 0; n < size; n++)
					{
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(n);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean exists = onWifi && activity.cachedFileExists(uri);
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									boolean exists = onWifi && activity.cachedFileExists(uri);
									if (exists) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
									}
									update = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// Boxed so onPostExecute can unbox it; true means at least one cache item changed.
			return Boolean.valueOf(update);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean update = ((Boolean) result).booleanValue();
			if (!isCancelled() && update)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
