/*
 * One-method callback that hands a RecyclerView holder to onKey.
 */
package com.fenvivan.ottplah.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface ChannelKeyListener {

    void onKey(RecyclerView.ViewHolder holder);

}
