/*
 * Checks under Robolectric that a customer assistance drives the device cameras through
 * InputManager: two cameras are registered with the shadow CameraManager, the assistance activity
 * is launched for a video call, and the test waits for the front camera to stream, switches to the
 * back one and counts frames reaching the activity's video capturer. It ends by checking that no
 * camera exists at the USB index and that AR tracking gives null.
 */
package com.dorvano.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import com.dorvano.client.dependencies.webrtc.activities.CustomerAssistanceActivity;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * X13: in an assistance, InputManager drives the device's cameras through the Camera2 backend (front first,
 * then switched to the back one); no USB camera is there and AR tracking cannot start; camera frames
 * reach the assistance's video capturer.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraBackendsTest {
    @Test
    public void camera2BackendSwitchesCamerasAndFeedsTheCapturer() {
        Backend.start();
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the activity finds camera and audio permissions
        // already held.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
        CameraManager cameras = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // Back camera at id 0, front at id 1; the test expects the front one to be chosen first.
        addCamera(cameras, "0", CameraMetadata.LENS_FACING_BACK);
        addCamera(cameras, "1", CameraMetadata.LENS_FACING_FRONT);

        AssistanceConfiguration configuration = new AssistanceConfiguration();
        configuration.iceServers = new ArrayList<>();
        configuration.uniqueID = "assistance-1";
        Intent intent = new Intent(application, CustomerAssistanceActivity.class)
                .putExtra(CustomerAssistanceActivity.EXTRA_CONFIGURATION, configuration)
                .putExtra(CustomerAssistanceActivity.EXTRA_OPERATOR, "erin@acme.example")
                .putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_WIDTH, 640)
                .putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_HEIGHT, 480)
                .putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_FPS, 15)
                .putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_CALL, true)
                .putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_CODEC, "VP8")
                .putExtra(CustomerAssistanceActivity.EXTRA_AUDIO_CODEC, "OPUS");
        CustomerAssistanceActivity activity = Robolectric.buildActivity(CustomerAssistanceActivity.class, intent).setup().get();

        // The camera must be both selected and streaming before the switch, or the switch could
        // act on a camera not yet open.
        Await.until("the front camera streaming", 5000,
                () -> InputManager.getActiveCamera() == InputManager.CAMERA_FRONT && InputManager.isStreamConfigured());
        assertEquals(2, InputManager.getCameraCount());
        // Only cameras registered here exist, so the index formed from BackendUsbUvc and
        // BACKEND_MAX_CAMS must not resolve.
        assertFalse(InputManager.cameraExists(InputManager.BackendUsbUvc * InputManager.BACKEND_MAX_CAMS));

        // One cycle takes the active camera from front to back.
        InputManager.cycleActiveCamera(null);
        Await.until("the back camera active", 5000, () -> InputManager.getActiveCamera() == InputManager.CAMERA_BACK);

        AtomicInteger frames = new AtomicInteger();
        VideoCapturerNative capturer = activity.rtcVideoCapturer();
        CapturerObserver source = capturer.uglyCapturerObserver();
        // Wraps the capturer's own observer, forwarding every call so the video source keeps
        // getting frames while each frame is counted.
        capturer.initialize(null, application, new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                source.onCapturerStarted(success);
            }

            @Override
            public void onCapturerStopped() {
                source.onCapturerStopped();
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
                frames.incrementAndGet();
                source.onFrameCaptured(frame);
            }
        });
        // More than two frames, so at least three, must arrive within 3 s.
        Await.until("frames in the capturer", 3000, () -> frames.get() > 2);

        // AR tracking yields null here, where ArCore reports the device as not capable.
        assertNull(InputManager.startARTracking(null));
    }

    private static void addCamera(CameraManager cameras, String id, int facing) {
        // Both cameras get a 1280x720 active array, a 90-degree sensor, 4x digital zoom and
        // YUV_420_888 outputs at 1280x720 and 640x480, the latter matching the 640x480 requested
        // in the intent; only the back camera has a flash.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(characteristics).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 720));
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
                .build());
        shadowOf(cameras).addCamera(id, characteristics);
    }
}
