/*
 * Callbacks through which a tracker reports its lifecycle, per-frame camera and pose matrices with
 * scale factors, and failures.
 */
package com.dorvano.video;

public interface ARListener
{
	void onTrackingInitalized(boolean isInitialized);
	void onTrackingStarted();
	void onTrackingStopped();
	void onTrackingDestroyed();
	void onTracked(float[] cameraMatrix, float[] matrix, float scaleX, float scaleY);
	void onTrackingFailed(String error);
}
