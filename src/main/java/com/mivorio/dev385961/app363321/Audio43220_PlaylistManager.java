/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. It reports progress in two ways: a status string kept in private shared preferences, which
 * other components read through readStatus and the is* helpers, and local broadcasts that carry
 * the outcome. A successful load or expand stores its result in the static currentPlaylist, and
 * later EXPAND and SAVE intents work on that value. ACTION_CANCEL is handled at once in
 * onStartCommand on the main thread, where it marks the active store or expander cancelled; the
 * worker checks that state after each step.
 */
package com.mivorio.dev385961.app363321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev385961.app363321.Playlist.PlaylistExpander;
import com.mivorio.dev385961.app363321.Playlist.PlaylistStore;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio43220_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why it is volatile; those callbacks use it to mark an in-flight load or save as
     * cancelled.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it for EXTRA_STATUS, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by ACTION_CANCEL and never cleared here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance within the process. LOAD and EXPAND set it
     * only on success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist; // the playlist currently being managed

    private static final String PREFIX = "com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.";

    // extras use a prefix without the "Audio43220." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev385961.app363321.PlaylistManager.";

    public static String getPrefix(){
        return PREFIX;
    }

    /**
     * Requested operations, matched against the intent action in onHandleIntent; CANCEL is also
     * checked in onStartCommand.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Outcome broadcasts sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PREFS_NAME = "com.mivorio.dev385961.app363321.Audio43220.PlaylistManager";

    /**
     * Key under which setStatus stores PlaylistStatus.name() and readStatus reads it back.
     */
    public static final String PREF_STATUS = "STATUS";

    public Audio43220_PlaylistManager() {
        super(Audio43220_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio43220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness test in loadPlaylist, because that test only
        // runs when maxAge > 0, so a playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is missing, stale, cancelled or in error. Exceptions and a
     * store in ERROR only set the local status, which is written once at the end. A cancelled store
     * writes no status here; the caller reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist resultPlaylist = null;
        // This local status deliberately shadows the field; it collects only error outcomes so
        // that setStatus runs once at the end.
        PlaylistStatus status = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before load, so the time spent loading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                store.load(this, filename);  // might throw FileNotFoundException or IOException
                if (!store.isCancelled()) {
                    if (store.state != PlaylistStore.StoreState.ERROR) {

                        long age = now - store.loadedAt;
                        // Example: with maxAge 86,400,000 ms (one day) and loadedAt 90,000,000 ms
                        // before now, the age exceeds maxAge, so the status becomes STALE and null
                        // is returned. A negative age, meaning loadedAt lies after now, is also
                        // treated as stale.
                        if (maxAge > 0L && (age < 0L || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            resultPlaylist = new Playlist(store, this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent stores
                            // it in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(resultPlaylist);
                        }
                    }
                    else {
                        status = PlaylistStatus.ERROR_LOADING;
                    }
                }
            }
            catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (status != null)
            setStatus(status);
        return resultPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key has never been written. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                ret =  PlaylistStatus.valueOf(statusStr);
            }
        }
        return ret;
    }

    static boolean isLoading(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus status = Audio43220_PlaylistManager.readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand may end
        // with a save.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            ret = true;
        return ret;
    }

    static boolean isSaving(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus status = Audio43220_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            ret = true;
        return ret;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        boolean ret = false;
        PlaylistStatus status = Audio43220_PlaylistManager.readStatus(ctx);
        if (status == PlaylistStatus.EXPANDING)
            ret = true;
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newlist) {
        currentPlaylist = newlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.state = PlaylistStore.StoreState.RUNNING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput writes into the app's private files directory, and
                    // MODE_PRIVATE replaces any existing file of that name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    store.write(dos);
                    store.state = PlaylistStore.StoreState.DONE;
                }
                catch (IOException ex) {
                    store.state = PlaylistStore.StoreState.ERROR;
                    // The exception is rethrown after the store state is set to ERROR, so the
                    // finally block still closes the stream and the outer catch reports the
                    // failure.
                    throw ex;
                }
                finally {
                    if (dos != null) {
                        // A failure in flush or close also reaches the outer catch and is reported
                        // as a save error; the stream is closed even when flush fails.
                        try {
                            dos.flush();
                        }
                        finally {
                            dos.close();
                        }
                    }
                }
                // The success path returns right after the broadcast, so the code after the outer
                // if runs only for invalid arguments or an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value, and successive statuses land in the order they were set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sped = sp.edit();
            if (sped != null) {
                sped.putString(PREF_STATUS, status.name());
                sped.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The field status supplies the reason, for example NOT_FOUND or CANCELLED_LOADING, as set
        // just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store whose work is pending or running is marked cancelled, except while status is
        // SAVING, so a save in progress is left alone when the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null && (store.state == PlaylistStore.StoreState.PENDING || store.state == PlaylistStore.StoreState.RUNNING))
            store.state = PlaylistStore.StoreState.CANCELLED;
        if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. The cancel intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = PlaylistStore.StoreState.CANCELLED;
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation marking for
            // any store or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a playlist older than one day is reported as STALE;
                // createLoadIntent sets the extra to 0 to disable the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked three ways: the service flag, the store's own
                    // cancelled state, and an expander left from an earlier EXPAND that was
                    // cancelled. Any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null){
                            if (pl != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        }
                        else {
                            // LOAD failed, do not set broadcastError here
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here comes from loadPlaylist, for example STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the expand works on the playlist as it was at this point even
                // if currentPlaylist is replaced later.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.playlistId;
                    // The four resource ids default to 0 when an extra is absent, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off save-after-expand. A null filename can still
                    // request it, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterEx = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.playlistId, playlist.title);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expander takes the location and filter settings from the
                                // current playlist, so the expanded playlist resolves its files
                                // the same way.
                                expander.baseDir = playlist.baseDir;
                                expander.rootPath = playlist.rootPath;
                                expander.extension = playlist.extension;
                                expander.filter = playlist.filter;
                                // build with the four arrays returns an object whose own build
                                // produces the finished Playlist.
                                expandedPlaylist = expander.build(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expand is reported as
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces
                        // currentPlaylist and before the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterEx) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if no load or expand has succeeded yet, it
                // is null and the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is performed in onStartCommand()
            }
        }
    }


}
