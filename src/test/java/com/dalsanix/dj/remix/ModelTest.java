/*
 * Checks the playlist model's rules, its JSON file store and the aspect-ratio image view directly.
 * The playlist tests move one three-track list through repeat modes, shuffling and comparisons;
 * the file tests read a broken file and a future-dated one; the view tests measure one 200x100
 * drawable under different flags and box sizes inside a parent that can serve as the reference
 * view.
 */
package com.dalsanix.dj.remix;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the jobs rest on: the playlist model, its file and views. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds the same three tracks (asset, URL, live), so matches can compare a changed
     * list with a fresh one; descriptions has only two entries for three tracks.
     */
    private Playlist three(Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder("id", "name");
        b.repeatMode = repeat;
        return b.addTracks(new String[]{"a.ogg", "http://h/b.ogg", "http://h/live"}, new String[]{"A", "B", "C"},
                new String[]{"a", "b"}, new String[]{"asset", "url", "live"}).build();
    }

    @Test
    public void nextPreviousAndShuffleRules() {
        Playlist p = three(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stays at the end", 2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps index 2 to 0, and previous wraps 0 back to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // Index 7 is past the end of the three tracks; the current index stays 2.
        p.setCurrentIndex(7);
        assertEquals(2, p.getCurrentIndex());

        AudioItem current = p.getCurrentItem();
        // Each shuffle must leave the current track current, checked over several random orders.
        for (int i = 0; i < 5; i++) {
            p.shuffle();
            assertTrue(current.isSameTrack(p.getCurrentItem()));
        }
        // After the shuffle and the repeat-mode change, matches still holds against a fresh list
        // while isSameAs does not.
        assertTrue(p.matches(three(Playlist.RepeatMode.OFF)));
        assertFalse(p.isSameAs(three(Playlist.RepeatMode.OFF)));
        assertEquals(-1, p.indexOf("nope"));
        assertEquals(1, three(Playlist.RepeatMode.OFF).indexOf("http://h/b.ogg"));

        // A list with no tracks reports index -1, and advancing it keeps that.
        Playlist empty = new Playlist.Builder("e", null).build();
        empty.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void aBrokenPlaylistFileFailsToLoad() throws IOException {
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
        // Modified time one hour ahead of now.
        Fixtures.savePodcastPlaylist(app, System.currentTimeMillis() + 3600000L);
        // Built only to set the media info and bind the audio service before the screen starts.
        new Host();
        Host.launch(Audio605071.class);
        // Launching the screen queues its load intent instead of running it; a new Host runs it
        // directly.
        Intent load = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        new Host().run(load);
        // A file dated in the future counts as stale, not fresh.
        assertEquals(PlaylistStatus.STALE, Audio605071_PlaylistManager.readStatus(app));
    }

    @Test
    public void anAspectRatioImageViewKeepsItsDrawablesShape() throws Exception {
        // The drawable is 2:1. Width 200 gives height 100; height 100 gives width 200; with both
        // flags the 100-wide box wins, giving 100x50; with the reference cap the expected size is
        // 200x25.
        assertSize(measure("widthSetsHeight", 200, 300), 200, 100);
        assertSize(measure("heightSetsWidth", 300, 100), 200, 100);
        assertSize(measure("widthSetsHeight|heightSetsWidth", 100, 200), 100, 50);
        assertSize(measure("widthSetsHeight", 300, 300, true), 200, 25);

        // In a window, a reference id that no ancestor carries leaves the size uncapped.
        AspectRatioImageView lone = new AspectRatioImageView(app, org.robolectric.Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "widthSetsHeight").addAttribute(R.attr.referenceView, "@id/row_title")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        lone.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(lone);
        lone.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // 200x100 is the drawable's own size, the same as if no cap applied.
        assertSize(new int[]{lone.getMeasuredWidth(), lone.getMeasuredHeight()}, 200, 100);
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
            // Only the capped case names the parent as reference view, with ratio 0.5.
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
