/*
 * Builds three fixed bandwidth profiles as JSON objects once, when the class is loaded, and hands
 * them out by index. Each profile holds a level name, overall min and max, separate min and max
 * for the "pcscreen" and "videoEnabled" answers, start, video and audio bit rates, a frame size,
 * and googCpuOveruseDetection set to false. The BW_PARAMETERS_* values are the array slots, and
 * lowParameters, mediumParameters and highParameters are shorthands for getParameters with those
 * slots.
 */
package com.dorvano.client.dependencies.webrtc;

import com.dorvano.logs.Logger;
import com.dorvano.utilities.Smartglasses;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BandwidthParameters {
	
	/**
	 * Sized 3 to match slots 0 to 2 of the BW_PARAMETERS_* values; the static block fills every
	 * slot.
	 */
	private static JSONObject[] parameters = new JSONObject[3];
	
	public static int BW_PARAMETERS_LOW_BW 		= 0;
	public static int BW_PARAMETERS_MEDIUM_BW 	= 1;
	public static int BW_PARAMETERS_HIGH_BW 	= 2;
	
	/**
	 * Use initializer block to configure the parameters once, then return them via static methods.
	 */
	static {
		// Runs once at class load, so Smartglasses.IS_SUPPORT_ACTIVE is read only then; a later
		// change does not alter the stored profiles.
		parameters[BW_PARAMETERS_LOW_BW] = createLowParameters();
		parameters[BW_PARAMETERS_MEDIUM_BW] = createMediumParameters();
		parameters[BW_PARAMETERS_HIGH_BW] = createHighParameters();
	}
	
	private static JSONObject createLowParameters() {
		JSONObject result = new JSONObject();
		// On JSONException the error is logged and the object is still returned, holding only the
		// keys put before the failure.
		try {
			result.put("level", "low");
			result.put("min", 20);
			result.put("max", 40);
			
			JSONObject pcscreenMinMax = new JSONObject();
			pcscreenMinMax.put("min", 20);
			pcscreenMinMax.put("max", 40);
			
			JSONObject videoEnabledMinMax = new JSONObject();
			videoEnabledMinMax.put("min", 20);
			videoEnabledMinMax.put("max", 40);
			
			JSONObject answers = new JSONObject();
			answers.put("pcscreen", pcscreenMinMax);
			answers.put("videoEnabled", videoEnabledMinMax);
			
			result.put("answer", answers);
			
			result.put("startBitRate", 30);
			result.put("videoBitRate", 30);
			result.put("audioBitRate", 16);
			
			result.put("width", 320);
			result.put("height", 240);
			
			result.put("googCpuOveruseDetection", false);
		} catch (JSONException e) {
			Logger.logError(BandwidthParameters.class, "Failed to create low bandwidth parameters.", e);
		}
		return result;
	}
	
	private static JSONObject createMediumParameters() {
		JSONObject result = new JSONObject();
		try {
			result.put("level", "medium");
			result.put("min", 120);
			result.put("max", 600);
			
			JSONObject pcscreenMinMax = new JSONObject();
			pcscreenMinMax.put("min", 20);
			pcscreenMinMax.put("max", 200);
			
			JSONObject videoEnabledMinMax = new JSONObject();
			videoEnabledMinMax.put("min", 20);
			// The videoEnabled max depends on smartglasses support: 600 when it is active,
			// otherwise 250.
			videoEnabledMinMax.put("max", Smartglasses.IS_SUPPORT_ACTIVE ? 600 : 250);
			
			JSONObject answers = new JSONObject();
			answers.put("pcscreen", pcscreenMinMax);
			answers.put("videoEnabled", videoEnabledMinMax);
			
			result.put("answer", answers);
			
			result.put("startBitRate", 300);
			result.put("videoBitRate", 300);
			result.put("audioBitRate", 60);
			
			result.put("width", 640);
			result.put("height", 480);
			
			result.put("googCpuOveruseDetection", false);
		} catch (JSONException e) {
			Logger.logError(BandwidthParameters.class, "Failed to create medium bandwidth parameters.", e);
		}
		return result;
	}
	
	private static JSONObject createHighParameters() {
		JSONObject result = new JSONObject();
		try {
			result.put("level", "high");
			result.put("min", 300);
			result.put("max", 1500);
			
			JSONObject pcscreenMinMax = new JSONObject();
			pcscreenMinMax.put("min", 20);
			pcscreenMinMax.put("max", 300);
			
			JSONObject videoEnabledMinMax = new JSONObject();
			videoEnabledMinMax.put("min", 20);
			// Same switch as the medium profile: 1500 with smartglasses support active, otherwise
			// 600.
			videoEnabledMinMax.put("max", Smartglasses.IS_SUPPORT_ACTIVE ? 1500 : 600);
			
			JSONObject answers = new JSONObject();
			answers.put("pcscreen", pcscreenMinMax);
			answers.put("videoEnabled", videoEnabledMinMax);
			
			result.put("answer", answers);
			
			result.put("startBitRate", 800);
			result.put("videoBitRate", 800);
			result.put("audioBitRate", 60);
			
			result.put("width", 1280);
			result.put("height", 720);
			
			result.put("googCpuOveruseDetection", false);
		} catch (JSONException e) {
			Logger.logError(BandwidthParameters.class, "Failed to create high bandwidth parameters.", e);
		}
		return result;
	}
	
	/**
	 * - Returns a pre-configured set of bandwidth constraints for the given level.
	 * - Possible values for the level key are the BW_PARAMETERS_* constants.
	 * @param levelKey A bandwidth reference point.
	 */
	synchronized public static JSONObject getParameters(
			int levelKey) {
		
		// Returns the stored object itself, not a copy, so any change a caller makes is seen by
		// every later caller. A levelKey outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return parameters[levelKey];
	}
	
	public static JSONObject lowParameters() {
		return getParameters(BW_PARAMETERS_LOW_BW);
	}
	
	public static JSONObject mediumParameters() {
		return getParameters(BW_PARAMETERS_MEDIUM_BW);
	}
	
	public static JSONObject highParameters() {
		return getParameters(BW_PARAMETERS_HIGH_BW);
	}
	
}
