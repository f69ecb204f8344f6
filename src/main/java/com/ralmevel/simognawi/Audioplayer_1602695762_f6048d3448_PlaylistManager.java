package com.ralmevel.simognawi;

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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept in a field and mirrored to private prefs so Activities can read it, and results go out as
 * local broadcasts.
 */
public class Audioplayer_1602695762_f6048d3448_PlaylistManager extends IntentService {
  
  /**
   * ACTION_CANCEL is acted on in onStartCommand on the main thread, so it takes effect while
   * another request is still running.
   */
  private static final String ACTION_LOAD     = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND   = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE     = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL   = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.action.CANCEL";
  
  private static final String EXTRA_PREFIX                        = "com.example.musicapp.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME                      = EXTRA_PREFIX+"FILENAME";
  private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX+"FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX+"TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS                        = EXTRA_PREFIX+"STATUS";
  private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX+"PLAYLIST_ID";
  
  private static final String PRIVATE_PREF_PREFIX = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.";
  private static final String PRIVATE_PREFS_NAME  = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager";
  private static final String PRIVATE_PREF_STATUS = "STATUS";
  
  private static final String BROADCAST_PREFIX                 = "com.example.musicapp.Audioplayer_1602695762_f6048d3448.PlaylistManager.broadcast.";
  private static final String ACTION_PLAYLIST_EXPANDED         = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_LOADED           = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED       = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_ERROR                     = BROADCAST_PREFIX + "ERROR";
  
  
  /** Playlist object used across our app */
  private static Playlist currentPlaylist;
  
  /** Current file loader/saver and expander, kept so that they can be cancelled. */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Kept, like loader, so onDestroy and onStartCommand can cancel work running on the worker
   * thread; hence volatile.
   */
  private volatile Playlist.PlaylistExpander builder;
  
  /** Have we been cancelled */
  private volatile boolean cancelled;
  
