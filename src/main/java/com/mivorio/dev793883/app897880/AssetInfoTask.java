package com.mivorio.dev793883.app897880;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's own metadata: title, artist, album, year and bitrate (kbps). They come
 * from MediaMetadataRetriever. The text fields become the description lines and the asset
 * counts as online. The task closes the descriptor. The url handed to the listener is the
 * descriptor's own text (file, start, length), as it carries no asset name. The result is null when nothing was found.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	private String title;
	private String artist;
	private String album;
	private String year;
	private int bitrate;

	public AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		url = descriptor.toString();

		try {
			readRetriever(descriptor);
		} catch (IOException | IllegalArgumentException exc) {
			exc.printStackTrace();
		}

		try {
			descriptor.close();
		} catch (IOException exc) {
			exc.printStackTrace();
		}

		StreamInfo info = new StreamInfo();
		info.addLine(title);
		info.addLine(artist);
		info.addLine(album);
		info.addLine(year);
		info.bitrate = bitrate;

		if (info.getDescription().length() == 0 && info.bitrate == 0)
			return null;

		info.online = 1;
		return info;
	}

	private void readRetriever(AssetFileDescriptor descriptor) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());

			title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (isEmpty(year))
				year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);

			String rate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (rate != null)
				bitrate = (int) (Long.parseLong(rate.trim()) / 1000);
		} finally {
			retriever.release();
		}
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}
}
