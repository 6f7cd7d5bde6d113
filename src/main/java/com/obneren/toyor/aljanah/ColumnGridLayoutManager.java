/*
 * A GridLayoutManager that, when DisplayHelper allows it, adapts its column count to the
 * RecyclerView's width. It aims for columns about as wide as the default count would give at the
 * reference width. setSpanCount stores the requested count as the default. On attach, and again
 * after the first layout if the width was still 0, computeSpanCount derives an adapted count and
 * sets it on the superclass only.
 */
package com.obneren.toyor.aljanah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
    }

    /**
     * Tries counts from the default up to default+8 and never goes below the default. It stops
     * early once the column width moves away from the target again. Example: with a default of 2
     * and a reference width of 1080, the target is 540. For a width of 1600, 2 columns give a
     * difference of 260, 3 give 7 and 4 give 140, which exceeds 7, so the result is 3.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        // The width is 0 until the view has been laid out. The listener recomputes the count once
        // it has a real width.
        if (recyclerView.getWidth() == 0) {
            //we are not inflated, wait until then
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new RecyclerViewLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayHelper.shouldAdaptColumns(context)) {
            int recyclerViewWidth = recyclerView.getWidth();
            int bestColumnWidth = DisplayHelper.getReferenceWidth(context) / defaultSpanCount;
            int newSpanCount = defaultSpanCount;
            int smallestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            for (int columnCountAdjust = 0; columnCountAdjust < 9; columnCountAdjust++) {
                int columnCount = defaultSpanCount + columnCountAdjust;
                int difference = Math.abs(recyclerViewWidth / columnCount - bestColumnWidth);
                if (difference < smallestDifference) {
                    newSpanCount = columnCount;
                    smallestDifference = difference;
                } else if (difference > previousDifference) {
                    // the column width is moving away from the best one again
                    return newSpanCount;
                }
                previousDifference = difference;
            }
            return newSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Drops the reference to the detached view, so computeSpanCount returns the default until
        // the next attach.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the default that later recomputations adapt from. Adapted counts are set on the
        // superclass, so they never become the default.
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on its first callback, so it applies the adapted count only once.
     * removeOnGlobalLayoutListener only exists from JELLY_BEAN, so older versions use the
     * deprecated name.
     */
    protected final class RecyclerViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public RecyclerViewLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
