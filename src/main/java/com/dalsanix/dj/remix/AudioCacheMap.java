/*
 * Tracks, per URL, a cached audio file's name, state, downloaded flag and progress, and saves and
 * loads that table as a versioned binary file. It also derives file names and paths in one shared
 * cache folder. Queries return copies or plain values. Every setter goes through change, which
 * creates the item if needed, applies the edit, evicts past capacity, then notifies and deletes
 * the evicted files. Load and save of one file name are serialised by a per-name lock shared by
 * all instances, separate from the map's own lock.
 */
package com.dalsanix.dj.remix;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records, keyed by URL, in least-recently-used order, with their files in one
 * cache folder. It is used from several threads: every method holds the map's lock while it works
 * and calls the listener and the delete callback only after letting it go.
 */
public class AudioCacheMap {

    /**
     * Called once per evicted file with its key, its absolute path and whether the delete
     * succeeded.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** A read-only map with nothing in it, compared by identity. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    private static final int MAGIC = 0x41434D31; // "ACM1"
    private static final int VERSION = 1;
    /**
     * One lock object per cache file name, made on first use and kept, so every instance gets the
     * same lock for a name.
     */
    private static final Map<String, Object> fileLocks = new HashMap<String, Object>();
    /**
     * Static, so the folder is worked out once and shared by all instances; volatile, so a value
     * set on one thread is seen on others.
     */
    private static volatile String directory;

    /**
     * Read once into a local before use, so another thread clearing it cannot null it between the
     * check and the call.
     */
    public volatile CacheListener.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Item count above which eviction starts; 0 for the shared empty map.
     */
    private final int capacity;
    /**
     * The third argument true orders entries by access, so get and put move an entry to the end
     * and iteration starts at the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The lock that serialises load, save and update of one cache file. */
    static Object lockFor(String fileName) {
        // The global lock is held only for the lookup, not for the file work done under the
        // returned lock.
        synchronized (fileLocks) {
            Object lock = fileLocks.get(fileName);
            if (lock == null) {
                lock = new Object();
                fileLocks.put(fileName, lock);
            }
            return lock;
        }
    }

    // ---- persistence ----

