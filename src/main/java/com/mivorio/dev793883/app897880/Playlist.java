package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current track, a play order and a repeat mode. The playlistId is the
 * playlist's path, such as "Radio250790/radio_playlist_897880_793883_250790": its last segment is
 * the sourceName and the part before it is the folder where asset items lie. The screen and
 * AudioService share one Playlist object where they can, so the current track and the player state
 * set by either show in the other.
 */
public class Playlist {

    public enum Order {
        SEQUENTIAL, SHUFFLE
    }

    public enum Repeat {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is the only kind of advance: the screen's Next button and AudioService, both for its
     * next action and at the end of a track, move on through advance(Advance.MANUAL), which follows
     * the order and repeat mode.
     */
    public enum Advance {
        MANUAL
    }

    /**
     * AUTOMATIC: the screen loads the playlist by itself when it starts, from the saved file or by
     * expanding the station arrays.
     */
    public enum LoadMode {
        AUTOMATIC
    }

    public List<AudioItem> items = new ArrayList<>();
    /**
     * The asset folder: an ASSET item's url is a file name inside it.
     */
    public String folder;
    public String playlistId;
    public String sourceName;
    /**
     * When the playlist's saved file was written, in milliseconds since the epoch. 0 until the
     * playlist has been saved and loaded back.
     */
    public long fileTimestamp;
    /**
     * Carried through expansion and saving unchanged. Nothing sets them yet, so they stay null.
     */
    public String settings;
    public String options;
    public String extras;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Order order = Order.SEQUENTIAL;
    public Repeat repeat = Repeat.OFF;

    private int current = -1;
    /**
     * The shuffled play order while the order is SHUFFLE, else null.
     */
    private List<Integer> shuffled;

    private Playlist() {
    }

    /**
     * Builds the playlist that serializer.read brought back from its file. The file's timestamp
     * becomes the fileTimestamp.
     */
    public Playlist(Serializer serializer, Context context) {
        Playlist saved = serializer.playlist;

        items = saved.items;
        folder = saved.folder;
        playlistId = saved.playlistId;
        sourceName = saved.sourceName;
        fileTimestamp = serializer.timestamp;
        settings = saved.settings;
        options = saved.options;
        extras = saved.extras;
        playerState = saved.playerState;
        order = saved.order;
        repeat = saved.repeat;
        current = saved.current;
    }

    /**
     * There is nothing to refresh: a Playlist keeps no state shared between instances, so
     * comparing two of them right after this call needs no preparation.
     */
    public static void refresh() {
    }

    /**
     * True when the station arrays hold entries, so the playlist is built by expanding them
     * through Radio250790_PlaylistManager.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getStringArray(R.array.Radio250790_track_files).length > 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem itemAt(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /**
     * The item's url, or null when the index is out of range.
     */
    public String urlAt(int index) {
        AudioItem item = itemAt(index);

        return item != null ? item.url : null;
    }

    /**
     * -1 when there is no current track.
     */
    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return itemAt(current);
    }

    /**
     * The index is kept as given, even when it is out of range. Callers that need a valid track
     * check isPlayable first.
     */
    public void setCurrent(int index) {
        current = index;
    }

    public boolean isCurrent(int index) {
        return index >= 0 && index == current;
    }

    /**
     * True when the index names an item of this playlist.
     */
    public boolean isPlayable(int index) {
        return itemAt(index) != null;
    }

    /**
     * Moves to the next track in play order and returns its index. ONE_TRACK stays on the current
     * track, ALL_TRACKS wraps from the last track to the first, and OFF stops after the last
     * track: the current index becomes -1 and -1 is returned. With no current track the first
     * track in play order is next.
     */
    public int advance(Advance advance) {
        int count = size();

        if (count == 0) {
            current = -1;
            return -1;
        }

        if (repeat == Repeat.ONE_TRACK && isPlayable(current))
            return current;

        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(current) + 1;

        if (position >= count) {
            if (repeat != Repeat.ALL_TRACKS) {
                current = -1;
                return -1;
            }
            position = 0;
        }

        current = sequence.get(position);
        return current;
    }

