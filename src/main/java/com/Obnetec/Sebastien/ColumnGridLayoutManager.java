package com.Obnetec.Sebastien;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose span count is calculated dynamically from the RecyclerView width and
 * the preferred column width, starting from the span group count that was set.
 */


public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * For calculation of column span count, estimated width of a single column needs to calculate
     * RecyclerView width. In order to obtain this value, the class internally needs a weak
     * reference to the host view.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Span count, based on span group, specified in the implementation
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * re-compute span size after presumably "something" changed, including screen orientation or
     * list-grid view toggle
     *
     * @param spanGroupCount span group count
     */
    protected final int computeSpanCount(int spanGroupCount) {
        RecyclerView recyclerView = recyclerRef.get();

        //not attached to a RecyclerView
        if (recyclerView == null)
            return spanGroupCount;

        // Width is 0 before the first layout; the listener recomputes once a size is known.
        if (recyclerView.getWidth() == 0) {
            //unfortunately, we have to wait until first layout LayoutManager size calculated
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanGroupCount;
        }

        int spanCount;
        Context context = recyclerView.getContext();

        //without adaptive columns keep the span group count
        if (!DisplayUtils.hasAdaptiveColumns(context))
            return spanGroupCount;

        //at first calculate desired column width
        int cellWidth = DisplayUtils.getGridWidth(context) / spanGroupCount;

        //then calculate which width deviation is minimal to find the actual span count
        spanCount = spanGroupCount;

        int calculatedWidth = recyclerView.getWidth();
        int tempSpanCount = spanGroupCount;
        int lastDeviation = Integer.MAX_VALUE;
        int thisDeviation = Integer.MAX_VALUE;
        //try at most 9 column counts, starting at the span group count
        while ((tempSpanCount - spanGroupCount) < 9) {
            // Picks the count whose column width is closest to cellWidth, never below
            // spanGroupCount and trying at most 9 counts. Ties keep the smaller count. Example:
            // grid width 1080 and group count 2 give cellWidth 540; a view width of 1600 gives 800
            // (deviation 260), 533 (7), then 400 (140), which stops the search at 3.
            int averageWidth = (calculatedWidth / tempSpanCount);
            thisDeviation = Math.abs(averageWidth - cellWidth);
            if (thisDeviation < lastDeviation) {
                lastDeviation = thisDeviation;
                spanCount = tempSpanCount;
            } else if (thisDeviation > lastDeviation) {
                break;
            } //else continue
            tempSpanCount++;
        }
        return spanCount;
    }

    //called when the view is attached to the RecyclerView
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // The computed count bypasses setSpanCount, so the group count stays for the next
        // computation.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    //called when the view is detached from the RecyclerView
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that computeSpanCount returns the group count unchanged while detached.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Set span count and remember it as span group count for later re-computation.
     *
     * @param spanCount span group count
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so each registration runs only once.
            //removeGlobalOnLayoutListener was replaced by removeOnGlobalLayoutListener in Jelly Bean
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }


}
