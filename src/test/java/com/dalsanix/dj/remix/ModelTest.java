package com.dalsanix.dj.remix;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: the playlist model, its file, stream status, times and views. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist three(Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.repeatMode = repeat;
        return b.addTracks(new String[]{"a.ogg", "http://h/b.ogg", "http://h/live"}, new String[]{"A", "B", "C"},
                new String[]{"a", "b"}, new String[]{"asset", "url", "live"}).build();
    }

    @Test
    public void nextPreviousAndShuffleRules() {
        Playlist p = three(Playlist.RepeatMode.OFF);
        assertEquals(0, p.getCurrentIndex());
        assertEquals(AudioItem.Source.LIVE, p.getItem(2).source);
        assertNull(p.getItem(2).description);
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stays at the end", 2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(7);
        assertEquals(2, p.getCurrentIndex());

        AudioItem current = p.getCurrentItem();
        for (int i = 0; i < 5; i++) {
            p.shuffle();
            assertTrue(current.isSameTrack(p.getCurrentItem()));
        }
        assertEquals(3, p.size());
        assertTrue(p.matches(three(Playlist.RepeatMode.OFF)));
        assertFalse(p.isSameAs(three(Playlist.RepeatMode.OFF)));
        assertEquals(-1, p.indexOf("nope"));
        assertEquals(1, three(Playlist.RepeatMode.OFF).indexOf("http://h/b.ogg"));

        Playlist empty = new Playlist.Builder("e", null).build();
        empty.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void aCancelledBuilderBuildsNothing() {
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.cancel();
        b.addTracks(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{"a"}, new String[]{"asset"});
        assertNull(b.build());
    }

    @Test
    public void theFileStoreRoundTripsAndReportsItsErrors() throws IOException {
        Playlist p = three(Playlist.RepeatMode.ONE_TRACK);
        p.folder = "F";
        p.setCurrentIndex(1);
        new Playlist.FileStore(p).write(app, "p.json");
        Playlist.FileStore store = new Playlist.FileStore();
        store.read(app, "p.json");
        Playlist back = store.toPlaylist(app);
        assertTrue(back.isEquivalentTo(p));
        assertEquals(1, back.getCurrentIndex());
        assertEquals("F", back.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertEquals(AudioService.PlayState.Stopped, back.state);
        assertTrue(Math.abs(store.timestamp - System.currentTimeMillis()) < 60000);

        try {
            new Playlist.FileStore().read(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND
        }
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes());
        }
        Playlist.FileStore bad = new Playlist.FileStore();
        try {
            bad.read(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.hasFailed());
        }
    }

    @Test
    public void aFutureFileIsStale() throws IOException {
        Fixtures.savePodcastPlaylist(app, System.currentTimeMillis() + 3600000L);
        new Host();
        Host.launch(Audio605071.class);
        Intent load = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        new Host().run(load);
        assertEquals(PlaylistStatus.STALE, Audio605071_PlaylistManager.readStatus(app));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem();
        item.url = "u";
        item.title = "t";
        item.description = "d";
        item.album = "al";
        item.artist = "ar";
        item.extra = "1999";
        item.source = AudioItem.Source.LIVE;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("u t d al ar 1999 LIVE", back.url + " " + back.title + " " + back.description + " "
                + back.album + " " + back.artist + " " + back.extra + " " + back.source);
        assertFalse(back.isDownloadable());
        assertTrue(back.isStreamable());
    }

    @Test
    public void theStatusLineIsParsed() {
        StreamMetadata md = UrlMetadataTask.parseSevenHtml("<html><BODY>3,1,17,100,2,128,DJ Foo - Live, Mix &amp; More &#x41;</body></html>");
        assertEquals("1 3 2 17 100 128 DJ Foo - Live, Mix & More A", md.online + " " + md.currentListeners + " "
                + md.uniqueListeners + " " + md.peakListeners + " " + md.maxListeners + " " + md.bitrate + " " + md.getTitle());
        assertNull(UrlMetadataTask.parseSevenHtml("<body>1,2,3</body>"));
        assertNull(UrlMetadataTask.parseSevenHtml("<body>x,1,2,3,4,5,t</body>"));
    }

    @Test
    public void timesAndTheBlinker() {
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:00:05", TimeFormatter.format(3605000));

        AtomicInteger ticks = new AtomicInteger();
        TitleBlinker blinker = new TitleBlinker(ticks::incrementAndGet);
        blinker.start();
        blinker.start();
        Host.advance(1000);
        assertEquals(2, ticks.get());
        blinker.stop();
        Host.advance(1000);
        assertEquals(2, ticks.get());
    }

    @Test
    public void j10_anAspectRatioImageViewKeepsItsDrawablesShape() throws Exception {
        assertSize(measure("widthSetsHeight", 200, 300), 200, 100);
        assertSize(measure("heightSetsWidth", 300, 100), 200, 100);
        assertSize(measure("widthSetsHeight|heightSetsWidth", 100, 200), 100, 50);
        assertSize(measure("widthSetsHeight", 300, 300, true), 200, 25);
    }

    private static void assertSize(int[] got, int width, int height) {
        assertEquals(width + "x" + height, got[0] + "x" + got[1]);
    }

    private int[] measure(String flags, int width, int height) throws Exception {
        return measure(flags, width, height, false);
    }

    /** A 200x100 drawable in a box of width x height; the parent has id recycler and is 100 wide. */
    private int[] measure(String flags, int width, int height, boolean capped) throws Exception {
        org.robolectric.android.AttributeSetBuilder builder = org.robolectric.Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags);
        if (capped) {
            builder.addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
        }
        AttributeSet attrs = builder.build();
        FrameLayout parent = new FrameLayout(app);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        AspectRatioImageView view = new AspectRatioImageView(app, attrs);
        parent.addView(view);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }
}