    /**
     * Steps back to the previous track in play order and returns its index. ONE_TRACK stays on the
     * current track. Before the first track, ALL_TRACKS wraps to the last one and OFF stays on the
     * first. Returns -1 only for an empty playlist.
     */
    public int previous() {
        int count = size();

        if (count == 0) {
            current = -1;
            return -1;
        }

        if (repeat == Repeat.ONE_TRACK && isPlayable(current))
            return current;

        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(current) - 1;

        if (position < 0)
            position = repeat == Repeat.ALL_TRACKS ? count - 1 : 0;

        current = sequence.get(position);
        return current;
    }

    /**
     * Every index in turn, or while the order is SHUFFLE, one random permutation that starts at
     * the current track. The permutation is kept until the order goes back to SEQUENTIAL or the
     * number of items changes.
     */
    private List<Integer> playOrder() {
        int count = size();

        if (order != Order.SHUFFLE) {
            shuffled = null;

            List<Integer> sequence = new ArrayList<>(count);

            for (int i = 0; i < count; ++i)
                sequence.add(i);
            return sequence;
        }

        if (shuffled == null || shuffled.size() != count) {
            shuffled = new ArrayList<>(count);

            for (int i = 0; i < count; ++i) {
                if (i != current)
                    shuffled.add(i);
            }
            Collections.shuffle(shuffled);

            if (isPlayable(current))
                shuffled.add(0, current);
        }

        return shuffled;
    }

