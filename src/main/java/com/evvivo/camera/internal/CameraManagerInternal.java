/*
 * Implements CameraManager by forwarding each call to a private native method along with the
 * handle stored at construction. Only the camera listener is also kept on the Java side:
 * setListener stores it and then passes it to native code, and getListener returns that stored
 * copy without a native call. The FOV listener, texture id, zoom, focus and exposure values are
 * passed through with no Java copy and no Java-side check of their range.
 */
package com.evvivo.camera.internal;

import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.camera.CameraSettings;

public final class CameraManagerInternal implements CameraManager {

	/**
	 * Fixed at construction and passed unchanged as the first argument of every native call; no
	 * Java code reads or changes it.
	 */
	private final long nativeHandle;
	/**
	 * Java copy of the last listener given to setListener; null until setListener is first called.
	 */
	private CameraManagerListener listener;

	/**
	 * Stores the handle as given, without checking its value.
	 */
	public CameraManagerInternal(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}

	/**
	 * Native bindings for every interface method except getListener; each takes the handle as its
	 * first argument.
	 */
	private native void nativeDisableCameraFlashLight(long nativeHandle);

	private native void nativeEnableCameraFlashLight(long nativeHandle);

	private native CameraSettings.CameraPosition nativeGetCameraPosition(long nativeHandle);

	private native float nativeGetCurrentZoomLevel(long nativeHandle);

	private native CameraSettings.CameraFocusMode nativeGetFocusMode(long nativeHandle);

	private native float nativeGetManualFocusDistance(long nativeHandle);

	private native float nativeGetMaxZoomLevel(long nativeHandle);

	private native float nativeGetRenderingCorrectedFov(long nativeHandle);

	private native boolean nativeIsCameraFlashLightEnabled(long nativeHandle);

	private native boolean nativeIsExposurePointOfInterestSupported(long nativeHandle);

	private native boolean nativeIsFocusPointOfInterestSupported(long nativeHandle);

	private native boolean nativeIsManualFocusAvailable(long nativeHandle);

	private native void nativeSetCameraPosition(long nativeHandle, CameraSettings.CameraPosition position);

	private native void nativeSetExposurePointOfInterest(long nativeHandle, float x, float y);

	private native void nativeSetFocusMode(long nativeHandle, CameraSettings.CameraFocusMode mode);

	private native void nativeSetFocusPointOfInterest(long nativeHandle, float x, float y);

	private native void nativeSetListener(long nativeHandle, CameraManagerListener listener);

	private native void nativeSetManualFocusDistance(long nativeHandle, float distance);

	private native void nativeSetRenderingCorrectedFovChangedListener(long nativeHandle, CameraManager.FovChangedListener listener);

	private native void nativeSetTextureId(long nativeHandle, int textureId);

	private native void nativeSetZoomLevel(long nativeHandle, float zoomLevel);

	@Override
	public void disableCameraFlashLight() {
		this.nativeDisableCameraFlashLight(nativeHandle);
	}

	@Override
	public void enableCameraFlashLight() {
		this.nativeEnableCameraFlashLight(nativeHandle);
	}

	/**
	 * This getter and the others below query native code on each call, so nothing is cached in
	 * Java and each result reflects native state at that moment.
	 */
	@Override
	public CameraSettings.CameraPosition getCameraPosition() {
		return this.nativeGetCameraPosition(nativeHandle);
	}

	@Override
	public float getCurrentZoomLevel() {
		return this.nativeGetCurrentZoomLevel(nativeHandle);
	}

	@Override
	public CameraSettings.CameraFocusMode getFocusMode() {
		return this.nativeGetFocusMode(nativeHandle);
	}

	@Override
	public CameraManagerListener getListener() {
		// Unlike the other getters, this reads the Java field rather than native state.
		return this.listener;
	}

	@Override
	public float getManualFocusDistance() {
		return this.nativeGetManualFocusDistance(nativeHandle);
	}

	@Override
	public float getMaxZoomLevel() {
		return this.nativeGetMaxZoomLevel(nativeHandle);
	}

	@Override
	public float getRenderingCorrectedFov() {
		return this.nativeGetRenderingCorrectedFov(nativeHandle);
	}

	@Override
	public boolean isCameraFlashLightEnabled() {
		return this.nativeIsCameraFlashLightEnabled(nativeHandle);
	}

	@Override
	public boolean isExposurePointOfInterestSupported() {
		return this.nativeIsExposurePointOfInterestSupported(nativeHandle);
	}

	@Override
	public boolean isFocusPointOfInterestSupported() {
		return this.nativeIsFocusPointOfInterestSupported(nativeHandle);
	}

	@Override
	public boolean isManualFocusAvailable() {
		return this.nativeIsManualFocusAvailable(nativeHandle);
	}

	@Override
	public void setCameraPosition( CameraSettings.CameraPosition value) {
		this.nativeSetCameraPosition(nativeHandle, value);
	}

	@Override
	public void setExposurePointOfInterest(float x, float y) {
		// The coordinates go to native code unchanged; isExposurePointOfInterestSupported can be
		// checked first.
		this.nativeSetExposurePointOfInterest(nativeHandle, x, y);
	}

	@Override
	public void setFocusMode( CameraSettings.CameraFocusMode value) {
		this.nativeSetFocusMode(nativeHandle, value);
	}

	@Override
	public void setFocusPointOfInterest(float x, float y) {
		// Passed through unchanged, like the exposure point; isFocusPointOfInterestSupported can
		// be checked first.
		this.nativeSetFocusPointOfInterest(nativeHandle, x, y);
	}

	@Override
	public void setListener(CameraManagerListener value) {
		// The field is set before the native call, so getListener already returns the new value
		// even if the native call then throws.
		this.listener = value;
		this.nativeSetListener(nativeHandle, value);
	}

	@Override
	public void setManualFocusDistance(float distance) {
		this.nativeSetManualFocusDistance(nativeHandle, distance);
	}

	@Override
	public void setRenderingCorrectedFovChangedListener(CameraManager.FovChangedListener listener) {
		// No Java reference is kept here, so unlike setListener this value cannot be read back.
		this.nativeSetRenderingCorrectedFovChangedListener(nativeHandle, listener);
	}

	@Override
	public void setTextureId(int textureId) {
		this.nativeSetTextureId(nativeHandle, textureId);
	}

	@Override
	public void setZoomLevel(float zoomLevel) {
		// The value is not clamped in Java; callers needing a bound can compare it with
		// getMaxZoomLevel first.
		this.nativeSetZoomLevel(nativeHandle, zoomLevel);
	}
}
