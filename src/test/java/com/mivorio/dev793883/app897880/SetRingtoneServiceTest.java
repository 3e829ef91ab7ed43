/*
 * Starts the ringtone service with an AudioItem, an asset folder and ringtone type 2, lets the
 * host settle, and then checks the results. For an asset, these are a copy in the external
 * notifications directory, a media store row flagged only as a notification with the item's title,
 * the default notification URI pointing at that row, and one RINGTONE_SET broadcast. For a live
 * URL, they are an ERROR broadcast and no default.
 */
package com.mivorio.dev793883.app897880;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev793883.app897880.SetRingtoneService.";

	private List<Intent> received;
	private Host host;

	@Before
	public void listen() {
		host = new Host();
		// Registered before any request, so received holds only this test's broadcasts.
		received = Host.listen(host.app, PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	/** An asset becomes the notification sound: copied, entered in the media store, made default. */
	@Test
	public void assetBecomesNotificationSound() throws Exception {
		request(new AudioItem("tone.mp3", "Asset Tone", "A sound", AudioItem.Source.ASSET));

		// The default URI is read back and must resolve to a media store row.
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		File copy;
		try (Cursor row = host.app.getContentResolver().query(set, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
			assertEquals("Asset Tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
			// The DATA column holds the copy's file path.
			copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		}
		assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
				copy.getParentFile());
		// The asset path is the folder extra plus the item's file name; the copy must hold the
		// same bytes as one read of that length.
		try (InputStream in = host.app.getAssets().open("Radio250790/tone.mp3")) {
			byte[] original = new byte[(int) copy.length()];
			assertEquals(original.length, in.read(original));
			assertArrayEquals(original, Files.readAllBytes(copy.toPath()));
		}

		assertEquals(1, received.size());
		assertEquals(PREFIX + "RINGTONE_SET", received.get(0).getAction());
		// The broadcast echoes the requested type, 2.
		assertEquals(2, received.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
	}

	/** A remote item cannot be copied: ERROR, nothing entered or set. */
	@Test
	public void remoteItemGivesError() {
		request(new AudioItem("http://localhost:8000/live", "Live Radio", null, AudioItem.Source.LIVE));

		assertEquals(PREFIX + "ERROR", received.get(0).getAction());
		// The default notification URI is still unset after the failed request.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
	}

	private void request(AudioItem item) {
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio250790");
		// 2 is RingtoneManager.TYPE_NOTIFICATION, which is why the notification default and
		// IS_NOTIFICATION are checked.
		intent.putExtra(PREFIX + "RINGTONE_TYPE", 2);
		host.start(intent);
		host.settle();
	}
}
