package com.velbevex.quotes.wallpapers;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * {@link android.support.v7.widget.GridLayoutManager} that automatically
 * adjusts the span count based on the available width and a target
 * column width.
 * <p/>
 * The set span count is the minimum column count; up to eight more
 * columns are tried to come closest to the target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    public ColumnGridLayoutManager(Context context, int count) {
        super(context, count);
    }

    /**
     * Calculates and returns the column count, starting at the given
     * count, whose column width best matches the target column width.
     * <p/>
     * If the view is missing, not laid out yet, or no adjustment
     * applies, the given count is returned.
     *
     * @param count Minimum column count
     * @return Actual column count
     */
    protected final int calculateSpanCount(int count) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null) {
            return count;
        }

        // A width of 0 means no layout yet. A one-shot listener repeats the calculation after
        // layout, and the given count is used until then.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnCountListener(rv));

            return count;
        }

        Context context = rv.getContext();
        if (DisplayUtils.shouldAdjustColumns(context)) {
            final int availableW = rv.getWidth();
            // The target column width is the target grid width split over the minimum count; for
            // example, 1200 / 3 gives 400.
            final int targetW = DisplayUtils.getTargetGridWidth(context) / count;

            int i = 0;
            int diff = Integer.MAX_VALUE;
            int prevDiff = diff;
            int bestCount = count;

            // Tries count to count+8 columns and stops once the difference starts growing. With a
            // width of 1080, a target of 400 and count 2: 540 gives 140, 360 gives 40, 270 gives
            // 130, which is more than 40, so the result is 3.
            while (i < 9) {
                int columns = count + i;
                int columnW = availableW / columns;
                int d = Math.abs(columnW - targetW);
                // Strict comparison keeps the smaller count on ties.
                if (d < diff) {
                    diff = d;
                    bestCount = columns;
                } else if (d > prevDiff) {
                    break;
                }

                i++;
                prevDiff = d;
            }

            return bestCount;
        } else {
            rv.getWidth();

            return count;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * <p>Override this method if you want to perform Layout Manager specific tasks as the View is
     * attached. If you override this method, you <b>must</b> call through to the superclass
     * implementation.
     * <p>
     * <p>{@link RecyclerView} will call this method
     * each time it the View is attached to a RecyclerView.
     *
     * @param view The RecyclerView this LayoutManager is bound to
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The superclass's setSpanCount leaves spanCount, the minimum, as it was set.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // With no view referenced, calculateSpanCount returns its argument unchanged until the
        // next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Sets the span (column) count for this layout.
     * <p>
     * Calling this method does not guarantee that the
     * set count will the actual layout count. Span count
     * will vary depending on the layout width.
     *
     * @param spanCount The number of columns in the grid
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    /**
     * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} used to
     * remove global listener and also automatically call {@link #calculateSpanCount(int)}.
     */
    protected final class ColumnCountListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        public ColumnCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removed before recalculating so the listener runs once.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the name available before API 16.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }

        private RecyclerView recyclerView;
    }
}
