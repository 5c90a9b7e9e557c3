/*
 * Lists the playlist's tracks in a two-span grid and routes taps to playback and long presses to a
 * tag read. On start it registers a local receiver, then asks the playlist manager to LOAD. A
 * NOT_LOADED reply seeds an empty playlist and asks for an EXPAND from resource arrays. LOADED and
 * EXPANDED replies copy the manager's current playlist into the adapter's list. The audio cache is
 * bound in parallel and stays null until connected, so any step that uses it must accept null. The
 * info fields and resolvedFileDescr are package-visible and never written here; updateTrackInfo
 * only copies the info fields into dialog 2.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the playlist's tracks in a grid, plays a tapped track through
 * SoundboardService with a sliding panel of controls, and shows a track's info on a long press.
 */
public class Audioplayer_1583550478_d9625ed7b5 extends Activity {
	/**
	 * Name in the app's private files, used by the manager both to load and to save the playlist.
	 */
	static final String PLAYLIST_FILE = "playlist.dat";
	static final String CACHE_FILE = "audio_cache.dat";
	private static final String MANAGER_EXTRA = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.";
	private static final String SOUNDBOARD_ACTION = "com.jallatra.lagukaraokemalaysia.soundboard.action.";

	/**
	 * Set outside this class; after a tap on an uncached remote track AppTest expects it to hold
	 * the track's URL.
	 */
	String resolvedFileDescr;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	/**
	 * Cleared when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;

	/**
	 * Backing list of the adapter; each load broadcast replaces its whole content.
	 */
	private final List<Playlist.Track> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private SlidingPanel panel;
	private View trackInfoView;
	/**
	 * The one tag read in flight, or null; a new read cancels the old one first.
	 */
	private AsyncTask<String, Void, TrackDetails> trackInfoRequest;
	/**
	 * Null until onServiceConnected and again after a disconnect; FileResolver accepts null, and
	 * remote tracks then resolve as unavailable.
	 */
	private AudioCacheApi cache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Relies on the service returning a CacheServiceBinder whose service implements
			// AudioCacheApi; any other binder throws ClassCastException here.
			cache = (AudioCacheApi) ((CacheServiceBinder<?>) binder).getService();
			cache.setCurrentFile(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Actions carry the manager's package prefix, so only the suffix is compared.
			if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				// No saved playlist yet: build it from the app's arrays and save it.
				Audioplayer_1583550478_d9625ed7b5_PlaylistManager.setCurrentPlaylist(
						new Playlist("playlist", getString(R.string.app_name)));
				// The manager fills the playlist from the four parallel arrays and saves it to
				// PLAYLIST_FILE; its EXPANDED reply then lands in the else branch.
				startService(new Intent(Audioplayer_1583550478_d9625ed7b5_PlaylistManager.getPackagePrefix() + "action.EXPAND",
						null, context, Audioplayer_1583550478_d9625ed7b5_PlaylistManager.class)
						.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files)
						.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles)
						.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
						.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
						.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE)
						.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
			} else {
				// Reached for both LOADED and EXPANDED, which differ only in how the manager built
				// its current playlist.
				Playlist playlist = Audioplayer_1583550478_d9625ed7b5_PlaylistManager.getCurrentPlaylist();
				// Clearing first keeps a repeated broadcast from listing the tracks twice.
				tracks.clear();
				tracks.addAll(playlist.tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		RecyclerView grid = findViewById(R.id.tracks);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(adapter);
		panel = findViewById(R.id.player_panel);
		// Each button sends its SoundboardService action; only STOP also touches the panel.
		onControl(R.id.pause, "PAUSE");
		onControl(R.id.resume, "PLAY_IF_PAUSED");
		onControl(R.id.rewind, "REWIND");
		onControl(R.id.skip, "SKIP");
		onControl(R.id.stop, "STOP");

		String prefix = Audioplayer_1583550478_d9625ed7b5_PlaylistManager.getPackagePrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the LOAD is started so its reply has a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1583550478_d9625ed7b5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));

		Intent cacheIntent = new Intent("com.jallatra.lagukaraokemalaysia.AudioCache.action.START", null, this, AudioCacheService.class);
		// Started as well as bound, so the service outlives the unbind in onDestroy.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) keeps onPostExecute from running, so no dialog or toast reaches a destroyed
		// activity.
		cancelTrackInfoRequest();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void onControl(int id, final String action) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startService(new Intent(SOUNDBOARD_ACTION + action, null, Audioplayer_1583550478_d9625ed7b5.this, SoundboardService.class));
				if ("STOP".equals(action)) panel.setExpanded(false, true);
			}
		});
	}

	/** Resolves the tapped track's file; AudioItemListener then opens it. */
	void playTrack(int position) {
		// Records the tapped track as current on the shared playlist before resolving it.
		Audioplayer_1583550478_d9625ed7b5_PlaylistManager.getCurrentPlaylist().currentIndex = position;
		AudioItem item = new AudioItem(tracks.get(position));
		// resolve answers at once: a local or cached file calls onResult; an uncached remote track
		// queues a download that autoplays and reports LOCATION_DOWNLOADING; anything else reports
		// LOCATION_UNAVAILABLE.
		new FileResolver(this, cache).resolve(item, new AudioItemListener(this, item));
	}

	void openAudioItem(AudioItem item, FileResult fileResult) {
		startService(FileResolver.playIntent(this, fileResult.path, item.title));
		panel.setExpanded(true, true);
	}

	/** Reads the track's tags off the main thread behind dialog 3, then shows them in dialog 2. */
	void showTrackInfo(int position) {
		cancelTrackInfoRequest();
		final AudioItem item = new AudioItem(tracks.get(position));
		// May copy an asset into files/tracks on this thread; returns null for a remote track that
		// is not yet cached.
		String path = new FileResolver(this, cache).findLocalPath(item);
		if (path == null) {
			// Nothing to read, so the dialog is filled at once without dialog 3; AppTest then sees
			// only the title and the URL.
			new TrackInfoApplyTask(this, item).run();
			return;
		}
		showDialog(3);
		final DialogCallback callback = new TrackInfoCallback(this, item);
		trackInfoRequest = new AsyncTask<String, Void, TrackDetails>() {
			// Set on the worker thread and read in onPostExecute, which AsyncTask orders after
			// doInBackground.
			private boolean failed;

			@Override
			protected TrackDetails doInBackground(String... paths) {
				try {
					// Null here means an untagged file, not a failure; it reaches the callback as
					// null.
					return TrackDetails.read(paths[0]);
				} catch (RuntimeException e) {
					// Only exceptions mark failure; TrackDetails.read throws a RuntimeException
					// for an unreadable file.
					failed = true;
					return null;
				}
			}

			@Override
			protected void onPostExecute(TrackDetails details) {
				if (failed) {
					new TrackInfoFailureTask(Audioplayer_1583550478_d9625ed7b5.this).run();
				} else {
					callback.onTrackInfo(details);
				}
			}
		}.execute(path);
	}

	void cancelTrackInfoRequest() {
		if (trackInfoRequest != null) {
			// A cancelled task gets onCancelled instead of onPostExecute, so its result is
			// dropped.
			trackInfoRequest.cancel(true);
			trackInfoRequest = null;
		}
	}

	void resetTrackInfoViews() {
		// trackInfoView exists only after dialog 2 was first created, so both view updates are
		// no-ops before that.
		if (trackInfoView != null) {
			for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_comment, R.id.info_location}) {
				((TextView) trackInfoView.findViewById(id)).setText("");
			}
		}
	}

	void updateTrackInfo() {
		if (trackInfoView != null) {
			((TextView) trackInfoView.findViewById(R.id.info_title)).setText(infoTitle);
			((TextView) trackInfoView.findViewById(R.id.info_artist)).setText(infoArtist);
			((TextView) trackInfoView.findViewById(R.id.info_album)).setText(infoAlbum);
			((TextView) trackInfoView.findViewById(R.id.info_year)).setText(infoYear);
			((TextView) trackInfoView.findViewById(R.id.info_comment)).setText(infoComment);
			((TextView) trackInfoView.findViewById(R.id.info_location)).setText(infoLocation);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			// Backing out of the progress dialog stops the read.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTrackInfoRequest();
				}
			});
			return progress;
		}
		if (id == 2) {
			// Kept in a field so that updateTrackInfo and resetTrackInfoViews reach the views of
			// the dialog that showDialog reuses.
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
			Dialog info = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			info.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			return info;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every show of the reused dialog 2, so it shows the latest info fields.
		if (id == 2) updateTrackInfo();
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			Playlist.Track track = tracks.get(position);
			holder.title.setText(track.title);
			holder.description.setText(track.description);
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The holder's current position, so taps stay right after the list changes.
			playTrack(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			showTrackInfo(getAdapterPosition());
			// Consuming the long press keeps a click from following it.
			return true;
		}
	}
}
