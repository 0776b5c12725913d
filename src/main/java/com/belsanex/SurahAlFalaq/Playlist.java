/*
 * Playback moves through the tracks by index: next() and previous() map the current index to a
 * position in play order through positionOf and back through indexAt, so SEQUENTIAL walks indexes
 * directly and SHUFFLE walks the drawn shuffled array. PlaylistExpander builds a Playlist from a
 * screen's resource arrays, reading M3U files into tracks, and PlaylistFile saves and restores one
 * as JSON under the Playlist.class lock that sync() waits on. AudioService writes the public state
 * and repeatMode fields directly, so a saved file carries the current playback state.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order and the repeat mode.
 */
public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** Why the playlist moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String path;
    public String title;
    /** The asset folder of the tracks: the id up to its last '/'. */
    public String folder;
    public long createdAt;
    public String source;
    public long modified;
    public int count;
    public String creator;
    public String location;
    public String info;
    public String image;
    public String description;
    public String ownerClassName;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode;
    /**
     * Kept in step by AudioService.setState and saved with the file.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is kept as is, not copied; build() and fromJson each pass a fresh list.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order. */
    private int[] shuffled;
    /**
     * -1 while no track has been chosen; next() from -1 goes to the first position in play order.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Waits until no playlist file is being read or written. The files hold this class's lock
     * while they work.
     */
    public static synchronized void sync() {
    }

    /** True when one of the screen's tracks is a playlist file, which expanding reads. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        // Only the types array is read, through TrackType.fromName; the first PLAYLIST type
        // answers true.
        for (String type : res.getStringArray(typesResId)) {
            if (TrackType.fromName(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameTrack wins; -1 when none matches.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact uri equality; items with a null uri never match, and a null argument finds
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: same id and the same tracks. */
    public boolean isSame(Playlist other) {
        // A null id never matches, even against another null id, and the tracks must match
        // pairwise in the same order.
        if (other == null || id == null || !id.equals(other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameOrder(Playlist other) {
        // Arrays.equals treats two undrawn (null) orders as equal, so two playlists that never
        // shuffled and share an order compare equal.
        return other != null && order == other.order && Arrays.equals(shuffled, other.shuffled);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        // Identity only, unlike isSame.
        return this == other;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the draw and put first afterwards, e.g. 4 tracks
            // with current 2 may give [2, 3, 0, 1]; with no current track all indexes are drawn.
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        shuffled = new int[indexes.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end it wraps only when all tracks repeat;
     * a track that ends under ONE_TRACK stays current. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an ended track under ONE_TRACK keeps the index; a MANUAL next moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this gives position 0 in either order, since positionOf passes an invalid index
        // through. E.g. sequential, 3 tracks, current 2: position 3 is past the end, so next()
        // returns false unless ALL_TRACKS wraps it to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first, to the last when all repeat. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // Without ALL_TRACKS the first track stays current, so previous() still returns true
            // and the caller replays it.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int[] shuffledOrder() {
        // A new order is drawn when none exists or its length no longer matches the track count.
        if (shuffled == null || shuffled.length != items.size()) {
            shuffle();
        }
        return shuffled;
    }

    private int positionOf(int index) {
        // Sequential positions equal indexes, and an invalid index such as -1 passes through
        // unchanged in either order.
        if (order != PlaylistOrder.SHUFFLE || !isValidIndex(index)) {
            return index;
        }
        int[] playOrder = shuffledOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0 to size-1; next() and previous() wrap or clamp it first.
        return order == PlaylistOrder.SHUFFLE ? shuffledOrder()[position] : position;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir.
     */
    public static class PlaylistFile {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * volatile, so another thread can set CANCELLED while a load or save runs; load and save
         * keep that value instead of overwriting it.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Raw text of the last load, parsed only when getPlaylist is called.
         */
        private String json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; a missing one throws FileNotFoundException. */
        public void load(Context context, String name) throws IOException {
            state = LoaderState.LOADING;
            File file = new File(context.getFilesDir(), name);
            // Same lock as save and sync(), so a load never overlaps a save made through this
            // class.
            synchronized (Playlist.class) {
                try {
                    // The modification time is taken before reading; a missing file gives 0 here
                    // and then fails to open.
                    timestamp = file.lastModified();
                    json = read(new java.io.FileInputStream(file));
                } catch (IOException e) {
                    state = LoaderState.FAILED;
                    throw e;
                }
            }
            // Only a load still in LOADING becomes LOADED; a CANCELLED set meanwhile stays.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist of the file loaded. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Parses the text from load(); each call returns a new Playlist object.
                return fromJson(new JSONObject(json));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Bad JSON marks FAILED and surfaces as an IOException, like a read failure.
                throw new IOException(e);
            }
        }

        public void save(Context context, String name) throws IOException {
            state = LoaderState.SAVING;
            File file = new File(context.getFilesDir(), name);
            synchronized (Playlist.class) {
                // Overwrites the whole file as UTF-8 while holding the lock.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                    out.write(toJson(playlist).toString());
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                    throw new IOException(e);
                }
            }
            // The timestamp is read after the writer has closed, so it reflects the finished
            // write.
            timestamp = file.lastModified();
            if (state == LoaderState.SAVING) {
                state = LoaderState.SAVED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Each track keeps its uri, text fields and type name; a track's type must be non-null
            // here.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.trackType.name()));
            }
            // org.json drops a key whose value is put as null, so null fields, expansionMode
            // included, are left out and come back as null through optString and has(). The
            // shuffled order is not saved, so a loaded SHUFFLE playlist draws a new one on first
            // use.
            return new JSONObject().put("id", p.id).put("path", p.path).put("title", p.title)
                    .put("folder", p.folder).put("createdAt", p.createdAt).put("source", p.source)
                    .put("modified", p.modified).put("count", p.count).put("creator", p.creator)
                    .put("location", p.location).put("info", p.info).put("image", p.image)
                    .put("description", p.description).put("ownerClassName", p.ownerClassName)
                    .put("order", p.order.name()).put("repeatMode", p.repeatMode.name())
                    .put("expansionMode", p.expansionMode == null ? null : p.expansionMode.name())
                    .put("state", p.state.name()).put("currentIndex", p.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // Missing text fields read back as null; "type" is required and must name a
                // TrackType constant.
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = o.optString("id", null);
            p.path = o.optString("path", null);
            p.title = o.optString("title", null);
            p.folder = o.optString("folder", null);
            p.createdAt = o.optLong("createdAt");
            p.source = o.optString("source", null);
            p.modified = o.optLong("modified");
            p.count = o.optInt("count");
            p.creator = o.optString("creator", null);
            p.location = o.optString("location", null);
            p.info = o.optString("info", null);
            p.image = o.optString("image", null);
            p.description = o.optString("description", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            // order, repeatMode, state and currentIndex are required: a missing key throws
            // JSONException, which getPlaylist turns into IOException.
            p.order = PlaylistOrder.valueOf(o.getString("order"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.expansionMode = o.has("expansionMode") ? ExpansionMode.valueOf(o.getString("expansionMode")) : null;
            p.state = AudioService.PlaybackState.valueOf(o.getString("state"));
            // currentIndex is restored as saved, even -1, and is not checked against the track
            // count.
            p.currentIndex = o.getInt("currentIndex");
            return p;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays, reading each playlist file (M3U) among them
     * into tracks.
     */
    public static class PlaylistExpander {
        private enum Stage { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so cancel() from another thread stops the loop between tracks and between M3U
         * entries.
         */
        private volatile Stage stage = Stage.PENDING;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public String id;
        public String title;
        public long created;
        public String source;
        public long modified;
        public int count;
        public String creator;
        public String location;
        public String info;
        public String image;
        public String description;
        public String ownerClassName;
        public ExpansionMode expansionMode;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public PlaylistExpander(String id, String title) {
            // Uses AndromoApplication.appContext for reading assets.
            this(AndromoApplication.appContext);
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The four resource arrays are parallel, one entry per track.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING; a later call finds DONE, FAILED or
            // CANCELLED and adds nothing.
            if (stage == Stage.PENDING) {
                stage = Stage.RUNNING;
            }
            try {
                // files sets the count, so titles, descriptions and types must be at least as
                // long; a cancel stops before the next track.
                for (int i = 0; i < files.length && stage == Stage.RUNNING; i++) {
                    TrackType type = TrackType.fromName(trackTypes[i]);
                    if (type == TrackType.PLAYLIST) {
                        // A playlist entry's own title is not used; its description goes to every
                        // track read from it.
                        readM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (stage == Stage.RUNNING) {
                    stage = Stage.DONE;
                }
            } catch (IOException e) {
                // One unreadable M3U fails the whole expansion, and build() then returns null.
                e.printStackTrace();
                stage = Stage.FAILED;
            }
            return this;
        }

        /** The playlist built, or null when a playlist file could not be read. */
        public Playlist build() {
            // A cancelled or unfinished expansion still builds, with the tracks gathered so far.
            if (stage == Stage.FAILED) {
                return null;
            }
            // A copy, so the expander's list and the playlist's list stay apart.
            Playlist p = new Playlist(new ArrayList<AudioItem>(items));
            p.id = id;
            p.title = title;
            // folder is the id up to its last '/', e.g. "surah/list" gives "surah"; an id without
            // '/', or a null id, gives "".
            p.folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
            p.createdAt = created;
            p.source = source;
            p.modified = modified;
            p.count = count;
            p.creator = creator;
            p.location = location;
            p.info = info;
            p.image = image;
            p.description = description;
            p.ownerClassName = ownerClassName;
            p.expansionMode = expansionMode;
            p.order = order;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            stage = Stage.CANCELLED;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        /** Adds the entries of an M3U file, a URL or an asset in the playlist's folder. */
        private void readM3u(String file, String description) throws IOException {
            boolean web = file.startsWith("http://") || file.startsWith("https://");
            String folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) + "/" : "";
            InputStream in = web ? new URL(file).openStream() : context.getAssets().open(folder + file);
            String entryTitle = null;
            // Blank lines and '#' lines other than #EXTINF are skipped.
            for (String line : read(in).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:") && line.contains(",")) {
                    // "#EXTINF:123,Track A" gives the title "Track A" to the next entry line; an
                    // #EXTINF without a comma is ignored.
                    entryTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#") && stage == Stage.RUNNING) {
                    boolean webEntry = line.startsWith("http://") || line.startsWith("https://");
                    // Without a preceding #EXTINF title the name is the last path segment, e.g.
                    // "dir/t.mp3" gives "t.mp3".
                    String name = entryTitle != null ? entryTitle : line.substring(line.lastIndexOf('/') + 1);
                    items.add(new AudioItem(line, name, description, webEntry ? TrackType.URL : TrackType.ASSET));
                    // Each #EXTINF title is used for one entry only.
                    entryTitle = null;
                }
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        // Closing the reader also closes the stream passed in, for both asset and web sources.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Every line, the last included, ends in '\n', whatever line endings the source
                // used.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
