package com.fenvivan.ottplah;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Gestures that start above this y coordinate are consumed without a direction callback.
     */
    private float minY;

    /**
     * Default constructor for SwipeGestureListener.
     */
    public SwipeGestureListener() {
        super();
    }

    /**
     * Constructor for SwipeGestureListener that initializes with a specified minimum Y value.
     *
     * @param minY gestures starting above this y coordinate are ignored.
     */
    public SwipeGestureListener(float minY) {
        super();
        this.minY = minY;
    }

    // Enum representing swipe directions
    public enum SwipeDirection {
        up,
        down,
        left,
        right;


        // Determines the swipe direction based on the angle provided.
        public static SwipeDirection fromAngle(double angle) {
            // Ranges are half-open, so a boundary angle falls into the higher sector. For example,
            // exactly 45 is up and exactly 135 is left.
            if (isAngleInRange(angle, 45, 135)) {
                return up;
            } else if (isAngleInRange(angle, 0, 45) || isAngleInRange(angle, 315, 360)) {
                return right;
            } else if (isAngleInRange(angle, 225, 315)) {
                return down;
            } else {
                return left;
            }
        }

        // Checks if an angle falls within a specified range.
        private static boolean isAngleInRange(double angle, float begin, float end) {
            return angle >= begin && angle < end;
        }
    }

    // Angle of the movement in degrees, counterclockwise from the positive x axis, in [0, 360)
    public double calculateAngle(float x1, float y1, float x2, float y2) {
        // Screen y grows downward, so y1 - y2 flips it. atan2 returns a value in (-pi, pi], and
        // adding pi, then 180, then taking modulo 360 gives [0, 360). A move to the right gives
        // atan2(0, d) = 0, so (180 + 180) % 360 = 0. A move straight up gives 90.
        return ((Math.atan2(y1 - y2, x2 - x1) + Math.PI) * 180.0 / Math.PI + 180.0) % 360.0;
    }

    // Determines the swipe direction based on the start and end points.
    public SwipeDirection getSwipeDirection(float x1, float y1, float x2, float y2) {
        double angle = calculateAngle(x1, y1, x2, y2);
        return SwipeDirection.fromAngle(angle);
    }

    // Callback method for scrolling events.
    public boolean onScrollDirection(SwipeDirection direction) {
        return false;
    }

    // Callback method for fling events.
    public boolean onFlingDirection(SwipeDirection direction) {
        throw null;
    }

    // Handles fling gestures and determines swipe direction.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Either event can be null. Such gestures are left unhandled.
        if (e1 == null || e2 == null) {
            return false;
        }

        float x1 = e1.getX();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float y2 = e2.getY();

        // Gestures that begin above minY are consumed without reporting a direction. With the
        // default minY of 0, only a negative start y is excluded.
        if (minY > y1) {
            return true;
        }

        SwipeDirection direction = getSwipeDirection(x1, y1, x2, y2);

        return onFlingDirection(direction);
    }

    // Handles scroll gestures and determines swipe direction.
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null) {
            return false;
        }

        float x1 = e1.getX();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float y2 = e2.getY();

        // Gestures that begin above minY are consumed without reporting a direction.
        if (minY > y1) {
            return true;
        }

        SwipeDirection direction = getSwipeDirection(x1, y1, x2, y2);

        return onScrollDirection(direction);
    }
}
