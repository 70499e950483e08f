/*
 * Launches the gallery and audio screens under Robolectric and checks their action bar titles and
 * key views, the ad loader's empty result, colours read from the app theme, and the analytics
 * tracker's screen counting and opt-out switch. Each test launches its own screens. State left in
 * the application, such as the analytics singletons, is shared between tests, so the last test
 * resets the tracker fields it asserts on before it launches anything.
 */
package com.mivorio.dev385961.app363321;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherScreenOpensWithItsTitleAndControls() {
        // getTitle returns a CharSequence, so it is turned into a String before it is compared.
        AppCompatActivity gallery = Host.launch(Gallery40566.class).get();
        assertEquals("Photo Gallery", gallery.getSupportActionBar().getTitle().toString());
        assertNotNull(gallery.findViewById(R.id.recycler));

        AppCompatActivity audio = Host.launch(Audio43220.class).get();
        assertEquals("Audio Player", audio.getSupportActionBar().getTitle().toString());
        assertNotNull(audio.findViewById(R.id.play));
        assertNotNull(audio.findViewById(R.id.seekbar));
        // No home screen: no Up arrow
        assertFalse(MivorioActivity.ReachabilityChecker.isReachable((MivorioActivity) audio, "material"));
    }

    @Test
    public void adLoaderWithTheNullHelpersLeavesTheContainerEmpty() {
        AppCompatActivity gallery = Host.launch(Gallery40566.class).get();
        LinearLayout container = gallery.findViewById(R.id.contentAdLayout);
        // With the null helpers the loader returns false and adds no child to the container. A
        // null container must also give false rather than throw.
        assertFalse(AdLoader.load(gallery, container, AdPosition.Direction.UP));
        assertEquals(0, container.getChildCount());
        assertFalse(AdLoader.load(gallery, null, AdPosition.Direction.UP));
    }

    @Test
    public void themeUtilsReadTheAppTheme() {
        Context themed = Host.launch(Gallery40566.class).get();
        // This is compared with the exact packed int of #1565C0, so any change to the theme colour
        // breaks this line.
        assertEquals(Color.parseColor("#1565C0"), AppSettings.getThemeColor(themed));
        int toolbarTheme = ThemeUtils.getAttributeResourceId(themed, R.attr.toolbar_theme);
        assertTrue(toolbarTheme != 0);
        // The dark toolbar theme gives light icons
        int icon = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(themed, toolbarTheme));
        // Only the red channel is checked: above 200 of 255 counts as a light icon without tying
        // the test to one exact colour.
        assertTrue(Color.red(icon) > 200);
        int inactive = ThemeUtils.getInactiveIconColor(themed, Color.WHITE);
        // The inactive colour must be partly transparent, neither fully opaque nor invisible.
        assertTrue(Color.alpha(inactive) < 255 && Color.alpha(inactive) > 0);
        // OR-ing in 0xFF000000 forces the alpha to opaque, so this checks that only the alpha
        // changed. For example, 0x8AFFFFFF | 0xFF000000 gives 0xFFFFFFFF, which is white.
        assertEquals(Color.rgb(255, 255, 255), inactive | 0xFF000000);
    }

    @Test
    public void analyticsCountsScreensAndOpensSessions() {
        Application app = RuntimeEnvironment.getApplication();
        EasyTracker tracker = EasyTracker.getInstance(app);
        // These fields live on the application-wide tracker, so they are reset here to stop values
        // left by earlier launches in the same process from reaching the assertions below.
        tracker.b = 0;
        tracker.j = false;
        tracker.k = false;
        tracker.c = 0L;
        Gallery40566 first = Host.launch(Gallery40566.class).get();
        // The first start of a session opens one; the count follows the screens in the foreground
        assertEquals(1, tracker.b);
        assertTrue(tracker.j);
        // Two stops after one start still leave the value at 0, not -1.
        AnalyticsHelper.onActivityStop(first);
        AnalyticsHelper.onActivityStop(first);
        assertEquals(0, tracker.b);
        assertNotNull(tracker.h);

        assertTrue(AnalyticsHelper.isAnalyticsEnabled(app));
        // Order matters. Disabling makes isAnalyticsEnabled false, applyOptOutPreference then
        // makes the GoogleAnalytics instance report true from c(), and onPreferenceChanged with
        // false turns it back to false.
        AnalyticsHelper.disableAnalytics(app);
        assertFalse(AnalyticsHelper.isAnalyticsEnabled(app));
        AnalyticsHelper.applyOptOutPreference(app);
        assertTrue(GoogleAnalytics.getInstance(app).c());
        AnalyticsHelper.onPreferenceChanged(app, false);
        assertFalse(GoogleAnalytics.getInstance(app).c());
    }
}
