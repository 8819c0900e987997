/*
 * Plays soundboard sounds on top of AudioService. onStartCommand maps each action string to a
 * playback method. The focus methods request and release audio focus through focusChangeListener,
 * with an AudioFocusRequest on Android O and later and the music stream before that. A receiver
 * registered in onCreate and unregistered in onDestroy turns the audio-becoming-noisy broadcast
 * into a pause.
 */
package com.ixlerel.dev500880.app739913;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	protected AudioFocusRequest audioFocusRequest = null;
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause intent, with a boolean extra set to true, is passed straight to
				// onStartCommand instead of startService, so it is handled at once on the thread
				// that delivers the broadcast.
				Intent pauseIntent = new Intent(getPauseAction(),
						null, context, AudioService.class);
				pauseIntent.putExtra("com.ixlerel.dev500880.app739913.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	protected final void onPositionChanged(String uri, long position) {
	}

	@Override
	protected final void onServiceStarted() {

	}

	@Override
	protected final void onServicePaused() {

	}

	@Override
	protected final void onServiceStopped() {

	}

	@Override
	protected final void onTrackChanged(String url) {

	}

	@Override
	protected final void onPlaybackCompleted() {

	}

	@Override
	final int getPlaybackType() {
		return 1;
	}

	@Override
	final void startPlayback(Intent intent) {
		// When a sound is already playing and seeking is supported, the player goes back to
		// position 0 before the base class starts playback.
		if (playbackState == PlaybackState.Playing) {
			if (playbackControl != null && playbackControl.isActionSupported(PlaybackControl.Action.SEEK_TO)) {
				playbackControl.seekTo(0);
			}
		}
		super.startPlayback(intent);
	}

	@Override
	final void requestAudioFocus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Focus is requested only when it isn't held and a listener exists; focusState changes
			// only on success, so after a failure a later call tries again.
			if ((focusState != FocusState.FOCUSED) && focusChangeListener != null) {
				if (focusChangeListener.requestFocus(getAudioFocusRequest())) {
					focusState = FocusState.FOCUSED;
				}
			}
		} else {
			if ((focusState != FocusState.FOCUSED) && focusChangeListener != null) {
				if (focusChangeListener.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = FocusState.FOCUSED;
				}
			}
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so the attributes and listener from the first call are reused,
		// and abandonAudioFocus passes the same request object that requestAudioFocus used.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder
					(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusChangeListener)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Releases focus only while it is held, and focusState drops to NO_FOCUS only if the
			// listener reports success.
			if (focusState == FocusState.FOCUSED && focusChangeListener != null) {
				if (focusChangeListener.abandonFocus(getAudioFocusRequest())) {
					focusState = FocusState.NO_FOCUS;
				}
			}
		} else {
			if (focusState == FocusState.FOCUSED && focusChangeListener != null) {
				if (focusChangeListener.abandonFocus()) {
					focusState = FocusState.NO_FOCUS;
				}
			}
		}
	}

	@Override
	final int getFocusType() {
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}

	@Override
	public final String getPlayAction() {
		return "com.ixlerel.dev500880.app739913.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.ixlerel.dev500880.app739913.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.ixlerel.dev500880.app739913.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.ixlerel.dev500880.app739913.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.ixlerel.dev500880.app739913.soundboard.action.REWIND";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Any registration exception is swallowed, which leaves the service running without the
		// noisy-audio pause.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also absorbs the exception unregisterReceiver throws for a receiver that was never
		// registered, as after a failed registration in onCreate.
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, a null action or an unknown action does nothing; each equals is called on
		// the constant, so a null action can't throw.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				startPlayback(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skipTrack();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.ixlerel.dev500880.app739913.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.ixlerel.dev500880.app739913.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.ixlerel.dev500880.app739913.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed while
		// no start commands are pending.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state becomes Playing before the notification, built from the title and the
		// localized playing string, is updated and the player started.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNotificationTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
}
