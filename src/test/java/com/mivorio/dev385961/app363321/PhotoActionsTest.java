/*
 * Drives the photo grid and the full-screen viewer through their share and set-as-wallpaper
 * actions, and checks what leaves the app: chooser intents, the bytes behind shared content URIs,
 * the copies written to the public pictures folder and the media rows that point at them. The
 * helpers read expected bytes from the packaged assets, open the viewer at a position, and pick a
 * context-menu row on a long-pressed grid cell, so each test states only its action and outcome.
 * The wallpaper tests also cover the storage permission: the request with code 2, a rationale
 * shown first, a refusal, and a folder path that cannot be written.
 */
package com.mivorio.dev385961.app363321;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Share a photo, set it as wallpaper (grid and viewer). */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest {
    /**
     * The wallpaper copies are expected under this folder. failedCopyOffersNothing puts a plain
     * file at this path to block the write.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Ganesh Bhajan");

    /**
     * Assets are numbered from 1 while screen positions count from 0. Viewer index 1 and grid cell
     * 1 both map to photo(2), and grid cell 2 maps to photo_3.
     */
    byte[] photo(int n) throws IOException {
        try (InputStream in = app.getAssets().open(GalleryTest.DIR + "photo_" + n + ".jpg")) {
            return in.readAllBytes();
        }
    }

    static Gallery40566_Content viewerAt(int index) {
        return Host.launch(Gallery40566_Content.class, GalleryTest.viewerAt(index)).get();
    }

    /** Long-presses a grid cell and picks a row of its context menu (0 wallpaper, 1 share). */
    static void longPress(Gallery40566 screen, int cell, int row) {
        RecyclerView grid = screen.findViewById(R.id.recycler);
        grid.getChildAt(cell).performLongClick();
        // The context menu is taken as the latest dialog, so this must run right after the long
        // click, before anything else opens a dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(row);
        Host.settle();
    }

    static Intent chosen(Activity screen, String chooserOf) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so two calls in a
        // row look at two different launches. The outer intent must be a chooser, and the wrapped
        // intent with the given action is returned.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chooserOf, inner.getAction());
        return inner;
    }

    @Test
    public void shareOffersThePhotoThroughTheAppsProvider() throws Exception {
        Gallery40566_Content viewer = viewerAt(1);
        shadowOf(viewer).clickMenuItem(R.id.share);
        Uri stream = chosen(viewer, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading through the content resolver shows that the URI resolves through the app's
        // provider to the same bytes as the packaged photo.
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(photo(2), in.readAllBytes());
        }
        assertEquals("image/jpeg", app.getContentResolver().getType(stream));

        Gallery40566 screen = Host.launch(Gallery40566.class).get();
        longPress(screen, 2, 1);
        Uri third = chosen(screen, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // Grid cell 2 shares photo_3, and its URI differs from the viewer's only in the file name,
        // so both screens build their URIs the same way.
        assertEquals(stream.toString().replace("photo_2", "photo_3"), third.toString());
    }

    @Test
    public void wallpaperCopiesThePhotoAndOffersSetPictureAs() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Gallery40566 screen = Host.launch(Gallery40566.class).get();
        // The same photo is set twice. The first copy is expected as wallpaper.jpg and the second
        // as wallpaper1.jpg.
        for (String name : new String[] {"wallpaper.jpg", "wallpaper1.jpg"}) {
            longPress(screen, 1, 0);
            File copy = new File(folder, name);
            assertArrayEquals(photo(2), Files.readAllBytes(copy.toPath()));
            Intent setAs = chosen(screen, Intent.ACTION_ATTACH_DATA);
            // The set-as intent carries a media URI whose DATA column must name the file just
            // written.
            try (Cursor row = app.getContentResolver().query(setAs.getData(),
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                row.moveToFirst();
                assertEquals(copy.getAbsolutePath(), row.getString(0));
            }
        }
    }

    @Test
    public void viewerWaitsForThePermissionAndWritesNothingWhenRefused() throws Exception {
        Gallery40566_Content viewer = viewerAt(2);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // Without the grant, the menu action only requests the permission, with code 2. The test
        // then answers that request by hand.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // Anything started earlier is cleared so the null check below sees only what the refusal
        // produced.
        shadowOf(viewer).clearNextStartedActivities();
        String[] asked = {WRITE_EXTERNAL_STORAGE};
        // A refusal must write no file and start no chooser.
        viewer.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(new File(folder, "wallpaper.jpg").exists());
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // The grant is set on the application as well, so a check of the real permission agrees
        // with the GRANTED result passed next.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the pending action runs for the photo at viewer index 2, which is
        // photo(3).
        assertArrayEquals(photo(3), Files.readAllBytes(new File(folder, "wallpaper.jpg").toPath()));
        chosen(viewer, Intent.ACTION_ATTACH_DATA);
    }

    @Test
    public void gridExplainsBeforeAskingForThePermission() {
        // This makes shouldShowRequestPermissionRationale return true, so the grid shows its
        // support-library rationale dialog before any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Gallery40566 screen = Host.launch(Gallery40566.class).get();
        longPress(screen, 0, 0);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(android.R.string.cancel),
                rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Confirming the rationale goes on to the permission request, with the same code 2 that
        // the viewer uses.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void failedCopyOffersNothing() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A plain file where the app's folder goes: the copy cannot be written
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        Gallery40566_Content viewer = viewerAt(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // A failed copy starts no chooser and adds no media row. The whole external images table
        // is counted, so it must be empty when the test starts.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void withoutSetAsAppTheWallpaperIsSetDirectlyAndToastedOnce() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes Robolectric refuse to start an activity that nothing
        // resolves. No app then takes the set-as intent, and the screen sets the wallpaper through
        // WallpaperManager instead.
        shadowOf(app).checkActivities(true);
        Gallery40566_Content viewer = viewerAt(0);
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // A bitmap on the system wallpaper shows that the direct path ran.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The system announces each change; only the one this screen started is toasted
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.settle();
        // This second broadcast was not caused by the screen, so it must add no toast and the
        // count stays at 1.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        Host.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }
}
