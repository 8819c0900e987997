/*
 * Grid layout manager that, once attached and laid out, may raise the column count so that columns
 * come closest to a target width from ThemeUtils; otherwise it keeps the count given to its
 * constructor. The RecyclerView is held weakly between attach and detach. While its width is still
 * zero, a one-shot global layout listener redoes the calculation after layout.
 */
package com.ixlerel.dev500880.app739913;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep the view alive; emptied on detach, after which
     * calculateSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last count passed to setSpanCount, for subclasses.
     */
    protected int spanCount;
    private final int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler) {
        super.onAttachedToWindow(recycler);

        this.recyclerRef = new WeakReference<RecyclerView>(recycler);

        // The count given to the constructor stays the base, so attaching again does not grow
        // the count from the last adaptive result.
        int spanCount = this.calculateSpanCount(columnCount);
        this.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * defaultSpanCount must be at least 1, since it divides the grid width and is the first count
     * tried.
     */
    final protected int calculateSpanCount(final int defaultSpanCount) {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return defaultSpanCount;
        }

        final int recyclerWidth = recycler.getWidth();
        if (recyclerWidth == 0) {
            // We need the width of the recycler view to calc the optimal span count,
            // so recalculate once it has been laid out.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
            return defaultSpanCount;
        }

        final Context context = recycler.getContext();
        if (ThemeUtils.isAdaptiveGrid(context)) {
            // With a grid width of 1200 and a default of 3, the target is 400. A 2000-pixel
            // recycler gives differences of 266, 100 and 0 for 3, 4 and 5 spans, then 67 for 6,
            // which is larger than before, so 5 is returned.
            final int targetColWidth = ThemeUtils.getGridWidth(context) / defaultSpanCount;

            int calculatedSpanCount = defaultSpanCount;
            int optimalWidthDiff = Integer.MAX_VALUE;

            // Try up to nine span counts starting at the default and keep the one whose
            // column width is closest to the target; stop as soon as the difference grows again.
            for (int i = 0, previousDiff = Integer.MAX_VALUE; i < 9; ++i) {
                final int spanCount = defaultSpanCount + i;
                final int columnWidth = recyclerWidth / spanCount;

                final int widthDiff = Math.abs(columnWidth - targetColWidth);
                if (widthDiff < optimalWidthDiff) {
                    optimalWidthDiff = widthDiff;
                    calculatedSpanCount = spanCount;
                } else if (widthDiff > previousDiff) {
                    return calculatedSpanCount;
                }
                previousDiff = widthDiff;
            }

            return calculatedSpanCount;
        }

        return defaultSpanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per registration; before Jelly
                // Bean only the deprecated removal method exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the outer manager's recycler reference; if the width is still zero, another
            // listener is registered.
            int spanCount = calculateSpanCount(columnCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
