package com.velbevex.quotes.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * The system's ways to set a wallpaper: the "Set as" chooser, and the wallpaper picker that stands
 * in when no app takes the chooser's intent.
 */
public final class WallpaperSupport {
    private WallpaperSupport() {
    }

    /**
     * True when an app takes a photo through the "Set as" chooser (ACTION_ATTACH_DATA).
     */
    public static boolean useChooser() {
        return answers(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /**
     * True when a system wallpaper picker answers ACTION_SET_WALLPAPER.
     */
    public static boolean hasFallback() {
        return answers(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /**
     * Opens the wallpaper picker; the system lets the user choose when several answer.
     */
    public static void showFallback(final Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean answers(final Intent intent) {
        return !AndromoApplication.getInstance().getPackageManager()
                .queryIntentActivities(intent, 0).isEmpty();
    }
}
