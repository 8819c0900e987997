package com.ixlerel.dev500880.app739913;

import android.content.Context;
import android.content.res.Resources;

import com.ixlerel.dev500880.app739913.Playlist.PlaylistFile.State;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the repeat and shuffle modes that decide
 * which track comes next, and the header fields the playlist managers carry over when they
 * expand it. Lists built from the same arrays share an id, so copies can be told to be the same.
 */
public class Playlist {

    /**
     * ONE_TRACK repeats only a track that ended by itself; a manual next still moves on.
     * ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE walks the tracks through order; SEQUENTIAL walks them by index.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /** Where the list came from: AUTOMATIC lists are built from the app's resource arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the player moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator for every list; shuffle() runs wherever it is called.
     */
    private static final Random RANDOM = new Random();

    /**
     * Copies share this id, and isSameList compares it. A null id matches only the same object.
     */
    public String id;
    public String name;
    /** Asset folder the asset tracks are under; empty for the top of the assets. */
    public String folder = "";
    public String className;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    /** The player's state when the list was last handed over, so rows can show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** The entries the list was built from, before expansion (parallel arrays). */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /** Header fields, kept across expansion and saving. */
    public String titleSource, descriptionSource, typeSource, extraSource;
    public String path, type, description, version;
    public String author, category, artwork;
    public String defaultArtist, defaultImage, defaultAlbum, defaultGenre;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order in SHUFFLE mode: order[k] is the index of the k-th track played. */
    private int[] order = new int[0];
    /**
     * -1 when there is no current track. It is not range-checked on set, and any invalid value
     * reads as no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Whether the arrays name an entry that must be expanded by the playlist manager (an m3u
     * list) before the list can be played.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        // The types array may be shorter than the files array; a missing type is parsed as null
        // and decided from the file.
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** First index of the same track (see AudioItem.isSameItem), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track that follows the current one in the play order. A completed track is
     * played again under ONE_TRACK; after the last track the list starts over only under
     * ALL_TRACKS. Returns false, leaving the current track, when there is nothing to move to.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Replays only on completion and only with a valid current track; otherwise ONE_TRACK
        // advances like OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 when there is no valid current track, so next goes to the first track in play order.
        final int position = positionOf(currentIndex);
        // For example, with 3 tracks position 2 is last: 3 < 3 fails, so it wraps or stops.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before the current one in the play order; from the first track it goes
     * to the last only under ALL_TRACKS, otherwise it stays and returns false.
     */
    public boolean previous() {
        final int position = positionOf(currentIndex);
        // With no valid current track position is -1. ALL_TRACKS then jumps to the last track, and
        // the isEmpty test keeps trackAt(-1) from running.
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = trackAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode, the current track first so it is not heard again
     * before the others.
     */
    public void shuffle() {
        final int n = items.size();
        order = sequence(n);
        // Fisher-Yates: each permutation of the n indices is equally likely.
        for (int i = n - 1; i > 0; i--) {
            final int j = RANDOM.nextInt(i + 1);
            final int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Swaps the current track to the front, for example [2,0,1] with current 1 gives [1,0,2].
        // An invalid current index matches nothing, so the order stays as drawn. currentIndex
        // itself does not change.
        for (int k = 0; k < n; k++) {
            if (order[k] == currentIndex) {
                order[k] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /** The same list (see isSameList) in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares order even in SEQUENTIAL mode, where it is normally 0..n-1.
        return isSameList(other) && playlistMode == other.playlistMode && Arrays.equals(order, other.order);
    }

    /** Another copy of the same list: the same id. */
    public boolean isSameList(Playlist other) {
        // A null id never matches another object, not even one whose id is also null.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very list object, not merely a copy with the same id. */
    public boolean matches(Object other) {
        return other == this;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // An index missing from order falls back to itself, matching trackAt when order does not
        // fit the track count.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
        }
        return index;
    }

    private int trackAt(int position) {
        // A stale order, with a length other than the track count, is ignored and the position is
        // used as the index.
        return playlistMode == PlaylistMode.SHUFFLE && order.length == items.size() ? order[position] : position;
    }

    private static int[] sequence(int n) {
        final int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = i;
        }
        return result;
    }

    /** Copies everything but the tracks, the order and the current index. */
    private void copyHeader(Playlist from) {
        id = from.id;
        name = from.name;
        folder = from.folder;
        className = from.className;
        origin = from.origin;
        repeatMode = from.repeatMode;
        playlistMode = from.playlistMode;
        playerState = from.playerState;
        files = from.files;
        titles = from.titles;
        descriptions = from.descriptions;
        trackTypes = from.trackTypes;
        titleSource = from.titleSource;
        descriptionSource = from.descriptionSource;
        typeSource = from.typeSource;
        extraSource = from.extraSource;
        path = from.path;
        type = from.type;
        description = from.description;
        version = from.version;
        author = from.author;
        category = from.category;
        artwork = from.artwork;
        defaultArtist = from.defaultArtist;
        defaultImage = from.defaultImage;
        defaultAlbum = from.defaultAlbum;
        defaultGenre = from.defaultGenre;
    }

    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        order = sequence(items.size());
        // A new list starts at its first track, or at -1 when empty.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Puts a playlist together: the header fields, then the entries from the four resource
     * arrays (files, titles, descriptions, track types). build() makes the tracks, expanding each
     * m3u entry into the tracks it names. The playlist managers run build() on their worker
     * thread and may cancel it from the main thread.
     */
    public static class PlaylistBuilder extends Playlist {

        /**
         * Volatile because cancel() comes from the main thread while build() runs on the worker.
         */
        private volatile State state = State.PENDING;

        /**
         * The context is not used; id and name stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends entries; the four arrays run in parallel, a missing title or type is empty. */
        public PlaylistBuilder addTracks(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            // newFiles sets the count and must not be null. Extra titles, descriptions or types
            // are dropped.
            final int n = newFiles.length;
            files = append(files, newFiles, n);
            titles = append(titles, newTitles, n);
            descriptions = append(descriptions, newDescriptions, n);
            trackTypes = append(trackTypes, newTypes, n);
            return this;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Makes the playlist; null when cancelled meanwhile or when an m3u entry can't be read.
         */
        public Playlist build() {
            // A builder cancelled before build() never starts.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            final List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel takes effect at the next entry.
                if (state == State.CANCELLED) {
                    return null;
                }
                final AudioItem.TrackType trackType = AudioItem.TrackType.parse(trackTypes[i], files[i]);
                if (trackType.isExpandable()) {
                    try {
                        // One unreadable m3u fails the whole build and marks it FAILED.
                        readM3u(files[i], titles[i], descriptions[i], tracks);
                    } catch (IOException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                        return null;
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            // The result is a plain Playlist, not a builder. It keeps the builder's header and id.
            final Playlist playlist = new Playlist();
            playlist.copyHeader(this);
            playlist.setItems(tracks);
            // readM3u stops early on cancel and leaves a partial list, so it is checked again
            // here.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        /**
         * Adds the tracks an m3u list names, one uri a line; "#EXTINF:length,title" names the
         * next track, other "#" lines are skipped. A list on the web names streams, an asset
         * list names assets under the folder.
         */
        private void readM3u(String uri, String title, String trackDescription, List<AudioItem> tracks) throws IOException {
            final boolean web = AudioItem.isWebUri(uri);
            // A web list is opened on the calling thread, which must not be the main thread.
            final InputStream in = web ? new URL(uri).openStream()
                    : AppContext.get().getAssets().open(AudioItem.assetPath(folder, uri));
            // Closing the reader also closes the stream opened above.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String nextTitle = null;
                String line;
                // A cancel stops reading at the next line.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    line = line.trim();
                    // The ':' makes a comma at index 0 impossible; the title is everything after
                    // the first comma. For example "#EXTINF:123,A, B" gives "A, B".
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        nextTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each line's type comes from its own uri, so a non-web line in a web list
                        // is still taken as an asset.
                        final AudioItem.TrackType trackType = AudioItem.isWebUri(line)
                                ? AudioItem.TrackType.STREAM : AudioItem.TrackType.ASSET;
                        // With no #EXTINF the entry's own title is used. Clearing nextTitle makes
                        // a title apply to one uri only.
                        tracks.add(new AudioItem(line, nextTitle != null ? nextTitle : title, trackDescription, trackType));
                        nextTitle = null;
                    }
                }
            }
        }

        private static String[] append(String[] base, String[] added, int n) {
            // For example, base ["a","b"] with added ["c"] and n 3 gives ["a","b","c","",""].
            final String[] old = base != null ? base : new String[0];
            final String[] result = Arrays.copyOf(old, old.length + n);
            for (int i = 0; i < n; i++) {
                result[old.length + i] = added != null && i < added.length ? added[i] : "";
            }
            return result;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. The managers poll the
     * state and set it to CANCELLED from the main thread; a read that sees it stops.
     */
    public static class PlaylistFile {

        /** The work state of a file read or write, and of a builder's build. */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile: set to CANCELLED from the main thread while a read runs on the worker.
         */
        public volatile State state = State.PENDING;
        /** Modification time of the file read, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;
        private String text;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file; FileNotFoundException when there is none. toPlaylist then makes
         * the playlist of what was read.
         */
        public void read(Context context, String fileName) throws IOException {
            final File file = context.getFileStreamPath(fileName);
            // Thrown before the state changes, so a missing file leaves the state as it was.
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            // A read cancelled before it starts leaves text null, and toPlaylist then throws.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                lastModified = file.lastModified();
                final StringBuilder sb = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                // A cancel mid-read still keeps the part already read in text, with the state left
                // CANCELLED; check isCancelled before toPlaylist.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    sb.append(line).append('\n');
                }
                text = sb.toString();
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * The context is not used. Bad JSON and unknown enum names both come out as IOException.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            if (text == null) {
                throw new IOException("nothing read");
            }
            try {
                return fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist", e);
            }
        }

        /** Writes the playlist given at construction to the named file, replacing it. */
        public void write(Context context, String fileName) throws IOException {
            // Needs the playlist given to PlaylistFile(Playlist). It runs even when the state is
            // CANCELLED.
            state = State.RUNNING;
            // MODE_PRIVATE replaces the whole file rather than appending.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                writer.write(toJson(playlist).toString());
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // Callers handle a single exception type for both failures.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = State.DONE;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /** The last read or write broke off with an error. */
        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        static JSONObject toJson(Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json's put drops the key when the value is null; fromJson's optString(name,
            // null) restores it as null.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("className", p.className);
            json.put("origin", p.origin != null ? p.origin.name() : null);
            // Both modes must be non-null here, and fromJson requires both keys.
            json.put("repeatMode", p.repeatMode.name()).put("playlistMode", p.playlistMode.name());
            json.put("playerState", p.playerState != null ? p.playerState.name() : null);
            json.put("files", new JSONArray(Arrays.asList(p.files))).put("titles", new JSONArray(Arrays.asList(p.titles)));
            json.put("descriptions", new JSONArray(Arrays.asList(p.descriptions)));
            json.put("trackTypes", new JSONArray(Arrays.asList(p.trackTypes)));
            json.put("titleSource", p.titleSource).put("descriptionSource", p.descriptionSource);
            json.put("typeSource", p.typeSource).put("extraSource", p.extraSource);
            json.put("path", p.path).put("type", p.type).put("description", p.description).put("version", p.version);
            json.put("author", p.author).put("category", p.category).put("artwork", p.artwork);
            json.put("defaultArtist", p.defaultArtist).put("defaultImage", p.defaultImage);
            json.put("defaultAlbum", p.defaultAlbum).put("defaultGenre", p.defaultGenre);
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("collection", item.collection)
                        .put("subtitle", item.subtitle).put("creator", item.creator)
                        .put("trackType", item.trackType.name()));
            }
            json.put("tracks", tracks);
            // Current index and play order are saved so the list resumes at the same track in the
            // same shuffle.
            json.put("order", new JSONArray(p.order));
            json.put("currentIndex", p.currentIndex);
            return json;
        }

        /**
         * Required keys: repeatMode, playlistMode, the four arrays, tracks, order, currentIndex. A
         * missing one throws JSONException, and an unknown enum name throws
         * IllegalArgumentException.
         */
        static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", "");
            p.className = json.optString("className", null);
            // An absent origin reads back as null, not AUTOMATIC.
            p.origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.playerState = json.has("playerState") ? AudioService.PlaybackState.valueOf(json.getString("playerState")) : null;
            p.files = strings(json.getJSONArray("files"));
            p.titles = strings(json.getJSONArray("titles"));
            p.descriptions = strings(json.getJSONArray("descriptions"));
            p.trackTypes = strings(json.getJSONArray("trackTypes"));
            p.titleSource = json.optString("titleSource", null);
            p.descriptionSource = json.optString("descriptionSource", null);
            p.typeSource = json.optString("typeSource", null);
            p.extraSource = json.optString("extraSource", null);
            p.path = json.optString("path", null);
            p.type = json.optString("type", null);
            p.description = json.optString("description", null);
            p.version = json.optString("version", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.defaultArtist = json.optString("defaultArtist", null);
            p.defaultImage = json.optString("defaultImage", null);
            p.defaultAlbum = json.optString("defaultAlbum", null);
            p.defaultGenre = json.optString("defaultGenre", null);
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject t = tracks.getJSONObject(i);
                p.items.add(new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), t.optString("collection", null),
                        t.optString("subtitle", null), t.optString("creator", null),
                        AudioItem.TrackType.valueOf(t.getString("trackType"))));
            }
            final JSONArray order = json.getJSONArray("order");
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            // Taken as stored, without checking it against the track count.
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            final String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                // JSON null stays null instead of becoming the text "null".
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }
    }
}
