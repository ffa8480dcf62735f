package com.fenvivan.ottplah.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by hosts that start a drag when a row asks for one.
 */
public interface StartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
