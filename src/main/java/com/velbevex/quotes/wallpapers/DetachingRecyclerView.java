package com.velbevex.quotes.wallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * {@link android.support.v7.widget.RecyclerView} subclass that
 * automatically swaps the recycler's adapter with null upon detaching
 * from a window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeset, int defStyle) {
        super(context, attributeset, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with removeAndRecycleExistingViews true drops the adapter and recycles its
        // views whenever the list leaves the window.
        swapAdapter(null, true);
    }
}
