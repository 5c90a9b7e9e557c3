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

/**
 * The PlaylistManager service runs operations on a playlist in a background thread.
 * It handles the following actions:
 * <ul>
 *   <li>LOAD: loads (or imports) a new playlist, see<br />
 *   {@link #actionLoadPlaylist(Context, String)}</li>
 *   <li>EXPAND: expands the logical playlist from string array resources</li>
 *   <li>SAVE: saves the currently loaded playlist to a file</li>
 *   <li>CANCEL: cancels any of the above background operations</li>
 * </ul>
 */
public class Audioplayer_1583549825_7670ce0f96_PlaylistManager extends IntentService {
  /**
   * The base action prefix.
   */
  private static final String ACTION_PREFIX = "com.jallatra.lagukaraokemalaysia.Audioplayer_1583549825_7670ce0f96.PlaylistManager.";
  
  /**
   * The action prefix for broadcasting.
   */
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast";
  
  /**
   * The action name for loading (or importing) a new playlist in a background thread.
   */
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  
  /**
   * The broadcast action name for when a playlist is loaded successfully.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
  
  /**
   * The broadcast action name for when a playlist is not loaded successfully.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
  
  /**
   * The action name to expanding the logical playlist in a background thread.
   */
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  
  /**
   * The broadcast action name for when a playlist is expanded successfully.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
  
  /**
   * The action name for saving the currently loaded playlist to a file in a background thread.
   */
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  
  /**
   * The broadcast action name for when a playlist is saved successfully.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
  
  /**
   * The action name for cancelling any of the above background operations.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  /**
   * The action name for when an error occurs.
   */
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
  
  /**
   * An extra used in the PLAYLIST_NOT_LOADED and ERROR broadcasts.
   */
  private static final String EXTRA_STATUS = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.STATUS";
  
  /**
   * An extra used with the LOAD, EXPAND and SAVE actions and in the LOADED, NOT_LOADED,
   * SAVED and ERROR broadcasts.
   */
  private static final String EXTRA_FILENAME = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILENAME";
  
  /**
   * An extra used in the PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts.
   */
  private static final String EXTRA_PLAYLIST_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.PLAYLIST_ID";
  
  /**
   * An extra used with the LOAD action.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * An extra used with the EXPAND action.
   */
  private static final String EXTRA_FILES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * An extra used with the EXPAND action.
   */
  private static final String EXTRA_TITLES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * An extra used with the EXPAND action.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * An extra used with the EXPAND action.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /**
   * An extra used with the EXPAND action.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jallatra.lagukaraokemalaysia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * The value for {@link Audioplayer_1583549825_7670ce0f96_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}
   * if an expired playlist should be treated as a fresh playlist.
   */
  private static final long MAX_AGE_MILLISECS_NO_REFRESH = 0L;

  // Preferences in which the status is persisted
  private static final String PREFS_NAME = "com.jallatra.lagukaraokemalaysia.Audioplayer_1583549825_7670ce0f96.PlaylistManager";
  /**
   * LoadStatus is stored under this key by its name() and parsed back with valueOf, so renaming an
   * enum constant makes older stored values unreadable.
   */
  private static final String STATUS = "STATUS";

  // The broadcaster
  private LocalBroadcastManager broadcaster;
  
  // The playlist process status
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  
  // Whether a cancellation request was sent to this service. This is to prevent feeding
  // another playlist process to a service that is slated for cancellation
  private volatile boolean cancelled;
  
  // A playlist load task
  private volatile Playlist.PlaylistLoader loadTask;
  
  // The playlist expander task
  private volatile Playlist.PlaylistExpander expandTask;

  /**
   * The name passed to IntentService is used for its single worker thread, which runs every queued
   * intent one at a time.
   */
  public Audioplayer_1583549825_7670ce0f96_PlaylistManager() {
    super("Audioplayer_1583549825_7670ce0f96_PlaylistManager");
  }