    /**
     * The same playlist, possibly in another state: both have the same playlistId.
     */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * Equal content: the same id, names, folder, items, current track, order, repeat mode and
     * carried strings. The file timestamp and the player state are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Playlist))
            return false;

        Playlist other = (Playlist) o;

        return TextUtils.equals(playlistId, other.playlistId)
                && TextUtils.equals(sourceName, other.sourceName)
                && TextUtils.equals(folder, other.folder)
                && items.equals(other.items)
                && current == other.current
                && order == other.order
                && repeat == other.repeat
                && TextUtils.equals(settings, other.settings)
                && TextUtils.equals(options, other.options)
                && TextUtils.equals(extras, other.extras);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { playlistId, items });
    }

    /**
     * "Radio250790/radio_playlist" gives "Radio250790"; a path with no slash gives "".
     */
    private static String folderOf(String path) {
        int slash = path.lastIndexOf('/');

        return slash >= 0 ? path.substring(0, slash) : "";
    }

    /**
     * Builds the template playlist named by path: no items yet, the id, names and folder taken
     * from the path, and the given order and repeat mode. Radio250790_PlaylistManager expands the
     * template into the full playlist.
     */
    public static class PlaylistExpander {
        public String path;
        public LoadMode loadMode;
        public Order order = Order.SEQUENTIAL;
        public Repeat repeat = Repeat.OFF;
        /**
         * The screen that shows the playlist.
         */
        public String activityClassName;
        private Context context;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * Attaches this expander to the given context and returns it.
         */
        public PlaylistExpander attach(Context context) {
            this.context = context;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();

            playlist.playlistId = path;
            playlist.sourceName = path.substring(path.lastIndexOf('/') + 1);
            playlist.folder = folderOf(path);
            playlist.order = order;
            playlist.repeat = repeat;
            return playlist;
        }
    }

    /**
     * Turns the four parallel station arrays into the items of a new playlist with the given id
     * and source name. The manager runs expand on its worker thread; cancel may come from the main
     * thread.
     */
    public static class Expander {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        public long fileTimestamp;
        public String settings;
        public String options;
        public String extras;

        private final String playlistId;
        private final String sourceName;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        public Expander(String playlistId, String sourceName) {
            this.playlistId = playlistId;
            this.sourceName = sourceName;
        }

        public void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * One item per entry. Each type string names the item's source: "live", "stream" or
         * "asset". Arrays of different lengths or an unknown type end in FAILED.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (cancelled)
                return this;

            state = State.RUNNING;

            if (titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                state = State.FAILED;
                return this;
            }

            for (int i = 0; i < files.length; ++i) {
                if (cancelled)
                    return this;

                AudioItem.Source source = sourceOf(types[i]);

                if (source == null) {
                    state = State.FAILED;
                    return this;
                }

                items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
            }

            state = cancelled ? State.CANCELLED : State.FINISHED;
            return this;
        }

        /**
         * The expanded playlist, carrying the file timestamp, settings, options and extras set on
         * this expander. Null unless expand finished without being cancelled.
         */
        public Playlist build() {
            if (cancelled || state != State.FINISHED)
                return null;

            Playlist playlist = new Playlist();

            playlist.playlistId = playlistId;
            playlist.sourceName = sourceName;
            playlist.folder = folderOf(playlistId);
            playlist.items = new ArrayList<>(items);
            playlist.fileTimestamp = fileTimestamp;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            return playlist;
        }

        private static AudioItem.Source sourceOf(String type) {
            for (AudioItem.Source source : AudioItem.Source.values()) {
                if (source.name().equalsIgnoreCase(type))
                    return source;
            }
            return null;
        }
    }

    /**
     * Saves a playlist to, and reads one back from, an app-private file. The file holds one JSON
     * document in UTF-8: the time it was written, the playlist's fields and its items.
     * Radio250790_PlaylistManager sets the state around write; read sets it itself.
     */
    public static class Serializer {
        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * For reading.
         */
        public Serializer() {
        }

        /**
         * For writing the given playlist.
         */
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file that write produced. A missing file throws FileNotFoundException and any
         * other read error an IOException, both leaving the state FAILED. A document that does not
         * parse leaves it FAILED without an exception. A cancel stops the read and leaves the
         * state CANCELLED; otherwise it ends FINISHED.
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled())
                return;

            state = State.RUNNING;

            String text;

            try {
                InputStream in = context.openFileInput(filename);

                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        if (isCancelled())
                            return;
                        bytes.write(buffer, 0, count);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }

            try {
                JSONObject document = new JSONObject(text);
                Playlist saved = new Playlist();

                saved.playlistId = stringOf(document, "playlistId");
                saved.sourceName = stringOf(document, "sourceName");
                saved.folder = stringOf(document, "folder");
                saved.settings = stringOf(document, "settings");
                saved.options = stringOf(document, "options");
                saved.extras = stringOf(document, "extras");
                saved.order = Order.valueOf(document.getString("order"));
                saved.repeat = Repeat.valueOf(document.getString("repeat"));
                saved.playerState = AudioService.State.valueOf(document.getString("playerState"));
                saved.current = document.getInt("current");

                JSONArray array = document.getJSONArray("items");

                for (int i = 0, n = array.length(); i < n; ++i) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(
                            stringOf(entry, "url"),
                            stringOf(entry, "title"),
                            stringOf(entry, "description"),
                            AudioItem.Source.valueOf(entry.getString("source")));

                    item.artist = stringOf(entry, "artist");
                    item.album = stringOf(entry, "album");
                    item.year = stringOf(entry, "year");
                    saved.items.add(item);
                }

                timestamp = document.getLong("timestamp");
                playlist = saved;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                return;
            }

            if (!isCancelled())
                state = State.FINISHED;
        }

        /**
         * Writes the playlist as one JSON document and sets timestamp to the time of writing,
         * which the document carries.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();

            try {
                JSONObject document = new JSONObject();

                document.put("timestamp", timestamp);
                document.put("playlistId", playlist.playlistId);
                document.put("sourceName", playlist.sourceName);
                document.put("folder", playlist.folder);
                document.put("settings", playlist.settings);
                document.put("options", playlist.options);
                document.put("extras", playlist.extras);
                document.put("order", playlist.order.name());
                document.put("repeat", playlist.repeat.name());
                document.put("playerState", playlist.playerState.name());
                document.put("current", playlist.current);

                JSONArray array = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();

                    entry.put("url", item.url);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                document.put("items", array);

                out.write(document.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * A null field is written as an absent key, so an absent key or a JSON null reads back as
         * null.
         */
        private static String stringOf(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
