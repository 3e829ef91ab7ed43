package com.mivorio.dev793883.app897880;

/**
 * One entry of an AudioCacheMap. filename is the entry's key, the audio URL, as in the status
 * listener's "file"; path is the full path of the cached copy, or "" while there is none; progress
 * is the saved play position.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean pinned;
	public CacheStatus status = CacheStatus.NONE;
	public String filename = "";
	public String path = "";
	public int progress;
	public boolean downloaded;

	/**
	 * A new item each call, so a caller that changes it changes no entry.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
