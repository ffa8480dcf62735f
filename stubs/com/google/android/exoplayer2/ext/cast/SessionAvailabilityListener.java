/*
 * Stand-in for com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener (ExoPlayer
 * extension-cast 2.14.2), which no registry reachable here serves. Same two callbacks as the
 * library's interface.
 */
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
