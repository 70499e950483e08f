/*
 * Drives the audio cache end to end against a local HTTP server. The Audio43220 screen's row menu
 * starts downloads and deletions, and the tests then check files on disk, AudioCacheService map
 * entries and the local broadcasts heard. The server answers each path with TRACK except /page (an
 * HTML page), /gone (404) and /slow, which pauses after ten bytes until release opens. setUp
 * clears the registered maps and collects cache and downloader broadcasts into heard and last.
 * Other tests cover map persistence, merging, file naming and FileDownloader used directly.
 */
package com.mivorio.dev385961.app363321;

import static com.mivorio.dev385961.app363321.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name used here; the receiver strips it, so heard holds
     * short names such as "AudioCache.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev385961.app363321.";
    private static final String X = P + "extra.";
    /**
     * 50,000 bytes, each set to 7 in setUp: the body served for track paths and the content
     * downloads are compared with.
     */
    private static final byte[] TRACK = new byte[50000];
    /**
     * Opened by the server once a /slow response has sent its first ten bytes; release lets that
     * response finish.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Short action names in arrival order; last keeps the most recent intent for each name.
     */
    private final List<String> heard = new ArrayList<>();
    private final Map<String, Intent> last = new HashMap<>();
    private HttpServer server;
    private Application app;
    private String base;
    private ActivityController<Audio43220> screen;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean page = path.startsWith("/page"), gone = path.startsWith("/gone");
            byte[] body = page ? "<html></html>".getBytes() : TRACK;
            ex.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // For /gone the length -1 sends the 404 with no body at all.
            ex.sendResponseHeaders(gone ? 404 : 200, gone ? -1 : body.length);
            if (!gone) {
                OutputStream out = ex.getResponseBody();
                // Ten bytes are written and flushed first, so the download has really begun before
                // a /slow response pauses.
                out.write(body, 0, 10);
                out.flush();
                if (path.startsWith("/slow")) { // goes on when the test lets it
                    started.countDown();
                    try {
                        // Waits 20 seconds at most, so a test that never releases cannot hold the
                        // server thread for good.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(body, 10, body.length - 10);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null under both map file names leaves nothing from an earlier test in the
        // static registry.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio43220_cache.dat", null);
        app = RuntimeEnvironment.getApplication();
        Host.prepare();
        IntentFilter filter = new IntentFilter();
        for (String a : ("AudioCache.DOWNLOADED AudioCache.ALREADY_IN_CACHE AudioCache.DELETED AudioCache.SAVED AudioCache.ERROR "
                + "FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.CANCELLED FileDownloader.ERROR").split(" ")) {
            // Every dot is replaced, and each name has just one, so "AudioCache.DOWNLOADED"
            // becomes P + "AudioCache.broadcast.DOWNLOADED".
            filter.addAction(P + a.replace(".", ".broadcast."));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing the prefix and the inserted "broadcast." gives back the name as written
                // in the list above.
                heard.add(intent.getAction().substring(P.length()).replace("broadcast.", ""));
                last.put(heard.get(heard.size() - 1), intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a /slow handler that is still waiting return before the server stops.
        release.countDown();
        server.stop(0);
    }

    // The screen with a playlist of remote tracks, handed over as the playlist manager hands one
    private Audio43220 open(String... names) {
        screen = Host.launch(Audio43220.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.get());
        builder.id = "remote";
        builder.items = new ArrayList<>();
        for (String name : names) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = base + name;
            item.title = name;
            // REMOTE_FILE items whose uri points at the local server, so the cache has to fetch
            // them over HTTP.
            item.type = AudioItem.AudioItemType.REMOTE_FILE;
            builder.items.add(item.build());
        }
        Audio43220_PlaylistManager.setCurrentPlaylist(builder.build());
        // The broadcast makes the open screen pick up the playlist set just before; settling lets
        // it build its rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "Audio43220.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        Host.settle();
        return screen.get();
    }

    // The row's long-press menu item of that group, or null when the menu does not offer it
    private static MenuItem rowItem(Audio43220 activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row must already be laid out, or findViewByPosition gives null; the menu is filled
        // as a long press would fill it.
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the matching group is returned.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private static void choose(Audio43220 activity, int row, int group) {
        // The activity must report the chosen item as handled.
        assertTrue(activity.onContextItemSelected(rowItem(activity, row, group)));
        Host.settle();
    }

    @Test
    public void downloadWritesTheServersBytesThenDeleteRemovesThem() throws IOException {
        Audio43220 activity = open("song.mp3");
        choose(activity, 0, 12);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String uri = base + "song.mp3";
        File file = new File(cache.getFilePath(uri));
        // The cached file takes the uri's last path segment as its name, inside the cache map's
        // directory.
        assertEquals(new File(AudioCacheMap.getDirectory(), "song.mp3"), file);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.getItem(uri).pinned);
        assertTrue(heard.containsAll(Arrays.asList("FileDownloader.PROGRESS", "AudioCache.DOWNLOADED", "AudioCache.SAVED")));
        // After the download the map is saved among the app's private files as audio_cache.dat.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(rowItem(activity, 0, 12));

        // Asked again, the cached copy answers and no download starts
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        Host.settle();
        assertTrue(heard.contains("AudioCache.ALREADY_IN_CACHE"));
        // Answering from the cache, the service leaves the foreground state without starting a
        // download.
        assertTrue(shadowOf(cache).isForegroundStopped());

        choose(activity, 0, 19);
        // After choosing group 19 the file is gone, the entry is unpinned and READY again, and
        // group 12 is offered again.
        assertFalse(file.exists());
        assertTrue(heard.contains("AudioCache.DELETED"));
        assertFalse(cache.getItem(uri).pinned);
        assertEquals(READY, cache.getItem(uri).state);
        assertNotNull(rowItem(activity, 0, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        choose(open("song.mp3"), 0, 11);
        AudioService player = Host.service(AudioService.class);
        assertEquals(base + "song.mp3", player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // Not streaming: the player uses the downloaded copy rather than the server.
        assertFalse(player.isStreaming());
    }

    @Test
    public void anHtmlAnswerLeavesNoFileAndEndsError() {
        Audio43220 activity = open("page.mp3");
        choose(activity, 0, 12);
        assertEquals(ERROR, Host.service(AudioCacheService.class).getItem(base + "page.mp3").state);
        Intent error = last.get("AudioCache.ERROR");
        assertEquals(base + "page.mp3", error.getStringExtra(X + "FILE"));
        assertEquals("The server sent text/html instead of audio", error.getStringExtra(X + "ERROR_MESSAGE"));
        // The cache directory is empty afterwards: the refused answer leaves neither a file nor a
        // partial one.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertNotNull(rowItem(activity, 0, 12));
    }

    @Test
    public void syncForgetsADownloadWhoseFileIsGone() {
        Audio43220 activity = open("song.mp3");
        choose(activity, 0, 12);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The file is removed behind the map's back; the next returns to the screen have to notice
        // it.
        new File(cache.getFilePath(base + "song.mp3")).delete();
        // Each return to the screen reconciles once: first unpinned, then no longer downloaded
        screen.pause().stop().restart().resume();
        Host.settle();
        assertFalse(cache.getItem(base + "song.mp3").pinned);
        screen.pause().stop().restart().resume();
        Host.settle();
        // On the second pass the unpinned entry, still without a file, drops to NONE.
        assertEquals(NONE, cache.getItem(base + "song.mp3").state);
        assertNotNull(rowItem(activity, 0, 12));
    }

    @Test
    public void theSavedMapLoadsBackEqualInANewService() {
        open("song.mp3", "page.mp3");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Both are queued; page.mp3 will end in ERROR, because the server answers it with HTML.
        cache.enqueueDownload(base + "song.mp3");
        cache.enqueueDownload(base + "page.mp3");
        // 1234 is the progress value checked again after reloading.
        cache.setProgress(base + "song.mp3", 1234);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        Host.settle();
        // Taken before onDestroy, so the comparison uses the map exactly as SAVE_CACHE wrote it.
        AudioCacheMap saved = AudioCacheService.getMap("audio_cache.dat");
        cache.onDestroy();
        Host.settle();

        // A new process: nothing registered, a new service reads the file
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Making the saved file name current lets the new service load the entries written to
        // disk.
        fresh.setCurrent("audio_cache.dat", true);
        Host.settle();
        // Every field the file keeps is compared entry by entry: file name, state, pin and
        // progress.
        for (String name : new String[]{"song.mp3", "page.mp3"}) {
            CacheItem before = saved.getItem(base + name);
            CacheItem loaded = fresh.getItem(base + name);
            assertTrue(fresh.isCached(base + name));
            assertEquals(before.fileName, loaded.fileName);
            assertEquals(before.state, loaded.state);
            assertEquals(before.pinned, loaded.pinned);
            assertEquals(before.progress, loaded.progress);
        }
        assertEquals(1234, fresh.getItem(base + "song.mp3").progress);
        assertEquals(ERROR, fresh.getItem(base + "page.mp3").state);
    }

    @Test
    public void aDownloadFinishedUnderAnotherMapFileIsWrittenToThatFile() throws IOException {
        open("song.mp3");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.enqueueDownload(base + "song.mp3");
        // The current map switches to other.dat before settling, so the download of song.mp3 ends
        // after the switch.
        cache.setCurrent("other.dat", false);
        Host.settle();
        // The result still goes to audio_cache.dat, the map the download started under, read here
        // straight from disk.
        CacheItem written = AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).getItem(base + "song.mp3");
        assertEquals(DOWNLOADED, written.state);
        assertTrue(written.pinned);
        // The current map, now other.dat, does not list the track.
        assertFalse(cache.isCached(base + "song.mp3"));
        assertTrue(heard.contains("AudioCache.DOWNLOADED"));
    }

    @Test
    public void anOldCacheFileIsMergedAndDeletedOnce() throws IOException {
        AudioCacheMap old = new AudioCacheMap(null);
        // An old-style map with a single entry, written to disk before the screen opens.
        old.setPath("http://old/a.mp3", AudioCacheMap.getDirectory() + "/a.mp3");
        File oldFile = app.getFileStreamPath("Audio43220_cache.dat");
        oldFile.getParentFile().mkdirs();
        old.writeTo(oldFile);

        open("song.mp3");
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Opening the screen merged the old file into the current map and deleted it.
        assertFalse(oldFile.exists());
        assertEquals("a.mp3", cache.getItem("http://old/a.mp3").fileName);
        // The service works on the very object that the registry holds for audio_cache.dat.
        assertSame(cache.cacheMap, AudioCacheService.getMap("audio_cache.dat"));

        // Once: a file of that name is no longer looked at
        old.setPath("http://old/b.mp3", "b.mp3");
        old.writeTo(oldFile);
        Host.launch(Audio43220.class);
        assertTrue(oldFile.exists());
        assertFalse(cache.isCached("http://old/b.mp3"));
    }

    @Test
    public void mapRulesForPathsStatesAndMerging() throws IOException {
        List<String> told = new ArrayList<>();
        // The path listener records uri, old file name and whether that file was deleted; the
        // status listener records uri and new state.
        AudioCacheMap map = new AudioCacheMap((uri, path, deleted) -> told.add(uri + " " + new File(path).getName() + " " + deleted));
        map.statusListener = (uri, state) -> told.add(uri + " " + state);
        String dir = AudioCacheMap.getDirectory();

        // Named after the last segment, numbered when another entry or a file takes the name
        assertEquals(dir + "/x.mp3", map.createFilePath("http://a/x.mp3?q=1"));
        map.setPath("http://a/x.mp3", map.createFilePath("http://a/x.mp3"));
        // The entry that already owns x.mp3 gets it back, while another uri with the same last
        // segment gets x-1.mp3.
        assertEquals(dir + "/x.mp3", map.createFilePath("http://a/x.mp3"));
        assertEquals(dir + "/x-1.mp3", map.createFilePath("http://b/x.mp3"));
        // A uri with no last segment falls back to the name "audio".
        assertEquals(dir + "/audio", map.createFilePath("http://c/"));
        new File(dir).mkdirs();
        new File(dir, "x.mp3").createNewFile();
        // A file already on disk named x.mp3 moves even its owning entry on to x-1.mp3.
        assertEquals(dir + "/x-1.mp3", map.createFilePath("http://a/x.mp3"));

        // A new file for the entry deletes the old one
        map.setPath("http://a/x.mp3", dir + "/x-1.mp3");
        // The old file goes only once the main looper runs, hence the idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "x.mp3").exists());
        assertEquals(dir + "/x-1.mp3", map.getFilePath("http://a/x.mp3"));

        // Only a change of state is told; progress needs an entry
        map.setStatus("http://a/x.mp3", QUEUED);
        map.setStatus("http://a/x.mp3", QUEUED);
        map.setProgress("http://none/", 5);
        // The first setPath, having no earlier file, told nothing; the second told x.mp3 with
        // deleted true. The repeated QUEUED is told once, and progress for an unknown uri adds
        // nothing.
        assertEquals(Arrays.asList("http://a/x.mp3 x.mp3 true", "http://a/x.mp3 QUEUED"), told);
        assertFalse(map.isCached("http://none/"));
        assertEquals(NONE, map.getState("http://none/"));
        // An unknown uri reads as not cached, NONE, with an empty path.
        assertEquals("", map.getFilePath("http://none/"));

        // The other map's entries win, but one naming no file keeps the file known here
        map.setPinned("http://a/x.mp3", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://a/x.mp3", STREAMING);
        other.setPath("http://d/y.mp3", dir + "/y.mp3");
        // other sets only a state for the shared uri and a path for a new uri.
        map.mergeFrom(other);
        assertEquals(STREAMING, map.getState("http://a/x.mp3"));
        // File name and pin stay from this map, because the other entry names no file.
        assertEquals("x-1.mp3", map.getItem("http://a/x.mp3").fileName);
        assertTrue(map.getItem("http://a/x.mp3").pinned);
        assertEquals(dir + "/y.mp3", map.getFilePath("http://d/y.mp3"));

        // A file that is not a cache map does not load
        File bad = new File(dir, "bad.dat");
        Files.write(bad.toPath(), "{}".getBytes());
        // "{}" is not a cache map, so readFrom throws IOException.
        assertThrows(IOException.class, () -> AudioCacheMap.readFrom(bad));
    }

    private Intent fetch(String name, File to) {
        // Each request carries TIMESTAMP 1 and refuses text/html answers; TO_PATH is the file the
        // download must produce.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + name).putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "TIMESTAMP", 1L).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void theDownloaderRefusesErrorsExistingFilesAndCancels() throws Exception {
        File dir = new File(AudioCacheMap.getDirectory());
        File to = new File(dir, "t.mp3");
        dir.mkdirs();
        app.startService(fetch("gone.mp3", to));
        Host.settle();
        // An exact list: heard is empty when this test starts, so the 404 gives DOWNLOADING and
        // then ERROR only.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.ERROR"), heard);
        assertFalse(to.exists());

        // An existing file is kept unless OVERWRITE says otherwise
        Files.write(to.toPath(), new byte[]{1});
        app.startService(fetch("song.mp3", to));
        Host.settle();
        // The one-byte file is left as it was by the second download.
        assertEquals(1, to.length());
        app.startService(fetch("song.mp3", to).putExtra(X + "OVERWRITE", true));
        Host.settle();
        assertEquals(TRACK.length, to.length());

        // A CANCEL reaches the running download, which leaves no file
        File slow = new File(dir, "slow.mp3");
        // Built directly, so onStartCommand can be called with start ids 1 and 2 while the first
        // download runs.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(fetch("slow.mp3", slow), 0, 1);
        // The server has sent ten bytes and now holds the response.
        assertTrue(started.await(20, TimeUnit.SECONDS));
        // The cancel names the same uri, with a later timestamp.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", base + "slow.mp3")
                .putExtra(X + "TIMESTAMP", 2L), 0, 2);
        // Once released, the server finishes sending, yet the downloader has to end CANCELLED.
        release.countDown();
        // Up to 200 rounds of 50 ms, about ten seconds, idling the main looper so the local
        // broadcast is delivered.
        for (int i = 0; i < 200 && !heard.contains("FileDownloader.CANCELLED"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(heard.contains("FileDownloader.CANCELLED"));
        // Neither the target file nor its .part file remains.
        assertFalse(slow.exists() || new File(slow.getPath() + ".part").exists());
    }
}
