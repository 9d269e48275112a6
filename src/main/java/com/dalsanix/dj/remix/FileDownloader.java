/*
 * Downloads run one at a time on the IntentService worker thread. Cancel requests are handled at
 * once in onStartCommand on the main thread, so they can reach the job that is running instead of
 * waiting in the queue behind it. Cancels are kept per URL as a time, so a queued request reaches
 * onHandleIntent already cancelled if a cancel for the same URL is not older than its TIMESTAMP
 * extra. Each download writes to a .part file beside the target, renames it only when it is
 * complete, and reports through local broadcasts.
 */
package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL to a file per request, on a worker thread. Each request is answered with
 * DOWNLOADING, PROGRESS now and then, and one of DOWNLOADED, CANCELLED or ERROR; every reply
 * carries the request's extras.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.dalsanix.dj.remix.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalsanix.dj.remix.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.dalsanix.dj.remix.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.dalsanix.dj.remix.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalsanix.dj.remix.FileDownloader.broadcast.ERROR";

    private static final String EXTRA = "com.dalsanix.dj.remix.extra.";
    /**
     * PROGRESS is sent at most once per interval. With chunks arriving every 100 ms, about every
     * fifth chunk triggers a broadcast.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** For each URL, the time of its latest CANCEL: requests made before then are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * These three fields describe the job on the worker thread, so that a cancel arriving on the
     * main thread can tell whether it applies to that job. running is null while no download is in
     * progress.
     */
    private volatile CancelFlag running;
    private volatile String runningUrl;
    private volatile long runningTimestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent still goes to super below, which queues it, and onHandleIntent then
        // ignores it. The work of cancelling happens here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without a TIMESTAMP extra covers every request made up to now.
            long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            if (url != null) {
                Long before = cancelTimes.get(url);
                // Only the latest cancel time per URL is kept. A cancel stamped 900 that arrives
                // after one stamped 1000 leaves the stored time at 1000.
                cancelTimes.put(url, before != null ? Math.max(before, timestamp) : timestamp);
                CancelFlag flag = running;
                // running is read before runningUrl and runningTimestamp, and onHandleIntent
                // writes it after them, so a non-null flag is seen together with its own job's URL
                // and time.
                if (flag != null && url.equals(runningUrl) && timestamp >= runningTimestamp) {
                    flag.cancel();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without a TIMESTAMP counts as time 0, so any earlier cancel recorded for its
        // URL cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            send(intent, BROADCAST_ERROR, "Nothing to download");
            return;
        }
        CancelFlag flag = new CancelFlag();
        // The job is published before the map is checked. A cancel arriving just before the check
        // is found in the map, and one arriving just after it finds the published flag, so no
        // cancel falls in between.
        runningTimestamp = timestamp;
        runningUrl = url;
        running = flag;
        // With a stored cancel at 1000, a request stamped 900 or 1000 is cancelled, and one
        // stamped 1100 runs.
        if (isCancelled(url, timestamp)) {
            flag.cancel();
        }
        File to = new File(toPath);
        // The target only appears through the rename below, so a target file found on disk is
        // never a partial download.
        File part = new File(toPath + ".part");
        try {
            if (flag.isCancelled()) {
                send(intent, BROADCAST_CANCELLED, null);
                return;
            }
            send(intent, BROADCAST_DOWNLOADING, null);
            // Unless OVERWRITE is set, an existing target counts as already downloaded, and no
            // connection is opened.
            if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
                send(intent, BROADCAST_DOWNLOADED, null);
                return;
            }
            if (download(intent, url, part, flag)) {
                // A failed rename leaves the .part file, and the catch below deletes it and
                // reports ERROR with this message.
                if (!part.renameTo(to)) {
                    throw new IOException("Unable to write " + toPath);
                }
                send(intent, BROADCAST_DOWNLOADED, null);
            } else {
                // download returned false because of a cancel, so the partial file is discarded.
                part.delete();
                send(intent, BROADCAST_CANCELLED, null);
            }
        } catch (IOException e) {
            part.delete();
            send(intent, BROADCAST_ERROR, e.getMessage());
        } finally {
            // The volatiles are cleared however the job ends, so a later cancel for this URL
            // cannot flag a finished job.
            running = null;
            runningUrl = null;
        }
    }

    private static boolean isCancelled(String url, long timestamp) {
        Long cancelled = cancelTimes.get(url);
        // A cancel made at the same time as the request also counts, because the comparison is >=.
        return cancelled != null && cancelled >= timestamp;
    }

    /** False when cancelled on the way. */
    private boolean download(Intent intent, String url, File part, CancelFlag flag) throws IOException {
        HttpURLConnection connection = open(url, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        try {
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, for example 404 gives 4 and 301 gives 3.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped before comparing. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String bare = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String r : refused) {
                    if (bare.equals(r.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + type + " for " + url);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
            long total = Math.max(0, connection.getContentLength());
            File dir = part.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = System.currentTimeMillis();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so a cancel stops the copy
                    // within one buffer of 16 KB.
                    if (flag.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        Intent progress = AudioCacheSaver.reply(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // A cancel that lands after the last chunk still reports as cancelled, so the
                // caller deletes the .part file instead of renaming it.
                return !flag.isCancelled();
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String accept) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect attempts give up after 15 s, and each read gives up after 30 s with no data.
        // Either case throws an IOException that is reported as ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        return connection;
    }

    private void send(Intent request, String action, String message) {
        Intent reply = AudioCacheSaver.reply(action, request);
        // ERROR_MESSAGE is added only for the replies given a message, which are the ERROR
        // replies.
        if (message != null) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
