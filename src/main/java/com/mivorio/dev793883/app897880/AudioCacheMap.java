package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CacheItem per audio URL, saved to and loaded from a private file of the app. Downloads go to
 * one folder, set by AudioCacheService when it is created. Concurrent, since the sync task and the
 * service's worker services use maps off the main thread.
 */
public class AudioCacheMap
{
	/**
	 * Told the outcome of a deletion carried out by the map.
	 */
	public interface DeleteCallback
	{
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/**
	 * Stands for "no map yet".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static String directory = "";

	public DeleteCallback deleteCallback;
	public StatusListener statusListener;

	private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap()
	{
	}

	public AudioCacheMap(DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Downloads go to "audio_cache" in the app's external files folder, or in its private files
	 * folder when there is no external storage.
	 */
	static void setDirectory(Context context)
	{
		File base = context.getExternalFilesDir(null);

		if (base == null)
		{
			base = context.getFilesDir();
		}

		directory = new File(base, "audio_cache").getAbsolutePath();
	}

	public String getDirectory()
	{
		return directory;
	}

	/**
	 * A path in the download folder that neither a file nor another URL's entry uses yet, named
	 * after the URL's last path segment. For example "http://host/a/track.mp3" gives
	 * ".../track.mp3", or ".../track-1.mp3" when that is taken.
	 */
	public String createPath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();

		if (name == null || name.length() == 0)
		{
			name = "audio";
		}

		name = name.replaceAll("[^A-Za-z0-9._-]", "_");

		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(directory, name);

		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), fromUri); ++i)
		{
			file = new File(directory, base + "-" + i + extension);
		}

		return file.getAbsolutePath();
	}

	private boolean isPathUsed(String path, String fromUri)
	{
		for (Map.Entry<String,CacheItem> entry : items.entrySet())
		{
			if (!entry.getKey().equals(fromUri) && path.equals(entry.getValue().path))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * The entry for the URL, or null when there is none. A null URL has none.
	 */
	private CacheItem find(String fromUri)
	{
		return fromUri != null ? items.get(fromUri) : null;
	}

	private CacheItem obtain(String fromUri)
	{
		CacheItem item = items.get(fromUri);

		if (item == null)
		{
			CacheItem created = new CacheItem();

			created.filename = fromUri;

			item = items.putIfAbsent(fromUri, created);

			if (item == null)
			{
				item = created;
			}
		}

		return item;
	}

	/**
	 * Entries of the other map replace entries for the same URL in this one, so the other map's
	 * newer state wins.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		items.putAll(other.items);
	}

	public void setPath(String fromUri, String path)
	{
		obtain(fromUri).path = path != null ? path : "";
	}

	/**
	 * The path of the cached copy, "" when there is none.
	 */
	public String getPath(String fromUri)
	{
		CacheItem item = find(fromUri);

		return item != null ? item.path : "";
	}

	public void setDownloaded(String fromUri, boolean downloaded)
	{
		obtain(fromUri).downloaded = downloaded;
	}

	/**
	 * Only an actual change reaches statusListener.
	 */
	public void setStatus(String fromUri, CacheItem.CacheStatus status)
	{
		CacheItem item = obtain(fromUri);

		if (item.status != status)
		{
			item.status = status;

			StatusListener listener = statusListener;

			if (listener != null)
			{
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	/**
	 * NONE for a URL without an entry.
	 */
	public CacheItem.CacheStatus getStatus(String fromUri)
	{
		CacheItem item = find(fromUri);

		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void setPinned(String fromUri, boolean pinned)
	{
		obtain(fromUri).pinned = pinned;
	}

	public void setProgress(String fromUri, int progress)
	{
		obtain(fromUri).progress = progress;
	}

	/**
	 * The entry itself, or an empty item for a URL without one.
	 */
	public CacheItem getItem(String fromUri)
	{
		CacheItem item = find(fromUri);

		return item != null ? item : CacheItem.empty();
	}

	/**
	 * True when the URL has an entry with a path.
	 */
	public boolean hasPath(String fromUri)
	{
		CacheItem item = find(fromUri);

		return item != null && item.path.length() > 0;
	}

	/**
	 * True when the URL has any entry.
	 */
	public boolean isTracked(String fromUri)
	{
		return find(fromUri) != null;
	}

	/**
	 * Writes all entries to the private file. The entries are gathered first and written in one
	 * go, so a save cancelled part way leaves the file as it was.
	 */
	public void save(Context context, String filename, CancelSignal signal) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		for (Map.Entry<String,CacheItem> entry : items.entrySet())
		{
			if (signal.isCancelled())
			{
				return;
			}

			CacheItem item = entry.getValue();

			out.writeBoolean(true);
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.pinned);
			out.writeInt(item.progress);
			out.writeBoolean(item.downloaded);
		}

		out.writeBoolean(false);

		FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);

		try
		{
			bytes.writeTo(file);
		}
		finally
		{
			file.close();
		}
	}

	/**
	 * Adds the entries of the private file to this map. Throws FileNotFoundException when there is
	 * no such file. A cancelled load stops between entries.
	 */
	public void load(Context context, String filename, CancelSignal signal) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

		try
		{
			while (!signal.isCancelled() && in.readBoolean())
			{
				String fromUri = in.readUTF();
				CacheItem item = new CacheItem();

				item.filename = fromUri;
				item.path = in.readUTF();

				try
				{
					item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				}
				catch (IllegalArgumentException ex)
				{
					throw new IOException(ex);
				}

				item.pinned = in.readBoolean();
				item.progress = in.readInt();
				item.downloaded = in.readBoolean();
				items.put(fromUri, item);
			}
		}
		finally
		{
			in.close();
		}
	}
}
