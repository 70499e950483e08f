/*
 * Tests Playlist on its own, with no screen: stepping forward and back under each repeat and
 * shuffle mode, building a playlist from parallel arrays, and saving it as JSON and loading it
 * back. threeTracks builds a fixed three-item list whose item types can be swapped, so one helper
 * serves every test. advance returns the new current index, or -1 when there is no next track.
 * previous holds at the first track under OFF and wraps under ALL_TRACKS.
 */
package com.mivorio.dev385961.app363321;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.mivorio.dev385961.app363321.Playlist.PlaylistAdvanceReason;
import com.mivorio.dev385961.app363321.Playlist.RepeatMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final PlaylistAdvanceReason MANUAL = PlaylistAdvanceReason.MANUAL;
    private static final PlaylistAdvanceReason AUTO = PlaylistAdvanceReason.AUTOMATIC;
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Playlist threeTracks(String... types) {
        // Any argument count other than three falls back to the default types, so threeTracks()
        // and a two-argument call both give ASSET, REMOTE_FILE and LIVE_STREAM.
        String[] t = types.length == 3 ? types : new String[]{"ASSET", "REMOTE_FILE", "LIVE_STREAM"};
        // The expander takes four parallel arrays with one entry per track, item i being built
        // from index i of each array. Its result is then built into the Playlist.
        return new Playlist.PlaylistExpander("list", "Title")
                .build(new String[]{"a.wav", "b.mp3", "c"}, new String[]{"A", "B", "C"},
                        new String[]{"da", "db", "dc"}, t).build();
    }

    @Test
    public void sequentialAdvanceAndPreviousFollowRepeatMode() {
        Playlist p = threeTracks();
        assertEquals(0, p.getCurrentIndex());
        // Under OFF, manual and automatic advances step forward the same way. Under ONE_TRACK an
        // automatic advance replays track 2, while a manual one at the last track returns -1.
        assertEquals(1, p.advance(MANUAL));
        assertEquals(2, p.advance(AUTO));
        assertEquals(-1, p.advance(AUTO));           // OFF stops after the last
        // A -1 result leaves the current index on the last track.
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(2, p.advance(AUTO));            // repeats the track on completion
        assertEquals(-1, p.advance(MANUAL));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, p.advance(MANUAL));          // wraps
        assertEquals(2, p.previous());               // wraps back
        assertEquals(1, p.previous());
        p.repeatMode = RepeatMode.OFF;
        // Under OFF, previous steps down to 0 and then holds there rather than returning -1.
        assertEquals(0, p.previous());
        assertEquals(0, p.previous());               // stays on the first
    }

    @Test
    public void shuffledAdvanceAndPreviousFollowShuffleOrder() {
        Playlist p = threeTracks();
        // The current index is set before shuffling because the shuffle order is expected to start
        // from it.
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(1, (int) order.get(0));         // goes on from the current track
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        // In shuffle mode advance follows the positions of shuffleOrder, not item order, so the
        // expected values are read from the copied order.
        assertEquals((int) order.get(1), p.advance(MANUAL));
        assertEquals((int) order.get(2), p.advance(AUTO));
        assertEquals(-1, p.advance(AUTO));
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS the shuffled order wraps to its first entry. previous then walks it
        // backwards, wrapping from the first position to the third.
        assertEquals((int) order.get(0), p.advance(AUTO));
        assertEquals((int) order.get(2), p.previous());
        assertEquals((int) order.get(1), p.previous());
    }

    @Test
    public void expanderBuildsOnlyFromArraysOfOneLength() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("list", "Title");
        // Two entries against one type give an empty playlist, yet its status still reads DONE
        // rather than an error.
        Playlist uneven = e.build(new String[]{"a", "b"}, new String[]{"A", "B"}, new String[]{"d", "d"},
                new String[]{"ASSET"}).build();
        assertEquals(0, uneven.size());
        assertEquals(Playlist.PlaylistBuilder.PlaylistBuildState.DONE, uneven.status);

        // With FOLDER in the middle, that entry is dropped and later items move up: the live
        // stream, third in the arrays, becomes item 1 of two.
        Playlist p = threeTracks("ASSET", "FOLDER", "LIVE_STREAM");   // no item for an unknown type
        assertEquals(2, p.size());
        assertTrue(p.getItem(1).type.isLiveStream());
        assertEquals("list", p.folder);
        // The default middle type, REMOTE_FILE, makes item 1 downloadable.
        assertTrue(threeTracks().getItem(1).isDownloadable());
        assertFalse(Playlist.isExpandable(ctx));       // the shipped tracks are all packaged assets
    }

    @Test
    public void storeWritesAndReadsJson() throws Exception {
        Playlist p = threeTracks();
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Index 2 and a shuffled order are set so the reload is checked against values other than
        // the defaults.
        p.setCurrentIndex(2);
        p.shuffle();
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("p.json", 0))) {
            new Playlist.PlaylistStore(p).write(out);
        }
        // Parsing the written bytes with JSONObject shows the file holds one complete JSON object
        // in UTF-8.
        new JSONObject(new String(java.nio.file.Files.readAllBytes(ctx.getFileStreamPath("p.json").toPath()), "UTF-8"));

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(ctx, "p.json");
        assertEquals(Playlist.PlaylistStore.StoreState.DONE, store.state);
        // loadedAt is a wall-clock time taken during the load, bounded by a reading before the
        // write and one after the load.
        assertTrue(store.loadedAt >= before && store.loadedAt <= System.currentTimeMillis());
        // The Playlist is built from the loaded store. Every saved field, including current index
        // 2, must match, and playerState comes back as Stopped.
        Playlist q = new Playlist(store, ctx);
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(Arrays.asList(p.playlistId, p.title, p.folder, p.shuffleMode, p.repeatMode, p.status, 2),
                Arrays.asList(q.playlistId, q.title, q.folder, q.shuffleMode, q.repeatMode, q.status, q.getCurrentIndex()));
        assertEquals(AudioService.State.Stopped, q.playerState);

        try {
            // A missing file surfaces as FileNotFoundException from load itself.
            new Playlist.PlaylistStore().load(ctx, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = ctx.openFileOutput("bad.json", 0)) {
            // A truncated JSON array makes load throw IOException and leaves the store marked
            // ERROR when the exception arrives.
            out.write("{\"items\": [".getBytes());
        }
        Playlist.PlaylistStore bad = new Playlist.PlaylistStore();
        try {
            bad.load(ctx, "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.PlaylistStore.StoreState.ERROR, bad.state);
        }
    }
}
