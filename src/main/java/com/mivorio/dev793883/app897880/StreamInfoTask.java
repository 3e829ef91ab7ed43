package com.mivorio.dev793883.app897880;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a streamed item's server what it says about the audio, from the response headers alone:
 * icy-name, icy-description and icy-genre become the description lines and icy-br the bitrate.
 * Without icy headers the Content-Type is the line. The info counts as online once the server
 * answers with success; the result is null when it cannot be reached or answers with an error.
 */
public class StreamInfoTask extends InfoTask<String> {
	public StreamInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];

		HttpURLConnection connection = null;

		try {
			connection = connect(new URL(url));

			int code = connection.getResponseCode();

			if (code < 200 || code >= 300)
				return null;

			StreamInfo info = new StreamInfo();
			info.online = 1;

			String name = connection.getHeaderField("icy-name");
			String description = connection.getHeaderField("icy-description");
			String genre = connection.getHeaderField("icy-genre");

			info.addLine(name);
			info.addLine(description);
			info.addLine(genre);

			if (info.getDescription().length() == 0)
				info.addLine(connection.getContentType());

			info.bitrate = parseBitrate(connection.getHeaderField("icy-br"));
			return info;
		} catch (IOException exc) {
			exc.printStackTrace();
			return null;
		} finally {
			// The body is never read; disconnecting drops the rest of the stream.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * icy-br is in kbps and may list several rates ("128,64"); the first counts. 0 when absent
	 * or not a number.
	 */
	private static int parseBitrate(String value) {
		if (value == null)
			return 0;

		try {
			return Integer.parseInt(value.split(",")[0].trim());
		} catch (NumberFormatException exc) {
			return 0;
		}
	}
}
