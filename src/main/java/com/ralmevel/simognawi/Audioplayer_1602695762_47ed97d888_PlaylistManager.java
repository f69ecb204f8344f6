/*
 * Runs playlist loading, expansion and saving on a background IntentService thread. Progress is
 * reported through a status that is kept both in a field and in private SharedPreferences, so
 * static helpers like isLoadingOrExpanding can read it from anywhere in the app. Callers start the
 * service with LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent handles one intent at a time
 * and announces each outcome with a local broadcast carrying the filename, playlist id or status
 * name. A loaded or expanded playlist is kept in a static field shared across instances, and
 * AudioService is told about it before the broadcast goes out. EXPAND builds on whatever playlist
 * is current, so a LOAD or setCurrentPlaylist must come first.
 */
package com.ralmevel.simognawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602695762_47ed97d888_PlaylistManager extends IntentService
{
    /**
     * Builds a LOAD intent for the given file with a max age of 0. That makes loadPlaylist skip
     * its staleness test, so the file is used however old it is. The one-day default in
     * onHandleIntent only applies when the extra is absent.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Audioplayer_1602695762_47ed97d888_PlaylistManager.class);
        intent.setAction(Audioplayer_1602695762_47ed97d888_PlaylistManager.ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports failure. When
     * it is cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long max_age)
    {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // same file cancelled while open or read is running.
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A failure sets ERROR_LOADING, but the method still returns null, because the
                // next test skips both failed and cancelled files.
                if(playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Example: with max_age 86400000 and a file stamped 25 hours ago, elapsed is
                    // 90000000, which exceeds max_age, so the result is STALE. A timestamp later
                    // than now gives a negative elapsed and is treated as stale too.
                    long elapsed = now - playlistFile.timestamp;
                    if(!(max_age <= 0L) && (elapsed < 0L || elapsed > max_age))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Status becomes FRESH and AudioService is told before this method returns, so
                    // both happen before onHandleIntent sends PLAYLIST_LOADED.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and
                // onHandleIntent passes that status on in its PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it works from any context even when no
     * service instance exists. UNKNOWN is returned when nothing has been stored yet. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if(pref != null)
        {
            // Must match the key that setStatus passes to saveStatus.
            String STATUS_SETTING = "STATUS";
            if(pref.contains(STATUS_SETTING))
                status = PlaylistStatus.valueOf(pref.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix shared by every action and broadcast name below, so a receiver can match all of this
     * service's intents by it.
     */
    public static String actionPrefix()
    {
        return NAME + ".";
    }

    /**
     * Static, so the playlist outlives each short-lived service instance. EXPAND and SAVE read it,
     * and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread. cancelled is only ever set to true, so once CANCEL
     * arrives, any further LOAD or EXPAND handled by the same instance takes its cancelled path.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    private static final String NAME = "com.ralmevel.simognawi.Audioplayer_1602695762_47ed97d888.PlaylistManager";
    /**
     * Extras use this prefix while actions and broadcasts use NAME, so the two sets of keys start
     * differently.
     */
    private static final String EXTRA_PREFIX = "com.ralmevel.simognawi.PlaylistManager";
    public static final String ACTION_LOAD = NAME+".action.LOAD";
    public static final String ACTION_EXPAND = NAME+".action.EXPAND";
    public static final String ACTION_SAVE = NAME+".action.SAVE";
    public static final String ACTION_CANCEL = NAME+".action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = NAME+".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME+".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = NAME+".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = NAME+".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = NAME+".broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";

    public Audioplayer_1602695762_47ed97d888_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super("Audioplayer_1602695762_47ed97d888_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they reflect the last state any
     * instance recorded.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result broadcast goes through this local manager, so only receivers in the same
        // process see them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the file is left alone so a write can finish. Otherwise a file
        // still loading or saving is marked CANCELLED. A pending or running expansion is cancelled
        // either way.
        if(status != PlaylistStatus.SAVING)
            if(playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if(playlistExpander != null)
            if(playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its worker thread, one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within one instance.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename fails at once with ERROR_LOADING. broadcastError
                // then omits EXTRA_FILENAME when the filename is null.
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist new_playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after loading because CANCEL can arrive through
                    // onStartCommand at any point. It takes priority over any playlist that
                    // loadPlaylist returned.
                    if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(new_playlist == null)
                    {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = new_playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the shared playlist once so a concurrent setCurrentPlaylist cannot change
                // it midway through expansion.
                Playlist current_playlist = currentPlaylist;
                if(current_playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlist_id = current_playlist.id;
                    Resources resources = null;
                    // A missing resource id extra reads as 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException for it.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Index 0 holds the titles array id and index 1 the descriptions array id, in
                    // the order expand takes them.
                    int[] titles_res_ids = new int[]{intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)};
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist.id);
                        return;
                    }
                    else
                    {
                        if((resources = getResources()) == null)
                            playlist = null;
                        else
                        {
                            // The expander carries over the current playlist's id, name and
                            // metadata, so only the tracks come from the four resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
                            if(playlistExpander != null)
                            {
                                playlistExpander.author = current_playlist.author;
                                playlistExpander.artwork = current_playlist.artwork;
                                playlistExpander.description = current_playlist.description;
                                playlistExpander.category = current_playlist.category;
                                playlist = playlistExpander.expand(resources.getStringArray(files_res_id), resources.getStringArray(titles_res_ids[0]), resources.getStringArray(titles_res_ids[1]), resources.getStringArray(track_types_res_id)).build();
                            }
                        }
                    }
                    // A cancel that arrived during expand wins over the built playlist, which is
                    // then discarded.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            // Order: status becomes EXPANDED, AudioService is notified, the
                            // current playlist is replaced and the broadcast is sent. The optional
                            // save comes last and moves status on to SAVING, then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                            if(save_after)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when the
                // current playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1602695762_47ed97d888_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as startService is called, rather than waiting in the worker
     * queue, which lets CANCEL reach a load or expansion already running. stopSelf then leads to
     * onDestroy. super is still called for every intent, CANCEL included.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            if(ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes to the field, which broadcasts read, and is persisted for
     * getStatus.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602695762_47ed97d888_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602695762_47ed97d888_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status sent is the field's current value, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlist_id)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1602695762_47ed97d888_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1602695762_47ed97d888_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(Audioplayer_1602695762_47ed97d888_PlaylistManager.EXTRA_FILENAME, filename);
        if(playlist_id != null)
            broadcastIntent.putExtra(Audioplayer_1602695762_47ed97d888_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A missing playlist or filename fails without writing anything.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and onStartCommand can see this write. onDestroy
            // leaves it alone while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile != null)
            {
                try {
                    // SAVED and PLAYLIST_SAVED only follow a write that returned without an
                    // IOException.
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus)
    {
        SharedPreferences pref = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if(pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if(ed != null)
            {
                ed.putString(key, playlistStatus.name());
                // commit writes synchronously before returning, so a getStatus call made after
                // setStatus returns reads the new value. Its boolean result is ignored.
                ed.commit();
            }
        }
    }
}
