package com.mivorio.dev385961.app363321;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: applies the detail style, sets the screen's layout and action bar,
 * reports the screen's start and stop to analytics and posts the delayed ad load once after start.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private boolean delayedAdPosted;
    private boolean delayedAdPending;

    private final Runnable delayedAdLoader = new Runnable() {
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The detail style goes on the theme before any view is made from it
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        AnalyticsHelper.initialize(getApplicationContext());
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // No custom window colour is worked out: the toolbar keeps the theme's own colours
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onActivityStart(this, getActivityTitleForAnalytics());
        if (!delayedAdPosted) {
            delayedAdPosted = true;
            delayedAdPending = true;
            handler.post(delayedAdLoader);
        }
    }

    @Override
    protected void onStop() {
        // A delayed load that has not run yet is posted again at the next start
        if (delayedAdPending) {
            handler.removeCallbacks(delayedAdLoader);
            delayedAdPosted = false;
        }
        AnalyticsHelper.onActivityStop(this);
        super.onStop();
    }

    /**
     * Runs once after the screen starts; the screens override it to reload their banner.
     */
    public void onDelayedAdLoad() {
        delayedAdPending = false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The style applied to the theme of a detail screen. The app sets no background image.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called once the toolbar colours are known; -1 stands for the theme's own colour.
     */
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // The base screen keeps the theme's colours; Audio43220 tints its controls here
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    public static class ReachabilityChecker {
        /**
         * True when one of the parent classes that the activity names is an activity of this app.
         */
        public static boolean isReachable(MivorioActivity activity, String variant) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents != null) {
                for (String parent : parents) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not one of this app's activities
                    }
                }
            }
            return false;
        }
    }
}
