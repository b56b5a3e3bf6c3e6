package com.evvivo;

import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Startup settings for the native API, adding the rendering APIs, the camera startup flag and the
 * texture id to the shared startup configuration.
 */
public class NativeStartupConfiguration extends StartupConfiguration {

	public static final String ORIGIN_DEFAULT = "NATIVE_API";
	public static final String ORIGIN_UNITY = "UNITY";

	/**
	 * Starts empty; setRenderingAPI replaces the whole list rather than adding to it.
	 */
	private List<RenderSettings.RenderingAPI> renderingAPIs = new ArrayList<>();
	/**
	 * Defaults to true, so the camera is ensured on startup unless a caller turns it off.
	 */
	private boolean cameraRunningOnStartupEnsured = true;
	private int textureId = 0;

	@Override
	public String getDefaultOrigin() {
		return ORIGIN_DEFAULT;
	}

	/**
	 * Returns the rendering API Evvivo uses for rendering.
	 * @return rendering API
	 */
	public List<RenderSettings.RenderingAPI> getRenderingAPI() {
		// Returns the stored list itself, so a caller's changes reach this configuration; after
		// setRenderingAPI it is fixed-size and add or remove throw.
		return renderingAPIs;
	}

	/**
	 * @return currently set texture name
	 */
	public int getTextureId() {
		return textureId;
	}

	/**
	 * @return true if the camera will be ensured to run on start of Evvivo.
	 */
	public boolean isCameraRunningOnStartupEnsured() {
		return cameraRunningOnStartupEnsured;
	}

	@Override
	public boolean isValidOrigin() {

		// Only these two origins pass; any other string, including a different case of the same
		// word, fails.
		List<String> supportedOrigins = new ArrayList<>();
		supportedOrigins.add(ORIGIN_UNITY);
		supportedOrigins.add(ORIGIN_DEFAULT);

		// A null origin is rejected here rather than passed to contains.
		return (origin != null && supportedOrigins.contains(origin));
	}

	/**
	 * Ensures that the camera will be started on start of Evvivo.
	 *
	 * @param ensureRunningCameraOnStartup indicate that the camera has to be started or not.
	 */
	public void setEnsureRunningCameraOnStartup(boolean ensureRunningCameraOnStartup) {
		this.cameraRunningOnStartupEnsured = ensureRunningCameraOnStartup;
	}

	/**
	 * Sets the rendering API for Evvivo to be used during rendering.
	 * @param renderingAPIs the rendering API
	 */
	public void setRenderingAPI(RenderSettings.RenderingAPI... renderingAPIs) {
		// Guards only a null array; an empty call, or one holding null entries, is accepted as is.
		if(renderingAPIs == null){
			throw new IllegalArgumentException("RenderingAPI can not be null");
		}
		// Arrays.asList wraps the varargs array, so a caller who passed an array and later changes
		// it changes this list too.
		this.renderingAPIs = Arrays.asList(renderingAPIs);
	}

	/**
	 * Sets the texture name.
	 *
	 * @param textureId texture name to be used.
	 */
    public void setTextureId(int textureId) {
		this.textureId = textureId;
	}
}
