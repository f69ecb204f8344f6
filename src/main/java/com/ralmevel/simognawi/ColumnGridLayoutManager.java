package com.ralmevel.simognawi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extension of GridLayoutManager which adjusts the span count if this would
 * result in a better look for the grid.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    // Keep this reference so it can be re-established if detached/attached
    protected int spanCount;
    // Record this so that we can re-set the span value

    public ColumnGridLayoutManager(Context context, int value) {

        super(context, value);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
        spanCount = value;

    }

    /* Also records the value so it can be re-applied when attached. */

    @Override
    public void setSpanCount(int value) {

        super.setSpanCount(value);
        spanCount = value;

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // setSpanCount() also stores the computed value, so the next attach starts from it rather
        // than from the constructor's value.
        setSpanCount(computeSpanCount(spanCount));

    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);

    }

    protected final int computeSpanCount(int defValue) {

        int
            value = defValue,
            widthCellTrial = 0,
            widthCellDiff = 0,
            widthCellDiffMin = Integer.MAX_VALUE,
            widthCellDiffPrev = widthCellDiffMin;

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) return defValue;

        // Set a listener if we can't get a meaningful view to calculate.

        if (recyclerView != null && recyclerView.getWidth() == 0) {

            // Width is 0 before the first layout pass; the listener recomputes once a real width
            // exists.
            recyclerView
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return defValue;

        }

        final Context context = recyclerView.getContext();

        // Only adjust the span count in landscape mode.
        if (! ScreenUtils.isLandscape(context)) return defValue;

        /* Try span counts from the default upwards and keep the one whose
        cell width is closest to the target width. */

        int
            widthAvailable = recyclerView.getWidth(),
            widthTarget = ScreenUtils.getScreenWidth(context) / defValue;

        // At most nine counts are tried: defValue to defValue + 8.
        for (int cellsTrial = defValue; cellsTrial < defValue + 9; cellsTrial++) {

            widthCellTrial = widthAvailable / cellsTrial;
            widthCellDiff = Math.abs(widthCellTrial - widthTarget);
            if (widthCellDiff < widthCellDiffMin) {
                widthCellDiffMin = widthCellDiff;
                value = cellsTrial;
            }
            else {
                /* Break out to avoid the loop continuing to
                test progressively less likely optimal values
                when a minimum has already been found. */
                if (widthCellDiff > widthCellDiffPrev) break;
            }
            widthCellDiffPrev = widthCellDiff;
        }

        return value;

    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;

        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // The listener removes itself on its first call, so it recomputes only once per
            // registration.
            final View view = this.recyclerView;

            // Before API 16 only the deprecated method name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Recomputes from the outer manager's stored span count.
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));

        }
    }

}
