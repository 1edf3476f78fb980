package com.velbevex.quotes.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which these machines can't reach: it places no ad and leaves the
 * ad layout as it is.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(final Activity activity, final LinearLayout adLayout, final AdPlacements placement) {
    }
}
