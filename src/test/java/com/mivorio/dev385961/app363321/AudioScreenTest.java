/*
 * Robolectric tests for the Audio43220 screen and for Audio43220_PlaylistManager. The screen tests
 * launch the activity through Host and read its RecyclerView rows to check the current-track
 * marker, context menu groups, toasts and share intents. The manager tests send the service one
 * action intent through manager(), which collects the local broadcasts sent while Host.settle runs
 * it. The last test chains its steps in order: a LOAD with no file, an EXPAND that saves, a LOAD
 * of that save, and then LOADs after the saved time is moved back.
 */
package com.mivorio.dev385961.app363321;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * M is the manager's name prefix: actions are built as M + "action." + name and broadcasts as
     * M + "broadcast." + name.
     */
    private static final String M = Audio43220_PlaylistManager.getPrefix();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the item view at adapter position i. findViewHolderForAdapterPosition returns null
     * for a position that is not laid out, so the tests only ask for rows 0 to 2.
     */
    private static View row(Audio43220 a, int i) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next activity start the screen recorded, asserts it is ACTION_SEND and returns its
     * text. Each call consumes one recorded start.
     */
    private static String sharedText(Audio43220 a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsTracksMarksCurrentAndPlaysTappedRow() {
        Audio43220 a = Host.launch(Audio43220.class).get();
        String[] titles = {"Track one", "Track two", "Track three"};
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], text(row(a, i), R.id.playlist_row_title));
        // Only row 1 is checked for its description, read from the same resource-backed row.
        assertEquals("Three seconds of silence", text(row(a, 1), R.id.playlist_row_description));
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.playlist_row_marker).getVisibility());
        // Tapping row 2 moves the marker: after settling, row 2 shows it and row 0 turns
        // INVISIBLE.
        row(a, 2).performClick();
        Host.settle();
        assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.playlist_row_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.playlist_row_marker).getVisibility());
    }

    @Test
    public void rowMenuOffersWhatAppliesAndSharesTheTrack() {
        Audio43220 a = Host.launch(Audio43220.class).get();
        // ContextMenuBuilder is the framework's internal menu class; the row fills it through
        // createContextMenu, and items are then read by index.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, 1).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            // Every entry has item id 1, so entries are told apart only by group id, and the share
            // entry is the one in group 4.
            assertEquals(1, menu.getItem(i).getItemId());
            if (menu.getItem(i).getGroupId() == 4)
                share = menu.getItem(i);
        }
        assertTrue(groups.contains(6) && groups.contains(15));   // track info, play
        for (int g : new int[]{11, 12, 13, 14, 16, 17, 19})      // nothing to download or stop
            assertFalse(groups.contains(g));
        // onContextItemSelected must return true, which means handled, and the shared text names
        // row 1's title.
        assertTrue(a.onContextItemSelected(share));
        assertEquals("Listening to Track two", sharedText(a));
    }

    @Test
    public void shuffleAndRepeatButtonsChangeModesThatOutliveTheScreen() {
        // The controller keeps the first screen so it can be torn down. The second launch then
        // starts from the modes the first one left: shuffle goes from on to off, and repeat goes
        // from current track to all tracks to off.
        ActivityController<Audio43220> c = Host.launch(Audio43220.class);
        c.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        c.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Full teardown of the first instance, so any mode the second screen shows has outlived
        // the activity.
        c.pause().stop().destroy();

        Audio43220 a = Host.launch(Audio43220.class).get();
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsShareSendsCurrentTrack() {
        Audio43220 a = Host.launch(Audio43220.class).get();
        // With no row tapped, the current track is row 0, so the shared text names "Track one".
        assertTrue(shadowOf(a).clickMenuItem(R.id.share));
        assertEquals("Listening to Track one", sharedText(a));
    }

    /** Starts the manager with one intent and gives back the broadcasts it sent. */
    private List<Intent> manager(String action, Intent extras) {
        // Collects every matching broadcast sent during this one run, in arrival order.
        final List<Intent> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // Only the manager's five result broadcasts are listened for; others sent during the run
        // are not collected.
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            f.addAction(M + "broadcast." + b);
        // Registered before the start and removed after settling, so a later call in the same test
        // does not see this call's broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
        // Explicit intent naming the manager class. EXTRA_FILENAME always names the same file,
        // which the stale-file step reads back through getFileStreamPath. The caller's extras are
        // merged in afterwards.
        Intent i = new Intent(M + "action." + action, null, app, Audio43220_PlaylistManager.class);
        i.putExtra(Audio43220_PlaylistManager.EXTRA_FILENAME, "Audio43220_playlist.json");
        if (extras != null)
            i.putExtras(extras);
        // Under Robolectric startService only records the intent; Host.settle delivers it to
        // onStartCommand and waits for the work to finish.
        app.startService(i);
        Host.settle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        return got;
    }

    /**
     * Asserts there was exactly one broadcast with the named action and returns its status string,
     * such as "NOT_FOUND" or "STALE".
     */
    private static String status(List<Intent> got, String broadcast) {
        assertEquals(1, got.size());
        assertEquals(M + "broadcast." + broadcast, got.get(0).getAction());
        return got.get(0).getStringExtra(Audio43220_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and 0 loads with no age limit.
     */
    private List<Intent> load(long maxAge) {
        return manager("LOAD", new Intent().putExtra(Audio43220_PlaylistManager.EXTRA_MAX_AGE, maxAge));
    }

    @Test
    public void managerLoadsExpandsSavesAndFindsStaleFiles() throws Exception {
        // Needed before the first manager() call. prepare resets the LocalBroadcastManager
        // singleton, and if it first ran inside settle, the receiver just registered would sit on
        // the dropped instance.
        Host.prepare();
        // No file has been saved yet, so LOAD reports NOT_FOUND.
        assertEquals("NOT_FOUND", status(load(86400000L), "PLAYLIST_NOT_LOADED"));

        // A playlist with only an id; EXPAND fills it from the four resource arrays given below.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Audio43220/playlist_363321_385961_43220";
        Audio43220_PlaylistManager.setCurrentPlaylist(b.build());
        Intent ids = new Intent()
                .putExtra(Audio43220_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio43220_track_files)
                .putExtra(Audio43220_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio43220_track_titles)
                .putExtra(Audio43220_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio43220_track_descriptions)
                .putExtra(Audio43220_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio43220_track_types)
                .putExtra(Audio43220_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        AudioService player = Host.service(AudioService.class);
        player.setAutoStart(true);   // a play waits for the list
        // EXPAND may send earlier broadcasts as well, so only the last one is required to be
        // PLAYLIST_SAVED.
        List<Intent> got = manager("EXPAND", ids);
        assertEquals(M + "broadcast.PLAYLIST_SAVED", got.get(got.size() - 1).getAction());
        Playlist expanded = Audio43220_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("track_2.wav", expanded.getUri(1));
        assertEquals(PlaylistStatus.SAVED, Audio43220_PlaylistManager.readStatus(app));
        // The player holds the very instance that was expanded, and autostart has begun playback.
        assertSame(expanded, player.getPlaylist());
        assertTrue(player.isPlaying());

        // A LOAD within a day reads the file back as a new object that equals the expanded one in
        // items, index and status.
        assertEquals(M + "broadcast.PLAYLIST_LOADED", load(86400000L).get(0).getAction());
        Playlist loaded = Audio43220_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.matches(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals(expanded.status, loaded.status);

        // saved two days ago: stale for a day's maximum age, still good without one
        File file = app.getFileStreamPath("Audio43220_playlist.json");
        // Moves savedAt back by 2 × 86400000 = 172800000 ms. That is older than the one-day limit,
        // so the load reports STALE, while a limit of 0 still loads the file.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("savedAt", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("STALE", status(load(86400000L), "PLAYLIST_NOT_LOADED"));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", load(0L).get(0).getAction());
    }
}
