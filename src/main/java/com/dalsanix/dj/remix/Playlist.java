/*
 * Holds a track list with its cursor, together with a Builder that assembles one and a FileStore
 * that saves and restores one as JSON. Builder gathers AudioItems from resource arrays or, for
 * feed entries, from RSS fetched over HTTP. build() copies them into an unmodifiable list with the
 * cursor on the first track, shuffling when the mode asks for it. FileStore is made either to
 * write a given playlist, or with no playlist for read() followed by toPlaylist(). shuffle,
 * advance and previous are synchronized on the Playlist, while the getters and setCurrentIndex use
 * the volatile fields without a lock.
 */
package com.dalsanix.dj.remix;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor and play modes. The screens and AudioService share
 * one instance: the item list is replaced as a whole, never changed in place, so a reader on
 * another thread always sees a whole list.
 */
public class Playlist {

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The screen's class name; it tells whose list the service is playing. */
    public String id;
    /**
     * Free text describing the list as a whole, copied from the Builder or the JSON file. Any of
     * them may be null.
     */
    public String name, title, artist, description, genre, link, version, coverArt;
    /** The asset folder, e.g. "Audio566632/playlist_0"; also the ringtone folder. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayState state = AudioService.PlayState.Stopped;

    /**
     * Starts as the shared immutable empty list. Builder and FileStore replace it with an
     * unmodifiable copy.
     */
    private volatile List<AudioItem> items = Collections.emptyList();
    /**
     * -1 means no current track. Otherwise it is an index into items.
     */
    private volatile int currentIndex = -1;

    Playlist() {
    }

