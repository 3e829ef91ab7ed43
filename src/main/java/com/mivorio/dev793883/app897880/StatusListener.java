package com.mivorio.dev793883.app897880;

/**
 * Told by an AudioCacheMap when the status of one of its URLs changes.
 */
public interface StatusListener
{
	void onStatusChanged(String file, CacheItem.CacheStatus status);
}
