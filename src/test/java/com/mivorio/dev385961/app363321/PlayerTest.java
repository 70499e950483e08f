/*
 * Taps rows of the audio screen's track list and presses its buttons and menu items, then checks
 * both the visible controls and the AudioService state behind them. Time moves only when the main
 * looper is idled, so playback position, the once-a-second seek bar update and the pause blink
 * advance by the virtual milliseconds given to wait. Each test begins with startAndTap, which sets
 * the activity and service fields that every other helper reads. The tracks total 0:30, so a 30000
 * ms wait carries playback past the end of a track.
 */
package com.mivorio.dev385961.app363321;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The player controls of Audio43220, used as a new user would, with AudioService behind them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Audio43220 a;
    private AudioService s;

    private void startAndTap(int row) {
        a = Host.launch(Audio43220.class).get();
        s = Host.service(AudioService.class);
        android.support.v7.widget.RecyclerView list = a.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
        // tapped row must be on screen.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int seek() {
        return ((SeekBar) a.findViewById(R.id.seekbar)).getProgress();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    private static void wait(int ms) {
        // Advances the main looper's clock by ms and runs every task due within it, so timed
        // updates fire as if that much time had passed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    @Test
    public void tappedTrackPlaysAndTheSeekBarFollowsTheClock() {
        startAndTap(1);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("0:30", text(R.id.time_total));
        wait(5000);   // the seek bar follows once a second
        // After 5000 ms at least four once-a-second updates have run, so the bar is past 4000.
        // Because it moves only on ticks, it is never ahead of the service position.
        assertTrue(seek() > 4000 && seek() <= s.getPosition());
        assertEquals(TimeFormatter.format(seek()), text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        startAndTap(1);
        wait(2000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, s.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The blink is read relative to this first state, so the test works whether the time
        // starts shown or hidden. It must flip after 500 ms and flip back after another 500.
        boolean before = shown(R.id.time_current);
        wait(500);
        assertNotEquals(before, shown(R.id.time_current));
        wait(500);
        assertEquals(before, shown(R.id.time_current));
        int at = s.getPosition();
        wait(3000);
        // A paused player must keep its position through 3000 ms of virtual time.
        assertEquals(at, s.getPosition());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Track two", text(R.id.track_title));
        wait(1000);
        // One second after resuming, the bar is at least 1000 and under 2000 past the paused
        // position, so playback went on from where it paused and not from zero.
        assertTrue(seek() >= at + 1000 && seek() < at + 2000);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void nextPreviousAndDraggingTheSeekBar() {
        startAndTap(1);
        click(R.id.next);
        assertEquals("Track three", text(R.id.track_title));
        assertEquals(2, s.getPlaylist().getCurrentIndex());
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 12000 ms,
        // which shows as 0:12.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        Host.settle();
        assertEquals(12000, s.getPosition());
        assertEquals("0:12", text(R.id.time_current));
        click(R.id.prev);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(1, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrackAndOffStopsAfterTheLast() {
        startAndTap(2);
        // After repeat one is chosen, 30000 ms lets the third track end and start again, so the
        // position is back under one second.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        wait(30000);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("Track three", text(R.id.track_title));
        assertTrue(s.getPosition() < 1000);   // begun again
        shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the last track ends and the player stops, and the index stays at 2
        // rather than wrapping to 0.
        wait(30000);
        assertEquals(AudioService.State.Stopped, s.getState());
        assertTrue(shown(R.id.play));
        assertEquals(2, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void endOfATrackPlaysTheNextOne() {
        startAndTap(0);
        // The first track runs out after 30000 ms and the list moves on to its second row.
        wait(30000);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, s.getState());
    }

    @Test
    public void stopResetsTheControls() {
        startAndTap(1);
        wait(4000);
        a.findViewById(R.id.stop).performClick();
        Host.settle();
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(0, seek());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Stop also clears the current track and sets the playlist's own copy of the player state.
        assertFalse(s.hasTrack());
        assertEquals(AudioService.State.Stopped, s.getPlaylist().playerState);
    }
}
