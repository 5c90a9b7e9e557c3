/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD
 * reads a file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the shared current
 * playlist through a loader. Each step records its LoadStatus both in a volatile field and in a
 * private SharedPreferences file, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context. The static currentPlaylist is replaced after a successful load or
 * expand, and it is the input to both expand and save; CANCEL is acted on in onStartCommand, which
 * flags the active loader and expander so the worker's later checks see it.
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

public class Audioplayer_1583549655_9eba490ad6_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file; in this class it only ever holds the persisted status
     * under KEY_STATUS.
     */
    private static final String PREFS_FILE =
            "com.jallatra.lagukaraokemalaysia.Audioplayer_1583549655_9eba490ad6.PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.jallatra.lagukaraokemalaysia.Audioplayer_1583549655_9eba490ad6.PlaylistManager"+".";
    /**
     * Extras use a different, shorter prefix than actions, so senders and receivers must use these
     * constants rather than rebuilding keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX =
            "com.jallatra.lagukaraokemalaysia.PlaylistManager.";

    /**
     * Each request action pairs with the broadcasts it can produce; ERROR is shared by every
     * action and carries the status name so receivers can tell the failures apart.
     */
    private static final String IAction_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String IBroadcast_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String IBroadcast_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String IAction_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String IBroadcast_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String IAction_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String IAction_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String IBroadcast_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String IBroadcast_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String IExtra_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String IExtra_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum allowed age of the stored playlist; a value of 0 or less turns off the staleness
     * check in loadPlaylist.
     */
    private static final String IExtra_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String IExtra_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Resource IDs of four parallel string arrays read by EXPAND; a missing extra reads as 0.
     */
    private static final String IExtra_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String IExtra_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String IExtra_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String IExtra_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String IExtra_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "extra.SAVE_AFTER_EXPANDING";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance: it holds the last playlist that was
     * successfully loaded or expanded, is read by EXPAND and SAVE, and is exposed through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Lets receivers build or match the broadcast action strings, all of which start with this
     * prefix.
     */
    public static String getIntentPrefix()
    {
        return ACTION_PREFIX;
    }

    public Audioplayer_1583549655_9eba490ad6_PlaylistManager()
    {
        super("Audioplayer_1583549655_9eba490ad6_PlaylistManager");
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below counts it too, because an expand
     * may end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance, and returns
     * UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        final LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(KEY_STATUS))
            {
                return LoadStatus.valueOf(
                        sharedPreferences.getString(KEY_STATUS, status.name()));
            }
        }
        return status;
    }

    /**
     * Uses commit rather than apply, so the status is written synchronously before the next step
     * broadcasts or reads it.
     */
    private void putStatus(final String key, final LoadStatus status)
    {
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the max age to 0, which turns off the staleness check, so a load from this intent reads
     * the file whatever its timestamp; an intent without the extra falls back to one day in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent createLoadIntent = new Intent(IAction_LOAD, null,
                context, Audioplayer_1583549655_9eba490ad6_PlaylistManager.class);
        createLoadIntent.putExtra(IExtra_FILENAME, filename);
        createLoadIntent.putExtra(IExtra_MAX_AGE_MILLISECS, 0L);
        return createLoadIntent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playList)
    {
        currentPlaylist = playList;
    }

    /**
     * Both copies are updated together: the field feeds broadcastError and onDestroy, and the
     * preferences feed readStatus.
     */
    private void setStatus(final LoadStatus newStatus)
    {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because every broadcast below assumes it is already set when onHandleIntent
        // runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns a playlist only when the file opened, was neither cancelled nor failed, and is fresh
     * enough; every other path returns null with a status set, except a cancel, which leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp two days old give an age of
                    // 172,800,000, which is over the limit, so the status becomes STALE. A
                    // timestamp in the future gives a negative age and is also STALE, and with
                    // maxAgeMillis 0 neither test applies.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(LoadStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);

                        // The audio service is told before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException notFoundException)
            {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onDestroy()
    {

        // A save in progress is left alone; otherwise a loader that is still running or pending is
        // marked cancelled, and so is a live expander, so that their later checks see the
        // cancellation when the service is destroyed.
        if (status != LoadStatus.SAVING && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Runs on the IntentService worker thread, which handles one intent at a time in
            // arrival order.
            final String action = intent.getAction();
            if (IAction_LOAD.equals(action))
            {
                // LOADING is stored first so isLoading reports true for the whole load.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(IExtra_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        IExtra_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename))
                {
                    // needs at the least a filename to load.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                    // Any cancellation wins over a result, even over a playlist that finished
                    // loading before the cancel arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(IBroadcast_PLAYLIST_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before receivers get the broadcast,
                            // so they can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            notifyIntent.putExtra(IExtra_FILENAME, filename);
                            notifyIntent.putExtra(IExtra_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                    }
                    else // error
                    {
                        // Covers the STALE, NOT_FOUND, ERROR_LOADING and UNKNOWN outcomes; the
                        // status extra tells which one occurred.
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(IBroadcast_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(IExtra_STATUS, status.name());
                        notifyIntent.putExtra(IExtra_FILENAME, filename);
                        broadcaster.sendBroadcast(notifyIntent);
                    }
                }
            }
            else if (IAction_EXPAND.equals(action))
            {
                // While EXPANDING is set, isLoading, isSaving and isExpanding all return true
                // until a final status replaces it.
                setStatus(LoadStatus.EXPANDING);
                String sourcePlaylistId = null;
                // Read once into a local so the whole expand works from the same source playlist,
                // even if the static changes meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    sourcePlaylistId = sourcePlaylist.id;
                    Playlist playlist = null;
                    final int filesResId = intent.getIntExtra(IExtra_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(IExtra_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(IExtra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(IExtra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(IExtra_FILENAME);
                    // An empty filename turns off the save; a null one does not, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(IExtra_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander keeps the source playlist's id and name and copies its
                            // metadata, then expands from four parallel arrays of files, titles,
                            // descriptions and track types.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                playlist = expander.expand(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titleResId),
                                        resources.getStringArray(descResId),
                                        resources.getStringArray(trackTypeResId))
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a built playlist is dropped if
                    // the expander was cancelled.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(LoadStatus.EXPANDED);

                        // The order here is the audio service, then the EXPANDED broadcast with
                        // the new id, then the optional save, which replaces EXPANDED with SAVED
                        // or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Notify of new expanded playlist ID
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction(IBroadcast_PLAYLIST_EXPANDED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            notifyIntent.putExtra(
                                    IExtra_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else // error
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand from, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (IAction_SAVE.equals(action))
            {
                // SAVING is set here as well as in savePlaylist, so isSaving is true even when the
                // arguments turn out to be invalid.
                setStatus(LoadStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(IExtra_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (IAction_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Only the success path returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);

            // Stored in the shared loader field, where a CANCEL can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (IAction_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(IBroadcast_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(IExtra_FILENAME, filename);
        broadcaster.sendBroadcast(notifyIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The status extra comes from the field, so callers set the final status before calling
        // this.
        final Intent notifyIntent = new Intent();
        notifyIntent.setAction(IBroadcast_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(IExtra_STATUS, status.name());
        if (filename != null)
        {
            notifyIntent.putExtra(IExtra_FILENAME, filename);
        }
        if (playlistId != null)
        {
            notifyIntent.putExtra(IExtra_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notifyIntent);
    }
}
