package com.mivorio.dev385961.app363321;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Class representing an activity for playing audio.

public class Audio43220 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    // Instance variables
    int trackInfoScrollY;
    /**
     * Text for the track details dialog (dialog id 2). showTrackInfo fills these fields,
     * onPrepareDialog copies them into the views, and they are written to and read back from the
     * instance state Bundle so an open dialog shows the same text after the activity is recreated.
     * trackInfoScrollY holds the description's scroll offset for the same purpose.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; non-null means
     * a fetch is pending. It is cleared when the fetch ends or is cancelled, and it is saved in
     * the Bundle so onCreate can treat a pending fetch as a dialog to restore.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Task of the running fetch, kept so the progress dialog's cancel listener and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose remote fetch returned no data. isNewTrackInfoUri rejects
     * exactly this uri, so reopening details for that stream shows empty data instead of fetching
     * again. Only one uri is remembered, so a different failing stream replaces it.
     */
    volatile String lastBadTrackInfoUri;
    /**
     * Set just before showDialog(2) and cleared by that dialog's OK button or cancel.
     * onPrepareDialog fills the views only while it is set, and onCreate reads the saved value to
     * load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Primary toolbar colour from onToolbarSwatchReady, used as the background of the player
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to tell an idle title from a real one, and it is saved
     * in the Bundle so the title survives recreation.
     */
    private String statusText;
    /**
     * True when the playlist is produced by the playlist manager service instead of being built
     * inline in onCreate. It turns on saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;  // NOTE: this field is being serialized to Bundle
    /**
     * Asks for the first track to be played once the playlist and the service are both available.
     * refreshPlaylistAdapter and the player connection callback consume it and clear it after one
     * attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Set in onCreate from R.id.recycler; several methods call getAdapter on it directly, so they
     * rely on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshAnimating records a
     * refresh animation that was asked for before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean needRefreshAction;  // NOTE: this field is being serialized to Bundle
    private boolean refreshAnimating;   // NOTE: this field is being serialized to Bundle
    /**
     * Refresh menu item, null before the menu is built or when the refresh action is removed; the
     * animation helpers act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Bound player service, set in the connection callback. It stays set after a disconnect and is
     * cleared only in onDestroy, so code reading it may hold a service from an earlier binding.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised when bindService is called and, with serviceBound, keeps onStart
     * and playTrackAt from binding a second time. onStop unbinds when either flag is set and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound cache service. cacheServiceBound takes bindService's return value in onStart, so it is
     * true while the binding is pending and cacheService can still be null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Local broadcast receivers; each is registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Request code and track index held across a rationale dialog, a runtime permission request or
     * the write-settings screen. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background pass over the rows' cache states, started after the cache service connects and
     * cancelled in onStop.
     */
    private Audio43220.CacheSyncTask syncTask;
    /**
     * Single Toast reused by showToast; it is made once and afterwards only its text is changed.
     */
    private Toast toast = null;

    // Track info
    private View trackInfoView;

    // Playlist options
    private boolean ringtoneEnabled = true;
    /**
     * Switches for the context menu entries and the share menu item. All start true and no code in
     * this class reassigns them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Player controls
    private ImageButton playButton;
    /**
     * Player control views, looked up on first use. onStop nulls trackTitleView and seekBar, and
     * playTrackAt nulls trackTitleView, so the next use finds them again in the current layout.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Blinker state for the paused time display
    private boolean blinkVisible = false;
    /**
     * blinkVisible is the phase the blink timer shows next. handler is created with the activity
     * on the main thread, so work posted to it runs there; fetch callbacks go through it before
     * touching dialogs.
     */
    private final Handler handler = new Handler();

    // Auto-play track index from Intent extra
    private int autoPlayTrackIndex = -1;

    // Theme color
    int themeColor = -1;

    // Device rotation at creation
    private int lastRotation = -1;

    // Permission handling
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Values 1 to 3 serve both as pending request codes and as runtime permission request codes,
     * and setTrackAsSoundWithPermission maps them to ringtone, notification and alarm; the
     * write-settings screen result uses 50, outside this set.
     */
    private static final int REQUEST_CODE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_FOR_ALARM = 3;

    // Colors
    private int activeIconColor = -536870913;
    /**
     * Both icon colours start at the same fixed value until applyThemeColors replaces them.
     */
    private int inactiveIconColor = -536870913;

    // Other state variables
    private CacheLoadTask cacheLoadTask;

    // Static variables
    private static MivorioActivity.ReachabilityChecker reachabilityChecker;
    private static boolean initialFlag = true;

    // Static initializer code
    static {
        // Creates the checker once when the class is loaded; every instance shares it through
        // isParentReachable.
        reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    }

    // Private instance functions

    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Ends a fetch: the task and the pending item are cleared first, because the fetch is over
        // whichever thread calls in. The dialog work is posted to handler so removeDialog and
        // showDialog run on the main thread. A null or TrackInfo.empty() result still opens the
        // dialog, with only the item's title and description.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    // Dismiss the "Getting track info" dialog
                    removeDialog(3);

                    // streamInfo stays empty when there is no status data, which makes
                    // onPrepareDialog hide that section.
                    String streamInfo = "";
                    String title;

                    // Set data
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        // TrackInfo exists and is valid
                        String lineSeparator = System.getProperty("line.separator");

                        // Title
                        if (trackInfo.getSongTitle().length() > 0)
                            title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        else
                            title = item.title;

                        // Status and listener counts
                        if (trackInfo.online != 0)
                            streamInfo = getString(R.string.metadata_status_online);
                        else
                            streamInfo = getString(R.string.metadata_status_offline);

                        // The title gets the song after a blank line: an item titled Radio with
                        // song title Tune becomes Radio, an empty line, then Tune. Below the
                        // online or offline word come four lines: current and unique listeners,
                        // peak, maximum and bitrate.
                        streamInfo += lineSeparator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        title = item.title;
                    }

                    // Artist, album and year are cleared because this path has no such data;
                    // onPrepareDialog then hides those sections rather than showing values left
                    // from an earlier dialog.
                    trackInfoTitle = title;
                    trackInfoShoutcast = streamInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts at the top; the saved offset is only used when
                    // the dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    // Labels the analytics event by whether the uri is currently rejected. After a
                    // failed fetch, lastBadTrackInfoUri already holds this uri, so the event reads
                    // invalid.
                    String validityStr = isNewTrackInfoUri(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    AnalyticsHelper.sendTrackerEvent("Audio", "Show Track Info", validityStr);
                }
            });
    }

    /**
     * Builds the share text for a track: title, then whichever of artist, album and year are
     * present, in that order and in brackets, then the uri for a stream. For example title Song,
     * artist Band and year 1999 give Song (Band, 1999); with only an album it is Song (Album).
     * With no title the uri alone is used, and with neither the listening_to format gets an empty
     * argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(text);
                    stringbuilder.append(" (");
                    if (hasArtist) {
                        stringbuilder.append(artist);
                        if (hasAlbum) {
                            stringbuilder.append(", ");
                            stringbuilder.append(album);
                        }
                        if (hasYear) {
                            stringbuilder.append(", ");
                            stringbuilder.append(year);
                        }
                    } else if (hasAlbum) {
                        stringbuilder.append(album);
                        if (hasYear) {
                            stringbuilder.append(", ");
                            stringbuilder.append(year);
                        }
                    } else if (hasYear) {
                        stringbuilder.append(year);
                    }
                    stringbuilder.append(")");
                    text = stringbuilder.toString();
                }
                // text is non-empty in this branch, so a stream's uri always follows a single
                // space.
                if (item.isStream())
                    nowPlayingText = (text.length() > 0 ? text + " " : text) + item.uri;
                else
                    nowPlayingText = text;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Runs a set-as-sound request once storage permission is held, or starts getting it. The code
     * and index are stored first so the rationale dialog and onRequestPermissionsResult can finish
     * the request later. With permission missing, the rationale dialog appears when the platform
     * says one should be shown; otherwise the permission is requested at once with requestCode.
     * With permission held, the code picks the ringtone type and the pending values are cleared.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Anything other than PERMISSION_GRANTED means storage permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Any other button drops the pending request, just as cancelling the
                        // dialog does.
                        switch (i) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                        }
                        // The request uses the stored pendingRequestCode, so
                        // onRequestPermissionsResult receives the code given to this method and
                        // reads the track from pendingTrackIndex.
                        ActivityCompat.requestPermissions(Audio43220.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Codes other than 1 to 3 do nothing here but still clear the pending values.
        switch (requestCode) {
            case REQUEST_CODE_FOR_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_FOR_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_FOR_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed as the
     * maximum age in milliseconds. onCreate and onRestart pass one day; onCreate passes 0 while a
     * track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist via service
        Intent intent = new Intent("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.action.LOAD",
                null, this, Audio43220_PlaylistManager.class);
        // savePlaylist and expandPlaylist use the same file name, so all three refer to one saved
        // playlist. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver, which is registered only between onStart and onStop.
        String playlistFileName = "Audio43220_playlist.json";
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Recolours the shuffle button. SHUFFLE keeps the current drawable and uses the active colour;
     * SEQUENTIAL and any other mode reset the drawable and use the inactive colour. Nothing
     * happens when the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shuffleMode) {
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    imagebutton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's playlist, the button and
     * preferences. When shuffling, the activity shuffles its own list first, and the service takes
     * a copy of that order if the service list is empty or has as many items as the order;
     * otherwise the service shuffles on its own. For example an order of 8 entries with a service
     * list of 8 items is copied, while a service list of 10 items is reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderCopied = false;
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                            // A new list is made, so later changes to one order do not reach the
                            // other.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            orderCopied = true;
                        }
                    }
                }

                if (!orderCopied)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new value
                // from PLAYLIST_MODE at once.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Recolours the repeat button: ONE_TRACK switches to the single-track drawable and ALL_TRACKS
     * uses the plain repeat drawable, both in the active colour; OFF and any other mode use the
     * plain drawable in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatMode) {
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the button and the
     * REPEAT_MODE preference, in that order. A null or empty toastMessage shows nothing, which is
     * how the options menu sets modes without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives:
     * BUTTON_POSITIVE goes ahead and BUTTON_NEGATIVE falls into its default branch. Back or a
     * touch outside calls cancelListener instead.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause when the service is playing this activity's playlist and play otherwise, so a
     * service playing another playlist still shows play here. Views are looked up on first use and
     * skipped if absent.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * a file at the cache service's path for that name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null uri, so such an item never counts as fetchable.
     */
    private boolean isNewTrackInfoUri(String uri) {
        return uri != null && !uri.equals(lastBadTrackInfoUri);
    }

    /**
     * Asks the user to allow writing system settings before a set-as-sound request. OK opens the
     * system screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings and resumes from the stored pending values. Cancel, back or a touch outside
     * drop the pending request.
     */
    private void showWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev385961.app363321"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. The Toast is made once with empty text and afterwards only
     * its text changes before each show.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Computes the active and inactive icon colours and paints the player controls. toolbarColor
     * -1 means derive the active colour from the toolbar_theme attribute; if that attribute is 0,
     * the active colour keeps its previous value. The inactive colour starts equal to the active
     * one and is replaced by a derived colour when the theme attribute exists. onCreate passes -1
     * and onToolbarSwatchReady passes the dark swatch colour.
     */
    private void applyThemeColors(int toolbarColor) {
        // Active icon color
        if (toolbarColor == -1) {
            int attrToolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrToolbarTheme != 0)
                activeIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, attrToolbarTheme));
        } else {
            activeIconColor = toolbarColor;
        }
        inactiveIconColor = activeIconColor;

        // Inactive icon color
        int attrToolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attrToolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, attrToolbarTheme), activeIconColor);
        }

        // Apply
        ImageView imageview = (ImageView) findViewById(R.id.play);
        // Play, pause, title, times, previous and next take the active colour; the shuffle and
        // repeat indicators take the inactive colour here, and their update methods repaint them
        // later from the current mode.
        if (imageview != null)
            imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(activeIconColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(activeIconColor);

        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(activeIconColor);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with telephony; each failure shows a long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET
     * and ERROR broadcasts. ringtoneType must be one of the three RingtoneManager types, since
     * getSoundTypeName throws for others.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream, cannot use as sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No telephony, ringtone not applicable
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev385961.app363321.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev385961.app363321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev385961.app363321.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Makes trackIndex current in the activity's playlist, then asks the service to play it. The
     * item is read through the adapter's playlist; without that item or without a service, only
     * the index changes. The service gets this playlist, position 0 and no autostart before the
     * play intent with TRACK_INDEX is sent. Works only after onCreate has set recyclerView.
     */
    private void playTrackAt(int trackIndex) {
        // Switch to the selected track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            Playlist adapterPlaylist = adapter.playlist;
            if (adapterPlaylist != null)
                selectedItem = adapterPlaylist.getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            // Launch AudioService via an intent
            audioService.setPlaylist(playlist);
            audioService.pendingPosition = 0;
            audioService.setAutoStart(false);
            final String action = audioService.getPlayAction();
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev385961.app363321.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Bind to it if not bound yet
            trackTitleView = null;
            // With trackTitleView nulled above, refreshPlayerControls sets the title from the
            // service, since it replaces the title whenever the view is null. An unbound service
            // is bound with the same intent and its callback refreshes the controls; a bound one
            // is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so checks against it and the saved
     * Bundle see the newest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Asks the playlist manager to build the playlist from the four track array resources and save
     * it at once. A fresh playlist carrying the id, the stored shuffle and repeat modes and this
     * class name is handed over through setCurrentPlaylist before the service starts. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // Expand playlist via service
        final String action = "com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.action.EXPAND";
        final Context context = getApplicationContext();
        final Class<Audio43220_PlaylistManager> serviceClass = Audio43220_PlaylistManager.class;
        Intent intent = new Intent(action, null, context, serviceClass);

        // Same id as the inline build in onCreate.
        String playlistId = "Audio43220/playlist_363321_385961_43220";
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = playlistId;
        playlistBuilder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        playlistBuilder.defaultShuffleMode = getShuffleMode();
        playlistBuilder.defaultRepeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio43220_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        int trackFilesArrayResId = R.array.Audio43220_track_files;
        int trackTitlesArrayResId = R.array.Audio43220_track_titles;
        int trackDescriptionsArrayResId = R.array.Audio43220_track_descriptions;
        int trackTypesArrayResId = R.array.Audio43220_track_types;
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.FILES_RES_ID", trackFilesArrayResId);
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.TITLES_RES_ID", trackTitlesArrayResId);
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsArrayResId);
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesArrayResId);

        // Save it right away
        String playlistFileName = "Audio43220_playlist.json";
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Gives the playlist to the list, creating the adapter on first use, and scrolls to the
     * position savePlaylistPosition stored. Then, with both playlist and service present, an
     * explicit autoPlayTrackIndex wins over pendingAutoPlay, and playback starts only when the
     * service is loading or paused on a different playlist. For example AutoPlayTrack 3 with the
     * service paused on another playlist plays track 3; with the service playing, nothing starts
     * but the index is still cleared. With neither request it returns without touching
     * pendingAutoPlay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            // listIndex lives in this activity's own preferences, not in the shared audio
            // preferences file.
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !playlistMatchesService))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !playlistMatchesService))
                    playTrackAt(0);
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys; any activity opening this
     * file name reads the same values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev385961.app363321.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent; Enum.valueOf throws for a stored name that
     * is not a RepeatMode. The fallbacks below run only if the preferences object is null:
     * activity playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list position, player state and current track in this activity's preferences.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that becomes 0. Called from onPause and before a refresh.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, this activity has a playlist, and the service's playlist
     * matches it by Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        boolean res = false;
        if (audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.matches(playingPlaylist))
                res = true;
        }
        return res;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23)
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    private boolean hasTelephony() {
        // A null manager counts as having telephony; only PHONE_TYPE_NONE means none. When this is
        // false the ringtone menu entry is not added and setting a ringtone is refused.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is what shows the animation. The flag stays set
     * when the item is missing so onCreateOptionsMenu can start it, and is cleared once it runs.
     */
    private void startRefreshAnimation() {
        // Remember to start it later if the menu item is not ready yet
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Zeroes the seek bar and the elapsed time, looking the bar up if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.startBlinking();
    }

    /**
     * Redraws the controls from the service. With no service, or a service on another playlist,
     * the controls go idle: disabled bar, 0:00 times, the no_track title, blinking stopped and the
     * list redrawn. Otherwise the bar's range and progress come from duration and position, where
     * -1 means unknown and shows 0:00. While playing, progressUpdater is posted to tick after one
     * second. The seek listener is set again on each call and reacts only to user drags.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Show the track title
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Update the player state in the playlist
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces only a missing view, a missing title or the no_track
            // text, so a message set by a broadcast, such as an error, is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getCurrentTitle());
            int playPos = audioService.getPosition();
            String s = "0:00";
            if (playPos != -1) {
                seekBar.setProgress(playPos);
                s = TimeFormatter.format(playPos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTimeText(s);
            int totalTime = audioService.getDuration();
            s = "0:00";
            if (totalTime != -1) {
                s = TimeFormatter.format(totalTime);
            }
            setTotalTimeText(s);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // A drag always moves the elapsed time text, but seeks the service only while it
                // plays this playlist.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            public final void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * save, so the service saves this object under the shared file name.
     */
    private void savePlaylist() {
        // Save playlist via service
        Intent intent = new Intent("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.action.SAVE",
                null, this, Audio43220_PlaylistManager.class);
        String playlistFileName = "Audio43220_playlist.json";
        intent.putExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio43220_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing if the elapsed time view was never found. Forcing it visible keeps a paused
     * blink from leaving it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Overriding MivorioActivity

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43220_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * primary -1 means no swatch colour, so the controls keep their background. Icon colours use
     * primaryDark, where -1 again means derive them from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDark);
    }

    // Event handlers

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS) {
            // Only Settings.System.canWrite() matters here, not the resultCode
            if (canWriteSettings()) {
                // Resumes through setTrackAsSoundWithPermission, so storage permission may still
                // be asked for next.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onTrackPlayRequested(int position) {
        if (position >= 0) {
            playTrackAt(position);

            AnalyticsHelper.sendEvent("Audio", "Play", "Audio43220");
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the track index, which onContextItemSelected reads back. Group 6 is details, offered
     * only when the item exists; groups 1 to 4 are ringtone, notification, alarm and share, each
     * behind its switch, with ringtone also needing telephony. An invalid index leaves the menu
     * empty.
     */
    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int contextTrackIndex) {
        if (playlist != null && playlist.isValidIndex(contextTrackIndex)) {
            AudioItem item = playlist.getItem(contextTrackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                // Only show the Track Info option for valid tracks
                contextMenu.add(6, contextTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, contextTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, contextTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, contextTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, contextTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the player bar. Play hands this playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go through the service while it plays this
     * playlist; otherwise they only move the playlist's cursor and redraw the list. The shuffle
     * button toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.pendingPosition = 0;

                // Launch the audio service via an intent
                final String audioAction = audioService.getPlayAction();
                Intent playButtonIntent = new Intent(audioAction, null,
                        this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playButtonIntent.putExtra("com.mivorio.dev385961.app363321.extra.TRACK_INDEX", trackIndex);
                playButtonIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYER_TYPE", 0);
                startService(playButtonIntent);

                AnalyticsHelper.sendEvent("Audio", "Play", "Audio43220");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final String audioAction = audioService.getPauseAction();
                Intent pauseIntent = new Intent(audioAction, null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final String audioAction = audioService.getStopAction();
                Intent stopIntent = new Intent(audioAction, null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist returning true means audioService is not null here.
            if (isPlayingThisPlaylist()) {
                final String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Set shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Set repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // For example OFF becomes ONE_TRACK with the repeating_current_song toast; a mode
            // outside these three changes nothing.
            switch (repeatMode) {
                default:
                    return;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks the radio entries to match the stored modes. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the currently selected shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean sequentialEnabled = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                MenuItem subMenuItem = subMenu.findItem(sequentialEnabled ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check the currently selected repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: 2 is track details and 3 is the fetch progress. The activity creates each
     * once and reuses it until removeDialog, calling onPrepareDialog on every show, so the details
     * view is kept in trackInfoView for that method to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // "Getting track info" progress spinner
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds and prepares a new one. With no task running,
                        // only the standard cancel applies.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch. Since this runs
        // on every show, each showDialog(3) starts one fetch, and a progress dialog rebuilt after
        // recreation starts it again for the saved item.
        if (id == 2) {
            // Track info
            if (showingTrackInfo && trackInfoView != null) {

                // Update title
                TextView textContent = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title falls back to the track_has_no_title text.
                if (textContent != null) {
                    String textToSet;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textToSet = trackInfoTitle;
                    else
                        textToSet = getString(R.string.track_has_no_title);
                    textContent.setText(textToSet);
                }

                // Update album-related UI
                View headingView = trackInfoView.findViewById(R.id.album_heading);
                View lineView = trackInfoView.findViewById(R.id.album_line);
                textContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                // A section's heading, divider and text are shown or hidden together, and a null
                // or empty value hides all three. The same pattern repeats for year, artist,
                // stream status and description.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textContent != null) {
                        textContent.setText(trackInfoAlbum);
                        textContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textContent != null) {
                        textContent.setVisibility(View.GONE);
                    }
                }

                // Update year-related UI
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textContent != null) {
                        textContent.setText(trackInfoYear);
                        textContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textContent != null) {
                        textContent.setVisibility(View.GONE);
                    }
                }

                // Update artist-related UI
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textContent != null) {
                        textContent.setText(trackInfoArtist);
                        textContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textContent != null) {
                        textContent.setVisibility(View.GONE);
                    }
                }

                // Update Shoutcast data-related UI
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textContent != null) {
                        textContent.setText(trackInfoShoutcast);
                        textContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textContent != null) {
                        textContent.setVisibility(View.GONE);
                    }
                }

                // Update description-related UI
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textContent != null) {
                        textContent.setText(trackInfoDescription);
                        textContent.setVisibility(View.VISIBLE);

                        // Restore scroll
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the dialog has laid out the
                        // description text.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textContent != null) {
                        textContent.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch information about the selected track
            final AudioItem item = gettingTrackInfoItem;
            // Three fetchers: live streams use RemoteTrackInfoTask on the uri, assets use
            // AssetTrackInfoTask on an opened descriptor, and other items use UrlTrackInfoTask on
            // the uri. Each is stored in trackInfoTask so the cancel listener and onDestroy can
            // stop it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live stream: read its 7.html status page, unless it was found bad before
                    if (isNewTrackInfoUri(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void trackInfoCallback(TrackInfo trackInfo) {
                                // A null result from the remote fetch marks the uri as bad, on the
                                // main thread, and still shows the dialog with empty data. A
                                // non-null result, even TrackInfo.empty(), leaves the uri
                                // fetchable.
                                if (trackInfo != null) {
                                    showTrackInfo(item, trackInfo);
                                } else {
                                    // Malformed 7.html, remember it so it is not fetched again
                                    if (handler != null)
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                lastBadTrackInfoUri = item.uri;
                                                showTrackInfo(item, TrackInfo.empty());
                                            }
                                        });
                                }
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void trackInfoCallback(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        // Track stored in the "assets" folder
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Assets inside a playlist folder are opened by relative path. Folder
                            // "music" with uri "a.mp3" opens "music/a.mp3"; a null or empty folder,
                            // or no playlist yet (a fetch restored while the list is still loading),
                            // uses the uri as is.
                            String fileToCheck = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileToCheck = folder + "/" + fileToCheck;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor; the catch then clears the fetch and shows the dialog
                            // with empty data.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileToCheck)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                        }
                        // Returning here keeps the URL fetcher below from also starting for an
                        // asset.
                        return;
                    }
                    UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            } else {
                // No item to describe, close the progress dialog
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });

                AnalyticsHelper.sendTrackerEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Runs a long-press menu choice. The item id is the track index, and -1 goes to the
     * superclass. Groups 1 to 3 check write-settings access, then storage permission; group 4
     * shares; group 6 opens the progress dialog that fetches details; groups 11 to 19 act on
     * downloads and playback. Any case that breaks without acting still reaches the final return
     * true, so only the default branch and id -1 pass the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu option
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    // Get the track info
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent shareIntent = null;
        switch (groupId) {
            case 1: // Set ringtone
                if (ringtoneEnabled) {
                    // Request WRITE_SETTINGS permission if we need it
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_CODE_FOR_RINGTONE, pos);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_FOR_RINGTONE, pos);
                    }
                    return true;
                }
                break;

            case 2: // Set notification sound
                if (notificationEnabled) {
                    // Request WRITE_SETTINGS permission if we need it
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_CODE_FOR_NOTIFICATION, pos);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_FOR_NOTIFICATION, pos);
                    }
                    return true;
                }
                break;

            case 3: // Set alarm sound
                if (alarmEnabled) {
                    // Request WRITE_SETTINGS permission if we need it
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(REQUEST_CODE_FOR_ALARM, pos);
                    } else {
                        showWriteSettingsPermission(REQUEST_CODE_FOR_ALARM, pos);
                    }
                    return true;
                }
                break;

            case 4: // Share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to a message naming the app if the built text is empty.
                            if (nowPlayingText.length() == 0) {
                                String appName = AppSettings.getAppName(this, themeColor);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras are treated as one and a second download
                        // could otherwise reuse the first track's play intent. The play intent
                        // carries the track, playlist id, manager prefix, title when known, and a
                        // second PendingIntent that reloads the saved playlist.
                        int playRequestCode = RequestCodeGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev385961.app363321.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev385961.app363321.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYLIST_MANAGER_PREFIX", Audio43220_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev385961.app363321.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio43220_PlaylistManager.createLoadIntent(this, "Audio43220_playlist.json");
                        playIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download and autoplay go to it
                            // directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                            // same play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev385961.app363321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            AnalyticsHelper.sendEvent("Audio", "Play", "Audio43220");
                            return true;
                        }
                        // Reached only when getService returned null; the choice still counts as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12: // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Only downloadable, non-live items. The bound service queues the
                        // download; otherwise the DOWNLOAD intent is sent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev385961.app363321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev385961.app363321.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13: // Cancel the download
                if (playlist != null &&
                        cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.uri;
                        // Cancel is sent only for a queued or downloading uri, to FileDownloader
                        // with the uri, the current time and the cache file name. Other states
                        // fall through to the final return true.
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState state = service.cacheMap.getState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev385961.app363321.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev385961.app363321.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev385961.app363321.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Stream and play both play the row.
            case 14:
                // Stream
            case 15:
                // Play
                playTrackAt(pos);
                AnalyticsHelper.sendEvent("Audio", "Play", "Audio43220");
                return true;

            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; otherwise they fall through.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.pendingPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.pendingPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18: // Reset progress
                if (audioService != null && playlist != null) {
                    // If the row is the service's current track, playback also seeks to 0. Stored
                    // progress is zeroed whenever the cache service is bound. The list is redrawn
                    // only if something changed and an adapter exists.
                    boolean shouldRefreshAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.pendingPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(pos);
                            cacheService.setProgress(uri, 0);
                        }

                        shouldRefreshAdapter = true;
                    } else if (cacheService != null) {
                        String uri = playlist.getUri(pos);
                        cacheService.setProgress(uri, 0);
                        shouldRefreshAdapter = true;
                    }
                    if (shouldRefreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // Delete download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev385961.app363321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev385961.app363321.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Handle item selection
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so
                // refreshPlaylistAdapter can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();

                AnalyticsHelper.sendEvent("Audio", "Refresh", "Audio43220");
                AnalyticsHelper.sendTrackerEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's current title, ignoring the no_track text, and appends the
                // uri of a streaming item. Without a service track it uses the playlist's current
                // item, and with no text at all the app name. For example a stream titled News at
                // uri U gives the listening_to text for News, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add the URI of a stream
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Without any data, use a generic message
                if (nowPlayingText.length() == 0) {
                    String appName = AppSettings.getAppName(this, this.themeColor);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                // Send the message
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled false, so after the mode changes the item is still
                // passed to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final String audioAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(audioAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Not one of ours; let's see what the parent gives us
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and an animation asked for earlier starts now
        // that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the menu to the superclass's three-argument version together with the inflater
        // used here.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that configuration is being retained; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdPosition.Direction.UP);
    }

    /**
     * Finishes a storage permission request with the stored track index. An empty grant array,
     * which the platform gives when the request is interrupted, or a denial does nothing. Pending
     * values are cleared for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the screen, restores saved state, then obtains the playlist: loaded or expanded by
     * the manager when expandable, built inline from resources otherwise, and left alone while the
     * manager is already loading or saving, since that result arrives by broadcast. Services are
     * bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Standard stuff
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio43220_activity_title);

        // Inflate the player controls and bind views
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so the lookups below
            // search the inflated controls.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Proceed with other key initialization code
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppSettings.getThemeColor(this);
        }

        // Restore saved state
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the details dialog was open or a fetch was pending at
        // save time; it makes the playlist load below use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadTrackInfoUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags come back from the Bundle before the playlist branch below, which
            // may overwrite them.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if we need to set an override for the playlist auto track index
        Intent intent = getIntent();
        if (intent != null) {
            // -1, also the value when the extra is absent, means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // Load or create playlist now
        boolean isRunning = Audio43220_PlaylistManager.isLoading(this) || Audio43220_PlaylistManager.isSaving(this);
        // While the manager is loading or saving, no new request is made; its broadcast delivers
        // the playlist.
        if (!isRunning) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Deferred expanding; see if we have a saved playlist already
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Instant expanding; build the hard-coded playlist now
                final String playlistId = "Audio43220/playlist_363321_385961_43220";
                // Inline build: the four arrays are read in parallel, one item per index, and
                // their lengths must all match. For example 5 files with 4 titles leave items null
                // and the playlist empty, while timestamp and DONE are still set. An unknown type
                // name makes AudioItemType.valueOf throw.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = playlistId;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING;

                Resources resources = getResources();

                final String trackFiles[] = resources.getStringArray(R.array.Audio43220_track_files);
                final String trackTitles[] = resources.getStringArray(R.array.Audio43220_track_titles);
                final String trackDescriptions[] = resources.getStringArray(R.array.Audio43220_track_descriptions);
                final String trackTypes[] = resources.getStringArray(R.array.Audio43220_track_types);
                playlistBuilder.items = null;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.RUNNING;
                buildItems:
                {
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null &&
                            trackTypes != null && trackFiles.length == trackTitles.length &&
                            trackFiles.length == trackDescriptions.length &&
                            trackFiles.length == trackTypes.length) {
                        playlistBuilder.items = new ArrayList<AudioItem>(trackFiles.length);
                        for (int trackIndex = 0; trackIndex < trackFiles.length; trackIndex++) {
                            if (playlistBuilder.buildState == Playlist.PlaylistBuilder.PlaylistBuildState.CANCELLED)
                                break buildItems;
                            // Create an AudioItem and save it
                            String trackFile = trackFiles[trackIndex];
                            AudioItem.AudioItemType itemType = AudioItem.AudioItemType.valueOf(trackTypes[trackIndex]);
                            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                            builder.uri = trackFile;
                            builder.title = trackTitles[trackIndex];
                            builder.description = trackDescriptions[trackIndex];
                            builder.type = itemType;
                            AudioItem audioItem = builder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.buildState = Playlist.PlaylistBuilder.PlaylistBuildState.DONE;
                }
                playlistBuilder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                playlistBuilder.defaultShuffleMode = getShuffleMode();
                playlistBuilder.defaultRepeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();

                // Save this playlist
                this.playlist = playlistBuilder.build();
                // audioService is still null on a first launch, so autoplay is skipped here and
                // the player connection callback performs it.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept. A running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio43220_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPosition.Direction.UP);

        // Current rotation
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed. EXPANDED status rebuilds by expanding again,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio43220_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here lets refreshPlaylistAdapter scroll back after a reload or
        // recreation.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If the track info is being fetched
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        // GettingTrackInfo is written only while a fetch is pending, so onCreate reads null
        // otherwise.
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise the key is left out and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info data
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }


    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binding completes. Controls are refreshed and a paused playback
        // starts the blink. A service with no playlist or an empty one takes this activity's; a
        // matching one is adopted, so activity and service share one playlist object and the
        // adapter follows it; a service on a different playlist is left alone. Autoplay then runs,
        // the explicit index before pendingAutoPlay, and the mode buttons are repainted.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Initialize service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBinding is not cleared here; onStop clears both flags together.
            serviceBound = true;

            refreshPlayerControls();

            // Start the blinker
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlinking();

            // Link the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Set shuffle mode and repeat mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache binding completes. It makes audio_cache.dat the service's current
        // map file: with no map yet it is set with false; with no current file it is set with
        // true; with another current file, that map is registered and saved before switching with
        // false; if it is already current nothing changes. Then a leftover Audio43220_cache.dat is
        // merged and deleted by AudioCacheLoader, and CacheSyncTask reconciles the rows.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Initialize cache service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Set current file name and read cache map
            AudioCacheService acs = cacheService;
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0) {
                if (acs.cacheMap != null) {
                    if (!fileName.equals(acs.currentFile)) {
                        if (acs.currentFile == null || acs.currentFile.length() <= 0) {
                            acs.setCurrent(fileName, true);
                        } else {
                            AudioCacheService.registerMap(acs.currentFile, acs.cacheMap);
                            acs.saveFile(acs.currentFile);
                            acs.setCurrent(fileName, false);
                        }
                    }
                } else {
                    acs.setCurrent(fileName, false);
                }
            }

            // If an old cache file exists, start a service to merge it and delete it
            String oldFileName = "Audio43220_cache.dat";
            // Skipped when the old file is reported missing or is itself the current file.
            if (oldFileName.length() > 0 && !AudioCacheService.isNotFound(acs, oldFileName)
                    && !oldFileName.equals(acs.currentFile)) {
                Intent intent = new Intent(acs, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev385961.app363321.extra.FILENAME", oldFileName);
                intent.putExtra("com.mivorio.dev385961.app363321.extra.MERGE_AND_DELETE", true);
                acs.startService(intent);
            }

            // Reconcile the rows' cache states with the files and the player
            syncTask = new CacheSyncTask();
            // The task reads the activity through this field from its background thread.
            syncTask.activity = Audio43220.this;
            syncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; only the flag and cacheLoadTask are cleared.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed time between visible and invisible; nothing happens before
        // the view is found.
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Ticks the seek bar once a second. It reposts itself only while the service is playing,
        // and stops when the service or the seek bar is null. A position of -1 shows 0:00.
        public final void run() {
            if (audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind AudioService (this will launch it because BIND_AUTO_CREATE is used as a param)
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev385961.app363321.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev385961.app363321.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers go to the local broadcast manager, so only broadcasts sent through it inside
        // this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev385961.app363321.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }

        // Set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev385961.app363321.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev385961.app363321.SetRingtoneService.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
        }

        // Playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
        }

        // Refresh player controls
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: saves a manager-built playlist unless the manager is busy, cancels the
        // cache sync, unbinds both services, unregisters the receivers and forgets cached views.
        // While stopped the receivers are gone, and onRestart consults the manager's stored status
        // instead.
        super.onStop();

        // If this is an expandable playlist, save it for the next time
        if (playlistExpandable) {
            if (!(Audio43220_PlaylistManager.isLoading(this) || Audio43220_PlaylistManager.isSaving(this)))
                savePlaylist();
        }

        // Cancel cache sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind service, also while the connection is still pending or was lost
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a binding still pending, so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear player/UI related state variables
        trackTitleView = null;
        // Nulling seekBar also ends progressUpdater's loop, which returns when it finds no seek
        // bar.
        seekBar = null;

        // Kill refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // If we are getting track info, kill the task now
        if (trackInfoTask != null) {
            // onSaveInstanceState has already run by now, so clearing gettingTrackInfoItem does
            // not remove it from the saved Bundle.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // Clear any remaining instance variables
        audioService = null;
        super.onDestroy();
    }

    // Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev385961.app363321.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev385961.app363321.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's broadcasts and ignores all of them while the service plays a different
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev385961.app363321.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.STATE");
                // STATE_CHANGED carries the state name, turned back into the enum by valueOf.
                // Stopped resets the controls and blanks a real title; Preparing shows the pause
                // button and zeroes the position before playback; Playing refreshes from the
                // service; Paused shows play and starts the blink. The list is redrawn after any
                // state.
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // Reset the player controls
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Reset the position cursor
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the state in the current playlist item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.mivorio.dev385961.app363321.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and the elapsed time; a missing extra gives 0.
                    int seekPos = intent.getIntExtra("com.mivorio.dev385961.app363321.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }

            if ("com.mivorio.dev385961.app363321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is replaced with an empty one
                // when the service is stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty track title
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text when the service is stopped
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED is accepted by the filter but changes nothing here.
            if ("com.mivorio.dev385961.app363321.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev385961.app363321.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it.
                final String message = intent.getStringExtra("com.mivorio.dev385961.app363321.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receives the playlist manager's results. The playlist is not in the broadcast; it is read
     * from Audio43220_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, so it compares the service
                // against the previous playlist. Moving it below the assignment would compare
                // against the newly loaded list instead. A service with no playlist counts as
                // matching; a null audioService makes it false.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio43220_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }
                    refreshPlayerControls();

                    // Start the blinker
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            // No playlist was loaded, so one is built by expanding.
            if ("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save follows, since the expand request already
                // asked the manager to save, and the refresh animation stops whether or not a
                // playlist arrived.
                boolean playlistMatchesService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio43220_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                return;
            if ("com.mivorio.dev385961.app363321.Audio43220.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the animation; loading and
                // saving errors change nothing. PlaylistStatus.valueOf throws for an unknown name.
                String status = intent.getStringExtra("com.mivorio.dev385961.app363321.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        default:
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Aligns the newly loaded playlist with what the service is doing, then points the service
         * at it. The caller has already stored the loaded playlist in the activity field, so the
         * check compares the service's playlist with the new one: same object, or ten equal
         * fields. If they differ and the service's playlist does not match the new one, it returns
         * without relinking; otherwise the current index is carried over and the player state
         * copied. With no service playlist the service is relinked directly.
         */
        private void syncLoadedPlaylist(Playlist playlist) {
            // Synchronize our new playlist with the current state of our AudioService
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    boolean same = false;
                    Playlist.prepareComparison();
                    if (Audio43220.this.playlist == servicePlaylist) {
                        same = true;
                    } else if (Audio43220.this.playlist instanceof Playlist) {
                        Playlist ownPlaylist = Audio43220.this.playlist;
                        if (ObjectUtils.equal(servicePlaylist.defaultShuffleMode, ownPlaylist.defaultShuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.playlistId, ownPlaylist.playlistId) &&
                                ObjectUtils.equal(servicePlaylist.creationMode, ownPlaylist.creationMode) &&
                                ObjectUtils.equal(servicePlaylist.folder, ownPlaylist.folder) &&
                                ObjectUtils.equal(servicePlaylist.shuffleMode, ownPlaylist.shuffleMode) &&
                                ObjectUtils.equal(servicePlaylist.status, ownPlaylist.status) &&
                                ObjectUtils.equal(servicePlaylist.repeatMode, ownPlaylist.repeatMode) &&
                                ObjectUtils.equal(servicePlaylist.lastPlayedIndex, ownPlaylist.lastPlayedIndex) &&
                                ObjectUtils.equal(servicePlaylist.items, ownPlaylist.items) &&
                                ObjectUtils.equal(servicePlaylist.shuffleOrder, ownPlaylist.shuffleOrder)) {
                            same = true;
                        }
                    }
                    if (!same) {
                        if (!servicePlaylist.matches(playlist))
                            return;
                        // Set incoming playlist's current index to current track in the audio service
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is kept as is when its item there is the service's
                        // current item. Otherwise the current item is searched in the new list,
                        // first by equals, then by a case-insensitive uri match. For example if
                        // the service plays x.mp3 and the new list holds X.MP3 at index 2, index
                        // becomes 2. A failed search leaves -1 and the current index is unchanged.
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null) {
                                if (playlist.items != null) {
                                    int size = playlist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (currentItem.equals(playlist.items.get(n))) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1) {
                                    String uri = currentItem.uri;
                                    if (playlist.items != null && uri != null) {
                                        int size = playlist.items.size();
                                        for (int n = 0; n < size; n++) {
                                            if (uri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                                                index = n;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    // Copy player state
                    playlist.playerState = audioService.getState();
                }

                // Relink audio service
                audioService.setPlaylist(playlist);
                audioService.pendingPosition = 0;
            }
        }
    }

    // Synchronizes the cache states of the playlist's tracks with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's playlist and services through it from
         * its background thread.
         */
        Audio43220 activity;

        /**
         * Walks the tracks and fixes each row's cache record. A pinned record whose file is gone,
         * or without external storage, is unpinned; an unpinned DOWNLOADED record is pinned if its
         * file exists, or reset to NONE. With a service bound, queued downloads are requeued when
         * downloads are allowed, PLAYING or STREAMING records on any track but the service's
         * current one become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED from
         * the service. The loop stops early when cancelled; the result says whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounted storage also counts as available.
                boolean hasExternalStorage = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean allowDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (serviceIsCurrent)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;
                        boolean isCurrentItem = false;
                        // Uris are compared after AudioItem.normalizeUri and ignoring case.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                    AudioItem.normalizeUri(currentItem.uri));
                        }
                        if (activity.cacheService.isCached(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            if (cacheItem.pinned) {
                                if (!(hasExternalStorage && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (hasExternalStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(trackUri, true);
                                } else {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheItemState state = cacheItem.state;
                            // Requeueing does not count as a change, so on its own it does not
                            // redraw the list.
                            if (allowDownload && state == CacheItem.CacheItemState.QUEUED) {
                                // Resume downloads still queued
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING ||
                                    state == CacheItem.CacheItemState.STREAMING) && (!serviceIsCurrent || !isCurrentItem)) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }

                        // Flag the track the service is on with the service's state
                        if (serviceIsCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only pinning is reconciled: rows already in order are
                    // skipped with continue, and every other cached row counts as changed.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;
                        if (activity.cacheService.isCached(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            if (cacheItem.pinned) {
                                if (hasExternalStorage && activity.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setPinned(trackUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;
                                if (hasExternalStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(trackUri, true);
                                } else {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheItemState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // Runs on the main thread; the list is redrawn only if the pass changed something and
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
