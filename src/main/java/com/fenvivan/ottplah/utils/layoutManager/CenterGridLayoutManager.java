/*
 * The grid form of CenterLinearLayoutManager: smooth scrolls bring the target row to the middle.
 */
package com.fenvivan.ottplah.utils.layoutManager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterGridLayoutManager extends GridLayoutManager {

    public CenterGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The state argument is ignored. The scroller is CenterLinearLayoutManager's, so the target
     * item's centre is moved to the grid's centre at the shared scrollSpeed.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new CenterLinearLayoutManager.CenterSmoothScroller(recyclerView.getContext());
        // The position is an adapter position; startSmoothScroll then drives the scroll through
        // this layout manager.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
