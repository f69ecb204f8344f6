/*
 * Runs the audio cache as an Android service: it holds the item map of the current cache file,
 * starts downloads, and hands loading, saving and per-file updates to helper services whose local
 * broadcasts it turns into AudioCache.broadcast.* events. Work comes in through the AudioCache
 * methods or action intents in onStartCommand, goes out as service intents, and comes back through
 * the four inner receivers, which update currentMap and the counters. The receivers and the
 * service share currentMap, currentFileName, loadingFile, pendingSaveFile, pendingDownloads and
 * activeDownloadCount, and a static registry maps cache file names to maps. onCreate must run
 * first, since it creates the broadcast manager, the notification channel and the receivers;
 * onDestroy unregisters them, saves unsaved changes and detaches the listeners.
 */
package com.ralmevel.simognawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Fixed capacity passed to every new AudioCacheMap built here: the field initializer, onCreate
	 * and switchCurrentFile.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Turns FileDownloader broadcasts into map state changes, notification updates and AudioCache
	 * broadcasts, but only for keys of the active cache file or keys already present in
	 * currentMap; other broadcasts pass through without effect.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Whether the broadcast belongs to the current cache file
			String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME");
			// A missing filename extra gives false, so such broadcasts are handled only when the
			// key is already in currentMap.
			boolean activeRoom = filename != null && filename.equals(currentFileName);

			if("com.ralmevel.simognawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
				// An empty or missing key is ignored, as is a key that belongs to neither the
				// active file nor the current map.
				if(from != null && from.length() > 0 && (activeRoom || currentMap.contains(from))) {
					String to = intent.getStringExtra("com.ralmevel.simognawi.extra.TO_PATH");
					// Notify the downloading state
					currentMap.setState(from, CacheItem.State.DOWNLOADING);
					// Recording the key as pending is what lets the later DOWNLOADED, CANCELLED or
					// ERROR broadcast treat it as this service's download even when the file names
					// no longer match.
					addPendingDownload(from);
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
					broadcast.putExtra("com.ralmevel.simognawi.extra.TO_PATH", to);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

			// DOWNLOADED does two independent things: it updates the current map when the key
			// belongs here, and it forwards the result to the updater when the broadcast names
			// another cache file. Both can happen for the same broadcast.
			if("com.ralmevel.simognawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");

				if(from != null && from.length() > 0) {
					if(activeRoom || currentMap.contains(from)) {
						String to = intent.getStringExtra("com.ralmevel.simognawi.extra.TO_PATH");
						
						// The flag is set before the state, so listeners that react to DOWNLOADED
						// already see the item flagged.
						currentMap.setFlag(from, true);
						currentMap.setState(from, CacheItem.State.DOWNLOADED);
						
				    	if(intent.getBooleanExtra("com.ralmevel.simognawi.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent
									   = intent.getParcelableExtra("com.ralmevel.simognawi.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is swallowed, so a stale autoplay
									// target never stops the bookkeeping below.
									autoplayIntent.send();
								} catch(PendingIntent.CanceledException e) {
								}
							}
				    	}

						// Must be computed before the key is removed, because removing it makes
						// isPendingDownload return false.
						boolean ownDownload = activeRoom || isPendingDownload(from);
						// The set is dropped to null once empty, which isPendingDownload treats as
						// "nothing pending".
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded(from, to);

						// Each started download raised activeDownloadCount by one in
						// showForegroundNotification. With two downloads running the count is 2;
						// the first DOWNLOADED brings it to 1 and the notification stays; the
						// second brings it to 0, which saves the map and leaves the foreground.
						if(ownDownload) {
							activeDownloadCount--;
							// Leave the foreground when no downloads are left
							if(activeDownloadCount <= 0) {
								// Clamped to 0 so broadcasts that were never counted cannot drive
								// the count negative.
								activeDownloadCount = 0;
								saveIfChanged();
		
								stopForeground(true);            // Also remove the notification
							}
						}
					}

					// For a broadcast that names another cache file, the map of that file is not
					// in memory here, so the updater service is asked to mark the entry there. Its
					// answer comes back through AudioCacheUpdaterReceiver.
					if(!activeRoom) {
						String to = intent.getStringExtra("com.ralmevel.simognawi.extra.TO_PATH");
						if(filename != null && filename.length() > 0 && from != null && from.length() > 0 && to != null && to.length() > 0) {
							// Mark as downloaded in the cache file it belongs to
							Intent saveIntent = new Intent("com.ralmevel.simognawi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT along, and
							// the updater receiver acts on them once the entry is saved.
							saveIntent.putExtras(intent.getExtras());    // Forward to allow for autoplay
							saveIntent.putExtra("com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME", filename);
							saveIntent.putExtra("com.ralmevel.simognawi.extra.KEY", from);
							saveIntent.putExtra("com.ralmevel.simognawi.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
				return;
			}

			// PROGRESS updates the foreground notification only; it does not change the map state.
			if("com.ralmevel.simognawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
				if(from != null && from.length() > 0 && (activeRoom || currentMap.contains(from))) {
					long progressBytes = intent.getLongExtra("com.ralmevel.simognawi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ralmevel.simognawi.extra.TOTAL_BYTES", 0);
    				
    				String filepath = intent.getStringExtra("com.ralmevel.simognawi.extra.TO_PATH");
    				String name = "";
					if(filepath != null) {
		    			// The display name is the text after the last '/' or, failing that, after
		    			// the last '\'. For example "/cache/a.mp3" gives "a.mp3" and "a.mp3" stays
		    			// as it is; a missing path leaves the name empty.
		    			int slashIndex = filepath.lastIndexOf('/');
		    			if(slashIndex < 0)
		    				slashIndex = filepath.lastIndexOf('\\');
		    			if(slashIndex >= 0)
		    				name = filepath.substring(slashIndex + 1);
						else
	    					name = filepath;
					}
					
		    		// The byte counts are cast to int for setProgress, and missing extras default
		    		// to 0.
		    		Notification notification = getNotificationBuilder()
		    				.setContentText(name)
		    				.setProgress((int)totalBytes, (int)progressBytes, false)
		    				.build();
					// The same notification id as startForeground, so this replaces the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			// A cancelled download only changes the map state. The count and the pending set
			// change only for this service's own downloads, and no AudioCache broadcast is sent.
			if("com.ralmevel.simognawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
				if(from != null && from.length() > 0 && (activeRoom || currentMap.contains(from))) {
					currentMap.setState(from, CacheItem.State.CANCELLED);

					// Here pending removal happens only inside the own-download branch, unlike the
					// DOWNLOADED and ERROR branches, which remove the key either way.
					boolean ownDownload = activeRoom || isPendingDownload(from);
					if(ownDownload) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(from);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloadCount--;
						// Leave the foreground when no downloads are left
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);            // Also remove the notification
						}
					}
				}
				return;
			}

			// On failure the user-readable message, if any, is relayed with the key; otherwise a
			// generic error is sent with an empty FILE extra.
			if("com.ralmevel.simognawi.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
				if(from != null && from.length() > 0 && (activeRoom || currentMap.contains(from))) {
					currentMap.setState(from, CacheItem.State.ERROR);

					// Forward the user-readable errormessage too
					String errorMessage = intent.getStringExtra("com.ralmevel.simognawi.extra.ERROR_MESSAGE");
		    		if(errorMessage != null && errorMessage.length() > 0) {
		    			Intent broadcast = new Intent();
		    			broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.ERROR");
		    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcast.putExtra("com.ralmevel.simognawi.extra.ERROR_MESSAGE", errorMessage);
		    			broadcast.putExtra("com.ralmevel.simognawi.extra.FILE", from);
		    			broadcastManager.sendBroadcast(broadcast);
		    		}
					else
						broadcastError();

					// Same bookkeeping as for DOWNLOADED: compute ownership before removing the
					// key, then count down and leave the foreground at zero.
					boolean ownDownload = activeRoom || isPendingDownload(from);
					if(pendingDownloads != null) {
						pendingDownloads.remove(from);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					if(ownDownload) {
						activeDownloadCount--;
						// Leave the foreground when no downloads are left
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);            // Also remove the notification
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the answers of the updater service started from the DOWNLOADED branch for downloads
	 * that belong to another cache file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {			
				String key = intent.getStringExtra("com.ralmevel.simognawi.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ralmevel.simognawi.extra.PATH");
					
			    	// Autoplay fires here rather than in FileDownloaderReceiver, because the item
			    	// only counts as downloaded once its cache file has been updated.
			    	if(intent.getBooleanExtra("com.ralmevel.simognawi.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent
								   = intent.getParcelableExtra("com.ralmevel.simognawi.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {
							}
						}
			    	}
					// DOWNLOADED is broadcast in both branches; only a key still pending here also
					// counts down the active downloads.
					if(isPendingDownload(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						activeDownloadCount--;
						// Leave the foreground when no downloads are left
						if(activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);            // Also remove the notification
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// Cancelled and failed updates send no AudioCache broadcast; they only release a
			// pending download and its count.
			if("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.simognawi.extra.KEY");
				if(key != null && key.length() > 0 && isPendingDownload(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloadCount--;
					// Leave the foreground when no downloads are left
					if(activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);            // Also remove the notification
					}
				}
				return;
			}

			if("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ralmevel.simognawi.extra.KEY");
				if(key != null && key.length() > 0 && isPendingDownload(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloadCount--;
					// Leave the foreground when no downloads are left
					if(activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);            // Also remove the notification
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Normal loads finish a switch to the current file, and
	 * MERGE_AND_DELETE loads, started by preloadFile, fold a preloaded file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.ralmevel.simognawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				if(from != null && from.length() > 0) {
					// The merge path needs the loaded map to already sit in the registry under the
					// preloaded name; if it does not, or the name is the current file, nothing is
					// merged and nothing is broadcast.
					if(intent.getBooleanExtra("com.ralmevel.simognawi.extra.MERGE_AND_DELETE", false)) {
						boolean merged = false;
						// Merge the current map into the loaded one, make it current and delete the preloaded file
						if(!from.equals(currentFileName)) {
							AudioCacheMap loadedCacheMap = getCacheMap(from);
							if(loadedCacheMap != null) {
								// The listeners are moved onto the loaded map before it becomes
								// current, so its later changes still mark unsaved changes and
								// reach clients.
								loadedCacheMap.mapListener = mapListener;
								loadedCacheMap.itemListener = itemListener;
								// Avoid merging a map into itself
								if(loadedCacheMap != currentMap && currentMap != null)
									loadedCacheMap.merge(currentMap);
								currentMap = loadedCacheMap;
								// The merged map is registered under the current file name, not
								// under the preloaded one, so the next save writes it to the
								// current file.
								registerCacheMap(currentFileName, currentMap);
								
								// Remove the preloaded file asynchronously
								File file = getFileStreamPath(from);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final String path = file.getAbsolutePath();
								if(file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
										// The result is ignored
										@Override
										public void onResult(boolean success) {
										}
									});
									deleteTask.execute(path);
								}
								// Marking the name as not found keeps preloadFile from loading the
								// same file again.
								markFileNotFound(AudioCacheService.this, from);
								
								merged = true;

								// Remove the loaded map from the registry
								if(cacheMapRegistry != null)
									cacheMapRegistry.remove(from);
							}
						}
						
						if(merged) {
							// Raising lastChangeMillis makes hasUnsavedChanges true, so the next
							// saveIfChanged writes the merged map.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(from);
						}
						return;
					}
					
					// A normal load is only acted on for the current file. switchCurrentFile now
					// finds the map that was registered when loading began, which is already
					// currentMap, so no self-merge happens. Its fallback call to loadFile is
					// blocked by loadingFile, which is only cleared afterwards.
					if(from.equals(currentFileName)) {
						switchCurrentFile(from, true);
						if(from.equals(queuedFileName))
							queuedFileName = "";

						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(from);
	
						loadingFile = "";
					}
				}
				return;
			}

			if("com.ralmevel.simognawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				// Loader results for any file other than the one in flight are dropped.
				if(from != null && from.equals(loadingFile)) {
					broadcastCancelled(from);

					loadingFile = "";
				}
				return;
			}

			if("com.ralmevel.simognawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				// A preloaded file that is missing is only marked, so preloadFile skips it later;
				// clients hear nothing.
				if(intent.getBooleanExtra("com.ralmevel.simognawi.extra.MERGE_AND_DELETE", false)) {
					markFileNotFound(AudioCacheService.this, from);
					return;
				}
				
				if(from != null && from.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
				return;
			}

			if("com.ralmevel.simognawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				// Errors while preloading for a merge are ignored
				if(intent.getBooleanExtra("com.ralmevel.simognawi.extra.MERGE_AND_DELETE", false))
					return;
				
				if(from != null && from.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for pendingSaveFile. Saved, cancelled and failed saves all
	 * clear pendingSaveFile and then start any queued load, so one save at a time runs before the
	 * next queued file is loaded.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent ) {
			String action = intent.getAction();

			if("com.ralmevel.simognawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				if(from != null && from.equals(pendingSaveFile)) {
					// Stamping the save time makes hasUnsavedChanges false until the next item
					// change.
					lastSavedMillis = System.currentTimeMillis();
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralmevel.simognawi.extra.FILENAME", from);
					broadcastManager.sendBroadcast(broadcast);

					pendingSaveFile = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						// loadFile already clears the queue when it starts that name; clearing it
						// here also covers a name that loadFile refused because it is already
						// loading.
						queuedFileName = "";
					}
				}
				return;
			}
				
			if("com.ralmevel.simognawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				if(from != null && from.equals(pendingSaveFile)) {
					broadcastCancelled(from);

					pendingSaveFile = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			
			if("com.ralmevel.simognawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
				if(from != null && from.equals(pendingSaveFile)) {
					broadcastError();
					
					pendingSaveFile = "";

					if(queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
        // Binding hands out the service object itself through ServiceBinder, so bound clients call
        // the AudioCache methods directly.
        return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Allow rebinding, so true
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// NetworkUtil answers from this context's ConnectivityManager
		NetworkUtil.context = getApplicationContext();

		// Notification channels exist only from Android O; the id "audio_cache" must match the one
		// given to the builder in getNotificationBuilder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// The low importance and the disabled lights, vibration and badge keep the download
			// notification quiet.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Make sure the current map is not null
		if(currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		currentMap.itemListener = itemListener;

		// Create the broadcast receivers and register them with their filters
		if(downloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ralmevel.simognawi.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.ralmevel.simognawi.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.ralmevel.simognawi.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("com.ralmevel.simognawi.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.ralmevel.simognawi.FileDownloader.broadcast.ERROR");

	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}		
		if(saverReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ralmevel.simognawi.AudioCacheSaver.broadcast.SAVED");
	        filter.addAction("com.ralmevel.simognawi.AudioCacheSaver.broadcast.CANCELLED");
	        filter.addAction("com.ralmevel.simognawi.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// pendingSaveFile and loadingFile start null, so they are set to empty here, alongside
			// their receivers.
			pendingSaveFile = "";
		}		
		if(loaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.ralmevel.simognawi.AudioCacheLoader.broadcast.LOADED");
	        filter.addAction("com.ralmevel.simognawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        filter.addAction("com.ralmevel.simognawi.AudioCacheLoader.broadcast.CANCELLED");
	        filter.addAction("com.ralmevel.simognawi.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}		
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ralmevel.simognawi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The START and SET_ITEM actions only start the service; every other known action maps to
		// one AudioCache method.
		final String action = intent.getAction();

		if(action.equals("com.ralmevel.simognawi.AudioCache.action.START")) {
		}
		else if(action.equals("com.ralmevel.simognawi.AudioCache.action.SAVE_CACHE")) {
	        String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
	        // Without a filename extra the save and load actions fall back to the current cache
	        // file; if that is empty too, the call does nothing.
	        if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
	        	filename = currentFileName;
	        
	        boolean onlyIfChanged = intent.getBooleanExtra("com.ralmevel.simognawi.extra.ONLY_IF_CHANGED", false);
	        
			// With ONLY_IF_CHANGED the save is skipped unless an item changed after the last
			// completed save.
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if(action.equals("com.ralmevel.simognawi.AudioCache.action.LOAD_CACHE")) {
	        String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FILENAME");
	        if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
	        	filename = currentFileName;
	        loadFile(filename);
		}
		else if(action.equals("com.ralmevel.simognawi.AudioCache.action.SET_ITEM")) {
		}
		else if(action.equals("com.ralmevel.simognawi.AudioCache.action.DOWNLOAD")) {
	        String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
	        boolean overwrite = intent.getBooleanExtra("com.ralmevel.simognawi.extra.OVERWRITE", false);
	        boolean autoplay = intent.getBooleanExtra("com.ralmevel.simognawi.extra.AUTOPLAY", false);
	        PendingIntent autoplayIntent
					   = intent.getParcelableExtra("com.ralmevel.simognawi.extra.AUTOPLAY_INTENT");
			// Autoplay extras are passed on unchanged to startDownload, which hands them to
			// FileDownloader.
			startDownload(filename, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.ralmevel.simognawi.AudioCache.action.DELETE")) {
	        String filename = intent.getStringExtra("com.ralmevel.simognawi.extra.FROM_URI");
			deleteCachedFile(filename);
		}

		// Not restarted by the system after being killed
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so no saver result is handled
		// after this point. Clearing pendingSaveFile also lets saveIfChanged start a save even
		// when a save of the same file was still pending.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			pendingSaveFile = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the cache map if it has changed
		saveIfChanged();

		// Prevent leak
		if(currentMap != null) {
			// The map may stay in the static registry after the service is gone, so its listeners,
			// which reference this service, are cleared.
			currentMap.itemListener = null;
			currentMap.mapListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override
	public boolean isCached(String from) {
		// With no current map every item counts as not cached.
		if (currentMap != null)
			return currentMap.isCached(from);
		return false;
	}

	@Override
	public boolean deleteCachedFile(final String from) {
		// Returns true whenever the item is cached, before the file is actually deleted; the
		// outcome is reported later as DELETED or as an ERROR with a message. Returns false for an
		// empty key or an uncached item.
		if(currentMap != null && from != null && from.length() > 0 && currentMap.isCached(from)) {
			final String path = currentMap.getFilePath(from);
			
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Listener() {
						@Override
						public void onResult(boolean success) {
							if(success) {
								// The listener runs after the background delete and resets the
								// item to not-flagged and READY only on success.
								currentMap.setFlag(from, false);
								currentMap.setState(from, CacheItem.State.READY);

								broadcastDeleted(from, path);
							}
							else
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleteTask.execute(path);
				}
				else {
					// A cached item whose file is already gone is reset the same way, but without
					// a DELETED broadcast.
					currentMap.setFlag(from, false);
					currentMap.setState(from, CacheItem.State.READY);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void switchFile(String filename) {
		if(filename.length() > 0) {
			if(currentMap != null) {
				// Switching to the file that is currently cached
				if(filename.equals(currentFileName))
					return;

				// No current file yet, so merge the current map into the new one
				if(currentFileName == null || currentFileName.length() <= 0) {
					switchCurrentFile(filename, true);
					return;
				}
	
				// First save the currently active file
				registerCacheMap(currentFileName, currentMap);
				saveCache(currentFileName);
			}

			switchCurrentFile(filename, false);				
		}
	}

	/**
	 * Writes the marker "notfound_<name>" that preloadFile reads; apply() writes it in the
	 * background.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
	        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
	        if(settings != null) {
	        	SharedPreferences.Editor editor = settings.edit();
	        	if(editor != null) {
	        		editor.putBoolean("notfound_" + filename, true);
	        		editor.apply();
	        	}
	        }
		}
	}

	/**
	 * A null key or a null set both count as not pending.
	 */
	boolean isPendingDownload(String key) {
 		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void addPendingDownload(String key) {
		// The set is created lazily and set back to null by the receivers once empty.
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	private void notifyAlreadyInCache(String from, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
		broadcast.putExtra("com.ralmevel.simognawi.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Every call raises activeDownloadCount by one, and each increment is matched by one decrement
	 * in a receiver when that download ends.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is kept and reused, so text or progress set by a PROGRESS broadcast stays on
		// it until overwritten.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private boolean hasUnsavedChanges() {
		// Both times start at 0, so there is nothing to save until an item state changes. For
		// example a change at 1000 ms after a save at 900 ms counts as unsaved; a save at 1100 ms
		// clears it.
		return(lastChangeMillis > lastSavedMillis);
	}

	public static void registerCacheMap(String filename, AudioCacheMap map) {
		// An empty or null name is ignored; a null map removes the name from the registry instead
		// of storing null.
		if(filename != null && filename.length() > 0) {
			if(cacheMapRegistry == null)
				cacheMapRegistry = new ConcurrentHashMap<>();
			if(map != null)
				cacheMapRegistry.put(filename, map);
			else
				cacheMapRegistry.remove(filename);
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for an empty name or before anything has been registered.
		if(filename != null && filename.length() > 0) {
			if(cacheMapRegistry != null)
				return cacheMapRegistry.get(filename);
		}
		return null;
	}

	/**
	 * A map already in the registry is adopted directly, after the current map is merged into it
	 * when merge is true. Otherwise a fresh empty map becomes current at once and the file is
	 * loaded into it in the background, with LOADED arriving later in AudioCacheLoaderReceiver.
	 */
	private void switchCurrentFile(String filename, boolean merge) {
		AudioCacheMap loadedCacheMap = getCacheMap(filename);
		if(loadedCacheMap == null) {
			// No cacheMap in memory, so we create a new one and load it from file
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentMap.itemListener = itemListener;
			registerCacheMap(filename, currentMap);
			loadFile(filename);
		}
		else {
			loadedCacheMap.mapListener = mapListener;
			loadedCacheMap.itemListener = itemListener;
			// Avoid merging a map into itself
			if(merge && currentMap != null && loadedCacheMap != currentMap)
				loadedCacheMap.merge(currentMap);
			currentMap = loadedCacheMap;
		}
		
		// The name is updated in both branches, so broadcasts for this file count as the active
		// file from now on.
		currentFileName = filename;
	}

	void loadFile(String from) {
		// A name that is already loading is not sent again; the loader receivers clear loadingFile
		// when the load ends.
		if(from != null && from.length() > 0 && !from.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralmevel.simognawi.extra.FILENAME", from);

			// Remember the file being loaded to filter out broadcasts for other files
			loadingFile = from;

			startService(intent);
			
			if(from.equals(queuedFileName))
				queuedFileName = "";
		}			
	}

	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			// Saves under currentFileName; with an empty name startSaver does nothing.
			startSaver(currentFileName, currentMap);
		}
	}

	private void saveCache(String from) {
		startSaver(from, currentMap);
	}

	/**
	 * The map goes into the registry under the file name and only the name travels in the intent.
	 * The file name is recorded as pendingSaveFile, so a second save of the same file is skipped
	 * until the saver answers.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if(filename != null && filename.length() > 0 && map != null) {
			// Not already saving the same file
			if(!filename.equals(pendingSaveFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);

				registerCacheMap(filename, map);

				intent.putExtra("com.ralmevel.simognawi.extra.FILENAME", filename);
				pendingSaveFile = filename;
	
			    ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	// Broadcasters, accessible from the inner receiver classes
	void broadcastLoaded(String from) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FILENAME", from);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastCancelled(String from) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FILENAME", from);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastDownloaded(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
		broadcast.putExtra("com.ralmevel.simognawi.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastDeleted(String from, String to) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
		broadcast.putExtra("com.ralmevel.simognawi.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastErrorMessage(String from, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralmevel.simognawi.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.ralmevel.simognawi.extra.FILE", from);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra marks an error that is not tied to any one item.
		broadcast.putExtra("com.ralmevel.simognawi.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void setItemFlag(String key, boolean flag) {
		if(currentMap != null)
			currentMap.setFlag(key, flag);
	}

	@Override
	public CacheItem getItem(String key) {
		// Without a current map this returns CacheItem.empty() instead of null.
		if(currentMap != null)
			return currentMap.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key) {
		if(currentMap != null)
			return currentMap.contains(key);
		return false;
	}

	@Override
	public void setItemState(String key, CacheItem.State state) {
		if(currentMap != null)
			currentMap.setState(key, state);
	}

	@Override
	public void setItemProgress(String key, int progress) {
		if(currentMap != null)
			currentMap.setProgress(key, progress);
	}

	@Override
	public void setItemProgressState(String key, int progress, CacheItem.State state) {
		if(currentMap != null)
			currentMap.setProgressState(key, progress, state);
	}

	@Override
	public void preloadFile(String key) {
		if(key.length() > 0) {
			// Filter to avoid preloading files that are previously marked as not found
			boolean notFound = false;
	        SharedPreferences settings = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
	        if(settings != null)
	        	notFound = settings.getBoolean("notfound_" + key, false);
            if(!notFound && !key.equals(currentFileName)) {
    			Intent intent = new Intent(this, AudioCacheLoader.class);
    			intent.putExtra("com.ralmevel.simognawi.extra.FILENAME", key);
    			intent.putExtra("com.ralmevel.simognawi.extra.MERGE_AND_DELETE", true);
    			startService(intent);
			}
		}
	}

	@Override
	public boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key that is already pending returns true without starting a second download; this
		// check comes before the null checks because isPendingDownload accepts null.
		if(isPendingDownload(from))
			return true;

		if(currentMap == null
				|| from == null || from.length() == 0)
			return false;

		// Unless overwriting, a cached item whose file still exists is only set to READY and
		// announced as ALREADY_IN_CACHE. If the file is gone, the item is downloaded again.
		if(!overwrite && currentMap.isCached(from)) {
			String filepath = currentMap.getFilePath(from);

			// Already downloaded, so only update the state
			if(new File(filepath).exists()) {
				currentMap.setState(from, CacheItem.State.READY);

				notifyAlreadyInCache(from, filepath);
				return true;
			}
		}

		// Without a network nothing is queued and false is returned, so the item keeps its earlier
		// state.
		if(NetworkUtil.isAvailable()) {
			currentMap.setState(from, CacheItem.State.QUEUED);

			// Make sure the cache directory exists
			new File(currentMap.getDirectory()).mkdirs();
			// The temp path is stored in the map before the download starts; the intent carries
			// the final file path as TO_PATH.
			String tempFilePath = currentMap.createTempPath(from);
			currentMap.setTempPath(from, tempFilePath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
			intent.putExtra("com.ralmevel.simognawi.extra.TO_PATH", currentMap.getFilePath(from));
			intent.putExtra("com.ralmevel.simognawi.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.ralmevel.simognawi.extra.AUTOPLAY", autoplay);
			// The receivers compare this name with currentFileName to decide whether the results
			// belong to the active file.
			intent.putExtra("com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.ralmevel.simognawi.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null)
				intent.putExtra("com.ralmevel.simognawi.extra.AUTOPLAY_INTENT", autoplayIntent);
			intent.putExtra("com.ralmevel.simognawi.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");             // Different for html which we can not accept
			intent.putStringArrayListExtra("com.ralmevel.simognawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
			// The service enters the foreground before the downloader is started; the count goes
			// up here and down in the receivers.
			showForegroundNotification(notification);
			startService(intent);

			// The key is added to pending only after the downloader has been started, and the
			// DOWNLOADING broadcast adds it again harmlessly.
			addPendingDownload(from);
			return true;
		}
		return false;
	}

	@Override
	public void cancelDownload(String from) {
		if(currentMap != null && from != null && from.length() > 0) {
			CacheItem.State state = currentMap.getState(from);
			// Only queued or downloading items are cancelled; the outcome comes back as a
			// CANCELLED broadcast to FileDownloaderReceiver.
			if(state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				Intent intent = new Intent("com.ralmevel.simognawi.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralmevel.simognawi.extra.FROM_URI", from);
				intent.putExtra("com.ralmevel.simognawi.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ralmevel.simognawi.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public boolean download(String from) {
		// Same as startDownload without overwrite or autoplay.
		return startDownload(from, false, false, null);
	}

	@Override
	public String getCacheDirectory() {
		if(currentMap != null)
			return currentMap.getDirectory();
		return "";
	}

	@Override
	public String getTempPath(String path) {
		if(currentMap != null)
			return currentMap.getTempPath(path);
		return "";
	}

	@Override
	public String getFilePath(String path) {
		if(currentMap != null)
			return currentMap.getFilePath(path);
		return "";
	}

	/**
	 * Package-visible so the inner receiver classes can send broadcasts through it.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// Name of the file being loaded; loader broadcasts for other files are ignored
	private String loadingFile;

	/**
	 * Name of the file the saver is writing, or empty when no save is running; created as empty in
	 * onCreate.
	 */
	private String pendingSaveFile;

	/**
	 * Name of a file to load once the running save ends; the saver receiver loads it and clears
	 * it.
	 */
	private String queuedFileName = "";

	// Name of the current cache file
	private String currentFileName = "";

	/**
	 * Keys of downloads this service started or saw start; null when empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads keeping the service in the foreground; it never goes below 0 because the
	 * receivers clamp it.
	 */
	private int activeDownloadCount;

	/**
	 * Time of the last item state change; together with lastSavedMillis it decides
	 * hasUnsavedChanges.
	 */
	private long lastChangeMillis;
	private long lastSavedMillis;

	private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so the registered maps are shared by name and outlive a single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;

	/**
	 * Reports file deletions made by the map itself as DELETED broadcasts or as ERROR broadcasts
	 * with a message.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public void onFileDeleted(String from, String path, boolean deleted) {
			if(deleted)
				broadcastDeleted(from, path);
			else
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
		}
	};

	// Cache map of the current file
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	private ItemListener statusListener;
	/**
	 * Each state change of any item in the current map marks the map unsaved and is broadcast as
	 * STATUS_CHANGE with the state name and the key.
	 */
	private ItemListener itemListener = new AudioCache.ItemListener() {
		@Override
		public void onItemStateChanged(String key, CacheItem.State state) {
			lastChangeMillis = System.currentTimeMillis();

			// Pass to the interested activity, if any
			Intent broadcast = new Intent();
			broadcast.setAction("com.ralmevel.simognawi.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.ralmevel.simognawi.extra.STATUS", state.name());
			broadcast.putExtra("com.ralmevel.simognawi.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);

			if(statusListener != null)
				statusListener.onItemStateChanged(key, state);
		}
	};

}
