package com.velbevex.quotes.wallpapers;

import android.app.Activity;

/**
 * Gallery settings read from a gallery screen.
 */
public final class GalleryConfig {
    private GalleryConfig() {
    }

    /**
     * The gallery's number, which its screen's name carries: Gallery126815 gives 126815.
     */
    public static int getGalleryId(final Activity activity) {
        return Integer.parseInt(activity.getClass().getSimpleName().replaceAll("\\D", ""));
    }
}
