package com.fenvivan.ottplah.touch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.j_2;

import com.fenvivan.ottplah.utils.layoutManager.CenterGridLayoutManager;

/**
 * ItemTouchHelper callback that allows dragging only, with no swipe and no long-press or handle
 * start from the callback itself, and tracks whether a drag is in progress.
 */
public class ChannelDragHelper extends j_2.f_2 {

    private ItemMoveListener itemMoveListener;
    private boolean dragging;

    public boolean isDragging() {
        return dragging;
    }

    public ChannelDragHelper() {
    }

    public void setItemMoveListener(ItemMoveListener itemMoveListener) {
        this.itemMoveListener = itemMoveListener;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public boolean q() {
        return false;
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        final int swipe = 0;
        // grid layouts allow more drag directions than lists
        final int drag = recyclerView.getLayoutManager() instanceof CenterGridLayoutManager ? 15 : 3;
        return j_2.f_2.t(drag, swipe);
    }

    @Override
    public boolean y(RecyclerView recycler, RecyclerView.c0 source, RecyclerView.c0 target) {
        // Moves are accepted only between holders of the same view type, and only when a listener
        // is set.
        if (itemMoveListener != null && source.getItemViewType() == target.getItemViewType()) {
            itemMoveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
        return false;
    }

    @Override
    public void B(RecyclerView.c0 viewHolder, int direction) {
        // not implemented
    }

    @Override
    public void A(RecyclerView.c0 viewHolder, int actionState) {
        // Action state 0 is idle, so only non-idle states mark a drag start.
        if (actionState != 0 && viewHolder instanceof DragStateHolder) {
            ((DragStateHolder) viewHolder).onDragStarted();
            dragging = true;
        }
        super.A(viewHolder, actionState);
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        // The superclass clears the view first, then the holder is told the drag ended.
        super.c(recyclerView, viewHolder);

        if (viewHolder instanceof DragStateHolder) {
            ((DragStateHolder) viewHolder).onDragEnded();
            dragging = false;
        }
    }

}
