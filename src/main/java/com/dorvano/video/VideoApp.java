/*
 * Contract the hosting app implements to run the outgoing video source. The static helpers look up
 * the current app through InputManager.activity and do nothing when none is registered.
 */
package com.dorvano.video;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

public interface VideoApp
{
	static void onCameraOrientationChanged(final int rotation)
		{
		// do nothing
		}

	static void onCameraPositionChanged(final int lensFacing)
		{
		final VideoApp app = InputManager.activity.get();
		if (app == null) return;

		final VideoCapturerNative videoCapturer = app.rtcVideoCapturer();
		if(videoCapturer != null)
			{
			// A back lens reports rotation 90 to the capturer and any other facing reports 0;
			// after that the source is started and its size refreshed.
			videoCapturer.onCameraOrientationChanged((lensFacing == CameraCharacteristics.LENS_FACING_BACK) ?
				90 : 0);
			}

		startVideoSource();
		}

	static void stopVideoSource()
		{
		final VideoApp app = InputManager.activity.get();
		if(app != null)
			{
			app.rtcStopVideoSource();
			}
		}

	static void startVideoSource()
		{
		final VideoApp app = InputManager.activity.get();
		if(app == null)
			{
			return;
			}
		app.rtcStartVideoSource();
		app.rtcUpdateVideoSize();
		}

	static void notifyVideoSizeChange()
		{
		final VideoApp app = InputManager.activity.get();
		if(app == null)
			{
			return;
			}
		app.rtcUpdateVideoSize();
		}

	boolean isARCoreEnabled();

	default void onResolutionListChanged(final Size[] sizes)
		{
		// do nothing
		}

	/**
	 * Zero from either preference means no preferred size; InputBackend also returns 0 when the
	 * app cannot be reached.
	 */
	default int preferredStreamFrameWidth()
		{
		return 0;
		}

	default int preferredStreamFrameHeight()
		{
		return 0;
		}

	void rtcStartVideoSource();
	void rtcStopVideoSource();
	void rtcUpdateVideoSize();
	VideoCapturerNative rtcVideoCapturer();
	String evvivoKey();
}
