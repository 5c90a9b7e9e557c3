/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send an action intent (createLoadIntent
 * builds the load one), and onHandleIntent sends it to loadPlaylist, savePlaylist or an expander
 * fed from string-array resources. Each status change goes through updateStatus, which also stores
 * the status name in shared preferences so the static isExpanding-style helpers can read it from
 * other components. The last loaded or expanded playlist is kept in a static field that later
 * expand and save jobs use. A cancel intent, handled on the main thread in onStartCommand, sets
 * volatile flags that the worker checks after each job.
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

public class Audioplayer_1583549399_afbf7278e3_PlaylistManager extends IntentService
{
	/**
	 * The load, save and expand filename keys and EXTRA_FILENAME all hold the same string, so one
	 * filename extra matches any of them.
	 */
	private static final String LOAD_EXTRA_FILENAME =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
	private static final String LOAD_EXTRA_MAX_AGE_MILLISECS =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_EXTRA_FILENAME =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
	private static final String EXPAND_EXTRA_FILES_RES_ID =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXPAND_EXTRA_TITLES_RES_ID =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXPAND_EXTRA_DESCRIPTIONS_RES_ID =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXPAND_EXTRA_TRACK_TYPES_RES_ID =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXPAND_EXTRA_FILENAME =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
	/**
	 * Broadcast action names are built from getActionPrefix, so they share the prefix with the
	 * request actions.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries LoadStatus.name() on not-loaded and error broadcasts, so receivers can tell STALE,
	 * NOT_FOUND and the cancel or error statuses apart.
	 */
	public static final String EXTRA_STATUS =
		"com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.STATUS";
	private static final String ERROR_BROADCAST =
		getActionPrefix() + "broadcast.ERROR";
	/**
	 * Preference file for the job status; writeStatus is only called here with STATUS_KEY.
	 */
	public static final String PREFERENCES_FILENAME =
		"com.jallatra.lagukaraokemalaysia.Audioplayer_1583549399_afbf7278e3.PlaylistManager";

