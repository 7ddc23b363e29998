package com.valdario.maya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Specialised GridLayoutManager which adjusts the number of columns to the available width.
 */


public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count last set on this layout manager. The counts fitted to the width are set on the
     * grid alone, so each fit starts from this one.
     */
    protected int spanCount;

    /**
     * Don't prevent garbage collection of the recycler view. If weakReference.get()
     * returns null,the recycler view has been GC'd
     */
    protected WeakReference<RecyclerView> recyclerRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        // An empty reference rather than null, so get() can be called before attach.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * One-shot listener: it removes itself on the first layout so the spans are not recomputed on
     * every layout pass. Below API 16 only the older removal method exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rv;

        public SpanCountUpdater(final RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        public final void onGlobalLayout() {
            // remove the listener when the ViewTree is established
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recompute the spans now that the width is known.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns spanCount unchanged when there is no view, the width is not known yet, or column
     * fitting is off. Otherwise it tries spanCount to spanCount + 8 columns and keeps the count
     * whose item width is closest to the reference width divided by spanCount. For example, a
     * reference of 1200 with spanCount 3 gives 400. At width 1700, 3 → 566 (diff 166), 4 → 425
     * (25), 5 → 340 (60, worse), so it stops at 4. The result is never below spanCount.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerRef.get();
        int r = spanCount;

        if (rv != null) {
            if (rv.getWidth() != 0) {
                Context context = rv.getContext();

                if (DisplayUtils.shouldFitColumns(context)) {
                    int rvWidth = rv.getWidth();
                    int desiredItemWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                    int spanCountLimit = spanCount + 9;
                    int minimumDiff = Integer.MAX_VALUE;
                    // Starting at MAX_VALUE means the first iteration can never break.
                    int previousDiff = minimumDiff;

                    for (int i = spanCount; i < spanCountLimit; i++) {
                        int divisionResultWidth = rvWidth / i;
                        int dimenNewDimenDifference = Math.abs(divisionResultWidth
                                - desiredItemWidth);

                        if (dimenNewDimenDifference < minimumDiff) {
                            // there's still room for improvement, so prepare for next round
                            r = i;
                            minimumDiff = dimenNewDimenDifference;
                        } else {
                            // no further improvement
                            if (dimenNewDimenDifference > previousDiff) {
                                break;
                            }
                        }

                        previousDiff = dimenNewDimenDifference;
                    }
                }
            } else {
                // register listener to recompute when initial widths are available.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            }
        }

        return r;
    }


    /** 
     * Called when the RecyclerView is attached to a window.
     * Stores a weak reference to the recycler view so the spans can be recomputed when
     * it's laid out, and recomputes the spans immediately.
     */ 
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // The reference must be stored first because computeSpanCount reads it.
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /** 
     * Called when the RecyclerView is detached from a window.
     * Drops the reference to the recycler view.
     */ 
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Once cleared, computeSpanCount returns the count unchanged and registers no listeners on
        // the detached view.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }
}