    /** True when any entry of the types array needs the manager's EXPAND. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Returns at the first expandable type. Only the types array is read.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.isExpandableType(type)) {
                return true;
            }
        }
        return false;
    }

    /** Items are held in memory from the start, so there is nothing to wait for. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        // The volatile list is read once, so the bounds check and the get use the same list even
        // if a shuffle swaps it in between.
        List<AudioItem> list = items;
        return i >= 0 && i < list.size() ? list.get(i) : null;
    }

    public String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Takes -1 (no current track) up to size() - 1; other values are ignored. */
    public void setCurrentIndex(int i) {
        // With 3 items, -1, 0, 1 and 2 are taken. 3 or -2 leave the cursor where it was.
        if (i >= -1 && i < size()) {
            currentIndex = i;
        }
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public boolean isSelectable(int i) {
        return getItem(i) != null;
    }

    public int indexOf(AudioItem item) {
        List<AudioItem> list = items;
        // Compares with AudioItem.isSameTrack, while indexOf(String) below compares only the url
        // field. A null argument gives -1 in both.
        for (int i = 0; item != null && i < list.size(); i++) {
            if (item.isSameTrack(list.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        List<AudioItem> list = items;
        for (int i = 0; url != null && i < list.size(); i++) {
            if (url.equals(list.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list (the same id), whatever its instance or order. */
    public boolean matches(Playlist other) {
        // A list without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same tracks at the same positions. */
    public boolean isEquivalentTo(Playlist other) {
        // Both lists are read again at each step through getItem, so a list swapped during the
        // loop is compared by position as it is then.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the cursor stays on the same track. */
    public synchronized void shuffle() {
        // The current track is taken before the reorder, so the cursor can follow it to its new
        // position.
        AudioItem current = getCurrentItem();
        List<AudioItem> list = new ArrayList<AudioItem>(items);
        Collections.shuffle(list);
        // The track is found in the new list by List.indexOf. With no current track the cursor
        // keeps its old value, normally -1.
        int index = current != null ? list.indexOf(current) : currentIndex;
        items = Collections.unmodifiableList(list);
        currentIndex = index;
    }

    /** Moves the cursor to the next track; past the end it wraps only with ALL_TRACKS. */
    public synchronized void advance(AdvanceReason reason) {
        // With 3 items, index 1 goes to 2. Index 2 stays at 2 unless the repeat mode is
        // ALL_TRACKS, which sends it to 0. Index -1 goes to 0.
        int size = size();
        if (size == 0) {
            currentIndex = -1;
        } else if (currentIndex < size - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Moves the cursor to the previous track; before the start it wraps only with ALL_TRACKS. */
    public synchronized void previous() {
        // With 3 items, -1 and 1 both go to 0. Index 0 stays unless the repeat mode is ALL_TRACKS,
        // which sends it to 2.
        int size = size();
        if (size == 0) {
            currentIndex = -1;
        } else if (currentIndex == -1) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
        }
    }

    /**
     * Makes a Playlist from the resource arrays, or, for expansion on a manager's worker thread,
     * from feeds fetched over HTTP.
     */
    public static class Builder {
        /**
         * Used for both the connect and the read timeout of each feed fetch.
         */
        private static final int TIMEOUT_MS = 15000;

        public String id, name, title, artist, description, genre, link, version, coverArt, folder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collected in order of addition and copied by build(), so the built Playlist does not
         * share this list.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean cancelled;
        /**
         * True from construction until a withResources or addTracks call ends. Another thread can
         * poll it to see whether the tracks are complete.
         */
        private volatile boolean adding = true;
        private volatile boolean building;
        /**
         * Set only when a feed could not be fetched or parsed. It makes build() return null.
         */
        private boolean failed;

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one item per entry of the four parallel arrays; no network. */
        public Builder withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // files decides the count. Shorter titles, descriptions or types arrays give null for
            // the missing entries.
            for (int i = 0; i < files.length; i++) {
                tracks.add(newItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            adding = false;
            return this;
        }

        /** Adds the entries, fetching the episodes of each podcast feed. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            try {
                // A cancel is noticed between entries. The feed parser also stops at the next XML
                // event.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    if (AudioItem.isExpandableType(at(types, i))) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                            return this;
                        }
                    } else {
                        tracks.add(newItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                    }
                }
                return this;
            } finally {
                // Runs on every return, so isAdding() turns false even after a failure or a
                // runtime exception.
                adding = false;
            }
        }

        /** Null when cancelled or when a feed could not be had; an empty list is a template. */
        public Playlist build() {
            building = true;
            try {
                // A cancel that comes after the tracks were added still stops the build here.
                if (isCancelled() || failed) {
                    return null;
                }
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                p.title = title;
                p.artist = artist;
                p.description = description;
                p.genre = genre;
                p.link = link;
                p.version = version;
                p.coverArt = coverArt;
                p.folder = folder;
                // A null mode leaves the Playlist's own default in place.
                if (expandMode != null) {
                    p.expandMode = expandMode;
                }
                if (playbackMode != null) {
                    p.playbackMode = playbackMode;
                }
                if (repeatMode != null) {
                    p.repeatMode = repeatMode;
                }
                p.items = Collections.unmodifiableList(new ArrayList<AudioItem>(tracks));
                // The cursor is set before shuffling, so shuffle() keeps the first track of the
                // input as the current one at its new position.
                p.currentIndex = tracks.isEmpty() ? -1 : 0;
                if (p.playbackMode == PlaybackMode.SHUFFLE) {
                    p.shuffle();
                }
                return p;
            } finally {
                building = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAdding() {
            return adding;
        }

        public boolean isBuilding() {
            return building;
        }

        private static String at(String[] array, int i) {
            // A null array or one too short gives null instead of an exception.
            return array != null && i < array.length ? array[i] : null;
        }

        private static AudioItem newItem(String file, String title, String description, String type) {
            AudioItem item = new AudioItem();
            item.url = file;
            item.title = title;
            item.description = description;
            // The source is chosen from the declared type together with the file string.
            item.source = AudioItem.fromTrackType(type, file);
            return item;
        }

        /** Adds a URL item for each RSS 2.0 item that has an enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // No encoding is given, so the parser takes it from the XML itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // Collects every TEXT event since the last start tag, so text split over several
                // events is joined before it is stored.
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && !isCancelled(); event = parser.next()) {
                    // getName() is null for TEXT and document events. The tag checks below only
                    // compare it.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text = "";
                        // Each item tag starts a fresh AudioItem. An enclosure outside an item is
                        // ignored because item is null there.
                        if ("item".equals(tag)) {
                            item = new AudioItem();
                            item.source = AudioItem.Source.URL;
                        } else if (item != null && "enclosure".equals(tag)) {
                            item.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("title".equals(tag)) {
                            item.title = text.trim();
                        } else if ("description".equals(tag)) {
                            item.description = text.trim();
                        } else if ("item".equals(tag)) {
                            // Items without an enclosure url are dropped. If the feed is cut
                            // short, the last half-built item is lost with it.
                            if (item.url != null && item.url.length() > 0) {
                                tracks.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class FileStore {
        /**
         * READING and WRITING are set by the constructors, DONE and FAILED by read and write.
         * CANCELLED is only ever set from outside through the public field.
         */
        public enum State { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, because another thread sets CANCELLED while read() runs.
         */
        public volatile State state;
        /** The file's time in ms, set by read(). */
        public long timestamp;

        /**
         * Null for a store made to read.
         */
        private final Playlist playlist;
        /**
         * Set only by a read that completes. Until then, toPlaylist sees an empty object.
         */
        private JSONObject json;

        public FileStore() {
            playlist = null;
            state = State.READING;
        }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
            state = State.WRITING;
        }

        public void read(Context context, String filename) throws FileNotFoundException, IOException {
            if (isCancelled()) {
                return;
            }
            // Kept to take the file's modification time after a successful parse.
            File file = context.getFileStreamPath(filename);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // A cancel stops the copy between buffers.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled read leaves json unchanged and the state at CANCELLED, and it throws
                // nothing.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = file.lastModified();
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException("Malformed playlist file " + filename, e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** The playlist read last; never null. */
        public Playlist toPlaylist(Context context) {
            Playlist p = new Playlist();
            // With nothing read, the result is an empty playlist with the default modes, a null id
            // and a cursor of -1.
            JSONObject o = json != null ? json : new JSONObject();
            // Missing keys give null. toJson puts null values, and JSONObject.put with null leaves
            // the key out, so null fields come back as null.
            p.id = o.optString("id", null);
            p.folder = o.optString("folder", null);
            p.name = o.optString("name", null);
            p.title = o.optString("title", null);
            p.artist = o.optString("artist", null);
            p.description = o.optString("description", null);
            p.genre = o.optString("genre", null);
            p.link = o.optString("link", null);
            p.version = o.optString("version", null);
            p.coverArt = o.optString("coverArt", null);
            // optString gives "" for a missing key, which Enum.valueOf rejects, so the fallback is
            // used. An unknown name such as "LOOP" also falls back.
            p.expandMode = valueOf(ExpandMode.class, o.optString("expandMode"), ExpandMode.AUTOMATIC);
            p.playbackMode = valueOf(PlaybackMode.class, o.optString("playbackMode"), PlaybackMode.SEQUENTIAL);
            p.repeatMode = valueOf(RepeatMode.class, o.optString("repeatMode"), RepeatMode.OFF);
            List<AudioItem> list = new ArrayList<AudioItem>();
            JSONArray array = o.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                // Entries that are not objects are skipped, so the item count can be lower than
                // the array length.
                JSONObject t = array.optJSONObject(i);
                if (t == null) {
                    continue;
                }
                AudioItem item = new AudioItem();
                item.url = t.optString("url", null);
                item.title = t.optString("title", null);
                item.description = t.optString("description", null);
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.extra = t.optString("extra", null);
                // Without a stored source, the source is derived from the url alone.
                item.source = valueOf(AudioItem.Source.class, t.optString("source"),
                        AudioItem.fromTrackType(null, item.url));
                list.add(item);
            }
            p.items = Collections.unmodifiableList(list);
            int index = o.optInt("currentIndex", 0);
            // A missing index gives 0. An out-of-range one, such as 7 with 3 items, also gives 0.
            // An empty list always gives -1.
            p.currentIndex = list.isEmpty() ? -1 : (index >= 0 && index < list.size() ? index : 0);
            return p;
        }

        /** Writes beside the file first, so a failed write keeps the old file. */
        public void write(Context context, String filename) throws IOException {
            // The temporary file sits beside the target in the same private folder, so the rename
            // moves it within one directory.
            String tmpName = filename + ".tmp";
            try {
                // The JSON is built before any file is opened, so a JSONException leaves no
                // temporary file on disk.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Only a completed write reaches the rename, so the named file holds either the
                // old data or the whole new data.
                if (!context.getFileStreamPath(tmpName).renameTo(context.getFileStreamPath(filename))) {
                    throw new IOException("Unable to replace " + filename);
                }
                setState(State.DONE);
            } catch (JSONException | IOException e) {
                // On any failure the temporary file is removed, and the original file is left as
                // it was.
                context.getFileStreamPath(tmpName).delete();
                setState(State.FAILED);
                // A JSONException is wrapped so that callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** A cancel set from outside is never overwritten. */
        private void setState(State newState) {
            // Later DONE or FAILED results cannot hide a cancel that was set while the work ran.
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("folder", p.folder);
            // The cursor is saved with the list, so toPlaylist restores the same current track
            // when the index is still in range.
            o.put("currentIndex", p.currentIndex);
            o.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
            o.put("playbackMode", p.playbackMode != null ? p.playbackMode.name() : null);
            o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            o.put("name", p.name);
            o.put("title", p.title);
            o.put("artist", p.artist);
            o.put("description", p.description);
            o.put("genre", p.genre);
            o.put("link", p.link);
            o.put("version", p.version);
            o.put("coverArt", p.coverArt);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("url", item.url);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("album", item.album);
                t.put("artist", item.artist);
                t.put("extra", item.extra);
                t.put("source", item.source != null ? item.source.name() : null);
                array.put(t);
            }
            o.put("items", array);
            return o;
        }

        /**
         * Any RuntimeException from Enum.valueOf, such as one for a null or unknown name, gives
         * the fallback.
         */
        private static <E extends Enum<E>> E valueOf(Class<E> type, String name, E fallback) {
            try {
                return Enum.valueOf(type, name);
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }
}
