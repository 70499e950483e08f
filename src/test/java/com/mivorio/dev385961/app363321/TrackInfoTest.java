/*
 * Robolectric tests for the track-info dialog opened from menu group 6 of a playlist row, for
 * packaged tracks, remote files and live streams. The static helpers item, handOver and pick build
 * items, load them as the current playlist and drive the long-press menu; RingtoneTest reuses
 * them. Live-stream tests serve a SHOUTcast status page from a local HttpServer, count its fetches
 * and read the dialog through text. Several tests swap the AsyncTask executor for a list or a
 * no-op to hold background work at a chosen point. Two recreate the activity to check that the
 * dialog comes back.
 */
package com.mivorio.dev385961.app363321;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final AudioItem.AudioItemType LIVE = AudioItem.AudioItemType.LIVE_STREAM;
    private static final String NL = System.lineSeparator();
    private HttpServer server;
    private String statusPage;
    /**
     * Counts requests to the status page; the handler runs on the server's own threads, hence an
     * atomic counter.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void stopServer() {
        // Only some tests start a server, so it may still be null; stop(0) closes it without
        // waiting for open exchanges.
        if (server != null)
            server.stop(0);
    }

    /** A server on this machine answering its SHOUTcast status page. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is answered while items point at other paths on this server, so each count
        // is a status-page request the app made to the stream's host and port.
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            // The declared length is the char count, equal to the written byte count for the ASCII
            // pages used here.
            exchange.sendResponseHeaders(200, statusPage.length());
            exchange.getResponseBody().write(statusPage.getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static AudioItem item(String uri, String title, AudioItem.AudioItemType type) {
        // The description is "About " plus the title, e.g. item(uri, "Radio", LIVE) gives "About
        // Radio", which the dialog tests expect.
        return new AudioItem(uri, title, "About " + title, null, null, null, type);
    }

    /** Hands the screen a playlist as the playlist manager does. */
    static void handOver(Audio43220 activity, AudioItem... items) {
        // The id is the same path as the asset folder that RingtoneTest reads track files from.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.id = "Audio43220/playlist_363321_385961_43220";
        builder.items = new ArrayList<>(Arrays.asList(items));
        Audio43220_PlaylistManager.setCurrentPlaylist(builder.build());
        // After the playlist is set, the PLAYLIST_LOADED broadcast with the default category
        // follows, so the screen's rows show the new items before the next pick.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                "com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
    }

    /** Long-presses a row and picks the item of that group from its menu. */
    static void pick(Audio43220 activity, int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the row's context menu as a long press would; a row not laid out at that adapter
        // position yields null here and the call fails.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The group selects the action: in these tests 1 to 3 set the ringtone, notification
            // and alarm sound and 6 opens the track info; the first item of the group is chosen.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                Host.settle();
                return;
            }
        }
        // Reached only when the menu has no item in that group, failing the calling test.
        throw new AssertionError("no menu item of group " + group);
    }

    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as null, so tests can assert that a section such as the SHOUTcast
        // lines is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void packagedTrackShowsItsSongTitle() {
        Audio43220 activity = Host.launch(Audio43220.class).get();
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the asset descriptor can be given metadata before
        // the fetch reads it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pick(activity, 1, 6);
        // The device decoder's stand-in: metadata for the asset descriptor the app opened
        Object worker = ReflectionHelpers.getField(activity.trackInfoTask, "mWorker");
        // The task's first parameter is the descriptor the app opened; metadata is keyed by its
        // file descriptor, start offset and length.
        AssetFileDescriptor afd = (AssetFileDescriptor) ReflectionHelpers.<Object[]>getField(worker, "mParams")[0];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), METADATA_KEY_TITLE, "Packaged song");
        // The fetch runs only now that its metadata is registered.
        queued.forEach(Runnable::run);
        Host.settle();
        // Playlist title and song title are joined with one blank line between them.
        assertEquals("Track two" + NL + NL + "Packaged song", text(R.id.title_text));
        assertEquals("Three seconds of silence", text(R.id.description_text));
    }

    @Test
    public void packagedTrackFetchRestoredWhileThePlaylistManagerWorks() {
        ActivityController<Audio43220> controller = Host.launch(Audio43220.class);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the fetch is still running
        pick(controller.get(), 1, 6);
        // The screen is turned while the manager saves the list, so the new screen has none yet
        controller.get().getSharedPreferences("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager", 0)
                .edit().putString(Audio43220_PlaylistManager.PREF_STATUS, "SAVING").commit();
        // The fetch never completes, so the recreated screen can show only the saved playlist
        // title and description, without a song title.
        controller.recreate();
        Host.settle();
        assertEquals("Track two", text(R.id.title_text));
        assertEquals("Three seconds of silence", text(R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsSongTitle() throws Exception {
        String uri = serve() + "/files/remote.mp3";
        // Metadata is keyed by the URL itself, so nothing needs to be served at /files/remote.mp3.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Remote song");
        Audio43220 activity = Host.launch(Audio43220.class).get();
        handOver(activity, item(uri, "Remote", AudioItem.AudioItemType.REMOTE_FILE));
        pick(activity, 0, 6);
        assertEquals("Remote" + NL + NL + "Remote song", text(R.id.title_text));
        assertEquals("About Remote", text(R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusLine() throws Exception {
        // Seven comma-separated fields: 12 current listeners, online flag 1, peak 30, max 100, 9
        // unique, 128 kbps, and the rest, commas included, as the song title.
        statusPage = "<html><head></head><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        Audio43220 activity = Host.launch(Audio43220.class).get();
        handOver(activity, item(serve() + "/stream/live", "Radio", LIVE));
        pick(activity, 0, 6);
        assertEquals("Radio" + NL + NL + "Band - Song, live", text(R.id.title_text));
        // Online flag 1 reads "Online", and the listener line pairs the current count 12 with the
        // unique count 9.
        assertEquals(String.join(NL, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
        assertEquals("About Radio", text(R.id.description_text));
        // One status-page request for one pick.
        assertEquals(1, fetches.get());
    }

    @Test
    public void malformedStatusPageIsNotFetchedTwice() throws Exception {
        // A body without the seven fields gives no status line to parse.
        statusPage = "<html><body>Server is down</body></html>";
        Audio43220 activity = Host.launch(Audio43220.class).get();
        handOver(activity, item(serve() + "/", "Radio", LIVE));
        // The second pick must reuse the first, failed result: only the title, no SHOUTcast
        // section, and still one fetch.
        for (int i = 0; i < 2; i++) {
            pick(activity, 0, 6);
            assertEquals("Radio", text(R.id.title_text));
            assertNull(text(R.id.shoutcast_text));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals(1, fetches.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        statusPage = "<html><body>1,1,1,1,1,64,Song</body></html>";
        Audio43220 activity = Host.launch(Audio43220.class).get();
        handOver(activity, item(serve() + "/live", "Radio", LIVE));
        List<Runnable> queued = new ArrayList<>();
        // Tasks are held so that the progress dialog can be cancelled before the fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        pick(activity, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        Host.settle();
        // Running the held task after the cancel must not reach the server.
        queued.forEach(Runnable::run);
        Host.settle();
        assertEquals(0, fetches.get());
        assertFalse(activity.showingTrackInfo);
        // No result dialog follows the cancelled progress dialog, and showingTrackInfo is cleared.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusLineParsing() {
        // Uppercase tags, body attributes and surrounding spaces are accepted; fields map in order
        // to current, online, peak, max, unique, bitrate and a title that keeps its commas.
        TrackInfo info = RemoteTrackInfoTask.parseStatusPage(
                "<HTML><BODY bgcolor=\"#fff\"> 3,0,8,50,2,96,A, B, C </BODY></HTML>");
        assertEquals(Arrays.asList(3, 0, 8, 50, 2, 96, "A, B, C"), Arrays.asList(info.currentListeners,
                info.online, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate,
                info.getSongTitle()));
        // Null for six fields, for a non-numeric field and for a line outside a body tag.
        assertNull(RemoteTrackInfoTask.parseStatusPage("<body>3,1,8,50,2,96</body>"));
        assertNull(RemoteTrackInfoTask.parseStatusPage("<body>3,up,8,50,2,96,Song</body>"));
        assertNull(RemoteTrackInfoTask.parseStatusPage("3,1,8,50,2,96,Song"));
    }

    @Test
    public void shownInfoOutlivesTheScreensRecreation() throws Exception {
        statusPage = "<body>3,1,5,10,2,64,Tune</body>";
        ActivityController<Audio43220> controller = Host.launch(Audio43220.class);
        handOver(controller.get(), item(serve() + "/live", "Radio", LIVE));
        pick(controller.get(), 0, 6);
        Dialog before = ShadowDialog.getLatestDialog();
        // After recreation the shown dialog is a new one, rebuilt from saved state with no second
        // pick.
        controller.recreate();
        Host.settle();
        // The new screen shows the dialog again from the state it saved
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio" + NL + NL + "Tune", text(R.id.title_text));
        assertEquals("About Radio", text(R.id.description_text));
    }
}
