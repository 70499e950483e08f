/*
 * Tests that drive AudioService directly with intents delivered through Host. start() must run
 * first: it gets the live service through Host, which also resets shared state, and registers a
 * receiver that records each broadcast as one string in heard. list() builds playlists, and play()
 * builds a play intent for an index. The tests check the order of broadcasts, how position and
 * state respond to play, pause and next, how a remote item's source is chosen, and loading a
 * missing playlist through a PendingIntent.
 */
package com.mivorio.dev385961.app363321;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioService on its own: how it picks a track's source and the rules of its states. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the service's extra keys, such as X + "TRACK_INDEX".
     */
    private static final String X = "com.mivorio.dev385961.app363321.extra.";
    private static final String ID = "Audio43220/playlist_363321_385961_43220";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService s;

    /**
     * Gets the shared service instance and listens for its four broadcast actions.
     */
    private void start() {
        s = Host.service(AudioService.class);
        IntentFilter f = new IntentFilter();
        for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            f.addAction("com.mivorio.dev385961.app363321.broadcast." + b);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Each broadcast becomes one string: the STATE extra, else NOW_PLAYING_TEXT, else
                // ERROR_MESSAGE, else "TRACK_CHANGED" for a broadcast carrying none of them.
                String e = i.getStringExtra(X + "STATE");
                for (String k : new String[]{"NOW_PLAYING_TEXT", "ERROR_MESSAGE"})
                    e = e != null ? e : i.getStringExtra(X + k);
                heard.add(e != null ? e : "TRACK_CHANGED");
            }
        }, f);
    }

    private Playlist list(String id, AudioItem.AudioItemType type, String... uris) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = id;
        b.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.AudioItemBuilder i = new AudioItem.AudioItemBuilder();
            i.uri = uri;
            // The title is "T " plus the character five from the end: "track_2.wav" gives "T 2",
            // and ".../b.mp3" gives "T b".
            i.title = "T " + uri.charAt(uri.length() - 5);
            i.type = type;
            b.items.add(i.build());
        }
        return b.build();
    }

    private Intent play(int index) {
        // An explicit play intent carrying only the track index.
        return new Intent(s.getPlayAction(), null, app, AudioService.class).putExtra(X + "TRACK_INDEX", index);
    }

    /**
     * startService only records the intent, so settle is what runs it.
     */
    private void send(Intent i) {
        app.startService(i);
        Host.settle();
    }

    @Test
    public void playBroadcastsEachStepAndPlayOrPauseKeepThePlace() {
        start();
        // -1 before any track is set. A pause with no playlist leaves the service Stopped.
        assertEquals(-1, s.getPosition());
        send(new Intent(s.getPauseAction(), null, app, AudioService.class));
        assertEquals(AudioService.State.Stopped, s.getState());
        Playlist p = list(ID, AudioItem.AudioItemType.ASSET, "track_1.wav", "track_2.wav", "track_3.wav");
        s.setPlaylist(p);
        // Playback must begin at pendingPosition. The check allows 7000 to 7099 ms because idling
        // moves the clock, and the 30000 ms duration comes from Host's media info provider.
        s.pendingPosition = 7000;
        send(play(0));
        // Exact broadcast order for a first play.
        assertEquals(List.of("Preparing", "TRACK_CHANGED", "T 1", "Playing"), heard);
        int at = s.getPosition();   // starts at the pending position
        assertTrue(at >= 7000 && at < 7100);
        assertEquals(30000, s.getDuration());
        assertEquals(AudioService.State.Playing, p.playerState);
        send(play(0));   // already playing: goes on
        assertTrue(s.getPosition() >= at);
        send(new Intent(s.getPauseAction(), null, app, AudioService.class));
        assertEquals(AudioService.State.Paused, p.playerState);
        send(play(0));   // resumes where it paused
        assertEquals(AudioService.State.Playing, s.getState());
        assertTrue(s.getPosition() >= at);
        // Two nexts from index 0 reach index 2, "T 3"; a third, with repeat off, stops and leaves
        // the index at 2.
        send(new Intent(s.getNextAction(), null, app, AudioService.class));
        send(new Intent(s.getNextAction(), null, app, AudioService.class));
        assertEquals("T 3", s.getCurrentTitle());
        send(new Intent(s.getNextAction(), null, app, AudioService.class));   // past the last, repeat OFF
        assertEquals(AudioService.State.Stopped, s.getState());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void remoteTrackPlaysItsCachedCopyElseStreamsAndErrorsComeAfterTheStop() throws IOException {
        start();
        String[] uris = {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3", "http://127.0.0.1:9/c.mp3"};
        // An empty file is registered as the cached copy of uris[0] under the map name
        // "audio_cache.dat".
        AudioCacheMap map = new AudioCacheMap(null);
        File copy = new File(map.createFilePath(uris[0]));
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        map.setPath(uris[0], copy.getPath());
        AudioCacheService.registerMap("audio_cache.dat", map);
        // ShadowMediaPlayer throws when uris[0] or uris[2] is set as a data source. uris[0] still
        // plays without streaming, so its cached path was used. uris[1] has no copy and streams,
        // and uris[2] has neither, so it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[0]), new IOException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[2]), new IOException());
        s.setPlaylist(list("remote", AudioItem.AudioItemType.REMOTE_FILE, uris));

        send(play(0));
        assertEquals(AudioService.State.Playing, s.getState());
        assertFalse(s.isStreaming());
        send(play(1));
        assertTrue(s.isStreaming());
        // Cleared so that only the failing play's broadcasts remain: Stopped first, then the error
        // text.
        heard.clear();
        send(play(2));
        assertEquals(List.of("Stopped", "Cannot play T c"), heard);
        assertFalse(s.hasTrack());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistItLacksThenPlays() throws IOException {
        start();
        Playlist saved = list(ID, AudioItem.AudioItemType.ASSET, "track_1.wav", "track_2.wav", "track_3.wav");
        // The playlist is saved to the file that the load intent names.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio43220_playlist.json", 0))) {
            new Playlist.PlaylistStore(saved).write(out);
        }
        Intent load = Audio43220_PlaylistManager.createLoadIntent(app, "Audio43220_playlist.json");
        // Play index 1 of a playlist id the service does not hold. The PendingIntent lets the
        // service start the load itself, and TITLE is what it shows meanwhile.
        Intent i = play(1).putExtra(X + "PLAYLIST_ID", ID).putExtra(X + "TITLE", "Track two")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(i);
        assertEquals(AudioService.State.Playing, s.getState());
        assertEquals("track_2.wav", s.getCurrentItem().uri);
        assertTrue(s.getPlaylist().matches(saved));
        // The played list was read back from the file, not passed in.
        assertNotSame(saved, s.getPlaylist());
        assertEquals(1, s.getPlaylist().getCurrentIndex());

        // waiting: a list of another id does not start it, and setAutoStart(false) drops it
        send(i.putExtra(X + "PLAYLIST_ID", "other"));
        assertEquals(AudioService.State.Stopped, s.getState());
        assertTrue(s.isLoading());
        assertEquals("Track two", s.getCurrentTitle());
        // A loaded list with a different id is not taken, so the service keeps no playlist.
        AudioService.onPlaylistLoaded(saved);
        Host.settle();
        assertNull(s.getPlaylist());
        s.setAutoStart(false);
        // With autostart off, even a list of the awaited id leaves the service with no track and
        // no pending load.
        AudioService.onPlaylistLoaded(list("other", AudioItem.AudioItemType.ASSET, "x.wav"));
        Host.settle();
        assertFalse(s.hasTrack() || s.isLoading());
    }
}
