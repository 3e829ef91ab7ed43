/*
 * Tracks downloaded copies of audio files, keyed by source URI, in an AudioCacheMap tied to the
 * current cache file name, and keeps that map loaded, saved and up to date. Requests arrive as
 * start intents or as direct calls through the binder. Work is handed to separate downloader,
 * saver, loader and updater services, whose results come back as local broadcasts. Inner receivers
 * turn those results into status changes, counters and outgoing broadcasts. startDownload raises
 * activeDownloads and enters the foreground, and each finished, cancelled or failed download
 * lowers the count, with zero triggering a save if anything changed and leaving the foreground. A
 * static registry of maps by file name is written before a save starts and is read back when a
 * load completes. Status changes stamp lastChangedTime, which is compared with lastSavedTime to
 * decide whether a save is needed.
 */
package com.mivorio.dev793883.app897880;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Actions this service broadcasts on the local broadcast manager. Listeners elsewhere in the
     * app must match these exact strings, and every one is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev793883.app897880.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev793883.app897880.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev793883.app897880.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev793883.app897880.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev793883.app897880.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev793883.app897880.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev793883.app897880.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev793883.app897880.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev793883.app897880.AudioCache.broadcast.CANCELLED";
    /**
     * Actions that onStartCommand dispatches on, plus the extras it reads from those intents.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev793883.app897880.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev793883.app897880.AudioCache.action.DELETE";
    private static final String ACTION_START = "com.mivorio.dev793883.app897880.AudioCache.action.START";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev793883.app897880.extra.OVERWRITE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev793883.app897880.AudioCache.action.SAVE_CACHE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev793883.app897880.extra.ONLY_IF_CHANGED";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev793883.app897880.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev793883.app897880.AudioCache.action.SET_ITEM";
    private static final String EXTRA_STATUS = "com.mivorio.dev793883.app897880.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev793883.app897880.extra.FILE";
    /**
     * Static so it outlives any one service instance. It stays null until the first
     * registerCacheMap with a non-empty name, and getCacheMap returns null until then.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. Every removal sets
     * the field back to null once the set is empty, and isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads begun by startDownload and not yet finished. Each decrement clamps it at
     * zero, and reaching zero ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Name of the file whose save is in flight, or "" when none is running. startSaver refuses to
     * start a second save for the same name, and the saver receiver accepts only results for this
     * name.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight. onCreate sets it to "". loadCache skips a repeat
     * request for this name, and the loader receiver clears it when the load ends.
     */
    String loadingFilename;
    /**
     * File name to load once the running save ends. Each saver outcome loads it and then clears it
     * back to "".
     */
    private String queuedLoadFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Receives each status change after statusCallback has broadcast it, when non-null.
     */
    private StatusListener statusListener;
    /**
     * Cache file whose map is held in cacheMap, or "" for none. Downloads carry it in their
     * requests so that downloader broadcasts can be matched to the map that started them.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds of the last confirmed save and of the last status change. Example: a
     * change at 1000 and a save confirmed at 1500 mean nothing is pending; a further change at
     * 1600 makes isChangedSinceSave true again.
     */
    private long lastSavedTime;
    private long lastChangedTime;

    /**
     * Sent by the loader when the requested file does not exist. It is held in a constant because
     * both the intent filter and the receiver test it.
     */
    private static final String BROADCAST_FILE_NOT_FOUND ="com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * Shared by every map this service creates. It turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast that carries a message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success)
        {
            if(success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    
    /**
     * Field initializers run in textual order, so deleteListener is already set at this point but
     * statusCallback, declared further down, is still null. onCreate therefore attaches the status
     * listener later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Ignores a null or empty name. A non-null map replaces any earlier registration under that
     * name, and a null map removes the registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
    if(filename != null && filename.length() > 0)
    {
            // The registry is created lazily, on the first registration.
            if(cacheMaps == null)
            {
            cacheMaps = new ConcurrentHashMap<>();
            }

        if(cacheMaps != null)
        {
            if(cacheMap != null)
            {
            cacheMaps.put(filename, cacheMap);
            }
            else
            {
            cacheMaps.remove(filename);
            }
        }
    }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save confirmation
     * counts as saved.
     */
    private boolean isChangedSinceSave()
    {
    return lastChangedTime > lastSavedTime;
    }

    /**
     * Saves under currentFilename. When that name is "", startSaver does nothing, so a map that
     * was never attached to a file is not written.
     */
    private void saveIfChanged()
    {
        if(isChangedSinceSave())
        {
        startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records a per-file flag in this service's private preferences under the key "notfound_" plus
     * the file name. apply() writes it asynchronously, and a null or empty name is skipped.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Subject to every guard in startSaver: an empty name, a missing map, or a save already
     * running for the same name means no save starts.
     */
    final void saveCache(String filename)
    {
    startSaver(filename, cacheMap);
    }

    /**
     * Detaches the map of the current file and starts over with an empty one under no file name.
     * The registration stays, so a save just started for that file still finds its map. Does
     * nothing unless filename is the current file.
     */
    final void closeCache(String filename)
    {
    if(filename != null && filename.length() > 0 && filename.equals(currentFilename))
    {
        // The detached map must stop reporting into this service, or status changes to it would
        // still stamp lastChangedTime and be broadcast.
        cacheMap.statusListener = null;
        cacheMap.deleteCallback = null;
        cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusCallback;
        currentFilename = "";
    }
    }
    
    /**
     * The map is registered under the file name before the saver starts, so getCacheMap returns it
     * under that name. Only a repeat of the name already being saved is refused. Example: while A
     * is saving, a save of B sets savingFilename to B, so A's result no longer matches and is
     * ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
    if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
    {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", filename);
        savingFilename = filename;
        
        // ContextCompat picks startForegroundService on API 26 and above and plain startService
        // below.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
    }
    
    /**
     * Returns null for a null or empty name, before any registration has happened, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
    if(filename != null && filename.length() > 0 && cacheMaps != null)
    {
        return cacheMaps.get(filename);
    }
    else
    {
        return null;
    }
    }
    
    /**
     * The loader is started as an ordinary service. Recording loadingFilename before the start
     * lets the loader receiver match the result and blocks a duplicate request until that result
     * arrives.
     */
    final void loadCache(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

            // A direct load of the queued name fulfils the queue, so it is cleared and the file is
            // not loaded a second time after the next save.
            if(filename.equals(queuedLoadFilename))
            {
                queuedLoadFilename = "";
            }
        }
    }
    
    /**
     * Built once and reused, so each progress update only changes the text and the bar. It posts
     * to the "audio_cache" channel that onCreate creates on API 26 and above, and setOnlyAlertOnce
     * stops repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
    if(notificationBuilder == null)
    {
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
    
    /**
     * ArraySet keeps a URI once even if it is reported several times.
     */
    private void addPendingDownload(String fromUri)
    {
    if(pendingDownloads == null)
    {
        pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
    
    pendingDownloads.add(fromUri);
    }
    
    /**
     * False for a null URI and when no downloads are pending.
     */
    final boolean isDownloading(String fromUri)
    {
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
    
    final void broadcastCancelled(String filename)
    {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries an empty file and no message, for failures that have no single item to blame.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The message goes in ERROR_MESSAGE and the item in EXTRA_FILE, the same keys the status
     * broadcast uses for the file.
     */
    final void broadcastFileError(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev793883.app897880.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Records the change time, broadcasts the new status and forwards it to the listener
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheStatus status)
        {
            // Every status change counts as unsaved, which is what lets saveIfChanged and the
            // ONLY_IF_CHANGED save request find work to do.
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, not as an ordinal.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            localBroadcastManager.sendBroadcast(intent);

            if(statusListener != null)
            {
                statusListener.onStatusChanged(
                    file,
                    status
                );
            }
        }
    };
    
    /**
     * With merge false, the entries of the current map are dropped when switching to a map that is
     * already registered. When no map is registered, a fresh empty map replaces the current one
     * regardless of merge, and its content comes from the load started here.
     */
    final void switchCacheMap(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        
        if(map == null)
        {
            // no map registered yet: start an empty one and load the
            // saved cache
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, cacheMap);
            // When this runs from the loader receiver, loadingFilename still holds the same name,
            // so loadCache skips it and no second load starts.
            loadCache(filename);
        }
        else
        {
            map.deleteCallback = deleteListener;
            map.statusListener = statusCallback;
            
            // merge the entries of the current map into the registered one
            if(merge && cacheMap != null && map != cacheMap)
            {
            map.mergeFrom(cacheMap);
            }
            
            cacheMap = map;
        }
        
        currentFilename = filename;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
       // Each bind returns a new binder wrapping this same service instance.
       return new LocalBinder<>(this);
    }
    
    /**
     * Handles downloader broadcasts. A broadcast is acted on when it names the current cache file
     * or when its URI is tracked in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a", and the user has since
            // switched to "b". The broadcast carries "a", so active is false, and it is handled
            // only if b's map also tracks the URI.
            boolean active = filename != null && filename.equals(currentFilename);
            
            if("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI");
                
                if(fromUri != null && fromUri.length() > 0 && (active || cacheMap.isTracked(fromUri)))
                {
                String toPath = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.TO_PATH");
                
                // The URI joins pendingDownloads here too, so a download reported as running
                // counts as pending even if this instance did not start it.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPendingDownload(fromUri);
                
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", fromUri);
                i.putExtra("com.mivorio.dev793883.app897880.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(i);
                }
            }

            if("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI");
                
                if(fromUri != null && fromUri.length() > 0)
                {
                if(active || cacheMap.isTracked(fromUri))
                {
                String toPath = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.TO_PATH");
                
                // A downloaded item is pinned before its status changes, so listeners that react
                // to DOWNLOADED already see it pinned.
                cacheMap.setPinned(fromUri, true);
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                
                // When autoplay was requested, the caller's PendingIntent is fired once the file
                // is in place. If that intent has been cancelled, the exception is swallowed and
                // the download still completes normally.
                if(intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", false))
                {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY_INTENT");
                    
                    if(pendingIntent != null)
                    {
                        try
                        {
                            pendingIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                    }
                }
				
				// Only decrement for downloads of the current map or ones
				// started by this service
                boolean shouldDecrement = active || isDownloading(fromUri);

				if(pendingDownloads != null)
				{
					pendingDownloads.remove(fromUri);

					if(pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				}
					
                broadcastDownloaded(fromUri, toPath);

				if(shouldDecrement)
				{
					// Example: with two downloads running, the first result leaves 1 and nothing
					// happens. The second reaches 0, which triggers saveIfChanged and removes the
					// foreground notification. A count that would go below zero is reset to 0.
					activeDownloads--;

					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
                }

                // The download belongs to a different cache file, so the result is passed to
                // AudioCacheUpdater with the original extras plus the file name, key and path.
                // This runs even when the current map also tracks the URI and was updated above.
                if(!active)
                {
                String toPath = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.TO_PATH");

                // The forwarded record needs all three values, so any empty one drops the update.
                if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                {
                    Intent i = new Intent("com.mivorio.dev793883.app897880.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    if(intent != null)
                    {
                        i.putExtras(intent.getExtras());
                    }

                    i.putExtra("com.mivorio.dev793883.app897880.extra.AUDIO_CACHE_FILENAME", filename);
                    i.putExtra("com.mivorio.dev793883.app897880.extra.KEY", fromUri);
                    i.putExtra("com.mivorio.dev793883.app897880.extra.PATH", toPath);

                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, i);
                }
                }
                }
            }

            // Progress only refreshes the notification and leaves the map untouched.
            if("com.mivorio.dev793883.app897880.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI");
                
                if(fromUri != null && fromUri.length() > 0 && (active || cacheMap.isTracked(fromUri)))
                {
                long progress = intent.getLongExtra("com.mivorio.dev793883.app897880.extra.PROGRESS_BYTES", 0L);
                long total = intent.getLongExtra("com.mivorio.dev793883.app897880.extra.TOTAL_BYTES", 0L);
                String file = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.TO_PATH");
                String filepart = "";
                
                // Only the last path segment is shown. Example: "/files/audio/track.mp3" gives
                // "track.mp3". A backslash is searched for only when there is no '/', and a path
                // with neither separator is shown whole.
                if(file != null)
                {
                    filepart = file;
                    int ind = file.lastIndexOf('/');
                    
                    if(ind < 0)
                    {
                        ind = file.lastIndexOf('\\');
                    }
                    
                    if(ind >= 0)
                    {
                        filepart = file.substring(ind + 1);
                    }
                }
					
                // Byte counts are cast to int for the progress bar. A missing total defaults to 0.
                Notification notification = getNotificationBuilder()
                    .setContentText(filepart)
                    .setProgress((int) total, (int) progress, false)
                    .build();
            
                // Uses the same id as startForeground, so this replaces the foreground
                // notification rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.mivorio.dev793883.app897880.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI");
                
                if(fromUri != null && fromUri.length() > 0 && (active || cacheMap.isTracked(fromUri)))
                {
                // A cancelled download follows the same decrement and clamp rules as a finished
                // one, but sends no download broadcast of its own.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				
				boolean shouldDecrement = active || isDownloading(fromUri);

				if(pendingDownloads != null)
				{
					pendingDownloads.remove(fromUri);

					if(pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				}

				if(shouldDecrement)
				{
					activeDownloads--;

					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
                }
            }

            if("com.mivorio.dev793883.app897880.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI");
                
                if(fromUri != null && fromUri.length() > 0 && (active || cacheMap.isTracked(fromUri)))
                {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                // A non-empty downloader message is passed on. Otherwise broadcastError sends a
                // generic error with an empty file.
                String error = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE");
                
                if(error != null && error.length() > 0)
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE", error);
                    localBroadcastManager.sendBroadcast(i);
                }
                else
                {
                broadcastError();
                }
				
				// Taken before the removal for the same reason as in the DOWNLOADED branch.
				boolean shouldDecrement = active || isDownloading(fromUri);

				if(pendingDownloads != null)
				{
					pendingDownloads.remove(fromUri);

					if(pendingDownloads.isEmpty())
					{
						pendingDownloads = null;
					}
				}

				if(shouldDecrement)
				{
					activeDownloads--;

					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Everything in this service talks through the local broadcast manager, so it has to exist
        // before any receiver is registered below.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration,
            // because the channel only carries ongoing download progress.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        
            notificationManager.createNotificationChannel(channel);
        }
        
        AudioCacheMap.setDirectory(this);

        // make sure there is a map to track downloads in
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
        cacheMap = new AudioCacheMap(deleteListener);
        }
        
        // Set here because cacheMap was built by its field initializer while statusCallback was
        // still null.
        cacheMap.statusListener = statusCallback;
        
        // Each receiver is registered once. The null checks keep a repeated onCreate on the same
        // instance from registering a receiver twice.
        if(downloaderReceiver == null)
        {
        IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.mivorio.dev793883.app897880.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev793883.app897880.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev793883.app897880.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            downloaderReceiver = new FileDownloaderReceiver();
            
            if(downloaderReceiver != null)
            {
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if(saverReceiver == null)
        {
        IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            
            if(saverReceiver != null)
            {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be in flight before the saver receiver exists, so the guard name starts
            // out empty.
            savingFilename = "";
            }
        }
        
        if(loaderReceiver == null)
        {
        IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.LOADED");
        filter.addAction(BROADCAST_FILE_NOT_FOUND);
        filter.addAction("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            
            if(loaderReceiver != null)
            {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Clearing loadingFilename here means the first loadCache for any name goes ahead.
            loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Only results for savingFilename are acted on. Each of the three outcomes clears
     * savingFilename so a new save can start, then runs the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

            if(filename != null && filename.equals(savingFilename))
            {
                // Marks every change stamped up to now as saved, so isChangedSinceSave turns false
                // until the next status change.
                lastSavedTime = System.currentTimeMillis();
                
                Intent cacheIntent = new Intent();
                cacheIntent.setAction(BROADCAST_SAVED);
                cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cacheIntent.putExtra("com.mivorio.dev793883.app897880.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(cacheIntent);
                savingFilename = "";
                
                if(queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                {
                    loadCache(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            }

            if("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

            if(filename != null && filename.equals(savingFilename))
            {
                broadcastCancelled(filename);
                savingFilename = "";
                
                if(queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                {
                    loadCache(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            }

            if("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

            if(filename != null && filename.equals(savingFilename))
            {
                broadcastError();
                savingFilename = "";

                if(queuedLoadFilename != null && queuedLoadFilename.length() > 0)
                {
                    loadCache(queuedLoadFilename);
                    queuedLoadFilename = "";
                }
            }
            }
        }
    }

    /**
     * Handles loader results. A result flagged MERGE_AND_DELETE folds a different file's saved
     * entries into the current cache. Any other result is accepted only for the current file or
     * for the load that is in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

                // Merge path: the map loaded for another file takes in the current entries and
                // then becomes the current map under the current name. The source file is removed
                // from disk and marked not found, and its registration is dropped.
                if(intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.MERGE_AND_DELETE", false))
                {
                    if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    {
                    AudioCacheMap map = getCacheMap(filename);

                        if(map != null)
                        {
                            map.deleteCallback = deleteListener;
                            map.statusListener = statusCallback;

                            if(map != cacheMap && cacheMap != null)
                            {
                            map.mergeFrom(cacheMap);
                            }

                        cacheMap = map;
                            // The adopted map is registered under the current name, so a later
                            // save or load of that name finds it. When currentFilename is "",
                            // registerCacheMap ignores the call.
                            registerCacheMap(currentFilename, cacheMap);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File privateFile = getFileStreamPath(filename);
                        final String privatePath = privateFile.getAbsolutePath();

                        if(privateFile.exists())
                        {
                            // The deletion runs asynchronously and its result is ignored. The
                            // preference flag and the registry removal below do not wait for it.
                            FileDeleteTask deleteTask = new FileDeleteTask
                                (
                                new FileDeleteTask.FileDeleteCallback()
                                {
                    @Override
                    public final void onResult(boolean success)
                    {
                    }
                }
                            );

                        deleteTask.execute(privatePath);
                        }

                        markNotFound(AudioCacheService.this, filename);

                        if(filename != null && filename.length() > 0 && cacheMaps != null)
                        {
                            cacheMaps.remove(filename);
                        }

                        // The merged map has not been written under the current name yet, so it is
                        // marked as changed for the next save.
                        lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                else
                {
            // Normal load of the current file. switchCacheMap adopts the map registered under this
            // name and merges the in-memory entries into it, then loadingFilename is cleared so
            // later requests for the file can load again.
            if(filename != null && filename.length() > 0 && filename.equals(currentFilename))
            {
                switchCacheMap(filename, true);
                
                if(filename.equals(queuedLoadFilename))
                {
                    queuedLoadFilename = "";
                }
                
                lastChangedTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFilename = "";
            }
            else if(filename != null && filename.equals(loadingFilename))
            {
                // The dropped load still ends, so a later request for that file loads again.
                loadingFilename = "";
            }
                }
            }

            // Cancellation is reported only for the load in flight, which frees that name for
            // another request.
            if("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

            if(filename != null && filename.equals(loadingFilename))
            {
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            }

            if(BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

                // A missing merge source is recorded quietly, and no error is broadcast for it.
                if(intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            if("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

                // Errors from merge loads are dropped, because no loadingFilename is waiting on
                // them.
                if(!intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.MERGE_AND_DELETE", false))
                {
                    if(filename != null && filename.equals(loadingFilename))
                    {
                    broadcastError();
                    loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of the SET_DOWNLOADED updates forwarded for other cache files. When the
     * key is still pending, it settles the pending set and the counter the same way the downloader
     * results do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.PATH");

                    // Autoplay is honoured here as well, since a download for another file skips
                    // the firing step in the downloader receiver.
                    if(intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY_INTENT");

                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // The key is checked before it is removed from the pending set, so only
                    // downloads still counted here lower activeDownloads.
                    if(isDownloading(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // DOWNLOADED is broadcast whether or not this instance was tracking the
                        // download.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.KEY");

                // Cancellations and errors from the updater only release the pending entry and the
                // counter, and broadcast nothing.
                if(key != null && key.length() > 0 && isDownloading(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.KEY");

                if(key != null && key.length() > 0 && isDownloading(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        
        // Receivers come off first, so no broadcast arrives while the map is being detached below.
        if(downloaderReceiver != null)
        {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
        }
        
        if(saverReceiver != null)
        {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        // The guard is cleared, so the saveIfChanged below can start a save even for a file whose
        // earlier save was still running.
        savingFilename = "";
        }
        
    if(loaderReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
        loadingFilename = "";
    }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // Runs before cacheMap is cleared. startSaver registers the map in the static registry, so
        // it stays reachable under its file name after this instance lets go of it.
        saveIfChanged();
        
        if(cacheMap != null)
        {
        // The detached map stops reporting into this service once it has been destroyed.
        cacheMap.statusListener = null;
        cacheMap.deleteCallback = null;
        }
        
        cacheMap = null;
        
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // The action is compared against constants, and any action not listed falls through with
        // no effect.
        String action = intent.getAction();

        if(action.equals(ACTION_START))
        {
            // nothing to do
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            // An empty or missing name falls back to the current file. If both are empty,
            // saveCache starts nothing.
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

            if(filename == null || filename.length() == 0)
            {
                if(currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
            }

            // Can skip saving if no updates since the last time
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave())
            {
                // ONLY_IF_CHANGED defaults to false, so a save request without that extra always
                // writes.
                saveCache(filename);
            }
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");
            
            if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                // Same fallback as for saving. An empty result is ignored by loadCache.
                filename = currentFilename;
            }
            
            loadCache(filename);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            // The result of startDownload is not reported back for start intents. Callers learn
            // the outcome only from the broadcasts.
            startDownload
            (
                intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI"),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY_INTENT")
            );

        }
        else if(action.equals(ACTION_DELETE))
        {
            deleteCached(intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FROM_URI"));
        }

        // Not sticky: once killed, the service is not restarted unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public final boolean download(String fromUri)
    {
    // Plain download: reuses a cached file when one exists, with no autoplay.
    return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file already exists, or when a
     * download was started. It returns false for a missing map, an empty URI or unavailable
     * storage, and in that case nothing is counted.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
    if(isDownloading(fromUri))
    {
        return true;
    }

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Example: a recorded path whose file has since been deleted falls through and
            // downloads again. A recorded path whose file exists only has its status set to READY
            // and a broadcast sent.
            if(!overwrite && cacheMap.hasPath(fromUri))
            {
            String toPath = cacheMap.getPath(fromUri);

                if(new File(toPath).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev793883.app897880.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);

                return true;
                }
            }
            
            if(StorageChecker.isAvailable())
            {
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

            // The counter goes up and the service goes foreground only for a download that
            // starts, since only its result brings them down. Every decrement in the receivers
            // clamps at zero, and reaching zero triggers a save and stopForeground.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            
            // The result of mkdirs is ignored. It also returns false when the directory already
            // exists.
            new File(cacheMap.getDirectory()).mkdirs();

            // The new path is stored in the map before the request is built, so the request reads
            // it back through getPath.
            String toPath = cacheMap.createPath(fromUri);
            cacheMap.setPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev793883.app897880.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev793883.app897880.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.mivorio.dev793883.app897880.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY", autoplay);
            // The current file name lets FileDownloaderReceiver mark the results active, or send
            // them to the updater if the user has switched files by then.
            intent.putExtra("com.mivorio.dev793883.app897880.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev793883.app897880.extra.TIMESTAMP", System.currentTimeMillis());

            if(autoplayIntent != null)
            {
                intent.putExtra("com.mivorio.dev793883.app897880.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The downloader always gets false here. The caller's overwrite flag only decides
            // whether an existing cached file short-circuits the download above.
            intent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra
            (
                "com.mivorio.dev793883.app897880.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
            );

            startService(intent);
            // Recorded after the start call, which marks the URI pending so a repeat request
            // returns true early at the top.
            addPendingDownload(fromUri);
            return true;
            }
        }

        return false;
    }

    @Override
    public final boolean deleteCached(final String fromUri)
    {
    // Returns false only when there is no map, no URI, no storage, or no path. Every other case
    // returns true, even when nothing was deleted.
    if(cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageChecker.isAvailable() && cacheMap.hasPath(fromUri))
    {
        final String path = cacheMap.getPath(fromUri);

        if(path != null && path.length() > 0)
        {
            // When the file exists, the pin and status change only after the asynchronous delete
            // succeeds, and a failure is broadcast as a file error.
            if(new File(path).exists())
            {
            FileDeleteTask deleteTask = new FileDeleteTask
                    (
                    new FileDeleteTask.FileDeleteCallback()
                    {
            @Override
            public final void onResult(boolean success)
            {
                if(success)
                {
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastDeleted(fromUri, path);
                }
                else
                {
                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
                    }
                    );

            deleteTask.execute(path);
            return true;
            }

            // The file is already gone, so the item is unpinned and reset directly, with no
            // broadcast.
            cacheMap.setPinned(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }
    else
    {
        return false;
    }
    }
    
    /**
     * This and the delegates below do nothing, or return empty defaults, while there is no map,
     * for example after onDestroy has cleared it.
     */
    public final void setPinned(String fromUri, boolean value)
    {
    if(cacheMap != null)
    {
        cacheMap.setPinned(fromUri, value);
    }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
    if(cacheMap != null)
    {
        cacheMap.setStatus(fromUri, status);
    }
    }

    public final void setProgress(String fromUri, int progress)
    {
    if(cacheMap != null)
    {
        cacheMap.setProgress(fromUri, progress);
    }
    }
	
	public final CacheItem getItem(String fromUri)
	{
	if(cacheMap != null)
	{
		return cacheMap.getItem(fromUri);
	}
	else
	{
		// With no map, an empty item is returned instead of null, so callers need no null check.
		return CacheItem.empty();
	}
	}
    
    public final boolean isTracked(String fromUri)
    {
    if(cacheMap != null)
    {
        return cacheMap.isTracked(fromUri);
    }
    else
    {
        return false;
    }
    }
    
    public final boolean hasPath(String fromUri)
    {
    if(cacheMap != null)
    {
        return cacheMap.hasPath(fromUri);
    }
    else
    {
        return false;
    }
    }
    
    public final String getPath(String fromUri)
    {
    if(cacheMap != null)
    {
        return cacheMap.getPath(fromUri);
    }
    else
    {
        // An empty string, not null, stands for "no path" when there is no map.
        return "";
    }
    }
}
