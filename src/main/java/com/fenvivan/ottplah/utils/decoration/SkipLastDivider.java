/*
 * A list divider that leaves out the one after the last item, unless keepLast is set; the sort
 * list keeps it, so its dividers stay put while rows are dragged to the end.
 */
package com.fenvivan.ottplah.utils.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class SkipLastDivider extends DividerItemDecoration {
    private final boolean keepLast;

    public SkipLastDivider(Context context, int orientation, boolean keepLast) {
        super(context, orientation);
        this.keepLast = keepLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The last position is the item count minus one.
        if (!keepLast && position == state.getItemCount() - 1) {
            outRect.setEmpty();
        } else {
            super.getItemOffsets(outRect, view, parent, state);
        }
    }
}
