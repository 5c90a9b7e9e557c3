/*
 * Base class for the app's player services. It keeps the play state and a lazily built
 * AudioPlayer, and owns the foreground notification. play either resumes the loaded sound or calls
 * load, which starts asynchronous preparation in the Preparing state. stop releases the player,
 * drops audio focus and the foreground, and reports through the abstract hooks. skip advances the
 * shared static playlist and resolves the next track's file. FocusHandler turns focus losses into
 * pauses.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays one sound at a time, from a url or the playlist that the playlist services
 * hand it, in the foreground with a notification while it plays. Subclasses name the actions,
 * handle the intents and manage audio focus through focusHandler.
 */
abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String EXTRA_URL = "com.jallatra.lagukaraokemalaysia.extra.URL";
	static final String EXTRA_TITLE = "com.jallatra.lagukaraokemalaysia.extra.TITLE";

	enum State { Stopped, Preparing, Playing, Paused }

	enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

	// The playlist that the playlist services loaded or expanded last.
	private static volatile Playlist playlist;

	/**
	 * Set only through setState. play, pause and playIfPaused decide what to do from this value.
	 */
	State state = State.Stopped;
	AudioPlayer player;
	/**
	 * Written by FocusHandler on each focus change.
	 */
	FocusState focusState = FocusState.NoFocusNoDuck;
	FocusHandler focusHandler;
	private String url;
	private String trackTitle = "";
	private String notificationText = "";
	private NotificationManager notificationManager;

	/**
	 * Both callbacks simply replace the shared playlist, so skip always uses the one set most
	 * recently.
	 */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	protected abstract void onMediaInfo(String url, long msDuration);

	protected abstract void onSourceChanged(String source);

	protected abstract void onPlayStarted();

	protected abstract void onPlayPaused();

	protected abstract void onPlayStopped();

	protected abstract void onPlayCompleted();

	abstract int getNotificationId();

	/** What onStartCommand returns, such as START_NOT_STICKY. */
	abstract int getStartState();

	abstract AudioFocusRequest buildFocusRequest();

	abstract void requestFocus();

	abstract void abandonFocus();

	@Override
	public void onCreate() {
		super.onCreate();
		// Built in onCreate, not at construction, because its AudioManager lookup needs a created
		// service context.
		focusHandler = new FocusHandler();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channel ids exist only from Android O. This id must match the one showNotification
			// uses.
			notificationManager.createNotificationChannel(new NotificationChannel("audio_player",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// The player may already be null if stop ran before.
		if (player != null) {
			player.release();
			player = null;
		}
		abandonFocus();
		super.onDestroy();
	}

	void setState(State newState) {
		state = newState;
	}

	/** Plays the intent's url, or goes on with the loaded sound when there is none or it is the same. */
	void play(Intent intent) {
		String newUrl = intent.getStringExtra(EXTRA_URL);
		// Resumes only when a sound is loaded and active and the intent names no url or the same
		// one. Example: while Paused on url X, an intent with X resumes, but an intent with Y
		// reloads.
		if (player != null && (newUrl == null || newUrl.equals(url)) && (state == State.Playing || state == State.Paused)) {
			requestFocus();
			player.start();
			setState(State.Playing);
			showNotification();
			onPlayStarted();
		} else {
			// Without a url, loadUrl returns and nothing changes.
			loadUrl(intent);
		}
	}

	/** Loads the intent's url and plays it once it is prepared. */
	void loadUrl(Intent intent) {
		String newUrl = intent.getStringExtra(EXTRA_URL);
		if (newUrl == null) return;
		String title = intent.getStringExtra(EXTRA_TITLE);
		// Without a title, the url itself is shown as the title.
		load(newUrl, title != null ? title : newUrl);
	}

	private void load(String newUrl, String title) {
		// Created on first load, and again after stop or onDestroy has released and cleared it.
		if (player == null) player = new AudioPlayer(this);
		url = newUrl;
		trackTitle = title;
		try {
			player.load(newUrl);
			// Playback, and the player's call to onPrepared, come later from AudioPlayer's
			// prepared listener; until then state stays Preparing.
			setState(State.Preparing);
			onSourceChanged(newUrl);
			requestFocus();
		} catch (IOException e) {
			// A data source that cannot be set ends in stop, which also abandons focus and the
			// foreground.
			stop();
		}
	}

	/** A pause that the user asked for also leaves the foreground; the notification stays. */
	void pause(boolean byUser) {
		// Does nothing unless playing, so a focus loss while Preparing or Paused changes nothing.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
			// stopForeground(false) keeps the notification; a transient focus loss keeps the
			// service in the foreground.
			if (byUser) stopForeground(false);
			onPlayPaused();
		}
	}

	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		// Only a paused service resumes, which makes a repeated play intent harmless.
		if (state == State.Paused) play(intent);
	}

	void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		setState(State.Stopped);
		abandonFocus();
		// Passing true also removes the notification that showNotification posted.
		stopForeground(true);
		onPlayStopped();
	}

	/** Plays the track after the playlist's current one. */
	void skip() {
		// Read once into a local so the checks and the index update all work on the same playlist
		// even if another thread replaces it.
		final Playlist current = playlist;
		if (current == null || current.tracks.isEmpty()) return;
		// Wraps around: with 3 tracks and currentIndex 2, the next index is (2+1)%3 = 0.
		current.currentIndex = (current.currentIndex + 1) % current.tracks.size();
		final AudioItem item = new AudioItem(current.tracks.get(current.currentIndex));
		new FileResolver(this, null).resolve(item, new FileResolver.FileResultListener() {
			@Override
			public void onResult(FileResult fileResult) {
				// Goes through load, not play, so the new track waits in Preparing until it is
				// prepared.
				load(fileResult.path, item.title);
			}

			@Override
			public void onError(String fileDescr, int locationCode) {
				// A track that cannot be resolved stops playback instead of staying on the old
				// sound.
				stop();
			}
		});
	}

	void rewind() {
		// Seeks only while prepared; otherwise rewind does nothing.
		if (player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) player.seekTo(0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// onPlayCompleted runs before stop, so the hook still sees the finished sound's state and
		// url.
		onPlayCompleted();
		stop();
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	String getTrackTitle() {
		return trackTitle;
	}

	void showNotification() {
		Notification notification = new NotificationCompat.Builder(this, "audio_player")
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.build();
		// Posting under the subclass's id replaces this service's earlier notification instead of
		// adding another.
		startForeground(getNotificationId(), notification);
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** Talks to the AudioManager for the service, and pauses it when focus is lost. */
	final class FocusHandler implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		/**
		 * Legacy request by stream type, listening to this handler's onAudioFocusChange.
		 */
		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * The request-object form of requesting focus; only the platform API level that provides
		 * AudioFocusRequest has it.
		 */
		boolean requestFocusRequest(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandon() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusRequest(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Any loss pauses. Only a permanent LOSS passes byUser true, which leaves the
			// foreground. A transient loss, even one that allows ducking, pauses but keeps the
			// foreground.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
			} else {
				focusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
						? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
				pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
			}
		}
	}
}
