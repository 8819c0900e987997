/*
 * Runs an audio playlist screen: a row list of tracks, play/pause/prev/next buttons, a seek bar,
 * shuffle and repeat indicators, and a per-track context menu. The screen binds to AudioService in
 * onStart, unbinds in onStop, and follows playback through local broadcasts that
 * AudioServiceReceiver turns into UI updates. The playlist is built from resource arrays, or
 * loaded and expanded by the playlist manager service, whose results come back to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences. Track info
 * uses managed dialog 3 for progress while a metadata task runs, then dialog 2 for the result.
 */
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so all user input comes back into methods of
 * this class.
 */
public class Audioplayer_1589477960_42b377dd65 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean sEnabled = true;
    /**
     * One helper instance is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Vertical scroll offset of the track info dialog. It is read from the live scroll view in
     * onSaveInstanceState, restored in onCreate and reapplied in onPrepareDialog, so a rotation
     * keeps the reader's place.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of dialog 2. showTrackInfo fills them, and they
     * survive recreation through the saved instance state. Artist, album and year are always set
     * to "" by showTrackInfo, so those sections are hidden unless restored text is present.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is in progress. It is non-null from the moment a lookup is
     * requested until showTrackInfo or a cancel clears it. A non-null value saved in the bundle
     * makes onCreate force a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set to null once a result arrives.
     */
    BackgroundTask metadataTask;

    /**
     * True from the moment showTrackInfo schedules dialog 2 until the user presses OK or cancels
     * it. onSaveInstanceState reads the scroll offset only while this is true.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose lookup returned no metadata. isNotLastBadHtml skips such a
     * stream on its next request. It is volatile because the listener that writes it may run off
     * the UI thread. Only one URI is kept, so a second failing stream replaces the first.
     */
    volatile String lastBadHtml;

    /**
     * The four flags below gate the ringtone, notification, alarm and share entries added in
     * onItemContextMenu and handled in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when tracks come through the playlist manager instead of being built directly. This
     * decides whether the list is saved in onStop and reloaded or expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service connects or the list view refreshes. Each place
     * that honours it clears it again.
     */
    private boolean startPlaylistOnConnect;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes it when this is false. It is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner once refreshItem has been found.
     */
    private boolean startProgressWhenReady;
    private boolean cacheServiceBound;
    /**
     * Phase of the paused-time blink, flipped on each blinkRunner run.
     */
    private boolean blinkVisible = false;

    private int toolbarSwatchColor;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Created on the thread that builds the activity. Metadata results are posted through it so
     * that dialog work runs there and not on the thread that delivered the result.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589477960_42b377dd65_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource and are not hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared helper for the
        // "material" style.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playback broadcasts that AudioService sends through LocalBroadcastManager. It
     * is registered in onStart and unregistered in onStop, so updates only arrive while the screen
     * is visible.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only react to broadcasts for the playlist shown here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state travels as an enum name. valueOf throws IllegalArgumentException if the
            // name is unknown or null, so the sender must use AudioService.PlaybackState names.
            if ("com.ixlerel.dev500880.app739913.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.STATE");
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateName);

                switch (playbackState) {
                    // A new track is starting, so the title is taken from the service, the pause
                    // button is shown and the position display restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // refreshPlaybackUi runs again would otherwise skip the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked unless it already reads "no track", which keeps
                        // that placeholder visible after a stop.
                        if (statusText != null
                                && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads the duration and position and schedules
                        // progressUpdater, which the Playing state needs to move the bar.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current time flashes. Every other state calls
                        // stopBlinking to end the flash and leave the time visible.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows draw per-track playing, paused or cached states, so every state change
                // redraws the whole list. recyclerView is expected to be set by onCreate.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev500880.app739913.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, and the same value drives both
                    // the bar and the formatted time text.
                    final int position = intent.getIntExtra("com.ixlerel.dev500880.app739913.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev500880.app739913.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. When the service is
                // stopped and the title already shows something else, the new text is replaced by
                // "", so a stopped player does not show a stale track name. For example, stopped
                // with title "Song A" and incoming "Song B", the title becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService
                        .PlaybackState.Stopped) {
                    if (statusText != null &&
                            !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlerel.dev500880.app739913.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev500880.app739913.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev500880.app739913.extra.ERROR_MESSAGE");
                // Service errors reuse the title field; a null message leaves the current title as
                // it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the results of requests sent to the playlist manager service: load, expand, save and
     * error. It is registered and unregistered together with the other receivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list yet or is holding the same list that was on screen, which decides
                // whether the service must switch to the loaded copy.
                final boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // The current shuffle and repeat modes are read first and written onto the loaded
                // list, so a list read from file cannot override the user's choice.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static slot, not through the
                // broadcast intent.
                final Playlist loadedList = Audioplayer_1589477960_42b377dd65_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // The service is updated before the view so that a current track carried over
                    // by updateServicePlaylist is already in place when the rows redraw.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, so the stored file picks up
                    // the reapplied modes.
                    savePlaylist();

                    if (currentPlaylist) {
                        // When the service was on this list, it adopts the new instance and its
                        // resume position is reset, so playback does not jump to an offset from
                        // the old copy.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the paused blink, because refreshPlaybackUi does not start it.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load produced no list, so the playlist is rebuilt by expansion from the
                // resource arrays, which also shows the refresh spinner.
                startPlaylistExpansion();
            } else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load expanded playlist
                final boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                final Playlist loadedList = Audioplayer_1589477960_42b377dd65_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no list, so it cannot keep
                // turning after an empty expansion.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    final PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    // Only an expansion failure stops the spinner; other error statuses leave the
                    // UI as it is.
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to bring each track's cache record into line with the files on disk
     * and with what the service is playing. It returns a Boolean telling whether any record
     * changed, and onPostExecute, on the UI thread, redraws the list only in that case. onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audioplayer_1589477960_42b377dd65 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns an autoboxed boolean, so this cast and the unboxing
            // below cannot see another type or null.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean needUpdate = false;
            // Nothing is reconciled without both a playlist and the cache service.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {
                // Network and Wi-Fi status are read once per run, so every track is judged against
                // the same snapshot.
                boolean networkAvailable = NetworkUtils.isAvailable();
                boolean connectedToWifi = NetworkUtils.isWifiConnected();

                // Without a player service, only the cached and downloaded flags are corrected; no
                // download is started and no play state is touched.
                if (activity.audioService == null) {
                    final int numberOfTracks = activity.playlist.size();
                    for (int i = 0; i < numberOfTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            String url = trackInfo.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item marked cached loses that mark when its file is not
                                // found. The check also requires networkAvailable, so with no
                                // network it counts as missing.
                                if (cacheItem.cached) {
                                    final boolean fileExists = networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(url)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    final boolean cacheExists = networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(url)).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // When the service is on another list, a placeholder item is compared instead
                    // of null, so isSameItem is never called with null.
                    final boolean playingCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numberOfTracks = activity.playlist.size();
                    // The loop checks isCancelled on each track, so onStop can end a long pass
                    // between items.
                    for (int i = 0; i < numberOfTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackInfo = activity.playlist.getItem(i);
                        if (trackInfo != null) {
                            String url = trackInfo.uri;
                            boolean trackIsPlaying = trackInfo.isSameItem(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    final boolean fileExists = networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(url)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    final boolean cacheExists = networkAvailable && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            new File(activity.audioCacheService.getCachedPath(url)).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // Start queued downloads, or stop items no longer playing
                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for cacheable
                                // tracks that are not live streams.
                                if (connectedToWifi && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (trackInfo.isCacheable()) {
                                        if (trackInfo.trackType.isLiveStream()) {
                                            // Can't download live audio
                                        } else {
                                            activity.audioCacheService.downloadFile(trackInfo.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING) {
                                    if (!playingCurrentList || !trackIsPlaying) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused. This runs even when the
                            // cache had no record for the URL.
                            if (playingCurrentList && trackIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheItemState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needUpdate;
        }
    }

    /**
     * Forwards the result of an asset or stream metadata task, together with the item captured
     * when the lookup started, to showTrackInfo.
     */
    private final class MetadataListener implements BackgroundTask.Listener {
        Audioplayer_1589477960_42b377dd65 activity;
        AudioItem trackInfoItem;

        @Override
        public void onMetadataLoaded(TrackMetadata results) {
            activity.showTrackInfo(trackInfoItem, results);
        }

        MetadataListener(Audioplayer_1589477960_42b377dd65 activity, AudioItem trackInfoItem) {
            this.activity = activity;
            this.trackInfoItem = trackInfoItem;
        }
    }

    /**
     * Posted when an asset file cannot be opened, so the dialog still opens with the item's own
     * title and description.
     */
    private final class NoMetadataRunner implements Runnable {
        Audioplayer_1589477960_42b377dd65 activity;
        AudioItem trackInfoItem;

        @Override
        public void run() {
            activity.showTrackInfo(trackInfoItem, TrackMetadata.none());
        }

        NoMetadataRunner(Audioplayer_1589477960_42b377dd65 activity, AudioItem trackInfoItem) {
            this.activity = activity;
            this.trackInfoItem = trackInfoItem;
        }
    }

    /**
     * Used for live streams. An empty result is recorded in lastBadHtml before the dialog opens,
     * so the next request for the same stream skips the network lookup.
     */
    private final class HtmlMetadataListener implements BackgroundTask.Listener {
        Audioplayer_1589477960_42b377dd65 activity;
        AudioItem trackInfoItem;

        @Override
        public void onMetadataLoaded(TrackMetadata results) {
            // Remember a stream that gave no metadata so it isn't requested again
            if (results == null || results == TrackMetadata.none()) {
                activity.lastBadHtml = trackInfoItem.uri;
            }
            activity.showTrackInfo(trackInfoItem, results);
        }

        HtmlMetadataListener(Audioplayer_1589477960_42b377dd65 activity, AudioItem trackInfoItem) {
            this.activity = activity;
            this.trackInfoItem = trackInfoItem;
        }
    }

    /**
     * Clears the pending task and item at once, so a recreation after this point does not restart
     * the lookup. The dialog work is posted to the handler, so it runs on the handler's thread
     * whichever thread delivered the metadata.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackMetadata metadata) {
        metadataTask = null;
        this.trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    Audioplayer_1589477960_42b377dd65.this.removeDialog(3);
                    String shoutcastText = "";
                    // With no metadata, only the item's own title is used and the listener
                    // statistics section stays empty.
                    if (metadata == null || (metadata == TrackMetadata.none())) {
                        Audioplayer_1589477960_42b377dd65.this.trackInfoTitle = trackInfoItem.title;
                    } else {
                        final String nl = System.getProperty("line.separator");
                        // A song title reported by the stream is appended below the item title
                        // after two line breaks, for example "Station", a blank line, then "Song".
                        // An empty song title leaves just "Station".
                        Audioplayer_1589477960_42b377dd65.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? trackInfoItem.title + nl + nl + metadata.getSongTitle() : trackInfoItem.title;

                        // Builds five lines: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak, maximum, and bitrate, each
                        // from a formatted string resource.
                        shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    Audioplayer_1589477960_42b377dd65.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, which makes onPrepareDialog hide those
                    // sections.
                    Audioplayer_1589477960_42b377dd65.this.trackInfoArtist = "";
                    Audioplayer_1589477960_42b377dd65.this.trackInfoAlbum = "";
                    Audioplayer_1589477960_42b377dd65.this.trackInfoYear = "";
                    Audioplayer_1589477960_42b377dd65.this.trackInfoDescription = trackInfoItem.description;
                    // A new result always opens scrolled to the top.
                    Audioplayer_1589477960_42b377dd65.this.trackInfoScrollY = 0;
                    Audioplayer_1589477960_42b377dd65.this.showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and runs
                    // onPrepareDialog every time, which copies these fields into the view.
                    Audioplayer_1589477960_42b377dd65.this.showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable and
     * only tints it active. Any other value resets and tints inactive, then returns early.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = 0;
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the shown list and the service's list. Turning shuffle on
     * reshuffles the shown list; the service list is shuffled only when its order differs from the
     * shown list's, so a list already in that order is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String message) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist nowPlayingList = audioService != null ? audioService.getPlaylist() : null;
        if (nowPlayingList != null) {
            nowPlayingList.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean samePlaylist = playlist != null ? nowPlayingList.hasSameOrder(playlist) : false;
                if (!samePlaylist) {
                    nowPlayingList.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, and readShufflePref restores it with valueOf.
                // commit writes synchronously, so the next getShuffleMode call sees it.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses the single-repeat icon for ONE_TRACK and the plain repeat icon otherwise. The active
     * tint marks ONE_TRACK and ALL_TRACKS, and the inactive tint marks OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode directly and the shown list gets it as a field. It is persisted
     * under REPEAT_MODE, which readRepeatPref reads ahead of both.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back-press or outside-touch dismissal, so every way out of the dialog
     * reaches a callback.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The intent carries only the file name; the list itself is handed to the manager through its
     * static setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.action.SAVE", null, this, Audioplayer_1589477960_42b377dd65_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589477960_42b377dd65_playlist.json");
        Audioplayer_1589477960_42b377dd65_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
     * telephony present when the type is ringtone. Each failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsType(final int itemIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // isValidIndex guards against a cleared pending index of -1 as well as stale
            // positions.
            final AudioItem ringtoneItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (ringtoneItem != null) {
                if (ringtoneItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                final boolean hasPhoneService = hasPhoneService();
                // Only the ringtone type needs telephony; notification and alarm sounds go ahead
                // on devices without it.
                if (!hasPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 (M) on, changing system settings needs a separate user grant. Below that it is
     * granted at install, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from 1, 2 and 3, which are reused as runtime permission request codes.
     */
    private static final int REQUEST_SET_WRITE_PERMISSION = 50;

    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm, and they double as the permission
     * request code so onRequestPermissionsResult can map the answer back. The pending fields are
     * set first because the grant may finish later in another callback.
     */
    private void setAsWithPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Check whether we have write permission
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                int messageId = R.string.file_save_permission_request;
                String message = getString(messageId);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button asks for the permission using the saved
                                // pending code; any other button drops the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1589477960_42b377dd65.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted, so the action runs at once and the pending
            // request is cleared. Any other code does nothing.
            switch (requestCode) {
                case 1:
                    setAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to allow changing system settings. On agreement, the system screen for this
     * package opens and onActivityResult resumes with the saved pending values, going on to the
     * storage permission step.
     */
    private void setAsWithSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final int permissionMessageId = R.string.write_settings_permission_request;
        final String permissionMessage = getString(permissionMessageId);
        showPermissionDialog(permissionMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev500880.app739913"));
                                startActivityForResult(intent, REQUEST_SET_WRITE_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu puts the track position in the item id and the action in the group id,
        // so the item id is the index into the playlist.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Group 6 only records the item and opens the progress dialog; onPrepareDialog for id
            // 3 starts the actual lookup.
            case 6:
                if (playlist != null) {
                    final AudioItem trackInfoItem = playlist.getItem(itemIndex);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Without the write-settings grant, the settings screen comes first, then the
                    // storage permission, then the set-as action.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, itemIndex);
                    } else {
                        setAsWithSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, itemIndex);
                    } else {
                        setAsWithSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, itemIndex);
                    } else {
                        setAsWithSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4: // Share
                // The share text comes from describeTrack and falls back to the app title when
                // empty. A missing item or playlist shows a toast and sends no intent.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (this.playlist != null) {
                        final AudioItem shareItem = this.playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            shareText = describeTrack(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, Utils.getAppTitle(this, defaultTitleIndex));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareText != null && shareText.length() > 0) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 17: // Stop
                // Acts only when the service holds this list and the chosen row is its current
                // track, so stopping another row does nothing. Resume is disabled so a later start
                // begins from the top.
                if (audioService != null && playlist != null) {
                    boolean isNowList = playlist.isSameList(audioService.getPlaylist());
                    boolean trackIsPlaying = isNowList ? playlist.isCurrentIndex(itemIndex) : false;
                    if (trackIsPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            case 16: // Pause
                // Same rule as stop: only the row that is current in the service's list can be
                // paused from here.
                if (audioService != null && playlist != null) {
                    boolean isNowList = playlist.isSameList(audioService.getPlaylist());
                    boolean trackIsPlaying = isNowList ? playlist.isCurrentIndex(itemIndex) : false;
                    if (trackIsPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
            case 14:
            case 15: // Play
                // Both play groups start the chosen row through playTrack.
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 18: // Reset position
                // For the current track, playback seeks to 0 and the cached size is cleared. For
                // other rows only the cached size is cleared, which needs the cache service. The
                // list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    final boolean isNowList = playlist.isSameList(audioService.getPlaylist());
                    final boolean trackIsPlaying = isNowList ? playlist.isCurrentIndex(itemIndex) : false;
                    boolean didSomething = false;

                    if (trackIsPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
                        didSomething = true;
                    }
                    if (didSomething) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Uncache
                // Without a bound cache service, deletion is sent as a DELETE intent to
                // AudioCacheService; with one, it is done directly.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            case 13: // Delete cached file
                // Unlike the uncache entry, this one needs the bound cache service and does
                // nothing without it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
                break;
            case 12: // Cache
                // Only cacheable, non-live tracks are downloaded. The intent form sets AUTOPLAY to
                // false, so playback does not start when the download ends.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (trackItem.trackType.isLiveStream()) {
                            // Don't do anything here. Live streams can't be cached.
                        } else {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(trackItem.uri);
                            }
                        }
                    }
                }
                break;
            case 11: // Download and play
                // Builds a PLAY intent for the service, wrapped in a PendingIntent that the cache
                // service fires when the download ends. A nested PendingIntent reloads the saved
                // playlist file. Each uses a fresh RandomIds request code, because PendingIntents
                // with the same target and request code are treated as matching even when extras
                // differ.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (trackItem.trackType.isLiveStream()) {
                            // Don't do anything here. Live streams can't be cached.
                        } else {
                            // Intent that starts playing the track when the download is complete.
                            int requestCode = RandomIds.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = trackItem.title;
                            final Intent playIntent = new Intent("com.ixlerel.dev500880.app739913.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1589477960_42b377dd65_PlaylistManager.getNamePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audioplayer_1589477960_42b377dd65_PlaylistManager.createLoadIntent(this, "Audioplayer_1589477960_42b377dd65_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RandomIds.next(), loadIntent, 0));
                            final PendingIntent handoffIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // When no PendingIntent could be created, no download starts and a
                            // toast reports that the audio service could not be started.
                            if (handoffIntent != null) {
                                if (audioCacheService == null) {
                                    final Intent downloadIntent = new Intent("com.ixlerel.dev500880.app739913.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app739913.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev500880.app739913.extra.AUTOPLAY_INTENT", handoffIntent);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadWithState(trackItem.uri, false, true, handoffIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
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
     * Moves the shown list's current index, then, if the service is present, hands it the list and
     * sends a PLAY intent with the index. Without a service only the index moves. trackTitleView
     * is reset so the next setTrackTitle looks the view up again.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioInfo = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioInfo != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumePlayback(false);

                final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                trackTitleView = null;

                // If not yet bound, the same intent is used to bind and the connection callback
                // refreshes the UI; when already bound, the UI is refreshed now.
                if (!playerServiceBound) {
                    playerBindPending = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even if the view is missing. Other methods compare it with the "no
     * track" string, and it is saved across recreation.
     */
    private void setTrackTitle(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The view is looked up once and cached; later calls reuse it.
     */
    private void setTotalTime(final String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTime(final String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * Seeds the manager with an empty list carrying the id, modes and class name, then asks it to
     * expand the four resource arrays into tracks and save afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void startPlaylistExpansion() {
        final Intent expandIntent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1589477960_42b377dd65_PlaylistManager.class);

        final Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
        baseBuilder.id = "Audioplayer_1589477960_42b377dd65/playlist_2";
        baseBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        baseBuilder.playlistMode = getShuffleMode();
        baseBuilder.repeatMode = getRepeatMode();
        baseBuilder.className = getClass().getName();

        Audioplayer_1589477960_42b377dd65_PlaylistManager.setCurrentPlaylist(baseBuilder.build());

        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_files);
        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_titles);
        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1589477960_42b377dd65_track_types);

        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589477960_42b377dd65_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Builds "audio_event" from the type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service exists, a list is shown, and the service is on that same list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing and the service is
     * on this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it from Utils once, and it is used for the
     * app-title fallback in sharing.
     */
    int defaultTitleIndex = -1;

    /**
     * A color of -1 asks for a derived color: the contrast color of the toolbar theme background,
     * or the current activeColor when there is no toolbar theme. The inactive color is derived
     * from that background and the active color, and equals the active color otherwise.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackground(this, toolbarTheme));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeBackground(this, toolbarTheme), activeColor);
        }

        // Local lookups tint the controls; they do not fill the cached view fields of the same
        // names.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator
        // retint them later to match the modes.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE. They are separate from
     * getPreferences, which keeps this activity's scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev500880.app739913.AudioActivity", Context.MODE_PRIVATE);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track.
    private void updateServicePlaylist(final Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            final Playlist nowPlayingList = audioService.getPlaylist();
            if (nowPlayingList != null) {
                // When the service holds the same list as the one loaded but not one matching the
                // shown instance, the playing track is carried over. The service list's current
                // index is used if it still points at the playing item; otherwise the loaded list
                // is searched by item, then by URI. For example, the service playing "X" at index
                // 3 with "X" at index 5 in the loaded list sets the loaded index to 5.
                if (!nowPlayingList.matches(playlist)) {
                    if (!nowPlayingList.isSameList(loadedList)) {
                        // A service playing an unrelated list is left alone; it keeps its own
                        // list.
                        return;
                    }
                    int trackIndex = nowPlayingList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(nowPlayingList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (playingItem != null) {
                            trackIndex = loadedList.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedList.indexOfUri(playingItem.uri);
                            }
                        }
                    }
                    // A failed search gives -1, and then the loaded list keeps whatever current
                    // index it already had.
                    if (loadedList.isValidIndex(trackIndex)) {
                        loadedList.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied onto the loaded list whenever the service has a
                // list, so saveScrollPosition records the real state.
                loadedList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedList);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then restores the
     * saved scroll position. With both a list and a service present, a requested autoplay runs if
     * the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1589477960_42b377dd65);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // The intent's AutoPlayTrack is used once and then cleared, even when the service was
            // busy and nothing was played.
            if (autoPlayTrack >= 0) {
                boolean isNowList = playlist.isSameList(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !isNowList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaylistOnConnect) {
                boolean isNowList = playlist.isSameList(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !isNowList))) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns before startPlaylistOnConnect is
                // touched.
                return;
            }
            startPlaylistOnConnect = false;
        }
    }

    /**
     * readRepeatPref returns non-null whenever preferences exist, since it reads with OFF as the
     * default, so the playlist and service fallbacks apply only when getPrefs returns null. A
     * fresh install therefore yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try preferences
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = readRepeatPref()) == null) {
            // Try current playlist; if not, then audio service
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode;
        if ((playlistMode = readShufflePref()) == null) {
            // Try current playlist; if not, then audio service
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        // A stored name that is no longer a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    private Playlist.PlaylistMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        // The same rule holds for shuffle: SEQUENTIAL when nothing is stored, and an exception for
        // an unknown name.
        Playlist.PlaylistMode playlistMode = prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        return playlistMode;
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing one
     * toast after another.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Builds "title (collection, subtitle, creator)" from whichever parts are non-empty, appends
     * the URI after a space for web URLs, and wraps the result in the listening_to string. For
     * example, title "Song", collection "Album", creator "Band" gives "Song (Album, Band)".
     * Without a title only the URI is used; a null item yields the wrapper around "".
     */
    private String describeTrack(final AudioItem trackInfo) {
        String subject = "";
        if (trackInfo != null) {
            final String trackTitle = trackInfo.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String songCollection = trackInfo.collection;
                String songSubtitle = trackInfo.subtitle;
                String songCreator = trackInfo.creator;

                final boolean hasCollection = songCollection != null && songCollection.length() > 0;
                final boolean hasSubtitle = songSubtitle != null && songSubtitle.length() > 0;
                final boolean hasCreator = songCreator != null && songCreator.length() > 0;
                subject = trackTitle;
                if (hasCollection || hasSubtitle || hasCreator) {
                    subject += " (";
                    if (hasCollection) {
                        subject += songCollection;
                        if (hasSubtitle) {
                            subject += ", " + songSubtitle;
                        }
                        if (hasCreator) {
                            subject += ", " + songCreator;
                        }
                    } else {
                        if (hasSubtitle) {
                            subject += songSubtitle;
                            if (hasCreator) {
                                subject += ", " + songCreator;
                            }
                        } else if (hasCreator) {
                            subject += songCreator;
                        }
                    }
                    subject += ")";
                }
                if (trackInfo.isWebUrl()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += trackInfo.uri;
                }
            } else {
                final String itemUrl = trackInfo.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    subject = trackInfo.uri;
                }
            }
        }
        return getString(R.string.listening_to, subject);
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(final int ringtoneType) {
        int typeLabelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabelId);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible
     * (RecyclerView.NO_POSITION), for example an empty list. The player state and current track
     * are stored alongside it, while restoreScrollPosition reads only the row index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the spinner. Before the menu exists, the
     * request is remembered and onCreateOptionsMenu honours it.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each receiver field is non-null only while it is registered, between onStart and onStop;
     * this guards against double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looks up the seek bar again each time, because onStop clears it. When the service is absent
     * or on another list, the controls go idle with "no track". Otherwise the bar is enabled, its
     * maximum set to the duration, and the position shown; -1 from the service displays as 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set or reads "no track", so an
                    // error message or current text already shown stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Progress starts one second later and continues through progressUpdater
                        // while playback lasts.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // time text follows the finger in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Requires the cached time view, and makes it visible again because a blink phase may have
     * left it invisible.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the bar and time once a second and reposts itself only while the service is
     * playing, so it stops on its own after a pause or stop. A -1 position is passed to the
     * SeekBar, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Only re-run if we are still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private MenuItem refreshItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private CacheSyncTask cacheSyncTask;

    /**
     * Starting tint for the controls until applyThemeColor replaces it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Each run shows or hides the time according to blinkVisible and then flips it, so successive
     * runs alternate.
     */
    private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Takes the service from the binder's reference, refreshes the UI, and resumes the blink if
     * paused. It then aligns lists: an empty service gets this list; a service already holding the
     * same list has its instance adopted here and in the adapter, so both share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            playerServiceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // If the service holds the same list, use its instance.
                    if (playlist.isSameList(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // A pending autoplay or a start-on-connect request is honoured once the service
                // exists, and both are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaylistOnConnect = false;
                } else if (startPlaylistOnConnect) {
                    playTrack(0);
                    startPlaylistOnConnect = false;
                }
            }

            // The indicators are updated after the playlist instance may have changed, so they
            // reflect the adopted list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            playerServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder rawBinder) {
            // Merges the entries of "audio_cache.dat" into the cache and deletes that file, then
            // switches the service to this activity's own cache file; the merge must run first so
            // those entries land in the new file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1589477960_42b377dd65_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * -1 in both fields means no set-as request is pending. Each path that ends a request, through
     * grant, denial or cancel, resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean playerServiceBound = false;
    /**
     * True between bindService and the connection callback. It stops onStart from binding twice,
     * and onStop resets it so a later onStart binds again.
     */
    private boolean playerBindPending = false;

    /**
     * maxAge, in milliseconds, is passed to the manager with the playlist file name; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.action.LOAD", null, this, Audioplayer_1589477960_42b377dd65_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.FILENAME", "Audioplayer_1589477960_42b377dd65_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev500880.app739913.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Returning from the write-settings screen: if the grant is now present, the saved request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_SET_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 are those passed by setAsWithPermission. An empty results array, which
        // comes back when the request is interrupted, counts as denied, and denial does nothing
        // further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsType(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589477960_42b377dd65_activity_title);

        // Inflates the controls stub. An inflated id of View.NO_ID keeps the id that the inflated
        // layout already has.
        final ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            final View view = placeholder.inflate();
            if (view == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener((this));
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener((this));
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener((this));
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // onCreate expects R.id.recycler in the layout; a missing view would throw here, and later
        // code relies on recyclerView being set.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleIndex == -1) {
            defaultTitleIndex = Utils.getDefaultTitleIndex(this);
        }

        // Becomes true when a metadata lookup was pending at save time, which makes the playlist
        // load ignore any cached copy.
        boolean startProgressOnRestart = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startProgressOnRestart = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.startPlaylistOnConnect = false;

        // When the manager is idle, expandable lists are loaded through it with a 24-hour maximum
        // age (24 × 60 × 60 × 1000 = 86,400,000 ms), or 0 when info was showing or pending. Fixed
        // lists are built directly from the resource arrays and shown at once.
        if (!Audioplayer_1589477960_42b377dd65_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589477960_42b377dd65_track_types, R.array.Audioplayer_1589477960_42b377dd65_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                final long hours24 = 24 * 60 * 60 * 1000;
                loadPlaylist((this.showingTrackInfo || startProgressOnRestart) ? 0 : hours24);
            } else {
                final Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
                baseBuilder.id = "Audioplayer_1589477960_42b377dd65/playlist_2";
                final Playlist.PlaylistBuilder trackBuilder = baseBuilder.addTracks(this, R.array.Audioplayer_1589477960_42b377dd65_track_files, R.array.Audioplayer_1589477960_42b377dd65_track_titles, R.array.Audioplayer_1589477960_42b377dd65_track_descriptions, R.array.Audioplayer_1589477960_42b377dd65_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                this.playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the list. The flags are
            // recomputed only on a fresh start, because saved state already holds them, and the
            // spinner resumes if an expansion is under way.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1589477960_42b377dd65_track_types, R.array.Audioplayer_1589477960_42b377dd65_track_files);
            }
            if (Audioplayer_1589477960_42b377dd65_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies the theme-derived colors before any toolbar swatch arrives; onToolbarSwatchReady
        // calls it again later.
        applyThemeColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout once the delayed load fires.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * Last title text shown; it is compared with the "no track" string in several places and saved
     * across recreation.
     */
    private String statusText;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a lookup is pending, so a restored bundle holds null
        // otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog view, and only while the dialog is
        // showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item that matches the stored mode: off for SEQUENTIAL, on for
        // anything else.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                final int itemId = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks single and ALL_TRACKS checks all; OFF and any other value keep
                // the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.share:

                // With a service track, the share text is "listening to" plus the now-playing
                // text, followed by the URI for web tracks. Without one, the shown list's current
                // item is described. An empty result falls back to the app title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    final AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackInfo.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, Utils.getAppTitle(this, defaultTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the selection is also passed to super
                // after the mode is set.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a shown playlist; without one the selection
                // goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can return to it.
                saveScrollPosition();
                startPlaylistExpansion();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action unless a bind is already active or pending. Receivers are
        // registered only when their field is null, so onStart does not register one twice.
        if (!playerServiceBound && !playerBindPending) {
            playerBindPending = true;
            final Intent startIntent = new Intent("com.ixlerel.dev500880.app739913.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app739913.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app739913.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app739913.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app739913.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev500880.app739913.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app739913.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev500880.app739913.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev500880.app739913.Audioplayer_1589477960_42b377dd65.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so it shows the idle state until onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audioplayer_1589477960_42b377dd65_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache task is cancelled with interruption, so a pass stops before its result can
        // touch this activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The player is unbound on stop and rebound in onStart, also when the bind has not
        // connected yet or the service disconnected. The flags are reset so the next onStart binds
        // again.
        if (playerServiceBound || playerBindPending) {
            unbindService(playerConnection);
            playerServiceBound = false;
            playerBindPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views are released here and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background swatch; the foreground color is passed on, and -1 there makes
        // applyThemeColor derive colors from the theme.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it is restored when the list refreshes
        // on return.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata lookup so its result is not delivered to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String eventName = getEventName();
        final String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position) {
        // Each entry uses its action as the group id and the row position as the item id, which
        // onContextItemSelected decodes. An invalid position leaves the menu empty, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while the refresh action is wanted, and a spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service this list and sends the current track index, or 0 without
                // a list, with player type 0.
                if (audioService != null) {
                    // Start the player service so that playback continues
                    // when the app is closed.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.ixlerel.dev500880.app739913.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.ixlerel.dev500880.app739913.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    final String eventName = getEventName();
                    final String label = getActivityTitleForAnalytics();

                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return;
            } else if (id == R.id.prev) {
                // When the service is on this list, prev and next go through its rewind and skip
                // actions; otherwise only the shown list's selection moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    final Intent startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(startIntent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(startIntent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each
                // new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, SAVED a load with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus playlistManagerStatus = Audioplayer_1589477960_42b377dd65_PlaylistManager.getStatus(this);

            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                final long hours24 = 24 * 60 * 60 * 1000;
                loadPlaylist(hours24);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the screen layout, which holds the list, the controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of the artist, album, year, statistics and description sections shows
        // its heading, line and text when the text is non-empty, and hides all three otherwise. A
        // missing title shows the "no title" string.
        if (id == 2) {
            // Update dialog with the metadata
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; only the description branch restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the lookup starts. Live streams use the HTML task unless the URI is
            // the last one that failed. Assets are opened from the playlist folder, so folder
            // "tracks" and URI "a.mp3" open "tracks/a.mp3". Other items use the stream task with
            // the URI.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Skip streams whose metadata request already failed.
                    if (isNotLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;

                        final JsoupMetadataTask htmlTask = new JsoupMetadataTask(new HtmlMetadataListener(this, item));
                        metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.none());
                    }
                } else {
                    this.trackInfoItem = item;
                    final MetadataListener listener = new MetadataListener(this, item);
                    if (item.isAsset()) {

                        final AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String url = item.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                url = folderName + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new NoMetadataRunner(this, item));
                            }
                        }

                    } else {
                        final StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }

            } else {
                // With no pending item, the progress dialog is removed in a later message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null URI returns false, so the item's own info is shown without a lookup.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and both OK
            // and cancel clear showingTrackInfo.
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);

                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog(3) creates a new one and starts a new lookup; with no
                // task running, the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
}
