package com.velbevex.quotes.wallpapers;

import android.content.Context;

/**
 * Display settings for grids, read from res.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether grids fit their column count to the target width.
     */
    public static boolean shouldAdjustColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adjust_grid_columns);
    }

    /**
     * The width, in pixels, that a grid's minimum column count shares.
     */
    public static int getTargetGridWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
