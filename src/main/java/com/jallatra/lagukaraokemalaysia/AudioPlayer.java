/*
 * Owns one MediaPlayer for an AudioService and tracks whether the current sound is prepared. load
 * resets the player and starts asynchronous preparation. The prepared listener then starts
 * playback and notifies the service, and completion goes straight to the service.
 */
package com.jallatra.lagukaraokemalaysia;

import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

/**
 * Wraps a MediaPlayer: a loaded sound starts as soon as it is prepared, and only then is the
 * listener told.
 */
final class AudioPlayer {
	enum Capability { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;

	AudioPlayer(final AudioService service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Set before start, so supports reports SEEK_TO from the moment playback begins.
				prepared = true;
				mp.start();
				service.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(service);
	}

	/** Seeking needs a prepared sound. */
	boolean supports(Capability capability) {
		// SEEK_TO is the only capability; it is false from load until the prepared callback and
		// after release.
		return capability == Capability.SEEK_TO && prepared;
	}

	void load(String url) throws IOException {
		prepared = false;
		// reset returns the player to its idle state, which setDataSource needs whether or not a
		// sound was loaded before.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	int getDuration() {
		return mediaPlayer.getDuration();
	}

	void release() {
		// After release the MediaPlayer cannot be used again; AudioService drops this wrapper and
		// builds a new one.
		prepared = false;
		mediaPlayer.release();
	}
}