    /** Replaces the items with those of the file getFilesDir()/fileName. */
    public void load(Context context, String fileName, Cancelable cancelable) throws IOException {
        ConnectivityUtils.init(context);
        // Records go into a separate map first, so a failed or cancelled read leaves the current
        // items untouched.
        LinkedHashMap<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        synchronized (lockFor(fileName)) {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getAbsolutePath());
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
            try {
                // Both MAGIC and VERSION must match, so a file of any other layout is rejected
                // rather than misread.
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    throw new IOException("Not an audio cache file: " + fileName);
                }
                int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad item count in " + fileName);
                }
                // Records come back in saved order, least recently used first, and putAll re-adds
                // them in that order, so the eviction order survives a reload.
                for (int i = 0; i < count; i++) {
                    if (cancelable != null && cancelable.isCancelled()) {
                        return;
                    }
                    CacheItem item = new CacheItem(readString(in));
                    item.fileName = readString(in);
                    item.state = stateOf(readString(in));
                    item.downloaded = in.readBoolean();
                    item.progress = in.readInt();
                    loaded.put(item.key, item);
                }
            } finally {
                in.close();
            }
        }
        // The shared empty map still reads and checks the file but never takes its items.
        if (this == emptyCache) {
            return;
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /** Writes a snapshot in one step: on failure the old file stays. */
    public void save(Context context, String fileName, Cancelable cancelable) throws IOException {
        ConnectivityUtils.init(context);
        List<CacheItem> snapshot = new ArrayList<CacheItem>();
        // Copies are taken under the map lock, so the slow write runs without holding it and
        // without seeing later edits.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                snapshot.add(new CacheItem(item));
            }
        }
        synchronized (lockFor(fileName)) {
            // A cancel here returns before startWrite, leaving the existing file as it was.
            if (cancelable != null && cancelable.isCancelled()) {
                return;
            }
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), fileName));
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(snapshot.size());
                // Each record holds key, file name, state name, flag and progress, in the order
                // load reads them back.
                for (CacheItem item : snapshot) {
                    writeString(out, item.key);
                    writeString(out, item.fileName);
                    writeString(out, item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.progress);
                }
                out.flush();
                // finishWrite commits the new file; on any failure failWrite drops it, the
                // previous file stays current, and the error is rethrown.
                file.finishWrite(stream);
            } catch (IOException | RuntimeException e) {
                file.failWrite(stream);
                throw e;
            }
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Caps a string at 1 << 20 = 1,048,576 bytes, so a damaged length cannot cause a huge
        // allocation.
        if (length < 0 || length > 1 << 20) {
            throw new IOException("Bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // A null is written as empty, so it loads back as an empty string and never as null.
        byte[] bytes = (s != null ? s : "").getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * A name not in ItemState loads as NONE instead of failing the whole load.
     */
    private static CacheItem.ItemState stateOf(String name) {
        try {
            return CacheItem.ItemState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.ItemState.NONE;
        }
    }

    // ---- queries ----

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so this check leaves the eviction order unchanged.
        return key != null && key.length() > 0 && items.containsKey(key);
    }

    /** A detached copy, or a blank item; never null. */
    public synchronized CacheItem getItem(String key) {
        // Here and in getState and isDownloaded, items.get counts as an access and moves the item
        // to the most recently used end.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.ItemState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.ItemState.NONE;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /** The key whose file is the one at path, else "". */
    public synchronized String getKey(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        // Only the file name is compared, so a path in any folder matches; items with an empty
        // file name never match.
        String name = new File(path).getName();
        for (CacheItem item : items.values()) {
            if (item.fileName.length() > 0 && item.fileName.equals(name)) {
                return item.key;
            }
        }
        return "";
    }

    /** The file of a tracked key, an absolute path as it is, or a file name in the cache folder. */
    public synchronized String getPath(String keyOrFileName) {
        String dir = getDirectory();
        if (keyOrFileName == null || keyOrFileName.length() == 0 || dir.length() == 0) {
            return "";
        }
        // Checked first, so a tracked key is never read as a path; an untracked string containing
        // "://" gives "", and song.mp3 becomes the folder plus /song.mp3.
        CacheItem item = items.get(keyOrFileName);
        if (item != null) {
            return item.fileName.length() > 0 ? new File(dir, item.fileName).getAbsolutePath() : "";
        }
        if (keyOrFileName.startsWith("/")) {
            return keyOrFileName;
        }
        if (keyOrFileName.contains("://")) {
            return "";
        }
        return new File(dir, keyOrFileName).getAbsolutePath();
    }

    /**
     * The cache folder: audio_cache in the app's external files when they are mounted, else in
     * its internal files; "" before ConnectivityUtils.init.
     */
    public String getDirectory() {
        String dir = directory;
        if (dir == null) {
            Context context = ConnectivityUtils.getContext();
            if (context == null) {
                return "";
            }
            File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    ? context.getExternalFilesDir(null) : null;
            if (base == null) {
                base = context.getFilesDir();
            }
            dir = new File(base, "audio_cache").getAbsolutePath();
            // Cached in the static field, so a later change in storage state does not move the
            // folder for the rest of the process.
            directory = dir;
        }
        return dir;
    }

    /**
     * A file name for a URL, the same each time and different for different URLs, e.g.
     * "Track_01_53952cdc5225a27e.mp3".
     */
    public String toFileName(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }
        String path = url;
        // Query and fragment are cut, then scheme and host, so only the path is left. For a URL
        // ending in /music/My%20Song!.MP3?x=1: path /music/My%20Song!.MP3, decoded segment My
        // Song!.MP3, extension mp3, base My Song!, cleaned to My_Song, giving My_Song_ plus 16 hex
        // digits plus .mp3.
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            // A URL with nothing after the host gives an empty segment, which ends up with the
            // base audio.
            path = slash >= 0 ? path.substring(slash) : "";
        }
        String segment = path.substring(path.lastIndexOf('/') + 1);
        try {
            // Plus signs are escaped first because URLDecoder would turn them into spaces; a bad %
            // escape leaves the segment undecoded.
            segment = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep it as it is
        }
        String ext = "";
        String base = segment;
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String candidate = segment.substring(dot + 1).toLowerCase(java.util.Locale.US);
            // Only 1 to 5 letters or digits count as an extension; anything longer or with other
            // characters stays in the base.
            if (candidate.matches("[a-z0-9]{1,5}")) {
                ext = candidate;
                base = segment.substring(0, dot);
            }
        }
        // Each run of other characters becomes one underscore, then leading and trailing dots and
        // underscores are stripped.
        base = base.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+|[._]+$", "");
        if (base.length() > 48) {
            base = base.substring(0, 48);
        }
        if (base.length() == 0) {
            base = "audio";
        }
        // The hash covers the whole URL, query included, so URLs whose cleaned bases match still
        // get different names.
        return base + "_" + sha1Hex(url).substring(0, 16) + (ext.length() > 0 ? "." + ext : "");
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }

    private static String sha1Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- changes ----

    public void setState(String key, CacheItem.ItemState state) {
        // A null state is stored as NONE; the returned flag decides whether the listener is told.
        final CacheItem.ItemState s = state != null ? state : CacheItem.ItemState.NONE;
        change(key, new Change() {
            public boolean apply(CacheItem item) {
                boolean changed = item.state != s;
                item.state = s;
                return changed;
            }
        });
    }

    public void setDownloaded(String key, final boolean downloaded) {
        change(key, new Change() {
            public boolean apply(CacheItem item) {
                boolean changed = item.downloaded != downloaded;
                item.downloaded = downloaded;
                return changed;
            }
        });
    }

    public void setFileName(String key, String fileName) {
        final String name = fileName != null ? fileName : "";
        change(key, new Change() {
            public boolean apply(CacheItem item) {
                boolean changed = !item.fileName.equals(name);
                item.fileName = name;
                return changed;
            }
        });
    }

    public void setProgress(String key, final int progress) {
        change(key, new Change() {
            public boolean apply(CacheItem item) {
                boolean changed = item.progress != progress;
                item.progress = progress;
                return changed;
            }
        });
    }

    /** A non-zero downloaded sets the flag; the state is set too; one notification. */
    public void update(String key, final int downloaded, CacheItem.ItemState state) {
        final CacheItem.ItemState s = state != null ? state : CacheItem.ItemState.NONE;
        change(key, new Change() {
            public boolean apply(CacheItem item) {
                // A zero downloaded leaves the flag as it is and never clears it.
                boolean changed = item.state != s || (downloaded != 0 && !item.downloaded);
                item.state = s;
                if (downloaded != 0) {
                    item.downloaded = true;
                }
                return changed;
            }
        });
    }

    /** Copies other's items over this map's, other winning. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked, so the two locks
        // are never held together.
        if (other == null || other == this || this == emptyCache) {
            return;
        }
        List<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        List<CacheItem> evicted;
        synchronized (this) {
            for (CacheItem item : copies) {
                // Each put counts as an access, so merged items become the most recently used and
                // existing ones are evicted first.
                items.put(item.key, item);
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    private interface Change {
        boolean apply(CacheItem item);
    }

    /** Applies a change to key's item (made if missing), then notifies outside the lock. */
    private void change(String key, Change change) {
        if (this == emptyCache || key == null || key.length() == 0) {
            return;
        }
        boolean changed;
        CacheItem.ItemState state;
        List<CacheItem> evicted;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A missing key gets a new item, so any setter starts tracking a URL; creation alone
            // notifies only if the new value differs from the new item's.
            if (item == null) {
                item = new CacheItem(key);
                items.put(key, item);
            }
            changed = change.apply(item);
            // Read under the lock, so the listener gets the state right after this change, even
            // when only progress or the file name changed.
            state = item.state;
            // The item just changed sits at the end, so it is evicted only if the map is still
            // over capacity after every removable older item has gone.
            evicted = evict();
        }
        CacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
        deleteFiles(evicted);
    }

    /** Drops the least recently used items past the capacity, never queued or downloading ones. */
    private List<CacheItem> evict() {
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        Iterator<CacheItem> it = items.values().iterator();
        // The loop also stops when the iterator runs out, so with too many queued or downloading
        // items the map stays over capacity.
        while (items.size() > capacity && it.hasNext()) {
            CacheItem item = it.next();
            if (item.state != CacheItem.ItemState.QUEUED && item.state != CacheItem.ItemState.DOWNLOADING) {
                it.remove();
                evicted.add(item);
            }
        }
        return evicted;
    }

    private void deleteFiles(List<CacheItem> evicted) {
        final String dir = getDirectory();
        for (final CacheItem item : evicted) {
            // Items with no file name, or no known cache folder, have nothing to delete and are
            // not reported.
            if (item.fileName.length() == 0 || dir.length() == 0) {
                continue;
            }
            final String path = new File(dir, item.fileName).getAbsolutePath();
            // Each delete is posted to the main looper, so the task starts there whatever thread
            // evicted the item.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            // The callback is read when the delete reports, so the one set at that
                            // time gets the key and the path fixed at eviction.
                            DeleteCallback callback = deleteCallback;
                            if (callback != null) {
                                callback.onDelete(item.key, path, result);
                            }
                        }
                    }).execute(path);
                }
            });
        }
    }
}
