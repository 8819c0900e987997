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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. The screens start and bind it, drive it with
 * the play, pause, stop, skip and rewind actions and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { FOCUSED, NO_FOCUS }

    static final String ACTION_PREFIX = "com.ixlerel.dev500880.app739913.audio.action.";
    static final String BROADCAST_PREFIX = "com.ixlerel.dev500880.app739913.broadcast.";
    static final String EXTRA_PREFIX = "com.ixlerel.dev500880.app739913.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA_PREFIX + "IGNORE_PAUSE_IF_STOPPED";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, which the playlist managers reach through the static callbacks. */
    private static AudioService instance;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected FocusListener focusChangeListener;
    /** The player of the current track; null while nothing is loaded. */
    protected PlaybackControl playbackControl;

    /**
     * Where playback resumes, in milliseconds, when resuming is on: kept by a transient focus loss
     * and used when focus returns or the next prepared track starts.
     */
    public int resumePosition = 0;
    private boolean resumePlayback = false;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A hand-off play waiting for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * -1 when no hand-off is waiting.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver managerReceiver;

    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;
    private Handler handler;

    /**
     * The player the service drives, with the actions the current track allows. A live stream
     * has no position to seek to.
     */
    protected static class PlaybackControl {
        enum Action { SEEK_TO }

        final MediaPlayer player;
        final boolean live;
        boolean prepared = false;

        PlaybackControl(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        boolean isActionSupported(Action action) {
            // The action is not looked at: every action needs a prepared player that is not live.
            return prepared && !live;
        }

        void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /**
     * Requests and gives up audio focus for the service, and hears the focus changes. A transient
     * loss pauses and marks playback to resume when focus returns; a lasting loss stops.
     */
    protected class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Initialised when the listener is built, which onCreate does after super.onCreate, so the
         * service context is ready.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusType()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUSED;
                    // resumePlayback is set by a transient loss or by setResumePlayback; otherwise
                    // a regained focus leaves a paused track paused.
                    if (resumePlayback && playbackState == PlaybackState.Paused && playbackControl != null) {
                        resumePlayer();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NO_FOCUS;
                    if (playbackState == PlaybackState.Playing) {
                        // Saved before pausing; startPlayer seeks here when resumePlayback is on.
                        resumePosition = getCurrentPosition();
                        pausePlayback(true);
                        resumePlayback = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // stopPlayback tries to give focus up. The state is set to NO_FOCUS afterwards
                    // anyway, since focus is already lost.
                    stopPlayback();
                    focusState = FocusState.NO_FOCUS;
                    break;
                default:
                    break;
            }
        }
    }

    // --- actions and types that subclasses replace

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction() {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /** Sent as PLAYER_TYPE with the state broadcasts. */
    int getPlaybackType() {
        return 0;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Built once, so focus is given up with the request it was gained with (API 26 on). */
    AudioFocusRequest getAudioFocusRequest() {
        // Built on first use with the listener created in onCreate. Later calls return the same
        // request.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return focusRequest;
    }

    /** Asks for focus; focusState becomes FOCUSED only when it is granted. */
    void requestAudioFocus() {
        // A listener missing before onCreate leaves focusState at NO_FOCUS, so prepare plays
        // nothing.
        if (focusState == FocusState.FOCUSED || focusChangeListener == null) {
            return;
        }
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.requestFocus(getAudioFocusRequest())
                : focusChangeListener.requestFocus(AudioManager.STREAM_MUSIC);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts; a delayed or failed answer leaves NO_FOCUS.
        if (granted) {
            focusState = FocusState.FOCUSED;
        }
    }

    /** Gives focus up when the service no longer plays. */
    void abandonAudioFocus() {
        if (focusState != FocusState.FOCUSED || focusChangeListener == null) {
            return;
        }
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.abandonFocus(getAudioFocusRequest())
                : focusChangeListener.abandonFocus();
        // The state changes only when the platform confirms that focus was given up.
        if (abandoned) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    // --- hooks for subclasses

    protected void onPositionChanged(String uri, long position) {
    }

    protected void onServiceStarted() {
    }

    protected void onServicePaused() {
    }

    protected void onServiceStopped() {
    }

    protected void onTrackChanged(String uri) {
    }

    protected void onPlaybackCompleted() {
    }

    // --- service

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this service.
        instance = this;
        // Main-thread handler: playlists delivered from worker threads are handled on the thread
        // the rest of the service uses.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusChangeListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel exists before the first startForeground. IMPORTANCE_LOW posts the notice
            // without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops and drops the waiting play while broadcaster and instance are still set;
        // dropPendingPlay also unregisters the manager receiver.
        stopPlayback();
        dropPendingPlay();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // Not restarted by the platform after the process is killed.
        return Service.START_NOT_STICKY;
    }

    // --- playlist hand-over from the managers

    /** Called by a playlist manager, on its worker thread, when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /** Called by a playlist manager, on its worker thread, with a playlist it has expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        // With no running service, or no playlist, the delivery is dropped.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Plays the waiting hand-off track once its playlist has arrived. */
    private void playPending(Playlist loaded) {
        // Other playlists are ignored and the wait stays in place.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingTrackIndex;
        // Cleared before playing, so the receiver is gone and a second delivery of the same list
        // does nothing.
        dropPendingPlay();
        setPlaylist(loaded);
        playTrack(index);
    }

    private void dropPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * A play intent for a playlist the service does not hold (sent when a download finished) asks
     * the playlist's manager to load it and plays the track when it arrives. An error broadcast of
     * that manager (named by its prefix) ends the wait.
     */
    private boolean waitForPlaylist(Intent intent, int index) {
        // The id may be of any type and is compared as text: an int 5 matches a playlist id "5".
        Object id = intent.getExtras() != null ? intent.getExtras().get(EXTRA_PLAYLIST_ID) : null;
        // No id, or the playlist already held, means playing the usual way.
        if (id == null || (playlist != null && id.toString().equals(playlist.id))) {
            return false;
        }
        // A newer hand-off replaces one that is still waiting.
        dropPendingPlay();
        pendingPlaylistId = id.toString();
        pendingTrackIndex = index;
        final String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    dropPendingPlay();
                    // Only one error is reported; dropPendingPlay unregisters this receiver.
                    broadcastError(getString(R.string.audio_error_playing, title != null ? title : ""));
                }
            };
            // A list not loaded may still come from an expansion; an error means it will not.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
            // LocalBroadcastManager matches categories, and the managers' broadcasts carry
            // CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                // Without a load intent, the wait stays until a matching playlist is delivered.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Returns true after this as well, so the intent plays nothing.
                dropPendingPlay();
            }
        }
        return true;
    }

    // --- commands

    /**
     * Plays the track named by TRACK_INDEX (the playlist's current track by default). Play on the
     * track that is already loaded goes on from where it is, so a pause resumes at its position.
     */
    void startPlayback(Intent intent) {
        // Without a playlist the index is -1; playTrack then finds no item and stops.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        if (waitForPlaylist(intent, index)) {
            return;
        }
        // On the track already loaded: a paused, prepared player resumes. Preparing, playing, or
        // paused before preparing finished returns with no change. Only Stopped plays the track
        // again.
        if (playbackControl != null && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused && playbackControl.prepared) {
                resumePlayer();
            }
            if (playbackState != PlaybackState.Stopped) {
                return;
            }
        }
        playTrack(index);
    }

    void pausePlayback(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing && playbackControl != null) {
            playbackControl.player.pause();
            setPlaybackState(PlaybackState.Paused);
            // Lets subclasses keep the position at each pause.
            onPositionChanged(currentItem != null ? currentItem.uri : null, getCurrentPosition());
            updateNotification(getNotificationTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            // false keeps the "paused" notice on screen while the service leaves the foreground.
            stopForeground(false);
            onServicePaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            // A stopped service marked paused plays its current track on the next play.
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void stopPlayback() {
        // A second stop neither broadcasts Stopped nor calls onServiceStopped again.
        boolean wasStopped = playbackState == PlaybackState.Stopped;
        if (playbackControl != null && currentItem != null) {
            // Taken before releasePlayer, because the position needs the player.
            onPositionChanged(currentItem.uri, getCurrentPosition());
        }
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        if (!wasStopped) {
            setPlaybackState(PlaybackState.Stopped);
            onServiceStopped();
        }
    }

    /** Plays the next track of the playlist, in its shuffle order; stops after the last one. */
    void skipTrack() {
        // next answers false at the end of a list that does not repeat.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /** Plays the previous track of the playlist; on the first track, that track again. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Played without a playlist folder; the title falls back to the address.
        prepare(new AudioItem(url, title != null ? title : url, "", AudioItem.TrackType.URL), null);
    }

    public void seekTo(int position) {
        // Only a prepared track that is not live can seek.
        if (playbackControl != null && playbackControl.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
            playbackControl.seekTo(position);
            onPositionChanged(currentItem != null ? currentItem.uri : null, position);
            Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    // --- player

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // Set before preparing, so onCompletion finds this item as the playlist's current one.
        playlist.setCurrentIndex(index);
        prepare(item, playlist.folder);
    }

    /**
     * Opens the item in a new player and prepares it; onPrepared starts it. An asset track is
     * opened through its file descriptor in the folder, any other by its URI.
     */
    private void prepare(AudioItem item, String folder) {
        requestAudioFocus();
        // Without focus nothing changes: the old player, item and state stay as they are.
        if (focusState != FocusState.FOCUSED) {
            return;
        }
        // The previous player is released before a new one is made, so only one exists at a time.
        releasePlayer();
        currentItem = item;
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A live stream gets no seeking, including the seek to a resume position.
        playbackControl = new PlaybackControl(player, item.trackType.isLiveStream());
        try {
            if (item.isAsset()) {
                // The descriptor covers the whole package file, so the track is set by its offset
                // and length.
                AssetFileDescriptor fd = getAssets().openFd(AudioItem.assetPath(folder, item.uri));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closed right after setDataSource.
                closeQuietly(fd);
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
        } catch (IOException | RuntimeException e) {
            // setDataSource can also throw IllegalArgumentException, IllegalStateException or
            // SecurityException. Each failure ends in Stopped with an error broadcast.
            releasePlayer();
            currentItem = null;
            setPlaybackState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_playing, item.title));
            return;
        }
        setNowPlayingText(item.title);
        onTrackChanged(item.uri);
        broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
        // Preparing is announced before prepareAsync; onPrepared follows later.
        setPlaybackState(PlaybackState.Preparing);
        onServiceStarted();
        player.prepareAsync();
    }

    /** The player keeps its own copy of the descriptor, so a failing close does not stop it. */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException | RuntimeException e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is broadcast before start() is called.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNotificationTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /** Starts the prepared player, at the resume position when resuming is on. */
    void startPlayer() {
        if (playbackControl == null) {
            return;
        }
        // Marked prepared here, which makes position, duration and seeking available.
        playbackControl.prepared = true;
        // Seeks only with resume on and a position above 0. The flag is cleared so only one start
        // uses the position.
        if (resumePlayback && resumePosition > 0 && playbackControl.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
            playbackControl.seekTo(resumePosition);
        }
        resumePlayback = false;
        playbackControl.player.start();
    }

    /** Goes on with the paused player, from where it stopped or at the resume position. */
    private void resumePlayer() {
        requestAudioFocus();
        // Without focus the player stays paused.
        if (focusState != FocusState.FOCUSED || playbackControl == null) {
            return;
        }
        startPlayer();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNotificationTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Advances by the playlist's repeat mode and shuffle order: the same track, the next one, or a
     * stop at the end. A URL played outside the playlist just stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // A URL played through playUrl is not the playlist's current item, so its end stops
        // playback instead of advancing the list.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = currentItem != null ? currentItem.title : "";
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        stopPlayback();
        broadcastError(getString(R.string.audio_error_playing, title));
        return true;
    }

    private void releasePlayer() {
        if (playbackControl != null) {
            // Released before the reference is dropped; later calls see null and do nothing.
            playbackControl.player.release();
            playbackControl = null;
        }
    }

    // --- state and broadcasts

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The list keeps the state too: the screens' rows show it on the current track.
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getPlaybackType());
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    String getNotificationTitle() {
        // An empty text falls back to the app name.
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.app_name);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // The same id each time, so the notice is replaced and the service stays in the
        // foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    // --- what the screens read and set

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True for a track played from the network rather than from the app or the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isWebUrl();
    }

    public boolean hasTrack() {
        return playbackControl != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // Also -1 while the track is still preparing.
        return playbackControl != null && playbackControl.prepared ? playbackControl.player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return playbackControl != null && playbackControl.prepared ? playbackControl.player.getDuration() : -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            // Also set on the current playlist, which the playlist's advancing reads.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Whether the next prepared track starts at resumePosition. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }
}
