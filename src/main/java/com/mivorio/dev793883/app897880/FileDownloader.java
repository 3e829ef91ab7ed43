package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on the worker thread, one request at a time. It reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as a local broadcast, and each broadcast
 * carries the request's extras. The data goes to TO_PATH plus ".part" first and is renamed when
 * complete, so TO_PATH only ever holds a whole file.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.mivorio.dev793883.app897880.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev793883.app897880.extra.FROM_URI";
	/**
	 * Progress is broadcast at most this often, in milliseconds.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * URIs whose cancel arrived before their download started. It also guards currentUri and
	 * downloadTask, which the main thread reads to cancel and the worker thread sets.
	 */
	private final Set<String> cancelledUris = new HashSet<>();
	private String currentUri;
	private CancelSignal downloadTask;

	public FileDownloader()
	{
		super("FileDownloader");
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
		// Cancels a download still running on the worker thread so it can stop early.
		synchronized (cancelledUris)
		{
			if (downloadTask != null)
			{
				downloadTask.cancel();
			}
		}

		super.onDestroy();
	}

	private Intent createBroadcast(String action, Intent fromIntent)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (fromIntent != null)
		{
			broadcastIntent.putExtras(fromIntent.getExtras());
		}

		return broadcastIntent;
	}

	private void broadcastError(Intent fromIntent, String message)
	{
		Intent broadcastIntent = createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.ERROR", fromIntent);

		broadcastIntent.putExtra("com.mivorio.dev793883.app897880.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Still listed here means no download of the URI was running or queued before this
			// cancel. It is reported as cancelled all the same, so a stale QUEUED or DOWNLOADING
			// status is cleared, and the flag is dropped so a later download is not cancelled.
			boolean unclaimed;

			synchronized (cancelledUris)
			{
				unclaimed = fromUri != null && cancelledUris.remove(fromUri);
			}

			if (unclaimed)
			{
				broadcastManager.sendBroadcast(createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.CANCELLED", intent));
			}

			return;
		}

		String toPath = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.TO_PATH");

		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			broadcastError(intent, "Nothing to download");
			return;
		}

		File toFile = new File(toPath);

		if (toFile.exists() && !intent.getBooleanExtra("com.mivorio.dev793883.app897880.extra.OVERWRITE", false))
		{
			broadcastError(intent, "File exists: " + toPath);
			return;
		}

		CancelSignal signal = new CancelFlag();

		// Published together with the check of the cancelled list, so a cancel either finds this
		// download in onStartCommand or is found in the list here.
		synchronized (cancelledUris)
		{
			downloadTask = signal;
			currentUri = fromUri;

			if (cancelledUris.remove(fromUri))
			{
				signal.cancel();
			}
		}

		File partFile = new File(toPath + ".part");
		String error = null;

		if (!signal.isCancelled())
		{
			broadcastManager.sendBroadcast(createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADING", intent));

			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);

				String accept = intent.getStringExtra("com.mivorio.dev793883.app897880.extra.ACCEPT_HEADER");

				if (accept != null && accept.length() > 0)
				{
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();

				if (code < 200 || code >= 300)
				{
					error = "HTTP " + code + " " + connection.getResponseMessage();
				}
				else if (isUnacceptable(connection.getContentType(), intent.getStringArrayListExtra("com.mivorio.dev793883.app897880.extra.UNACCEPTABLE_MIME_TYPES")))
				{
					error = "Unacceptable content type " + connection.getContentType();
				}
				else
				{
					copy(connection, partFile, signal, intent);
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		synchronized (cancelledUris)
		{
			currentUri = null;
			downloadTask = null;
		}

		if (signal.isCancelled())
		{
			partFile.delete();
			broadcastManager.sendBroadcast(createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.CANCELLED", intent));
		}
		else if (error != null)
		{
			partFile.delete();
			broadcastError(intent, error);
		}
		else if (!partFile.renameTo(toFile))
		{
			partFile.delete();
			broadcastError(intent, "Unable to rename " + partFile.getPath());
		}
		else
		{
			broadcastManager.sendBroadcast(createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.DOWNLOADED", intent));
		}
	}

	/**
	 * Compares the media type without its parameters, ignoring case. For example "text/html;
	 * charset=utf-8" matches "text/html".
	 */
	private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableMimeTypes)
	{
		if (contentType == null || unacceptableMimeTypes == null)
		{
			return false;
		}

		int semicolon = contentType.indexOf(';');
		String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();

		for (String unacceptable : unacceptableMimeTypes)
		{
			if (mimeType.equalsIgnoreCase(unacceptable))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Stops between reads once the signal is cancelled. TOTAL_BYTES is -1 when the server sends no
	 * length.
	 */
	private void copy(HttpURLConnection connection, File partFile, CancelSignal signal, Intent intent) throws IOException
	{
		long total = connection.getContentLength();
		long progress = 0;
		long lastBroadcast = 0;
		byte[] buffer = new byte[16384];
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(partFile);

		try
		{
			int read;

			while (!signal.isCancelled() && (read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				progress += read;

				long now = System.currentTimeMillis();

				if (now - lastBroadcast >= PROGRESS_INTERVAL)
				{
					lastBroadcast = now;

					Intent broadcastIntent = createBroadcast("com.mivorio.dev793883.app897880.FileDownloader.broadcast.PROGRESS", intent);

					broadcastIntent.putExtra("com.mivorio.dev793883.app897880.extra.PROGRESS_BYTES", progress);
					broadcastIntent.putExtra("com.mivorio.dev793883.app897880.extra.TOTAL_BYTES", total);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before super queues the intent. So a CANCEL reaches the
		// download already running on the worker thread instead of waiting behind it, and a
		// download still queued is marked so it is skipped when its turn comes. The CANCEL is
		// queued as well; onHandleIntent reports it if nothing took the mark by then.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			if (fromUri != null && fromUri.length() > 0)
			{
				synchronized (cancelledUris)
				{
					if (fromUri.equals(currentUri))
					{
						downloadTask.cancel();
					}
					else
					{
						cancelledUris.add(fromUri);
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
