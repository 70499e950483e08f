/*
 * Records what each launcher screen of the app first shows. start finds the MAIN/LAUNCHER
 * activities of the app's own package and opens each through Host with an explicit launcher
 * intent. show then waits briefly, prints the visible texts and descriptions depth-first and
 * renders the decor view to a PNG. The fixed qualifiers give every run the same 400×720 dp xhdpi
 * screen, so images from different runs match in size.
 */
package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: launches each MAIN/LAUNCHER activity of the manifest through its launcher
 * intent with the host's part in place, prints the screen's visible texts and writes a PNG of it
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app, so launcher activities of other packages are
        // never started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        for (ResolveInfo screen : screens) {
            // asSubclass throws ClassCastException for a manifest entry that is not an Activity,
            // which ends the test there.
            Class<? extends Activity> cls = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            // The copy keeps ACTION_MAIN and the launcher category, and setClassName makes it
            // explicit for this one activity.
            Activity activity = Host.launch(cls, new Intent(launcher).setClassName(
                    screen.activityInfo.packageName, screen.activityInfo.name)).get();
            show(activity);
        }
    }

    static void show(Activity activity) throws Exception {
        // Images decode on Glide's own threads: give them a moment to reach the screen
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 50 ms sleep and settle give about half a second before anything is
            // read.
            Thread.sleep(50);
            Host.settle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size: at 400×720 dp and xhdpi (2×) that is
        // 800×1440 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the activity's simple name, so a later run overwrites the earlier image.
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen written to " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text falls through to the next test and, not being a ViewGroup,
        // prints its content description if it has one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            System.out.println("   [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
