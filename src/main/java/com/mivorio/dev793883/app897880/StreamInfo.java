package com.mivorio.dev793883.app897880;

/**
 * What a lookup found out about a track: the Shoutcast status figures and the text lines the
 * source reports about itself (song title, stream name, tags). The counts and the bitrate (kbps)
 * stay 0 when the source does not give them.
 */
public class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	private final StringBuilder description = new StringBuilder();

	/**
	 * The one shared instance that stands for no info. The screen compares against it by
	 * identity, so it is never filled.
	 */
	public static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * The gathered lines joined by line breaks, "" when there are none.
	 */
	public String getDescription() {
		return description.toString();
	}

	/**
	 * Null and blank text is skipped.
	 */
	void addLine(String text) {
		if (text == null || text.trim().length() == 0)
			return;

		if (description.length() > 0)
			description.append('\n');
		description.append(text.trim());
	}
}
