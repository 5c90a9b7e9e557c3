/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, reporting each outcome to the rest of the app as a local broadcast. Load, expand and
 * save intents run one at a time on the IntentService worker thread in onHandleIntent. Cancel
 * requests are handled in onStartCommand as soon as they arrive, so they can flag the loader or
 * expander that is already running. The playlist lives in a static field shared by all three
 * actions, so expand and save act on whatever the last successful load, expand or
 * setCurrentPlaylist left there. Each setStatus call also writes the status to shared preferences,
 * where the static query methods read it.
 */
package com.jallatra.lagukaraokemalaysia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583550478_d9625ed7b5_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = buildIntentAction("action.LOAD");
	private static final String ACTION_EXPAND = buildIntentAction("action.EXPAND");
	private static final String ACTION_SAVE = buildIntentAction("action.SAVE");
	private static final String ACTION_CANCEL = buildIntentAction("action.CANCEL");
	private static final String BROADCAST_PLAYLIST_LOADED = buildIntentAction("broadcast.PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED = buildIntentAction("broadcast.PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = buildIntentAction("broadcast.PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = buildIntentAction("broadcast.PLAYLIST_EXPANDED");
	private static final String BROADCAST_ERROR = buildIntentAction("broadcast.ERROR");
	private static final String EXTRA_STATUS = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_PLAYLIST_MANAGER = "com.jallatra.lagukaraokemalaysia.Audioplayer_1583550478_d9625ed7b5.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance and can be read through getCurrentPlaylist
	 * without a running service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread and writes these fields while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast send its name
	 * as EXTRA_STATUS.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583550478_d9625ed7b5_PlaylistManager() {
		super("Audioplayer_1583550478_d9625ed7b5_PlaylistManager");
	}

	private static String buildIntentAction(String action) {
		return getPackagePrefix() + action;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built by this
	 * intent loads however old its file is. Without the extra, onHandleIntent falls back to one
	 * day.
	 */
	static Intent createLoadIntent(Context appContext, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext,
				Audioplayer_1583550478_d9625ed7b5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is only flagged here. The worker thread sees the flag when it checks
			// isCancelled() after open() returns.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// Null and empty names both fail with ERROR_LOADING before any file access.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over a loaded playlist: if any of the three flags is set,
					// the result is dropped and the current playlist is left as it was.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);	// Broadcast that the playlist is done loading.
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced only on success, so a failed or
						// cancelled load keeps the previous one.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// Taking a local copy means a setCurrentPlaylist call during the expansion does
				// not change which playlist gets expanded.
				final Playlist expandingPlaylist = currentPlaylist;

				if (expandingPlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Playlist expandedPlaylist = null;
					final String expandingPlaylistId = expandingPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving here. A null filename passes this check,
					// but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived first skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					else {
						final Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = expander;

								// The expanded playlist keeps the settings of the current one.
								playlistExpander.currentIndex = expandingPlaylist.currentIndex;
								playlistExpander.shuffle = expandingPlaylist.shuffle;
								playlistExpander.position = expandingPlaylist.position;
								playlistExpander.repeat = expandingPlaylist.repeat;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else {
						setStatus(LoadStatus.EXPANDED);
						// AudioService is told about the new playlist before the broadcast goes
						// out and before the shared field is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);	// Broadcast that the playlist is done expanding.
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving writes the status through SAVING to SAVED or ERROR_SAVING, so
						// after a save the persisted status no longer reads EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist. If nothing has been loaded yet, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread for each intent before queueing it, which
		// lets a cancel reach work that is already running.
		final String action = (intent != null ? intent.getAction() : null);

		if (ACTION_CANCEL.equals(action)) {
			// Nothing in this class clears the flag again, so on this instance every later load or
			// expand intent is also reported as cancelled.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stops the service once the worker is free. Its onDestroy then cancels any loader or
			// expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Read before open(), so the time spent opening does not count toward the file's
				// age.
				final long nowInMilliSecs = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 1,000 ms before now with a one-day limit gives age
					// 1,000, so the playlist is read. A timestamp in the future gives a negative
					// age and counts as stale. With a limit of 0, age is ignored.
					final long ageMilliSecs = nowInMilliSecs - loader.timestamp;

					if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(LoadStatus.STALE);
					}
					else {
						playlist = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent checks for
						// cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException handler, because FileNotFoundException is a
				// subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. While the status is
			// SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);	// Broadcast that the playlist has been saved.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in effect when this method runs, so each caller calls setStatus first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(LoadStatus newStatus) {
		status = newStatus;
		// The field and the preferences are updated together, so code in this service and code
		// reading getStatus see the same value.
		persistStatus(PREFS_STATUS, newStatus);
	}

	private void persistStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously, so the new status is stored before the broadcast
				// that follows it is sent.
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from other components and after
	 * the service has stopped. It returns UNKNOWN if no status was ever stored.
	 */
	static LoadStatus getStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// The status is stored as an enum constant name by persistStatus and parsed back here
			// with valueOf.
			status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final LoadStatus status = getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final LoadStatus status = getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Prefix for all action and broadcast names built by buildIntentAction. Receivers match
	 * broadcasts on these full strings.
	 */
	public static String getPackagePrefix() {
		return "com.jallatra.lagukaraokemalaysia.Audioplayer_1583550478_d9625ed7b5.PlaylistManager.";
	}
}
