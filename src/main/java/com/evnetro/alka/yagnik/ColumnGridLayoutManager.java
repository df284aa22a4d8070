/*
 * Picks a grid span count from the attached RecyclerView's width, so columns stay close to a
 * reference width. Attaching stores a weak reference to the view and recalculates the span count.
 * If the view has no width yet, a one-shot SpanCountUpdater recalculates after the next layout
 * pass. Detaching clears the reference, and later calculations then return columnCount.
 * columnCount keeps the count a caller asked for, while adapted counts go straight to
 * super.setSpanCount.
 */
package com.evnetro.alka.yagnik;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns columnCount unchanged when no view is attached, when adaptive columns are off, or
     * when the view has zero width. In the zero-width case it also schedules a later
     * recalculation.
     */
    protected final int calculateSpanCount(int columnCount) {
        int spanCount = columnCount;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            spanCount = columnCount;
        } else if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the layout pass is done
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // Each zero-width call adds another listener. Each listener removes itself when it
            // runs.
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            if (!DisplayUtils.hasAdaptiveColumns(context)) {
                spanCount = columnCount;
            } else {
                final int totalWidth = recyclerView.getWidth();
                final int referenceWidth = DisplayUtils.getReferenceWidth(context);
                // Target column width, for example reference width 720 with columnCount 2 gives
                // 360.
                final int columnWidth = referenceWidth / columnCount;
                int bestSpanCount = columnCount;
                int bestColumnWidthDiff = Integer.MAX_VALUE;
                // Holds the previous step's difference so the loop can stop as soon as differences
                // start to grow again.
                int lastColumnWidthDiff = Integer.MAX_VALUE;

                // Pick the span count whose column width is closest to the reference column width
                for (int indx = 0; indx < 9; indx++) {
                    final int newSpanCount = columnCount + indx;
                    final int newColumnWidth = totalWidth / newSpanCount;
                    final int columnWidthDiff = Math.abs(newColumnWidth - columnWidth);
                    if (columnWidthDiff < bestColumnWidthDiff) {
                        bestSpanCount = newSpanCount;
                        bestColumnWidthDiff = columnWidthDiff;
                    } else if (columnWidthDiff > lastColumnWidthDiff) {
                        break;
                    }
                    lastColumnWidthDiff = columnWidthDiff;
                }
                spanCount = bestSpanCount;
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // The reference must be set before calculateSpanCount, which reads it.
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(this.calculateSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // With a null referent, later calls to calculateSpanCount skip the width logic and return
        // columnCount.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count chosen by a caller is stored as columnCount, so later recalculations start
        // from it. The adapted count is set through super and does not replace it.
        this.columnCount = spanCount;
    }

    /**
     * One-shot layout listener that removes itself and then applies a freshly calculated span
     * count. If the width is still zero, calculateSpanCount registers a new updater.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView targetView;

        public SpanCountUpdater(RecyclerView view) {
            this.targetView = view;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = this.targetView;
            // removeGlobalOnLayoutListener is the pre-Jelly Bean name for
            // removeOnGlobalLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls super directly so the adapted count does not overwrite columnCount.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
        }

    }

}
