/*
 * Receives the from and to adapter positions of each move ChannelDragHelper accepts.
 */
package com.fenvivan.ottplah.touch;

public interface ItemMoveListener {

    boolean onItemMove(int fromPosition, int toPosition);

}
