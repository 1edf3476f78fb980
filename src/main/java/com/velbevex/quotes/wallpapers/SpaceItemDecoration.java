/*
 * Converts a dp spacing to pixels once and gives every item that inset on all four sides.
 */
package com.velbevex.quotes.wallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves the given spacing, in dp, around each item of a list.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(final Context context, final float dp) {
        // The display density scales the value, so 4 dp at density 2.0 gives 8 px; the int cast
        // drops any fraction.
        space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Neighbouring items end up twice the spacing apart, since each adds its own inset.
        outRect.set(space, space, space, space);
    }
}
