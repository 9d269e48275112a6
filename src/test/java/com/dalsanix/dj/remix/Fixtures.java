/*
 * Writes the podcast screen's three-track playlist to its file in app storage and then sets the
 * file's modified time, so a test can choose whether the saved list counts as fresh or stale; the
 * quiet variant uses the current time and turns an IOException into an AssertionError.
 */
package com.dalsanix.dj.remix;

import android.content.Context;

import java.io.IOException;

/** Test data shared by the tests. */
final class Fixtures {
    private Fixtures() {
    }

    /** Saves the podcast screen's list as its manager would after expanding two episodes. */
    static void savePodcastPlaylist(Context context, long time) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(Audio605071.class.getName(), null);
        builder.folder = "Audio605071/playlist_2";
        Playlist p = builder.addTracks(
                new String[]{"http://localhost:8000/files/a.ogg", "http://localhost:8000/files/b.ogg", "podcast_intro.ogg"},
                new String[]{"Episode A", "Episode B", "Podcast Intro"},
                new String[]{"The first episode", "The second episode", "The intro"},
                new String[]{"url", "url", "asset"}).build();
        new Playlist.FileStore(p).write(context, "Audio605071_playlist.json");
        // Set after the write, since writing stamps the file with the current time.
        context.getFileStreamPath("Audio605071_playlist.json").setLastModified(time);
    }

    static void savePodcastPlaylistQuietly(Context context) {
        try {
            savePodcastPlaylist(context, System.currentTimeMillis());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
