package com.jallatra.lagukaraokemalaysia;

import android.media.AudioAttributes;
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

	AudioPlayer(AudioAttributes attributes, final MediaPlayer.OnPreparedListener onPrepared,
			MediaPlayer.OnCompletionListener onCompletion) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaPlayer.setAudioAttributes(attributes);
		}
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
				onPrepared.onPrepared(mp);
			}
		});
		mediaPlayer.setOnCompletionListener(onCompletion);
	}

	/** Seeking needs a prepared sound. */
	boolean supports(Capability capability) {
		return capability == Capability.SEEK_TO && prepared;
	}

	void load(String url) throws IOException {
		prepared = false;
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
		prepared = false;
		mediaPlayer.release();
	}
}
