/*
 * Translates between short command names exchanged with a remote assistance peer and calls on a
 * local Delegate and a set of Observers. Incoming traffic enters through handleCommand, which
 * looks the name up in a table of handler methods. Each handler parses its text or JSON content
 * and then calls the delegate, notifies observers or answers the peer. Outgoing send methods build
 * the matching content and pass it to the delegate's onSendCommand, so the delegate owns the
 * transport. 3D anchoring links a request to its later response through per-shape-ID maps of
 * pending completions, prepared trackables and their timers. Flags set by the owner (AR v2,
 * draw-shape support, expert mode) choose between protocol variants for both directions.
 */
package com.dorvano.client.dependencies.webrtc;

import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static com.jackfelle.jfkit.utilities.Utilities.ifLet;
import static com.jackfelle.jfkit.utilities.Utilities.ifLetAs;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.assistance.drawings.ShapeIDGenerator;
import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.assistance.drawings.shapes.flat.FlatArrowShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatBlinkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatClosedShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatImageShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLineShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLivePointerShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatMarkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatOvalShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatPointShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatRectShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.assistance.drawings.shapes.model.ModelArrowShape;
import com.dorvano.assistance.drawings.shapes.model.ModelBlinkShape;
import com.dorvano.assistance.drawings.shapes.model.ModelImageShape;
import com.dorvano.assistance.drawings.shapes.model.ModelLineShape;
import com.dorvano.assistance.drawings.shapes.model.ModelMarkShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.assistance.drawings.shapes.model.ModelSymbolShape;
import com.dorvano.assistance.drawings.shapes.model.ModelTextShape;
import com.dorvano.assistance.drawings.shapes.old.Line;
import com.dorvano.assistance.drawings.shapes.old.Point;
import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.dependencies.webrtc.views.TextDrawable;
import com.dorvano.client.dependencies.webrtc.views.TextDrawableFactory;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Colors;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.dorvano.video.InputManager;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RTCStats;

public class AssistanceProtocolHandler extends AppObject {

    /**
     * How long a request this side sent with sendDrawShape3DAnchorRequest waits for its answer
     * before the timer fails the pending completion; used only by
     * setUpDrawShape3DAnchorRequestTimerForShapeID.
     */
    private static final long DRAW_SHAPE_3D_ANCHOR_REQUEST_TIMEOUT = 5000;
    /**
     * How long a trackable prepared for a peer's V2 anchor request stays available to a later text
     * shape with the same ID. After this the response timer releases it, and newModelTextShape for
     * that ID returns null.
     */
    private static final long DRAW_SHAPE_3D_ANCHOR_RESPONSE_TIMEOUT = 300000;

    /**
     * A received tmat array is used only when it has exactly this many entries; any other length,
     * like a missing array, is reported to the delegate as null tracking.
     */
    private static final int DRAW_SHAPE_3D_MATRIX_SIZE = 16;

    /**
     * Held weakly, so this handler never keeps its owner alive. Once the owner is collected,
     * getDelegate returns null: delegate-bound commands are dropped, and sendCommand sends
     * nothing.
     */
    private final WeakReference<Delegate> delegate;

    /**
     * These four values are written by the owner and read from whatever thread delivers commands,
     * so they are only touched through the synchronized accessors below, which lock on this
     * instance.
     */
    private boolean _arv2Supported;
    private boolean _drawShapeCommandSupported;
    private boolean _expertModeActive;
    /**
     * Capture frame size from the last artracking command, or null when that command had a zero
     * framewidth or frameheight. getRelativePointInPeerDrawingBounds reads it to map outgoing
     * anchor points into the peer's frame.
     */
    private Geometry.Size _peerCaptureFrameSize;


    /**
     * Completions of V1 anchor requests sent by this side, keyed by shape ID, waiting for a 3D
     * point from the peer. An entry leaves the map exactly once, through the response or the
     * timeout, and all access is synchronized on the map itself.
     */
    private final Map<String, Blocks.Completion<Geometry.Point3D>> drawShape3DAnchorRequestsV1
            = new HashMap<>();

    /**
     * V2 counterpart of the map above: the completion only learns success or failure, because in
     * V2 the 3D data stays with the peer that answered.
     */
    private final Map<String, Blocks.SimpleCompletion> drawShape3DAnchorRequestsV2
            = new HashMap<>();

    /**
     * Request timeout timers by shape ID. This map and the response-timer map are read and written
     * only inside blocks passed to Handlers.runOnMainHandler, never under a lock.
     */
    private final Map<String, Timer> drawShape3DAnchorRequestTimers
            = new HashMap<>();

    /**
     * Trackables this side prepared while answering a peer's V2 anchor request, keyed by the
     * peer's shape ID. newModelTextShape removes one to anchor a text shape, so a 3D text shape
     * can only be built after a successful anchor exchange for the same ID.
     */
    private final Map<String, ModelShape.Trackable> drawShape3DAnchorResponses
            = new HashMap<>();

    /**
     * Expiry timers for the trackables above. A new entry replaces and cancels the old timer, and
     * releasing a trackable cancels its timer as well.
     */
    private final Map<String, Timer> drawShape3DAnchorResponseTimers
            = new HashMap<>();


    /**
     * Built per instance from unbound method references, which is why CommandHandler takes the
     * handler as its first argument. Lookup is exact and case-sensitive; a name not in the table
     * is only logged.
     */
    private final Map<String, CommandHandler> handlers = prepareHandlers();
    /**
     * Live pointers by ID. Incoming pointer updates reuse one object per ID, and outgoing pointers
     * are recorded when serialized, so that sendDrawClear can tell a pointer ID apart from an
     * ordinary shape ID.
     */
    private final Map<String, FlatLivePointerShape> livePointerShapes = new HashMap<>();
    /**
     * Listeners for events that go to many parties (background, bandwidth, recording,
     * notifications, toasts, pictures), as opposed to the single Delegate that acts on commands.
     */
    private final ObserversController<Observer> observers = new ObserversController<>();




    /**
     * Only the delegate is stored here; flags start false and the peer frame size null until the
     * owner and the peer set them.
     */
    public AssistanceProtocolHandler(Delegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }




    public synchronized boolean isARv2Supported() {
        return _arv2Supported;
    }

    public synchronized void setARv2Supported(boolean arv2Supported) {
        _arv2Supported = arv2Supported;
    }

    /**
     * Returns null once the weakly held delegate is gone, and every caller checks for that before
     * use.
     */
    public Delegate getDelegate() {
        return Utilities.unwrapObject(this.delegate);
    }

    public synchronized boolean isDrawShapeCommandSupported() {
        return _drawShapeCommandSupported;
    }

    public synchronized void setDrawShapeCommandSupported(boolean drawShapeCommandSupported) {
        _drawShapeCommandSupported = drawShapeCommandSupported;
    }

    public synchronized boolean isExpertModeActive() {
        return _expertModeActive;
    }

    public synchronized void setExpertModeActive(boolean expertModeActive) {
        _expertModeActive = expertModeActive;
    }

    /**
     * Private because only onAugmentedRealityMatricesChanged writes it and
     * getRelativePointInPeerDrawingBounds reads it.
     */
    private synchronized Geometry.Size getPeerCaptureFrameSize() {
        return _peerCaptureFrameSize;
    }

    private synchronized void setPeerCaptureFrameSize(Geometry.Size peerCaptureFrameSize) {
        _peerCaptureFrameSize = peerCaptureFrameSize;
    }




    /**
     * Fails the waiting V1 or V2 completion with code Integer.MAX_VALUE. Receiving that code means
     * a timeout or a missing point, not a peer-reported error.
     */
    private void cancelDrawShape3DAnchorRequestForShapeID(String shapeID) {
        // The caller does not know which variant registered the ID, so both maps are drained. If a
        // response already took the completion, the lookup finds nothing and nothing runs.
        Blocks.Completion<Geometry.Point3D> completion = releaseDrawShape3DAnchorRequestV1ForShapeID(shapeID);
        Blocks.SimpleCompletion completionV2 = releaseDrawShape3DAnchorRequestV2ForShapeID(shapeID);

        if (completion != null) {
            Error error = new Error(getClass().getSimpleName(), Integer.MAX_VALUE);

            completion.executeWithError(error);
        }

        if (completionV2 != null) {
            Error error = new Error(getClass().getSimpleName(), Integer.MAX_VALUE);

            completionV2.executeWithError(error);
        }
    }

