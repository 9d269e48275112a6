/*
 * Reads a track's title, album, artist and year with MediaMetadataRetriever in doInBackground. The
 * result, or null, goes to the listener in onPostExecute.
 */
package com.dalsanix.dj.remix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags off the main thread.
 */
public class RemoteMetadataTask extends LoadTask<String, TrackTags> {
    private final TrackInfoListener listener;

    public RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(String... params) {
        // Only the first parameter is read; the task expects one path or URL.
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs use the overload that takes request headers (here none); other strings,
            // such as local paths, use the plain one.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // A task cancelled while the source was opening skips tag reading and yields null.
            return isCancelled() ? null : readTags(retriever);
        } catch (RuntimeException e) {
            // Sources that setDataSource or extractMetadata cannot handle throw runtime
            // exceptions; these end as a null result.
            return null;
        } finally {
            // Runs on success, cancel and failure alike, so the retriever's native resources are
            // freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        if (listener != null) {
            listener.onTrackInfo(tags);
        }
    }

    /** Title, album, artist (else album artist) and year; null when none is set. */
    static TrackTags readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Files tagged with only an album artist still get an artist.
        if (artist == null) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && album == null && artist == null && year == null) {
            return null;
        }
        return new TrackTags(title, album, artist, year, null);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value == null) {
            return null;
        }
        // Whitespace-only tags count as missing, so " " gives null and the all-null check in
        // readTags treats it as absent.
        value = value.trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Exceptions from release are swallowed, so a second release cannot break the caller's finally
     * block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
