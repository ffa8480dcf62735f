/*
 * Drives drag-to-reorder for a RecyclerView through ItemTouchHelper. Long-press dragging and
 * swiping are off, so a drag starts only through an explicit ItemTouchHelper.startDrag call. Each
 * move between rows of the same view type goes to the ItemMoveListener set through setAdapter.
 * Holders that implement DragStateHolder are told when a drag picks them up and when it ends, and
 * isDragging reports that span.
 */
package com.fenvivan.ottplah.touch;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.fenvivan.ottplah.utils.layoutManager.CenterGridLayoutManager;

public class ChannelDragHelper extends ItemTouchHelper.Callback {

    /**
     * Null until setAdapter runs; onMove refuses every move while it is null.
     */
    private ItemMoveListener itemMoveListener;
    private boolean dragging;

    public boolean isDragging() {
        return dragging;
    }

    public ChannelDragHelper() {
    }

    public void setAdapter(ItemMoveListener itemMoveListener) {
        this.itemMoveListener = itemMoveListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int swipe = 0;
        // grid layouts allow more drag directions than lists
        final int drag = recyclerView.getLayoutManager() instanceof CenterGridLayoutManager ? 15 : 3;
        return ItemTouchHelper.Callback.makeMovementFlags(drag, swipe);
    }

    @Override
    public boolean onMove(RecyclerView recycler, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        if (itemMoveListener != null && source.getItemViewType() == target.getItemViewType()) {
            // Returns true whatever the listener returns, which tells ItemTouchHelper the move
            // took place.
            itemMoveListener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // not implemented
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only non-idle action states mark a drag start.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof DragStateHolder) {
            ((DragStateHolder) viewHolder).onItemSelected();
            dragging = true;
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof DragStateHolder) {
            ((DragStateHolder) viewHolder).onItemClear();
            // The flag is reset only for DragStateHolder rows, the same rows for which
            // onSelectedChanged set it.
            dragging = false;
        }
    }

}
