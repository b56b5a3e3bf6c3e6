/*
 * Registers two cameras, under ids 0 and 1, with the shadow of the application's CameraManager.
 * Each is built from fresh characteristics filled in through their shadow.
 */
package com.dorvano.testing;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** The test device's cameras: a back one with a torch and a front one, as a phone has. */
public final class Cameras {
    private Cameras() {
    }

    public static void install() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Camera 0 faces back and reports a flash; camera 1 faces front and has none.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
    }

    /**
     * Every camera gets the same sensor orientation of 90, the backward-compatible capability and
     * a maximum digital zoom of 4; only facing and flash differ.
     */
    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        return characteristics;
    }
}