	private static final String ACTION_LOAD = 
		getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = 
		getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = 
		getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = 
		getActionPrefix() + "action.CANCEL";
	
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; each new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		return "com.jallatra.lagukaraokemalaysia.Audioplayer_1583549399_afbf7278e3.PlaylistManager.";
	}
	
	/**
	 * Static so it outlives one service instance: sendPlaylistLoaded, sendPlaylistExpanded and
	 * setCurrentPlaylist set it, and expand and save jobs read it.
	 */
	private static Playlist currentPlaylist;
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1583549399_afbf7278e3_PlaylistManager.class);
		intent.putExtra(LOAD_EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist compares ages only
		// when maxAge > 0, so a file of any age is read.
		intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == LoadStatus.EXPANDING;
	}
    
    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
		LoadStatus newStatus = getStatus(context); 
        return newStatus == LoadStatus.LOADING ||
	        newStatus == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
		LoadStatus newStatus = getStatus(context); 
        return newStatus == LoadStatus.SAVING ||
        	newStatus == LoadStatus.EXPANDING;
	}
    
	public Audioplayer_1583549399_afbf7278e3_PlaylistManager()
	{
		super(Audioplayer_1583549399_afbf7278e3_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// running on the worker; the intent is still queued, and onHandleIntent ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping leads to onDestroy, which also cancels a loader or expander that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is not flagged as
		// cancelled on destroy; loads and expands are.
		if (status != LoadStatus.SAVING)
		{
			if (loader != null &&
				(loader.isPending() || loader.isRunning()))
			{
				// Stops a load that is still in progress
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			updateStatus(LoadStatus.LOADING);
			String filename =
				intent.getStringExtra(LOAD_EXTRA_FILENAME);
			// Defaults to one day
			long maxAge =
				intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS); 
			// A null filename is left out of the error broadcast, while an empty one is sent as an
			// empty extra.
			if (filename == null || "".equals(filename))
			{
				updateStatus(LoadStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// The cancel check comes first, so a load that was cancelled reports CANCELLED_LOADING
			// even if a playlist was read.
			if (cancelled ||
				(loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled()))
			{
				updateStatus(LoadStatus.CANCELLED_LOADING);
				sendError(filename, null);
			}
			else if (playlist != null)
			{
				sendPlaylistLoaded(playlist, filename);
			}
			else
			{
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent nextIntent = new Intent();
				nextIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nextIntent.putExtra(EXTRA_STATUS, status.name());
				nextIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(nextIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(LoadStatus.EXPANDING);
			// Copied to a local so a change to the static field during expansion does not change
			// the base being used.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist != null)
			{
				String basePlaylistId = basePlaylist.id;
				Playlist playlist = null;
				
				// A missing resource id extra reads as 0.
				int internalFileListResId =
					intent.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
				int internalFileTitleResId =
					intent.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
				int internalFileDescriptionResId =
					intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int internalFileTypeResId =
					intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename =
					intent.getStringExtra(EXPAND_EXTRA_FILENAME);
				// Example: with no filename extra, saveFilename is null and !"".equals(null) is
				// true, so the boolean extra alone decides; savePlaylist then rejects the null
				// name with ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(saveFilename) &&
						intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					updateStatus(LoadStatus.CANCELLED_EXPANDING);
					sendError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(
							basePlaylist.id, basePlaylist.name);
						if (expander != null)
						{
							String [] files =
								resources.getStringArray(internalFileListResId);
							String [] titles =
								resources.getStringArray(internalFileTitleResId);
							String [] descriptions =
								resources.getStringArray(internalFileDescriptionResId);
							String [] trackTypes = 
								resources.getStringArray(internalFileTypeResId);
							// Metadata comes from the base playlist, so the expanded one keeps its
							// id, name, description, artist, image and album.
							expander.description = basePlaylist.description; 
							expander.artist = basePlaylist.artist; 
							expander.imageUrl = basePlaylist.imageUrl; 
							expander.album = basePlaylist.album; 
							playlist =
								expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel that lands during expand discards the
				// result.
				if (expander != null && expander.isCancelled())
				{
					updateStatus(LoadStatus.CANCELLED_EXPANDING);
					sendError(null, basePlaylistId);
				}
				else if (playlist != null)
				{
					// Order: the status becomes EXPANDED, AudioService is told, then the broadcast
					// replaces currentPlaylist, and an optional save moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					updateStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						sendPlaylistExpanded(playlist);
					}
					if (saveAfterExpand)
					{
						savePlaylist(playlist, saveFilename);
					}
				}
				else
				{
					updateStatus(LoadStatus.ERROR_EXPANDING);
					sendError(null, basePlaylistId);
				}
			}
			else
			{
				// There is no base playlist, so the error carries neither a filename nor a
				// playlist id.
				updateStatus(LoadStatus.ERROR_EXPANDING);
				sendError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			updateStatus(LoadStatus.SAVING);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(SAVE_EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Writes a playlist through a PlaylistLoader and finishes with either a SAVED status and saved
	 * broadcast or an ERROR_SAVING status and error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			updateStatus(LoadStatus.SAVING);
			
			// Replacing the loader field means a cancel during the save sets the state on this
			// saving loader.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				updateStatus(LoadStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached on a null playlist, a null or empty filename, or an IOException.
		updateStatus(LoadStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	/**
	 * Returns a playlist only when the status ends FRESH; otherwise returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled without
	 * failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				if (!loader.isCancelled() && 
						!loader.hasFailed())
				{
					long age = now - loader.timestamp; 
					// Example: with maxAge at one day (86,400,000 ms) and a timestamp two days
					// old, age is 172,800,000 and the file is STALE; a future timestamp gives a
					// negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Too old for comfort...
						updateStatus(LoadStatus.STALE);
					}
					else
					{
						result = loader.readPlaylist(this);
						updateStatus(LoadStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					updateStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				updateStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * The field feeds broadcast extras; the persisted copy serves the static getStatus queries.
	 */
	private void updateStatus(LoadStatus newStatus)
	{
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}
	
	private void writeStatus(String key, LoadStatus newStatus)
	{
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; stored values come from name(), so valueOf
	 * maps them back to the same constant.
	 */
	static LoadStatus getStatus(ContextWrapper context)
	{
		LoadStatus result = LoadStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES_FILENAME,
						MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(STATUS_KEY))
		{
			result =
					LoadStatus.valueOf(
							prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	private void sendError(String filename, String basePlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes in every error, so one action covers all failure and cancel
		// kinds.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (basePlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private void sendPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Like a load, an expansion replaces the static playlist before receivers are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		// Unlike the error and not-loaded broadcasts, this one carries no status extra.
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

}
