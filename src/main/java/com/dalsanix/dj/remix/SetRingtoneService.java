/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, its asset
 * folder and the ringtone type; setSound picks the shared folder and MediaStore flag for that
 * type; copy writes the audio bytes; and the new MediaStore entry becomes the system default for
 * that type. Each request is answered by one local broadcast, success or error. From Android Q on,
 * the file is created through MediaStore; before that, a File is written in the public directory
 * and then registered.
 */
package com.dalsanix.dj.remix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: it copies the track to
 * shared storage, registers the copy with MediaStore and sets it as the default for its type.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dalsanix.dj.remix.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalsanix.dj.remix.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.dalsanix.dj.remix.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dalsanix.dj.remix.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and each read when fetching a remote track.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type reads as 0, which matches none of the RingtoneManager types, so
            // setSound returns false and the error broadcast goes out.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            // Items with no URL or source, or with a live source, are not copied and end as an
            // error.
            if (item != null && item.url != null && item.source != null && !item.source.isLive()) {
                done = setSound(item, folder, type);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The reply carries the default category so that receivers filtering on it match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // The file name is the last path segment without its query: a URL ending in
        // "/tones/bell.mp3?v=2" gives "bell.mp3". A URL ending in '/' gives an empty name, and the
        // method returns false.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.isEmpty()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".ogg") ? "audio/ogg" : "audio/*");
        // Flags the entry as a ringtone, notification or alarm sound, matching the type chosen
        // above.
        values.put(column, true);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the shared folder and hands it out.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Inserting first yields a content URI whose output stream writes the file into the
            // relative folder; a null URI or stream stops with false.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            if (out == null) {
                return false;
            }
            copy(item, folder, out);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The public folder is created when absent; if it cannot be made, nothing is written.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, name);
            copy(item, folder, new FileOutputStream(file));
            // Before Q the entry points at the already written file by its absolute path, so the
            // copy has to come before this insert.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            return false;
        }
        // Makes the new entry the system default for the given type; this writes system settings.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** An asset from folder/url, or a remote file fetched from its URL; closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // Assets are opened under the folder when one is given. When the asset is missing, out is
        // closed before rethrowing, so out is closed on every path.
        if (item.isAsset()) {
            try {
                in = getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.url : item.url);
            } catch (IOException e) {
                out.close();
                throw e;
            }
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status outside 200–299 is refused: the connection and out are closed, and the
            // IOException carries the code and URL.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                out.close();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        try {
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // out is closed before in; the outer finally still releases in and the connection
                // when closing out throws.
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
