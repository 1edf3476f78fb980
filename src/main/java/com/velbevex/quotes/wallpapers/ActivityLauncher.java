package com.velbevex.quotes.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that other screens open.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launch(final Activity activity, final Intent intent) {
        activity.startActivity(intent);
    }
}
