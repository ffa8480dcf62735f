/*
 * Keeps a static state shared by every instance: -1 until an observed lifecycle starts, 1 after
 * ON_START and 0 after ON_STOP. getState reads it; the callbacks run only once an instance is
 * added to a Lifecycle.
 */
package com.fenvivan.ottplah.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class LifecycleObserverHelper implements LifecycleObserver {
    private static int state = -1;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private final void moveToForeground(){
        state = 1;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private final void moveToBackground(){
        state = 0;
    }

    public static final int getState() {
        return state;
    }
}