  /**
   * Creates the intent that starts this service to load a playlist. If
   * the service is already performing a task this action will be queued.
   * 
   * @param context The caller context
   * @param filename The filename of the playlist to be loaded or imported
   * @return The LOAD intent
   * 
   * @see IntentService
   */
  static Intent actionLoadPlaylist(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1583549825_7670ce0f96_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Always reload the playlist
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_NO_REFRESH);
    return intent;
  }
  
  // Loads a playlist without broadcasting the result
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
        
    // Kept in a field rather than a local so onDestroy and a CANCEL in onStartCommand can reach
    // the running loader.
    loadTask = new Playlist.PlaylistLoader();
    
    if (loadTask == null) {
      return null;
    }
    
    try {
      // Taken before loading, so the age is measured from when the load began rather than when it
      // ended.
      long nowTimestamp = System.currentTimeMillis();
      
      loadTask.open(this, filename);
      
      if (loadTask.isCancelled() || loadTask.hasFailed()) {
        // Loading has been cancelled or has failed
        if (loadTask.hasFailed()) setStatus(LoadStatus.ERROR_LOADING);
        return playlist;
      }
      
      // A maxAgeMillisecs of 0 turns the age check off. With the 24h default of 86400000, a
      // timestamp 25h old gives 90000000, which is too old. A timestamp in the future gives a
      // negative age and also counts as stale.
      long ageMillisecs = nowTimestamp - loadTask.timestamp;
      if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
        // Report playlist is too old
        setStatus(LoadStatus.STALE);
        return playlist;
      }
      
      // FRESH is set only once createPlaylist has returned without throwing.
      playlist = loadTask.readPlaylist(this);
      // Report the playlist is OK
      setStatus(LoadStatus.FRESH);
      
      // Notify the AudioService that we've loaded a playlist
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e) {
        // Report file not found
        setStatus(LoadStatus.NOT_FOUND);
    }
    catch (IOException e) {
        // Report an error loading
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
    }
    
    // Null means cancelled, failed, stale, missing or unreadable; status records which for the
    // NOT_LOADED broadcast.
    return playlist;
  }

  /**
   * The playlist to be exposed outside.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * @return The last built playlist
   */
  static Playlist getLoadedPlaylist() {
    // Static, so the playlist outlives this service instance, which stops once its queue is empty.
    return loadedPlaylist;
  }
  
  /**
   * Sets the playlist to this management service, see {@link #getLoadedPlaylist()}.
   * @param loadedPlaylist The playlist to expose
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Audioplayer_1583549825_7670ce0f96_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  /**
   * Used externally so that you know which action prefix to use.
   * @return The action prefix of this class.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  // Stores the loadStatus to disk
  private void setStatus(LoadStatus newStatus) {
    // The in-memory field is set first because the broadcasts read status directly, not the stored
    // copy.
    status = newStatus;
    
    saveStatus(STATUS, newStatus);
  }
  
  // Reads the loadStatus from disk
  static LoadStatus readStatus(ContextWrapper context) {
    LoadStatus ret = LoadStatus.UNKNOWN;
    // Taking a ContextWrapper lets components other than this service query the status.
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    
    if (preferences != null && preferences.contains(STATUS)) {
      // Returns UNKNOWN when no status has been stored yet.
      ret = LoadStatus.valueOf(preferences.getString(STATUS, LoadStatus.UNKNOWN.name()));
    }
    
    return ret;
  }
  
  // Saves a LoadStatus to some preferences for easy access
  private void saveStatus(String property, LoadStatus value) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(property, value.name());
        // commit() writes synchronously. This runs on the worker thread, so the value is on disk
        // before the next broadcast is sent.
        editor.commit();
      }
    }
  }
  
  // Broadcasts that a playlist has just been loaded
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Assigned before sending so receivers calling getLoadedPlaylist see this playlist. The
      // playlist must not be null.
      loadedPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
 }
  
  // Broadcasts that a playlist could not be loaded
  private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the reason for the failure, e.g. STALE or NOT_FOUND.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
 }
 
  // Broadcasts that a playlist has been expanded
  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Refresh the playlist
      loadedPlaylist = expandedPlaylist;
      intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcaster.sendBroadcast(intent);
 }
  
  // Broadcasts that a playlist has been successfully saved
  private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
 }
  
  // Broadcasts an error
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Filename and playlist id are added only when non-null, so receivers must allow for either
    // being absent.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  // Returns true if an expanding playlist is currently going on
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so it works without a reference to a running service.
    LoadStatus aStatus = readStatus(context);
    return aStatus == LoadStatus.EXPANDING;
  }
  
  // Returns true if any operation regarding the playlist is loading or expanding
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    LoadStatus aStatus = readStatus(context);
    return aStatus == LoadStatus.LOADING || aStatus == LoadStatus.EXPANDING;
  }
  
  // Returns true if any operation regarding the playlist is saving or expanding
  static boolean isSavingOrExpanding(ContextWrapper context) {
    LoadStatus aStatus = readStatus(context);
    return aStatus == LoadStatus.SAVING || aStatus == LoadStatus.EXPANDING;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // An empty or null filename or a missing playlist is reported as ERROR_SAVING with no save
    // attempted.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
     }
    
    setStatus(LoadStatus.SAVING);
    
    // Reuses the loadTask field. onDestroy skips cancelling it while status is SAVING, so a save
    // is not interrupted.
    loadTask = new Playlist.PlaylistLoader(playlist);
    
    if (loadTask == null) {
      return;
    }
    
    try {
      loadTask.save(this, filename);
      // Report the playlist has been saved
      setStatus(LoadStatus.SAVED);
      
      // Trigger playlist saved broadcast
      broadcastPlaylistSaved(filename);
      
    }
    catch (IOException e) {
        // Report an error saving
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancellation is requested before super.onDestroy so a task still running sees it.
    if (status != LoadStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
      // Trigger cancellation for loading
      loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
      // Trigger cancellation for expanding
      expandTask.cancel();
    }

    super.onDestroy();
  }

  /**
   * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      // LOADING is set before validation so status readers see work has started; a bad filename
      // replaces it with ERROR_LOADING.
      setStatus(LoadStatus.LOADING);
      
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to 24h (24*60*60*1000) when the extra is absent. actionLoadPlaylist always passes
      // 0, which disables the age check.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      
      if (filename == null || "".equals(filename)) {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // Cancellation is checked after loading because a CANCEL can arrive mid-load via
      // onStartCommand on another thread. Once cancelled is set it stays set for this instance.
      final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // If this load task has been cancelled, report it so
      if (cancelled ||
         (loadTask != null && loadTask.isCancelled()) ||
         (expandTask != null && expandTask.isCancelled())) {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      if (playlist != null) {
        // Broadcast the loaded playlist
        if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
        }
      }
      else {
        broadcastPlaylistNotLoaded(filename);
      }
    }
    else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus(LoadStatus.EXPANDING);
      
      // EXPAND works on the static loadedPlaylist, so a LOAD or setLoadedPlaylist must have run
      // first.
      final Playlist playlist = loadedPlaylist;
      Playlist expandedPlaylist = null;
      
      if (playlist == null) {
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
      }
      
      // Captured for error broadcasts sent after the expander is built.
      final String playlistId = playlist.id;
      
      // All four resource ids must be supplied; getStringArray throws Resources.NotFoundException
      // for an id of 0.
      int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String defaultFilename = intent.getStringExtra(EXTRA_FILENAME);
      
      // Saving needs both the flag and a non-empty filename. A null filename passes this test but
      // is then refused by savePlaylist.
      boolean saveAfterExpanding = !"".equals(defaultFilename) &&
       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      if (cancelled) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else do {
        if (playlist == null) {
          break;
        }
        
        Resources resources = getResources();
        if (resources == null) {
          break;
        }

        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        if (expandTask == null) {
          break;
        }
        
        String[] files = resources.getStringArray(playlistFilesResId);
        String[] titles = resources.getStringArray(playlistTitlesResId);
        String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
        String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
        
        // Copy the playlist's details to the expander
        Playlist.PlaylistExpander expander = expandTask;
        // Metadata is copied so the expanded playlist keeps the source's description, version,
        // author and comment.
        expander.description = playlist.description;
        expander.version = playlist.version;
        expander.author = playlist.author;
        expander.comment = playlist.comment;
        
        expandedPlaylist =
          expander
          .expand(files, titles, descriptions, trackTypes)
          .build();
      }
      while (false);
      
      // Checked after build because the expander can be cancelled from another thread while it
      // runs.
      if (expandTask != null && expandTask.isCancelled()) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      if (expandedPlaylist != null) {
        // EXPANDED is set before any save so the status then moves on to SAVING and SAVED.
        setStatus(LoadStatus.EXPANDED);
        
        // Notify the AudioService that we've expanded the playlist
        AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null) {
          broadcastPlaylistExpanded(expandedPlaylist);
        }

        if (saveAfterExpanding) {
          // Runs on the same worker thread after the broadcast, so loadedPlaylist already holds
          // the expanded playlist being saved.
          savePlaylist(expandedPlaylist, defaultFilename);
        }
      }
      else {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus(LoadStatus.SAVING);
      
      final Playlist playlist = loadedPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Do nothing here, this would be handled by onStartCommand()
    }
  }
  
  /**
   * Halts ongoing load and expand tasks when a CANCEL action arrives.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
    // at once instead of waiting behind queued work.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
          // This will trigger cancellation of loading playlist tasks
          cancelled = true;
          if (loadTask != null) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
          }
          if (expandTask != null) {
            expandTask.cancel();
          }
          // The CANCEL intent is still passed to super below; onHandleIntent does nothing with it.
          stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
