/*
 * Base for backend trackers. It holds the ARListener given at construction for reporting tracking
 * events, and it declares start, stop and status calls plus a screen-point-to-3D query whose
 * answer arrives later through PointImmersionListener.
 */
package com.dorvano.video.backend;

import com.dorvano.video.ARListener;

/**
 * Interface to an abstracted AR tracker
 */
public abstract class InputBackendTracker {
  protected final ARListener listener;

  protected InputBackendTracker(ARListener c){
    listener = c;
  }

  @FunctionalInterface
  public interface PointImmersionListener {
    /**
     * Called after immersePoint() when the point has been immersed
     *
     * @param pos 3D space coordinates or NULL when not visible/tracked
     */
    void onPoint3D(float[] pos);
  }

  public abstract void startTracking();

  public abstract void stopTracking();

  public abstract boolean isStarted();

  public abstract void immersePoint(float screenX, float screenY, PointImmersionListener listener);
}
