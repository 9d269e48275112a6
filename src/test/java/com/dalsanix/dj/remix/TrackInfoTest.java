/*
 * Tests the track info dialog opened from a row's context menu, on all three screens. setUp starts
 * a TestServer and registers tags for one asset on each screen in Robolectric's metadata
 * retriever. Most tests open a screen, pick the info item by group 6 with the row position as item
 * id, and wait for the info dialog. The live-stream tests serve a status page at /7.html and check
 * the parsed fields. Others check that a bad page is remembered per stream URL, that cancelling
 * the progress dialog drops the lookup, and that the info survives activity recreation.
 */
package com.dalsanix.dj.remix;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A row's "Track info" shows the file's tags or the stream's status. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
        // Asset descriptors are told apart by their offset in the package, as the host reads them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tagAsset("Audio566632/playlist_0/warmup_tone.ogg", "Warm-up Tone", "DJ Remix", "Placeholder Mixes", "2024");
        tagAsset("Audio588399/playlist_1/station_id.ogg", "Station ID", "DJ Radio", "Placeholder Radio", "2025");
        tagAsset("Audio605071/playlist_2/podcast_intro.ogg", "Podcast Intro", "DJ Podcast", "Placeholder Podcast", "2026");
        Fixtures.savePodcastPlaylist(host.app, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // Frees port 8000 so the next test's server can bind it.
        server.close();
    }

    /**
     * The DataSource is built from the asset's descriptor, start offset and length. With the
     * transform above, its key matches the one produced when the screen reads the same asset, so
     * the screen's retriever finds these tags.
     */
    private void tagAsset(String path, String title, String artist, String album, String year) throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        afd.close();
    }

    private static AppCompatActivity open(Class<? extends AppCompatActivity> screen, Host host) {
        AppCompatActivity activity = Host.launch(screen);
        host.deliver();
        return activity;
    }

    /**
     * Group 6 selects track info, and the item id carries the row position.
     */
    private static void askInfo(AppCompatActivity screen, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** The info dialog once it shows, or null. */
    private static Dialog infoDialog() {
        // Waits for a dialog that has a title_text view, so the progress dialog shown during a
        // lookup does not count.
        Host.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // Checked again after the wait, so a wait that ends without the info dialog yields null
        // rather than some other dialog.
        return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null ? d : null;
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so tests can tell a hidden field from a shown one with text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void anAssetTrackShowsItsTagsOnEveryScreen() {
        // Each case is {screen, row, artist, album, year}. On the podcast screen the tagged asset
        // is the third row, after the two feed episodes.
        Object[][] cases = {
                {Audio566632.class, 0, "DJ Remix", "Placeholder Mixes", "2024"},
                {Audio588399.class, 0, "DJ Radio", "Placeholder Radio", "2025"},
                {Audio605071.class, 2, "DJ Podcast", "Placeholder Podcast", "2026"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            AppCompatActivity screen = open((Class<? extends AppCompatActivity>) c[0], host);
            askInfo(screen, (Integer) c[1]);
            Dialog dialog = infoDialog();
            assertEquals(c[2], field(dialog, R.id.artist_text));
            assertEquals(c[3], field(dialog, R.id.album_text));
            assertEquals(c[4], field(dialog, R.id.year_text));
            assertFalse(field(dialog, R.id.description_text).isEmpty());
            assertFalse(field(dialog, R.id.title_text).isEmpty());
            dialog.dismiss();
        }
    }

    @Test
    public void aPodcastEpisodeShowsTheTagsOfTheRemoteFile() {
        // Tags are keyed by the episode URL. The album-artist tag must appear in the artist field,
        // and the description comes from the feed item.
        ShadowMediaMetadataRetriever.addMetadata(TestServer.BASE + "/files/a.ogg",
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Stand-in Host");
        AppCompatActivity screen = open(Audio605071.class, host);
        askInfo(screen, 0);
        Dialog dialog = infoDialog();
        assertEquals("Stand-in Host", field(dialog, R.id.artist_text));
        assertEquals("The first episode", field(dialog, R.id.description_text));
    }

    @Test
    public void theLiveStreamShowsItsStatus() {
        // The expected dialog shows listeners 3 and 2 (first and fifth fields), peak 17, max 100
        // and bitrate 128. Everything after the sixth comma is the song title, its own comma kept
        // and &amp; unescaped.
        server.page("/7.html", "text/html", "<html><body>3,1,17,100,2,128,DJ Foo - Live, Mix &amp; More</body></html>");
        AppCompatActivity screen = open(Audio588399.class, host);
        askInfo(screen, 2);
        Dialog dialog = infoDialog();
        assertEquals("DJ Radio Live\n\nDJ Foo - Live, Mix & More", field(dialog, R.id.title_text));
        String status = field(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(status.contains(screen.getString(R.string.metadata_peak_listeners, 17)));
        assertTrue(status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStatusPageThatIsNoStatusLineOrMissingIsRememberedAndAConnectionFailureIsNot() {
        server.page("/7.html", "text/html", "<html><body>no status here</body></html>");
        Audio566632 screen = (Audio566632) open(Audio566632.class, host);
        Playlist live = livePlaylist();
        // 566632's own list has no stream, so its live lookups run on a list that has one.
        runLive(screen, live);
        // lastBadHtml holds the stream URL whose status page could not be used.
        assertEquals(TestServer.BASE + "/stream", screen.lastBadHtml);
        // Taken after the first lookup. Removing the page makes the next lookup get a 404, which
        // is remembered too, so the third lookup sends nothing and the count rises by exactly one.
        int requests = server.requests.get();
        screen.lastBadHtml = null;
        server.remove("/7.html");
        runLive(screen, live);
        assertEquals(TestServer.BASE + "/stream", screen.lastBadHtml);
        runLive(screen, live);
        assertEquals("a remembered page is not asked again", requests + 1, server.requests.get());

        screen.lastBadHtml = null;
        // With the server closed the connection fails, and lastBadHtml must stay null.
        server.close();
        runLive(screen, live);
        assertNull("a connection failure is not remembered", screen.lastBadHtml);
    }

    private Playlist livePlaylist() {
        // A one-track list holding a stream at BASE/stream, marked with the first screen's class
        // name.
        Playlist.Builder b = new Playlist.Builder(Audio566632.class.getName(), null);
        return b.addTracks(new String[]{TestServer.BASE + "/stream"}, new String[]{"Live"}, new String[]{"d"},
                new String[]{"live"}).build();
    }

    private void runLive(Audio566632 screen, Playlist live) {
        // Resetting the dialogs makes infoDialog see only the dialog of this lookup. The item is
        // set on the screen, then dialog 3 is shown directly, bypassing the context menu.
        ShadowDialog.reset();
        screen.trackInfoItem = live.getItem(0);
        screen.showDialog(3);
        assertTrue(infoDialog() != null);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // The one-second delay keeps the lookup in flight while its progress dialog is cancelled.
        server.delayMs = 1000;
        server.page("/7.html", "text/html", "<html><body>1,1,1,10,1,64,Late</body></html>");
        AppCompatActivity screen = open(Audio588399.class, host);
        askInfo(screen, 2);
        Host.idle();
        ShadowDialog.getLatestDialog().cancel();
        ShadowDialog.reset();
        // Waits until the request has reached the server. The sleep then outlasts the 1000 ms
        // delay, so the response is back, and still no new dialog may appear.
        Host.await(() -> server.requests.get() > 0);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anAssetThatCannotBeOpenedTakesItsScreensPath() {
        Audio566632 screen = (Audio566632) open(Audio566632.class, host);
        // An ASSET item whose file is not in the package: the dialog must still open, showing the
        // title and an empty artist.
        AudioItem missing = new AudioItem();
        missing.url = "missing.ogg";
        missing.title = "Missing";
        missing.source = AudioItem.Source.ASSET;
        screen.trackInfoItem = missing;
        screen.showDialog(3);
        Dialog dialog = infoDialog();
        assertEquals("Missing", field(dialog, R.id.title_text));
        assertEquals("", field(dialog, R.id.artist_text));
    }

    @Test
    public void theInfoSurvivesARotation() {
        ActivityController<Audio566632> controller = Robolectric.buildActivity(Audio566632.class).setup();
        host.deliver();
        askInfo(controller.get(), 0);
        infoDialog();
        Bundle saved = new Bundle();
        // State is saved while the info dialog is showing. The recreated activity must restore the
        // showing flag and the artist and album fields.
        controller.saveInstanceState(saved).pause().stop().destroy();
        Audio566632 again = Robolectric.buildActivity(Audio566632.class).setup(saved).get();
        host.deliver();
        assertTrue(again.showingTrackInfo);
        assertEquals("DJ Remix", again.trackInfoArtist);
        assertEquals("Placeholder Mixes", again.trackInfoAlbum);

        // The podcast list is still loading when the restored progress dialog asks again.
        org.robolectric.android.util.concurrent.PausedExecutorService lookups =
                new org.robolectric.android.util.concurrent.PausedExecutorService();
        // AsyncTask work waits in a paused executor until runAll. The podcast screen's work is
        // therefore still pending when its state is saved and when the restored dialog asks again.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(lookups);
        ActivityController<Audio605071> podcast = Robolectric.buildActivity(Audio605071.class).setup();
        host.deliver();
        askInfo(podcast.get(), 2);
        Bundle asking = new Bundle();
        podcast.saveInstanceState(asking).pause().stop().destroy();
        // The system shows the saved progress dialog again, which prepares it once more.
        Robolectric.buildActivity(Audio605071.class).setup(asking).get().showDialog(3);
        // Running the queued work lets the restored lookup finish; the dialog then shows the
        // podcast asset's artist.
        lookups.runAll();
        assertEquals("DJ Podcast", field(infoDialog(), R.id.artist_text));
    }
}
