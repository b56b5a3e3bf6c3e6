/*
 * Callbacks for camera open, release and error events, registered through
 * CameraManager.setListener.
 */
package com.evvivo.camera;

import com.evvivo.common.EvvivoError;

public interface CameraManagerListener {

    void onCameraOpen();

    void onCameraReleased();

    void onError( EvvivoError error);
}
