/*
 * Robolectric tests for setting a playlist track as the ringtone, notification or alarm sound
 * through the screen's long-press menu. Each test starts from the state set in grant, picks a menu
 * entry with TrackInfoTest.pick, and checks the result with assertSetAs: the copied file, its
 * single MediaStore row and the system default. SetRingtoneService broadcasts collect in
 * broadcasts, so a test can count successes and errors. The write-settings app-op is switched by
 * allowWriteSettings before or between picks. confirmSettingsScreen drives the dialog and
 * settings-screen round trip that a pick goes through while that op is refused.
 */
package com.mivorio.dev385961.app363321;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.mivorio.dev385961.app363321.SetRingtoneService.ACTION_ERROR;
import static com.mivorio.dev385961.app363321.SetRingtoneService.ACTION_RINGTONE_SET;
import static com.mivorio.dev385961.app363321.TrackInfoTest.LIVE;
import static com.mivorio.dev385961.app363321.TrackInfoTest.handOver;
import static com.mivorio.dev385961.app363321.TrackInfoTest.item;
import static com.mivorio.dev385961.app363321.TrackInfoTest.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Application app;
    /**
     * Action names of the service broadcasts received since setup, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void grant() {
        Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // Storage is granted and mounted and write-settings allowed, so by default a pick takes
        // the succeeding path; tests that need a refusal override these afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
        filter.addAction(ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the two SetRingtoneService actions match this filter, so the PLAYLIST_LOADED
        // broadcast sent by handOver is not recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS op for this app's own uid and package; the tests pass
        // MODE_ALLOWED to permit it and MODE_ERRORED to refuse it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The track's bytes are in its sound type's folder, and its one MediaStore entry is the default. */
    private void assertSetAs(int type, String folder, String asset) throws Exception {
        // The copy must sit in the sound type's public folder under the asset's name, e.g.
        // track_2.wav in the notifications folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        // Byte comparison against the packaged asset, so a truncated or re-encoded copy fails.
        try (InputStream in = app.getAssets().open("Audio43220/playlist_363321_385961_43220/" + asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null)) {
            // Exactly one row for that path: picking the same track twice must not add a second
            // entry.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            // The default must be the content URI of that very row, e.g. the media content URI
            // followed by /7 for id 7.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + rows.getLong(0),
                    RingtoneManager.getActualDefaultRingtoneUri(app, type).toString());
        }
    }

    private void confirmSettingsScreen(Audio43220 activity, boolean allow, int result) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog is what must start the system settings screen read just below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The screen must ask under request code 50, and the receiveResult call below is delivered
        // for that same request.
        assertEquals(50, request.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        // The op changes before the result arrives, as the user's choice on the settings screen
        // would, so the activity meets the new state when it handles the result.
        allowWriteSettings(allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(activity).receiveResult(request.intent, result, null);
        Host.settle();
    }

    @Test
    public void secondTrackBecomesTheNotificationSound() throws Exception {
        Audio43220 activity = Host.launch(Audio43220.class).get();
        // Two picks of the same track must each broadcast ACTION_RINGTONE_SET while the MediaStore
        // keeps a single row.
        for (int i = 0; i < 2; i++) {
            pick(activity, 1, 2);
            assertSetAs(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track_2.wav");
        }
        assertEquals(Arrays.asList(ACTION_RINGTONE_SET, ACTION_RINGTONE_SET), broadcasts);
    }

    @Test
    public void ringtoneAndAlarmSound() throws Exception {
        Audio43220 activity = Host.launch(Audio43220.class).get();
        // In these tests row n holds track_(n+1), and menu group 1 sets the ringtone, 2 the
        // notification sound and 3 the alarm sound.
        pick(activity, 0, 1);
        assertSetAs(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track_1.wav");
        pick(activity, 2, 3);
        assertSetAs(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track_3.wav");
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenCarriesTheRequestOn() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio43220 activity = Host.launch(Audio43220.class).get();
        pick(activity, 1, 2);
        // The request made while the op was refused is carried out once the settings screen
        // returns with it allowed, with no second pick.
        confirmSettingsScreen(activity, true, Activity.RESULT_OK);
        assertSetAs(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track_2.wav");
    }

    @Test
    public void refusals() {
        Audio43220 activity = Host.launch(Audio43220.class).get();
        // Settings still not writable when the settings screen returns
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(activity, 1, 2);
        confirmSettingsScreen(activity, false, Activity.RESULT_CANCELED);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // With storage unmounted the pick is refused with a toast and sends no broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(activity, 1, 2);
        assertEquals("No external storage: unable to set the notification sound", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The live stream replaces the playlist, so row 0 is now that stream.
        handOver(activity, item("http://radio.invalid/", "Radio", LIVE));
        pick(activity, 0, 3);
        assertEquals("A live stream cannot be set as alarm sound", getTextOfLatestToast());
        // None of the three refusals changed the default notification sound or produced a
        // broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertEquals(0, broadcasts.size());
        // A remote file the cache holds no copy of: the service reports an error
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                item("http://files.invalid/a.mp3", "Remote", AudioItem.AudioItemType.REMOTE_FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM);
        // Started directly rather than through the screen, so the service itself must turn down
        // the uncached remote file with one ACTION_ERROR broadcast.
        app.startService(intent);
        Host.settle();
        assertEquals(Arrays.asList(ACTION_ERROR), broadcasts);
    }
}
