/*
 * ChannelDragHelper calls onItemSelected when a drag picks the holder up, and onItemClear when it
 * ends.
 */
package com.fenvivan.ottplah.touch;

public interface DragStateHolder {

    void onItemSelected();

    void onItemClear();

}
