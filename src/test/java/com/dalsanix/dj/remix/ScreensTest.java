/*
 * Runs one set of Robolectric tests against each of three screens, each paired with the titles its
 * track list must show in order. Each test opens a screen through Host and drives it with clicks,
 * row taps and menu items. After each action it has Host deliver pending work and advance the
 * clock by 100 ms, so the service's replies reach the views before any assertion. Checks read both
 * the screen's views and the AudioService reached through host.service(). Repeat and shuffle
 * choices live in a shared preferences file that tests write before opening a screen and read back
 * after acting on it.
 */
package com.dalsanix.dj.remix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that every screen does, each through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each row is {report name, screen class, expected row titles by adapter position}; the name
     * fills "{0}", so a failure report says which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio566632", Audio566632.class, new String[]{"Warm-up Tone", "Drop Tone", "Outro Tone"}},
                {"Audio588399", Audio588399.class, new String[]{"Station ID", "Jingle Tone", "DJ Radio Live"}},
                {"Audio605071", Audio605071.class, new String[]{"Episode A", "Episode B", "Podcast Intro"}},
        });
    }

    private final Class<? extends AppCompatActivity> screenClass;
    /**
     * Tests index this at 0, 1, 2 and titles.length - 1, so each screen's list needs at least
     * three tracks.
     */
    private final String[] titles;
    /**
     * Made fresh in setUp for every test; the shuffle test replaces it again for each retry.
     */
    private Host host;
    /**
     * Set by open() or by a test that builds its own controller; every view helper reads from it,
     * so it must be set before they are called.
     */
    private AppCompatActivity screen;

    /**
     * The runner passes all three entries of a parameter row, so the name must be accepted even
     * though only the "{0}" label uses it.
     */
    public ScreensTest(String name, Class<? extends AppCompatActivity> screenClass, String[] titles) {
        this.screenClass = screenClass;
        this.titles = titles;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Only the podcast screen reads a saved playlist, so it is saved before any test launches
        // that screen.
        if (screenClass == Audio605071.class) {
            Fixtures.savePodcastPlaylist(host.app, System.currentTimeMillis());
        }
    }

    private void open() {
        screen = Host.launch(screenClass);
        // Delivering right after launch lets the service connection and its first broadcasts reach
        // the screen before the test looks at it.
        host.deliver();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * A RecyclerView makes no view holders until it is measured and laid out. Without this,
     * findViewHolderForAdapterPosition returns null for every row. measure(0, 0) passes
     * unspecified specs, and the layout gives the list a 720x1280 area.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private void click(int id) {
        view(id).performClick();
        host.deliver();
        // The 100 ms step lets timed UI refreshes run, so the next assertion sees the state the
        // click caused.
        Host.advance(100);
    }

    private void tapRow(int position) {
        // The row must fall inside the 720x1280 layout from list(); otherwise its holder is null
        // and this throws.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.deliver();
        Host.advance(100);
    }

    private void menu(int id) {
        // Robolectric's shadow clicks the options item with this id, and the activity's
        // options-item callback handles it.
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
        Host.advance(100);
    }

    private String rowState(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_state)).getText().toString();
    }

    /**
     * Reads every row the adapter holds, so it relies on all rows fitting in the layout list()
     * applies.
     */
    private String[] rowTitles() {
        RecyclerView list = list();
        String[] shown = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.row_title)).getText().toString();
        }
        return shown;
    }

    @Test
    public void opensWithItsTracksAndIdleControls() {
        // The repeat mode is stored before the screen opens, so the indicator check below shows
        // the screen reads it at start. commit() writes synchronously, before the launch.
        host.app.getSharedPreferences("com.dalsanix.dj.remix.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        open();

        // The expected title is looked up by name; for the first screen that name is
        // "Audio566632_activity_title".
        assertEquals(screen.getString(screen.getResources().getIdentifier(
                screenClass.getSimpleName() + "_activity_title", "string", screen.getPackageName())),
                screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.row_description)).getText().toString().isEmpty());
        }
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        if (screenClass != Audio605071.class) {
            // The podcast screen hands its list to the idle service on loading, which enables it.
            assertFalse(view(R.id.seekbar).isEnabled());
        }
        // getCreatedFromResId tells which drawable resource the indicator got; the stored
        // ONE_TRACK must give the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) view(R.id.indicator_repeat))
                .getDrawable()).getCreatedFromResId());
        assertFalse("binding alone does not play", host.service().isStarted());
    }

    @Test
    public void tappingARowPlaysIt() {
        // The test builds its own controller so it can later stop and restart this same activity.
        org.robolectric.android.controller.ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.deliver();
        tapRow(1);

        assertEquals(AudioService.PlayState.Playing, host.service().getState());
        assertEquals(titles[1], host.service().getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(view(R.id.seekbar).isEnabled());
        // Only the playing row shows this marker; the last line of the test checks it is cleared.
        assertEquals("\u25B6", rowState(1));
        // One simulated second of playback must show as 0:01. The total is Host.TRACK_MS,
        // formatted by the same TimeFormatter.
        Host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(TimeFormatter.format(Host.TRACK_MS), text(R.id.time_total));

        // The first screen goes to the background, and a second screen plays its own row 0. The
        // service is then playing a list that is not the first screen's.
        controller.pause().stop();
        AppCompatActivity first = screen;
        // Picks whichever of the first two screens differs from the one under test.
        Class<? extends AppCompatActivity> other = screenClass == Audio566632.class ? Audio588399.class : Audio566632.class;
        screen = Host.launch(other); // its list replaces this one in the service
        host.deliver();
        tapRow(0);
        screen = first;
        // Once resumed, the first screen must show no current track and no marker on row 1,
        // because the service's current item belongs to the other list.
        controller.restart().start().resume();
        host.deliver();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("", rowState(1));
    }

    @Test
    public void controlsDriveTheService() {
        open();
        tapRow(0);
        AudioService service = host.service();

        click(R.id.pause);
        assertEquals(AudioService.PlayState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayState.Playing, service.getState());
        assertEquals(titles[0], service.getCurrentItem().title);

        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, asking for a seek to
        // 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.advance(10);
        // The check is >= because playback goes on for the 10 ms advanced after the seek.
        assertTrue(service.getPosition() >= 1500);
        // The shown time counts whole seconds: 1500 ms reads 0:01.
        assertEquals("0:01", text(R.id.time_current));

        // Stop is an options item, not a button; afterwards the position reads 0:00 again.
        menu(R.id.stop);
        assertEquals(AudioService.PlayState.Stopped, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheListCursorWhenTheServicePlaysAnotherList() {
        open();
        // The service gets a playlist built with no tracks added, so next and previous can only
        // move this screen's row cursor.
        Playlist other = new Playlist.Builder("other", "other").build();
        host.service().setPlaylist(other);
        // Two nexts from row 0 activate row 2, and the prev below steps back to row 1, while the
        // service stays unstarted.
        click(R.id.next);
        click(R.id.next);
        assertTrue(list().findViewHolderForAdapterPosition(2).itemView.isActivated());
        click(R.id.prev);
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(host.service().isStarted());
        // Play then starts the row the cursor is on, titles[1].
        click(R.id.play);
        assertEquals(titles[1], host.service().getCurrentItem().title);
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatMode() {
        open();
        int last = titles.length - 1;
        menu(R.id.repeat_mode_single);
        tapRow(last);
        // Advancing Host.TRACK_MS + 200 runs the track past its end. With single repeat, the same
        // last track plays again.
        Host.advance(Host.TRACK_MS + 200);
        assertEquals(AudioService.PlayState.Playing, host.service().getState());
        assertEquals(titles[last], host.service().getCurrentItem().title);

        // Switching to repeat-all while the last track plays makes its end wrap to the first
        // track.
        menu(R.id.repeat_mode_all);
        Host.advance(Host.TRACK_MS + 200);
        assertEquals(titles[0], host.service().getCurrentItem().title);

        // With repeat off, the last track's end leaves the service stopped.
        menu(R.id.repeat_mode_off);
        tapRow(last);
        Host.advance(Host.TRACK_MS + 200);
        assertEquals(AudioService.PlayState.Stopped, host.service().getState());
    }

    @Test
    public void shuffleAndRepeatSwitchAndAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist shuffled = host.service().getPlaylist();
        // A shuffle can leave titles[0] first. This reselects shuffle while the first item of the
        // playlist read above still matches titles[0], at most 20 times. The rows are then
        // expected in that playlist's order.
        for (int i = 0; i < 20 && titles[0].equals(shuffled.getItem(0).title); i++) {
            menu(R.id.shuffle_mode_on);
        }
        String[] shown = rowTitles();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(shuffled.getItem(i).title, shown[i]);
        }
        tapRow(0);
        assertEquals(shown[0], host.service().getCurrentItem().title);

        // Three clicks walk the cycle ONE_TRACK, ALL_TRACKS, OFF in that order. Each click saves
        // the mode and toasts the string named alongside it.
        String[] expected = {"repeating_current_song", "repeating_all_songs", "repeat_is_off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(screen.getString(screen.getResources().getIdentifier(expected[i], "string",
                    screen.getPackageName())), ShadowToast.getTextOfLatestToast());
        }

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        // A fresh menu goes through the screen's own create and prepare callbacks, so the checked
        // marks must come from the screen's current modes, not from the clicks.
        android.view.Menu options = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());

        // A newly launched first screen must pick up ALL_TRACKS: its indicator shows the
        // repeat-all icon and the service keeps the mode.
        Activity next = Host.launch(Audio566632.class);
        host.deliver();
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) next.findViewById(R.id.indicator_repeat))
                .getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service().getRepeatMode());

        if (screenClass != Audio605071.class) {
            // The podcast list comes from its file here; PlaylistManagerTest shuffles its expansion.
            menu(R.id.shuffle_mode_on);
            boolean reordered = false;
            // With shuffle on, a fresh screen should open in shuffled order. A shuffle can return
            // the file order, so up to 20 fresh opens, each with a new Host, are tried until the
            // rows differ from titles.
            for (int i = 0; i < 20 && !reordered; i++) {
                host = new Host();
                open();
                shown = rowTitles();
                reordered = !Arrays.equals(titles, shown);
            }
            assertTrue(reordered);
            // Tapping the first shown row must play that shown title, not the file's first track.
            tapRow(0);
            assertEquals(shown[0], host.service().getCurrentItem().title);
        }
    }

    private android.content.SharedPreferences prefs() {
        // Same preferences file the first test writes the repeat mode into before opening a
        // screen.
        return screen.getSharedPreferences("com.dalsanix.dj.remix.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h300dp")
    public void shareAndGoToCurrentTrack() {
        open();
        menu(R.id.goto_current_track);
        // With nothing playing, go-to-current-track only toasts.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, titles[1])));

        // The row's context share item is addressed by group 4, with the row position as item id;
        // here it is row 2.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                screen.getString(R.string.listening_to, titles[2])));

        tapRow(2);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // The tap used list()'s full-height layout. Only after the window's own layout is row 2
        // gone, until go-to-current-track scrolls it back.
        Host.advance(100); // the window lays the list out again, h300dp high
        assertNull(list.findViewHolderForAdapterPosition(2));
        menu(R.id.goto_current_track);
        assertNotNull(list.findViewHolderForAdapterPosition(2));
    }

    @Test
    public void aPlayerErrorStopsAndShowsItsMessage() {
        // The fake media has length Host.TRACK_MS and a 50 ms preparation delay, and raises an
        // error 500 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 50);
        failing.scheduleErrorAtOffset(500, 1, 0);
        // The provider hands this failing info to any data source, so whichever track plays fails.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> failing);
        open();
        tapRow(0);
        // The 1000 ms advance passes the 500 ms error point.
        Host.advance(1000);
        assertEquals(AudioService.PlayState.Stopped, host.service().getState());
        assertEquals(screen.getString(R.string.unable_to_play_track, titles[0]), text(R.id.track_title));
    }

    @Test
    public void broadcastsForAnotherPlaylistAreIgnored() {
        open();
        tapRow(0);
        Playlist other = new Playlist.Builder("other", "other").build();
        // After row 0 plays, the service switches to another playlist. The error broadcast sent
        // next must leave this screen's title alone.
        host.service().setPlaylist(other);
        Intent error = new Intent(AudioService.BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioService.EXTRA_ERROR_MESSAGE, "elsewhere");
        android.support.v4.content.LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        Host.idle();
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void anAutoPlayTrackInTheLaunchIntentPlaysThatTrackOnce() {
        if (screenClass == Audio605071.class) {
            // Its list arrives after the service connects; it then plays only into a started service.
            Playlist other = new Playlist.Builder(host.app).withResources(host.app, R.array.Audio566632_track_files,
                    R.array.Audio566632_track_titles, R.array.Audio566632_track_descriptions,
                    R.array.Audio566632_track_types).build();
            other.folder = "Audio566632/playlist_0";
            other.id = "other";
            host.service().setPlaylist(other);
            host.run(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class));
        }
        // Asks the screen, through its launch intent, to auto-play row 2.
        Intent launch = new Intent(host.app, screenClass).putExtra("AutoPlayTrack", 2);
        org.robolectric.android.controller.ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        host.deliver();
        Host.advance(100);
        assertEquals(titles[2], host.service().getCurrentItem().title);
        // After a pause, the activity is stopped and restarted with the same launch intent. The
        // service must stay paused, showing the auto-play runs once, not on every start.
        click(R.id.pause);
        controller.pause().stop().restart().start().resume();
        host.deliver();
        Host.advance(100);
        assertEquals(AudioService.PlayState.Paused, host.service().getState());
    }
}
