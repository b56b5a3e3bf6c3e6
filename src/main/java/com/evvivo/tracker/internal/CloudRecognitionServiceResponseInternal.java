/*
 * Wraps a native recognition response behind the CloudRecognitionServiceResponse interface and
 * reads each value from native code through the stored handle at call time. Every public getter
 * first checks isNativeValid and throws IllegalStateException when it is false, so callers must
 * read what they need while the flag is still true. getMetadata builds on getMetadataString by
 * parsing its JSON text through parseMetadata. getTargetInformations builds on
 * getTargetInformationsObject by flattening the native TargetInformations into two string entries.
 */
package com.evvivo.tracker.internal;

import android.util.Log;

import com.evvivo.tracker.CloudRecognitionServiceResponse;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the response from the Cloud Recognition Service.
 * <p>
 * Note: CloudRecognitionServiceResponse is only valid within the scope of CloudRecognitionServiceListener.onResponse.
 * Any calls to this class outside of that scope will throw an IllegalStateException.
 */
final class CloudRecognitionServiceResponseInternal implements CloudRecognitionServiceResponse {

    // Native pointer to the response; valid only within the scope of the onResponse callback.
    private final long nativeHandle;

    // Set to false once the scope of the onResponse callback is left and the native handle is no longer valid.
    private boolean isNativeValid = true;

    /**
     * Stores the handle without checking it, so every later read relies on the handle staying
     * usable while isNativeValid is true.
     */
    private CloudRecognitionServiceResponseInternal(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public HashMap<String, String> getMetadata() {

        if (!isNativeValid) {
            throw new IllegalStateException("CloudRecognitionServiceResponse.getMetadata() is not available outside of the scope of CloudRecognitionServiceListener.onResponse.");
        }

        // This empty map is the fallback result: when the JSON text cannot be parsed, the method
        // returns it instead of throwing.
        final HashMap<String, String> metadata = new HashMap<>();
        try {
            final JSONObject jsonobject = new JSONObject(getMetadataString());
            return parseMetadata(jsonobject);
        }
        catch (final JSONException ex) {
            // Parse failures are only logged under the evvivo tag, so the caller gets an empty map
            // and cannot tell it apart from metadata that has no keys.
            Log.e("evvivo", "Error parsing CloudRecognitionService response: " + ex.getMessage());
        }

        return metadata;
    }

    @Override
    public String getMetadataString() {

        if (!isNativeValid) {
            throw new IllegalStateException("CloudRecognitionServiceResponse.getMetadataString() is not available outside of the scope of CloudRecognitionServiceListener.onResponse.");
        }

        return nativeGetMetadata(nativeHandle);
    }

    @Override
    public HashMap<String, String> getTargetInformations() {

        if (!isNativeValid) {
            throw new IllegalStateException("CloudRecognitionServiceResponse.getTargetInformations() is not available outside of the scope of CloudRecognitionServiceListener.onResponse.");
        }

        final HashMap<String, String> targetInformations = new HashMap<>();
        // Each of these two lines calls getTargetInformationsObject again, so the native object is
        // fetched twice. For a target named poster with rating 3, the result is {name=poster,
        // rating=3}, where String.valueOf turns the rating into the string 3.
        targetInformations.put("name", getTargetInformationsObject().getName());
        targetInformations.put("rating", String.valueOf(getTargetInformationsObject().getRating()));
        return targetInformations;
    }

    @Override
    public TargetInformations getTargetInformationsObject() {

        if (!isNativeValid) {
            throw new IllegalStateException("CloudRecognitionServiceResponse.getTargetInformationsObject() is not available outside of the scope of CloudRecognitionServiceListener.onResponse.");
        }

        return nativeGetTargetInformations(nativeHandle);
    }

    @Override
    public boolean isRecognized() {

        if (!isNativeValid) {
            throw new IllegalStateException("CloudRecognitionServiceResponse.isRecognized() is not available outside of the scope of CloudRecognitionServiceListener.onResponse.");
        }

        return nativeIsRecognized(nativeHandle);
    }

    /**
     * Parse the JSON response into a HashMap.
     */
    private HashMap<String, String> parseMetadata(final JSONObject object) throws JSONException {
        final HashMap<String, String> map = new HashMap<>();
        // Visits only the top-level keys of the object. For {"a":"x","b":"y"}, the map holds a=x
        // and b=y.
        final Iterator<?> keys = object.keys();

        while (keys.hasNext()) {
            // The cast relies on JSONObject.keys yielding String keys, which org.json guarantees.
            final String key = (String) keys.next();
            final String value = object.getString(key);
            map.put(key, value);
        }

        return map;
    }

    private native boolean nativeIsRecognized(final long nativeHandle);

    private native String nativeGetMetadata(final long nativeHandle);

    private native TargetInformations nativeGetTargetInformations(final long nativeHandle);

    /**
     * Reads the name and rating of a target from native code on each call through its own handle.
     * Unlike the outer class, it makes no validity check before the native call.
     */
    private static final class TargetInformationsInternal implements TargetInformations {

        private final long nativeHandle;

        private TargetInformationsInternal(final long nativeHandle) {
            this.nativeHandle = nativeHandle;
        }

        @Override
        public String getName() {
            return nativeGetName(nativeHandle);
        }

        @Override
        public int getRating() {
            return nativeGetRating(nativeHandle);
        }

        private native String nativeGetName(final long nativeHandle);

        private native int nativeGetRating(final long nativeHandle);
    }
}
