package com.mivorio.dev793883.app897880;

import android.app.PendingIntent;

/**
 * Download and delete requests for the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheController
{
	boolean download(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCached(String fromUri);
}
