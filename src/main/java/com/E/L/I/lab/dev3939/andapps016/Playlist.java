/*
 * Keeps a screen's tracks in their original order, plus a separate order array that says which
 * track plays first, second and so on; next, previous and shuffle move only through that array.
 * PlaylistBuilder makes a playlist straight from resource arrays, and PlaylistExpander first
 * fetches M3U entries on a worker thread. PlaylistLoader writes a playlist, together with its
 * PlaylistInfo fields, to a private JSON file and reads it back. Loaders and createPlaylist hold
 * the class lock while filling playlists, which ensureLoaded pairs with.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track, and the order they play in. The items keep the
 * order of the screen's arrays; shuffling only changes the play order.
 */
public class Playlist extends PlaylistInfo {

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * One generator shared by every shuffle.
     */
    private static final Random random = new Random();

    /** Identifies the playlist across copies: the path its screen gives it. */
    public String id;
    public String title;
    /** The asset folder that asset tracks are relative to. */
    public String folder;
    /**
     * Kept with the playlist and written to, and read back from, the playlist file.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Item indexes refer to this list; currentIndex is an item index, not a position in the play
     * order.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indexes, where order[k] is the item played k-th. For example, [2, 0,
     * 1] plays item 2, then 0, then 1.
     */
    private int[] order;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    /**
     * The list is kept as given, not copied; the builders and loader each pass a list of their
     * own. The folder starts as the id, and the play order starts as item order.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id;
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when one of the entries is a playlist of its own, which has to be fetched and
     * expanded into its tracks before the screen can show them.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);
        // Only as many entries as the shorter array has are checked; a playlist entry with an
        // empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loaders fill playlists on a worker thread while holding this class's lock; taking the same
     * lock makes what they wrote visible before a playlist from them is compared.
     */
    public static void ensureLoaded() {
        synchronized (Playlist.class) {
            // entering and leaving the lock is the whole job
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track; for example, 5 on a three-track list
        // gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first track with this uri, or -1 when there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back in play order; from the first track it wraps round to the last. */
    public void previous() {
        if (order.length > 0) {
            // With order [2, 0, 1] and current 2, the position is 0, so it wraps to order[2],
            // which is 1. With no current track, the position is -1, which also wraps to the last
            // track.
            final int position = positionOf(currentIndex);
            currentIndex = order[position <= 0 ? order.length - 1 : position - 1];
        }
    }

    /**
     * Moves to the track that plays next. A manual step always moves and wraps round. An automatic
     * one, at the end of a track, follows the repeat mode: the same track again, round to the first
     * track, or no further at the end (false).
     */
    public boolean next(AdvanceMode mode) {
        if (order.length == 0) {
            return false;
        }
        // Repeating one track leaves currentIndex unchanged; with no current track, it falls
        // through and picks the first in order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, positionOf gives -1, so this starts at position 0. With order [2,
        // 0, 1] and current 1, the position becomes 3, past the end, so the next branch decides.
        final int position = positionOf(currentIndex) + 1;
        if (position < order.length) {
            currentIndex = order[position];
        } else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            // currentIndex stays on the last track, so it is still current when playback stops.
            return false;
        }
        return true;
    }

    /** A new random play order; the current track leads it, so playback carries on from there. */
    public void shuffle() {
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out so it can be placed first; when currentIndex is -1, no
            // index matches and every track is shuffled.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (currentIndex != -1) {
            // For example, with four tracks and current 2, the new order is [2, x, y, z], where x,
            // y and z are 0, 1 and 3 in random order.
            indexes.add(0, currentIndex);
        }
        final int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indexes.get(i);
        }
        order = newOrder;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the two orders element by element, not by array identity.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /** The same playlist, maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist without an id matches no other playlist, not even a copy of itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    /**
     * A linear search; it returns -1 when the index is not in the order, which includes -1.
     */
    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> list = new ArrayList<>();
        // Titles and descriptions may be shorter than files and then default to "", but types
        // needs an entry for every file.
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "", AudioItem.Type.parse(types[i])));
        }
        return list;
    }

    /**
     * Builds a screen's playlist from its resource arrays, or an empty template that the
     * playlist manager expands.
     */
    public static class PlaylistBuilder {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            final Resources resources = context.getResources();
            // Each call appends the tracks of one set of arrays to those added before.
            items.addAll(toItems(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId)));
            return this;
        }

        public Playlist build() {
            // The path serves as both id and title. Copying the list keeps later addTracks calls
            // from changing a playlist that has already been built.
            final Playlist playlist = new Playlist(path, path, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // There is no current track yet, so the whole list is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Turns a screen's arrays into tracks on a worker thread. An entry of type "playlist" is an M3U
     * file on a server; it is fetched and stands for the tracks it lists (#EXTINF:-1 marks a live
     * stream, as M3U writes an unknown length). Every other entry is a track as it is.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /**
         * Moves from PENDING to RUNNING when expand starts, then ends in DONE, FAILED or
         * CANCELLED; only DONE lets build return a playlist.
         */
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expanding thread between
         * entries and between M3U lines.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            for (AudioItem entry : toItems(files, titles, descriptions, types)) {
                // Checked before each entry, so a cancel stops before the next fetch.
                if (state == State.CANCELLED) {
                    return this;
                }
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                // One M3U that cannot be fetched or read fails the whole expansion; tracks already
                // collected stay in items, but build then returns null.
                try {
                    readM3u(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                    state = State.FAILED;
                    return this;
                }
            }
            // A cancel that lands during the last M3U keeps CANCELLED rather than being
            // overwritten by DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private void readM3u(AudioItem entry) throws IOException {
            // The M3U's own URL is kept as the base for resolving relative track lines.
            final URL base = new URL(entry.uri);
            final HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Any status outside 200-299 fails the fetch.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String name = null;
                boolean live = false;
                // A cancel also stops reading in the middle of a long M3U.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio" gives live true and the name "Radio".
                        // "#EXTINF:215,Song" gives live false and the name "Song". Without a
                        // comma, the whole rest of the line is the length, and the name stays
                        // null.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        name = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as "songs/a.mp3" resolves against the M3U's folder;
                        // an absolute URL is used as it stands. A malformed line throws
                        // MalformedURLException, an IOException, and fails the expansion.
                        final String uri = new URL(base, line).toString();
                        if (name == null || name.length() == 0) {
                            // Without an EXTINF title, the last path segment of the track uri is
                            // used as the name.
                            name = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, name, entry.description,
                                live ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE));
                        // Resetting after each track makes an EXTINF apply only to the track line
                        // that follows it.
                        name = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist; null when expanding failed or was cancelled. */
        public Playlist build() {
            if (state != State.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            // Carries over the expander's own info fields and modes, which callers set on it.
            playlist.copyInfo(this);
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private storage, with the time it was saved,
     * and reads it back: first the file and its time, then, if wanted, the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * Volatile so that setting CANCELLED from another thread stops a read in progress.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.READING;
            // The whole file is held in memory before parsing.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read leaves the state at CANCELLED and does not parse the file.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // Only the timestamp is taken here; the parsed JSON is kept so that createPlaylist
                // can build the playlist later, only if it is wanted.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // The file is there but holds no playlist.
                state = LoaderState.FAILED;
            }
        }

        /**
         * Needs a load that ended in DONE, since it reads the JSON that load kept.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Holding the class lock pairs with ensureLoaded, so another thread that later
                // takes the lock sees the playlist fully filled.
                synchronized (Playlist.class) {
                    final JSONArray list = json.getJSONArray("items");
                    final List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        final JSONObject o = list.getJSONObject(i);
                        // A missing title or description becomes "". A type name that is not an
                        // AudioItem.Type makes valueOf throw IllegalArgumentException, which is
                        // reported as "Not a playlist file".
                        items.add(new AudioItem(o.getString("uri"), o.optString("title"),
                                o.optString("description"), AudioItem.Type.valueOf(o.getString("type"))));
                    }
                    final Playlist p = new Playlist(json.getString("id"), json.optString("title", null), items);
                    p.folder = json.optString("folder", null);
                    // Restores each PlaylistInfo value field that was saved; an absent key leaves
                    // the field at its default. A JSON value of the wrong type for the field
                    // throws IllegalArgumentException.
                    for (Field field : PlaylistInfo.valueFields()) {
                        if (json.has(field.getName())) {
                            field.set(p, json.get(field.getName()));
                        }
                    }
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                    // The saved index is checked against the loaded items, so an out-of-range
                    // value ends as -1.
                    p.setCurrentIndex(json.getInt("currentIndex"));
                    return p;
                }
            } catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                // Every parse or reflection failure leaves as a single IOException with the cause
                // attached.
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            try {
                final JSONObject o = new JSONObject();
                // The save time, which load later reads back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                // JSONObject.put drops a key whose value is null, so a null text field is not
                // stored and stays null when loaded.
                for (Field field : PlaylistInfo.valueFields()) {
                    o.put(field.getName(), field.get(playlist));
                }
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("playerState", playlist.playerState.name());
                // -1 is saved as is and read back as -1.
                o.put("currentIndex", playlist.getCurrentIndex());
                final JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                o.put("items", list);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }
}

/**
 * What a playlist says about itself besides its tracks; an expansion carries it over to the
 * expanded playlist, and the playlist file keeps it.
 */
class PlaylistInfo {
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public String description;
    public String author;
    public String category;
    public String version;
    public String artwork;
    public String language;
    public String iconName;
    public String source;
    public int startIndex;
    public boolean autoPlay;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /** The fields above that are plain values: texts, numbers and flags. */
    static List<Field> valueFields() {
        // Any non-static, non-enum field later added to PlaylistInfo is picked up automatically by
        // copyInfo, save and createPlaylist, so it must hold a value that JSON can store.
        final List<Field> fields = new ArrayList<>();
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            if (!field.getType().isEnum() && !Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    void copyInfo(PlaylistInfo from) {
        try {
            for (Field field : valueFields()) {
                field.set(this, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The modes are enums, which valueFields leaves out, so they are copied here.
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
    }
}
