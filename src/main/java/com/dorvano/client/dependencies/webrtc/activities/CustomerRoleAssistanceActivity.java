/*
 * Runs the customer side of a WebRTC assistance call on top of AssistanceActivity. It drives the
 * local camera through the static InputManager and answers remote commands from the protocol
 * handler: torch, freeze, camera switch, barcode scanning, location, toasts, exposure and video
 * parameters. Drawings from the remote side or the BoardView become native trackables built from
 * cached 3D models, and an ARListener relays tracking matrices and calibration state back. Setup
 * runs through readIntentExtras and connectRTCClient, meeting changes close and rebuild the RTC
 * client, and disconnect tears down and finishes with a result intent. Camera and mute state
 * persist through the "camera" shared preferences written in onPause.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dorvano.assistance.Feature;
import com.dorvano.assistance.MeetingHandler;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.assistance.drawings.shapes.model.Models;
import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.dependencies.webrtc.AssistanceCapabilities;
import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler;
import com.dorvano.client.dependencies.webrtc.BandwidthParameters;
import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.fragments.CustomerAssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.util.LooperExecutor;
import com.dorvano.client.dependencies.webrtc.util.OnCallEvents;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.utilities.ActyRTCClient;
import com.dorvano.client.utilities.BarcodeScanner;
import com.dorvano.core.managers.CoreManager;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Customer;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.logs.NativeLogger;
import com.dorvano.network.http.HTTPFrontEndController;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.video.ARListener;
import com.dorvano.video.InputManager;
import com.dorvano.video.backend.InputBackendTracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.vision.common.InputImage;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

@SuppressWarnings("unused")
public abstract class CustomerRoleAssistanceActivity<CM extends CoreManager<?, ?, ?, ?>> extends AssistanceActivity<CM> implements InputManager.CameraChangeListener, OnCallEvents {

    /**
     * Static, so it is shared by all instances once first resolved from resources. While
     * getResources() returns null it stays null and is looked up again on the next call.
     */
    private static Integer _defaultLocalShapeColor;
    private static Integer _defaultRemoteShapeColor;

    /**
     * Camera index used at startup unless readIntentExtras replaces it. With smartglasses support
     * it becomes the last camera, with the useBackCamera extra it becomes 0, and otherwise this
     * default of 1 stays.
     */
    private int _startupCamera = 1;
    /**
     * Set by the pause and background-error paths, then saved by onPause. readIntentExtras reads
     * it back, reuses the stored camera and mute state, and clears it again.
     */
    private boolean _restoreCameraOnNextStartup;
    private IristickObserver iristickObserver;
    /**
     * Tracker returned by startAR and cleared by stopAR. raycastPoint needs it present and
     * started.
     */
    private InputBackendTracker arTracker;

    /**
     * True while a barcode scan runs with the camera reported by Iristick.isCameraAvailable(). It
     * pins zoom to its top value in both updateCaptureZoomFactor and
     * getCaptureZoomFactorPercentage.
     */
    private boolean _isIristickBarcodeScanInProgress = false;
    /**
     * Non-null only while the ML Kit fallback scan runs. It is assigned and cleared on the main
     * handler, and clearing it ends the retry loop of scanCurrentFrameForBarcodes.
     */
    private BarcodeScanner barcodeScanner;

    /**
     * Local bandwidth mirrors the remote state while ICE is connected and is forced to
     * BANDWIDTH_CRITICAL once ICE drops. The early return keeps a repeated value from pushing the
     * bandwidth state again.
     */
    @Override
    protected void setICEConnected(boolean connected) {
        if (isICEConnected() == connected) {
            return;
        }
        super.setICEConnected(connected);
        setLocalBandwidthState(connected ? getRemoteBandwidthState() : AssistanceProtocolHandler.BandwidthState.BANDWIDTH_CRITICAL);
    }

    @Override
    protected float getVideoDAR() {
        return InputManager.getDAR();
    }

    @Override
    protected float getVideoSAR() {
        return InputManager.getSAR();
    }

    /**
     * Besides storing the state, it pushes the state's value to the HUD on the UI thread, so it
     * can be called from any thread.
     */
    @Override
    protected void setLocalBandwidthState(AssistanceProtocolHandler.BandwidthState state) {
        super.setLocalBandwidthState(state);

        runOnUiThread(() -> {
            AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setBandwidth(state.getValue());
            }
        });
    }

    /**
     * Same rule as setICEConnected. With ICE down, the local state stays BANDWIDTH_CRITICAL
     * whatever the remote reports; with ICE up, the remote state is copied as is.
     */
    @Override
    protected void setRemoteBandwidthState(AssistanceProtocolHandler.BandwidthState state) {
        super.setRemoteBandwidthState(state);
        setLocalBandwidthState(!isICEConnected() ? AssistanceProtocolHandler.BandwidthState.BANDWIDTH_CRITICAL : state);
    }

    /**
     * The drawing board is hidden while the remote video fills the docked slot, and shown for any
     * other docked view.
     */
    @Override
    protected void setDockedPreview(View dockedPreview) {
        super.setDockedPreview(dockedPreview);
        setBoardViewHidden(dockedPreview == getRemotePreview());
    }

    @Override
    protected CustomerAssistanceHUDFragment getHUDFragment() {
        return (CustomerAssistanceHUDFragment) super.getHUDFragment();
    }

    @Override
    protected void setRTCPeerConnectionClient(PeerConnectionClient rtcPeerConnectionClient) {
        super.setRTCPeerConnectionClient(rtcPeerConnectionClient);
    }

    /**
     * Checks the shared field, then checks again under the lock before resolving the color. A null
     * result means resources were not available yet, and nothing is cached then.
     */
    @Override
    protected Integer getDefaultLocalShapeColor() {
        Integer color = _defaultLocalShapeColor;
        if (color == null) {
            synchronized (this) {
                color = _defaultLocalShapeColor;
                if (color == null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        color = ResourcesCompat.getColor(resources, R.color.ActyGreen, null);
                        _defaultLocalShapeColor = color;
                    }
                }
            }
        }
        return color;
    }

    /**
     * Same lazy caching as getDefaultLocalShapeColor, for the remote shape color.
     */
    @Override
    protected Integer getDefaultRemoteShapeColor() {
        Integer color = _defaultRemoteShapeColor;
        if (color == null) {
            synchronized (this) {
                color = _defaultRemoteShapeColor;
                if (color == null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        color = ResourcesCompat.getColor(resources, R.color.ActyRed, null);
                        _defaultRemoteShapeColor = color;
                    }
                }
            }
        }
        return color;
    }

    /**
     * Fallback scan loop. It grabs one camera frame, gives it to the ML Kit scanner as a YV12
     * image with rotation 0, and reschedules itself on the main handler after the scan completes
     * or fails. The loop ends once barcodeScanner is null or the activity has been collected,
     * because the retry goes through a weak reference. Each found code goes to onSuccessBlock,
     * which must tolerate repeated calls.
     */
    private void scanCurrentFrameForBarcodes(@NonNull Blocks.BlockWithObject<String> onSuccessBlock) {

        // Read once, so callbacks already under way keep using this scanner even if the field is
        // cleared mid-scan. The next retry then sees the cleared field and stops.
        BarcodeScanner barcodeScanner = this.barcodeScanner;
        if (barcodeScanner == null) {
            return;
        }

        WeakReference<CustomerRoleAssistanceActivity<?>> weakSelf = new WeakReference<>(this);
        Blocks.Block retryBlock = () -> Utilities.ifLet(weakSelf.get(), (self) -> Handlers.postOnMainHandler(() -> self.scanCurrentFrameForBarcodes(onSuccessBlock)));
        String logTag = getLogTag();
        try {
            InputManager.setOneShotFrameCallback(((frameWidth, frameHeight, imageBuffer) -> {

                barcodeScanner.scanImage(InputImage.fromByteBuffer(imageBuffer, frameWidth, frameHeight, 0, ImageFormat.YV12), new BarcodeScanner.Delegate() {

                    @Override
                    public void onBarcodeFound(@NonNull String barcode) {
                        onSuccessBlock.execute(barcode);
                    }

                    @Override
                    public void onCompleted() {
                        retryBlock.execute();
                    }

                    @Override
                    public void onError(@NonNull Exception error) {
                        Logger.logError(logTag, "Barcode scanning failed.", error);
                        retryBlock.execute();
                    }
                });
            }));
        } catch (Throwable error) {
            // Failing to register the one-shot callback also retries, so the loop keeps polling
            // until stopped.
            Logger.logError(logTag, "InputManager failed to set one-shot frame callback.", error);
            retryBlock.execute();
        }
    }

    /**
     * Moves to a camera that is not the front one, waits for the switch, then starts either
     * InputManager's built-in scanner or the ML Kit fallback. The first barcode found is sent to
     * the remote side, and the BARCODE_SCANNING feature is then switched off.
     */
    @Override
    protected void startBarcodeScanner() {

        // Guards against duplicate results. The built-in callback and the retrying fallback loop
        // may both report codes, but getAndSet lets only the first one through.
        AtomicBoolean isOutManaged = new AtomicBoolean(false);
        WeakReference<CustomerRoleAssistanceActivity<?>> weakSelf = new WeakReference<>(this);
        Blocks.BlockWithObject<String> onSuccessBlock = (barcode) -> {

            if (isOutManaged.getAndSet(true)) {
                return;
            }

            Utilities.ifLet(weakSelf.get(), (self) -> {

                self.getProtocolHandler().sendBarcodeScanningResult(barcode);
                self.toggleFeature(Feature.BARCODE_SCANNING, false);
            });
        };

        // Example: with camera 2 active the scan stays on camera 2. With camera 1 active outside
        // the EPSON_BOIC400 device, or with no camera (-1), it moves to camera 0.
        int activeCamera = InputManager.getActiveCamera();
        // Scanning falls back to camera 0 when the front camera or no camera is active.
        int desiredCamera = (isFrontCamera(activeCamera) || activeCamera == -1) ? 0 : activeCamera;
        InputManager.setActiveCamera(desiredCamera, (cameraIndex, info) -> {

            Utilities.ifLet(weakSelf.get(), (self) -> {

                // onCameraChange is called here only when the index really moved. This way its
                // zoom update and camera-0 handling run for the new camera.
                if (activeCamera != cameraIndex) {
                    self.onCameraChange(cameraIndex, info);
                }

                InputManager.enableBarcodeOverlay(true);
                // With built-in support the scanner runs inside InputManager and null results are
                // skipped. Otherwise the ML Kit scanner is created on the main handler and the
                // frame loop starts there.
                if (InputManager.isBarcodeScannerSupported()) {
                    // The flag must be set before updateCaptureZoomFactor so that the zoom goes
                    // straight to 5 for the scan.
                    if (Iristick.isCameraAvailable()) {
                        _isIristickBarcodeScanInProgress = true;
                        updateCaptureZoomFactor();
                    }
                    InputManager.barcodeScannerStart(barcode -> {
                        if (barcode != null)
                            onSuccessBlock.execute(barcode);
                    });
                } else {
                    Handlers.runOnMainHandler(() -> {
                        self.barcodeScanner = BarcodeScanner.newScannerWithDefaultOptions();
                        self.scanCurrentFrameForBarcodes(onSuccessBlock);
                    });
                }
                self.runOnUiThread(self::updateVideoView);
            });
        });
    }

    /**
     * Undoes startBarcodeScanner. The flag is cleared before updateCaptureZoomFactor so zoom
     * returns to the user's percentage. In fallback mode, nulling the scanner on the main handler
     * stops the frame loop at its next retry.
     */
    @Override
    protected void stopBarcodeScanner() {
        if (_isIristickBarcodeScanInProgress) {
            _isIristickBarcodeScanInProgress = false;
            updateCaptureZoomFactor();
        }
        if (InputManager.isBarcodeScannerSupported()) {
            InputManager.barcodeScannerStop();
        } else {
            Handlers.runOnMainHandler(() -> barcodeScanner = null);
        }
        InputManager.enableBarcodeOverlay(false);
        runOnUiThread(this::updateVideoView);
    }

    /**
     * AR requires: no Iristick camera; if smartglasses support is on, glasses that are AR-ready; a
     * non-empty Evvivo licence key; and tracking support in the input layer. ARv1 and ARv2 use
     * the same check.
     */
    private boolean isLocalARSupported() {
        return !Iristick.isCameraAvailable() &&
                (!Smartglasses.IS_SUPPORT_ACTIVE || Smartglasses.IS_AR_READY) &&
                !Strings.isNullOrEmptyString(AppFlavor.get().getEvvivoLicenseKey()) &&
                InputManager.isARTrackingSupported();
    }

    @Override
    protected boolean isLocalARv1Supported() {
        return isLocalARSupported();
    }

    @Override
    protected boolean isLocalARv2Supported() {
        return isLocalARSupported();
    }

    /**
     * Without active smartglasses support this check passes. With it, the device's Smartglasses
     * flag decides. The torch and zoom checks below follow the same rule.
     */
    @Override
    protected boolean isLocalBarcodeScanningSupported() {
        return !Smartglasses.IS_SUPPORT_ACTIVE || Smartglasses.IS_BARCODE_SCANNING_SUPPORTED;
    }

    @Override
    protected boolean isLocalCameraPitchSupported() {
        return Iristick.isCameraPitchSupported();
    }

    /**
     * Switching is offered only with more than one camera and no Iristick camera, matching
     * switchCamera's refusal while that camera is present.
     */
    @Override
    protected boolean isLocalSwitchCameraCommandSupported() {
        return !Iristick.isCameraAvailable() && (InputManager.getCameraCount() > 1);
    }

    @Override
    protected boolean isLocalToggleCameraTorchCommandSupported() {
        return !Smartglasses.IS_SUPPORT_ACTIVE || Smartglasses.IS_TORCH_SUPPORTED;
    }

    @Override
    protected boolean isLocalZoomSupported() {
        return !Smartglasses.IS_SUPPORT_ACTIVE || Smartglasses.IS_ZOOM_SUPPORTED;
    }

    /**
     * Unknown (null) capabilities default differently per button. Freeze needs both sides to
     * report draw-shape support. Switch camera is shown unless explicitly unsupported. Take
     * picture stays hidden unless privacy is explicitly not denied. Torch needs explicit support.
     */
    @Override
    protected void synchronizeCapabilities() {
        super.synchronizeCapabilities();

        runOnUiThread(() -> {

            final CustomerAssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment == null) {
                return;
            }

            hudFragment.setDisableFreezeFeatureButtonHidden(
                    !(Utilities.replaceIfNull(this.capabilities.getLocalCapability(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED), false) &&
                            Utilities.replaceIfNull(this.capabilities.getRemoteCapability(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED), false))
            );

            hudFragment.setSwitchCameraButtonHidden(!Utilities.replaceIfNull(
                    this.capabilities.getLocalCapability(AssistanceCapabilities.Capability.SWITCH_CAMERA_COMMAND_SUPPORTED), true
            ));

            hudFragment.setTakePictureButtonHidden(Utilities.replaceIfNull(
                    this.capabilities.getLocalCapability(AssistanceCapabilities.Capability.PRIVACY_DENIED), true)
            );
            hudFragment.setTorchButtonHidden(!Utilities.replaceIfNull(
                    this.capabilities.getLocalCapability(AssistanceCapabilities.Capability.TOGGLE_CAMERA_TORCH_COMMAND_SUPPORTED), false)
            );
        });
    }

    /**
     * Sends the stats of the first succeeded ICE candidate pair to the remote side. A report
     * without one sends nothing.
     */
    private void analyzePeerConnectionStatsReport(RTCStatsReport report) {

        Utilities.ifLet(findPeerConnectionStatsInReport(report), (stats) -> getProtocolHandler().sendCallStatistics(stats));
    }

    /**
     * The base class runs first. The client connects and becomes the core manager's assistance
     * delegate only when a configuration is set, as readIntentExtras does from the intent.
     */
    @Override
    protected void connectRTCClient() {

        super.connectRTCClient();

        final ActyRTCClient rtcClient = getRTCClient();
        if (rtcClient == null) {
            return;
        }

        final AssistanceConfiguration configuration = getConfiguration();
        if (configuration != null) {
            rtcClient.connect(configuration, false);
            getCoreManager().replaceAssistanceDelegate(rtcClient);
        }
    }

    private boolean isFrontCamera(final int camera) {

        // Camera 1 is the front camera, except on the Epson BO-IC400.
        return Smartglasses.CURRENT_DEVICE == Smartglasses.EPSON_BOIC400 ? false : (camera == 1);
    }

    /**
     * Can only narrow the superclass result. AR further needs the local ARv1 capability reported
     * true, with null counting as false. FREEZE is refused on the front camera, judged on the
     * active or pending camera so a switch in progress counts.
     */
    @Override
    protected boolean isFeatureSupported(Feature feature) {

        boolean supported = super.isFeatureSupported(feature);

        if (supported) {
            if (feature == Feature.AUGMENTED_REALITY) {
                supported = Utilities.replaceIfNull(capabilities.getLocalCapability(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V1_SUPPORTED), false);
                // Flavor name of this build.
                if(! "ExampleFlavor".equals("ActyMoverio")) {
                    supported = supported && InputManager.getActiveOrPendingCamera() == 0;
                }
            } else if (feature == Feature.FREEZE) {
                supported = !isFrontCamera(InputManager.getActiveOrPendingCamera());
            }
        }

        return supported;
    }

    /**
     * FREEZE is applied to the camera on the UI thread. Turning AR on without ARv2 sends one
     * matrices message with null pose and field of view plus the display width and height, before
     * any tracking data arrives.
     */
    @Override
    protected void onFeatureToggled(Feature feature, boolean status) {
        super.onFeatureToggled(feature, status);

        if (feature == Feature.FREEZE) {
            runOnUiThread(() -> InputManager.setCameraFreezeFrame(status));
        } else if (feature == Feature.AUGMENTED_REALITY) {
            if (status) {
                if (! isARv2Supported())  {
                    runOnUiThread(() -> getProtocolHandler().sendAugmentedRealityMatricesChanged(null, null, InputManager.getDisplayWidth(), InputManager.getDisplayHeight()));
                }
            }
        }
    }

    /**
     * Ignored until the activity is resumed and has a peer connection. With the Iristick camera
     * the switch is refused by reporting the current camera with a reason. Otherwise the camera
     * cycles and the torch is turned off, and the torch flag and remote side are updated only when
     * InputManager confirms that.
     */
    @Override
    protected void switchCamera() {

        if (!this._resumed || getRTCPeerConnectionClient() == null) {
            return;
        }

        runOnUiThread(() -> {

            if (Iristick.isCameraAvailable()) {
                // Passing a non-null reason also keeps onCameraChange from restoring the torch for
                // this report.
                onCameraChange(InputManager.getActiveCamera(), "cannot switch cameras when iristick is connected");
            } else {
                InputManager.cycleActiveCamera(null);
                if (! toggleTorch(false)) {
                    return;
                }
                setTorchActive(false);
                getProtocolHandler().sendToggleTorch(false);

            }
        });
    }

    @Override
    protected boolean toggleTorch(boolean activate) {
        return InputManager.toggleTorch(activate);
    }

    /**
     * Captures a JPEG, uploads it and reports the URL through completion. Four operations are
     * queued in order: begin marks the picture as in progress, upload, complete clears the mark,
     * then the completion call. Size example: maxSize 800 asks for an 800x800 buffer, while 0 or
     * less uses the current frame size.
     */
    @Override
    protected void takePicture(int maxSize, Blocks.Completion<String> completion) {

        int bufferWidth = (maxSize > 0) ? maxSize : InputManager.getFrameWidth();
        int bufferHeight = (maxSize > 0) ? maxSize : InputManager.getFrameHeight();
        String logTag = getLogTag();
        String logMessageInfix = String.format(Locale.US, "maxSize = '%s'", maxSize);
        // Holds the uploaded URL, not an error. If it is still null when the completion step runs,
        // the capture or upload failed and completion gets an error with code -1.
        String[] errorRef = {null};
        final WeakReference<AssistanceActivity> weakSelfRef = new WeakReference<>(this);

        setTakingPicture(false);

        OperationQueue operationQueue;
        Operation beginOperation;
        AsynchronousBlockOperation uploadOperation;
        BlockOperation completeOperation;
        BlockOperation uploadCompletionOperation;

        beginOperation = new BlockOperation(() -> {

            AssistanceActivity self = weakSelfRef.get();

            if (self == null) {
                return;
            }

            self.setTakingPicture(true);

            Logger.logDebug(logTag, String.format(Locale.US, "Began taking picture. [%s]", logMessageInfix));
        });

        // One-slot array so the operation's own block can call finish() on it, since a lambda
        // cannot refer to the variable it initializes.
        AsynchronousBlockOperation[] uploadOperationRef = {null};
        uploadOperation = uploadOperationRef[0] = new AsynchronousBlockOperation(() -> {

            AssistanceActivity<?> self = weakSelfRef.get();

            if (self == null) {
                return;
            }

            // The asynchronous operation stays open until this callback ends it. Both the
            // null-buffer path and the upload result call finish(), so the queue can move on to
            // the complete step.
            InputManager.captureJPEGImage(bufferWidth, bufferHeight, HTTPFrontEndController.JPEG_COMPRESSION_QUALITY_PERCENTAGE, (frameWidth, frameHeight, imageBuffer) -> {

                if (imageBuffer == null) {
                    uploadOperationRef[0].finish();
                    return;
                }

                // ByteBuffer.get(byte[]) throws BufferUnderflowException if fewer than capacity
                // bytes remain. The buffer must therefore be at position 0 and filled to its
                // capacity.
                byte[] jpegData = new byte[imageBuffer.capacity()];
                imageBuffer.get(jpegData);
                Logger.logDebug(logTag, String.format(Locale.US, "Uploading the taken picture. [%s]", logMessageInfix));
                self.uploadImage(jpegData, new Blocks.Completion<>((success, url, error) -> {
                    if (success) {
                        errorRef[0] = url;
                    } else {
                        Logger.logError(logTag, String.format(Locale.US, "Failed to upload the taken picture failed. [%s]", logMessageInfix), error);
                    }
                    uploadOperationRef[0].finish();
                }));
            });
        });

        completeOperation = new BlockOperation(() -> {

            AssistanceActivity self = weakSelfRef.get();

            if (self == null) {
                return;
            }

            Logger.logDebug(logTag, String.format(Locale.US, "Ended taking picture. [%s]", logMessageInfix));
            self.setTakingPicture(false);
        });

        // Left out of the queue when no completion is given, so only the three state steps run.
        uploadCompletionOperation = (completion == null) ? null : new BlockOperation(() -> {

            String url = errorRef[0];

            if (url == null) {
                completion.executeWithError(new Error(ERROR_DOMAIN, -1));
            } else {
                completion.executeWithResult(url);
            }
        });

        final List<Operation> operations = new ArrayList<Operation>() {{

            add(beginOperation);
            add(uploadOperation);
            add(completeOperation);

            if (uploadCompletionOperation != null) {
                add(uploadCompletionOperation);
            }
        }};

        operationQueue = getCapturePictureQueue();
        // Cancelling first lets a newer request replace any capture still waiting in the queue.
        operationQueue.cancelAllOperations();
        operationQueue.addOperations(operations);
    }

    /**
     * The upload step of takePicture as a static block body: captures a JPEG of the given size,
     * uploads it and stores the URL in urlRef[0]; every path that reaches the activity finishes
     * the operation in operationRef[0].
     */
    static void takeAndUploadPicture(WeakReference<AssistanceActivity> weakSelfRef, int bufferWidth, int bufferHeight, AsynchronousBlockOperation[] operationRef, String logTag, String logMessageInfix, String[] urlRef) {
        AssistanceActivity<?> self = weakSelfRef.get();

        if (self == null) {
            return;
        }

        InputManager.captureJPEGImage(bufferWidth, bufferHeight, HTTPFrontEndController.JPEG_COMPRESSION_QUALITY_PERCENTAGE, (frameWidth, frameHeight, imageBuffer) -> {

            if (imageBuffer == null) {
                operationRef[0].finish();
                return;
            }

            byte[] jpegData = new byte[imageBuffer.capacity()];
            imageBuffer.get(jpegData);
            Logger.logDebug(logTag, String.format(Locale.US, "Uploading the taken picture. [%s]", logMessageInfix));
            self.uploadImage(jpegData, new Blocks.Completion<>((success, url, error) -> {
                if (success) {
                    urlRef[0] = url;
                } else {
                    Logger.logError(logTag, String.format(Locale.US, "Failed to upload the taken picture failed. [%s]", logMessageInfix), error);
                }
                operationRef[0].finish();
            }));
        });
    }

    /**
     * Board paddings follow the preview ratio only while no feature is active.
     */
    @Override
    protected void onLocalPreviewFrameRatioChanged(float widthRatio, float heightRatio) {
        super.onLocalPreviewFrameRatioChanged(widthRatio, heightRatio);

        if (getActiveFeature() == Feature.NONE) {
            runOnUiThread(this::updateBoardViewPaddings);
        }
    }

    /**
     * Creates the HUD, wires this activity as its delegate and observer, labels it with the
     * default customer's code if there is one, and adds it to the container. With no container the
     * fragment is never attached.
     */
    @Override
    protected void onContentViewSet() {

        super.onContentViewSet();

        CustomerAssistanceHUDFragment hudFragment = CustomerAssistanceHUDFragment.newInstance();
        setHUDFragment(hudFragment);
        hudFragment.setDelegate(this);
        hudFragment.addObserver(this);
        Customer defaultCustomer = Persistence.getDefaultCustomer();
        if (defaultCustomer != null) {
            hudFragment.setUserCode(defaultCustomer.code);
        }

        FrameLayout hudFragmentContainer = getHUDFragmentContainer();
        if (hudFragmentContainer != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(hudFragmentContainer.getId(), hudFragment);
            transaction.commit();
        }
    }

    /**
     * Shares _resumed with onResume and onPause, so the video source is started once, whichever of
     * the two callbacks arrives first.
     */
    @Override
    @AnyThread
    public void onPermissionsGranted() {

        super.onPermissionsGranted();

        if (!_resumed) {
            _resumed = true;
            if (getRTCPeerConnectionClient() != null) {
                getRTCPeerConnectionClient().startVideoSource();
            }
        }
    }

    /**
     * Validates the configuration, picks and activates the startup camera, restores mute state,
     * then stores ID and configuration and creates the RTC client. Returning false for a missing
     * configuration, ICE server list or assistance ID rejects the intent before any of this state
     * is set.
     */
    @Override
    @MainThread
    protected boolean readIntentExtras(Bundle bundle) {

        if (!super.readIntentExtras(bundle)) {
            return false;
        }

        AssistanceConfiguration configuration = bundle.getParcelable("com.dorvano.client.configuration");

        if (configuration == null || configuration.iceServers == null) {
            Logger.logError(getLogTag(), "Incorrect configuration in intent!");
            return false;
        }
        String assistanceID = configuration.uniqueID;

        if (Strings.isNullOrEmptyString(assistanceID)) {
            Logger.logError(getLogTag(), "Incorrect assistance ID in configuration!");
            return false;
        }

        // Example: with smartglasses support and 3 cameras, camera 2 is chosen. Without support,
        // useBackCamera picks 0, and otherwise 1 stays.
        if (Smartglasses.IS_SUPPORT_ACTIVE) {
            _startupCamera = InputManager.getCameraCount() - 1;
        } else if (bundle.getBoolean("com.dorvano.client.useBackCamera")) {
            _startupCamera = 0;
        }

        // Same preferences file and keys that onPause writes.
        SharedPreferences prefs = getSharedPreferences("camera", 0);
        _restoreCameraOnNextStartup = prefs.getBoolean("restoreCamera", false);

        // Stored values apply only when the previous run asked for a restore. A missing stored
        // camera falls back to _startupCamera.
        int cameraToUse = _restoreCameraOnNextStartup ? prefs.getInt("startupCamera", _startupCamera) : _startupCamera;
        Logger.logInfo(getLogTag(), "setting preferred camera: " + cameraToUse);

        // A negative index from the switch makes InputManager cycle to another camera instead of
        // reporting a change.
        InputManager.setActiveCamera(cameraToUse, (cameraIndex, info) -> {

            if (cameraIndex < 0) {
                InputManager.cycleActiveCamera(null);
            } else {
                onCameraChange(cameraIndex, info);
            }
        });
        // The microphone starts muted only when restoring a session saved as muted. Clearing the
        // flag afterwards means a later normal pause saves no restore request.
        setMicrophoneActive(!(_restoreCameraOnNextStartup && prefs.getBoolean("startupMute", false)));
        _restoreCameraOnNextStartup = false;

        setAssistanceID(assistanceID);
        setConfiguration(configuration);
        final String operatorName = Utilities.replaceIfNull(getOperatorUserName(), "");
        final WeakReference<CustomerRoleAssistanceActivity<?>> weakSelfRef = new WeakReference<>(this);
        // The callbacks hold the activity weakly. The stop callback passes block as the fallback,
        // so the caller's block still runs when the activity is gone.
        setRTCClient(new ActyRTCClient(operatorName, CustomerRoleAssistanceActivity.this, new LooperExecutor(), (protocolMessage) ->
                Utilities.ifLet(weakSelfRef.get(), (self) -> self.sendProtocolMessage(protocolMessage, null)),
                (force, block) -> Utilities.ifLet(weakSelfRef.get(), (self) -> self.stopAssistance(force, block), block),
                null));
        return true;
    }

    /**
     * Checked in priority order: freeze forces the docked container, screen sharing rules it out,
     * smartglasses force it, and otherwise any camera except 1 is docked.
     */
    @Override
    protected boolean shouldDisplayLocalPreviewInDockedContainer() {

        if (isFreezeFeatureActive()) {
            return true;
        }

        if (isScreenSharingFeatureActive()) {
            return false;
        }

        if (Smartglasses.IS_SUPPORT_ACTIVE) {
            return true;
        }

        return InputManager.getActiveOrPendingCamera() != 1;
    }

    /*
     * Callbacks
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Native logging and the camera-change listener are set up before super.onCreate.
        // onDestroy clears the listener first and closes the native log only after
        // super.onDestroy.
        NativeLogger.start(InputManager.nativeLogFD());
        InputManager.setCameraChangeListener(this);
        super.onCreate(savedInstanceState);

        // Kept in a field so onDestroy can unregister it.
        iristickObserver = new IristickObserver(this);
        Iristick.addObserver(iristickObserver);

        if (Iristick.isCameraAvailable()) {
            Logger.logInfo(getLogTag(), "Iristick available - setting preferred camera");
            // Camera index of the Iristick headset.
            InputManager.setActiveCamera(32, null);
        }

        // Location is refreshed at startup only when fine location permission is already granted
        // and a location manager exists.
        if (Permissions.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && locationManager != null) {
            locationManager.update();
        }
    }

    @Override
    protected void onDestroy() {

        InputManager.setCameraChangeListener(null);
        disconnect();

        // The field is cleared after removal, so the observer is not removed a second time.
        Utilities.ifLet(iristickObserver, (observer) -> {
            Iristick.removeObserver(observer);
            iristickObserver = null;
        });

        // Clears the static model cache, so loadModel loads models again on the next use.
        Models.models.clear();

        super.onDestroy();
        InputManager.nativeLogClose();
    }

    /*
     * Helper functions
     */

    private RTCStats findPeerConnectionStatsInReport(RTCStatsReport report) {

        // Returns the first matching pair in map iteration order, or null when none has succeeded.
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("candidate-pair".equals(stats.getType()) &&
                    "succeeded".equals(stats.getMembers().get("state"))) {
                return stats;
            }
        }
        return null;
    }

    /*
     * Implementation of AssistanceHUDFragment.Delegate
     */

    @Override
    @CallSuper
    public void onToggleFeature(AssistanceHUDFragment hudFragment, Feature feature, boolean status) {
        // Any HUD feature toggle answers a pending freeze request from the remote side with the
        // toggled status. The pending flag is cleared before the answer is sent.
        super.onToggleFeature(hudFragment, feature, status);

        if (isWaitingFreezeResult()) {
            setWaitingFreezeResult(false);
            getProtocolHandler().sendToggleFreezeResponse(status);
        }
    }

    /*
     * Implementation of AssistanceProtocolHandler.Delegate
     */

    @Override
    public ModelShape.Trackable newModelArrowTrackable(AssistanceProtocolHandler protocolHandler, Geometry.Point head, Geometry.Point tail) {
        // The protocol-handler factory methods here and the BoardView ones further down all
        // forward to the same private trackable builders, so remote and local drawings share one
        // path.
        return newModelArrowTrackable(head, tail);
    }

    @Override
    public ModelShape.Trackable newModelBlinkTrackable(AssistanceProtocolHandler protocolHandler, Geometry.Point anchor, float size) {
        return newModelBlinkTrackable(anchor, size);
    }

    @Override
    public ModelShape.Trackable newModelImageTrackable(AssistanceProtocolHandler protocolHandler, Geometry.Rect boundingRect, int drawableID) {
        return newModelImageTrackable(boundingRect, drawableID);
    }

    @Override
    public ModelShape.Trackable newModelLineTrackable(AssistanceProtocolHandler protocolHandler, List<Geometry.Point> points) {
        return newModelLineTrackable(points);
    }

    @Override
    public ModelShape.Trackable newModelMarkTrackable(AssistanceProtocolHandler protocolHandler, Geometry.Point anchor, float size) {
        return newModelMarkTrackable(anchor, size);
    }

    @Override
    public ModelShape.Trackable newModelSymbolTrackable(AssistanceProtocolHandler protocolHandler, Geometry.Point anchor, float size, int drawableID) {
        return newModelSymbolTrackable(anchor, size, drawableID);
    }

    @Override
    public ModelShape.Trackable newModelTextTrackable(AssistanceProtocolHandler protocolHandler, ModelShape.Trackable trackable, String value, Integer argb) {
        return newModelTextTrackable(trackable, value, argb);
    }

    @Override
    public void onToggleCameraTorch(AssistanceProtocolHandler protocolHandler, boolean activate) {

        // Reports the resulting torch state, not the requested one, so a toggle that failed shows
        // up on the remote side.
        runOnUiThread(() -> {
            super.onToggleCameraTorch(protocolHandler, activate);
            protocolHandler.sendToggleTorch(isTorchActive());
        });
    }

    @Override
    public void onCapabilities(AssistanceProtocolHandler protocolHandler, Map<AssistanceCapabilities.Capability, Boolean> capabilities) {

        // Remote capabilities are applied only outside a started meeting. The local set is sent
        // back in both cases.
        if (getMeetingHandler().getMeetingStatus() != MeetingHandler.MeetingStatus.MEETING_STARTED) {
            super.onCapabilities(protocolHandler, capabilities);
        }
        getProtocolHandler().sendCapabilitiesChanged(this.capabilities.getLocalCapabilities());
    }

    /**
     * Remote tracking matrices are ignored in the customer role.
     */
    @Override
    public void onARTracking(AssistanceProtocolHandler protocolHandler, float[] matrix, float frameWidth, float frameHeight) {}

    /*
     * ARView implementation
     */

    public InputBackendTracker getArTracker() {
        return arTracker;
    }

    /**
     * A refused toggle is answered with code 2 when AR is supported but failed to start, and code
     * 3 when the current camera does not support it. Success is answered by startAR with code 0.
     */
    @Override
    public void onToggleAugmentedRealityFeature(AssistanceProtocolHandler protocolHandler, boolean activate) {
        super.onToggleAugmentedRealityFeature(protocolHandler, activate);

        if (! toggleFeature(Feature.AUGMENTED_REALITY, activate)) {
            if(isFeatureSupported(Feature.AUGMENTED_REALITY)) {
                protocolHandler.sendToggleAugmentedRealityResponse(false, 2, "Failed to start augmented reality.");
            } else {
                protocolHandler.sendToggleAugmentedRealityResponse(false, 3, "Augmented reality not supported on current camera.");
            }
        }
    }

    @Override
    public void onToggleFreezeFeatureResult(AssistanceProtocolHandler protocolHandler, boolean result) {
        super.onToggleFreezeFeatureResult(protocolHandler, result);
    }

    /**
     * Asks the user before sharing their position. Deny, or refusing the permission afterwards,
     * sends negative response 3. Agreeing with the permission granted refreshes the location and
     * answers through updateLocationAndSendResult.
     */
    @Override
    public void onReportLocation(AssistanceProtocolHandler protocolHandler) {
        super.onReportLocation(protocolHandler);

        runOnUiThread(() -> {

            final String TITLE = getString(R.string.av_session_alert_position_title);
            final String DESCRIPTION = getString(R.string.av_session_alert_position_text);
            final WeakReference<CustomerRoleAssistanceActivity> weakSelfRef = new WeakReference<>(this);

            Blocks.Block denyBlock = () -> {

                CustomerRoleAssistanceActivity self = weakSelfRef.get();

                if (self == null) {
                    return;
                }

                self.getProtocolHandler().sendPositionNegativeResponse(3, "Request denied.");
            };
            Dialogs.Button denyButton = new Dialogs.Button(getString(R.string.general_deny), denyBlock);

            DialogManager.presentAlert(
                    TITLE,
                    DESCRIPTION,
                    new Dialogs.Button(
                            getString(R.string.general_agree),
                            () -> {

                                CustomerRoleAssistanceActivity self = weakSelfRef.get();

                                if (self == null) {
                                    return;
                                }

                                String permission = Manifest.permission.ACCESS_FINE_LOCATION;

                                Permissions.requestPermissionIfNotGrantedYet(self, null, permission, (granted) -> {

                                    if (!granted) {
                                        Logger.logWarning(self.getLogTag(), String.format(Locale.US, "%s: permission not granted.", permission));
                                        denyBlock.execute();
                                        return;
                                    }

                                    Logger.logInfo(self.getLogTag(), String.format(Locale.US, "%s: permission granted.", permission));

                                    self.updateLocationAndSendResult();
                                });
                            }
                    ),
                    null,
                    denyButton
            );
        });
    }

    @Override
    public void convertPoint2DTo3D(AssistanceProtocolHandler protocolHandler, Geometry.Point point2D, Blocks.Completion<Geometry.Point3D> completion) {
        raycastPoint(point2D, completion);
    }

    /**
     * Creates a bare anchor trackable with no model at the point. A failed create is reported as
     * error code 1.
     */
    @Override
    public void prepareAnchor3D(AssistanceProtocolHandler protocolHandler, Geometry.Point point2D, Blocks.Completion<ModelShape.Trackable> completion) {

        Utilities.ifLet(
                prepareTrackable(point2D),
                (trackable) -> completion.executeWithResult(trackable),
                () -> completion.executeWithError(new Error(getClass().getSimpleName(), 1, "Failed to prepare anchor 3D."))
        );
    }

    /**
     * Remote bandwidth reports also drive the local state through setRemoteBandwidthState.
     */
    @Override
    public void onBandwidthUpdated(AssistanceProtocolHandler protocolHandler, AssistanceProtocolHandler.BandwidthState state) {
        super.onBandwidthUpdated(protocolHandler, state);
        this.setRemoteBandwidthState(state);
    }

    /*
     * BoardView implementation
     */

    @Override
    public ModelShape.Trackable newModelArrowTrackable(BoardView boardView, Geometry.Point head, Geometry.Point tail) {
        return newModelArrowTrackable(head, tail);
    }

    @Override
    public ModelShape.Trackable newModelBlinkTrackable(BoardView boardView, Geometry.Point anchor, float size) {
        return newModelBlinkTrackable(anchor, size);
    }

    @Override
    public ModelShape.Trackable newModelImageTrackable(BoardView boardView, Geometry.Rect centerAndSize, int drawableID) {
        return newModelImageTrackable(centerAndSize, drawableID);
    }

    @Override
    public ModelShape.Trackable newModelLineTrackable(BoardView boardView, List<Geometry.Point> points) {
        return newModelLineTrackable(points);
    }

    @Override
    public ModelShape.Trackable newModelMarkTrackable(BoardView boardView, Geometry.Point anchor, float size) {
        return newModelMarkTrackable(anchor, size);
    }

    @Override
    public ModelShape.Trackable newModelSymbolTrackable(BoardView boardView, Geometry.Point anchor, float size, int drawableID) {
        return newModelSymbolTrackable(anchor, size, drawableID);
    }

    @Override
    public ModelShape.Trackable newModelTextTrackable(BoardView boardView, ModelShape.Trackable trackable, String value, Integer argb) {
        return newModelTextTrackable(trackable, value, argb);
    }

    @Override
    public void prepareAnchor3D(BoardView boardView, String shapeID, Geometry.Point point2D, Blocks.Completion<ModelShape.Trackable> completion) {

        Utilities.ifLet(
                prepareTrackable(point2D),
                (trackable) -> completion.executeWithResult(trackable),
                () -> completion.executeWithError(new Error(getClass().getSimpleName(), 1, "Failed to prepare anchor 3D."))
        );
    }

    @Override
    public void raycastPoint(BoardView boardView, String shapeID, Geometry.Point point2D, Blocks.Completion<Geometry.Point3D> completion) {
        raycastPoint(point2D, completion);
    }

    /*
     * Getters / Setters
     */

    protected ImageButton getBandwidthButton() {
        return _bandwidthButton;
    }

    protected void setBandwidthButton(ImageButton bandwidthButton) {
        _bandwidthButton = bandwidthButton;
    }

    /**
     * Setting a new value runs updateVideoView again on the UI thread, with any exception logged.
     * Setting the same value does nothing.
     */
    private boolean _dockedStreamHidden;
    protected boolean isDockedStreamHidden() {
        return _dockedStreamHidden;
    }
    protected void setDockedStreamHidden(boolean dockedStreamHidden) {
        if (_dockedStreamHidden == dockedStreamHidden) {
            return;
        }
        Logger.logWarning(getLogTag(), "TIMER setDockedStreamHidden: setting " );
        _dockedStreamHidden = dockedStreamHidden;

        runOnUiThread(() -> {
            try {
                Logger.logWarning(getLogTag(), "TIMER setDockedStreamHidden, calling updateVideoView" );
                updateVideoView();
            } catch (Exception e) {
                Logger.logWarning(getLogTag(), "TIMER exception");
                e.printStackTrace();
            }
        });
    }

    protected float getCaptureExposurePercentage() {
        return _captureExposurePercentage;
    }
    /**
     * The value is clamped to 0..1 before the comparison, so 1.4 stores 1 and -0.2 stores 0. An
     * unchanged value skips the camera update.
     */
    protected void setCaptureExposurePercentage(float exposurePercentage) {
        float percentage = Math.min(Math.max(exposurePercentage, 0), 1);
        if (_captureExposurePercentage == percentage) {
            return;
        }
        Logger.logDebug(getLogTag(), "Setting capture exposure percentage to '" + percentage + "'.");
        _captureExposurePercentage = percentage;
        updateCaptureExposure();
    }

    protected float getCaptureFrameRatePercentage() {
        return _captureFrameRatePercentage;
    }

    protected boolean isShowingRemoteDesktop() {
        return _showingRemoteDesktop;
    }

    protected boolean isVideoEnabled() {
        return _videoEnabled;
    }
    /**
     * The second flag passed to the peer connection stays true while remote desktop is shown, even
     * with camera video off.
     */
    protected void setVideoEnabled(boolean videoEnabled) {
        if (_videoEnabled == videoEnabled) {
            return;
        }
        _videoEnabled = videoEnabled;
        if (getRTCPeerConnectionClient() != null) {
            getRTCPeerConnectionClient().setVideoEnabled(videoEnabled, videoEnabled || isShowingRemoteDesktop());
        }
        runOnUiThread(() -> {
            Logger.logWarning(getLogTag(), "TIMER setVideoEnabled, calling updateVideoView" );
            updateVideoView();
        });
    }

    /*
     Life cycle
     */

    @Override
    public void onBackPressed() {
        // Back leaves the call through disconnect instead of the default back handling.
        disconnect();
    }

    @Override
    public void onPause() {
        // Saves the restore flag, camera and mute before super.onPause, for readIntentExtras to
        // read on the next start.
        SharedPreferences.Editor editor = getSharedPreferences("camera", 0).edit();
        editor.putBoolean("restoreCamera", _restoreCameraOnNextStartup);
        editor.putInt("startupCamera", InputManager.getActiveOrPendingCamera());
        editor.putBoolean("startupMute", !isMicrophoneActive());
        editor.apply();

        super.onPause();
        _resumed = false;

        Feature activeFeature = getHUDFragment().getActiveFeature();

        boolean isPhotoSharing = activeFeature == Feature.PHOTO_SHARING;
        boolean isNoneFeatureActive = activeFeature == Feature.NONE;
        // The capturer is stopped only while it is running and only with photo sharing or no
        // feature active. Other features keep the camera capturing while paused.
        if (getRTCPeerConnectionClient() != null && !getRTCPeerConnectionClient().isVideoCapturerStopped()) {
            if (isPhotoSharing || isNoneFeatureActive) {
                getRTCPeerConnectionClient().stopVideoSource();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the video source only on the change from not resumed, mirroring
        // onPermissionsGranted.
        boolean wasResumed = this._resumed;
        _resumed = true;
        if (!wasResumed && getRTCPeerConnectionClient() != null) {
            getRTCPeerConnectionClient().startVideoSource();
        }
    }

    @Override
    protected void onInterfaceOrientationChanged(int oldInterfaceOrientation, int newInterfaceOrientation) {
        super.onInterfaceOrientationChanged(oldInterfaceOrientation, newInterfaceOrientation);

        PeerConnectionClient.getSharedInstance().onInterfaceOrientationChanged();
    }

    /*
     Augmented Reality
     */

    @Override
    protected void startAR() {
        // Tracking starts on the UI thread with _evvivoListener, and the tracker is kept for
        // raycastPoint and stopAR.
        runOnUiThread(()-> {
            arTracker = InputManager.startARTracking(_evvivoListener);
            getProtocolHandler().sendToggleAugmentedRealityResponse(true, 0, null);
        });
    }

    @Override
    protected void stopAR() {
        runOnUiThread(()-> {
            InputManager.stopARTracking(arTracker);
            arTracker = null; 
        });
    }

    /**
     * Built in the constructor so it can capture a weak reference to the activity; startAR hands
     * it to startARTracking.
     */
    private final ARListener _evvivoListener;

    /**
     * Builds the weakly held AR listener and puts the protocol handler in non-expert mode for the
     * customer role.
     */
    public CustomerRoleAssistanceActivity() {

        final WeakReference<CustomerRoleAssistanceActivity> weakSelfRef = new WeakReference<>(this);

        // Holds the activity weakly, so that the tracker does not keep it alive.
        _evvivoListener = new ARListener() {

            // Time after which the init overlay may be hidden; set 6000 ms after a successful
            // init.
            private long overlayStopTime;
            // True from onTrackingStarted until a destroy or the next init.
            private boolean trackingActive = false;
            // Tracks whether the init overlay is up, so hideInitOverlay tears it down only once.
            private boolean initOverlayVisible = false;

            @Override
            public void onTracked(float[] poseMatrix, float[] projectionMatrix, float scaleFactorX, float scaleFactorY) {
                onUpdateMatrices(poseMatrix, projectionMatrix, scaleFactorX, scaleFactorY);
            }
            private void showInitOverlay () {
                initOverlayVisible = true;
                InputManager.createTrackingOverlay(R.raw.init_ar);
                CustomerRoleAssistanceActivity self = weakSelfRef.get();
                if (self != null) {
                    self.getBoardView().showTrackingInitNotification(overlayStopTime);
                    self.setARCalibrationOverlayVisible(true);
                }
            }
            private void hideInitOverlay () {
                if (!initOverlayVisible) return;
                initOverlayVisible = false;

                InputManager.destroyTrackingOverlay();
                CustomerRoleAssistanceActivity self = weakSelfRef.get();
                if (self != null) {
                    self.getBoardView().hideTrackingNotification();
                    self.clearBoardView();
                    self.setARCalibrationOverlayVisible(false);
                }
            }
            // Keeps the overlay up for at least 6 s. The timed check hides it then only if
            // tracking has started, and onTrackingStarted hides it at once only when that time has
            // passed. Example: init at 0 s and start at 2 s hides it at 6 s; start at 9 s hides it
            // at 9 s.
            @Override
            public void onTrackingInitalized(boolean trackingOk) {
                if (trackingOk) {
                    Handlers.postOnMainHandler(this::showInitOverlay);
                    overlayStopTime = SystemClock.uptimeMillis() + 6000;
                    trackingActive = false;
                    Handlers.postAtTimeOnMainHandler(() -> {
                        if (this.trackingActive) {
                            hideInitOverlay();
                        }
                    }, overlayStopTime);
                }
            }
            @Override
            public void onTrackingStarted() {
                this.trackingActive = true;
                Handlers.postOnMainHandler(()->{
                    if (overlayStopTime < SystemClock.uptimeMillis()) {
                        hideInitOverlay();
                    }
                });
            }

            // Stopping clears the matrices without touching the overlay.
            @Override
            public void onTrackingStopped() {
                onUpdateMatrices(null, null, 0f, 0f);
            }

            @Override
            public void onTrackingFailed(String errorMessage) {
                onTrackingDestroyed();
            }

            // initOverlayVisible is forced true so the posted hideInitOverlay passes its guard and
            // clears the overlay, notifications and calibration state even when no overlay was
            // shown.
            @Override
            public void onTrackingDestroyed() {
                this.trackingActive = false;
                onUpdateMatrices(null, null, 0f, 0f);
                initOverlayVisible = true;
                Handlers.postOnMainHandler(this::hideInitOverlay);
            }

            // Null matrices clear the board's AR projection. The lost or found notification
            // changes only once tracking is active and the init overlay is gone.
            private void onUpdateMatrices(float[] poseMatrix, float[] projectionMatrix, float scaleFactorX, float scaleFactorY) {

                final CustomerRoleAssistanceActivity self = weakSelfRef.get();
                if (self == null) {
                    return;
                }
                BoardView boardView = self.getBoardView();
                if (boardView != null) {
                    Handlers.postOnMainHandler(() -> {

                        // The board gets the display's view-projection matrix from InputManager.
                        // The tracker's projection only decides whether a matrix is set at all.
                        final float[] arViewProjectionMatrix = (projectionMatrix != null) ? InputManager.getDisplayVPMatrix() : null;
                        self.setBoardViewARViewProjectionMatrix(arViewProjectionMatrix);
                        if (!initOverlayVisible && trackingActive) {
                            if (arViewProjectionMatrix == null) {
                                boardView.showTrackingLostNotification();
                            } else {
                                boardView.hideTrackingNotification();
                            }
                        }
                    });
                }

                // The field-of-view value sent is the reciprocal of projection element 5, so 2.0
                // gives 0.5. A null projection sends null.
                final Float fovY = (projectionMatrix == null) ? null : (1.0f / projectionMatrix[5]);

                // Matrices go to the remote side only with AR active and without ARv2.
                if (self.isAugmentedRealityFeatureActive() && !self.isARv2Supported()) {
                    self.getProtocolHandler().sendAugmentedRealityMatricesChanged(poseMatrix, fovY, scaleFactorX, scaleFactorY);
                }
            }
        };

        getProtocolHandler().setExpertModeActive(false);
     }

    /**
     * Mirrors the last calibration state sent to the remote side.
     */
    private boolean _arCalibrationOverlayVisible;
    private boolean isARCalibrationOverlayVisible() {
        return _arCalibrationOverlayVisible;
    }
    /**
     * The calibration state is sent only when it changes, so repeated show or hide calls send one
     * message.
     */
    private void setARCalibrationOverlayVisible(boolean visible) {

        if (_arCalibrationOverlayVisible == visible) {
            return;
        }

        _arCalibrationOverlayVisible = visible;
        getProtocolHandler().sendAugmentedRealityCalibrationStateChanged(visible);
    }

    /**
     * This second listener has the same overlay logic but holds the activity strongly and also
     * sends matrices under ARv2. startAR uses _evvivoListener, not this one.
     */
    private final ARListener mEvvivoListener = new ARListener() {


        private long overlayStopTime;
        private boolean trackingActive = false;
        private boolean initOverlayVisible = false;

        @Override
        public void onTracked(float[] poseMatrix, float[] projectionMatrix, float scaleFactorX, float scaleFactorY) {
            onUpdateMatrices(poseMatrix, projectionMatrix, scaleFactorX, scaleFactorY);
        }
        // Unlike _evvivoListener, showing and hiding the overlay here leaves the calibration state
        // untouched.
        private void showInitOverlay () {
            initOverlayVisible = true;
            InputManager.createTrackingOverlay(R.raw.init_ar);
            getBoardView().showTrackingInitNotification(overlayStopTime);
        }
        private void hideInitOverlay () {
            if (!initOverlayVisible) return;
            initOverlayVisible = false;

            InputManager.destroyTrackingOverlay();
             getBoardView().hideTrackingNotification();
             clearBoardView();
        }
        @Override
        public void onTrackingInitalized(boolean trackingOk) {
            if (trackingOk) {
                Handlers.postOnMainHandler(this::showInitOverlay);
                overlayStopTime = SystemClock.uptimeMillis() + 6000;
                trackingActive = false;
                Handlers.postAtTimeOnMainHandler(() -> {
                    if (this.trackingActive) {
                        hideInitOverlay();
                    }
                }, overlayStopTime);
            }
        }
        @Override
        public void onTrackingStarted() {
            this.trackingActive = true;
            Handlers.postOnMainHandler(()->{
                if (overlayStopTime < SystemClock.uptimeMillis()) {
                    hideInitOverlay();
                }
            });
        }

        @Override
        public void onTrackingStopped() {
            onUpdateMatrices(null, null, 0f, 0f);
        }

        @Override
        public void onTrackingFailed(String errorMessage) {
             onTrackingDestroyed();
        }

        @Override
        public void onTrackingDestroyed() {
            this.trackingActive = false;
            onUpdateMatrices(null, null, 0f, 0f);
            initOverlayVisible = true;
            Handlers.postOnMainHandler(this::hideInitOverlay);
        }

        // Holds the activity strongly and sets the projection on the board directly, not through
        // setBoardViewARViewProjectionMatrix.
        private void onUpdateMatrices(float[] poseMatrix, float[] projectionMatrix, float scaleFactorX, float scaleFactorY) {

            final CustomerRoleAssistanceActivity activity = CustomerRoleAssistanceActivity.this;
            BoardView boardView = activity.getBoardView();
            if (boardView != null) {
                Handlers.postOnMainHandler(() -> {

                    final float[] arViewProjectionMatrix = (projectionMatrix != null) ? InputManager.getDisplayVPMatrix() : null;
                    boardView.setARViewProjectionMatrix(arViewProjectionMatrix);
                    if (!initOverlayVisible && trackingActive) {
                        if (arViewProjectionMatrix == null) {
                            boardView.showTrackingLostNotification();
                        } else {
                            boardView.hideTrackingNotification();
                        }
                    }
                });
            }

            final Float fovY = (projectionMatrix == null) ? null : (1.0f / projectionMatrix[5]);

            // Unlike _evvivoListener, this sends matrices whenever AR is active, whatever the
            // ARv2 support.
            if (isAugmentedRealityFeatureActive()) {

                getProtocolHandler().sendAugmentedRealityMatricesChanged(poseMatrix, fovY, scaleFactorX, scaleFactorY);
            }
        }
    };

    /**
     * Landscape only; the user's rotation setting picks between the two landscape directions.
     */
    @Override
    protected int getSupportedInterfaceOrientations() {
        return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    /**
     * The customer never runs operator mode, so onSignalingChange skips the demo and videoParm
     * commands.
     */
    @Override
    protected boolean isOperatorModeEnabled() {
        return false;
    }

    @Override
    protected boolean shouldSavePhotoSharingImageBeforeDismissingPreview() {
        return true;
    }

    /*
     WebRTC
     */

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        // Ignored before a peer connection exists. onRemoteCommandVideoParm calls this with
        // framerate -1.
        if (getRTCPeerConnectionClient() != null) {
            getRTCPeerConnectionClient().changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * Visibility follows _videoEnabled alone; a null preview is skipped.
     */
    private void updateVideoView() {
        View preview = getLocalPreview();
        if (preview != null) {
            preview.setVisibility((_videoEnabled) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Logs the setup delay since the connection start. Without a peer connection or in the error
     * state nothing more happens; otherwise the preview is updated and periodic stats events are
     * enabled.
     */
    private void callConnected() {
        final long delta = System.currentTimeMillis() - getConnectionStartDateInMilliseconds();
        Logger.logInfo(getLogTag(), "Call connected: delay=" + delta + "ms");
        if (getRTCPeerConnectionClient() == null || _isError) {
            Logger.logWarning(getLogTag(), "Call is connected in closed or error state");
            return;
        }
        Logger.logWarning(getLogTag(), "TIMER call Connected, calling updateVideoView" );
        updateVideoView();
        getRTCPeerConnectionClient().enableStatsEvents(true, false, 5000);
    }

    /**
     * Closes the connection for a meeting change while remembering state for the next one. Mute
     * and torch are recorded in the meeting handler, and onSignalingChange and onCameraChange read
     * them back to restore. The microphone is then unmuted and the torch switched off. The peer
     * connection client is closed but kept, because onMeetingTransition reuses it.
     */
    public void closeRTCConnection() {
        runOnUiThread(() -> {
            Logger.logInfo(getLogTag(), "Closing current RTC connection.");
         /*
            Store essential flags on closing RTC connection
          */
            if(!isMicrophoneActive()) {
                getMeetingHandler().setNeedsRestoreAudioMuting();
            }
            if(isTorchActive()) {
                getMeetingHandler().setNeedsRestoreTorch();
            }
            setMicrophoneActive(true);
            if (toggleTorch(false)) {
                setTorchActive(false);
                getProtocolHandler().sendToggleTorch(false);
            }

            Utilities.ifLet(getRTCClient(), (rtcClient) -> {
                getCoreManager().removeAssistanceDelegate(rtcClient);
                rtcClient.disconnect();
                setRTCClient(null);
            });

            if (getRTCPeerConnectionClient() != null) {
                getRTCPeerConnectionClient().close();
            }
        });
    }

    /**
     * Company and operator details are read before posting, so the result intent carries them.
     * With seethrough mode active, the first block unhides the docked stream and returns 1000,
     * otherwise 0. The second block does the teardown.
     */
    @Override
    protected void disconnect(boolean sendCloseSession) {

        final String companyCode = getCompanyCode();
        final String companyName = getCompanyName();
        final String operatorFirstName = getOperatorFirstName();
        final String operatorLastName = getOperatorLastName();
        final String operatorUserName = getOperatorUserName();

        Handlers.runOnMainHandler(() -> {
            if (! isSeethroughModeActive()) {
                return 0l;
            }
            setDockedStreamHidden(false);
            return 1000l;
        }, () -> {
            this._resumed = false;

            if (getRTCPeerConnectionClient() != null) {
                getRTCPeerConnectionClient().close();
                setRTCPeerConnectionClient(null);
                setRTCPeerConnectionParameters(null);
            }

            // Only non-empty strings are added, plus the paused and reconnect flags when set.
            Intent intent = new Intent();

            if (!Strings.isNullOrEmptyString(companyCode)) {
                intent.putExtra("com.dorvano.client.companyCode", companyCode);
            }
            if (!Strings.isNullOrEmptyString(companyName)) {
                intent.putExtra("com.dorvano.client.companyName", companyName);
            }
            if (!Strings.isNullOrEmptyString(operatorUserName)) {
                intent.putExtra("com.dorvano.client.operator", operatorUserName);
            }
            if (!Strings.isNullOrEmptyString(operatorFirstName)) {
                intent.putExtra("com.dorvano.client.firstName", operatorFirstName);
            }
            if (!Strings.isNullOrEmptyString(operatorLastName)) {
                intent.putExtra("com.dorvano.client.lastName", operatorLastName);
            }

            if(isAssistancePaused()){
                intent.putExtra("com.dorvano.client.paused", true);
            }

            if (_shouldReconnect) {
                intent.putExtra("com.dorvano.client.reconnect", true);
            }

            final ActyRTCClient rtcClient = getRTCClient();
            // Detaches and disconnects the RTC client, sets the result, and finishes unless the
            // activity is already finishing.
            Blocks.Block disconnectBlock = () -> {

                if (rtcClient != null) {
                    getCoreManager().removeAssistanceDelegate(rtcClient);
                    rtcClient.disconnect();
                }

                setRTCClient(null);
                setResult(RESULT_OK, intent);
                if (!isFinishing()) {
                    finish();
                }
            };

            // A paused session or a missing client finishes at once. Otherwise the close-session
            // message goes out first and finishing waits for its callback.
            if (rtcClient == null || isAssistancePaused()) {
                disconnectBlock.execute();
            } else {
                rtcClient.sendAcdCloseSession(sendCloseSession, disconnectBlock);
            }
        });
    }

    /**
     * In the background the error is only logged, and the camera is set to be restored on the next
     * start. In the foreground a timed alert shows the message after disconnect begins.
     */
    private void disconnectWithErrorMessage(final String message) {
        runOnUiThread(() -> {
            if (!_resumed) {
                Logger.logError(getLogTag(), "Critical error: " + message);
                _restoreCameraOnNextStartup = true;
                disconnect(true);
            } else {
                disconnect(true);

                final String TITLE = getString(R.string.general_error);
                DialogManager.presentAlert(
                        TITLE,
                        message,
                        null,
                        new Dialogs.Button(getString(R.string.general_ok)),
                        null,
                        4000,
                        DialogManager.DEFAULT_ERROR_PRIORITY
                );
            }
        });
    }

    /**
     * Only the first error is acted on. Reconnect is requested when ICE was connected, or for the
     * two ICE and handshake messages, which also get a localized text. During a meeting transition
     * the error is logged and the call is kept.
     */
    @Override
    protected void reportError(String errorMessage) {

        runOnUiThread(() -> {

            Logger.logError(getLogTag(), "WEBRTC - Error: " + errorMessage);

            if (_isError) {
                return;
            }

            _isError = true;
            _shouldReconnect = isICEConnected() || errorMessage.equals("ICE connection failed.") || errorMessage.equals("Handshaking timed out.");
            if (getMeetingHandler().isMeetingTransition()) {
                Logger.logWarning(getLogTag(), "WEBRTC - Ignoring ICE connection failure in meeting transition");
            }
            else {
                String displayErrorMessage = errorMessage.equals("ICE connection failed.") || errorMessage.equals("Handshaking timed out.") ?
                        getString(R.string.error_av_session_failure_reason_ice_connection_failed) :
                        errorMessage;
                disconnectWithErrorMessage(displayErrorMessage);
            }
        });
    }

    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
        super.onSignalingChange(signalingState);

        // On each return to STABLE the exposure is sent and applied again, and a mute recorded by
        // closeRTCConnection is restored.
        if (signalingState == PeerConnection.SignalingState.STABLE) {
            if (isOperatorModeEnabled()) {
                sendProtocolCommand("demo", isDemoModeEnabled());
                sendProtocolCommand("videoParm", isDemoModeEnabled() ? BandwidthParameters.lowParameters() : BandwidthParameters.highParameters());
            }

            sendProtocolCommand("exposure", getCaptureExposurePercentage());
            updateCaptureExposure();

            if(getMeetingHandler().needsRestoreAudioMuting()) {
                Logger.logDebug(getLogTag(), "STATE RESTORE Audio muting");
                setMicrophoneActive(false);
            }
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        // Candidates that arrive before the peer connection exists are logged and dropped.
        runOnUiThread(() -> {
            if (getRTCPeerConnectionClient() == null) {
                Logger.logError(getLogTag(), "Received ICE candidate for non-initialized peer connection.");
                return;
            }
            getRTCPeerConnectionClient().addRemoteIceCandidate(candidate);
        });
    }

    /*
     Remote commands
     */

    @Override
    public void onRemoteCommand(String command, String message) {

        // Names match case-insensitively. Other commands are left to the superclass.
        super.onRemoteCommand(command, message);

        if (command.equalsIgnoreCase("exposure")) {
            onRemoteCommandExposure(message);
        } else if (command.equalsIgnoreCase("videoParm")) {
            onRemoteCommandVideoParm(message);
        } else if (command.equalsIgnoreCase("toast")) {
            onRemoteCommandToast(message);
        }
    }

    /**
     * Float.parseFloat throws NumberFormatException on non-numeric text. A parsed value is then
     * clamped by setCaptureExposurePercentage.
     */
    protected void onRemoteCommandExposure(String message) {
        setCaptureExposurePercentage(Float.parseFloat(message));
    }

    /**
     * Expects JSON with "text" and an optional "time" in seconds, default 5. Invalid JSON or empty
     * text is ignored.
     */
    protected void onRemoteCommandToast(String message) {

        JSONObject messageJSON = null;

        try {
            messageJSON = new JSONObject(message);
        } catch (JSONException error) {
            Logger.logError(getLogTag(), "Failed to read JSON data from the remote command 'message'.", error);
        }

        if (messageJSON == null) {
            return;
        }

        String toastText = JSON.optString(messageJSON, "text");
        double timeInterval = JSON.getDouble(messageJSON, "time", 5d);

        if (Strings.isNullOrEmptyString(toastText)) {
            return;
        }

        final WeakReference<CustomerRoleAssistanceActivity> weakSelfRef = new WeakReference<>(this);
        // The toast queue is suspended while a toast is shown, so later toasts wait. After
        // time*1000 ms (2.5 gives 2500 ms) the label is emptied, the container hidden and the
        // queue resumed.
        getToastQueue().addOperation(() -> {

            CustomerRoleAssistanceActivity self = weakSelfRef.get();

            if (self == null) {
                return;
            }

            self.getToastQueue().setSuspended(true);
            TextView toastLabel = self.getToastLabel();
            if (toastLabel != null) {
                toastLabel.setText(toastText);
            }
            self.setToastContainerHidden(false);

            Handlers.postOnMainHandler(() -> {

                TextView toastLabel1 = self.getToastLabel();
                if (toastLabel1 != null) {
                    toastLabel1.setText("");
                }
                self.setToastContainerHidden(true);
                self.getToastQueue().setSuspended(false);
            }, (long) (timeInterval * 1000d));
        });
    }

    /**
     * Reads "width" and "height" and applies them with framerate -1. Invalid JSON is logged and
     * ignored.
     */
    protected void onRemoteCommandVideoParm(String message) {

        JSONObject messageJSON = null;

        try {
            messageJSON = new JSONObject(message);
        } catch (JSONException error) {
            Logger.logError(getLogTag(), "Failed to read JSON data from the remote command 'videoParm'.", error);
        }

        if (messageJSON == null) {
            return;
        }

        int videoWidth = JSON.getInteger(messageJSON, "width");
        int videoHeight = JSON.getInteger(messageJSON, "height");

        onCaptureFormatChange(videoWidth, videoHeight, -1);
    }

    @Override
    public void onToggleCameraVideo(AssistanceProtocolHandler protocolHandler, boolean enabled) {

        // The flag and preview are updated first; then the capturer is started or stopped when a
        // peer connection exists.
        setVideoEnabled(enabled);

        if (getRTCPeerConnectionClient() != null) {

            if (enabled) {
                getRTCPeerConnectionClient().startVideoSource();
            } else {
                getRTCPeerConnectionClient().stopVideoSource();
            }
        }
    }

    private void updateCaptureExposure() {
        InputManager.setCameraExposure(getCaptureExposurePercentage() / 100f);
    }

    /**
     * Reports the full percentage during an Iristick scan, so it matches the fixed zoom set in
     * updateCaptureZoomFactor.
     */
    @Override
    protected float getCaptureZoomFactorPercentage() {
        return _isIristickBarcodeScanInProgress ? 1f : super.getCaptureZoomFactorPercentage();
    }

    /**
     * Maps the percentage range 0..1 to zoom 1..5, so 0.5 gives 3. An Iristick scan pins zoom to
     * 5.
     */
    @Override
    protected void updateCaptureZoomFactor() {
        if(_isIristickBarcodeScanInProgress) {
            InputManager.setCameraZoomLevel(5f);
        } else {
            InputManager.setCameraZoomLevel(1.f + 4.f * getCaptureZoomFactorPercentage());
        }
    }

    /*
     Implementation: PeerConnectionEvents
     */

    @Override
    public void onChannelClose(boolean reconnect) {

        // A hang-up that asks to reconnect sets _shouldReconnect, so disconnect adds the reconnect
        // flag to the result.
        runOnUiThread(()->{
            Logger.logInfo(getLogTag(), "Remote end hung up; dropping PeerConnection");
            if (reconnect) {
                _shouldReconnect = true;
            }
            disconnect();
        });
    }

    @Override
    public void onChannelPause() {

        // A pause keeps camera and mute for the next start and marks the result as paused.
        // disconnect then skips the close-session message.
        runOnUiThread(() -> {
            Logger.logInfo(getLogTag(), "Remote end paused; dropping PeerConnection");
            setAssistancePaused(true);
            _restoreCameraOnNextStartup = true;
            disconnect();
        });
    }

    @Override
    public void onCameraChange(int newCameraIndex, String reason) {
        // Zoom is refreshed for every camera. Torch restore and the trackpad warning apply only to
        // camera 0, and the torch is restored only for a change without a reason when the meeting
        // handler asks for it.
        super.onCameraChange(newCameraIndex, reason);

        runOnUiThread(() -> {
            updateCaptureZoomFactor();

            if (newCameraIndex != 0) {
                return;
            }

            if (reason == null && getMeetingHandler().needsRestoreTorch()) {
                if (toggleTorch(true)) {
                    setTorchActive(true);
                    getProtocolHandler().sendToggleTorch(true);
                }
            }

            if (isActivityResumed() && isEpsonBOIC400TrackpadModeActive()) {
                View rootView = getView();
                if (rootView != null) {
                    Snackbar snackbar = Snackbar.make(rootView, R.string.assistance_epson_boic400_warning_trackpad_mode_rotation_disabled, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        });
    }

    @Override
    public void onCustomerPeerConnectionStatsReportReady(RTCStatsReport report) {
        if (report != null) {
            analyzePeerConnectionStatsReport(report);
        }
    }

    @Override
    public void onIceConnected() {

        super.onIceConnected();

        // The delay is measured on the calling thread, before the switch to the UI thread for
        // callConnected.
        final long delta = System.currentTimeMillis() - getConnectionStartDateInMilliseconds();

        runOnUiThread(() -> {
            Logger.logInfo(getLogTag(), "ICE connected, delay=" + delta + "ms");
            callConnected();
        });
    }

    @Override
    public void onRestartHandshake() {
        getProtocolHandler().sendRestartHandshake();
    }

    /*
     Messaging
     */

    @AnyThread
    @Override
    protected void sendChatMessage(String text) {

        // Text is trimmed and blank messages are dropped. The default company code is the sender.
        // The receiver is the default expert's customer code in expert mode, otherwise the default
        // customer code, and a null receiver drops the message.
        text = text.trim();

        if (Strings.isEmptyString(text)) {
            return;
        }

        final String senderID = Persistence.getDefaultCompany().code;
        Date instant = new Date();
        String messageID = ChatRoomMessage.newUniqueID(instant);
        String receiverID = (Persistence.isExpertModeActive()) ? Persistence.getDefaultExpert().customerCode : Persistence.getDefaultCustomerCode();

        if (receiverID == null) {
            return;
        }

        OldChatMessage message;
        try {
            message = OldChatMessage.newChatMessageWithRecipient(messageID, text, senderID, instant, senderID, receiverID);
        } catch (UnsupportedEncodingException error) {
            Logger.logError(getLogTag(), "Failed to create chat message.", error);
            return;
        }
        sendChatMessage(message);
    }

    @AnyThread
    @Override
    protected void sendChatMessage(OldChatMessage message) {
        // Sending means inserting the message into the chat rooms store.
        ChatRoomsStore.insertMessage(message);
    }

    /**
     * Restarts the WebRTC connection after the meeting status changes.
     */

    @AnyThread
    public void restartRTCConnection() {
        // Closes the current connection and then asks for a rebuild; both meeting start and stop
        // end here.
        Logger.logInfo(getLogTag(), "WEBRTC Meeting status changed. Rejuvenating RTC connection.");
        closeRTCConnection();

        onMeetingTransition();
    }

    @Override @UiThread
    public void onMeetingTransition() {

        // Reuses the existing peer connection client: its factory is set up again, and a fresh RTC
        // client with weakly held callbacks is created and connected. Without a client nothing is
        // rebuilt, but the meeting transition is still reset.
        runOnUiThread(() -> {
            Utilities.ifLet(getRTCPeerConnectionClient(), (rtcPeerConnectionClient) -> {

                Logger.logInfo(this, "WEBRTC Starting new RTC connection.");
                rtcPeerConnectionClient.initPeerConnectionFactory();
                rtcPeerConnectionClient.createPeerConnectionFactory(_factoryOptions);

                final String operatorName = Utilities.replaceIfNull(getOperatorUserName(), "");
                final WeakReference<CustomerRoleAssistanceActivity<?>> weakSelfRef = new WeakReference<>(this);

                ActyRTCClient rtcClient = new ActyRTCClient(operatorName, CustomerRoleAssistanceActivity.this, new LooperExecutor(), (protocolMessage) ->
                        Utilities.ifLet(weakSelfRef.get(), (self) -> self.sendProtocolMessage(protocolMessage, null)),
                        (force, block) -> Utilities.ifLet(weakSelfRef.get(), (self) -> self.stopAssistance(force, block), block),
                        null);
                setRTCClient(rtcClient);

                connectRTCClient();
            });
            getMeetingHandler().resetTransition();
        }, 200);
    }

    @Override @AnyThread
    public void onMeetingStarted(String meetingID) {

        Logger.logInfo(getLogTag(), "WEBRTC Meeting started.");

        // The HUD shows the meeting before the connection restarts; onMeetingStopped mirrors this
        // with false.
        CustomerAssistanceHUDFragment hudFragment = getHUDFragment();

        if (hudFragment != null) {
            hudFragment.setMeetingActive(true);
        }

        restartRTCConnection();
    }

    @Override @AnyThread
    public void onMeetingStopped() {

        Logger.logInfo(getLogTag(), "WEBRTC: Meeting stopped.");

        CustomerAssistanceHUDFragment hudFragment = getHUDFragment();

        if (hudFragment != null) {
            hudFragment.setMeetingActive(false);
        }

        restartRTCConnection();
    }

    private void updateLocationAndSendResult() {
        final WeakReference<CustomerRoleAssistanceActivity> weakSelfRef = new WeakReference<>(this);

        // Success sends the location. Failures are logged and mapped to negative responses: a
        // missing location manager gives 1 "Feature not supported.", location domain code 2 gives
        // 4 "Request not authorized.", and anything else gives 2 "Request failed.".
        requestLocationUpdate(new Blocks.Completion<>((location) -> Utilities.unwrapObjectAndExecuteBlock(weakSelfRef, (self) -> self.getProtocolHandler().sendPositionPositiveResponse(location)), (error) -> Utilities.unwrapObjectAndExecuteBlock(weakSelfRef, self -> {

            Logger.logError(self.getLogTag(), "Failed to update location.", error);

            int errorCode;
            String errorMessage;

            if (error instanceof Error) {

                Error knownError = (Error)error;
                int code = knownError.getCode();
                String domain = knownError.getDomain();

                if (domain.equals(ERROR_DOMAIN) && code == ERROR_MISSING_LOCATION_MANAGER) {
                    errorCode = 1;
                    errorMessage = "Feature not supported.";
                } else if (domain.equals("location") && code == 2) {
                    errorCode = 4;
                    errorMessage = "Request not authorized.";
                } else {
                    errorCode = 2;
                    errorMessage = "Request failed.";
                }
            } else {
                errorCode = 2;
                errorMessage = "Request failed.";
            }

            getProtocolHandler().sendPositionNegativeResponse(errorCode, errorMessage);
        })));
    }

    @Override
    protected void downloadImage(String url, boolean shouldBypassCache, Blocks.Completion<Image> completion) {
        // Image download is not offered in this role, so completion always gets
        // FEATURE_UNSUPPORTED.
        completion.executeWithError(ErrorFactory.newError(ErrorCode.FEATURE_UNSUPPORTED, "Download image not supported."));
    }

    // Trackables

    private void raycastPoint(Geometry.Point point2D, Blocks.Completion<Geometry.Point3D> completion) {

        // Point coordinates are converted to pixels for the tracker. A missing or stopped tracker,
        // or a result with fewer than 3 values, ends in an error with code Integer.MAX_VALUE.
        InputBackendTracker arTracker = this.arTracker;

        if (arTracker != null && arTracker.isStarted()) {
            arTracker.immersePoint(
                    Utilities.getPixelsFromPoints(this, point2D.getX()),
                    Utilities.getPixelsFromPoints(this, point2D.getY()),
                    (point3D) -> {

                        if (point3D == null || point3D.length < 3) {
                            completion.executeWithError(new Error(getClass().getSimpleName(), Integer.MAX_VALUE));
                        } else {

                            Geometry.Point3D p3 = new Geometry.Point3D(
                                    point3D[0],
                                    point3D[1],
                                    point3D[2]
                            );

                            completion.executeWithResult(p3);
                        }
                    }
            );
        } else {
            completion.executeWithError(new Error(getClass().getSimpleName(), Integer.MAX_VALUE), true);
        }
    }

    private void continueTrackable(ModelShape.Trackable trackable, Geometry.Point point2D) {
        // Extends a trackable to a second screen point, given in rounded pixels.
        float x = Utilities.getPixelsFromPoints(this, point2D.getX());
        float y = Utilities.getPixelsFromPoints(this, point2D.getY());
        InputManager.continueTrackable(trackable.identifier, Math.round(x), Math.round(y));
    }

    private ModelShape.Trackable createTrackable(Geometry.Point point2D, int primitive, int flags, long modelID) {

        // Creates a native trackable at the point in rounded pixels, with 1 OR-ed into flags. ID 0
        // means failure and gives null. The returned object carries InputManager::deleteTrackable
        // for releasing it.
        float x = Utilities.getPixelsFromPoints(this, point2D.getX());
        float y = Utilities.getPixelsFromPoints(this, point2D.getY());
        long trackableID = InputManager.createTrackable(Math.round(x), Math.round(y), 1 | flags, primitive, modelID);
        if (trackableID == 0) {
            return null;
        }

        return new ModelShape.Trackable(point2D, trackableID, InputManager::deleteTrackable);
    }

    private ModelShape.Trackable prepareTrackable(Geometry.Point point2D) {
        return createTrackable(point2D, 2, 256, 0L);
    }

    private void updateTrackable(ModelShape.Trackable trackable, int primitive, int flags, long modelID) {
        // Swaps primitive, flags and model of an existing trackable, with 1 OR-ed into flags as in
        // createTrackable.
        InputManager.updateTrackable(trackable.identifier, 1 | flags, primitive, modelID);
    }

    // Trackables :: Extensions

    private ModelShape.Trackable newModelArrowTrackable(Geometry.Point anchor, Geometry.Point head) {

        // Anchored at the first point and continued to the second. Both delegate entry points pass
        // the head first and the tail second, matching the log labels.
        ModelShape.Trackable trackable = createTrackable(anchor, 1, 256, loadArrowModel().identifier);
        if(trackable != null) {
            continueTrackable(trackable, head);
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D arrow. [head = '%s'; tail = '%s']", anchor, head));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D arrow. [head = '%s'; tail = '%s']", anchor, head));
        }
        return trackable;
    }

    private ModelShape.Trackable newModelBlinkTrackable(Geometry.Point anchor, float size) {

        // Anchored at the point and continued half the size toward smaller y. Anchor (100,200)
        // with size 40 continues to (100,180).
        ModelShape.Trackable trackable = createTrackable(anchor, 1, 27787520, loadBlinkModel().identifier);
        if (trackable != null) {
            Geometry.Point point2D = new Geometry.Point(anchor.getX(), anchor.getY() - (size / 2));
            continueTrackable(trackable, point2D);
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D blink. [anchor = '%s'; height = '%s']", anchor, size));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D blink. [anchor = '%s'; height = '%s']", anchor, size));
        }
        return trackable;
    }

    private ModelShape.Trackable newModelImageTrackable(Geometry.Rect point2D, int drawableID) {

        Models.Model model = loadImageModel(drawableID);

        if (model == null) {
            Logger.logError(this, String.format(Locale.US, "Failed to load model for 3D image. [boundingRect = '%s']", point2D));
            return null;
        }

        Geometry.Point point2D1;
        float height;

        int flags;

        // Spinning arrows are anchored at the center and continue half the height; other images
        // anchor at bottom center and continue the full height. Rect origin (10,20), size 40x60:
        // spinning anchors at (30,50), others at (30,80), and both continue to (30,20).
        if (drawableID == R.drawable.assistance_drawing_arrow_spinning_clockwise) {
            flags = 0x400000 | 524544 | 0x40000;
            point2D1 = point2D.getCenter();
            height = point2D.getSize().getHeight() / 2;
        } else if (drawableID == R.drawable.assistance_drawing_arrow_spinning_counterclockwise) {
            flags = 0x400000 | 256 | 0x40000;
            point2D1 = point2D.getCenter();
            height = point2D.getSize().getHeight() / 2;
        } else {
            flags = 256;
            height = point2D.getSize().getHeight();
            point2D1 = new Geometry.Point(point2D.getCenter().getX(), point2D.getOrigin().getY() + height);
        }

        ModelShape.Trackable trackable = createTrackable(point2D1, 2, flags, model.identifier);

        if (trackable != null) {
            Geometry.Point point2D2 = new Geometry.Point(point2D1.getX(), point2D1.getY() - height);
            continueTrackable(trackable, point2D2);
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D image. [boundingRect = '%s']", point2D));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D image. [boundingRect = '%s']", point2D));
        }

        return trackable;
    }

    private ModelShape.Trackable newModelLineTrackable(List<Geometry.Point> points) {

        ModelShape.Trackable trackable = null;

        // The first point that yields a trackable becomes its start, and later points extend it.
        // Points before a successful create are skipped, and an empty list gives null.
        for (Geometry.Point point2D : points) {

            if (trackable == null) {
                trackable = createTrackable(point2D, 0, 0, 0L);
            } else {
                continueTrackable(trackable, point2D);
            }
        }

        Geometry.Point origin = Utilities.getFirstListItem(points);
        Geometry.Point end = Utilities.getLastListItem(points);

        if (trackable != null) {
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D line. [origin = '%s', end = '%s']", origin, end));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D line. [origin = '%s', end = '%s']", origin, end));
        }

        return trackable;
    }

    private ModelShape.Trackable newModelMarkTrackable(Geometry.Point anchor, float height) {

        // Same geometry as the blink: continued half the height toward smaller y.
        ModelShape.Trackable trackable = createTrackable(anchor, 1, 256, loadMarkModel().identifier);

        if (trackable != null) {
            Geometry.Point point2D = new Geometry.Point(anchor.getX(), anchor.getY() - (height / 2));
            continueTrackable(trackable, point2D);
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D mark. [anchor = '%s'; height = '%s']", anchor, height));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D mark. [anchor = '%s'; height = '%s']", anchor, height));
        }

        return trackable;
    }

    private ModelShape.Trackable newModelSymbolTrackable(Geometry.Point point2D, float height, int drawableID) {

        // A drawable without a symbol name gives no model and null. Otherwise the symbol is
        // anchored at the point and continued the full height toward smaller y.
        Models.Model model = loadSymbolModel(drawableID);

        if (model == null) {
            Logger.logError(this, String.format(Locale.US, "Failed to load model for 3D symbol. [anchor = '%s'; height = '%s']", point2D, height));
            return null;
        }

        ModelShape.Trackable trackable = createTrackable(point2D, 2, 256, model.identifier);

        if (trackable != null) {
            Geometry.Point point2D1 = new Geometry.Point(point2D.getX(), point2D.getY() - height);
            continueTrackable(trackable, point2D1);
            Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D symbol. [anchor = '%s'; height = '%s']", point2D, height));
        } else {
            Logger.logError(this, String.format(Locale.US, "Failed to create trackable for 3D symbol. [anchor = '%s'; height = '%s']", point2D, height));
        }

        return trackable;
    }

    private ModelShape.Trackable newModelTextTrackable(ModelShape.Trackable base, String value, Integer argb) {

        // Reuses the given trackable: its model becomes the text model, and it is continued one
        // 16-size font height above its anchor. The same object is returned.
        Models.Model model = loadTextModel(value, argb);
        updateTrackable(base, 2, 256, model.identifier);

        Geometry.Point anchor2D = base.anchor2D;
        Geometry.Point point2D = new Geometry.Point(anchor2D.getX(), anchor2D.getY() - Utilities.getPointsFromFontSize(this, 16f));
        continueTrackable(base, point2D);

        Logger.logDebug(this, String.format(Locale.US, "Created trackable for 3D text. [anchor = '%s'; text = '%s']", base.anchor2D, value));

        return base;
    }

    // Models

    private Models.Model loadModel(String identifier, Utilities.Getter<Models.Model> provider) {

        // Models are shared through the static Models.models map keyed by name, so the provider
        // runs only on a cache miss. onDestroy clears the map.
        Models.Model model = Models.models.get(identifier);

        if (model == null) {
            model = provider.get();
            Models.models.put(identifier, model);
        }

        return model;
    }

    private Models.Model loadArrowModel() {
        return loadModel("arrow", () -> new Models.Model(InputManager.loadModel(getAssets(), "models/arrow-down.raw"), InputManager::deleteModel));
    }

    /**
     * Blink and mark both use sphere.raw but under separate keys, so each keeps its own loaded
     * model.
     */
    private Models.Model loadBlinkModel() {
        return loadModel("blink", () -> new Models.Model(InputManager.loadModel(getAssets(), "models/sphere.raw"), InputManager::deleteModel));
    }

    private Models.Model loadImageModel(int drawable) {

        // Null when the drawable has no image model name. Loaded models are keyed as "image:
        // <name>" and read from models/<name>.raw.
        return Utilities.ifLet(imageModelNameForTag(drawable), (Utilities.IfLetGetBlock<String, Models.Model>) (modelName) ->

                loadModel(
                        String.format(Locale.US, "image: %s", modelName),
                        () -> new Models.Model(InputManager.loadModel(getAssets(), String.format(Locale.US, "models/%s.raw", modelName)), InputManager::deleteModel)
                )
        );
    }

    private Models.Model loadMarkModel() {
        return loadModel("mark", () -> new Models.Model(InputManager.loadModel(getAssets(), "models/sphere.raw"), InputManager::deleteModel));
    }

    private Models.Model loadSymbolModel(int drawable) {

        return Utilities.ifLet(symbolModelNameForTag(drawable), (Utilities.IfLetGetBlock<String, Models.Model>) (modelName) ->

                loadModel(
                        String.format(Locale.US, "symbol: %s", modelName),
                        () -> new Models.Model(InputManager.loadModel(getAssets(), String.format(Locale.US, "models/%s.raw", modelName)), InputManager::deleteModel)
                )
        );
    }

    private Models.Model loadTextModel(String text, Integer argb) {

        // Keyed by color and text, so each distinct pair loads its own model. A null color renders
        // white but appears as "null" in the key.
        return loadModel(
                String.format(Locale.US, "text (%d): %s", argb, text),
                () -> new Models.Model(InputManager.createTextModel(text, Utilities.replaceIfNull(argb, Color.WHITE)), InputManager::deleteModel)
        );
    }

    // Models :: Extensions

    private String symbolModelNameForTag(int drawable) {

        // Values 1 to 9 map to numbered round symbols, so 3 gives "round-3". The named drawables
        // below are checked only after that range.
        if (drawable > 0 && drawable < 10) {
            return String.format(Locale.US, "round-%d", drawable);
        }

        switch (drawable) {

            case R.drawable.assistance_toolbar_button_drawing_tool_shape_question_mark_on_image: {
                return "round-question";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_shape_x_on_image: {
                return "round-cross";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_shape_v_on_image: {
                return "round-check";
            }
            default: {
                return null;
            }
        }
    }

    private String imageModelNameForTag(int drawable) {

        // Maps image drawables to model file names under models/. Unknown drawables give null, and
        // then no model is loaded.
        switch (drawable) {

            case R.drawable.assistance_drawing_arrow_spinning_clockwise: {
                return "arrow-cw";
            }
            case R.drawable.assistance_drawing_arrow_spinning_counterclockwise: {
                return "arrow-ccw";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_boots_on_image: {
                return "round-boots";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_ear_protection_on_image: {
                return "round-face-w-headphones";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_eye_protection_on_image: {
                return "round-face-w-glasses";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_gloves_on_image: {
                return "round-gloves";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_harmful_on_image: {
                return "danger-cross";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_toxic_on_image: {
                return "danger-death";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_1_on_image: {
                return "triangle-exclamation";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_2_on_image: {
                return "triangle-danger";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_falling_on_image: {
                return "triangle-fall-back";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_flammable_on_image: {
                return "triangle-fire";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_high_voltage_on_image: {
                return "triangle-power";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_hot_surface_on_image: {
                return "triangle-heat";
            }
            case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_tripping_on_image: {
                return "triangle-fall-front";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Reacts to headset events on the UI thread. A connect resets local capabilities and switches
     * to camera 32 unless it is already active or pending. A disconnect only resets capabilities.
     */
    private static class IristickObserver extends BaseObserver<CustomerRoleAssistanceActivity<?>> implements Iristick.Observer {

        public IristickObserver(CustomerRoleAssistanceActivity<?> referent) {
            super(referent);
        }

        @Override
        public void onIristickHeadsetConnected(@NonNull final String identifier) {
            Iristick.Observer.super.onIristickHeadsetConnected(identifier);

            execute((self) -> self.postOnUiThread(() -> {
                self.resetLocalCapabilities();
                if (InputManager.getActiveOrPendingCamera() != 32) {
                    Logger.logInfo("CustomerRoleAssistanceActivity", "Iristick connected - switching camera");
                    InputManager.setActiveCamera(32, null);
                }
            }));
        }

        @Override
        public void onIristickHeadsetDisconnected(@NonNull final String identifier) {
            Iristick.Observer.super.onIristickHeadsetDisconnected(identifier);

            execute((self) -> self.postOnUiThread(self::resetLocalCapabilities));
        }
    }
}
