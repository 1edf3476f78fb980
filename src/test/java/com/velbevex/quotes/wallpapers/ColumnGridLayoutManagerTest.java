/*
 * Lays out an empty RecyclerView under a ColumnGridLayoutManager with a minimum of 2 columns at a
 * fixed 1080 by 600 px size. It checks the column count the manager settles on, both after the
 * first layout and after the grid is removed from its parent and added again.
 */
package com.velbevex.quotes.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example of ColumnGridLayoutManager: a 1080 px wide grid of 800 px target width (res) and at
 * least 2 columns aims at 400 px columns, and 3 columns of 360 px come closest.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private RecyclerView grid;
    private ColumnGridLayoutManager layoutManager;

    @Before
    public void layOutAGridOfAtLeastTwoColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        grid = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);

        activity.setContentView(grid, new ViewGroup.LayoutParams(1080, 600));
        // Running the main looper's pending work lets the layout pass happen before the tests read
        // the width and span count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settlesOnTheColumnCountClosestToTheTargetWidth() {
        assertEquals(1080, grid.getWidth());
        // 2 columns would be 540 px and 4 would be 270 px, both farther from 400 than 360.
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    public void keepsItsMinimumWhenTheGridIsDetachedAndAttachedAgain() {
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid, new ViewGroup.LayoutParams(1080, 600));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, layoutManager.getSpanCount());
    }
}
