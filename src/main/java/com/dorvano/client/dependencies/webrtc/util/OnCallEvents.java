package com.dorvano.client.dependencies.webrtc.util;

/**
 * Call controls the assistance activities act on.
 */
public interface OnCallEvents {

    /**
     * Asks for a new capture format; a framerate of -1 or less keeps the current one.
     */
    void onCaptureFormatChange(int width, int height, int framerate);
}
