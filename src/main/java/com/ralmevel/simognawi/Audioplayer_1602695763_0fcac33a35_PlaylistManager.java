/*
 * Runs playlist loading, expansion and saving one request at a time on the service's worker
 * thread. It keeps the result in a static current playlist: a load stores it, an expand reads it
 * and replaces it, and a save writes it to a file. Each status change is written to
 * SharedPreferences, so other components can check progress through the static query helpers
 * without binding to the service. Each outcome is sent as a local broadcast. A cancel request is
 * handled in onStartCommand on the main thread, where it sets flags and cancels the live file or
 * expander that the worker checks.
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

public class Audioplayer_1602695763_0fcac33a35_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus keeps it in step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX =
			"com.ralmevel.simognawi.Audioplayer_1602695763_0fcac33a35.PlaylistManager.";
	private static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String
			ACTION_LOAD =
					ACTION_PREFIX + "action.LOAD",
			ACTION_EXPAND =
					ACTION_PREFIX + "action.EXPAND",
			ACTION_SAVE = 
					ACTION_PREFIX + "action.SAVE",
			ACTION_CANCEL =
					ACTION_PREFIX + "action.CANCEL";
	public static final String
			EXTRA_FILENAME =
					"com.ralmevel.simognawi.PlaylistManager.extra.FILENAME",
			EXTRA_STATUS =
					"com.ralmevel.simognawi.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID =
					"com.ralmevel.simognawi.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID =
					"com.ralmevel.simognawi.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = 
					"com.ralmevel.simognawi.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					"com.ralmevel.simognawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID =
					"com.ralmevel.simognawi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = 
					"com.ralmevel.simognawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS =
					"com.ralmevel.simognawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String
			BROADCAST_PLAYLIST_LOADED =
					BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED =
					BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED =
					BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED =
					BROADCAST_PREFIX + "PLAYLIST_SAVED",
	        BROADCAST_ERROR =
					BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so it outlives each service instance, which stops once its queue is empty; a later
	 * expand or save works on whatever the last load or expand left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the object
	 * the worker is currently using in order to cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1602695763_0fcac33a35_PlaylistManager() {
		super("Audioplayer_1602695763_0fcac33a35_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would default to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1602695763_0fcac33a35_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}
	
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing; each of
	 * these cases except cancellation sets a status that the caller later broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		playlistFile = new Playlist.PlaylistFile();
		
		Playlist playlist = null;
		long now;
		
		try {
			
			// The time is taken before opening, so the age is measured from when the request
			// started rather than after the file I/O.
			now = System.currentTimeMillis();
			playlistFile.open(this, filename);
			
			// A failed open reports ERROR_LOADING; the caller tells a cancelled load apart by
			// checking playlistFile again.
			if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) return null;
			
			// For example, now=90,000,000 and timestamp=10,000,000 gives age 80,000,000, which is
			// within the default 86,400,000, so the file is read. A timestamp in the future makes
			// age negative and is treated as stale.
			long age = (now - playlistFile.timestamp);
			
			/*
			Return null if the file is older than maxAge.
			Note: if maxAge is zero or negative, this check is ignored.
			*/
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistFile.read(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			
		} 
		catch (FileNotFoundException e) {
			// This handler must stay ahead of the IOException handler, because
			// FileNotFoundException is a subclass of IOException and would otherwise be reported
			// as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
        return playlist;
        
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences sp =
    			cw.getSharedPreferences("com.ralmevel.simognawi.Audioplayer_1602695763_0fcac33a35.PlaylistManager",
    					Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
			        sp.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}
	
	public static String getActionPrefix() {

		return ACTION_PREFIX;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}
	
	/**
	 * A null or empty filename reports ERROR_SAVING and broadcasts an error without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing playlistFile lets a cancel request or onDestroy reach the write that is in
		// progress.
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		try {
			
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			
		}
		catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		
	}
	
	/**
	 * Every status change passes through here so the field and the persisted preference never
	 * disagree.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		putStatusPref("STATUS", status);
		
	}
	
	private void broadcastSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		
    	SharedPreferences sp =
    			getSharedPreferences("com.ralmevel.simognawi.Audioplayer_1602695763_0fcac33a35.PlaylistManager",
    					Context.MODE_PRIVATE);
    	
    	if (sp == null) return;
    	
    	SharedPreferences.Editor spe = sp.edit();
    	
    	if (spe == null) return;
    	
    	spe.putString(key, status.name());
    	// commit writes synchronously, so once setStatus returns, readStatus in another component
    	// already sees the new value.
    	spe.commit();
    	
    }
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set just before, which tells the receiver the
		// failure reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	static boolean isExpanding(ContextWrapper cw) {
		
		return readStatus(cw) == PlaylistStatus.EXPANDING;
		
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = readStatus(cw);
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		
		PlaylistStatus status = readStatus(cw);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
		
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast path can rely on this being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
    	// A running load, or a save whose status has already moved off SAVING, is marked
    	// cancelled; a save still reported as SAVING is left to finish.
    	if (status != PlaylistStatus.SAVING
    			&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
    		playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}
    	
    	if (playlistExpander != null 
    			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
    	if (intent == null) return;
    	
    	final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// Persisted before any work so isLoadingOrExpanding returns true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			/*
			getStringExtra() will be null if the intent
			does not have the EXTRA_FILENAME field set.
			*/
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			
			if (filename != null && 
					!"".equals(filename)) {
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				
				// Cancellation is checked first, so a load that was cancelled reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				}
				else if (playlist != null) {

					final Intent intentToBroadcast = new Intent();

					intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers that call getCurrentPlaylist get the new
					// playlist.
					setCurrentPlaylist(playlist);
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentToBroadcast);

				}
				else {

					final Intent intentToBroadcast = new Intent();

					intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
					intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentToBroadcast);

				}
				
			}
			else {
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			
			if (playlist != null)
			{
				
				final String playlistId = playlist.id;

				// All four resource ids are expected; each defaults to 0 when its extra is absent.
				final int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the follow-up save even when the flag is set.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				} else if (playlist != null) {
					
					final Resources res = getResources();

					if (res != null) {

						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);

						if (playlistExpander != null) {
							
							String[]
									files = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descs = res.getStringArray(descriptionsResId),
									types = res.getStringArray(trackTypesResId);

							// These fields are not taken by the expander's constructor, so they
							// are copied over before expanding.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;

							expandedPlaylist = playlistExpander
									.expand(files, titles, descs, types)
									.build();
							
						}

					}
					
				}
				
				// A cancel during expansion wins over any result that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				}
				else if (expandedPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent intentToBroadcast = new Intent();

					intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before broadcasting, so receivers and any later save see the
					// expanded playlist.
					setCurrentPlaylist(expandedPlaylist);
					intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);

					broadcastManager.sendBroadcast(intentToBroadcast);
					
					if (saveAfterExpanding)
					/*
					Will only execute for expanded playlists.
					*/
					{
						// Runs after the EXPANDED broadcast, so receivers get that before SAVED or
						// ERROR; the final status becomes SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
					
	
				} 
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
				}
					
			}
			else
			{
				
				// Nothing has been loaded or expanded yet, so there is no playlist or id to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
			}
		                
		}
		else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			final Playlist
					playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
			
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread while onHandleIntent may be busy with earlier work; a cancel
		// queued behind that work would arrive too late, so it acts here. The intent is still
		// passed on to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			// Stopping the service runs onDestroy, which also cancels any expander that is still
			// pending or running.
			stopSelf();
			
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}

}
