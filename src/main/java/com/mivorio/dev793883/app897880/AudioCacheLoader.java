package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache file into a new map on the worker thread and registers the map with
 * AudioCacheService under the file's name. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * as a local broadcast, and each broadcast carries the request's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private CancelSignal loadTask;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a load still running on the worker thread so it can stop early.
		if (loadTask != null)
		{
			loadTask.cancel();
			loadTask = null;
		}

		super.onDestroy();
	}

	private void broadcast(String action, Intent fromIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (fromIntent != null)
		{
			broadcastIntent.putExtras(fromIntent.getExtras());
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.FILENAME");

		// A missing or empty file name leads to the ERROR broadcast.
		if (fileName == null || fileName.length() == 0)
		{
			broadcast("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.ERROR", intent);
			return;
		}

		AudioCacheMap cacheMap = new AudioCacheMap();
		CancelSignal signal = new CancelFlag();

		loadTask = signal;
		try
		{
			cacheMap.load(this, fileName, signal);

			// A cancelled load returns normally, so only the flag tells CANCELLED apart from
			// LOADED. A cancelled map is not registered.
			if (signal.isCancelled())
			{
				broadcast("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.CANCELLED", intent);
			}
			else
			{
				// Registered before the broadcast, since the service's receiver looks the map up
				// by file name.
				AudioCacheService.registerCacheMap(fileName, cacheMap);
				broadcast("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.LOADED", intent);
			}
		}
		catch (FileNotFoundException ex)
		{
			broadcast("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			broadcast("com.mivorio.dev793883.app897880.AudioCacheLoader.broadcast.ERROR", intent);
		}

		loadTask = null;
	}
}
