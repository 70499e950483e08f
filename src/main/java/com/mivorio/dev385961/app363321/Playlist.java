package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and the shuffle and repeat
 * modes that advance() and previous() follow.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistCreationMode {AUTOMATIC, MANUAL}

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has finished. */
    public enum PlaylistAdvanceReason {MANUAL, AUTOMATIC}

    public String playlistId;
    public String title;
    public String folder;  // assets folder of the packaged tracks (the playlist id)
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;  // null until shuffle()
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
    public PlaylistBuilder.PlaylistBuildState status;
    public int lastPlayedIndex = -1;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String baseDir;
    public String rootPath;
    public String extension;
    public String filter;

    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.id;
        title = builder.title;
        folder = builder.id;
        items = builder.items;
        creationMode = builder.creationMode;
        status = builder.buildState;
        if (builder.defaultShuffleMode != null)
            defaultShuffleMode = builder.defaultShuffleMode;
        if (builder.defaultRepeatMode != null)
            repeatMode = builder.defaultRepeatMode;
        baseDir = builder.baseDir;
        rootPath = builder.rootPath;
        extension = builder.extension;
        filter = builder.filter;
        lastPlayedIndex = size() > 0 ? 0 : -1;
        shuffleMode = defaultShuffleMode;
        if (shuffleMode == ShuffleMode.SHUFFLE)
            shuffle();
    }

    /** The playlist a store has loaded; the context is not needed for that. */
    public Playlist(PlaylistStore store, Context ctx) {
        Playlist p = store.playlist;
        playlistId = p.playlistId;
        title = p.title;
        folder = p.folder;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        defaultShuffleMode = p.defaultShuffleMode;
        repeatMode = p.repeatMode;
        creationMode = p.creationMode;
        status = p.status;
        lastPlayedIndex = p.lastPlayedIndex;
        baseDir = p.baseDir;
        rootPath = p.rootPath;
        extension = p.extension;
        filter = p.filter;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return lastPlayedIndex;
    }

    public void setCurrentIndex(int i) {
        lastPlayedIndex = i;
    }

    public boolean isCurrentIndex(int i) {
        return i != -1 && i == lastPlayedIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(lastPlayedIndex);
    }

    /** Same playlist id. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * Called before Audio43220 compares two playlists field by field; the fields it compares are
     * plain values and lists, so nothing needs preparing.
     */
    public static void prepareComparison() {
    }

    /**
     * Makes a new random order of all tracks, starting with the current one, so that a shuffled
     * run goes on from where the list is and meets every other track once.
     */
    public void shuffle() {
        int n = size();
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(lastPlayedIndex)) {
            order.remove(Integer.valueOf(lastPlayedIndex));
            order.add(0, lastPlayedIndex);
        }
        shuffleOrder = order;
    }

    /** The order that next and previous walk: the shuffle order when shuffling, else 0..n-1. */
    private List<Integer> playOrder() {
        int n = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != n)
                shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should stop (an empty
     * list, or the end of the order with repeat OFF, or ONE_TRACK on a manual advance); the current
     * index then stays. ONE_TRACK on an AUTOMATIC advance keeps the current track; ALL_TRACKS goes
     * from the last track to the first.
     */
    public int advance(PlaylistAdvanceReason reason) {
        if (size() == 0)
            return -1;
        if (reason == PlaylistAdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(lastPlayedIndex))
            return lastPlayedIndex;
        List<Integer> order = playOrder();
        int pos = order.indexOf(lastPlayedIndex) + 1;  // 0 when no track is current
        if (pos >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            pos = 0;
        }
        lastPlayedIndex = order.get(pos);
        return lastPlayedIndex;
    }

    /**
     * Moves to the previous track in the play order and returns its index; before the first one
     * ALL_TRACKS goes to the last, other modes stay on the first. -1 for an empty list.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        List<Integer> order = playOrder();
        int pos = order.indexOf(lastPlayedIndex) - 1;
        if (pos < 0)
            pos = (repeatMode == RepeatMode.ALL_TRACKS && order.indexOf(lastPlayedIndex) == 0)
                    ? order.size() - 1 : 0;
        lastPlayedIndex = order.get(pos);
        return lastPlayedIndex;
    }

    /**
     * True when the track types array holds entries that are not an AudioItemType (packaged
     * asset, remote file or live stream): their content can change, so the list is expanded by
     * the playlist manager, saved and refreshed. A list of such items only is built at once.
     */
    public static boolean isExpandable(Context ctx) {
        String[] types = ctx.getResources().getStringArray(R.array.Audio43220_track_types);
        for (String type : types) {
            if (itemType(type) == null)
                return true;
        }
        return false;
    }

    private static AudioItem.AudioItemType itemType(String name) {
        for (AudioItem.AudioItemType t : AudioItem.AudioItemType.values()) {
            if (t.name().equals(name))
                return t;
        }
        return null;
    }

    public static class PlaylistBuilder {

        public enum PlaylistBuildState {RUNNING, DONE, CANCELLED}

        public String id;
        public String title;
        public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
        public ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode defaultRepeatMode = RepeatMode.OFF;
        public String className;
        public List<AudioItem> items;
        public long timestamp;
        public PlaylistBuildState buildState;
        String baseDir;
        String rootPath;
        String extension;
        String filter;

        /** The playlist takes its title from the activity that builds it. */
        public PlaylistBuilder(Context ctx) {
            if (ctx instanceof Activity && ((Activity) ctx).getTitle() != null)
                title = ((Activity) ctx).getTitle().toString();
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the four track arrays: one item per entry whose type names an
     * AudioItemType; other entries add no item. Arrays of different lengths build no items.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        public final String id;
        public final String title;
        public String baseDir;
        public String rootPath;
        public String extension;
        public String filter;
        public volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled())
                state = ExpanderState.RUNNING;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.title = title;
            builder.creationMode = PlaylistCreationMode.AUTOMATIC;
            builder.baseDir = baseDir;
            builder.rootPath = rootPath;
            builder.extension = extension;
            builder.filter = filter;
            builder.buildState = PlaylistBuilder.PlaylistBuildState.RUNNING;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                builder.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled())
                        break;
                    AudioItem.AudioItemType type = itemType(types[i]);
                    if (type == null)
                        continue;
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    item.type = type;
                    builder.items.add(item.build());
                }
            }
            builder.timestamp = System.currentTimeMillis();
            if (isCancelled()) {
                builder.buildState = PlaylistBuilder.PlaylistBuildState.CANCELLED;
            } else {
                builder.buildState = PlaylistBuilder.PlaylistBuildState.DONE;
                state = ExpanderState.DONE;
            }
            return builder;
        }
    }

    /**
     * Writes a playlist as JSON and reads it back. loadedAt is the time the read playlist was
     * saved.
     */
    public static class PlaylistStore {

        public enum StoreState {PENDING, RUNNING, DONE, ERROR, CANCELLED}

        public volatile StoreState state = StoreState.PENDING;
        public long loadedAt;
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject o = new JSONObject();
                o.put("savedAt", System.currentTimeMillis());
                o.put("playlistId", p.playlistId);
                o.put("title", p.title);
                o.put("folder", p.folder);
                o.put("shuffleMode", name(p.shuffleMode));
                o.put("defaultShuffleMode", name(p.defaultShuffleMode));
                o.put("repeatMode", name(p.repeatMode));
                o.put("creationMode", name(p.creationMode));
                o.put("status", name(p.status));
                o.put("lastPlayedIndex", p.lastPlayedIndex);
                o.put("baseDir", p.baseDir);
                o.put("rootPath", p.rootPath);
                o.put("extension", p.extension);
                o.put("filter", p.filter);
                if (p.shuffleOrder != null)
                    o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                if (p.items != null) {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : p.items) {
                        JSONObject i = new JSONObject();
                        i.put("uri", item.uri);
                        i.put("title", item.title);
                        i.put("description", item.description);
                        i.put("artist", item.artist);
                        i.put("album", item.album);
                        i.put("year", item.year);
                        i.put("type", name(item.type));
                        items.put(i);
                    }
                    o.put("items", items);
                }
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the JSON file from the app's files; a store cancelled meanwhile keeps nothing. */
        public void load(Context ctx, String filename) throws FileNotFoundException, IOException {
            state = StoreState.RUNNING;
            InputStream in = ctx.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1 && !isCancelled())
                    bytes.write(buf, 0, n);
            } finally {
                in.close();
            }
            if (isCancelled())
                return;
            try {
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new PlaylistBuilder(null).build();
                p.playlistId = str(o, "playlistId");
                p.title = str(o, "title");
                p.folder = str(o, "folder");
                p.shuffleMode = value(ShuffleMode.class, str(o, "shuffleMode"));
                p.defaultShuffleMode = value(ShuffleMode.class, str(o, "defaultShuffleMode"));
                p.repeatMode = value(RepeatMode.class, str(o, "repeatMode"));
                p.creationMode = value(PlaylistCreationMode.class, str(o, "creationMode"));
                p.status = value(PlaylistBuilder.PlaylistBuildState.class, str(o, "status"));
                p.lastPlayedIndex = o.getInt("lastPlayedIndex");
                p.baseDir = str(o, "baseDir");
                p.rootPath = str(o, "rootPath");
                p.extension = str(o, "extension");
                p.filter = str(o, "filter");
                JSONArray order = o.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++)
                        p.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = o.optJSONArray("items");
                if (items != null) {
                    p.items = new ArrayList<>(items.length());
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject i = items.getJSONObject(index);
                        p.items.add(new AudioItem(str(i, "uri"), str(i, "title"), str(i, "description"),
                                str(i, "artist"), str(i, "album"), str(i, "year"),
                                value(AudioItem.AudioItemType.class, str(i, "type"))));
                    }
                }
                loadedAt = o.getLong("savedAt");
                playlist = p;
                state = StoreState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        private static String name(Enum<?> e) {
            return e == null ? null : e.name();
        }

        private static String str(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        private static <E extends Enum<E>> E value(Class<E> cls, String name) {
            return name == null ? null : Enum.valueOf(cls, name);
        }
    }
}
