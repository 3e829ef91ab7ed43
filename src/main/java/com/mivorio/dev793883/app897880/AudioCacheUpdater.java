/*
 * Marks one audio item as downloaded in a cache map file and reports the result by local
 * broadcast. A SET_DOWNLOADED request names the cache file, the item key and its path. The worker
 * loads a new map from that file, sets the key's path, downloaded flag and DOWNLOADED status, and
 * saves the map back. The load and the save each run under their own CancelFlag held in saveTask.
 * onStartCommand runs on the main thread before queuing: it enters the foreground on Android O and
 * later, and for CANCEL it flags the running task and stops the service.
 */
package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private CancelSignal saveTask;
	private boolean foregroundStarted;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Sent when a load or save finished with its flag set; the request's extras are copied so
	 * receivers can match the result to their file and key.
	 */
	private void broadcastCancelled(Intent fromIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (fromIntent != null)
		{
			broadcastIntent.putExtras(fromIntent.getExtras());
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent when an extra is missing or a load or save fails.
	 */
	private void broadcastError(Intent fromIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (fromIntent != null)
		{
			broadcastIntent.putExtras(fromIntent.getExtras());
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		if (saveTask != null)
		{
			saveTask.cancel();
			saveTask = null;
		}
		if (foregroundStarted)
		{
			stopForeground(true);
			foregroundStarted = false;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Every outcome that is not an error leaves this labelled block with break, so reaching
		// the end of the SET_DOWNLOADED branch means broadcastError runs.
		handleIntent:
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev793883.app897880.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.AUDIO_CACHE_FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					String key = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.KEY");
					if (key != null && key.length() > 0)
					{
						String path = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.PATH");
						if (path != null && path.length() > 0)
						{
							// The map starts empty and is filled from the file, so only this one
							// key is changed on top of the saved entries.
							AudioCacheMap cacheMap = new AudioCacheMap();

							// The local keeps the signal that onDestroy cancels after it clears
							// the field.
							CancelSignal task = saveTask = new CancelFlag();
							try
							{
								cacheMap.load(this, fileName, task);
								if (task.isCancelled())
								{
									broadcastCancelled(intent);

									// Clearing the field before leaving keeps onStartCommand and
									// onDestroy from cancelling a task that has already finished.
									saveTask = null;
									break handleIntent;
								}

								saveTask = null;
							}
							catch (FileNotFoundException ex)
							{
								// No cache file yet; go on with an empty map.
							}
							catch (IOException ex)
							{
								ex.printStackTrace();

								broadcastError(intent);

								saveTask = null;
								break handleIntent;
							}

							// These run after a successful load or after a missing file, so the
							// key is recorded even when no cache file exists yet.
							cacheMap.setPath(key, path);
							cacheMap.setDownloaded(key, true);
							cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

							if (fileName != null && fileName.length() > 0)
							{
								// The save gets a new flag, stored in the field so that a CANCEL
								// or onDestroy during the write reaches it.
								saveTask = task = new CancelFlag();

								try
								{
									cacheMap.save(this, fileName, task);

									if (task.isCancelled())
									{
										broadcastCancelled(intent);
										break handleIntent;
									}

									saveTask = null;

									Intent broadcastIntent = new Intent();

									broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheUpdater.broadcast.SAVED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

									if (intent != null)
									{
										broadcastIntent.putExtras(intent.getExtras());
									}

									broadcastManager.sendBroadcast(broadcastIntent);

									break handleIntent;
								}
								catch (IOException ex)
								{
									// A failed save falls out of the nested blocks to the ERROR
									// broadcast below.
									ex.printStackTrace();
								}
							}
						}
					}
				}

				broadcastError(intent);
			}
			else if ("com.mivorio.dev793883.app897880.AudioCacheUpdater.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}

		// Each handled intent drops the foreground notification, and the next onStartCommand
		// raises it again.
		if (foregroundStarted)
		{
			stopForeground(true);
			foregroundStarted = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// On Android O and later the notification is posted for every non-null intent, CANCEL
			// included, before the action is checked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false);

				Notification notification = builder.build();

				foregroundStarted = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Unlike in AudioCacheSaver, this path still returns through super, so the CANCEL
			// intent is also queued and later does nothing in onHandleIntent.
			if (action != null && action.equals("com.mivorio.dev793883.app897880.AudioCacheUpdater.action.CANCEL"))
			{
				if (saveTask != null)
				{
					saveTask.cancel();
				}

				stopForeground(true);
				foregroundStarted = false;
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
