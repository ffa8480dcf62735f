/*
 * Seek bar that swaps its measured width and height and shifts each touch by the gap between the
 * touch-down point and the thumb centre, so a drag keeps that gap instead of jumping the thumb to
 * the finger.
 */
package com.fenvivan.ottplah.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public final class ThumbCentricSeekBar extends AppCompatSeekBar {
    private Float thumbOffsetX;
    private Float thumbOffsetY;

    public ThumbCentricSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width and height are swapped, so 400x40 becomes 40x400.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Offsets are taken once per gesture at ACTION_DOWN and reused for later events until
            // ACTION_UP clears them.
            thumbOffsetX = getThumb().getBounds().centerX() - event.getX() + getThumbOffset();
            thumbOffsetY = getThumb().getBounds().centerY() - event.getY() + getThumbOffset();
        }

        // At ACTION_DOWN this places the event at the thumb centre plus getThumbOffset.
        event.offsetLocation(thumbOffsetX, thumbOffsetY);
        if (event.getAction() == MotionEvent.ACTION_UP) {

            thumbOffsetX = null;
            thumbOffsetY = null;
        }
        return super.onTouchEvent(event);

    }
}
