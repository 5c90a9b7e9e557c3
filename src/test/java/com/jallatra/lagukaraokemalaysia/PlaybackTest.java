/*
 * Robolectric tests of SoundboardService playback, driven by action intents through
 * onStartCommand. The shadow MediaPlayer gives every source a 60-second duration, and each player
 * is recorded in creation order so that player() checks the newest. Tracks come from the
 * track_files and track_titles resource arrays, resolved to local paths by FileResolver.
 * Assertions check the service state, the player's state, position and data source, the foreground
 * notification text and audio focus.
 */
package com.jallatra.lagukaraokemalaysia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String ACTION = "com.jallatra.lagukaraokemalaysia.soundboard.action.";
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private SoundboardService service;
	private ShadowAudioManager audio;

	@Before
	public void setUp() {
		// Every data source reports 60000 ms duration and no preparation delay, so playback starts
		// after one idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Each created player's shadow is appended; earlier ones stay in the list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(SoundboardService.class).create().get();
		audio = shadowOf(service.getSystemService(AudioManager.class));
	}

	@Test
	public void playPauseResumeAndStop() {
		playTrack(0);
		assertEquals(AudioService.State.Playing, service.state);
		assertEquals(State.STARTED, player().getState());
		assertEquals(DataSource.toDataSource(path(track(0))), player().getDataSource());
		assertEquals("Tone 440 Hz (Playing)", notificationText());
		assertNotNull(audio.getLastAudioFocusRequest());
		idle(200);
		send(ACTION + "PLAY_IF_PAUSED");
		// The clock moved 200 ms while playing; PLAY_IF_PAUSED during playback leaves the position
		// at 200.
		assertEquals(200, player().getCurrentPositionRaw());
		send(ACTION + "PAUSE_IF_PLAYING");
		assertEquals(AudioService.State.Paused, service.state);
		assertEquals(State.PAUSED, player().getState());
		send(ACTION + "PLAY_IF_PAUSED");
		assertEquals(State.STARTED, player().getState());
		send(service.getPauseAction());
		assertEquals(AudioService.State.Paused, service.state);
		send(service.getStopAction());
		assertEquals(AudioService.State.Stopped, service.state);
		assertEquals(State.END, player().getState());
		assertNotNull(audio.getLastAbandonedAudioFocusRequest());
		assertNull(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1));
		// The binder hands back the service instance itself.
		assertSame(service, ((CacheServiceBinder<?>) service.onBind(new Intent())).getService());
	}

	@Test
	public void playAgainAndRewindGoBackToTheStart() {
		playTrack(0);
		idle(500);
		assertEquals(500, player().getCurrentPositionRaw());
		// Playing the same track again restarts at 0 instead of continuing from 500.
		playTrack(0);
		assertEquals(0, player().getCurrentPositionRaw());
		assertEquals(State.STARTED, player().getState());
		idle(300);
		send(service.getRewindAction());
		assertEquals(0, player().getCurrentPositionRaw());
	}

	@Test
	public void skipAndUrlPlayOtherSounds() {
		Playlist playlist = new Playlist("pl", "Songs");
		for (int i = 0; i < 3; i++) playlist.tracks.add(track(i));
		// Gives the service a three-track playlist, so skip moves from track 0 to track 1.
		AudioService.onPlaylistLoaded(playlist);
		playTrack(0);
		send(service.getSkipAction());
		assertEquals(AudioService.State.Playing, service.state);
		assertEquals(DataSource.toDataSource(path(track(1))), player().getDataSource());
		assertEquals("Tone 580 Hz (Playing)", notificationText());
		String url = "http://example.com/song.mp3";
		// A URL action plays EXTRA_URL directly, and the notification shows the URL as its title.
		service.onStartCommand(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, url), 0, 1);
		idle(0);
		assertEquals(DataSource.toDataSource(url), player().getDataSource());
		assertEquals(url + " (Playing)", notificationText());
	}

	@Test
	public void noisyOutputAndLostFocusPause() {
		playTrack(0);
		// The becoming-noisy broadcast pauses playback.
		service.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertEquals(AudioService.State.Paused, service.state);
		send(ACTION + "PLAY_IF_PAUSED");
		// Calls the focus listener the way the system would on a permanent loss; playback pauses
		// rather than stops.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(AudioService.State.Paused, service.state);
		assertEquals(State.PAUSED, player().getState());
	}

	/** Plays one of the app's tracks as the app does: its asset resolved to a file, then PLAY. */
	private void playTrack(int index) {
		service.onStartCommand(FileResolver.playIntent(service, path(track(index)), track(index).title), 0, 1);
		idle(0);
	}

	private Playlist.Track track(int i) {
		// Track i pairs the same index of the two resource arrays.
		return new Playlist.Track(service.getResources().getStringArray(R.array.track_files)[i],
				service.getResources().getStringArray(R.array.track_titles)[i], "", "tone");
	}

	private String path(Playlist.Track track) {
		return new FileResolver(service, null).findLocalPath(new AudioItem(track));
	}

	private void send(String action) {
		// An explicit intent to SoundboardService; idle(0) runs its posted work without moving the
		// clock.
		service.onStartCommand(new Intent(action, null, service, SoundboardService.class), 0, 1);
		idle(0);
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ShadowMediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private String notificationText() {
		Notification n = shadowOf(service).getLastForegroundNotification();
		// Reads EXTRA_TEXT, which holds the title followed by " (Playing)".
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
