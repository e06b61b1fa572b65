package com.mivorio.dev628627.app956934;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, its current row and its play order. The id is the class name of
 * the screen that owns it.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String key;
    /** Asset sub-folder prefixed to asset uris; null or empty for none. */
    public String folder;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String sourceUrl;
    public String version;
    public String filename;
    public String copyright;
    public String album;
    public String artist;
    public String infoUrl;
    public String filesUri;
    public String descriptionsUri;
    public String titlesUri;
    public String trackTypesUri;
    public int flags;
    public int crossfadeDuration;
    public boolean crossfade;
    public boolean waitingToReset;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copy of the player state; the list draws its play and pause marks from it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    /** List positions in play order. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /** Item i, or null for an invalid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Moves the cursor only; nothing is played. */
    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** List order, or while shuffling a random order that starts with the current row. */
    private List<Integer> playOrder() {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (!shuffled || order.size() != items.size()) {
            order.clear();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            if (shuffled) {
                Collections.shuffle(order);
                if (isValidIndex(currentIndex)) {
                    order.remove(Integer.valueOf(currentIndex));
                    order.add(0, currentIndex);
                }
            }
        }
        return order;
    }

    /** A new play order for the shuffle mode; rows keep their list positions. */
    public void shuffle() {
        order.clear();
        playOrder();
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && playOrder().equals(other.playOrder());
    }

    /**
     * Moves to the next row in play order. A completed track with ONE_TRACK stays on its row; at
     * the end ALL_TRACKS wraps and the other modes return false.
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int next = playOrder.indexOf(currentIndex) + 1;
        if (next >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty()) return false;
            next = 0;
        }
        currentIndex = playOrder.get(next);
        return true;
    }

    /** Moves to the previous row in play order; at the start only ALL_TRACKS wraps. */
    public boolean previous() {
        List<Integer> playOrder = playOrder();
        int previous = playOrder.indexOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || playOrder.isEmpty()) return false;
            previous = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(previous);
        return true;
    }

    /** The same playlist: equal ids. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Called before the comparisons; they need no preparation. */
    public static void prepareComparison() {
    }

    /** True when an entry of the types array is a playlist with a file, which a manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.from(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The playlist fields written to and read from a playlist file. */
    private static List<Field> storedFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !field.getName().equals("playbackState")) {
                fields.add(field);
            }
        }
        return fields;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : storedFields()) {
                Object value = field.get(this);
                json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name().toLowerCase()));
        }
        return json.put("items", array);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : storedFields()) {
                String name = field.getName();
                Class<?> type = field.getType();
                if (json.isNull(name)) continue;
                if (type == int.class) {
                    field.setInt(playlist, json.getInt(name));
                } else if (type == boolean.class) {
                    field.setBoolean(playlist, json.getBoolean(name));
                } else if (type.isEnum()) {
                    field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(name)));
                } else {
                    field.set(playlist, json.getString(name));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        playlist.currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.from(entry.optString("type", null)));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Builds a playlist: on a screen as a shell with its tracks from the resource arrays, in a
     * playlist manager by expanding the four track arrays, fetching the M3U list of each
     * playlist entry.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        public String filesSource;
        public String descriptionsSource;
        public String titlesSource;
        public String trackTypesSource;
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Expands the four resource arrays; for lists that fetch nothing. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /**
         * Adds a track for each entry of the index-aligned arrays. A playlist entry is the URL of
         * an M3U list whose tracks are added instead; a list that cannot be fetched adds none.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.from(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    addListTracks(files[i], descriptions[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        private void addListTracks(String listUrl, String description) {
            try {
                for (String line : HttpDownloader.readText(listUrl).split("\r?\n")) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(listUrl), line).toString();
                        items.add(new AudioItem(uri, Uri.parse(uri).getLastPathSegment(), description, AudioItem.TrackType.REMOTE));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /** The built playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) return null;
            filesUri = filesSource;
            descriptionsUri = descriptionsSource;
            titlesUri = titlesSource;
            trackTypesUri = trackTypesSource;
            state = State.DONE;
            return this;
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
     * Reads a playlist file of internal storage, or writes one. The file is JSON text with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /** Milliseconds since the epoch at which the file was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and other read errors IOException; content
         * that is not a playlist sets the ERROR state.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED) {
                    text.write(buffer, 0, count);
                }
            }
            if (state == LoaderState.CANCELLED) return;
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.optLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                playlist = null;
                state = LoaderState.ERROR;
            }
        }

        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** The playlist read by load, or null. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
