/*
 * Robolectric tests that drive the audio cache service, its loader, saver and downloader, and one
 * screen's menu through intents and direct calls. They check the broadcasts heard, the files
 * written and the service's answers to queries. setUp registers one receiver that records each
 * matching local broadcast, startCache creates and binds a service on the "audio_cache.dat" file,
 * and tearDown stops the test server and destroys every service that was built. Each step calls
 * host.deliver before its results are checked.
 */
package com.dalsanix.dj.remix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline audio cache, driven through AudioCacheService's intents and binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The download URL used by most tests, served by the local TestServer; the first test expects
     * its body to be "OggS episode".
     */
    private static final String A = TestServer.BASE + "/files/a.ogg";
    private static final String PREFIX = "com.dalsanix.dj.remix.";
    private Host host;
    private TestServer server;
    /**
     * Actions are stored without PREFIX so checks can use short names; heardIntents keeps the full
     * intents for their extras.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> heardIntents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        // One filter covers every action the tests wait for, across the cache service, loader,
        // downloader and updater.
        for (String action : new String[]{"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheLoader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(PREFIX + action);
        }
        // A filter matches only broadcasts whose categories it lists in full, so broadcasts sent
        // with the default category would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
                heardIntents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        // A service left running would still hear the next test's broadcasts.
        for (org.robolectric.android.controller.ServiceController<AudioCacheService> started : controllers) {
            started.destroy();
        }
    }

    /**
     * The most recently built service controller; controllers keeps all of them so tearDown can
     * destroy each.
     */
    private org.robolectric.android.controller.ServiceController<AudioCacheService> controller;
    private final List<org.robolectric.android.controller.ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    private AudioCacheService startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // The service is reached through its binder's weak reference, as a client would reach it;
        // controller holds a strong reference, so get() is not null here.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
        // Picks the cache file that the save checks later expect to find in the app's files
        // directory.
        cache.setCurrentFile("audio_cache.dat");
        host.deliver();
        return cache;
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    @Test
    public void downloadKeepsTheFileAndSavesTheCache() throws Exception {
        AudioCacheService cache = startCache();
        // The test later expects this activity to have been started once the download ends.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 1,
                new Intent(host.app, Audio605071.class), PendingIntent.FLAG_IMMUTABLE);
        // onStartCommand is called directly, with start ids 1, 2 and 3 for the three requests in
        // this test.
        cache.onStartCommand(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", A)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        host.deliver();

        assertTrue(heard.toString(), heard.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(cache.isDownloaded(A));
        File file = new File(cache.getFilePath(A));
        assertEquals("OggS episode", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        // Downloads land in a directory whose name ends in audio_cache.
        assertTrue(file.getParent().endsWith("audio_cache"));
        assertTrue(heard.contains("AudioCache.broadcast.SAVED"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertNotNull("autoplay sent", shadowOf(host.app).getNextStartedActivity());

        // A second request for a file already downloaded is answered with ALREADY_IN_CACHE, and
        // with no download running the service leaves the foreground.
        cache.onStartCommand(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", A), 0, 2);
        host.deliver();
        assertTrue(heard.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue("no download leaves no notification", shadowOf(cache).isForegroundStopped());
        int requests = server.requests.get();
        // With true as the second argument, a new fetch is expected, counted as exactly one more
        // request on the test server.
        cache.download(A, true, false, null);
        host.deliver();
        assertEquals("overwrite fetches again", requests + 1, server.requests.get());

        cache.onStartCommand(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", A), 0, 3);
        // Deletion is awaited, since the assertions after it need the file to be gone.
        Host.await(() -> heard.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(A));
    }

    @Test
    public void theCacheIsSavedLoadedAndMerged() throws Exception {
        AudioCacheService cache = startCache();
        // Marks A as downloaded in memory only; the save below writes it.
        cache.setItemFlag(A, true);
        cache.setItemState(A, CacheItem.ItemState.DOWNLOADED);
        cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        // The saver writes, and the change comes before its reply does.
        Intent save = shadowOf(host.app).getNextStartedService();
        // The save intent that the service started is run by hand on a real AudioCacheSaver, so
        // the file is written before the next change.
        Host.handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        Thread.sleep(2);
        cache.setItemProgress(A, 1000);
        host.deliver();
        // With ONLY_IF_CHANGED, the request must still start a saver, because the progress change
        // came after the previous save.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent resave = shadowOf(host.app).getNextStartedService();
        assertNotNull("a change made during a save is saved later", resave);
        host.run(resave);

        // A second cache file, written as a screen would write it, holding one queued URL to be
        // merged in below.
        AudioCacheMap screenCache = new AudioCacheMap(8, null);
        screenCache.setState("http://example.invalid/b.ogg", CacheItem.ItemState.QUEUED);
        screenCache.save(host.app, "Audio566632_cache.dat", null);

        // Destroying and restarting the service checks that A's downloaded state comes back from
        // the saved file.
        controller.destroy();
        host.deliver();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService again = startCache();
        assertTrue(again.isDownloaded(A));

        again.mergeAndDelete("Audio566632_cache.dat");
        host.deliver();
        Host.await(() -> !host.app.getFileStreamPath("Audio566632_cache.dat").exists());
        assertTrue(again.isTracked("http://example.invalid/b.ogg"));
        assertFalse(host.app.getFileStreamPath("Audio566632_cache.dat").exists());
        // The file is gone, so a second merge must not start another service.
        again.mergeAndDelete("Audio566632_cache.dat");
        assertEquals("not asked for again", null, shadowOf(host.app).getNextStartedService());

        // This service is never bound; a state set before setCurrentFile is expected to survive
        // the switch to its first file.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        AudioCacheService fresh = controller.get();
        fresh.setItemState(A, CacheItem.ItemState.QUEUED);
        fresh.setCurrentFile("first.dat");
        host.deliver();
        assertTrue("items from before the first file are kept", fresh.isTracked(A));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cache = startCache();
        // An empty cache file is saved first, so other.dat exists when the downloader records into
        // it.
        new AudioCacheMap(8, null).save(host.app, "other.dat", null);
        File to = new File(cache.getCacheDirectory(), "a.ogg");
        // The downloader is given a cache file other than the service's current one; the result is
        // read back by loading other.dat into a fresh map.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", A)
                .putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.deliver();
        assertTrue(heard.contains("AudioCacheUpdater.broadcast.SAVED"));
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.load(host.app, "other.dat", null);
        assertTrue(other.isDownloaded(A));
        assertEquals("a.ogg", other.getItem(A).fileName);
    }

    @Test
    public void downloadErrorsAndCancels() throws Exception {
        AudioCacheService cache = startCache();
        String missing = TestServer.BASE + "/files/missing.ogg";
        // The test server is expected to answer 404 for this path; the item ends in ERROR, and an
        // ERROR broadcast carries a FILE extra mentioning 404.
        cache.download(missing, false, false, null);
        host.deliver();
        assertEquals(CacheItem.ItemState.ERROR, cache.getCacheItem(missing).state);
        boolean reported = false;
        for (Intent heardIntent : heardIntents) {
            String file = heardIntent.getStringExtra(PREFIX + "extra.FILE");
            reported |= heardIntent.getAction().endsWith("AudioCache.broadcast.ERROR") && file != null && file.contains("404");
        }
        assertTrue("the HTTP error is broadcast", reported);

        // A page typed as HTML must not be kept as audio: its state is ERROR and no file is left
        // at its path.
        server.page("/page.html", "text/html", "<html/>");
        String html = TestServer.BASE + "/page.html";
        cache.download(html, false, false, null);
        host.deliver();
        assertEquals(CacheItem.ItemState.ERROR, cache.getCacheItem(html).state);
        assertFalse(new File(cache.getFilePath(html)).exists());

        File to = new File(cache.getCacheDirectory(), "cancelled.ogg");
        long requested = System.currentTimeMillis();
        // The cancel's timestamp is one millisecond later than the download's, so the download
        // counts as requested before the cancel and must stop.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", A).putExtra(PREFIX + "extra.TIMESTAMP", requested + 1));
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", A)
                .putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath()).putExtra(PREFIX + "extra.TIMESTAMP", requested));
        org.robolectric.android.controller.ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class).create();
        // The cancel was started first and is handled first, on a created downloader; the download
        // intent runs after it.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 1);
        host.run(shadowOf(host.app).getNextStartedService());
        host.deliver();
        assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(to.exists());
        // Neither the target nor its ".part" temporary file may remain.
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    @Test
    public void missingAndMalformedCacheFiles() throws Exception {
        // A cache file that does not exist is reported as FILE_NOT_FOUND, while one with
        // unreadable content gives ERROR.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "none.dat"));
        host.deliver();
        assertTrue(heard.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));

        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "bad.dat"));
        host.deliver();
        assertTrue(heard.contains("AudioCacheLoader.broadcast.ERROR"));

        // Clears earlier broadcasts so the next assertion sees only the cancel's reply.
        heard.clear();
        host.run(new Intent(PREFIX + "AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class));
        Host.idle();
        assertTrue("a queued cancel gets the error reply", heard.contains("AudioCacheLoader.broadcast.ERROR"));
    }

    @Test
    public void theScreensDownloadMenuHandlersReachTheCache() {
        Fixtures.savePodcastPlaylistQuietly(host.app);
        Audio605071 screen = Host.launch(Audio605071.class);
        host.deliver();
        // Both menu groups must start a DOWNLOAD for the b.ogg track from the playlist that
        // Fixtures saved.
        for (int group : new int[]{12, 11}) {
            RoboMenuItem item = new RoboMenuItem(1);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
            Intent download = shadowOf(host.app).getNextStartedService();
            assertEquals(PREFIX + "AudioCache.action.DOWNLOAD", download.getAction());
            assertEquals(TestServer.BASE + "/files/b.ogg", download.getStringExtra(PREFIX + "extra.FROM_URI"));
        }
    }
}
