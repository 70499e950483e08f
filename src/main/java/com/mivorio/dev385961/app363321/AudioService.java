package com.mivorio.dev385961.app363321;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: a packaged asset from the playlist's
 * folder, a remote file from its downloaded copy when the cache holds one, else from its uri.
 * Started with the actions below; every change is told through local broadcasts, and the
 * playlist's current index and player state are kept in step with the player.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.mivorio.dev385961.app363321.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The cache map that holds the downloaded copies of remote files. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, to which the playlist manager hands newly loaded lists. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; used once. */
    public int pendingPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean streaming;
    private int playerType;

    // A PLAY that needs a playlist the service does not hold waits for it: autoStart is set, and
    // the track index and playlist id are kept until the manager hands that list over.
    private boolean autoStart;
    private int waitingIndex = -1;
    private String waitingPlaylistId;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action))
            skipTo(playlist != null ? playlist.previous() : -1);
        else if (ACTION_NEXT.equals(action))
            skipTo(playlist != null ? playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL) : -1);
        return START_NOT_STICKY;
    }

    /**
     * PLAY with TRACK_INDEX (else the playlist's current track): resumes that track when it is
     * paused, leaves it alone when it is already playing, else plays it. Without the playlist it
     * names, the PLAYLIST_LOAD_INTENT is fired and the track plays once the list arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        boolean haveList = playlist != null && (playlistId == null || playlistId.equals(playlist.playlistId));
        if (!haveList && loadIntent != null) {
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        autoStart = false;
        if (index < 0)
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        if (item != null && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
                return;
            }
            if (state == State.Playing || state == State.Preparing) {
                playlist.setCurrentIndex(index);
                return;
            }
        }
        playTrack(index);
    }

    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        if (state != State.Stopped)
            halt();
        playlist = null;
        autoStart = true;
        waitingIndex = index;
        waitingPlaylistId = playlistId;
        nowPlayingText = title;
        sendNowPlayingText();
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoStart = false;
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /** A newly loaded list: plays the track a waiting PLAY asked for. */
    private void playlistArrived(Playlist p) {
        if (!autoStart || p == null)
            return;
        if (waitingPlaylistId != null && !waitingPlaylistId.equals(p.playlistId))
            return;
        autoStart = false;
        playlist = p;
        playTrack(waitingIndex >= 0 ? waitingIndex : p.getCurrentIndex());
    }

    /** Called by the playlist manager (on its worker thread) with a list it has loaded. */
    public static void onPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.playlistArrived(p);
            }
        });
    }

    /** Called by the playlist manager with a list it has expanded. */
    public static void onPlaylistExpanded(Playlist p) {
        onPlaylistLoaded(p);
    }

    /** Previous / Next: plays the track the playlist moved to; -1 ends playback. */
    private void skipTo(int index) {
        autoStart = false;
        if (index < 0)
            stop();
        else
            playTrack(index);
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String path = getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.player_error_cannot_play, nowPlayingText));
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        player.prepareAsync();
    }

    /** The downloaded copy of a remote file, or null when the cache holds none. */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE);
        if (map == null || !map.hasFile(uri))
            return null;
        String path = map.getFilePath(uri);
        return new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        if (pendingPosition > 0)
            mp.seekTo(pendingPosition);
        pendingPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** The end of a track: on to the next one by the playlist's modes, or stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        int next = playlist != null ? playlist.advance(Playlist.PlaylistAdvanceReason.AUTOMATIC) : -1;
        if (next >= 0)
            playTrack(next);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail(getString(R.string.player_error_playback, nowPlayingText));
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        autoStart = false;
        halt();
        stopSelf();
    }

    private void halt() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    /** Stops, then tells the error (after the state, so the message stays on screen). */
    private void fail(String message) {
        stop();
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** Preparing a track, or waiting for the playlist it is in. */
    public boolean isLoading() {
        return state == State.Preparing || autoStart;
    }

    /** Playing or paused on a remote track read from the network, not from a local copy. */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track's length in ms, -1 while unknown. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The play position in ms, -1 while unknown. */
    public int getPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the current track; before it is prepared, the position waits for it. */
    public void seekTo(int ms) {
        if (isPlaying() || isPaused())
            player.seekTo(ms);
        else
            pendingPosition = ms;
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        broadcast(intent);
    }

    public String getCurrentTitle() {
        return nowPlayingText != null && (hasTrack() || autoStart) ? nowPlayingText : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False drops a PLAY that is still waiting for its playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