  /** Current status of our background work */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** Broadcast manager used to send events to any subscribing Activities */
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1602695762_f6048d3448_PlaylistManager() {
    super("Audioplayer_1602695762_f6048d3448_PlaylistManager");
  }

  
  /** Create an Intent that will load a playlist in the background,
    * regardless of the age of the file on disk.
    *
    * @param context context used to address this service
    * @param filename filename of playlist to load
    * @return Intent to be passed to startService()
    */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602695762_f6048d3448_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
    // to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /** Synchronously load a playlist file from disk. We assume we are running inside an
    * IntentService here, so ensure your method runs in a background Thread.
    * 
    * @param filename filename of file to load
    * @param maxAgeMillisecs if greater than 0 and the file's timestamp is older than this, abandon loading it
    */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    try {
      long now = System.currentTimeMillis();
      loader.open(this, filename);
      // A cancelled read returns null and leaves the status unchanged, normally LOADING as set by
      // onHandleIntent; a failed one sets ERROR_LOADING.
      if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
      if (loader.isCancelled() || loader.hasFailed()) {
        return playlist;
      }
      long age = now - loader.timestamp;
      // A negative age, meaning a timestamp later than now, also counts as stale. For example,
      // with a one-day limit (86,400,000 ms), a file written 25 hours ago has an age of 90,000,000
      // and is STALE. The check is made only when maxAgeMillisecs > 0.
      if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs) ) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      playlist = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  /** Static accessor to the internal status enum.
    * This is so Activity classes know what our status is,
    * read from the private prefs this service writes.
    * 
    * @return PlaylistStatus enum
    */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = contextWrapper.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null && pref.contains(PRIVATE_PREF_STATUS)) {
      // The stored string must be a PlaylistStatus name, as putStatusPref always writes. valueOf
      // throws for any other value.
      status = PlaylistStatus.valueOf(pref.getString(PRIVATE_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /** Returns the common name prefix of this service. */
  public static String getKeyPrefix() {
    return PRIVATE_PREF_PREFIX;
  }
  
  /** Static setter of the static Playlist object. */
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  /** Generic saving method for writing the current Playlist object disk */
  private void savePlaylist(Playlist pl, String filename) {
    // A null or empty filename, or no playlist, is reported as ERROR_SAVING and nothing is
    // written.
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING must be set before the write starts so that onDestroy leaves this loader alone.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(pl);
    try {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /** Set an object member to keep track of the status info
    * and persist it to the private prefs area, so that any
    * Activity is able to know how the Service is behaving.
    */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatusPref(PRIVATE_PREF_STATUS, newStatus);
  }

  /** Tell any Activities that we successfully saved the Playlist to disk.
    */
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /** Method to write out a single String preference value.
    */
  private void putStatusPref(String prefKey, PlaylistStatus status) {
    SharedPreferences pref = this.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor ed = pref.edit();
      if (ed != null) {
        ed.putString(prefKey, status.name());
        // commit() writes synchronously, so another component reading the prefs right after sees
        // the new status. This runs on the worker thread.
        ed.commit();
      }
    }
  }

  /** Tell any Activities that we encountered an Error trying to do something
    * important.
    */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The error carries the current status field, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /** Mainly exists so external Activities can get a reference to
    * the current Playlist object.
    * @return currentPlaylist
    */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /** Does this PlaylistManager think that it is in the middle of expanding a file
    * into a Playlist?
    * 
    * @return true if yes, false if no
    */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /** Does this PlaylistManager think that it is in the middle of loading
    * or expanding a Playlist?
    * 
    * @return true if yes, false if no
    */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /** Does this PlaylistManager think that it is in the middle of saving
    * or expanding a Playlist?
    * 
    * @return true if yes, false if no
    */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is never cancelled here, but the expander is always cancelled if it is
    // pending or running.
    if (status != PlaylistStatus.SAVING) {
      // don't interrupt a save in progress
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if (builder != null) {
      if (builder.isPending() || builder.isRunning()) {
        builder.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default of one day applies only when the extra is absent; createLoadIntent always
      // passes 0.
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      Playlist pl = null;
      if (filename != null && !"".equals(filename) ) {
        pl = loadPlaylist(filename, maxAgeMillisecs);
      }
      else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      
      // Cancellation is checked after loading, so a successful load is discarded if a cancel
      // arrived meanwhile.
      if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()) ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (pl == null) {
        // loadPlaylist() failed above, but we can get the status info from there
        Intent announcementIntent = new Intent();
        announcementIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        announcementIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        announcementIntent.putExtra(EXTRA_STATUS, status.name());
        announcementIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(announcementIntent);
      }
      else {
        Intent announcementIntent = new Intent();
        announcementIntent.setAction(ACTION_PLAYLIST_LOADED);
        announcementIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced only on success, and before the broadcast, so receivers
        // calling getCurrentPlaylist see the new playlist.
        currentPlaylist = pl;
        announcementIntent.putExtra(EXTRA_FILENAME, filename);
        announcementIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(announcementIntent);
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      
      // Expanding requires a playlist already loaded into currentPlaylist; otherwise it ends with
      // ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist pl = currentPlaylist;
      String plId = null;
      Playlist newPlaylist = null;
      if (pl != null) {
        plId = pl.id;
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, plId);
        return;
      }
      // All four resource ids default to 0, and getStringArray(0) throws
      // Resources.NotFoundException, so every id extra must be supplied.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
      boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pl.id);
        return;
      }
      else if (pl != null) {
        Resources res = getResources();
        if (res != null) {
          builder = new Playlist.PlaylistExpander(pl.id, pl.name);
          if (builder != null) {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            // The expander constructor takes only id and name, so the remaining metadata is copied
            // over here.
            builder.author = pl.author;
            builder.category = pl.category;
            builder.description = pl.description;
            builder.artwork = pl.artwork;

            newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The builder can be cancelled from onStartCommand while expand() runs, so a cancelled result
      // is dropped even if build returned.
      if (builder != null && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, plId);
        return;
      }
      if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        Intent announcementIntent = new Intent();
        announcementIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        announcementIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before broadcasting so receivers read the expanded playlist.
        currentPlaylist = newPlaylist;
        announcementIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(announcementIntent);
        // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to SAVING and
        // then SAVED or ERROR_SAVING.
        if (saveAfter) {
          savePlaylist(newPlaylist, filename);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, plId);
        return;
      }
    }
    else if (ACTION_SAVE.equals(action)) {
      
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand()
    }
  }
  
  /** Handle cancellation requests as soon as they arrive,
    * before they are queued behind the running work.
    */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker, which is
        // why these fields are volatile. cancelled stays set for the rest of this instance.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where
    // it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
