/*
 * Saves one audio cache map to its file on a worker thread and reports the result by local
 * broadcast. onStartCommand runs first on the main thread: on Android O and later it puts the
 * service in the foreground with a low-importance notification on the channel made in onCreate,
 * and it deals with CANCEL itself. Other intents go to onHandleIntent, which looks up the map for
 * the FILENAME extra and saves it under a CancelFlag held in saveTask. It then sends SAVED,
 * CANCELLED or ERROR. The worker and main threads share saveTask and foregroundStarted.
 */
package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	/**
	 * AudioCacheUpdater uses the same channel id and notification id, so both services post to one
	 * channel and replace one notification.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The worker thread sets this for the running save, and the main thread reads it in
	 * onStartCommand and onDestroy to cancel that save.
	 */
	private CancelSignal saveTask;
	/**
	 * True while this service holds the foreground notification; onHandleIntent, a CANCEL request
	 * or onDestroy clears it, whichever ends it first.
	 */
	private boolean foregroundStarted;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String fileName = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

		boolean saved = false;
		// If there is no map for this name, or no name at all, nothing is saved and the request
		// ends with an ERROR broadcast.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
		// Kept here too, since onDestroy on the main thread clears the field while a save runs.
		CancelSignal task = null;

		if (cacheMap != null && fileName != null && fileName.length() > 0)
		{
			saveTask = task = new CancelFlag();
			try
			{
				cacheMap.save(this, fileName, task);

				saved = true;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		if (saved)
		{
			// A save that returned without throwing still reports CANCELLED if the flag was set
			// while it ran.
			if (task.isCancelled())
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.CANCELLED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null)
				{
					// Copying the request's extras lets receivers tell which file name the result
					// belongs to.
					broadcastIntent.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (intent != null)
				{
					broadcastIntent.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction("com.mivorio.dev793883.app897880.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			if (intent != null)
			{
				broadcastIntent.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(broadcastIntent);
		}

		// Each handled intent drops the foreground notification, and the next onStartCommand
		// raises it again before queuing.
		if (foregroundStarted)
		{
			stopForeground(true);
			foregroundStarted = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before super queues the intent. So a CANCEL request reaches
		// a save already running on the worker thread instead of waiting behind it; it is not queued.
		if (intent != null)
		{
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
			if (action != null && action.equals("com.mivorio.dev793883.app897880.AudioCacheSaver.action.CANCEL"))
			{
				if (saveTask != null)
				{
					saveTask.cancel();
				}
				stopForeground(true);
				foregroundStarted = false;
				stopSelf();
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
