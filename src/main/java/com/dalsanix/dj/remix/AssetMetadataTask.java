/*
 * Reads the tags of the byte range an AssetFileDescriptor marks and passes them to a
 * TrackInfoListener. The background step reads only params[0] and frees the retriever and closes
 * the descriptor on every path; the result step gives the listener the tags, or null when reading
 * threw.
 */
package com.dalsanix.dj.remix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags from its file descriptor off the main thread.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor, TrackTags> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's own bytes within the file behind the
            // descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return isCancelled() ? null : RemoteMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        if (listener != null) {
            listener.onTrackInfo(tags);
        }
    }
}
