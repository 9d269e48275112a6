/*
 * Drives the podcast screen against a local test server: opening it lets the host run the
 * manager's queued services, which expand the feed, save the list to its file and record a status
 * the tests read back. The tests vary the file's age, the shuffle preference, the server's
 * reachability and delay, and when a cancel arrives, then check rows, request counts, the file and
 * the status.
 */
package com.dalsanix.dj.remix;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast screen expands its feed, saves the list and loads it again. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio605071_playlist.json";
    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<Audio605071> open() {
        ActivityController<Audio605071> controller = Robolectric.buildActivity(Audio605071.class).setup();
        // Runs the services the screen started, so loading or expansion has finished when this
        // returns.
        host.deliver();
        return controller;
    }

    private static String[] rows(Audio605071 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // before the holders are read.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.row_title)).getText().toString();
        }
        return titles;
    }

    private PlaylistStatus status() {
        return Audio605071_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void expandsTheFeedSavesAndLoadsItAgain() {
        // The first open has no saved file, so it expands the feed from the server, saves it and
        // hands the list to the audio service with URLs on the server's base.
        ActivityController<Audio605071> first = open();
        File saved = host.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, status());
        org.junit.Assert.assertArrayEquals(new String[]{"Episode A", "Episode B", "Podcast Intro"}, rows(first.get()));
        assertEquals(TestServer.BASE + "/files/a.ogg", host.service().getPlaylist().getUrl(0));
        // Services started while the screen is torn down run here before the next open.
        first.pause().stop().destroy();
        host.deliver();

        int requests = server.requests.get();
        Audio605071 again = open().get();
        assertEquals("a fresh file needs no network", requests, server.requests.get());
        assertEquals(3, rows(again).length);

        // 90,000,000 ms is 25 hours back, which makes the file stale, so the next open expands
        // from the server again.
        saved.setLastModified(System.currentTimeMillis() - 90000000L);
        open();
        assertTrue("a stale file is expanded again", server.requests.get() > requests);
    }

    @Test
    public void refreshExpandsAgainAndStopSaves() {
        // Stores SHUFFLE as the kept playlist mode before the screen opens.
        host.app.getSharedPreferences("com.dalsanix.dj.remix.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        ActivityController<Audio605071> controller = open();
        String[] source = {"Episode A", "Episode B", "Podcast Intro"};
        // A shuffle can come out in the source order by chance, so refresh repeats, up to 20
        // times, until the order differs; each refresh must cost exactly one request.
        for (int i = 0; i < 20 && java.util.Arrays.equals(source, rows(controller.get())); i++) {
            int requests = server.requests.get();
            shadowOf(controller.get()).clickMenuItem(R.id.refresh);
            host.deliver();
            assertEquals(requests + 1, server.requests.get());
        }
        assertFalse("with shuffle kept, an expansion comes out shuffled",
                java.util.Arrays.equals(source, rows(controller.get())));
        assertEquals(PlaylistStatus.SAVED, status());

        // Deleting the file shows that stopping the screen writes it again.
        host.app.getFileStreamPath(FILE).delete();
        controller.pause().stop();
        host.deliver();
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void anUnreachableFeedEndsInErrorExpandingAndSavesNothing() {
        // Closed before the screen opens, so the first expansion cannot reach the feed.
        server.close();
        Audio605071 screen = open().get();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // No list reaches the screen: either no adapter was set or it is empty.
        assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);
        assertFalse(Audio605071_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void aCancelReachesAnExpansionInProgress() throws Exception {
        // Each request waits 1.5 s, so the expansion is still inside its request when the cancel
        // comes at 0.5 s.
        server.delayMs = 1500;
        Playlist.Builder template = new Playlist.Builder(Audio605071.class.getName(), null);
        // An empty template carrying the screen's class name as id is set as the current list
        // before expansion.
        Audio605071_PlaylistManager.setCurrentPlaylist(template.build());
        // Resource arrays of files, titles, descriptions and track types name the tracks to
        // expand.
        Intent expand = new Intent(Audio605071_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                host.app, Audio605071_PlaylistManager.class)
                .putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605071_track_files)
                .putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605071_track_titles)
                .putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605071_track_descriptions)
                .putExtra("com.dalsanix.dj.remix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605071_track_types);
        // Built directly rather than through Host.run so the test holds the instance that the
        // cancel must reach.
        ServiceController<Audio605071_PlaylistManager> manager =
                Robolectric.buildService(Audio605071_PlaylistManager.class, expand).create();
        // The cancel goes to the instance whose worker is expanding, as the system would send it.
        Thread worker = new Thread(() -> {
            try {
                Host.handle(manager.get(), expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        Thread.sleep(500);
        // Start id 2, as the second intent to the same running instance.
        manager.get().onStartCommand(new Intent(Audio605071_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 2);
        // Bounded wait, so a cancel that is not heard cannot hang the test.
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // A cancel that comes before the expansion starts leaves it cancelled, not failed.
        ServiceController<Audio605071_PlaylistManager> next =
                Robolectric.buildService(Audio605071_PlaylistManager.class, expand).create();
        next.get().onStartCommand(new Intent(Audio605071_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        Host.handle(next.get(), expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
