/*
 * Plays short sounds on top of AudioService, driven by intents whose action strings onStartCommand
 * routes to play, pause, skip, stop, rewind, URL loading or conditional pause/play. Playing while
 * already playing seeks to zero first, so a repeated tap restarts the sound. A receiver added in
 * onCreate and removed in onDestroy turns noisy-output broadcasts into a pause. Audio focus uses
 * request objects on Android O and later and stream-based calls before, with focusState recording
 * success.
 */
package com.jallatra.lagukaraokemalaysia;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public final String getPlayAction() {
		return "com.jallatra.lagukaraokemalaysia.soundboard.action.PLAY";
	}
	@Override
	public final String getPauseAction() {
		return "com.jallatra.lagukaraokemalaysia.soundboard.action.PAUSE";
	}
	@Override
	public final String getStopAction() {
		return "com.jallatra.lagukaraokemalaysia.soundboard.action.STOP";
	}
	@Override
	public final String getSkipAction() {
		return "com.jallatra.lagukaraokemalaysia.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.jallatra.lagukaraokemalaysia.soundboard.action.REWIND";
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
		
			// Only the noisy action is acted on, which is also the only action the filter
			// registered in onCreate matches.
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// pause because audio output is about to become noisy (e.g. headphones unplugged)
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.jallatra.lagukaraokemalaysia.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// The intent is routed through this service's own onStartCommand on the current
				// thread instead of going through the system.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context, so onDestroy must unregister from that same
			// context; a failure here only loses the noisy-output pause.
			getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
			// unlikely, but if we can't register the receiver we won't get to pause the audio
			// ignore this exception since we still have play/pause, skip and stop functioning
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			getApplicationContext().unregisterReceiver(this.noisyReceiver);
		} catch (Exception e) {  // ignore this exception, see above about receiver registration
		}
	}

	@Override
	final void play(Intent intent) {
		// Seeking happens only when already playing and the player supports SEEK_TO; in every
		// other case super.play handles the intent unchanged.
		if(state == State.Playing && player != null  && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			//seek to beginning of sound
			player.seekTo(0);
		}
		super.play(intent);
	}
    
	// code that services can override
	@Override
	protected final void onMediaInfo(String url, long msDuration) {
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheServiceBinder<>(this);
    }	

	@Override
	protected final void onSourceChanged(String source) {
	}
	@Override
	protected final void onPlayStopped() {
	}
	@Override
	protected final void onPlayPaused() {
    }
	@Override
	public void onPrepared(MediaPlayer mp) {
    	// State becomes Playing before the notification is shown; a title "Song" gives text "Song
    	// (" plus the playing string plus ")".
    	setState(State.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");        	
        showNotification();
	}
	@Override
	protected final void onPlayCompleted() {
	}
	@Override
	protected final void onPlayStarted() {
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// check for URLs to load, or commands to play/pause, etc. audio
    	if(intent != null) {
	    	String action = intent.getAction();
	    	// Calling equals on the getter strings tolerates a null action, and an unknown or null
	    	// action matches no branch and does nothing.
	    	if(getPlayAction().equals(action)) {

	    		play(intent);
		    } else if(getPauseAction().equals(action)) { 
		    	pause(true);
	    	} else if(getSkipAction().equals(action)) {
	    		skip();
	    	} else if(getStopAction().equals(action)) {
	    		stop();
	    	} else if(getRewindAction().equals(action)) {
	    		rewind();
            } else if("com.jallatra.lagukaraokemalaysia.soundboard.action.URL".equals(action)) {
            	this.loadUrl(intent);            	
		    } else if("com.jallatra.lagukaraokemalaysia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
		    	// pauses only if playing already
		    	this.pauseIfPlaying();
            } else if("com.jallatra.lagukaraokemalaysia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
		    	// plays only if paused
            	this.playIfPaused(intent);
	    	}
    	}
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }	

    @SuppressLint("NewApi")
    @Override
	final AudioFocusRequest buildFocusRequest() {
    	// Built once and cached, so requestFocus and abandonFocus pass the same request object.
    	if(focusRequest == null) {
	    	// Transient focus that allows ducking; with setWillPauseWhenDucked the listener is
	    	// told instead of the system lowering volume, and a delayed grant also arrives through
	    	// focusHandler.
	    	focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			                                    .setAudioAttributes(getAudioAttributes())
			                                    .setAcceptsDelayedFocusGain(true)
			                                    .setWillPauseWhenDucked(true)
			                                    .setOnAudioFocusChangeListener(focusHandler)
			                                    .build();

    	}

    	return focusRequest;
    }
    @SuppressLint("NewApi")
    @Override
	final void abandonFocus() {
    	// Both branches reset focusState only when the handler reports success, so a failed
    	// abandon leaves it Focused.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	if(this.focusState == FocusState.Focused) {
	    		if(focusHandler != null && focusHandler.abandonFocusRequest(buildFocusRequest())) {
			        this.focusState = FocusState.NoFocusNoDuck;    	        
				}
	    	}    		
    	} else {	// SDK_INT < O
	    	if(this.focusState == FocusState.Focused) {
		        if(focusHandler != null && focusHandler.abandon()) {
		            this.focusState = FocusState.NoFocusNoDuck;    	        
		        }
	    	}    	    		
    	}
    }
    @Override
    final void requestFocus() {

    	// No request is made while already Focused; before O, focus is asked for the STREAM_MUSIC
    	// stream.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	if(this.focusState != FocusState.Focused) {
		        if(focusHandler != null && focusHandler.requestFocusRequest(buildFocusRequest())) {
			        this.focusState = FocusState.Focused;
		        }
			}
    	} else { // < SDK_INT
	    	if(this.focusState != FocusState.Focused) {
		        if(focusHandler != null && focusHandler.requestFocus(AudioManager.STREAM_MUSIC)) {
			        this.focusState = FocusState.Focused;
		        }
			}
    	}
    }
    
	@Override
	final int getNotificationId() {
		return 1;
	}
	
	@Override
	final int getStartState() {
		return START_NOT_STICKY;
	}
	
	// used for SDK_INT >= 26
	@SuppressLint("NewApi")
	protected AudioFocusRequest focusRequest = null;
}
