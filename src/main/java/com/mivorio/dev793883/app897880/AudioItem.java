package com.mivorio.dev793883.app897880;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a Playlist. The source says how the url is played: LIVE and STREAM come from the
 * network, ASSET names a file inside the playlist's asset folder. Parcelable, so the radio screen
 * can keep the item whose track info it is fetching in its saved state.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        LIVE, STREAM, ASSET;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String url;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /**
     * Never null.
     */
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item with no url, title or description. Its null url never counts as the same file as
     * another item's.
     */
    public static AudioItem emptyItem() {
        return new AudioItem(null, null, null, Source.STREAM);
    }

    /**
     * LIVE or STREAM: played from the network.
     */
    public boolean isStream() {
        return source == Source.LIVE || source == Source.STREAM;
    }

    /**
     * ASSET: the url is a file name inside the playlist's asset folder.
     */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * True when the url is an http or https address, whatever the source.
     */
    public boolean isDownloadable() {
        if (url == null)
            return false;

        String lower = url.toLowerCase(Locale.US);

        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Two items are the same track when both exist and have the same url and source, even if
     * their titles or descriptions differ.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return false;

        return a == b || (TextUtils.equals(a.url, b.url) && a.source == b.source);
    }

    /**
     * The last path segment of the url: "http://host/music/a.mp3" gives "a.mp3" and "tone.wav"
     * gives "tone.wav". A null url, or one that ends in a slash after its host, gives "".
     */
    public static String fileNameOf(String url) {
        if (url == null)
            return "";

        String name = Uri.parse(url).getLastPathSegment();

        return name != null ? name : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;

        AudioItem other = (AudioItem) o;

        return TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title)
                && source == other.source
                && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year)
                && TextUtils.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { url, title, source, artist, album, year, description });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(url, title, description, Source.valueOf(in.readString()));

            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
