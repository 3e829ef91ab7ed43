package com.mivorio.dev793883.app897880;

import android.os.Environment;

/**
 * Whether the external storage that holds the audio cache can be written.
 */
public final class StorageChecker
{
	private StorageChecker()
	{
	}

	public static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued items are downloaded without asking whenever the cache can be written.
	 */
	public static boolean isAutoDownloadAllowed()
	{
		return isAvailable();
	}
}