    /**
     * Removes and returns in one step under the map's lock. When a response and a timeout race for
     * one ID, only the first caller gets the completion and the other gets null, so a completion
     * never runs twice.
     */
    private Blocks.Completion<Geometry.Point3D> releaseDrawShape3DAnchorRequestV1ForShapeID(
            String shapeID
    ) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorRequestsV1) {
            Blocks.Completion<Geometry.Point3D> completion = drawShape3DAnchorRequestsV1.get(shapeID);

            if (completion != null) {
                drawShape3DAnchorRequestsV1.remove(shapeID);
            }

            return completion;
        }
    }

    /**
     * Same take-once rule as the V1 map, for completions registered by
     * sendDrawShape3DAnchorRequestV2.
     */
    private Blocks.SimpleCompletion releaseDrawShape3DAnchorRequestV2ForShapeID(String shapeID) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorRequestsV2) {
            Blocks.SimpleCompletion completion = drawShape3DAnchorRequestsV2.get(shapeID);

            if (completion != null) {
                drawShape3DAnchorRequestsV2.remove(shapeID);
            }

            return completion;
        }
    }

    /**
     * Cancels the expiry timer along with the removal, so a trackable consumed by a text shape
     * leaves no timer behind. When the expiry timer itself calls this, the trackable is simply
     * dropped.
     */
    private ModelShape.Trackable releaseDrawShape3DAnchorResponseForShapeID(String shapeID) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorResponses) {
            tearDownDrawShape3DAnchorResponseTimerForShapeID(shapeID);

            ModelShape.Trackable trackable = drawShape3DAnchorResponses.get(shapeID);

            if (trackable != null) {
                drawShape3DAnchorResponses.remove(shapeID);
            }

            return trackable;
        }
    }

    /**
     * A second request for the same ID replaces the first completion, which is then never called
     * by this class.
     */
    private void retainDrawShape3DAnchorRequestV1ForShapeID(
            String shapeID,
            @NonNull Blocks.Completion<Geometry.Point3D> completion
    ) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorRequestsV1) {
            drawShape3DAnchorRequestsV1.put(shapeID, completion);
        }
    }

    /**
     * Registered by sendDrawShape3DAnchorRequestV2 before the request goes out, and taken by the
     * response handler or the timeout.
     */
    private void retainDrawShape3DAnchorRequestV2ForShapeID(
            String shapeID,
            @NonNull Blocks.SimpleCompletion completion
    ) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorRequestsV2) {
            drawShape3DAnchorRequestsV2.put(shapeID, completion);
        }
    }

    /**
     * Called from onPrepareAnchor3DSuccess while holding the map's lock. The old timer is torn
     * down first, so preparing the same ID again starts a fresh expiry window instead of leaving
     * an older timer to drop the new trackable.
     */
    private void retainDrawShape3DAnchorResponseForShapeID(
            String shapeID,
            @NonNull ModelShape.Trackable trackable
    ) {
        //noinspection ConstantConditions

        synchronized (drawShape3DAnchorResponses) {
            tearDownDrawShape3DAnchorResponseTimerForShapeID(shapeID);

            drawShape3DAnchorResponses.put(shapeID, trackable);

            setUpDrawShape3DAnchorResponseTimerForShapeID(shapeID);
        }
    }




    /**
     * Incoming dispatch table. CALL_STATISTICS and RESTART_HANDSHAKE exist in Commands but are
     * only sent from here, so receiving them gives the unknown-command warning.
     */
    private static Map<String, CommandHandler> prepareHandlers() {
        Map<String, CommandHandler> handlers = new HashMap<>();

        handlers.put(Commands.APP_BACKGROUND_STATE_CHANGED, AssistanceProtocolHandler::onAppBackgroundStateChanged);
        handlers.put(Commands.AUGMENTED_REALITY_CALIBRATION_ACTIVATED, AssistanceProtocolHandler::onAugmentedRealityCalibrationActivated);
        handlers.put(Commands.AUGMENTED_REALITY_CALIBRATION_DEACTIVATED, AssistanceProtocolHandler::onAugmentedRealityCalibrationDeactivated);
        handlers.put(Commands.AUGMENTED_REALITY_MATRICES_CHANGED, AssistanceProtocolHandler::onAugmentedRealityMatricesChanged);
        handlers.put(Commands.BANDWIDTH_STATE_CHANGED, AssistanceProtocolHandler::onBandwidthStateChanged);
        handlers.put(Commands.CAPABILITIES_CHANGED, AssistanceProtocolHandler::onCapabilitiesChanged);
        handlers.put(Commands.CHANGE_CAMERA_EXPOSURE, AssistanceProtocolHandler::onChangeCameraExposure);
        handlers.put(Commands.CHANGE_CAMERA_VIDEO_PARAMETERS, AssistanceProtocolHandler::onChangeCameraVideoParameters);
        handlers.put(Commands.CHANGE_CAMERA_ZOOM, AssistanceProtocolHandler::onChangeCameraZoom);
        handlers.put(Commands.CHANGE_CAMERA_PITCH, AssistanceProtocolHandler::onChangeCameraPitch);
        handlers.put(Commands.DRAW_BLINK, AssistanceProtocolHandler::onDrawBlink);
        handlers.put(Commands.DRAW_CLEAR, AssistanceProtocolHandler::onDrawClear);
        handlers.put(Commands.DRAW_LINES, AssistanceProtocolHandler::onDrawLines);
        handlers.put(Commands.DRAW_MARK, AssistanceProtocolHandler::onDrawMark);
        handlers.put(Commands.DRAW_SHAPE_2D, AssistanceProtocolHandler::onDrawShape2D);
        handlers.put(Commands.DRAW_SHAPE_3D, AssistanceProtocolHandler::onDrawShape3D);
        handlers.put(Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST, AssistanceProtocolHandler::onDrawShape3DAnchorRequest);
        handlers.put(Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE, AssistanceProtocolHandler::onDrawShape3DAnchorResponse);
        handlers.put(Commands.DRAW_SHAPE_3D_REQUEST, AssistanceProtocolHandler::onDrawShape3DRequest);
        handlers.put(Commands.DRAW_SHAPE_3D_RESPONSE, AssistanceProtocolHandler::onDrawShape3DResponse);
        handlers.put(Commands.PICTURE, AssistanceProtocolHandler::onPicture);
        handlers.put(Commands.POSITION, AssistanceProtocolHandler::onPosition);
        handlers.put(Commands.PRESENT_MESSAGE, AssistanceProtocolHandler::onPresentMessage);
        handlers.put(Commands.PRESENT_TOAST, AssistanceProtocolHandler::onPresentToast);
        handlers.put(Commands.SEND_LOGS, AssistanceProtocolHandler::onSendLogs);
        handlers.put(Commands.SPEECH_SPEAKING_STATE_CHANGED, AssistanceProtocolHandler::onSpeechSpeakingStateChanged);
        handlers.put(Commands.SWITCH_CAMERA, AssistanceProtocolHandler::onSwitchCamera);
        handlers.put(Commands.TOGGLE_ASSISTANCE_RECORDING, AssistanceProtocolHandler::onToggleAssistanceRecording);
        handlers.put(Commands.TOGGLE_AUGMENTED_REALITY_REQUEST, AssistanceProtocolHandler::onToggleAugmentedRealityRequest);
        handlers.put(Commands.TOGGLE_AUGMENTED_REALITY_RESPONSE, AssistanceProtocolHandler::onToggleAugmentedRealityResponse);
        handlers.put(Commands.TOGGLE_BARCODE_SCANNING, AssistanceProtocolHandler::onToggleBarcodeScanning);
        handlers.put(Commands.TOGGLE_DEMO_MODE, AssistanceProtocolHandler::onToggleDemoMode);
        handlers.put(Commands.TOGGLE_FREEZE_REQUEST, AssistanceProtocolHandler::onToggleFreezeRequest);
        handlers.put(Commands.TOGGLE_FREEZE_RESPONSE, AssistanceProtocolHandler::onToggleFreezeResponse);
        handlers.put(Commands.TOGGLE_PHOTO_SHARING_REQUEST, AssistanceProtocolHandler::onTogglePhotoSharingRequest);
        handlers.put(Commands.TOGGLE_PHOTO_SHARING_RESPONSE, AssistanceProtocolHandler::onTogglePhotoSharingResponse);
        handlers.put(Commands.TOGGLE_SCREEN_SHARING, AssistanceProtocolHandler::onToggleScreenSharing);
        handlers.put(Commands.TOGGLE_TORCH, AssistanceProtocolHandler::onToggleTorch);
        handlers.put(Commands.TOGGLE_VIDEO_STREAM, AssistanceProtocolHandler::onToggleVideoStream);

        return handlers;
    }




    /**
     * Entry point for every received command, run synchronously on the caller's thread. The
     * content is the raw string, and each handler decides whether it is a boolean, a number, a
     * keyword or JSON. Unknown names are logged with their content and never answered.
     */
    public void handleCommand(String command, String content) {
        CommandHandler handler = handlers.get(command);

        if (handler != null) {
            handler.handle(this, content);
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    command,
                    content
            };

            String warningMessage = String.format(
                    format,
                    "Unknown command received. [command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logWarning(getLogTag(), warningMessage);
        }
    }

    /**
     * Shorthand with the defaults: not replaceable, minimum interval 0.
     */
    private void sendCommand(@NonNull String command, Object content) {
        sendCommand(command, content, false);
    }

    private void sendCommand(@NonNull String command, Object content, boolean replaceable) {
        sendCommand(command, content, replaceable, 0);
    }

    /**
     * All outgoing traffic passes through here. The content may be a Boolean, an Integer, a String
     * or an org.json value, and the delegate serializes and transmits it; replaceable and
     * minInterval are passed through for the delegate to apply.
     */
    private void sendCommand(
            @NonNull String command,
            Object content,
            boolean replaceable,
            long minInterval
    ) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onSendCommand(this, command, content, replaceable, minInterval);
    }




    /**
     * Content is a plain boolean string; Boolean.parseBoolean reads only true (any case) as true,
     * and everything else as false.
     */
    private void onAppBackgroundStateChanged(String content) {
        boolean background = Boolean.parseBoolean(content);
        observers.notifyObservers(observer -> observer.onBackgroundUpdated(this, background), false);
    }

    /**
     * The content is ignored for both calibration commands; the command name alone carries the on
     * or off state.
     */
    private void onAugmentedRealityCalibrationActivated(String content) {
        ifLet(getDelegate(), delegate -> delegate.onAugmentedRealityCalibrationStateChanged(this, true));
    }

    private void onAugmentedRealityCalibrationDeactivated(String content) {
        ifLet(getDelegate(), delegate -> delegate.onAugmentedRealityCalibrationStateChanged(this, false));
    }

    /**
     * Reads the peer's tracking state: tmat for the view matrix, width and height for the bounds
     * ratio, framewidth and frameheight for the capture frame, and fov. A matrix that is missing
     * or the wrong length, or a zero height, is reported as null tracking with zero fov and ratio.
     * An empty object, as sent by sendAugmentedRealityMatricesChanged for a null matrix, takes the
     * first of these exits.
     */
    private void onAugmentedRealityMatricesChanged(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        @Nullable JSONArray jsonArray = JSON.optJSONArray(jsonObject, "tmat");
        @Nullable float[] viewMatrix = getDrawShapeARViewMatrixFromJSONArray(jsonArray);

        if (viewMatrix == null) {
            delegate.onARTracking(this, null, 0, 0);
            return;
        }

        // For example, width 1920 and height 1080 give a ratio of about 1.778.
        @Nullable Float boundsRatio = getPeerDrawingBoundsRatioFromJSONObject(jsonObject);

        if (boundsRatio == null) {
            delegate.onARTracking(this, null, 0, 0);
            return;
        }

        // Stored before the delegate is called, even when null, so anchor requests sent after this
        // command map their points with this frame's shape.
        Geometry.Size peerCaptureFrameSize = getPeerCaptureFrameSizeFromJSONObject(jsonObject);
        setPeerCaptureFrameSize(peerCaptureFrameSize);

        // fov is read only after both checks pass, so a lost-tracking report always carries 0.
        float fov = JSON.getDouble(jsonObject, "fov").floatValue();
        delegate.onARTracking(this, viewMatrix, fov, boundsRatio);
    }

    /**
     * Lowercased first, so OK and ok are the same. Only ok, orange and red map to a state; any
     * other word notifies nobody.
     */
    private void onBandwidthStateChanged(String content) {
        BandwidthState bandwidthState = bandwidthStateFromString(content.toLowerCase());

        if (bandwidthState != null) {
            observers.notifyObservers(observer -> observer.onBandwidthUpdated(this, bandwidthState), false);
        }
    }

    /**
     * Keys with no matching AssistanceCapabilities.Capability are dropped in
     * capabilitiesFromJSONObject, so the delegate may get an empty map.
     */
    private void onCapabilitiesChanged(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        @Nullable Map<AssistanceCapabilities.Capability, Boolean> capabilities = capabilitiesFromJSONObject(jsonObject);
        if (capabilities == null) return;

        @Nullable Delegate delegate = getDelegate();
        if (delegate != null) delegate.onCapabilities(this, capabilities);
    }

    /**
     * Content is a bare number such as 0.5, parsed with Float.parseFloat.
     */
    private void onChangeCameraExposure(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onChangeCameraExposure(this, Float.parseFloat(content));
    }

    /**
     * Width and height are read as integers from a JSON object and passed on unchanged.
     */
    private void onChangeCameraVideoParameters(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        int width = JSON.getInteger(jsonObject, "width");
        int height = JSON.getInteger(jsonObject, "height");

        delegate.onChangeCameraVideoParameters(this, width, height);
    }

    private void onChangeCameraZoom(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onChangeCameraZoom(this, Float.parseFloat(content));
    }

    /**
     * Case-sensitive: only the exact string down yields true; every other value yields false.
     */
    private void onChangeCameraPitch(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onChangeCameraPitch(this, content.equals("down"));
    }

    /**
     * Legacy blink: the content is a JSON object with x, y and color. Every legacy blink gets the
     * same fixed ID, unlike the per-segment IDs given in onDrawLines.
     */
    private void onDrawBlink(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        @Nullable Point point = version_2_8_pointShapeFromJSONObject(jsonObject);
        if (point == null) return;

        FlatBlinkShape shape = new FlatBlinkShape("BLINK");
        shape.setPrimaryColor(point.color);
        shape.setRelativePosition(new Geometry.Point(point.x, point.y));

        delegate.onDrawShape(this, shape);
    }

    /**
     * Without draw-shape support the content is not read, and the delegate gets a null ID. With
     * it, the content must be JSON, and a missing shapeid also gives null; an ID names a single
     * shape to clear.
     */
    private void onDrawClear(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        if (!isDrawShapeCommandSupported()) {
            delegate.onDrawClear(this, null);
            return;
        }

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_CLEAR,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Received wrong content. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        // optString yields null when shapeid is absent, so this also covers a drawclear sent by
        // sendDrawClear(null).
        @Nullable String shapeID = JSON.optString(jsonObject, "shapeid");
        delegate.onDrawClear(this, shapeID);
    }

    /**
     * Legacy lines: the content is a JSON array of segments, each with x1, y1, x2, y2 and color.
     * Each segment becomes its own two-point line shape with a freshly generated ID, so a polyline
     * of n points arrives as n-1 shapes. Entries that are not JSON objects are skipped.
     */
    private void onDrawLines(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONArray jsonArray = JSON.jsonArrayFromString(content);
        if (jsonArray == null) return;

        for (int i = 0; i < jsonArray.length(); i++) {
            @Nullable JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);
            @Nullable Line line = version_2_8_lineShapeFromJSONObject(jsonObject);
            if (line == null) continue;

            Point origin = line.origin;
            Point end = line.end;

            String uniqueID = ShapeIDGenerator.newShapeID();
            FlatLineShape shape = new FlatLineShape(uniqueID);
            shape.setPrimaryColor(line.color);

            List<Geometry.Point> relativePoints = Arrays.asList(
                    new Geometry.Point(origin.x, origin.y),
                    new Geometry.Point(end.x, end.y)
            );

            shape.setRelativePoints(relativePoints);

            delegate.onDrawShape(this, shape);
        }
    }

    /**
     * Legacy mark: same format as a legacy blink, and every legacy mark shares the fixed ID MARK.
     */
    private void onDrawMark(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        @Nullable Point point = version_2_8_pointShapeFromJSONObject(jsonObject);
        if (point == null) return;

        FlatMarkShape shape = new FlatMarkShape("MARK");
        shape.setPrimaryColor(point.color);
        shape.setRelativePosition(new Geometry.Point(point.x, point.y));

        delegate.onDrawShape(this, shape);
    }

    /**
     * Current 2D shape format. The type is lowercased before matching, so a mixed-case type from
     * the peer is accepted. livepointeroff needs only an id and removes that pointer both from the
     * local pointer map and from the delegate; every other type goes through
     * flatShapeFromJSONObject.
     */
    private void onDrawShape2D(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        @Nullable String type = JSON.optString(jsonObject, "type");
        if (type == null) return;

        type = type.toLowerCase();

        // The remover arrives as a drawshape of this type from the peer's sendDrawClear; without
        // an id it is ignored.
        if (type.equals(Shapes.LIVE_POINTER_REMOVER)) {
            @Nullable String shapeID = JSON.optString(jsonObject, "id");

            if (shapeID != null) {
                releaseLivePointerShapeForID(shapeID);
                delegate.onDrawClear(this, shapeID);
            }

            return;
        }

        // The type passed in is already lowercased, which is what the Shapes constants expect.
        @Nullable FlatShape shape = flatShapeFromJSONObject(jsonObject, type);

        if (shape == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_2D,
                    JSON.stringFromJSONObject(jsonObject)
            };

            String errorMessage = String.format(
                    format,
                    "Received corrupted shape. " + "[command = '%s'; jsonObject = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        delegate.onDrawShape(this, shape);
    }

    /**
     * The same JSON is a whole shape. Whether it becomes a flat shape (V1) or a model shape built
     * by the delegate (V2) depends only on the local isARv2Supported flag, not on any field in the
     * content.
     */
    private void onDrawShape3D(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Received wrong content. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        if (isARv2Supported()) {
            onDrawShape3DV2(jsonObject);
        } else {
            onDrawShape3DV1(jsonObject);
        }
    }

    /**
     * V1 builds a flat shape from the JSON's own type field. A complete anchor3D object in the
     * JSON becomes its AR anchor, so the 3D position travels with the shape.
     */
    private void onDrawShape3DV1(JSONObject jsonObject) {
        ifLet(getDelegate(), delegate -> {
            ifLet(flatShapeFromJSONObject(jsonObject), shape -> {
                delegate.onDrawShape(this, shape);
            }, () -> {
                Locale format = Locale.US;
                Object[] formatArguments = {
                        Commands.DRAW_SHAPE_3D,
                        jsonObject
                };

                String errorMessage = String.format(
                        format,
                        "Received corrupted shape. " + "[command = '%s'; jsonObject = '%s']",
                        formatArguments
                );

                Logger.logError(getLogTag(), errorMessage);
            });
        });
    }

    /**
     * V2 model shapes need the delegate and its stream drawing bounds to create a trackable, and a
     * text type also needs a trackable kept from an earlier anchor exchange for the same ID. Any
     * missing piece makes modelShapeFromJSONObject return null, which is logged.
     */
    private void onDrawShape3DV2(JSONObject jsonObject) {
        ifLet(getDelegate(), delegate -> {
            ifLet(modelShapeFromJSONObject(jsonObject), shape -> {
                delegate.onDrawShape(this, shape);
            }, () -> {
                Locale format = Locale.US;
                Object[] formatArguments = {
                        Commands.DRAW_SHAPE_3D,
                        jsonObject
                };

                String errorMessage = String.format(
                        format,
                        "Received corrupted shape. " + "[command = '%s'; jsonObject = '%s']",
                        formatArguments
                );

                Logger.logError(getLogTag(), errorMessage);
            });
        });
    }

    /**
     * The peer asks this side to turn a relative 2D point into a 3D anchor for shapeid. Without a
     * shape ID no answer can be addressed, so the problem is only logged. Without a usable point,
     * a negative answer goes back in whichever version is active.
     */
    private void onDrawShape3DAnchorRequest(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Received wrong content. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        String shapeID = JSON.optString(jsonObject, "shapeid");

        if (shapeID == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Missing shape ID. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        // The point must be an object with numeric x and y; point2DFromJSONObject returns null if
        // either is missing.
        @Nullable JSONObject point2DJSONObject = JSON.getJSONObject(jsonObject, "point");

        @Nullable Geometry.Point point2D = (
                point2DJSONObject != null ?
                        point2DFromJSONObject(point2DJSONObject) :
                        null
        );

        if (point2D == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Missing shape anchor 2D. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            // The V2 failure carries success false, code 1 and a text; the V1 failure is simply an
            // answer with a null point, which the receiver turns into an error.
            if (isARv2Supported()) {
                int errorCode = 1;
                String errorText = "Missing shape anchor 2D.";

                sendDrawShape3DAnchorResponseV2Negative(shapeID, errorCode, errorText);
            } else {
                sendDrawShape3DAnchorResponseV1(shapeID, null);
            }

            return;
        }

        if (isARv2Supported()) {
            onDrawShape3DAnchorRequestV2(shapeID, point2D);
        } else {
            onDrawShape3DAnchorRequestV1(shapeID, point2D);
        }
    }

    /**
     * V1 converts the point through the board view bounds and answers with the 3D point, or with a
     * null point when the bounds are missing or conversion fails. The callbacks hold this handler
     * weakly, so if it is collected before conversion finishes, no answer is sent.
     */
    private void onDrawShape3DAnchorRequestV1(String shapeID, Geometry.Point point2D) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable Geometry.Rect boardViewDrawingBounds = delegate.getBoardViewDrawingBounds(this);

        if (boardViewDrawingBounds != null) {
            WeakReference<AssistanceProtocolHandler> weakSelf = new WeakReference<>(this);

            // The relative point is made absolute within the board view bounds, because
            // convertPoint2DTo3D works on absolute positions.
            Geometry.Point absoluteAnchor2D = FlatShape.absoluteFromRelativePoint(point2D, boardViewDrawingBounds);

            delegate.convertPoint2DTo3D(this, absoluteAnchor2D, new Blocks.Completion<>(anchor3D -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    self.sendDrawShape3DAnchorResponseV1(shapeID, anchor3D);
                });
            }, error -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    Locale format = Locale.US;
                    Object[] formatArguments = {
                            Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                            shapeID,
                            point2D
                    };

                    String errorMessage = String.format(
                            format,
                            "Failed to convert point 2D to 3D. " +
                                    "[command = '%s'; shapeID = '%s'; anchor2D = '%s']",
                            formatArguments
                    );

                    Logger.logError(self.getLogTag(), errorMessage, error);

                    self.sendDrawShape3DAnchorResponseV1(shapeID, null);
                });
            }));
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                    shapeID,
                    point2D
            };

            String errorMessage = String.format(
                    format,
                    "Failed to convert point 2D to 3D: missing drawing bounds. " +
                            "[command = '%s'; shapeID = '%s'; anchor2D = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            sendDrawShape3DAnchorResponseV1(shapeID, null);
        }
    }

    /**
     * V2 uses the stream drawing bounds instead of the board view bounds. Rather than returning a
     * point, it asks the delegate to prepare a trackable, keeps it under the peer's shape ID, and
     * reports only success; the 3D data itself stays on this side.
     */
    private void onDrawShape3DAnchorRequestV2(String shapeID, Geometry.Point point2D) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable Geometry.Rect streamDrawingBounds = delegate.getStreamDrawingBounds(this);

        if (streamDrawingBounds != null) {
            Geometry.Point absoluteAnchor2D = FlatShape.absoluteFromRelativePoint(
                    point2D,
                    streamDrawingBounds
            );

            WeakReference<AssistanceProtocolHandler> weakSelf = new WeakReference<>(this);

            // Success and failure both go through weak self, so a collected handler neither stores
            // the trackable nor answers.
            delegate.prepareAnchor3D(this, absoluteAnchor2D, new Blocks.Completion<>(trackable -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    self.onPrepareAnchor3DSuccess(shapeID, trackable);
                });
            }, error -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    self.onPrepareAnchor3DFailure(shapeID, point2D, error);
                });
            }));
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                    shapeID,
                    point2D
            };

            String errorMessage = String.format(
                    format,
                    "Failed to prepare anchor3D: missing drawing bounds. " +
                            "[command = '%s'; shapeID = '%s'; anchor2D = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            int errorCode = 1;
            String errorDescription = "Failed to prepare anchor3D.";

            sendDrawShape3DAnchorResponseV2Negative(shapeID, errorCode, errorDescription);
        }
    }

    /**
     * Every preparation failure is answered with code 1 and a fixed text; the delegate's own error
     * goes only to the log.
     */
    private void onPrepareAnchor3DFailure(
            String shapeID,
            Geometry.Point point2D,
            @Nullable Error error
    ) {
        Locale format = Locale.US;
        Object[] formatArguments = {
                Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST,
                shapeID,
                point2D
        };

        String errorMessage = String.format(
                format,
                "Failed to prepare anchor3D. " +
                        "[command = '%s'; shapeID = '%s'; anchor2D = '%s']",
                formatArguments
        );

        Logger.logError(getLogTag(), errorMessage, error);

        int errorCode = 1;
        String errorDescription = "Failed to prepare anchor3D.";

        sendDrawShape3DAnchorResponseV2Negative(shapeID, errorCode, errorDescription);
    }

    /**
     * The trackable is stored before success is reported, so when the peer reacts by sending the
     * text shape with this ID, newModelTextShape already finds it.
     */
    private void onPrepareAnchor3DSuccess(String shapeID, ModelShape.Trackable trackable) {
        retainDrawShape3DAnchorResponseForShapeID(shapeID, trackable);
        sendDrawShape3DAnchorResponseV2Positive(shapeID);
    }

    /**
     * Answer to a request this side sent with sendDrawShape3DAnchorRequest. The request timer is
     * cancelled as soon as the shape ID is known, before the version is checked.
     */
    private void onDrawShape3DAnchorResponse(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Received wrong content. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        @Nullable String shapeID = JSON.optString(jsonObject, "shapeid");

        if (shapeID == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Missing shape ID. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        tearDownDrawShape3DAnchorRequestTimerForShapeID(shapeID);

        // A missing arv is treated like arv 1, so an answer without a version field is handled as
        // V1.
        String arv = JSON.optString(jsonObject, "arv");

        //noinspection ConstantConditions
        if (arv == null || arv.equals("1")) {
            onDrawShape3DAnchorResponseV1(shapeID, jsonObject);
        } else if (arv.equals("2")) {
            onDrawShape3DAnchorResponseV2(shapeID, jsonObject);
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE,
                    content
            };

            String errorMessage = String.format(
                    format,
                    "Unsupported response version. " + "[command = '%s'; content = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);
        }
    }

    /**
     * The completion is taken out first; if the timeout already took it, the answer is dropped. A
     * point missing x, y or z, or a null point, fails the completion with the same error code a
     * timeout uses.
     */
    private void onDrawShape3DAnchorResponseV1(String shapeID, JSONObject jsonObject) {
        @Nullable Blocks.Completion<Geometry.Point3D> completion = (
                releaseDrawShape3DAnchorRequestV1ForShapeID(shapeID)
        );

        if (completion == null) return;

        @Nullable JSONObject point3DJSONObject = JSON.optJSONObject(jsonObject, "point");
        @Nullable Geometry.Point3D point3D = point3DFromJSONObject(point3DJSONObject);

        if (point3D == null) {
            Error error = new Error(getClass().getSimpleName(), Integer.MAX_VALUE);
            completion.executeWithError(error);
        } else {
            completion.executeWithResult(point3D);
        }
    }

    /**
     * On success the completion runs with no value. Otherwise the Error carries errorcode (2 when
     * absent) and the optional errortext.
     */
    private void onDrawShape3DAnchorResponseV2(String shapeID, JSONObject jsonObject) {
        @Nullable Blocks.SimpleCompletion completion = (
                releaseDrawShape3DAnchorRequestV2ForShapeID(shapeID)
        );

        if (completion == null) return;

        boolean success = JSON.getBoolean(jsonObject, "success");

        if (success) {
            completion.execute();
            return;
        }

        int errorCode = JSON.getInteger(jsonObject, "errorcode", 2);
        @Nullable String errorDescription = JSON.optString(jsonObject, "errortext");
        Error error = new Error(getClass().getSimpleName(), errorCode, errorDescription);

        completion.executeWithError(error);
    }

    /**
     * The peer asks this side to place a shape in 3D and answer. The local AR flag picks the
     * variant, and the two variants answer in different formats.
     */
    private void onDrawShape3DRequest(String content) {
        if (isARv2Supported()) {
            onDrawShape3DRequestV2(content);
        } else {
            onDrawShape3DRequestV1(content);
        }
    }

    /**
     * V1: parse a flat shape, convert its absolute anchor to 3D through the board view bounds,
     * store that as the shape's AR anchor, then send the shape back and draw it here. Every
     * failure after parsing still sends the shape back, only without a newly computed anchor.
     */
    private void onDrawShape3DRequestV1(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_REQUEST,
                    content
            };

            String messageFormat = "Received wrong content. " + "[command = '%s'; content = '%s']";
            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);

            return;
        }

        @Nullable FlatShape shape = flatShapeFromJSONObject(jsonObject);

        if (shape == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_REQUEST,
                    jsonObject
            };

            String messageFormat = (
                    "Received corrupted shape. " + "[command = '%s'; jsonObject = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        @Nullable Geometry.Rect boardViewDrawingBounds = delegate.getBoardViewDrawingBounds(this);

        if (boardViewDrawingBounds != null) {
            WeakReference<AssistanceProtocolHandler> weakSelf = new WeakReference<>(this);

            // The shape's absolute anchor is computed by FlatShape itself, and convertPoint2DTo3D
            // expects absolute coordinates, as in onDrawShape3DAnchorRequestV1.
            Geometry.Point anchor2D = shape.getAbsoluteAnchor();

            delegate.convertPoint2DTo3D(this, anchor2D, new Blocks.Completion<>(anchor3D -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    // The anchor is set before sending, so the response JSON carries it as
                    // anchor3D. The shape is drawn locally only on this success path.
                    shape.setARAnchor(anchor3D);

                    // sendDrawShape adds no arv field, so a receiver running onDrawShape3DResponse
                    // handles this answer as V1 and draws the returned flat shape.
                    self.sendDrawShape(shape, Commands.DRAW_SHAPE_3D_RESPONSE);

                    delegate.onDrawShape(self, shape);
                });
            }, error -> {
                unwrapObjectAndExecuteBlock(weakSelf, self -> {
                    Locale format = Locale.US;
                    Object[] formatArguments = {
                            Commands.DRAW_SHAPE_3D_REQUEST,
                            jsonObject
                    };

                    String messageFormat = (
                            "Failed to convert point 2D to 3D. " +
                            "[command = '%s'; jsonObject = '%s']"
                    );

                    String errorMessage = String.format(format, messageFormat, formatArguments);

                    Logger.logError(self.getLogTag(), errorMessage, error);

                    // On conversion failure the peer still gets a response, carrying only whatever
                    // anchor3D the request had; the shape is not drawn here.
                    self.sendDrawShape(shape, Commands.DRAW_SHAPE_3D_RESPONSE);
                });
            }));
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_REQUEST,
                    jsonObject
            };

            String messageFormat = (
                    "Failed to convert point 2D to 3D: missing drawing bounds. " +
                            "[command = '%s'; jsonObject = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);

            // Same answer as the conversion-failure path: the shape goes back without a newly
            // computed anchor and is not drawn locally.
            sendDrawShape(shape, Commands.DRAW_SHAPE_3D_RESPONSE);
        }
    }

    /**
     * V2: build a model shape from the JSON, draw it, and answer with success and the shape's ID.
     * A shape that cannot be built is answered with code 1, but only when the JSON has an id to
     * address.
     */
    private void onDrawShape3DRequestV2(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_REQUEST,
                    content
            };

            String messageFormat = ("Received wrong content. [command = '%s'; content = '%s']");
            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        @Nullable ModelShape shape = modelShapeFromJSONObject(jsonObject);

        if (shape != null) {
            delegate.onDrawShape(this, shape);

            // The answer is keyed by the shape's ID under id (not shapeid), which is the field
            // onDrawShape3DResponseV2 reads on the other side.
            sendDrawShape3DResponseV2Positive(shape.uniqueID);
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_REQUEST,
                    jsonObject
            };

            String messageFormat = (
                    "Failed to convert JSON object to model shape. " +
                    "[command = '%s'; jsonObject = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);

            // modelShapeFromJSONObject also rejects a missing id, so in that case there is no
            // negative answer either, only the log entries.
            ifLet(JSON.optString(jsonObject, "id"), shapeID -> {
                sendDrawShape3DResponseV2Negative(shapeID, 1, "Received corrupted shape.");
            });
        }
    }

    /**
     * The answer to a draw-shape request this side sent. A missing arv or arv 1 means the content
     * is a full flat shape to draw; arv 2 means a success flag for an ID; any other version is
     * only logged.
     */
    private void onDrawShape3DResponse(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);

        if (jsonObject == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_RESPONSE,
                    content
            };

            String messageFormat = ("Received wrong content. [command = '%s'; content = '%s']");
            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        String arv = JSON.optString(jsonObject, "arv");

        //noinspection ConstantConditions
        if (arv == null || arv.equals("1")) {
            onDrawShape3DResponseV1(jsonObject);
        } else if (arv.equals("2")) {
            onDrawShape3DResponseV2(jsonObject);
        } else {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_RESPONSE,
                    content
            };

            String messageFormat = (
                    "Unsupported response version. " + "[command = '%s'; content = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
        }
    }

    /**
     * The V1 answer is a complete flat shape, usually one whose anchor3D the peer has just filled
     * in, and it is drawn like any received shape.
     */
    private void onDrawShape3DResponseV1(JSONObject jsonObject) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable FlatShape shape = flatShapeFromJSONObject(jsonObject);

        if (shape == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_RESPONSE,
                    JSON.stringFromJSONObject(jsonObject)
            };

            String messageFormat = (
                    "Received corrupted shape. " + "[command = '%s'; jsonObject = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        delegate.onDrawShape(this, shape);
    }

    /**
     * The V2 answer holds no geometry. The delegate gets the ID, the success flag, and on failure
     * an Error built from errorcode (default 2) and errortext.
     */
    private void onDrawShape3DResponseV2(JSONObject jsonObject) {
        @Nullable String shapeID = JSON.optString(jsonObject, "id");

        if (shapeID == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {
                    Commands.DRAW_SHAPE_3D_RESPONSE,
                    JSON.stringFromJSONObject(jsonObject)
            };

            String messageFormat = (
                    "Missing shape ID. " + "[command = '%s'; jsonObject = '%s']"
            );

            String errorMessage = String.format(format, messageFormat, formatArguments);

            Logger.logError(getLogTag(), errorMessage);
            return;
        }

        ifLet(getDelegate(), delegate -> {
            boolean success = JSON.getBoolean(jsonObject, "success");

            @Nullable Error error = null;

            if (!success) {
                int errorCode = JSON.getInteger(jsonObject, "errorcode", 2);
                @Nullable String errorDescription = JSON.optString(jsonObject, "errortext");
                error = new Error(getClass().getSimpleName(), errorCode, errorDescription);
            }

            delegate.onDrawShape3DResponseV2(this, shapeID, success, error);
        });
    }

    /**
     * The same picture command means two things: with expert mode on it is the peer's result of a
     * picture, otherwise it is a request to take one.
     */
    private void onPicture(String content) {
        if (isExpertModeActive()) {
            onPictureResponse(content);
        } else {
            onPictureRequest(content);
        }
    }

    /**
     * Content is an integer string, passed as the delegate's delay argument.
     */
    private void onPictureRequest(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onTakePicture(this, Integer.parseInt(content));
    }

    /**
     * The result is a success when the content is JSON with non-empty assistance_id and
     * attachment_id; observers then get both IDs. JSON missing either ID is a failure. Non-JSON
     * content is read as a plain boolean, matching the false that sendPictureResponse sends for a
     * missing result.
     */
    private void onPictureResponse(String content) {
        @Nullable JSONObject contentAsJSONObject = JSON.jsonObjectFromString(content);
        boolean success;

        if (contentAsJSONObject != null) {
            String assistanceID = (
                    JSON.optString(contentAsJSONObject, "assistance_id")
            );

            if (!Strings.isNullOrEmptyString(assistanceID)) {
                String attachmentID = (
                        JSON.optString(contentAsJSONObject, "attachment_id")
                );

                if (!Strings.isNullOrEmptyString(attachmentID)) {
                    observers.notifyObservers(observer -> observer.onPictureReceived(
                            this,
                            assistanceID,
                            attachmentID
                    ), false);

                    success = true;
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = Boolean.parseBoolean(content);
        }

        // The delegate hears the outcome in every case, after the observers in the success case.
        Delegate delegate = getDelegate();

        if (delegate != null) {
            delegate.onTakePictureResult(this, success);
        }
    }

    /**
     * The content is ignored; the delegate answers later through sendPositionPositiveResponse or
     * sendPositionNegativeResponse.
     */
    private void onPosition(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onReportLocation(this);
    }

    /**
     * title, body and url are all optional; a url string is parsed into a Uri only when present,
     * and observers may get nulls for any of them.
     */
    private void onPresentMessage(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        String body = JSON.optString(jsonObject, "body");
        String title = JSON.optString(jsonObject, "title");
        String urlAsString = JSON.optString(jsonObject, "url");

        Uri url = (
                urlAsString != null ?
                        Uri.parse(urlAsString) :
                        null
        );

        observers.notifyObservers(observer -> observer.onNotificationReceived(
                this,
                title,
                body,
                url
        ), false);
    }

    /**
     * A missing or empty text drops the toast entirely; time defaults to 5.0 when absent.
     */
    private void onPresentToast(String content) {
        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        String text = JSON.optString(jsonObject, "text");
        if (Strings.isNullOrEmptyString(text)) return;

        double time = JSON.getDouble(jsonObject, "time", 5.0);

        observers.notifyObservers(
                observer -> observer.onToastReceived(
                        this,
                        text,
                        time
                ),
                false
        );
    }

    private void onSendLogs(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onLogsRequested(this);
    }

    /**
     * Boolean.parseBoolean does not throw, so an exception caught here comes from the delegate
     * call. The delegate is then called a second time with false.
     */
    private void onSpeechSpeakingStateChanged(String content) {
        Delegate delegate = getDelegate();
        if (delegate == null) return;

        try {
            delegate.onSpeakingResponse(this, Boolean.parseBoolean(content));
        } catch (Exception exception) {
            String message = "Unexpected content, expected was: boolean. Forcing speaking = false.";
            Logger.logError(getLogTag(), message, exception);

            delegate.onSpeakingResponse(this, false);
        }
    }

    private void onSwitchCamera(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onSwitchCamera(this);
    }

    /**
     * Observers get the recording flag as Boolean.parseBoolean reads it; the matching sender sends
     * the string form of the boolean.
     */
    private void onToggleAssistanceRecording(String content) {
        boolean isRecording = Boolean.parseBoolean(content);
        observers.notifyObservers(observer -> observer.onVideoRecordingUpdated(this, isRecording), false);
    }

    private void onToggleAugmentedRealityRequest(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleAugmentedRealityFeature(this, Boolean.parseBoolean(content));
    }

    /**
     * A content that is not JSON is ignored. On failure the Error takes errorcode (2 when absent)
     * and the optional errortext, the same shape sendToggleAugmentedRealityResponse produces.
     */
    private void onToggleAugmentedRealityResponse(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonContent = JSON.jsonObjectFromString(content);
        if (jsonContent == null) return;

        boolean success = JSON.getBoolean(jsonContent, "success");
        @Nullable Error error = null;

        if (!success) {
            int errorCode = JSON.getInteger(jsonContent, "errorcode", 2);

            @Nullable String errorDescription = JSON.optString(
                    jsonContent,
                    "errortext"
            );

            error = new Error(getClass().getSimpleName(), errorCode, errorDescription);
        }

        delegate.onToggleAugmentedRealityFeatureResult(this, success, error);
    }

    /**
     * Lowercased first: cancel turns scanning off and get turns it on; any other content,
     * including a scan result, is ignored here. sendBarcodeScanningResult uses this same command
     * name for the result.
     */
    private void onToggleBarcodeScanning(String content) {
        Delegate delegate = getDelegate();
        if (delegate == null) return;

        switch (content.toLowerCase()) {
            case "cancel":
                delegate.onToggleBarcodeScanningFeature(this, false);
                break;
            case "get":
                delegate.onToggleBarcodeScanningFeature(this, true);
                break;
        }
    }

    private void onToggleDemoMode(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleDemoMode(this, Boolean.parseBoolean(content));
    }

    private void onToggleFreezeRequest(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleFreezeFeature(this, Boolean.parseBoolean(content));
    }

    private void onToggleFreezeResponse(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleFreezeFeatureResult(this, Boolean.parseBoolean(content));
    }

    /**
     * status is lowercased before matching. Only start and stop act, and both pass the optional id
     * as the attachment ID, which may be null.
     */
    private void onTogglePhotoSharingRequest(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonObject = JSON.jsonObjectFromString(content);
        if (jsonObject == null) return;

        String status = JSON.getString(jsonObject, "status").toLowerCase();

        switch (status) {
            case "start":
                String attachmentID = JSON.optString(jsonObject, "id");
                delegate.onTogglePhotoSharingFeature(this, true, attachmentID);
                break;
            case "stop":
                delegate.onTogglePhotoSharingFeature(this, false, JSON.optString(jsonObject, "id"));
                break;
        }
    }

    /**
     * Same success and error handling as the AR toggle response.
     */
    private void onTogglePhotoSharingResponse(String content) {
        @Nullable Delegate delegate = getDelegate();
        if (delegate == null) return;

        @Nullable JSONObject jsonContent = JSON.jsonObjectFromString(content);
        if (jsonContent == null) return;

        boolean success = JSON.getBoolean(jsonContent, "success");
        @Nullable Error error = null;

        if (!success) {
            int errorCode = JSON.getInteger(jsonContent, "errorcode", 2);

            @Nullable String errorDescription = JSON.optString(
                    jsonContent,
                    "errortext"
            );

            error = new Error(getClass().getSimpleName(), errorCode, errorDescription);
        }

        delegate.onTogglePhotoSharingFeatureResult(this, success, error);
    }

    private void onToggleScreenSharing(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleScreenSharingFeature(this, Boolean.parseBoolean(content));
    }

    private void onToggleTorch(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleCameraTorch(this, Boolean.parseBoolean(content));
    }

    private void onToggleVideoStream(String content) {
        Delegate delegate = getDelegate();
        if (delegate != null) delegate.onToggleCameraVideo(this, Boolean.parseBoolean(content));
    }




    public void sendAppBackgroundStateChanged(boolean background) {
        sendCommand(Commands.APP_BACKGROUND_STATE_CHANGED, background);
    }

    /**
     * Sends an empty JSON object; the command name alone carries the state, mirroring the two
     * incoming calibration handlers.
     */
    public void sendAugmentedRealityCalibrationStateChanged(boolean calibrationActive) {
        String command = calibrationActive ?
                Commands.AUGMENTED_REALITY_CALIBRATION_ACTIVATED :
                Commands.AUGMENTED_REALITY_CALIBRATION_DEACTIVATED;

        sendCommand(command, new JSONObject());
    }

    /**
     * A null matrix sends an empty object, which a receiver's onAugmentedRealityMatricesChanged
     * reads as no tracking. Otherwise width and height come from InputManager's display size. All
     * sends are marked replaceable.
     */
    public void sendAugmentedRealityMatricesChanged(
            @Nullable float[] viewMatrix,
            @Nullable Float frameFOV,
            float displayWidth,
            float displayHeight
    ) {
        if (viewMatrix == null) {
            sendCommand(Commands.AUGMENTED_REALITY_MATRICES_CHANGED, new JSONObject(), true);
            return;
        }

        try {
            float width = (float) InputManager.getDisplayWidth();
            float height = (float) InputManager.getDisplayHeight();

            JSONObject displaySizeJSON = new JSONObject();
            displaySizeJSON.put("width", width);
            displaySizeJSON.put("height", height);

            // The frame is always sent as 800 by 600, a 4:3 ratio. A receiver that stores it gets
            // a ratio index of exactly 1 in getRelativePointInPeerDrawingBounds, so its outgoing
            // anchor points pass through unchanged.
            float frameWidth = 800, frameHeight = 600;

            displaySizeJSON.put("framewidth", frameWidth);
            displaySizeJSON.put("frameheight", frameHeight);

            // fov falls back to 1.0 when the caller has none.
            float fov = (frameFOV != null ? frameFOV : 1.0f);
            displaySizeJSON.put("fov", fov);

            JSONArray viewMatrixJSON = new JSONArray();
            // Matrix entries are sent in array order; the receiver accepts the array only if it
            // has exactly DRAW_SHAPE_3D_MATRIX_SIZE entries.
            for (float aViewMatrix : viewMatrix) viewMatrixJSON.put(aViewMatrix);
            displaySizeJSON.put("tmat", viewMatrixJSON);

            sendCommand(Commands.AUGMENTED_REALITY_MATRICES_CHANGED, displaySizeJSON, true);
        } catch (JSONException exception) {
            String message = "Failed to prepare JSON object for AR tracking command.";
            Logger.logError(getLogTag(), message, exception);
        }
    }

    /**
     * The state is sent as the same ok, orange or red words that bandwidthStateFromString reads.
     */
    public void sendBandwidthStateChanged(BandwidthState state) {
        sendCommand(Commands.BANDWIDTH_STATE_CHANGED, stringFromBandwidthState(state));
    }

    public void sendBarcodeScanningResult(String base64EncodedBarcode) {
        sendCommand(Commands.TOGGLE_BARCODE_SCANNING, base64EncodedBarcode);
    }

    /**
     * Sent only when the stats include availableOutgoingBitrate as a Double; any other stats send
     * nothing. Marked replaceable.
     */
    public void sendCallStatistics(RTCStats stats) {
        ifLetAs(stats.getMembers().get("availableOutgoingBitrate"), Double.class, availableOutgoingBitrate -> {
            JSONObject jsonObject = new JSONObject();
            JSON.put(jsonObject, "availableOutgoingBitrate", availableOutgoingBitrate);

            sendCommand(Commands.CALL_STATISTICS, jsonObject, true);
        });
    }

    /**
     * Each capability's protocolKey becomes a JSON key with its Boolean value; the receiver maps
     * keys back with Capability.getForProtocolKey and ignores keys it does not know.
     */
    public void sendCapabilitiesChanged(Map<AssistanceCapabilities.Capability, Boolean> capabilities) {
        JSONObject jsonObject = new JSONObject();

        for (AssistanceCapabilities.Capability capability : capabilities.keySet()) {
            @Nullable String key = capability.protocolKey;
            Boolean value = capabilities.get(capability);

            JSON.put(jsonObject, key, value);
        }

        sendCommand(Commands.CAPABILITIES_CHANGED, jsonObject);
    }

    public void sendDrawClear() {
        sendDrawClear(null);
    }

    /**
     * Without draw-shape support a bare true is sent, which the receiver treats as clear-all.
     * Otherwise a live pointer ID is removed with a pointer-remover shape, and any other ID, or
     * null, goes out as drawclear with a shapeid field.
     */
    public void sendDrawClear(String shapeID) {
        if (!isDrawShapeCommandSupported()) {
            sendCommand(Commands.DRAW_CLEAR, true);
            return;
        }

        if (shapeID != null) {
            // A pointer ID that this side serialized is sent as a drawshape of type
            // livepointeroff, which a receiver's onDrawShape2D turns into a clear for that ID. The
            // method returns here even when the JSON could not be built.
            @Nullable FlatLivePointerShape livePointerShape = releaseLivePointerShapeForID(shapeID);

            if (livePointerShape != null) {
                @Nullable JSONObject jsonValue = jsonObjectFromFlatShape(livePointerShape);

                if (jsonValue != null) {
                    JSON.put(jsonValue, "type", Shapes.LIVE_POINTER_REMOVER);
                    sendCommand(Commands.DRAW_SHAPE_2D, jsonValue.toString(), true);
                }

                return;
            }
        }

        JSONObject jsonValue = new JSONObject();
        JSON.put(jsonValue, "shapeid", shapeID);

        sendCommand(Commands.DRAW_CLEAR, jsonValue.toString());
    }

    /**
     * With draw-shape support the command depends only on isShape2D. Without it, only blinks,
     * lines and marks have legacy commands; any other shape is not sent at all.
     */
    public void sendDrawShape(FlatShape shape) {
        String command;

        if (isDrawShapeCommandSupported()) {
            command = (
                    shape.isShape2D() ?
                            Commands.DRAW_SHAPE_2D :
                            Commands.DRAW_SHAPE_3D
            );
        } else if (shape instanceof FlatBlinkShape) {
            command = Commands.DRAW_BLINK;
        } else if (shape instanceof FlatLineShape) {
            command = Commands.DRAW_LINES;
        } else if (shape instanceof FlatMarkShape) {
            command = Commands.DRAW_MARK;
        } else {
            command = null;
        }

        if (command != null) sendDrawShape(shape, command);
    }

    /**
     * The content is a JSON string in the current format, or the legacy form from
     * version_2_8_jsonValueFromShape; nothing is sent when there is none. Live pointer updates go
     * out replaceable with a minimum interval of 200, while other shapes use the defaults.
     */
    private void sendDrawShape(FlatShape shape, String command) {
        @Nullable Object jsonValue;

        if (isDrawShapeCommandSupported()) {
            jsonValue = jsonObjectFromFlatShape(shape);
            jsonValue = JSON.stringFromJSONObject((JSONObject) jsonValue);
        } else {
            jsonValue = version_2_8_jsonValueFromShape(shape);
        }

        if (jsonValue == null) return;

        if (shape instanceof FlatLivePointerShape) {
            sendCommand(command, jsonValue, true, 200);
        } else {
            sendCommand(command, jsonValue);
        }
    }

    /**
     * The timeout starts before the request is sent, so a fast answer always finds a timer to
     * cancel. The anchor point is mapped into the peer's capture frame first; see
     * getRelativePointInPeerDrawingBounds.
     */
    private void sendDrawShape3DAnchorRequest(String shapeID, Geometry.Point anchor2D) {
        setUpDrawShape3DAnchorRequestTimerForShapeID(shapeID);

        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "shapeid", shapeID);

        Geometry.Point relativeAnchor2D = getRelativePointInPeerDrawingBounds(anchor2D);
        JSONObject jsonValue = jsonObjectFromPoint2D(relativeAnchor2D);

        JSON.put(jsonObject, "point", jsonValue);

        sendCommand(Commands.DRAW_SHAPE_3D_ANCHOR_REQUEST, jsonObject.toString());
    }

    /**
     * The completion is registered before the request goes out, so an answer that arrives at once
     * still finds it. It then runs once: with the peer's point, or with an error on a bad answer
     * or after the request timeout.
     */
    public void sendDrawShape3DAnchorRequestV1(
            String shapeID,
            @NonNull Geometry.Point anchor2D,
            @NonNull Blocks.Completion<Geometry.Point3D> completion
    ) {
        retainDrawShape3DAnchorRequestV1ForShapeID(shapeID, completion);
        sendDrawShape3DAnchorRequest(shapeID, anchor2D);
    }

    /**
     * Same order as V1. The completion runs without a value on success, or with the peer's error,
     * or with the timeout error.
     */
    public void sendDrawShape3DAnchorRequestV2(
            String shapeID,
            @NonNull Geometry.Point anchor2D,
            @NonNull Blocks.SimpleCompletion completion
    ) {
        retainDrawShape3DAnchorRequestV2ForShapeID(shapeID, completion);
        sendDrawShape3DAnchorRequest(shapeID, anchor2D);
    }

    /**
     * A null point is passed to jsonObjectFromPoint3D as is, and the receiver's
     * onDrawShape3DAnchorResponseV1 turns a missing or incomplete point into an error.
     */
    private void sendDrawShape3DAnchorResponseV1(
            String shapeID,
            @Nullable Geometry.Point3D point3D
    ) {
        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "arv", "1");
        JSON.put(jsonObject, "shapeid", shapeID);

        JSONObject jsonValue = jsonObjectFromPoint3D(point3D);
        JSON.put(jsonObject, "point", jsonValue);

        sendCommand(Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE, jsonObject.toString());
    }

    /**
     * Uses shapeid as the key, unlike the draw-shape V2 responses, which use id.
     */
    private void sendDrawShape3DAnchorResponseV2Negative(
            String shapeID,
            int errorCode,
            String errorDescription
    ) {
        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "arv", "2");
        JSON.put(jsonObject, "shapeid", shapeID);
        JSON.put(jsonObject, "success", false);
        JSON.put(jsonObject, "errorcode", errorCode);
        JSON.put(jsonObject, "errortext", errorDescription);

        sendCommand(Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE, jsonObject.toString());
    }

    private void sendDrawShape3DAnchorResponseV2Positive(String shapeID) {
        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "arv", "2");
        JSON.put(jsonObject, "shapeid", shapeID);
        JSON.put(jsonObject, "success", true);

        sendCommand(Commands.DRAW_SHAPE_3D_ANCHOR_RESPONSE, jsonObject.toString());
    }

    // See onDrawShape3DResponseV2() for more details.

    public void sendDrawShape3DRequestV2(FlatShape shape) {
        // Sent in the current flat-shape format whatever the draw-shape flag, since
        // sendDrawShape(shape, command) does not choose the command itself.
        sendDrawShape(shape, Commands.DRAW_SHAPE_3D_REQUEST);
    }

    // See onDrawShape3DRequestV2() for more details.

    private void sendDrawShape3DResponseV2Negative(
            String shapeID,
            int errorCode,
            String errorText
    ) {
        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "arv", "2");
        JSON.put(jsonObject, "id", shapeID);
        JSON.put(jsonObject, "success", false);
        JSON.put(jsonObject, "errorcode", errorCode);
        JSON.put(jsonObject, "errortext", errorText);

        sendCommand(Commands.DRAW_SHAPE_3D_RESPONSE, jsonObject.toString());
    }

    private void sendDrawShape3DResponseV2Positive(String shapeID) {
        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "arv", "2");
        JSON.put(jsonObject, "id", shapeID);
        JSON.put(jsonObject, "success", true);

        sendCommand(Commands.DRAW_SHAPE_3D_RESPONSE, jsonObject.toString());
    }

    /**
     * The request ID is sent as a bare integer, which the receiver's onPictureRequest parses as
     * the delay.
     */
    public void sendPictureRequest(int requestID) {
        sendCommand(Commands.PICTURE, requestID);
    }

    /**
     * A null result is sent as Boolean false, which the receiver's onPictureResponse reads as
     * failure; otherwise the raw result string goes out unchanged.
     */
    public void sendPictureResponse(@Nullable String rawResult) {
        sendCommand(Commands.PICTURE, rawResult == null ? false : rawResult);
    }

    /**
     * Only the negative form carries errorcode and errortext, for the peer's position request made
     * with the position command.
     */
    public void sendPositionNegativeResponse(int errorCode, String errorMessage) {
        JSONObject response = new JSONObject();
        JSON.put(response, "success", false);
        JSON.put(response, "errorcode", errorCode);
        JSON.put(response, "errortext", errorMessage);
        sendCommand(Commands.POSITION, response);
    }

    /**
     * The coordinate object holds latitude and longitude; fillAddressFromServer is always true.
     */
    public void sendPositionPositiveResponse(Location location) {
        JSONObject response = new JSONObject();

        JSONObject coordinate = JSON.newJSONObject(jsonObject -> {
            jsonObject.put("latitude", location.getLatitude());
            jsonObject.put("longitude", location.getLongitude());
        });

        JSON.put(response, "coordinate", coordinate);
        JSON.put(response, "fillAddressFromServer", true);
        JSON.put(response, "success", true);
        sendCommand(Commands.POSITION, response);
    }

    /**
     * Sends an empty JSON object; the command name alone asks for renegotiation.
     */
    public void sendRestartHandshake() {
        sendCommand(Commands.RESTART_HANDSHAKE, new JSONObject());
    }

    public void sendSpeechSpeakingStateChanged(boolean isSpeaking) {
        sendCommand(Commands.SPEECH_SPEAKING_STATE_CHANGED, isSpeaking);
    }

    public void sendSwitchCamera() {
        sendCommand(Commands.SWITCH_CAMERA, true);
    }

    /**
     * Sent as the string true or false, where most toggles pass a Boolean.
     */
    public void sendToggleAssistanceRecording(boolean recording) {
        sendCommand(Commands.TOGGLE_ASSISTANCE_RECORDING, Boolean.toString(recording));
    }

    public void sendToggleAugmentedRealityRequest(boolean enable) {
        sendCommand(Commands.TOGGLE_AUGMENTED_REALITY_REQUEST, enable);
    }

    /**
     * The error fields are added only on failure, matching the receiver, which reads them only
     * when success is false.
     */
    public void sendToggleAugmentedRealityResponse(
            boolean enabled,
            int errorCode,
            String errorMessage
    ) {
        JSONObject response = new JSONObject();

        JSON.put(response, "success", enabled);

        if (!enabled) {
            JSON.put(response, "errorcode", errorCode);
            JSON.put(response, "errortext", errorMessage);
        }

        sendCommand(Commands.TOGGLE_AUGMENTED_REALITY_RESPONSE, response);
    }

    public void sendToggleFreezeRequest(boolean enable) {
        sendCommand(Commands.TOGGLE_FREEZE_REQUEST, enable);
    }

    public void sendToggleFreezeResponse(boolean frozen) {
        sendCommand(Commands.TOGGLE_FREEZE_RESPONSE, frozen);
    }

    /**
     * The raw upload result must parse as JSON with attachment_id, or nothing at all is sent.
     * Otherwise the raw result goes out first as the picture response, and then sharephoto start
     * with the same attachment ID.
     */
    public void sendTogglePhotoSharingRequestStart(String rawContent) {
        String attachmentID;

        try {
            JSONObject rawContentAsJSONObject = new JSONObject(rawContent);
            attachmentID = JSON.getString(rawContentAsJSONObject, "attachment_id");
        } catch (JSONException exception) {
            String errorMessage = "Failed to convert photo upload result to JSON object.";
            Logger.logError(getLogTag(), errorMessage, exception);

            return;
        }

        JSONObject value = new JSONObject();

        try {
            value.put("id", attachmentID);
            value.put("status", "start");
        } catch (JSONException exception) {
            String errorMessage = "Failed to prepare JSON object for photo sharing start.";
            Logger.logError(getLogTag(), errorMessage, exception);

            return;
        }

        sendPictureResponse(rawContent);

        sendCommand(Commands.TOGGLE_PHOTO_SHARING_REQUEST, value);
    }

    /**
     * Stop carries no id; the receiver then passes a null attachment ID to its delegate.
     */
    public void sendTogglePhotoSharingRequestStop() {
        JSONObject value = new JSONObject();
        JSON.put(value, "status", "stop");

        sendCommand(Commands.TOGGLE_PHOTO_SHARING_REQUEST, value);
    }

    /**
     * Same layout as sendToggleAugmentedRealityResponse: the error fields only on failure.
     */
    public void sendTogglePhotoSharingResponse(
            boolean success,
            int errorCode,
            String errorMessage
    ) {
        JSONObject response = new JSONObject();

        JSON.put(response, "success", success);

        if (!success) {
            JSON.put(response, "errorcode", errorCode);
            JSON.put(response, "errortext", errorMessage);
        }

        sendCommand(Commands.TOGGLE_PHOTO_SHARING_RESPONSE, response);
    }

    public void sendToggleTorch(boolean enable) {
        sendCommand(Commands.TOGGLE_TORCH, enable);
    }




    /**
     * Observers are held by ObserversController; adding them has no effect on the delegate.
     */
    public void addObserver(Observer observer) {
        observers.addObserver(observer);
    }

    public void removeObserver(Observer observer) {
        observers.removeObserver(observer);
    }




    /**
     * Reads and lowercases the type field; a JSON without a type gives null.
     */
    private FlatShape flatShapeFromJSONObject(JSONObject jsonObject) {
        @Nullable String type = JSON.optString(jsonObject, "type");
        if (type == null) return null;

        return flatShapeFromJSONObject(jsonObject, type.toLowerCase());
    }

    /**
     * Needs an id and a points array. Points that are not objects with x and y are skipped, so the
     * list may be shorter than sent, and each builder returns null when it has too few points. An
     * all-digit type becomes a numbered symbol: for type 7, a TextDrawable showing 7 with tag 7.
     * Unknown types give null.
     */
    private FlatShape flatShapeFromJSONObject(JSONObject jsonObject, String type) {
        if (jsonObject == null) return null;

        @Nullable String uniqueID = JSON.optString(jsonObject, "id");
        if (uniqueID == null) return null;

        @Nullable JSONArray points = JSON.optJSONArray(jsonObject, "points");
        @Nullable List<Geometry.Point> relativePoints = point2DsFromJSONArray(points);
        if (relativePoints == null) return null;

        FlatShape shape;

        // Digit-only types are checked before the switch, since they are not among the Shapes
        // constants.
        if (TextUtils.isDigitsOnly(type)) {
            shape = newFlatNumberShape(uniqueID, relativePoints, Integer.parseInt(type));
        } else {
            switch (type) {
                case Shapes.ARROW_SPINNING_CLOCKWISE:
                case Shapes.ALARM_CIRCLE_BOOTS:
                case Shapes.ALARM_CIRCLE_EAR_PROTECTION:
                case Shapes.ALARM_CIRCLE_EYE_PROTECTION:
                case Shapes.ALARM_CIRCLE_GLOVES:
                case Shapes.ALARM_RECT_HARMFUL:
                case Shapes.ALARM_RECT_TOXIC:
                case Shapes.ALARM_TRIANGLE_DANGER_1:
                case Shapes.ALARM_TRIANGLE_DANGER_2:
                case Shapes.ALARM_TRIANGLE_FALLING:
                case Shapes.ALARM_TRIANGLE_FLAMMABLE:
                case Shapes.ALARM_TRIANGLE_HIGH_VOLTAGE:
                case Shapes.ALARM_TRIANGLE_HOT_SURFACE:
                case Shapes.ALARM_TRIANGLE_TRIPPING:
                case Shapes.ARROW_SPINNING_COUNTERCLOCKWISE:
                    shape = newFlatImageShape(uniqueID, relativePoints, type);
                    break;
                case Shapes.V:
                case Shapes.X:
                case Shapes.QUESTION_MARK:
                    shape = newFlatSymbolShape(uniqueID, relativePoints, type);
                    break;
                case Shapes.ARROW_STRAIGHT:
                    shape = newFlatArrowShape(uniqueID, relativePoints);
                    break;
                case Shapes.BLINK:
                    shape = newFlatBlinkShape(uniqueID, relativePoints);
                    break;
                case Shapes.LINE:
                    shape = newFlatLineShape(uniqueID, relativePoints);
                    break;
                case Shapes.LIVE_POINTER:
                    shape = newFlatLivePointerShape(uniqueID, relativePoints);
                    break;
                case Shapes.MARK:
                    shape = newFlatMarkShape(uniqueID, relativePoints);
                    break;
                case Shapes.OVAL:
                    shape = newFlatOvalShape(uniqueID, relativePoints);
                    break;
                case Shapes.RECT:
                    shape = newFlatRectShape(uniqueID, relativePoints);
                    break;
                case Shapes.TEXT:
                    String text = JSON.optString(jsonObject, "text");
                    shape = newFlatTextShape(uniqueID, relativePoints, text);
                    break;
                default:
                    shape = null;
                    break;
            }
        }

        // These are set only on a built shape. An anchor3D missing x, y or z leaves the AR anchor
        // null, and the color comes from the color hex string.
        if (shape != null) {
            shape.setARAnchor(point3DFromJSONObject(JSON.optJSONObject(jsonObject, "anchor3D")));
            shape.setPrimaryColor(colorFromJSONObject(jsonObject));
        }

        return shape;
    }

    /**
     * Each shape sends its relative anchor as the first point. The second point depends on the
     * kind: the arrow tail, the bottom-right vertex of a closed shape, or the anchor again for a
     * live pointer; lines replace the list with all their points. A text shape sends its secondary
     * color as color, plus its text.
     */
    private JSONObject jsonObjectFromFlatShape(FlatShape shape) {
        if (shape == null) return null;

        @Nullable String type = typeForShape(shape);

        // typeForShape returns null for kinds it does not know and for image shapes whose tag
        // matches no drawable, and such shapes cannot be sent.
        if (type == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {Logger.tagForObject(shape)};

            String errorMessage = String.format(
                    format,
                    "Failed to convert shape to JSON object: missing type parameter. " +
                            "[shape = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);
            return null;
        }

        @Nullable String text = null;
        @Nullable Integer primaryColor = shape.getPrimaryColor();

        @NonNull List<Geometry.Point> relativePoints = new ArrayList<>();
        relativePoints.add(shape.getRelativeAnchor());

        if (shape instanceof FlatArrowShape) {
            relativePoints.add(((FlatArrowShape) shape).getRelativeTail());
        } else if (shape instanceof FlatClosedShape) {
            // On receipt, shapeBoundingRectFromPoints treats the first point as the rect's center
            // and this vertex as its far corner, which rebuilds a rect of the same size.
            Geometry.Rect relativeBoundingRect = ((FlatClosedShape) shape).getRelativeBoundingRect();
            relativePoints.add(relativeBoundingRect.getBottomRightVertex());
        } else if (shape instanceof FlatLineShape) {
            Utilities.replaceItemsInList(relativePoints, ((FlatLineShape) shape).getRelativePoints());
        } else if (shape instanceof FlatLivePointerShape) {
            relativePoints.add(shape.getRelativeAnchor());

            // Serializing a live pointer records it under its ID, so a later sendDrawClear for
            // that ID sends a pointer remover instead of a plain clear.
            retainLivePointerShape((FlatLivePointerShape) shape);
        } else if (shape instanceof FlatTextShape) {
            primaryColor = shape.getSecondaryColor();
            text = ((FlatTextShape) shape).getText();
        }


        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "anchor3D", jsonObjectFromPoint3D(shape.getARAnchor()));
        JSON.put(jsonObject, "color", Colors.getHexStringFromColor(primaryColor));
        JSON.put(jsonObject, "id", shape.uniqueID);
        // Only 3D shapes are remapped into the peer's capture frame; 2D points are sent as they
        // are.
        JSON.put(jsonObject, "points", jsonArrayFromPoint2Ds(getRelativePointsInPeerDrawingBoundsIfNeeded(relativePoints, shape.isShape3D())));
        JSON.put(jsonObject, "text", text);
        JSON.put(jsonObject, "type", type);

        return jsonObject;
    }

    /**
     * Checks id, type and points in that order, logs the first one missing and returns null. Then
     * it builds the model shape through the delegate and, if a color was given, applies it to the
     * new trackable.
     */
    private ModelShape modelShapeFromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        @Nullable String uniqueID = JSON.optString(jsonObject, "id");

        if (uniqueID == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {jsonObject};

            String errorMessage = String.format(
                    format,
                    "Failed to convert JSON object to model shape: missing identifier. " +
                            "[jsonObject = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return null;
        }

        // Lowercased like the flat path, so the Shapes constants match regardless of the case the
        // peer used.
        @Nullable String type = Strings.lowercaseString(JSON.optString(jsonObject, "type"));

        if (type == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {jsonObject};

            String errorMessage = String.format(
                    format,
                    "Failed to convert JSON object to model shape: missing type. " +
                            "[jsonObject = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return null;
        }

        @Nullable JSONArray points = JSON.optJSONArray(jsonObject, "points");
        @Nullable List<Geometry.Point> relativePoints = point2DsFromJSONArray(points);

        if (relativePoints == null) {
            Locale format = Locale.US;
            Object[] formatArguments = {jsonObject};

            String errorMessage = String.format(
                    format,
                    "Failed to convert JSON object to model shape: missing points. " +
                            "[jsonObject = '%s']",
                    formatArguments
            );

            Logger.logError(getLogTag(), errorMessage);

            return null;
        }

        String text = JSON.optString(jsonObject, "text");
        Integer color = colorFromJSONObject(jsonObject);

        // Color is applied only after the trackable exists. Text shapes already got it when their
        // trackable was created; image shapes get it only when their type is color filtered, which
        // among the image types means the two spinning arrows; every other model shape gets it
        // through InputManager by trackable identifier.
        return ifLet(newModelShape(uniqueID, type, relativePoints, text, color), modelShape -> {
            if (color != null) {
                if (modelShape instanceof ModelTextShape) {
                    // Text trackables get their color when they are created.
                } else if (modelShape instanceof ModelImageShape) {
                    if (isImageShapeColorFiltered(type)) {
                        ifLet(modelShape.trackable, trackable -> {
                            InputManager.overrideTrackableColor(trackable.identifier, color);
                        });
                    }
                } else {
                    ifLet(modelShape.trackable, trackable -> {
                        InputManager.overrideTrackableColor(trackable.identifier, color);
                    });
                }
            }

            return modelShape;
        });
    }




    /**
     * Needs two points, head then tail; extra points are ignored. The arrow drawable comes from
     * app resources, and a missing drawable gives null.
     */
    private FlatArrowShape newFlatArrowShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 2) return null;

        Context context = AppRoot.getSharedContext();
        int drawableID = R.drawable.assistance_drawing_arrow_straight;

        Drawable drawable = AppResources.getDrawable(context, drawableID, true);
        if (drawable == null) return null;

        float fixedWidth = 45.0f;

        FlatArrowShape shape = new FlatArrowShape(uniqueID, drawable, fixedWidth);
        shape.setRelativeHead(relativePoints.get(0));
        shape.setRelativeTail(relativePoints.get(1));

        return shape;
    }

    /**
     * Only the first point is used, as the blink's position.
     */
    private FlatBlinkShape newFlatBlinkShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 1) return null;

        FlatBlinkShape shape = new FlatBlinkShape(uniqueID);
        shape.setRelativePosition(relativePoints.get(0));

        return shape;
    }

    /**
     * Takes its bounding rect from the first two points, as center and corner; with fewer than two
     * it returns null. tag keeps the drawable ID so that typeForShape can map the shape back to
     * its type.
     */
    private FlatImageShape newFlatImageShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            int tag,
            Drawable drawable,
            boolean shouldDrawableColorBeFiltered
    ) {
        Geometry.Rect relativeBoundingRect = shapeBoundingRectFromPoints(relativePoints);
        if (relativeBoundingRect == null) return null;

        FlatImageShape shape = new FlatImageShape(uniqueID);
        shape.setColorFiltered(shouldDrawableColorBeFiltered);
        shape.setDrawable(drawable);
        shape.setRelativeBoundingRect(relativeBoundingRect);
        shape.tag = tag;

        return shape;
    }

    /**
     * Resolves the drawable by type. A type with no drawable, or a drawable that fails to load,
     * gives null. Alarm images are not color filtered, while spinning arrows are.
     */
    private FlatImageShape newFlatImageShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            String type
    ) {
        @Nullable Integer drawableID = getImageShapeDrawableIDForType(type);
        if (drawableID == null) return null;

        Context context = AppRoot.getSharedContext();
        Drawable drawable = AppResources.getDrawable(context, drawableID, true);

        if (drawable != null) {
            return newFlatImageShape(uniqueID, relativePoints, drawableID, drawable, isImageShapeColorFiltered(type));
        }

        return null;
    }

    /**
     * Keeps every received point, so a line can have more than two.
     */
    private FlatLineShape newFlatLineShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 2) return null;

        FlatLineShape shape = new FlatLineShape(uniqueID);
        shape.setRelativePoints(relativePoints);

        return shape;
    }

    /**
     * Reuses the pointer already known for this ID, so repeated updates move the same object
     * instead of creating new ones; only the first point is used.
     */
    private FlatLivePointerShape newFlatLivePointerShape(
            String uniqueID,
            List<Geometry.Point> relativePoints
    ) {
        if (relativePoints.size() < 1) return null;

        FlatLivePointerShape shape = retainLivePointerShapeForID(uniqueID);
        shape.setRelativePosition(relativePoints.get(0));

        return shape;
    }

    private FlatMarkShape newFlatMarkShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 1) return null;

        FlatMarkShape shape = new FlatMarkShape(uniqueID);
        shape.setRelativePosition(relativePoints.get(0));

        return shape;
    }

    /**
     * The number is both the text drawn and the tag. For 12 that is a TextDrawable showing 12, and
     * on sending, typeForShape reads the type back from that text.
     */
    private FlatImageShape newFlatNumberShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            int tag
    ) {
        String text = String.valueOf(tag);
        TextDrawable drawable = TextDrawableFactory.getTextDrawable(text);

        if (drawable == null) return null;

        return newFlatSymbolShape(uniqueID, relativePoints, tag, drawable);
    }

    private FlatOvalShape newFlatOvalShape(String uniqueID, List<Geometry.Point> relativePoints) {
        Geometry.Rect relativeBoundingRect = shapeBoundingRectFromPoints(relativePoints);
        if (relativeBoundingRect == null) return null;

        FlatOvalShape shape = new FlatOvalShape(uniqueID);
        shape.setRelativeBoundingRect(relativeBoundingRect);

        return shape;
    }

    private FlatRectShape newFlatRectShape(String uniqueID, List<Geometry.Point> relativePoints) {
        Geometry.Rect relativeBoundingRect = shapeBoundingRectFromPoints(relativePoints);
        if (relativeBoundingRect == null) return null;

        FlatRectShape shape = new FlatRectShape(uniqueID);
        shape.setRelativeBoundingRect(relativeBoundingRect);

        return shape;
    }

    /**
     * Symbols are always color filtered and marked isSymbol. Like images, they take their bounding
     * rect from a center and a corner point.
     */
    private FlatImageShape newFlatSymbolShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            int tag,
            Drawable drawable
    ) {
        Geometry.Rect relativeBoundingRect = shapeBoundingRectFromPoints(relativePoints);
        if (relativeBoundingRect == null) return null;

        FlatImageShape shape = new FlatImageShape(uniqueID);
        shape.setColorFiltered(true);
        shape.setDrawable(drawable);
        shape.setRelativeBoundingRect(relativeBoundingRect);
        shape.isSymbol = true;
        shape.tag = tag;

        return shape;
    }

    /**
     * Shared by the V, X and question mark types; the drawable ID stored as tag is what
     * typeForShape maps back.
     */
    private FlatImageShape newFlatSymbolShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            String type
    ) {
        @Nullable Integer drawableID = getImageShapeDrawableIDForType(type);
        if (drawableID == null) return null;

        Context context = AppRoot.getSharedContext();
        Drawable drawable = AppResources.getDrawable(context, drawableID, true);

        if (drawable != null) {
            return newFlatSymbolShape(uniqueID, relativePoints, drawableID, drawable);
        }

        return null;
    }

    /**
     * Needs one point and non-empty text; otherwise it returns null.
     */
    private FlatTextShape newFlatTextShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            String text
    ) {
        if (relativePoints.size() < 1 || Strings.isNullOrEmptyString(text)) return null;

        FlatTextShape shape = new FlatTextShape(uniqueID);
        shape.setRelativePosition(relativePoints.get(0));
        shape.setText(text);

        return shape;
    }




    /**
     * Each model builder makes its relative points absolute within the delegate's stream drawing
     * bounds and asks the delegate for a trackable. Each nested ifLet stops the chain when its
     * value is null, so a missing delegate, bounds or trackable gives a null shape.
     */
    private ModelArrowShape newModelArrowShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 2) return null;

        return ifLet(getDelegate(), delegate -> {
            return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                Geometry.Point absoluteHead = FlatShape.absoluteFromRelativePoint(
                        relativePoints.get(0),
                        drawingBounds
                );

                Geometry.Point absoluteTail = FlatShape.absoluteFromRelativePoint(
                        relativePoints.get(1),
                        drawingBounds
                );

                return ifLet(delegate.newModelArrowTrackable(this, absoluteHead, absoluteTail), trackable -> {
                    final ModelArrowShape shape = new ModelArrowShape(uniqueID);
                    shape.trackable = trackable;

                    return shape;
                });
            });
        });
    }

    /**
     * The position is the first point made absolute, and 28.0 is passed to the delegate as the
     * sphere radius.
     */
    private ModelBlinkShape newModelBlinkShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 1) return null;

        return ifLet(getDelegate(), delegate -> {
            return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                Geometry.Point absolutePosition = FlatShape.absoluteFromRelativePoint(
                        relativePoints.get(0),
                        drawingBounds
                );

                float sphereRadius = 28.0f;

                return ifLet(delegate.newModelBlinkTrackable(this, absolutePosition, sphereRadius), trackable -> {
                    final ModelBlinkShape shape = new ModelBlinkShape(uniqueID);
                    shape.trackable = trackable;

                    return shape;
                });
            });
        });
    }

    /**
     * The bounding rect comes from the relative points, as center and corner, and is then scaled
     * into the stream bounds as a whole rect.
     */
    private ModelImageShape newModelImageShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            int drawableID
    ) {
        return ifLet(getDelegate(), delegate -> {
            return ifLet(shapeBoundingRectFromPoints(relativePoints), relativeBoundingRect -> {
                return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                    Geometry.Rect absoluteBoundingRect = FlatShape.absoluteFromRelativeRect(
                            relativeBoundingRect,
                            drawingBounds
                    );

                    return ifLet(delegate.newModelImageTrackable(this, absoluteBoundingRect, drawableID), trackable -> {
                        final ModelImageShape shape = new ModelImageShape(uniqueID);
                        shape.trackable = trackable;

                        return shape;
                    });
                });
            });
        });
    }

    private ModelImageShape newModelImageShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            String type
    ) {
        return ifLet(getImageShapeDrawableIDForType(type), drawableID -> {
            return newModelImageShape(uniqueID, relativePoints, drawableID);
        });
    }

    /**
     * Every point is converted, so the trackable follows the full polyline; at least two points
     * are required.
     */
    private ModelLineShape newModelLineShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 2) return null;

        return ifLet(getDelegate(), delegate -> {
            return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                List<Geometry.Point> absolutePoints = new ArrayList<>(relativePoints.size());

                for (Geometry.Point relativePoint : relativePoints) {
                    Geometry.Point absolutePoint = FlatShape.absoluteFromRelativePoint(
                            relativePoint,
                            drawingBounds
                    );

                    absolutePoints.add(absolutePoint);
                }

                return ifLet(delegate.newModelLineTrackable(this, absolutePoints), trackable -> {
                    final ModelLineShape shape = new ModelLineShape(uniqueID);
                    shape.trackable = trackable;

                    return shape;
                });
            });
        });
    }

    /**
     * Same as the blink builder, but with a sphere radius of 18.0.
     */
    private ModelMarkShape newModelMarkShape(String uniqueID, List<Geometry.Point> relativePoints) {
        if (relativePoints.size() < 1) return null;

        return ifLet(getDelegate(), delegate -> {
            return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                Geometry.Point absolutePosition = FlatShape.absoluteFromRelativePoint(
                        relativePoints.get(0),
                        drawingBounds
                );

                float sphereRadius = 18.0f;

                return ifLet(delegate.newModelMarkTrackable(this, absolutePosition, sphereRadius), trackable -> {
                    final ModelMarkShape shape = new ModelMarkShape(uniqueID);
                    shape.trackable = trackable;

                    return shape;
                });
            });
        });
    }

    /**
     * Digit-only types go straight to the int symbol overload, with the parsed number passed as
     * its drawableID argument. Named types are routed by the switch; unsupported ones are logged
     * and give null. text and color are used only by the text branch.
     */
    private ModelShape newModelShape(
            String uniqueID,
            String type,
            List<Geometry.Point> relativePoints,
            String text,
            Integer color
    ) {
        if (TextUtils.isDigitsOnly(type)) {
            int number = Integer.parseInt(type);

            return newModelSymbolShape(uniqueID, relativePoints, number);
        }

        ModelShape shape;

        switch (type) {
            case Shapes.ARROW_STRAIGHT:
                shape = newModelArrowShape(uniqueID, relativePoints);
                break;
            case Shapes.BLINK:
                shape = newModelBlinkShape(uniqueID, relativePoints);
                break;
            case Shapes.LINE:
                shape = newModelLineShape(uniqueID, relativePoints);
                break;
            case Shapes.MARK:
                shape = newModelMarkShape(uniqueID, relativePoints);
                break;
            case Shapes.TEXT:
                shape = newModelTextShape(uniqueID, text, color);
                break;
            case Shapes.ARROW_SPINNING_CLOCKWISE:
            case Shapes.ARROW_SPINNING_COUNTERCLOCKWISE:
            case Shapes.ALARM_CIRCLE_BOOTS:
            case Shapes.ALARM_CIRCLE_EAR_PROTECTION:
            case Shapes.ALARM_CIRCLE_EYE_PROTECTION:
            case Shapes.ALARM_CIRCLE_GLOVES:
            case Shapes.ALARM_RECT_HARMFUL:
            case Shapes.ALARM_RECT_TOXIC:
            case Shapes.ALARM_TRIANGLE_DANGER_1:
            case Shapes.ALARM_TRIANGLE_DANGER_2:
            case Shapes.ALARM_TRIANGLE_FALLING:
            case Shapes.ALARM_TRIANGLE_FLAMMABLE:
            case Shapes.ALARM_TRIANGLE_HIGH_VOLTAGE:
            case Shapes.ALARM_TRIANGLE_HOT_SURFACE:
            case Shapes.ALARM_TRIANGLE_TRIPPING:
                shape = newModelImageShape(uniqueID, relativePoints, type);
                break;
            case Shapes.QUESTION_MARK:
            case Shapes.V:
            case Shapes.X:
                shape = newModelSymbolShape(uniqueID, relativePoints, type);
                break;
            default:
                Locale errorFormat = Locale.US;
                Object[] errorFormatArguments = {type};

                String errorMessage = String.format(
                        errorFormat,
                        "Failed to convert JSON object to model shape: unsupported type. " +
                                "[type = '%s']",
                        errorFormatArguments
                );

                Logger.logError(getLogTag(), errorMessage);

                shape = null;
                break;
        }

        return shape;
    }

    /**
     * The symbol is anchored at the bottom center of its absolute rect, with the rect's height as
     * its size. For example, a rect at (100, 200) of size 40 by 60 gives position (120, 260) and
     * height 60.
     */
    private ModelSymbolShape newModelSymbolShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            int drawableID
    ) {
        return ifLet(getDelegate(), delegate -> {
            return ifLet(shapeBoundingRectFromPoints(relativePoints), relativeBoundingRect -> {
                return ifLet(delegate.getStreamDrawingBounds(this), drawingBounds -> {
                    Geometry.Rect absoluteBoundingRect = FlatShape.absoluteFromRelativeRect(relativeBoundingRect, drawingBounds);
                    float height = absoluteBoundingRect.getSize().getHeight();

                    Geometry.Point absolutePosition = new Geometry.Point(
                            absoluteBoundingRect.getCenter().getX(),
                            absoluteBoundingRect.getOrigin().getY() + height
                    );

                    return ifLet(delegate.newModelSymbolTrackable(this, absolutePosition, height, drawableID), trackable -> {
                        final ModelSymbolShape shape = new ModelSymbolShape(uniqueID, drawableID);
                        shape.trackable = trackable;

                        return shape;
                    });
                });
            });
        });
    }

    private ModelSymbolShape newModelSymbolShape(
            String uniqueID,
            List<Geometry.Point> relativePoints,
            String type
    ) {
        return ifLet(getImageShapeDrawableIDForType(type), drawableID -> {
            return newModelSymbolShape(uniqueID, relativePoints, drawableID);
        });
    }

    /**
     * A text shape has no geometry of its own: it takes the trackable kept from an earlier V2
     * anchor exchange for this ID, which also cancels that trackable's expiry timer. Without
     * non-empty text, or without such a trackable, it returns null.
     */
    private ModelTextShape newModelTextShape(
            String uniqueID,
            String text,
            Integer color
    ) {
        if (Strings.isNullOrEmptyString(text)) return null;

        // The trackable is taken out before the delegate is checked, so it is gone from the map
        // even if no shape results.
        final ModelShape.Trackable anchorTrackable = releaseDrawShape3DAnchorResponseForShapeID(uniqueID);
        if (anchorTrackable == null) return null;

        return ifLet(getDelegate(), delegate -> {
            return ifLet(delegate.newModelTextTrackable(this, anchorTrackable, text, color), trackable -> {
                final ModelTextShape shape = new ModelTextShape(uniqueID);
                shape.trackable = trackable;

                return shape;
            });
        });
    }




    /**
     * Legacy line format: one entry per pair of neighboring points, all with the same color. Three
     * points A, B, C give the entries A-B and B-C; a single point gives an empty array.
     */
    private JSONArray version_2_8_jsonArrayFromLineShape(FlatLineShape shape) {
        @Nullable String color = Colors.getHexStringFromColor(shape.getPrimaryColor());
        @NonNull List<Geometry.Point> points = shape.getRelativePoints();

        JSONArray value = new JSONArray();

        for (int i = 1, count = points.size(); i < count; i++) {
            JSONObject entry = new JSONObject();

            Geometry.Point point1 = points.get(i - 1);
            Geometry.Point point2 = points.get(i);

            JSON.put(entry, "x1", point1.getX());
            JSON.put(entry, "y1", point1.getY());
            JSON.put(entry, "x2", point2.getX());
            JSON.put(entry, "y2", point2.getY());
            JSON.put(entry, "color", color);

            value.put(entry);
        }

        return value;
    }

    /**
     * Legacy point format shared by blink and mark: relative x, y and a hex color.
     */
    private JSONObject version_2_8_jsonObjectFromPointShape(FlatPointShape shape) {
        Geometry.Point position = shape.getRelativePosition();

        JSONObject jsonObject = new JSONObject();
        JSON.put(jsonObject, "x", position.getX());
        JSON.put(jsonObject, "y", position.getY());
        JSON.put(jsonObject, "color", Colors.getHexStringFromColor(shape.getPrimaryColor()));

        return jsonObject;
    }

    /**
     * Only blinks, lines and marks have a legacy form. Blinks and marks go out as JSON strings and
     * lines as a JSONArray; any other shape gives null, so sendDrawShape sends nothing.
     */
    private Object version_2_8_jsonValueFromShape(FlatShape shape) {
        if (shape instanceof FlatBlinkShape) {
            JSONObject jsonObject = version_2_8_jsonObjectFromPointShape((FlatBlinkShape) shape);
            return JSON.stringFromJSONObject(jsonObject);
        } else if (shape instanceof FlatLineShape) {
            return version_2_8_jsonArrayFromLineShape((FlatLineShape) shape);
        } else if (shape instanceof FlatMarkShape) {
            JSONObject jsonObject = version_2_8_jsonObjectFromPointShape((FlatMarkShape) shape);
            return JSON.stringFromJSONObject(jsonObject);
        }

        return null;
    }

    /**
     * Reads the four coordinates and the optional color; a null entry gives null, and onDrawLines
     * skips it.
     */
    private Line version_2_8_lineShapeFromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        float x1 = JSON.getDouble(jsonObject, "x1").floatValue();
        float y1 = JSON.getDouble(jsonObject, "y1").floatValue();
        float x2 = JSON.getDouble(jsonObject, "x2").floatValue();
        float y2 = JSON.getDouble(jsonObject, "y2").floatValue();

        Line shape = new Line(x1, y1, x2, y2);
        shape.color = colorFromJSONObject(jsonObject);

        return shape;
    }

    /**
     * Reads x, y and the optional color for the legacy blink and mark commands.
     */
    private Point version_2_8_pointShapeFromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) return null;

        float x = JSON.getDouble(jsonObject, "x").floatValue();
        float y = JSON.getDouble(jsonObject, "y").floatValue();

        Point shape = new Point(x, y);
        shape.color = colorFromJSONObject(jsonObject);

        return shape;
    }




    /**
     * The timer is created and stored on the main handler. Its block holds this handler weakly, so
     * a collected handler is not kept alive and is not called back.
     */
    private void setUpDrawShape3DAnchorRequestTimerForShapeID(String shapeID) {
        Handlers.runOnMainHandler(() -> {
            WeakReference<AssistanceProtocolHandler> weakSelf = new WeakReference<>(this);

            // After 5000 ms with no answer, the request timer is removed and any pending V1 or V2
            // completion is failed with an error.
            Timer timer = Timers.newScheduledTimer(
                    DRAW_SHAPE_3D_ANCHOR_REQUEST_TIMEOUT,
                    timer1 -> {
                        unwrapObjectAndExecuteBlock(weakSelf, self -> {
                            self.tearDownDrawShape3DAnchorRequestTimerForShapeID(shapeID);
                            self.cancelDrawShape3DAnchorRequestForShapeID(shapeID);
                        });
                    }
            );

            drawShape3DAnchorRequestTimers.put(shapeID, timer);
        });
    }

    /**
     * When it fires, the kept trackable is dropped, so a text shape that arrives later for this ID
     * cannot be built.
     */
    private void setUpDrawShape3DAnchorResponseTimerForShapeID(String shapeID) {
        Handlers.runOnMainHandler(() -> {
            WeakReference<AssistanceProtocolHandler> weakSelf = new WeakReference<>(this);

            Timer timer = Timers.newScheduledTimer(
                    DRAW_SHAPE_3D_ANCHOR_RESPONSE_TIMEOUT,
                    timer1 -> {
                        unwrapObjectAndExecuteBlock(weakSelf, self -> {
                            self.releaseDrawShape3DAnchorResponseForShapeID(shapeID);
                        });
                    }
            );

            drawShape3DAnchorResponseTimers.put(shapeID, timer);
        });
    }

    /**
     * Runs on the main handler like the set-up, so a teardown issued right after set-up from
     * another thread still sees the stored timer, provided the handler runs blocks in the order
     * they are posted.
     */
    private void tearDownDrawShape3DAnchorRequestTimerForShapeID(String shapeID) {
        Handlers.runOnMainHandler(() -> {
            //noinspection ConstantConditions
            Timer timer = drawShape3DAnchorRequestTimers.get(shapeID);
            if (timer == null) return;

            timer.cancel();
            drawShape3DAnchorRequestTimers.remove(shapeID);
        });
    }

    /**
     * Called whenever a trackable is stored or released, so at most one expiry timer per ID is
     * kept in the map.
     */
    private void tearDownDrawShape3DAnchorResponseTimerForShapeID(String shapeID) {
        Handlers.runOnMainHandler(() -> {
            //noinspection ConstantConditions
            Timer timer = drawShape3DAnchorResponseTimers.get(shapeID);
            if (timer == null) return;

            timer.cancel();
            drawShape3DAnchorResponseTimers.remove(shapeID);
        });
    }




    /**
     * Inverse of stringFromBandwidthState; the input is already lowercased by the caller, and
     * other words give null.
     */
    private @Nullable AssistanceProtocolHandler.BandwidthState bandwidthStateFromString(
            String bandwidthStateAsString
    ) {
        switch (bandwidthStateAsString) {
            case "ok":
                return BandwidthState.BANDWIDTH_GOOD;
            case "orange":
                return BandwidthState.BANDWIDTH_BAD;
            case "red":
                return BandwidthState.BANDWIDTH_CRITICAL;
            default:
                return null;
        }
    }

    /**
     * Unknown keys are skipped. Values are read with JSON.getBoolean and stored as returned, null
     * included.
     */
    private @Nullable Map<AssistanceCapabilities.Capability, Boolean> capabilitiesFromJSONObject(
            JSONObject jsonObject
    ) {
        if (jsonObject == null) {
            return null;
        }

        Map<AssistanceCapabilities.Capability, Boolean> map = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            @SuppressWarnings("ConstantConditions")
            String key = iterator.next();
            AssistanceCapabilities.Capability capability = AssistanceCapabilities.Capability.getForProtocolKey(key);

            if (capability != null) {
                @Nullable Boolean value = JSON.getBoolean(jsonObject, key);
                map.put(capability, value);
            }
        }

        return map;
    }

    /**
     * A missing color field is passed on to Colors.getColorFromHexString as null.
     */
    private @Nullable Integer colorFromJSONObject(JSONObject jsonObject) {
        return (
                jsonObject != null ?
                        Colors.getColorFromHexString(JSON.optString(jsonObject, "color")) :
                        null
        );
    }

    /**
     * Each entry is read as a double and narrowed to float, in array order.
     */
    private @Nullable float[] getDrawShapeARViewMatrixFromJSONArray(JSONArray jsonObject) {
        if (jsonObject == null) return null;

        int viewMatrixSize = jsonObject.length();
        if (viewMatrixSize != DRAW_SHAPE_3D_MATRIX_SIZE) return null;

        @NonNull float[] viewMatrix = new float[viewMatrixSize];

        for (int i = 0; i < viewMatrixSize; i++) {
            viewMatrix[i] = JSON.getDouble(jsonObject, i).floatValue();
        }

        return viewMatrix;
    }

    /**
     * Only image and symbol types have drawables. typeForShape maps these IDs back to the same
     * types, so both switches must change together.
     */
    private @Nullable Integer getImageShapeDrawableIDForType(String type) {
        switch (type) {
            case Shapes.ARROW_SPINNING_CLOCKWISE:
                return R.drawable.assistance_drawing_arrow_spinning_clockwise;
            case Shapes.ARROW_SPINNING_COUNTERCLOCKWISE:
                return R.drawable.assistance_drawing_arrow_spinning_counterclockwise;
            case Shapes.ALARM_CIRCLE_BOOTS:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_boots_on_image;
            case Shapes.ALARM_CIRCLE_EAR_PROTECTION:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_ear_protection_on_image;
            case Shapes.ALARM_CIRCLE_EYE_PROTECTION:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_eye_protection_on_image;
            case Shapes.ALARM_CIRCLE_GLOVES:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_gloves_on_image;
            case Shapes.ALARM_RECT_HARMFUL:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_harmful_on_image;
            case Shapes.ALARM_RECT_TOXIC:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_toxic_on_image;
            case Shapes.ALARM_TRIANGLE_DANGER_1:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_1_on_image;
            case Shapes.ALARM_TRIANGLE_DANGER_2:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_2_on_image;
            case Shapes.ALARM_TRIANGLE_FALLING:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_falling_on_image;
            case Shapes.ALARM_TRIANGLE_FLAMMABLE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_flammable_on_image;
            case Shapes.ALARM_TRIANGLE_HIGH_VOLTAGE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_high_voltage_on_image;
            case Shapes.ALARM_TRIANGLE_HOT_SURFACE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_hot_surface_on_image;
            case Shapes.ALARM_TRIANGLE_TRIPPING:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_tripping_on_image;
            case Shapes.QUESTION_MARK:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_question_mark_on_image;
            case Shapes.V:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_v_on_image;
            case Shapes.X:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_x_on_image;
            default:
                return null;
        }
    }

    /**
     * Width divided by height; a zero height gives null instead of an infinite ratio.
     */
    private @Nullable Float getPeerDrawingBoundsRatioFromJSONObject(JSONObject jsonObject) {
        float height = JSON.getDouble(jsonObject, "height").floatValue();
        float width = JSON.getDouble(jsonObject, "width").floatValue();

        return (
                Float.compare(height, 0) != 0 ?
                        width / height :
                        null
        );
    }

    /**
     * A zero in either dimension gives null, which getRelativePointInPeerDrawingBounds treats as a
     * 1 by 1 frame.
     */
    private Geometry.Size getPeerCaptureFrameSizeFromJSONObject(JSONObject jsonObject) {
        float frameWidth = JSON.getDouble(jsonObject, "framewidth").floatValue();
        float frameHeight = JSON.getDouble(jsonObject, "frameheight").floatValue();

        if (Float.compare(frameWidth, 0) == 0) {
            return null;
        }

        if (Float.compare(frameHeight, 0) == 0) {
            return null;
        }

        return new Geometry.Size(frameWidth, frameHeight);
    }

    /**
     * Scales a relative point about the center, using how far the peer's frame ratio is from 4:3.
     * A 1280 by 720 frame gives index 1.333 and scale 0.75 with an offset of 12.5, so x 0 becomes
     * 12.5, x 100 becomes 87.5 and x 50 stays 50. A 4:3 frame passes points through unchanged.
     * Without a stored frame, the ratio is 1, the scale 1.333 and the offset -16.67, so x 0
     * becomes -16.67.
     */
    private Geometry.Point getRelativePointInPeerDrawingBounds(Geometry.Point origin) {
        float x = origin.getX();
        float y = origin.getY();

        Geometry.Size peerCaptureFrameSize = getPeerCaptureFrameSize();

        float peerCaptureFrameWidth = (
                peerCaptureFrameSize != null ?
                        peerCaptureFrameSize.getWidth() :
                        1.0f
        );

        float peerCaptureFrameHeight = (
                peerCaptureFrameSize != null ?
                        peerCaptureFrameSize.getHeight() :
                        1.0f
        );

        float peerCaptureFrameRatio = peerCaptureFrameWidth / peerCaptureFrameHeight;

        float defaultPeerCaptureFrameRatio = 4.0f / 3.0f;
        float peerCaptureFrameRatioIndex = peerCaptureFrameRatio / defaultPeerCaptureFrameRatio;

        float scale = 1.0f;

        float screenWidth = scale / peerCaptureFrameRatioIndex;
        // Height uses the same factor as width, so both axes shrink or grow alike; 50 on either
        // axis always maps to 50.
        float screenHeight = scale / peerCaptureFrameRatioIndex;

        float offsetWidth = ((1.0f - screenWidth) / 2.0f) * 100.0f;
        float offsetHeight = ((1.0f - screenHeight) / 2.0f) * 100.0f;

        x = screenWidth * x + offsetWidth;
        y = screenHeight * y + offsetHeight;

        return new Geometry.Point(x, y);
    }

    /**
     * 2D shapes keep their points as they are. For 3D shapes every point is remapped into a new
     * list, so the caller's list is left unchanged.
     */
    private List<Geometry.Point> getRelativePointsInPeerDrawingBoundsIfNeeded(
            List<Geometry.Point> origins,
            boolean is3D
    ) {
        if (!is3D) return origins;

        List<Geometry.Point> relativePoints = new ArrayList<>(origins.size());

        for (Geometry.Point origin : origins) {
            relativePoints.add(getRelativePointInPeerDrawingBounds(origin));
        }

        return relativePoints;
    }

    /**
     * Alarm images are drawn with their own colors; every other type, including the spinning
     * arrows and the symbols, is color filtered.
     */
    private boolean isImageShapeColorFiltered(String type) {
        switch (type) {
            case Shapes.ALARM_CIRCLE_BOOTS:
            case Shapes.ALARM_CIRCLE_EAR_PROTECTION:
            case Shapes.ALARM_CIRCLE_EYE_PROTECTION:
            case Shapes.ALARM_CIRCLE_GLOVES:
            case Shapes.ALARM_RECT_HARMFUL:
            case Shapes.ALARM_RECT_TOXIC:
            case Shapes.ALARM_TRIANGLE_DANGER_1:
            case Shapes.ALARM_TRIANGLE_DANGER_2:
            case Shapes.ALARM_TRIANGLE_FALLING:
            case Shapes.ALARM_TRIANGLE_FLAMMABLE:
            case Shapes.ALARM_TRIANGLE_HIGH_VOLTAGE:
            case Shapes.ALARM_TRIANGLE_HOT_SURFACE:
            case Shapes.ALARM_TRIANGLE_TRIPPING:
                return false;
            default:
                return true;
        }
    }

    /**
     * Null points are skipped rather than sent as null entries.
     */
    private @Nullable JSONArray jsonArrayFromPoint2Ds(@Nullable List<Geometry.Point> points) {
        if (points == null) return null;

        JSONArray jsonArray = new JSONArray();

        for (Geometry.Point point : points) {
            JSONObject jsonValue = jsonObjectFromPoint2D(point);

            if (jsonValue != null) {
                jsonArray.put(jsonValue);
            }
        }

        return jsonArray;
    }

    private @Nullable JSONObject jsonObjectFromPoint2D(@Nullable Geometry.Point point) {
        if (point == null) return null;

        JSONObject value = new JSONObject();

        JSON.put(value, "x", point.getX());
        JSON.put(value, "y", point.getY());

        return value;
    }

    private @Nullable JSONObject jsonObjectFromPoint3D(@Nullable Geometry.Point3D point3D) {
        if (point3D == null) return null;

        JSONObject value = new JSONObject();

        JSON.put(value, "x", point3D.getX());
        JSON.put(value, "y", point3D.getY());
        JSON.put(value, "z", point3D.getZ());

        return value;
    }

    /**
     * Both x and y must be present numbers; one missing gives null, and the caller then either
     * drops the point or rejects the request.
     */
    private @Nullable Geometry.Point point2DFromJSONObject(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) return null;

        @Nullable Double x = JSON.optDouble(jsonObject, "x");
        @Nullable Double y = JSON.optDouble(jsonObject, "y");

        if (x == null || y == null) {
            return null;
        }

        return new Geometry.Point(x.floatValue(), y.floatValue());
    }

    /**
     * Invalid entries are dropped instead of failing the whole array, so an empty or partly bad
     * array gives a shorter list, never null.
     */
    private @Nullable List<Geometry.Point> point2DsFromJSONArray(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) return null;

        int count = jsonArray.length();
        List<Geometry.Point> points = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            JSONObject jsonValue = JSON.optJSONObject(jsonArray, i);
            @Nullable Geometry.Point point = point2DFromJSONObject(jsonValue);

            if (point != null) {
                points.add(point);
            }
        }

        return points;
    }

    /**
     * All three coordinates are required; one missing gives null, which V1 treats as a failed
     * answer and flat shapes as no AR anchor.
     */
    private Geometry.Point3D point3DFromJSONObject(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) return null;

        @Nullable Double x = JSON.optDouble(jsonObject, "x");
        @Nullable Double y = JSON.optDouble(jsonObject, "y");
        @Nullable Double z = JSON.optDouble(jsonObject, "z");

        if (x == null || y == null || z == null) {
            return null;
        }

        return new Geometry.Point3D(x.floatValue(), y.floatValue(), z.floatValue());
    }

    /**
     * Remove under the map's lock; returns null when the ID is not a known pointer.
     */
    private FlatLivePointerShape releaseLivePointerShapeForID(String shapeID) {
        //noinspection ConstantConditions

        synchronized (livePointerShapes) {
            return livePointerShapes.remove(shapeID);
        }
    }

    /**
     * Get or create under one lock, so two updates for a new ID cannot create two different
     * pointer objects.
     */
    private FlatLivePointerShape retainLivePointerShapeForID(String shapeID) {
        //noinspection ConstantConditions

        synchronized (livePointerShapes) {
            FlatLivePointerShape shape = livePointerShapes.get(shapeID);

            if (shape == null) {
                shape = new FlatLivePointerShape(shapeID);
                livePointerShapes.put(shapeID, shape);
            }

            return shape;
        }
    }

    /**
     * Stores the given object under its ID, replacing any pointer already stored for that ID.
     */
    private void retainLivePointerShape(FlatLivePointerShape shape) {
        //noinspection ConstantConditions

        synchronized (livePointerShapes) {
            livePointerShapes.put(shape.uniqueID, shape);
        }
    }

    /**
     * The first point is the rect's center and the second its far corner. For (50, 50) and (60,
     * 70): width 20, height 40, origin (40, 30). With fewer than two points it returns null.
     */
    private Geometry.Rect shapeBoundingRectFromPoints(List<Geometry.Point> relativePoints) {
        if (relativePoints == null || relativePoints.size() < 2) {
            return null;
        }

        Geometry.Point relativeMarginsPoint = relativePoints.get(0);
        Geometry.Point relativeAnchorPoint = relativePoints.get(1);

        float x2 = relativeAnchorPoint.getX();
        float y2 = relativeAnchorPoint.getY();

        float marginWidth = (x2 - relativeMarginsPoint.getX()) * 2.0f;
        float marginHeight = (y2 - relativeMarginsPoint.getY()) * 2.0f;

        float offsetX = x2 - marginWidth;
        float offsetY = y2 - marginHeight;

        Geometry.Point relativeOrigin = new Geometry.Point(offsetX, offsetY);
        Geometry.Size relativeSize = new Geometry.Size(marginWidth, marginHeight);

        return new Geometry.Rect(relativeOrigin, relativeSize);
    }

    /**
     * Inverse of bandwidthStateFromString; the default branch gives an empty string.
     */
    private String stringFromBandwidthState(BandwidthState bandwidthState) {
        switch (bandwidthState) {
            case BANDWIDTH_BAD:
                return "orange";
            case BANDWIDTH_CRITICAL:
                return "red";
            case BANDWIDTH_GOOD:
                return "ok";
            default:
                return "";
        }
    }

    /**
     * Decides the wire type from the runtime class. Image shapes use the text of a TextDrawable
     * when they have one (numbered symbols), or else map their tag back through the drawable IDs;
     * point shapes other than blink and mark, and unknown tags, give null.
     */
    private @Nullable String typeForShape(FlatShape shape) {
        if (shape == null) return null;
        String type;

        if (shape instanceof FlatArrowShape) {
            type = Shapes.ARROW_STRAIGHT;
        } else if (shape instanceof FlatImageShape) {
            FlatImageShape imageShape = (FlatImageShape) shape;
            TextDrawable textDrawable = filterByType(imageShape.getDrawable(), TextDrawable.class);

            if (textDrawable != null) {
                type = textDrawable.getText();
            } else {
                int tag = imageShape.tag;

                switch (tag) {
                    case R.drawable.assistance_drawing_arrow_spinning_clockwise:
                        type = Shapes.ARROW_SPINNING_CLOCKWISE;
                        break;
                    case R.drawable.assistance_drawing_arrow_spinning_counterclockwise:
                        type = Shapes.ARROW_SPINNING_COUNTERCLOCKWISE;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_boots_on_image:
                        type = Shapes.ALARM_CIRCLE_BOOTS;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_ear_protection_on_image:
                        type = Shapes.ALARM_CIRCLE_EAR_PROTECTION;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_eye_protection_on_image:
                        type = Shapes.ALARM_CIRCLE_EYE_PROTECTION;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_gloves_on_image:
                        type = Shapes.ALARM_CIRCLE_GLOVES;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_harmful_on_image:
                        type = Shapes.ALARM_RECT_HARMFUL;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_toxic_on_image:
                        type = Shapes.ALARM_RECT_TOXIC;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_1_on_image:
                        type = Shapes.ALARM_TRIANGLE_DANGER_1;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_2_on_image:
                        type = Shapes.ALARM_TRIANGLE_DANGER_2;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_falling_on_image:
                        type = Shapes.ALARM_TRIANGLE_FALLING;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_flammable_on_image:
                        type = Shapes.ALARM_TRIANGLE_FLAMMABLE;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_high_voltage_on_image:
                        type = Shapes.ALARM_TRIANGLE_HIGH_VOLTAGE;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_hot_surface_on_image:
                        type = Shapes.ALARM_TRIANGLE_HOT_SURFACE;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_tripping_on_image:
                        type = Shapes.ALARM_TRIANGLE_TRIPPING;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_shape_question_mark_on_image:
                        type = Shapes.QUESTION_MARK;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_shape_v_on_image:
                        type = Shapes.V;
                        break;
                    case R.drawable.assistance_toolbar_button_drawing_tool_shape_x_on_image:
                        type = Shapes.X;
                        break;
                    default:
                        type = null;
                        break;
                }
            }
        } else if (shape instanceof FlatLineShape) {
            type = Shapes.LINE;
        } else if (shape instanceof FlatLivePointerShape) {
            type = Shapes.LIVE_POINTER;
        } else if (shape instanceof FlatOvalShape) {
            type = Shapes.OVAL;
        } else if (shape instanceof FlatPointShape) {
            if (shape instanceof FlatBlinkShape) {
                type = Shapes.BLINK;
            } else if (shape instanceof FlatMarkShape) {
                type = Shapes.MARK;
            } else {
                type = null;
            }
        } else if (shape instanceof FlatRectShape) {
            type = Shapes.RECT;
        } else if (shape instanceof FlatTextShape) {
            type = Shapes.TEXT;
        } else {
            type = null;
        }

        return type;
    }
    



    /**
     * Wire names of the commands exchanged with the peer. The same name can be sent and received,
     * such as picture and barcode, and matching is exact and case-sensitive.
     */
    private static abstract class Commands {

        private static final String APP_BACKGROUND_STATE_CHANGED = "background";

        private static final String AUGMENTED_REALITY_CALIBRATION_ACTIVATED = "arcalibrationon";
        private static final String AUGMENTED_REALITY_CALIBRATION_DEACTIVATED = "arcalibrationoff";
        private static final String AUGMENTED_REALITY_MATRICES_CHANGED = "artracking";

        private static final String BANDWIDTH_STATE_CHANGED = "bandwidth";
        private static final String CALL_STATISTICS = "callstat";
        private static final String CAPABILITIES_CHANGED = "features";

        private static final String CHANGE_CAMERA_EXPOSURE = "exposure";
        private static final String CHANGE_CAMERA_VIDEO_PARAMETERS = "videoParm";
        private static final String CHANGE_CAMERA_ZOOM = "zoom";
        private static final String CHANGE_CAMERA_PITCH = "camerapitch";

        private static final String DRAW_BLINK = "drawblink";
        private static final String DRAW_CLEAR = "drawclear";
        private static final String DRAW_LINES = "drawline";
        private static final String DRAW_MARK = "drawmark";
        private static final String DRAW_SHAPE_2D = "drawshape";
        private static final String DRAW_SHAPE_3D = "ardrawshape";
        private static final String DRAW_SHAPE_3D_ANCHOR_REQUEST = "aranchor3drequest";
        private static final String DRAW_SHAPE_3D_ANCHOR_RESPONSE = "aranchor3dresponse";
        private static final String DRAW_SHAPE_3D_REQUEST = "ardrawshaperequest";
        private static final String DRAW_SHAPE_3D_RESPONSE = "ardrawshaperesponse";

        private static final String PICTURE = "picture";
        private static final String POSITION = "position";

        private static final String PRESENT_MESSAGE = "message";
        private static final String PRESENT_TOAST = "toast";

        private static final String RESTART_HANDSHAKE = "restartnegotiation";
        private static final String SEND_LOGS = "sendlog";
        private static final String SPEECH_SPEAKING_STATE_CHANGED = "speaking";
        private static final String SWITCH_CAMERA = "camera";

        private static final String TOGGLE_ASSISTANCE_RECORDING = "recvideo";
        private static final String TOGGLE_AUGMENTED_REALITY_REQUEST = "armode";
        private static final String TOGGLE_AUGMENTED_REALITY_RESPONSE = "armoderesult";
        private static final String TOGGLE_BARCODE_SCANNING = "barcode";
        private static final String TOGGLE_DEMO_MODE = "demo";
        private static final String TOGGLE_FREEZE_REQUEST = "freeze";
        private static final String TOGGLE_FREEZE_RESPONSE = "freezed";
        private static final String TOGGLE_PHOTO_SHARING_REQUEST = "sharephoto";
        private static final String TOGGLE_PHOTO_SHARING_RESPONSE = "sharephotoresult";
        private static final String TOGGLE_SCREEN_SHARING = "pcscreen";
        private static final String TOGGLE_TORCH = "led";
        private static final String TOGGLE_VIDEO_STREAM = "video";

    }

    /**
     * Wire names of shape types. Incoming types are lowercased before they are compared with
     * these; digits-only types are handled apart from them as numbered symbols.
     */
    public static abstract class Shapes {

        private static final String ALARM_CIRCLE_BOOTS = "alarmboots";
        private static final String ALARM_CIRCLE_EAR_PROTECTION = "alarmearprotection";
        private static final String ALARM_CIRCLE_EYE_PROTECTION = "alarmeyeprotection";
        private static final String ALARM_CIRCLE_GLOVES = "alarmgloves";
        private static final String ALARM_RECT_HARMFUL = "alarmharmful";
        private static final String ALARM_RECT_TOXIC = "alarmtoxic";
        private static final String ALARM_TRIANGLE_DANGER_1 = "alarmdanger1";
        private static final String ALARM_TRIANGLE_DANGER_2 = "alarmdanger2";
        private static final String ALARM_TRIANGLE_FALLING = "alarmfalling";
        private static final String ALARM_TRIANGLE_FLAMMABLE = "alarmflammable";
        private static final String ALARM_TRIANGLE_HIGH_VOLTAGE = "alarmhighvoltage";
        private static final String ALARM_TRIANGLE_HOT_SURFACE = "alarmhotsurface";
        private static final String ALARM_TRIANGLE_TRIPPING = "alarmtripping";
        private static final String ARROW_SPINNING_CLOCKWISE = "spinarrowright";
        private static final String ARROW_SPINNING_COUNTERCLOCKWISE = "spinarrowleft";
        private static final String ARROW_STRAIGHT = "arrow";
        private static final String BLINK = "blink";
        private static final String LINE = "line";
        private static final String LIVE_POINTER = "livepointeron";
        private static final String LIVE_POINTER_REMOVER = "livepointeroff";
        private static final String MARK = "mark";
        private static final String OVAL = "oval";
        private static final String QUESTION_MARK = "?";
        private static final String RECT = "rect";
        private static final String TEXT = "text";
        private static final String V = "v";
        private static final String X = "x";

    }

    /**
     * Bandwidth levels on the wire as ok, orange or red, each with a number used by getState.
     */
    public enum BandwidthState {

        BANDWIDTH_BAD(66),
        BANDWIDTH_CRITICAL(33),
        BANDWIDTH_GOOD(100);




        /**
         * The order getState relies on: it returns the first state whose value is at least the
         * input.
         */
        public static final BandwidthState[] SORTED_VALUES_ASC = {
                BANDWIDTH_CRITICAL,
                BANDWIDTH_BAD,
                BANDWIDTH_GOOD
        };

        public static final BandwidthState[] SORTED_VALUES_DESC = {
                BANDWIDTH_GOOD,
                BANDWIDTH_BAD,
                BANDWIDTH_CRITICAL
        };




        private final int _value;




        BandwidthState(int value) {
            _value = value;
        }




        public int getValue() {
            return _value;
        }




        /**
         * Walks the states from low to high. 10 and 33 give CRITICAL, 34 and 66 give BAD, 67 and
         * 100 give GOOD, and anything above 100 also gives GOOD.
         */
        public static BandwidthState getState(int value) {
            for (BandwidthState state : SORTED_VALUES_ASC) {
                if (value <= state.getValue()) {
                    return state;
                }
            }

            return BANDWIDTH_GOOD;
        }

    }

    /**
     * Receives the handler instance explicitly, so one unbound method reference such as
     * AssistanceProtocolHandler::onToggleTorch can serve any instance.
     */
    @FunctionalInterface
    public interface CommandHandler {

        void handle(AssistanceProtocolHandler handler, String content);

    }

    /**
     * Implemented by the owner, which provides drawing bounds, coordinate conversion and trackable
     * creation, acts on the peer's requests, and transmits every outgoing command through
     * onSendCommand.
     */
    public interface Delegate {

        /**
         * Used by the V1 anchor flows; the completion gets the 3D point or an error and may be
         * called later, on another thread.
         */
        void convertPoint2DTo3D(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absolutePoint,
                Blocks.Completion<Geometry.Point3D> completion
        );

        /**
         * Bounds used by the V1 flows; null makes them answer without an anchor.
         */
        Geometry.Rect getBoardViewDrawingBounds(AssistanceProtocolHandler protocolHandler);

        /**
         * Bounds used by every V2 model-shape builder and by V2 anchor preparation; null makes
         * them return null or answer negatively.
         */
        Geometry.Rect getStreamDrawingBounds(AssistanceProtocolHandler protocolHandler);

        ModelShape.Trackable newModelArrowTrackable(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absoluteHead,
                Geometry.Point absoluteTail
        );

        ModelShape.Trackable newModelBlinkTrackable(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absolutePosition,
                float sphereRadius
        );

        ModelShape.Trackable newModelImageTrackable(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Rect absoluteBoundingRect,
                int drawableID
        );

        ModelShape.Trackable newModelLineTrackable(
                AssistanceProtocolHandler protocolHandler,
                List<Geometry.Point> absolutePoints
        );

        ModelShape.Trackable newModelMarkTrackable(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absolutePosition,
                float sphereRadius
        );

        ModelShape.Trackable newModelSymbolTrackable(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absoluteAnchor,
                float drawableHeight,
                int drawableID
        );

        /**
         * Unlike the other trackable factories, this one gets an already prepared anchor trackable
         * plus the color, because text trackables take their color when created.
         */
        ModelShape.Trackable newModelTextTrackable(
                AssistanceProtocolHandler protocolHandler,
                ModelShape.Trackable anchorTrackable,
                String text,
                Integer color
        );

        /**
         * A null matrix with zero fov and ratio means the peer is not tracking.
         */
        void onARTracking(
                AssistanceProtocolHandler protocolHandler,
                float[] viewMatrix,
                float frameFOV,
                float peerDrawingBoundsRatio
        );

        void onAugmentedRealityCalibrationStateChanged(
                AssistanceProtocolHandler protocolHandler,
                boolean isCalibrating
        );

        void onCapabilities(
                AssistanceProtocolHandler protocolHandler,
                Map<AssistanceCapabilities.Capability, Boolean> capabilities
        );

        void onChangeCameraExposure(
                AssistanceProtocolHandler protocolHandler,
                float offset
        );

        void onChangeCameraPitch(
                AssistanceProtocolHandler protocolHandler,
                boolean up
        );

        void onChangeCameraVideoParameters(
                AssistanceProtocolHandler protocolHandler,
                int width,
                int height
        );

        void onChangeCameraZoom(
                AssistanceProtocolHandler protocolHandler,
                float zoom
        );

        void onDrawClear(
                AssistanceProtocolHandler protocolHandler,
                @Nullable String uniqueID
        );

        void onDrawShape(
                AssistanceProtocolHandler protocolHandler,
                Shape shape
        );

        void onDrawShape3DResponseV2(
                AssistanceProtocolHandler protocolHandler,
                String uniqueID,
                boolean success,
                Error error
        );

        void onLogsRequested(AssistanceProtocolHandler protocolHandler);

        void onReportLocation(AssistanceProtocolHandler protocolHandler);

        /**
         * Single exit for all outgoing traffic; content may be a Boolean, an Integer, a String or
         * an org.json value.
         */
        void onSendCommand(
                AssistanceProtocolHandler protocolHandler,
                @NonNull String command,
                Object content,
                boolean replaceable,
                long minInterval
        );

        void onSpeakingResponse(
                AssistanceProtocolHandler protocolHandler,
                boolean isSpeaking
        );

        void onSwitchCamera(AssistanceProtocolHandler protocolHandler);

        void onTakePicture(
                AssistanceProtocolHandler protocolHandler,
                int delay
        );

        void onTakePictureResult(
                AssistanceProtocolHandler protocolHandler,
                boolean success
        );

        void onToggleAugmentedRealityFeature(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleAugmentedRealityFeatureResult(
                AssistanceProtocolHandler protocolHandler,
                boolean enabled,
                Error error
        );

        void onToggleBarcodeScanningFeature(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleCameraTorch(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleCameraVideo(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleDemoMode(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleFreezeFeature(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        void onToggleFreezeFeatureResult(
                AssistanceProtocolHandler protocolHandler,
                boolean enabled
        );

        void onTogglePhotoSharingFeature(
                AssistanceProtocolHandler protocolHandler,
                boolean enable,
                String attachmentID
        );

        void onTogglePhotoSharingFeatureResult (
                AssistanceProtocolHandler protocolHandler,
                boolean success,
                Error error
        );

        void onToggleScreenSharingFeature(
                AssistanceProtocolHandler protocolHandler,
                boolean enable
        );

        /**
         * V2 counterpart of convertPoint2DTo3D: the completion gets a trackable, which is kept for
         * a later text shape with the same ID.
         */
        void prepareAnchor3D(
                AssistanceProtocolHandler protocolHandler,
                Geometry.Point absoluteAnchor,
                Blocks.Completion<ModelShape.Trackable> completion
        );

    }

    /**
     * Broadcast events for any number of listeners, notified through ObserversController from the
     * command handlers.
     */
    public interface Observer {

        void onBackgroundUpdated(AssistanceProtocolHandler protocolHandler, boolean isAppInBackground);

        void onBandwidthUpdated(AssistanceProtocolHandler protocolHandler, BandwidthState state);

        void onNotificationReceived(
                AssistanceProtocolHandler protocolHandler,
                String title,
                String body,
                Uri historyURL
        );

        void onPictureReceived(
                AssistanceProtocolHandler protocolHandler,
                String assistanceID,
                String attachmentID
        );

        void onToastReceived(
                AssistanceProtocolHandler protocolHandler,
                String text,
                double time
        );

        void onVideoRecordingUpdated(AssistanceProtocolHandler protocolHandler, boolean isRecording);

    }

}
