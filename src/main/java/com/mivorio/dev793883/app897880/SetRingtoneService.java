package com.mivorio.dev793883.app897880;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an audio item as the default ringtone (type 1), notification sound (2) or alarm sound (4),
 * RingtoneManager's own type values. The audio is copied into the shared folder for the type,
 * entered in the media store with the matching flag (from Android 10 the entry is made first and
 * the audio written through it) and made the type's default. An asset item
 * is read from the asset folder; any other item must name a local file, by path or file:// url.
 * It reports RINGTONE_SET, or ERROR when any step fails, as a local broadcast that carries the
 * request's extras.
 */
public class SetRingtoneService extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev793883.app897880.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev793883.app897880.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev793883.app897880.SetRingtoneService.RINGTONE_TYPE", 0);

		boolean set = false;

		try
		{
			set = setRingtone(item, folder, type);
		}
		catch (IOException | SecurityException ex)
		{
			ex.printStackTrace();
		}

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(set ? "com.mivorio.dev793883.app897880.SetRingtoneService.RINGTONE_SET" :
				"com.mivorio.dev793883.app897880.SetRingtoneService.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * False when the type is not 1, 2 or 4, the item names no local audio, or the media store
	 * takes no entry.
	 */
	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException
	{
		String directory;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;

			default:
				return false;
		}

		InputStream in = openAudio(item, folder);

		if (in == null)
		{
			return false;
		}

		String name = AudioItem.fileNameOf(item.url);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri uri;

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the media store refuses a given path: it places the file named by
				// the entry, and the audio is written through the entry's uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);

				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

				if (uri != null)
				{
					try
					{
						copy(in, getContentResolver().openOutputStream(uri));
					}
					catch (IOException ex)
					{
						getContentResolver().delete(uri, null, null);
						throw ex;
					}
				}
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				File file = new File(dir, name);

				try
				{
					dir.mkdirs();
					copy(in, new FileOutputStream(file));
				}
				catch (IOException ex)
				{
					file.delete();
					throw ex;
				}

				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		finally
		{
			in.close();
		}

		if (uri == null)
		{
			return false;
		}

		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

		return true;
	}

	/**
	 * An asset item is the file url in the asset folder ("folder/url", or url alone when the folder
	 * is empty). Any other item is a local file named by an absolute path or a file:// url; a
	 * remote url gives null.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}

		Uri uri = Uri.parse(item.url);

		if ("file".equals(uri.getScheme()))
		{
			return new FileInputStream(uri.getPath());
		}

		if (uri.getScheme() == null && item.url.startsWith("/"))
		{
			return new FileInputStream(item.url);
		}

		return null;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;

			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * From the file's extension; "audio/*" when it is unknown.
	 */
	private static String mimeTypeOf(String name)
	{
		int dot = name.lastIndexOf('.');
		String mimeType = dot >= 0 ?
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;

		return mimeType != null ? mimeType : "audio/*";
	}
}
