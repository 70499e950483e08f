package com.mivorio.dev385961.app363321;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that the app's screens open.
 */
final class IntentLauncher {
    private IntentLauncher() {
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
