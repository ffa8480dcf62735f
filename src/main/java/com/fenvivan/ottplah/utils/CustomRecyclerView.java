/*
 * Overrides focus search so that, while the focused child is selected, arrow keys move that item
 * instead of moving focus. focusSearch checks the selection. moveFocusFrom works out the target
 * index from the column count. canMoveInDirection rejects moves past the grid edges. moveToItem
 * passes the move to the channel adapter's onItemMove and scrolls the target to the vertical
 * middle. Column count is one for the linear layout manager, the span count for the grid one, and
 * zero for any other.
 */
package com.fenvivan.ottplah.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivan.ottplah.adapter.ChannelRecyclerAdapter;
import com.fenvivan.ottplah.utils.layoutManager.CenterGridLayoutManager;
import com.fenvivan.ottplah.utils.layoutManager.CenterLinearLayoutManager;

public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bounds check on a flat adapter index laid out in rows of getColumnCount items. With 4
     * columns and 10 items, index 5 may go up to 1, down to 9, left to 4 and right to 6, while
     * index 9 may go neither down nor right.
     */
    private boolean canMoveInDirection(final int where, int dir) {
        switch (dir) {
            case View.FOCUS_UP:
                return where - getColumnCount() >= 0;

            case View.FOCUS_DOWN:
                return where + getColumnCount() <= getItemCount() - 1;

            case View.FOCUS_LEFT:
                return where % getColumnCount() > 0;

            case View.FOCUS_RIGHT:
                // The second test blocks a move right from the last item when the final row is
                // short.
                return (where % getColumnCount()) < (getColumnCount() - 1) &&
                        (where < (getItemCount() - 1));

            default:
                return false;
        }
    }

    /**
     * Does nothing unless the adapter is a ChannelRecyclerAdapter; onItemMove is called before the
     * scroll.
     */
    private void moveToItem(final int from, final int to, View focused) {
        RecyclerView.LayoutManager lm = getLayoutManager();
        if (getAdapter() instanceof ChannelRecyclerAdapter) {
            int toPos;
            ((ChannelRecyclerAdapter) getAdapter()).onItemMove(from, to);
            if (lm instanceof CenterLinearLayoutManager) {
                CenterLinearLayoutManager lm_linear = (CenterLinearLayoutManager) lm;
                // Offset from the top that centres an item of the focused view's height; a
                // 1080-pixel-high list and a 200-pixel item give 540 - 100 = 440.
                toPos = lm.getHeight() / 2 - lm.getDecoratedMeasuredHeight(focused) / 2;
                lm_linear.scrollToPositionWithOffset(to, toPos);
            }
            else if (lm instanceof CenterGridLayoutManager) {
                CenterGridLayoutManager lm_grid = (CenterGridLayoutManager) lm;
                toPos = lm.getHeight() / 2 - lm.getDecoratedMeasuredHeight(focused) / 2;
                lm_grid.scrollToPositionWithOffset(to, toPos);
            } else {
                return;
            }
        }
    }

    /**
     * Returns the focused view whether or not a move happened, so focus never leaves the selected
     * item. toPos stays 0 only for directions that canMoveInDirection already rejects.
     */
    private View moveFocusFrom(View focusedView, int dirToMove) {
        final int index = getChildAdapterPosition(focusedView);
        if (canMoveInDirection(index, dirToMove)) {
            int toPos = 0;
            switch (dirToMove) {
                case View.FOCUS_UP:
                    toPos = index - getColumnCount();
                    break;
                case View.FOCUS_DOWN:
                    toPos = index + getColumnCount();
                    break;
                case View.FOCUS_LEFT:
                    toPos = index - 1;
                    break;
                case View.FOCUS_RIGHT:
                    toPos = index + 1;
                    break;
            }
            moveToItem(index, toPos, focusedView);
        }

        return focusedView;
    }

    private int getItemCount() {
        if (getAdapter() != null) {
            return getAdapter().getItemCount();
        } else {
            return 0;
        }
    }

    /**
     * Column count follows the layout manager type.
     */
    private int getColumnCount() {
        int columns = 0;
        RecyclerView.LayoutManager mLayoutManager = getLayoutManager();
        if (mLayoutManager instanceof CenterLinearLayoutManager) {
            columns = 1;
        }
        else if (mLayoutManager instanceof CenterGridLayoutManager) {
            columns = ((CenterGridLayoutManager) mLayoutManager).getSpanCount();
        }
        return columns;
    }

    // A selected item keeps the focus; arrow keys move the selection instead.
    @Override
    public View focusSearch(final View focused, final int direction) {
        if (focused.isSelected()) {
            return moveFocusFrom(focused, direction);
        } else {
            return super.focusSearch(focused, direction);
        }
    }
}
