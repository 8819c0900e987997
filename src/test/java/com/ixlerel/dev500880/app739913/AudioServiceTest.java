/*
 * Drives AudioService and SoundboardService under Robolectric by sending start intents and
 * advancing the paused main looper in virtual time, then checks the local broadcasts they emit and
 * their getters. setUp gives every media source a LENGTH-ms duration and registers a receiver that
 * records each broadcast under the five service actions. It then starts the service with a
 * three-track asset list; start() can swap in a subclass. send() pairs startCommand with idle(0),
 * so the work an action posts finishes before assertions, and lastState() and last() scan the
 * recording for the newest match. Other tests steer the shadow AudioManager, the repeat mode and
 * the static onPlaylistLoaded entry.
 */
package com.ixlerel.dev500880.app739913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Joined with a short name such as STATE_CHANGED to form each broadcast action the service
     * sends; X is the matching prefix for extra keys.
     */
    static final String B = "com.ixlerel.dev500880.app739913.broadcast.";
    static final String X = "com.ixlerel.dev500880.app739913.extra.";
    /** Every track the player opens plays for one second. */
    static final int LENGTH = 1000;

    /**
     * Holds every recorded intent in arrival order and is never cleared, so the helpers return the
     * last match rather than the first.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Wildcard type so start() can replace the service with SoundboardService.
     */
    ServiceController<? extends AudioService> controller;
    AudioService service;

    @Before
    public void setUp() {
        // Every source the shadow player opens reports LENGTH ms and no preparation delay, so a
        // track completes after exactly LENGTH ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all appear in the filter, so broadcasts sent with the
        // default category only reach a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + name);
        }
        // getInstance hands out one process-wide manager, so this receiver hears what the service
        // sends through its own context.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        start(AudioService.class);
    }

    /**
     * Replaces both controller and service, then loads tone_a, tone_c and tone_e; the soundboard
     * tests call it again while the receiver from setUp keeps recording.
     */
    void start(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        service = controller.get();
        service.setPlaylist(playlist("list", "tone_a.wav", "tone_c.wav", "tone_e.wav"));
    }

    /**
     * Passes the file names twice, an array of nulls and the asset type for each track; the id
     * also serves as the list's second builder argument.
     */
    static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, new String[files.length], types).build();
    }

    /** Sends the action to the service as the screens do and lets the main looper run. */
    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative index leaves out TRACK_INDEX, as pause, stop, skip and rewind are sent.
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    void send(Intent intent) {
        // Runs onStartCommand with flags 0 and start id 1; idle(0) then runs the tasks already due
        // without moving the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /**
     * Advances the looper clock by millis and runs everything due by then, which is how player
     * progress and completion happen here.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the STATE extra of the newest STATE_CHANGED, or null when none was sent.
     */
    String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((B + "STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(X + "STATE");
            }
        }
        return state;
    }

    /**
     * Returns the newest broadcast whose action is B plus name, or null when there is none.
     */
    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((B + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Index 1 of the list is tone_c.wav, which the now-playing text carries because the helper's
     * titles are the file names; the last check compares the foreground notification's channel
     * name with the app's channel string.
     */
    @Test
    public void playShowsPlayingTheTitleAndAForegroundNotification() {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        // The plain service reports player type 0; the soundboard test below expects 1.
        assertEquals(0, last("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", -1));
        assertEquals("tone_c.wav", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(X + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(LENGTH, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(service.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel(notification.getChannelId()).getName());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesFromIt() {
        send(service.getPlayAction(), 0);
        // 400 ms of looper time advances the shadow player, so the kept position is at least 400.
        idle(400);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int kept = service.getCurrentPosition();
        assertTrue(kept >= 400);
        // While paused, another 300 ms must leave the position unchanged.
        idle(300);
        assertEquals(kept, service.getCurrentPosition());
        // Play with the same index resumes from the kept position instead of restarting at zero.
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(kept, service.getCurrentPosition());
    }

    @Test
    public void stopReleasesThePlayerAndGivesUpFocus() {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        // After stop no track is loaded and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The shadow AudioManager remembers the last abandoned focus request, which stop must have
        // produced.
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void skipPlaysTheNextTrackAndRewindThePrevious() {
        send(service.getPlayAction(), 0);
        // Skip from index 0 lands on tone_c at index 1; rewind returns to tone_a, and both keep
        // playing.
        send(service.getSkipAction(), -1);
        assertEquals("tone_c.wav", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getRewindAction(), -1);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly, not by intent, so idle(0) is needed to deliver
        // POSITION_CHANGED.
        service.seekTo(700);
        idle(0);
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", 0));
        assertTrue(service.getCurrentPosition() >= 700);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // The extra 10 ms matter: track 2 ends at 1000 and repeats, so the clock sits 10 ms into
        // the replay at 1010. Each later idle(LENGTH) then crosses one completion, at 2000, 3000
        // and so on, 10 ms before the window closes.
        idle(LENGTH + 10);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of the last index, 2, wraps round to index 0.
        idle(LENGTH);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // With repeat off, index 1 follows. Two more lengths finish index 1 and then index 2,
        // after which the list ends: the state becomes Stopped and the index stays at 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(LENGTH);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(LENGTH * 2);
        assertEquals("Stopped", lastState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void refusedFocusPlaysNothingUntilTheNextPlayIsGranted() {
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is refused, so play neither starts nor loads a track; the
        // following request is granted and play works.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service.getPlayAction(), 0);
        assertFalse(service.isPlaying());
        assertFalse(service.hasTrack());
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusReturnsUnlessResumingWasTurnedOff() {
        send(service.getPlayAction(), 0);
        // Focus changes go straight to the service's listener; idle(0) runs whatever the service
        // posts in response.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(0);
        assertEquals("Paused", lastState());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals("Playing", lastState());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Resuming is turned off between the loss and the gain, so the gain leaves the player
        // paused; a permanent loss then stops it.
        service.setResumePlayback(false);
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertTrue(service.isPaused());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBeOpenedBroadcastsAnError() {
        // missing.wav is not among the assets, so opening it fails: ERROR carries
        // audio_error_playing formatted with that name, and the service ends stopped.
        service.setPlaylist(playlist("broken", "missing.wav"));
        send(service.getPlayAction(), 0);
        assertEquals(service.getString(R.string.audio_error_playing, "missing.wav"),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseWhenStoppedMarksPausedUnlessToldToIgnoreIt() {
        Intent pause = new Intent(service.getPauseAction(), null, service, AudioService.class);
        // With IGNORE_PAUSE_IF_STOPPED, a pause sent while stopped changes nothing; the plain
        // pause after it moves the stopped service to paused.
        pause.putExtra(X + "IGNORE_PAUSE_IF_STOPPED", true);
        send(pause);
        assertTrue(service.isStopped());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
    }

    @Test
    public void aHandOffPlayLoadsItsPlaylistAndPlaysWhenTheManagerHasIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load-the-list");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", "other");
        play.putExtra(X + "TITLE", "Downloaded");
        // PLAYLIST_ID differs from the loaded list's id. The pending broadcast is the one the next
        // assertion finds sent, and TITLE stands as the now-playing text until the list arrives.
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertEquals("load-the-list", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("Downloaded", service.getNowPlayingText());
        assertFalse(service.isPlaying());

        // A list whose id is not the awaited one is ignored; the one with id other is taken, its
        // index 1 is tone_e, and playback starts.
        AudioService.onPlaylistLoaded(playlist("unrelated", "tone_g.wav"));
        AudioService.onPlaylistLoaded(playlist("other", "tone_g.wav", "tone_e.wav"));
        idle(0);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Screen 477960's list, its saved file gone, arrives through the manager's expansion.
        String id = "Audioplayer_1589477960_42b377dd65/playlist_2";
        play.putExtra(X + "TRACK_INDEX", 2);
        play.putExtra(X + "PLAYLIST_ID", id);
        send(play);
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
        base.id = id;
        // The manager's current list is an empty list with the awaited id, and the expand intent
        // hands the manager the screen's arrays of files, titles, descriptions and track types.
        Audioplayer_1589477960_42b377dd65_PlaylistManager.setCurrentPlaylist(base.build());
        Intent expand = new Intent(Audioplayer_1589477960_42b377dd65_PlaylistManager.ACTION_EXPAND, null, app,
                Audioplayer_1589477960_42b377dd65_PlaylistManager.class)
                .putExtra(Audioplayer_1589477960_42b377dd65_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1589477960_42b377dd65_track_files)
                .putExtra(Audioplayer_1589477960_42b377dd65_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1589477960_42b377dd65_track_titles)
                .putExtra(Audioplayer_1589477960_42b377dd65_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1589477960_42b377dd65_track_descriptions)
                .putExtra(Audioplayer_1589477960_42b377dd65_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1589477960_42b377dd65_track_types);
        ServiceController<Audioplayer_1589477960_42b377dd65_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1589477960_42b377dd65_PlaylistManager.class, expand).create().startCommand(0, 1);
        // Sleeps between looper runs to give the manager's work time to finish, ending once the
        // service holds the list with this id or after 500 rounds of 10 ms.
        for (int i = 0; i < 500 && !id.equals(service.getPlaylist().id); i++) {
            Thread.sleep(10);
            idle(0);
        }
        manager.destroy();
        // The expanded list has three tracks, and TRACK_INDEX 2 names Tone E.
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aManagerErrorEndsTheHandOffWait() {
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra(X + "PLAYLIST_ID", "other");
        play.putExtra(X + "TITLE", "Downloaded");
        // The ERROR action the service listens for is this prefix followed by broadcast.ERROR. The
        // service answers it with its own ERROR carrying TITLE, and a list that arrives afterwards
        // for the same id no longer starts playback.
        play.putExtra(X + "PLAYLIST_MANAGER_PREFIX", "manager.");
        send(play);
        Intent error = new Intent("manager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).sendBroadcast(error);
        idle(0);
        assertEquals(service.getString(R.string.audio_error_playing, "Downloaded"),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        AudioService.onPlaylistLoaded(playlist("other", "tone_g.wav"));
        idle(0);
        assertFalse(service.isPlaying());
    }

    // --- SoundboardService through its own actions

    static final String ACTION = "com.ixlerel.dev500880.app739913.soundboard.action.";

    /**
     * The soundboard reports player type 1. Half a second in, a second PLAY of the same index
     * restarts the sound, so the position falls back below 100 ms.
     */
    @Test
    public void soundboard_playWhilePlayingRestartsTheSoundFromZero() {
        start(SoundboardService.class);
        send(ACTION + "PLAY", 0);
        assertEquals(1, last("STATE_CHANGED").getIntExtra(X + "PLAYER_TYPE", -1));
        idle(500);
        send(ACTION + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 100);
    }

    /**
     * Skip and rewind move between indexes 0 and 1 even while paused.
     */
    @Test
    public void soundboard_itsActionsPauseStopSkipAndRewind() {
        start(SoundboardService.class);
        send(ACTION + "PLAY", 0);
        send(ACTION + "PAUSE", -1);
        assertEquals("Paused", lastState());
        send(ACTION + "SKIP", -1);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        send(ACTION + "REWIND", -1);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        send(ACTION + "STOP", -1);
        assertEquals("Stopped", lastState());
    }

    /**
     * The URL action carries the address as intent data and TITLE as the shown text, and the
     * service plays it as a stream.
     */
    @Test
    public void soundboard_urlPlaysTheAddressUnderItsTitle() {
        start(SoundboardService.class);
        Intent url = new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/bell.mp3"));
        url.putExtra(X + "TITLE", "Bell");
        send(url);
        assertEquals("Playing", lastState());
        assertEquals("Bell", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    /**
     * Both conditional actions do nothing from stopped; once playing, PAUSE_IF_PLAYING pauses and
     * PLAY_IF_PAUSED resumes.
     */
    @Test
    public void soundboard_pauseIfPlayingAndPlayIfPausedLeaveOtherStatesAlone() {
        start(SoundboardService.class);
        send(ACTION + "PAUSE_IF_PLAYING", -1);
        send(ACTION + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isStopped());
        send(ACTION + "PLAY", 0);
        send(ACTION + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(ACTION + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
    }

    /**
     * The noisy broadcast goes through the application's global sendBroadcast, not the local
     * manager; it leaves a stopped service stopped and pauses a playing one.
     */
    @Test
    public void soundboard_noisyAudioPausesPlaybackButLeavesAStopAlone() {
        start(SoundboardService.class);
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        RuntimeEnvironment.getApplication().sendBroadcast(noisy);
        idle(0);
        assertTrue(service.isStopped());
        send(ACTION + "PLAY", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(noisy);
        idle(0);
        assertTrue(service.isPaused());
    }
}
