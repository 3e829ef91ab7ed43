package com.mivorio.dev793883.app897880;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page 7.html that lies beside a live stream (same scheme, host and
 * port). Its body is one comma-separated line: current listeners, stream status (1 online),
 * peak listeners, max listeners, unique listeners, bitrate and the song title, which may itself
 * hold commas. The result is null when the page cannot be read or parsed.
 */
public class HtmlInfoTask extends InfoTask<String> {
	public HtmlInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];

		HttpURLConnection connection = null;

		try {
			URL stream = new URL(url);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

			connection = connect(status);
			// Shoutcast serves the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			try {
				while (!isCancelled() && (count = in.read(buffer)) != -1)
					body.write(buffer, 0, count);
			} finally {
				in.close();
			}

			return parse(Html.fromHtml(body.toString("UTF-8")).toString());
		} catch (IOException exc) {
			exc.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Text is the page without its markup, e.g. "3,1,10,100,2,128,Artist - Song, live". Null
	 * when it has fewer than seven fields or a count is not a number.
	 */
	static StreamInfo parse(String text) {
		String[] fields = text.trim().split(",", 7);

		if (fields.length < 7)
			return null;

		StreamInfo info = new StreamInfo();

		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException exc) {
			return null;
		}

		info.addLine(fields[6]);
		return info;
	}
}
