// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.camera;

public final class CameraSettings {
    private CameraSettings() {}

    public enum CameraPosition { DEFAULT, BACK, FRONT }

    public enum CameraResolution { SD_640x480, HD_1280x720, FULL_HD_1920x1080, AUTO }

    public enum CameraFocusMode { ONCE, CONTINUOUS, OFF }

    public enum Camera2SupportLevel { LEGACY, LIMITED, FULL, LEVEL_3 }
}
