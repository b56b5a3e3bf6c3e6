/*
 * Runs the expert side of a live video assistance session on top of AssistanceActivity. It reads
 * the assistance passed in the launching intent, builds an ActyRTCClient for the customer's user
 * ID, creates the HUD fragment and keeps its buttons in step with the capabilities the customer
 * reports. Protocol, peer connection and meeting callbacks can arrive off the UI thread, so
 * anything touching views is posted to it first. Screen recording is gated by a license check, and
 * a finished recording is uploaded by a chain of background operations that share hooks and an
 * error flag. disconnect tears the call down and returns the assistance and operator details as
 * the activity result.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dorvano.assistance.Feature;
import com.dorvano.assistance.MeetingHandler;
import com.dorvano.assistance.MeetingHolder;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.core.ExpertIncomingChatMessageHandler;
import com.dorvano.client.dependencies.webrtc.AssistanceCapabilities;
import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler;
import com.dorvano.client.dependencies.webrtc.BandwidthParameters;
import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.fragments.ExpertAssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.util.BandwidthIndicator;
import com.dorvano.client.dependencies.webrtc.util.LooperExecutor;
import com.dorvano.client.dependencies.webrtc.util.OnCallEvents;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.client.layout.activities.ExpertImageGalleryActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.screen_record.screenrecordingsample.ScreenRecorder;
import com.dorvano.client.utilities.ActyRTCClient;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.Assistance;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.Expert;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.RemoteCommandPicture;
import com.dorvano.data.WaitingMessage;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.video.InputManager;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;
import com.serenegiant.dialog.MessageDialogFragment;
import com.serenegiant.utils.PermissionCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Acts as ExpertCoreManager observer, expert HUD delegate and OnCallEvents listener. Observer
 * registration lasts only from registerLifetimeListeners to unregisterLifetimeListeners. The
 * constructor switches the protocol handler into expert mode before any lifecycle callback runs.
 * Model trackable factories and 3D conversions return null or an error here, so 3D placement for
 * drawings goes to the customer through the protocol handler.
 */
@SuppressWarnings("JavadocReference")
public class ExpertAssistanceActivity
extends AssistanceActivity<ExpertCoreManager>
implements ExpertCoreManager.Observer, ExpertAssistanceHUDFragment.Delegate, OnCallEvents {
    //region Constants

    // Constants
    private static Integer _defaultLocalShapeColor;
    /**
     * Lazily resolved shape colors, shared by every instance because they are static. The local
     * color is reset in disconnect through clearDefaultLocalShapeColor, so the next assistance can
     * supply its own drawColor. The remote color is only ever set once it resolves, and this class
     * never clears it.
     */
    private static Integer _defaultRemoteShapeColor;
    //endregion


    //region Variables

    private Assistance assistance;
    /**
     * Created in onCreate by prepareScreenRecording and then fed the lifecycle, permission and
     * activity-result callbacks. Every user null-checks it because it stays null until that point.
     */
    private ScreenRecorder screenRecorder;
    /**
     * Tri-state cache of the license answer. Null means the plans were not fetched yet, so
     * startScreenRecordingIfEnabled goes to the network; true or false skips that call on later
     * toggles. A failed fetch leaves it null, so the next toggle retries.
     */
    private Boolean screenRecordEnabledByLicense;
    //endregion


    //region Properties

    public Assistance getAssistance() {
        // Reads under the instance lock, so a value written by setAssistance on another thread is
        // seen whole.
        synchronized (this) { return assistance; }
    }
    public void setAssistance(final Assistance assistance) {
        synchronized (this) {
            // Identity comparison. Passing the object that is already stored skips the chat
            // handler update and both HUD refreshes.
            if (this.assistance == assistance) { return; }

            this.assistance = assistance;
            // Keeps the shared incoming chat handler pointed at the same assistance as this
            // activity. A null assistance is passed on as well.
            ExpertIncomingChatMessageHandler.getSharedInstance().setAssistance(assistance);
        }
        // The HUD is made when the content view is set, before the intent's assistance is read.
        final AssistanceHUDFragment hudFragment = this.getHUDFragment();
        if (hudFragment != null && assistance != null) { hudFragment.setUserCode(assistance.userID); }

        // The peer name label is a view, so the refresh is posted to the UI thread. It is skipped
        // while the content view is not set, and onContentViewSet calls updatePeerName itself to
        // cover that case.
        this.runOnUiThread(() -> {
            if (!this.isContentViewSet()) { return; }

            this.updatePeerName();
        });
    }

    protected Boolean isScreenRecordEnabledByLicense() {
        // Can return null before the license check has run. startScreenRecordingIfEnabled treats
        // null as "not known yet", which differs from false.
        return screenRecordEnabledByLicense;
    }
    protected void setScreenRecordEnabledByLicense(final Boolean enabledByLicense) {
        synchronized (this) {
            screenRecordEnabledByLicense = enabledByLicense;
        }
    }

    protected ScreenRecorder getScreenRecorder() {
        return screenRecorder;
    }
    protected void setScreenRecorder(final ScreenRecorder screenRecorder) {
        this.screenRecorder = screenRecorder;
    }

    protected ImageButton getBandwidthButton() {
        return _bandwidthButton;
    }
    protected void setBandwidthButton(final ImageButton bandwidthButton) {
        _bandwidthButton = bandwidthButton;
    }

    protected float getCaptureExposurePercentage() {
        return _captureExposurePercentage;
    }
    protected void setCaptureExposurePercentage(final float percentage) {
        // Clamps to the range 0 to 1 before comparing. For example, 1.4 becomes 1.0 and -0.2
        // becomes 0.0. Input that clamps to the value already stored logs nothing and does not
        // touch the camera.
        final float clamped = Math.min(Math.max(percentage, 0.0f), 1.0f);

        if (_captureExposurePercentage == clamped) { return; }

        Logger.logDebug(this.getLogTag(), "Setting capture exposure percentage to '" + clamped + "'.");

        _captureExposurePercentage = clamped;
        // Applies the new value to the camera at once through InputManager. onSignalingChange also
        // sends the current value to the customer each time signaling becomes stable.
        this.updateCaptureExposure();
    }

    protected float getCaptureFrameRatePercentage() {
        return _captureFrameRatePercentage;
    }

    protected boolean isShowingRemoteDesktop() {
        return _showingRemoteDesktop;
    }

    //endregion


    //region Private

    private boolean isCustomerUsingClientWeb() {
        final AssistanceConfiguration configuration = this.getConfiguration();

        // Requires an exact "Web" match on the operating system type in the configuration, and a
        // missing configuration counts as not web. The result decides the allowed orientations and
        // whether the freeze button is shown.
        return configuration != null && Utilities.areObjectsEqual(configuration.operatingSystemType, "Web");
    }
    //endregion


    //region AssistanceActivity

    @Override
    protected void setLocalBandwidthState(@NonNull final AssistanceProtocolHandler.BandwidthState state) {
        super.setLocalBandwidthState(state);

        // Copies the measured local state into the remote state, so both bandwidth indicators
        // always show the same level.
        this.setRemoteBandwidthState(state);
    }
    @Override
    protected ExpertAssistanceHUDFragment getHUDFragment() {
        // Returns null when the base HUD fragment is not the expert subclass or is not created
        // yet, so every caller null-checks it.
        return Utilities.filterByType(super.getHUDFragment(), ExpertAssistanceHUDFragment.class);
    }
    @Override
    protected int getSupportedInterfaceOrientations() {
        // A web customer lets the expert use any orientation. Any other customer locks the expert
        // screen to landscape, which the user may still flip between the two landscape sides.
        return this.isCustomerUsingClientWeb() ?
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER :
            ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
    }

    @Override
    protected void setDockedPreview(@NonNull final View preview) {
        super.setDockedPreview(preview);

        // The drawing board is visible only while the remote video is the docked preview. Docking
        // the local preview hides it.
        this.setBoardViewHidden(preview != this.getRemotePreview());
    }
    @Override
    protected boolean isExpertModeActive() { return true; }

    private void clearDefaultLocalShapeColor() {
        // Clearing the cache makes the next getDefaultLocalShapeColor call resolve again, this
        // time from whatever assistance is set then.
        synchronized (this) { _defaultLocalShapeColor = null; }
    }
    @Override
    protected Integer getDefaultLocalShapeColor() {
        synchronized (this) {
            // Resolves in order: the cached value, then the assistance's drawColor, then the red
            // color resource. If resources are unavailable the result stays null, and storing null
            // leaves the next call to try again.
            Integer result = _defaultLocalShapeColor;

            if (result == null) {
                final Assistance assistance = this.getAssistance();

                if (assistance != null) { result = assistance.drawColor; }

                if (result == null) {
                    // Fall back to the default color from the resources.
                    final Resources resources = this.getResources();

                    if (resources != null) {
                        result = ResourcesCompat.getColor(resources, R.color.ActyRed, null);
                    }
                }

                _defaultLocalShapeColor = result;
            }

            return result;
        }
    }
    @Override
    protected Integer getDefaultRemoteShapeColor() {
        // Read once outside the lock and again inside it. After the green color is cached, later
        // calls return without synchronizing. With no resources nothing is stored and null is
        // returned.
        Integer result = _defaultRemoteShapeColor;

        if (result == null) {
            synchronized (this) {
                result = _defaultRemoteShapeColor;

                if (result == null) {
                    final Resources resources = this.getResources();

                    if (resources != null) {
                        result = ResourcesCompat.getColor(resources, R.color.ActyGreen, null);
                        _defaultRemoteShapeColor = result;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void synchronizeCapabilities() {
        super.synchronizeCapabilities();

        // Capabilities may be updated on a network thread, so button visibility is applied on the
        // UI thread to whatever fragment exists at that moment.
        this.runOnUiThread(() -> {
            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment == null) { return; }

            final AssistanceCapabilities cap = this.capabilities;

            // Unreported capabilities fall back through replaceIfNull. AR, pause and torch buttons
            // stay hidden until the customer reports support. The switch-camera button shows
            // unless support is reported as false. The picture button stays hidden unless
            // PRIVACY_DENIED is reported as false.
            fragment.setAugmentedRealityFeatureButtonHidden(!Utilities.replaceIfNull(cap.getRemoteCapability(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V1_SUPPORTED), false));
            // Freeze follows the client type rather than a capability, so web customers never get
            // the freeze button.
            fragment.setFreezeFeatureButtonHidden(this.isCustomerUsingClientWeb());
            fragment.setPauseButtonHidden(!Utilities.replaceIfNull(cap.getRemoteCapability(AssistanceCapabilities.Capability.PAUSE_SUPPORTED), false));
            fragment.setSwitchCameraButtonHidden(!Utilities.replaceIfNull(cap.getRemoteCapability(AssistanceCapabilities.Capability.SWITCH_CAMERA_COMMAND_SUPPORTED), true));
            fragment.setTakePictureButtonHidden(Utilities.replaceIfNull(cap.getRemoteCapability(AssistanceCapabilities.Capability.PRIVACY_DENIED), true));
            fragment.setTorchButtonHidden(!Utilities.replaceIfNull(cap.getRemoteCapability(AssistanceCapabilities.Capability.TOGGLE_CAMERA_TORCH_COMMAND_SUPPORTED), false));
        });
    }

    @Override
    protected void connectRTCClient() {
        super.connectRTCClient();

        final ActyRTCClient rtcClient = this.getRTCClient();

        // The RTC client comes from readIntentExtras or onMeetingTransition. Without it, or
        // without an assistance, there is nothing to connect, and the base class connection step
        // is the only one that ran.
        if (rtcClient == null) { return; }
        if (this.getAssistance() == null) { return; }

        final AssistanceConfiguration configuration = this.getConfiguration();

        if (configuration != null) {
            // The client is connected and installed as the core manager's assistance delegate only
            // when a configuration exists. disconnect and closeRTCConnection remove the delegate
            // again.
            rtcClient.connect(configuration, true);
            this.getCoreManager().replaceAssistanceDelegate(rtcClient);
        }
    }

    @Override
    protected void onRemotePreviewFrameRatioChanged(final float oldRatio, final float newRatio) {
        super.onRemotePreviewFrameRatioChanged(oldRatio, newRatio);

        // Board paddings are recomputed only when no feature is active. A ratio change during
        // freeze or AR leaves the board layout as it was.
        if (this.getActiveFeature() == Feature.NONE) {
            this.runOnUiThread(this::updateBoardViewPaddings);
        }
    }

    @Override
    protected void registerLifetimeListeners() {
        super.registerLifetimeListeners();

        // Pairs with removeObserver in unregisterLifetimeListeners, so the shared manager stops
        // calling this activity once its lifetime listeners are gone.
        this.getCoreManager().addObserver(this);
    }
    @Override
    protected void unregisterLifetimeListeners() {
        super.unregisterLifetimeListeners();

        this.getCoreManager().removeObserver(this);
    }

    @Override
    protected boolean readIntentExtras(final Bundle bundle) {
        // Each rejection returns false before any state is changed, leaving the assistance, its ID
        // and the RTC client unset. The extra must yield a JSON object, and the Assistance built
        // from it needs a non-empty uniqueID and userID.
        if (!super.readIntentExtras(bundle)) { return false; }

        final JSONObject assistanceData = this.jsonObjectFromString(bundle.getString("com.dorvano.client.assistanceOperator"));

        if (assistanceData == null) {
            Logger.logError(this.getLogTag(), "Incorrect assistance data in intent!");

            return false;
        }

        final Assistance assistance = new Assistance(assistanceData);
        final String assistanceId = assistance.uniqueID;

        if (Strings.isNullOrEmptyString(assistanceId)) {
            Logger.logError(this.getLogTag(), "Incorrect assistance ID in intent!");

            return false;
        }

        final String userCode = assistance.userID;

        if (Strings.isNullOrEmptyString(userCode)) {
            Logger.logError(this.getLogTag(), "Incorrect user ID in intent!");

            return false;
        }

        // setAssistance also updates the shared chat handler and, if it already exists, the HUD.
        // The stored ID is the one later used for image, video and recording requests.
        this.setAssistance(assistance);
        this.setAssistanceID(assistanceId);

        // The client's callbacks hold the activity only weakly. Once the activity is collected,
        // outgoing messages and pause requests are dropped, and a stop request gets its completion
        // passed as the ifLet fallback argument.
        final WeakReference<ExpertAssistanceActivity> weakThis = new WeakReference<>(this);
        this.setRTCClient(new ActyRTCClient(
            userCode,
            this,
            new LooperExecutor(),
            message -> Utilities.ifLet(weakThis.get(), activity -> activity.sendProtocolMessage(message, null)),
            (requestDecline, completion) -> Utilities.ifLet(weakThis.get(), activity -> activity.stopAssistance(requestDecline, completion), completion),
            () -> Utilities.ifLet(weakThis.get(), activity -> activity.pauseAssistance(null))
        ));

        // Meeting fields are compared as exact strings, so meeting must be "true". A lurker is
        // joining a meeting that already runs, so its status is forced to started. Any started
        // meeting calls onMeetingStarted with the customer's userID as the meeting ID.
        if ("true".equals(assistance.meeting)) {
            MeetingHolder.setMeetingHandler(this.getMeetingHandler());

            if ("lurker".equals(assistance.meetingRole)) {
                this.getMeetingHandler().setMeetingStatus(MeetingHandler.MeetingStatus.MEETING_STARTED);
            }

            if (this.getMeetingHandler().getMeetingStatus() == MeetingHandler.MeetingStatus.MEETING_STARTED) {
                this.onMeetingStarted(assistance.userID);
            }
        }

        return true;
    }

    protected void updatePeerName() {
        // Builds the label from the customer's first and last name. When that gives an empty
        // string, the formatted numeric user ID is shown instead, and a missing assistance sets
        // the label to null.
        final AssistanceHUDFragment fragment = this.getHUDFragment();

        if (fragment == null) { return; }

        final Assistance assistance = this.getAssistance();
        String peerName = null;

        if (assistance != null) {
            peerName = Strings.newStringFromPersonName(assistance.firstName, null, assistance.lastName);

            if (Strings.isNullOrEmptyString(peerName)) {
                peerName = AppGlobals.formatNumericID(assistance.userID);
            }
        }

        fragment.setPeerName(peerName);
    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

        // A new HUD fragment is created on every call. Its delegate and observer are set before
        // the transaction commits, so its callbacks already reach this activity once it is
        // attached. The user code is set here for an assistance that was read before the view
        // existed.
        final AssistanceHUDFragment fragment = ExpertAssistanceHUDFragment.newInstance();

        this.setHUDFragment(fragment);
        fragment.setDelegate(this);
        fragment.addObserver(this);

        final Assistance assistance = this.getAssistance();

        if (assistance != null) { fragment.setUserCode(assistance.userID); }

        final FrameLayout container = this.getHUDFragmentContainer();

        // Without a container the fragment is still stored and configured but is never added to
        // the view hierarchy.
        if (container != null) {
            final FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();

            transaction.add(container.getId(), fragment);
            transaction.commit();
        }

        this.updatePeerName();
    }

    @Override
    protected void startAR() {
        // Nothing to do yet.
    }

    @Override
    protected void startBarcodeScanner() {
        // Nothing to do yet.
    }

    @Override
    protected void stopBarcodeScanner() {
        // Nothing to do yet.
    }

    /**
     * Always reports success and changes no local torch state.
     */
    @Override
    protected boolean toggleTorch(final boolean active) {
        return true;
    }
    //endregion


    //region Other

    @Override
    public void onMessageDialogResult(@NonNull final MessageDialogFragment dialog, final int requestCode, @NonNull final String[] permissions, final boolean result) {
        // Each permission named in the dialog result is forwarded to the recorder. Its grant state
        // is checked again with PermissionCheck instead of taking the dialog's result flag.
        super.onMessageDialogResult(dialog, requestCode, permissions, result);

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        if (screenRecorder == null) { return; }

        for (final String permission: permissions) {
            screenRecorder.checkPermissionResult(requestCode, permission, PermissionCheck.hasPermission(this, permission));
        }
    }
    //endregion


    //region Screen recording

    private void uploadScreenRecordingFile(@NonNull final String screenRecordingFilePath) {
        // Any missing precondition returns silently, before the start toast. The upload needs an
        // assistance ID, a peer connection holding both audio recording files, and an operator
        // with a user name and web token.
        final String assistanceId = this.getAssistanceID();

        if (Strings.isNullOrEmptyString(assistanceId)) { return; }

        final PeerConnectionClient peerConnection = this.getRTCPeerConnectionClient();

        if (peerConnection == null) { return; }

        final Expert operator = ExpertCoreManager.getSharedInstance().getOperator();

        if (operator == null) { return; }

        final String userName = operator.userName;

        if (Strings.isNullOrEmptyString(userName)) { return; }
        final File audioRecordingFile = peerConnection.getAudioRecordingFile();

        if (audioRecordingFile == null) { return; }

        final File audioPlayRecordingFile = peerConnection.getAudioPlayRecordingFile();

        if (audioPlayRecordingFile == null) { return; }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) { return; }

        // These hooks and the one-element error array are mutable slots shared by the lambdas of
        // the chained operations. The video step writes the attachment ID that the audio steps and
        // the download read. Any step that fails sets error[0], so the later steps finish without
        // doing their work.
        final Hook<String> videoAttachmentIdHook = new Hook<>();
        final boolean[] error = new boolean[] { false };
        final Hook<InputStream> downloadedStreamHook = new Hook<>();
        final File video = new File(screenRecordingFilePath);
        final String logTag = this.getLogTag();
        final BlockOperation startLogOp = new BlockOperation(() -> Logger.logInfo(logTag, "SCREENRECORDING: Upload started."));

        Toast.makeText(this, R.string.screenrecording_upload_started, Toast.LENGTH_SHORT).show();

        // An interrupt during the wait only logs a warning, and the chain goes on to the video
        // upload either way.
        final BlockOperation sleepOp = new BlockOperation(() -> {
            // Give some time to fully write the file.
            try { Thread.sleep(1000); } catch (final InterruptedException error1) { Logger.logWarning(logTag, "SCREENRECORDING: File writing waiting thread has been interrupted.", error1); }
        });
        // The hook lets the network completion reach the operation object that wraps it. It is
        // filled just after construction and cleared in setCompletion once the operation ends.
        final Hook<AsynchronousBlockOperation> videoUploadOpHook = new Hook<>();
        final AsynchronousBlockOperation videoOp = new AsynchronousBlockOperation(() -> {
            Logger.logDebug(logTag, "SCREENRECORDING: Uploading video file.");

            // The video step does not check error[0], since nothing runs before it that could
            // fail. On success it stores the attachid field of the response's attachment object. A
            // response without that field leaves the hook empty, which the following steps treat
            // as an error.
            ExpertCoreManager.getSharedInstance().getNetworkInterface().uploadAssistanceScreenRecorderVideoTrack(userName, webToken, assistanceId, video, new Blocks.Completion<>(result -> {
                Logger.logDebug(logTag, "SCREENRECORDING: Video file has been uploaded.");
                videoAttachmentIdHook.set(JSON.optString(JSON.optJSONObject(result, "attachment"), "attachid"));
            }, error2 -> {
                Logger.logError(logTag, "SCREENRECORDING: Failed to upload video file.", error2);
                error[0] = true;
            }, () -> AsynchronousBlockOperation.finishOperation(videoUploadOpHook.get())));
        });

        videoOp.setCompletion(() -> videoUploadOpHook.set(null));
        videoUploadOpHook.set(videoOp);

        final Hook<AsynchronousBlockOperation> audioUploadOpHook = new Hook<>();
        // The audio step body is ScreenRecordingAudioTrackUpload. It gets the shared error flag
        // and attachment hook, the microphone recording file, and its own hook so it can finish
        // audioOp.
        final AsynchronousBlockOperation audioOp = new AsynchronousBlockOperation(new ScreenRecordingAudioTrackUpload(
                error, audioUploadOpHook, videoAttachmentIdHook, logTag, userName, webToken, assistanceId, audioRecordingFile, peerConnection));

        audioOp.setCompletion(() -> audioUploadOpHook.set(null));
        audioUploadOpHook.set(audioOp);

        final Hook<AsynchronousBlockOperation> inputAudioUploadOpHook = new Hook<>();
        // Same shape as the audio step, but built on the played-audio recording file and finishing
        // inputAudioOp through its own hook.
        final AsynchronousBlockOperation inputAudioOp = new AsynchronousBlockOperation(new ScreenRecordingInputAudioTrackUpload(
                error, inputAudioUploadOpHook, videoAttachmentIdHook, logTag, userName, webToken, assistanceId, audioPlayRecordingFile, peerConnection));

        inputAudioOp.setCompletion(() -> inputAudioUploadOpHook.set(null));
        inputAudioUploadOpHook.set(inputAudioOp);

        final Hook<AsynchronousBlockOperation> downloadOpHook = new Hook<>();
        final AsynchronousBlockOperation downloadOp = new AsynchronousBlockOperation(() -> {
            // Skipped when any earlier step has failed. Otherwise it fetches the audio-video file
            // stored under the video's attachment ID.
            if (error[0]) { AsynchronousBlockOperation.finishOperation(downloadOpHook.get()); return; }

            final String videoAttachmentId = videoAttachmentIdHook.get();

            if (Strings.isNullOrEmptyString(videoAttachmentId)) {
                Logger.logError(logTag, "SCREENRECORDING: Missing attachment ID to download audiovideo file.");

                error[0] = true;

                AsynchronousBlockOperation.finishOperation(downloadOpHook.get());

                return;
            }

            Logger.logDebug(logTag, "SCREENRECORDING: Downloading audiovideo file.");

            this.downloadVideo(videoAttachmentId, new Blocks.Completion<>(result -> {
                Logger.logDebug(logTag, "SCREENRECORDING: Audiovideo file has been download.");

                downloadedStreamHook.set(result);

                Logger.logDebug(logTag, "SCREENRECORDING: Saving audiovideo file.");

                // The downloaded stream replaces the local recording at the same path, so the file
                // left on disk is the server's audio-video version.
                if (video.exists()) { video.delete(); }

                try {
                    final FileOutputStream os = new FileOutputStream(video);
                    // Copies in 16 KiB chunks (16 * 1024 = 16384 bytes) until read returns -1. A
                    // read that returns 0 simply loops again.
                    final byte[] buffer = new byte[16 * 1024];
                    boolean isDownloading = true;

                    while (isDownloading) {
                        final int chunkCount = result.read(buffer, 0, buffer.length);

                        if (chunkCount == -1) {
                            isDownloading = false;
                        } else {
                            os.write(buffer, 0, chunkCount);
                        }
                    }

                    os.flush();
                    os.close();
                } catch (final IOException error3) {
                    // A failure while saving marks the whole upload as failed, and the final toast
                    // reports it.
                    Logger.logError(logTag, "SCREENRECORDING: Failed to save audiovideo file.", error3);
                    error[0] = true;
                }
            }, error2 -> {
                Logger.logError(logTag, "SCREENRECORDING: Failed to download audiovideo file.", error2);
                error[0] = true;
            }, () -> AsynchronousBlockOperation.finishOperation(downloadOpHook.get())));
        });

        downloadOp.setCompletion(() -> downloadOpHook.set(null));
        downloadOpHook.set(downloadOp);

        // Runs last whatever happened and reports success only if no step set error[0]. The toast
        // needs the activity, so it is skipped once the activity is gone and is posted to the UI
        // thread otherwise.
        final WeakReference<ExpertAssistanceActivity> weakThis = new WeakReference<>(this);
        final BlockOperation finishOp = new BlockOperation(() -> {
            Logger.logInfo(logTag, String.format(Locale.US, "SCREENRECORDING: Upload finished. [succeeded = '%s']", !error[0]));

            final ExpertAssistanceActivity self = weakThis.get();

            if (self == null) { return; }

            self.runOnUiThread(() -> Toast.makeText(self, error[0] ? R.string.screenrecording_upload_failure : R.string.screenrecording_upload_success, Toast.LENGTH_SHORT).show());
        });
        final List<Operation> ops = new ArrayList<>();

        ops.add(startLogOp);
        ops.add(sleepOp);
        ops.add(videoOp);
        ops.add(audioOp);
        ops.add(inputAudioOp);
        ops.add(downloadOp);
        ops.add(finishOp);

        // Run the operations one after the other.
        final int count = ops.size();
        // Each operation depends on the one before it, starting at index 1. With 7 operations this
        // adds 6 dependencies and makes the queue a strict sequence, so each shared hook is read
        // only after the step that writes it has finished.
        for (int i = 1; i < count; i++) {
            ops.get(i).addDependency(ops.get(i - 1));
        }

        OperationQueue.getBackgroundQueue().addOperations(ops);
    }

    /**
     * The audio upload step of uploadScreenRecordingFile as a static block body. It is skipped
     * once an earlier step has set error[0], and it always finishes its operation.
     */
    static void uploadScreenRecordingAudioTrack(final boolean[] error, final Hook<AsynchronousBlockOperation> audioUploadOpHook, final Hook<String> videoAttachmentIdHook, final String logTag, final String userName, final String webToken, final String assistanceId, final File audioRecordingFile, final PeerConnectionClient peerConnection) {
        if (error[0]) { AsynchronousBlockOperation.finishOperation(audioUploadOpHook.get()); return; }

        final String videoAttachmentId = videoAttachmentIdHook.get();

        // A missing attachment ID also counts as a failure here, so the steps after this one are
        // skipped too.
        if (Strings.isNullOrEmptyString(videoAttachmentId)) {
            Logger.logError(logTag, "SCREENRECORDING: Missing attachment ID to upload audio file.");
            error[0] = true;
            AsynchronousBlockOperation.finishOperation(audioUploadOpHook.get());
            return;
        }

        Logger.logDebug(logTag, "SCREENRECORDING: Uploading audio file.");

        ExpertCoreManager.getSharedInstance().getNetworkInterface().uploadAssistanceScreenRecorderAudioTrack(userName, webToken, assistanceId, videoAttachmentId, audioRecordingFile, new Blocks.Completion<>(result -> Logger.logDebug(logTag, "SCREENRECORDING: Audio file has been uploaded."), error2 -> {
            Logger.logError(logTag, "SCREENRECORDING: Failed to upload audio file.", error2);
            error[0] = true;
        }, () -> {
            // The local recording file is reset whether the upload succeeded or failed, before the
            // operation is finished.
            peerConnection.resetAudioRecordingFile();
            AsynchronousBlockOperation.finishOperation(audioUploadOpHook.get());
        }));
    }

    /**
     * The input audio upload step of uploadScreenRecordingFile as a static block body. It is
     * skipped once an earlier step has set error[0], and it always finishes its operation.
     */
    static void uploadScreenRecordingInputAudioTrack(final boolean[] error, final Hook<AsynchronousBlockOperation> inputAudioUploadOpHook, final Hook<String> videoAttachmentIdHook, final String logTag, final String userName, final String webToken, final String assistanceId, final File audioPlayRecordingFile, final PeerConnectionClient peerConnection) {
        if (error[0]) { AsynchronousBlockOperation.finishOperation(inputAudioUploadOpHook.get()); return; }

        final String videoAttachmentId = videoAttachmentIdHook.get();

        if (Strings.isNullOrEmptyString(videoAttachmentId)) {
            Logger.logError(logTag, "SCREENRECORDING: Missing attachment ID to upload input audio file.");
            error[0] = true;
            AsynchronousBlockOperation.finishOperation(inputAudioUploadOpHook.get());
            return;
        }

        Logger.logDebug(logTag, "SCREENRECORDING: Uploading input audio file.");

        ExpertCoreManager.getSharedInstance().getNetworkInterface().uploadAssistanceScreenRecorderInputAudioTrack(userName, webToken, assistanceId, videoAttachmentId, audioPlayRecordingFile, new Blocks.Completion<>(result -> Logger.logDebug(logTag, "SCREENRECORDING: Audio input file has been uploaded."), error2 -> {
            Logger.logError(logTag, "SCREENRECORDING: Failed to upload audio input file.", error2);
            error[0] = true;
        }, () -> {
            // Resets the played-audio recording after either outcome, and only then finishes the
            // operation.
            peerConnection.resetAudioPlayRecordingFile();
            AsynchronousBlockOperation.finishOperation(inputAudioUploadOpHook.get());
        }));
    }
    protected void prepareScreenRecording() {
        // Three listener outcomes are possible. A ready file records its path, an error is
        // ignored, and any other state change uploads the recorded path if one exists. The path
        // hook is never cleared, so it always holds the most recent ready file.
        final Hook<String> screenRecordingFilePathHook = new Hook<>();
        final WeakReference<ExpertAssistanceActivity> weakThis = new WeakReference<>(this);

        this.setScreenRecorder(new ActyScreenRecorder(this, (isFileReady, hasError, file) -> {
            final ExpertAssistanceActivity self = weakThis.get();

            // The recorder holds the listener, so the activity is reached weakly and nothing
            // happens once it is gone.
            if (self == null) { return; }

            if (isFileReady) {
                screenRecordingFilePathHook.set(file);
            } else if (hasError) {
                // Nothing to do yet.
            } else {
                final String screenRecordingFile = screenRecordingFilePathHook.get();

                if (screenRecordingFile != null) {
                    self.uploadScreenRecordingFile(screenRecordingFile);
                }
            }
        }));
    }
    protected void startScreenRecording() {
        // Both microphone and external storage permission are required. A single missing one logs,
        // switches the record state off and returns before the recorder is touched.
        final List<String> permissions = Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Permissions.requestPermissionsIfNotGrantedYet(this, null, permissions, results -> this.runOnUiThread(() -> {
            for (final String permission: permissions) {
                if (Utilities.replaceIfNull(results.get(permission), false)) { continue; }

                Logger.logWarning(this.getLogTag(), String.format(Locale.US, "%s: permission not granted.", permission));

                this.setScreenRecordActive(false);

                return;
            }

            final ScreenRecorder screenRecorder = this.getScreenRecorder();

            if (screenRecorder == null) {
                Logger.logError(this.getLogTag(), "Missing screen recorder.");

                this.setScreenRecordActive(false);

                return;
            }

            // Only a successful start tells the customer through the protocol handler and starts
            // both peer connection audio recordings. Those are the files uploadScreenRecordingFile
            // later uploads.
            screenRecorder.start(succeeded -> {
                if (succeeded) {
                    this.getProtocolHandler().sendToggleAssistanceRecording(true);

                    final PeerConnectionClient peerConnection = this.getRTCPeerConnectionClient();

                    if (peerConnection != null) {
                        peerConnection.startAudioRecordingIfEnabled();
                        peerConnection.startAudioPlayRecordingIfEnabled();
                    }
                } else {
                    Logger.logError(this.getLogTag(), "Failed to start screen recorder.");
                    this.setScreenRecordActive(false);
                }
            });
        }));
    }
    /**
     * Uses the cached license answer when there is one. Otherwise it checks the operator's name,
     * web token and license before fetching the plans. Every failure path calls
     * synchronizeScreenRecordState rather than forcing the state off directly.
     */
    private void startScreenRecordingIfEnabled() {
        // Check if screen recording is allowed by current subscription.
        final Boolean enabled = this.isScreenRecordEnabledByLicense();

        if (enabled != null) {
            if (!enabled) {
                this.synchronizeScreenRecordState();
            } else {
                this.setScreenRecordActive(true);
                this.startScreenRecording();
            }

            return;
        }

        final String logTag = this.getLogTag();
        final Expert operator = ExpertCoreManager.getSharedInstance().getOperator();

        if (operator == null) {
            Logger.logError(logTag, "Failed to start screen recording: missing operator.");
            this.synchronizeScreenRecordState();

            return;
        }

        final String operatorName = operator.userName;

        if (Strings.isEmptyString(operatorName)) {
            Logger.logError(logTag, "Failed to start screen recording: missing operator name.");
            this.synchronizeScreenRecordState();

            return;
        }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(logTag, "Failed to start screen recording: missing webToken.");
            this.synchronizeScreenRecordState();

            return;
        }

        final String license = operator.license;

        if (Strings.isNullOrEmptyString(license)) {
            Logger.logError(logTag, "Failed to start screen recording: missing license.");
            this.synchronizeScreenRecordState();

            return;
        }

        // The operator's license picks one plan under licensingPlans. That plan's
        // functions.recordVideo flag defaults to false when any level is missing, and the answer
        // is cached. A network error caches nothing, so the next toggle fetches the plans again.
        ExpertCoreManager.getSharedInstance().getNetworkInterface().fetchPlans(operatorName, webToken, new Blocks.Completion<>(result -> {
            final JSONObject plans = JSON.optJSONObject(result, "licensingPlans");
            final JSONObject plan = JSON.optJSONObject(plans, license);
            final JSONObject functions = JSON.optJSONObject(plan, "functions");
            final Boolean enabledByLicense = JSON.getBoolean(functions, "recordVideo", false);

            this.setScreenRecordEnabledByLicense(enabledByLicense);

            // A plan without recording tells the user with a toast on the UI thread, then
            // resynchronizes the HUD record state.
            if (!enabledByLicense) {
                Logger.logWarning(logTag, "Failed to start screen recording: license restricted.");

                this.runOnUiThread(() -> Toast.makeText(this, R.string.error_screen_record_unavaliable_by_license, Toast.LENGTH_SHORT).show());
                this.synchronizeScreenRecordState();
            } else {
                this.setScreenRecordActive(true);
                this.startScreenRecording();
            }
        }, error -> {
            Logger.logError(logTag, "Failed to start screen recording.", error);
            this.synchronizeScreenRecordState();
        }));
    }
    private void stopScreenRecordingIfEnabled() {
        // Each part is stopped even if recording never started. The recorder and the peer
        // connection are skipped only when they are absent, and the customer is always told that
        // recording is off.
        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        if (screenRecorder != null) { screenRecorder.stop(); }

        this.getProtocolHandler().sendToggleAssistanceRecording(false);

        final PeerConnectionClient peerConnection = this.getRTCPeerConnectionClient();

        if (peerConnection != null) {
            peerConnection.stopAudioRecordingIfEnabled();
            peerConnection.stopAudioPlayRecordingIfEnabled();
        }

        this.setScreenRecordActive(false);
    }
    //endregion


    //region CameraEnumerationAndroid.CaptureFormat.Delegate

    @Override
    public void onCaptureFormatChange(final int width, final int height, final int frameRate) {
        final PeerConnectionClient peerConnection = this.getRTCPeerConnectionClient();

        if (peerConnection != null) {
            // Width, height and frame rate go straight to the peer connection. Without one, the
            // change is dropped rather than kept for later.
            peerConnection.changeCaptureFormat(width, height, frameRate);
        }
    }
    //endregion


    //region AssistanceCaptureProvider

    @Override
    protected void switchCamera() {
        // isOperatorModeEnabled always returns true here, so outside demo mode the command is sent
        // to the customer. Only in demo mode is the local camera cycled, and only while resumed
        // with a live peer connection.
        if (this.isOperatorModeEnabled() != this.isDemoModeEnabled()) {
            this.getProtocolHandler().sendSwitchCamera();

            return;
        }

        if (!_resumed) { return; }
        if (this.getRTCPeerConnectionClient() == null) { return; }

        this.runOnUiThread(()-> InputManager.cycleActiveCamera(null));
    }

    protected void setVideoEnabled(final boolean videoEnabled) {
        // Repeated values are ignored. The second flag given to the peer connection is true when
        // video is on or the remote desktop is showing. For example, turning video off while the
        // desktop is shown passes (false, true).
        if (_videoEnabled == videoEnabled) { return; }

        _videoEnabled = videoEnabled;

        final PeerConnectionClient peerConnection = this.getRTCPeerConnectionClient();

        if (peerConnection != null) {
            peerConnection.setVideoEnabled(videoEnabled, videoEnabled || this.isShowingRemoteDesktop());
        }
    }

    private void updateCaptureExposure() {
        InputManager.setCameraExposure(this.getCaptureExposurePercentage());
    }

    @Override
    protected void takePicture(final int resolution, final Blocks.Completion<String> completion) {
        // Local capture is not offered. A non-null completion always receives an error in
        // ERROR_DOMAIN with code Integer.MAX_VALUE.
        if (completion != null) {
            completion.executeWithError(new com.jackfelle.jfkit.data.Error(ERROR_DOMAIN, Integer.MAX_VALUE));
        }
    }

    @Override
    protected void stopAR() {
        // Stopping AR only hides the tracking notification. The board's AR matrix stays as
        // onARTracking last set it.
        final BoardView boardView = this.getBoardView();

        if (boardView == null) { return; }

        boardView.hideTrackingNotification();
    }
    //endregion


    //region AssistanceHUDFragment.Delegate

    @Override
    public void onTakePicture(final AssistanceHUDFragment fragment) {
        // In demo mode the base class handles the picture. Otherwise a picture request with the
        // value 2000 is sent to the customer through the protocol handler.
        if (this.isDemoModeEnabled()) {
            super.onTakePicture(fragment);
        } else {
            this.getProtocolHandler().sendPictureRequest(2000);
        }
    }

    @Override
    public void onScreenRecordActiveValueChanged(final AssistanceHUDFragment fragment, final boolean active, final boolean toggle) {
        super.onScreenRecordActiveValueChanged(fragment, active, toggle);

        // The base class runs first. Starting or stopping then runs on the UI thread because both
        // paths show toasts and change HUD state.
        this.runOnUiThread(() -> {
            if (active) {
                this.startScreenRecordingIfEnabled();
            } else {
                this.stopScreenRecordingIfEnabled();
            }
        });
    }
    //endregion


    //region AssistanceProtocolHandler.Delegate

    @Override
    public void onTakePicture(@NonNull final AssistanceProtocolHandler handler, final int resolution) {
        // A picture request coming from the customer is handled only in demo mode and is ignored
        // otherwise.
        if (this.isDemoModeEnabled()) {
            super.onTakePicture(handler, resolution);
        }
    }


    //region AR

    @Override
    public void onAugmentedRealityCalibrationStateChanged(@NonNull final AssistanceProtocolHandler handler, final boolean isActive) {
        Logger.logInfo(this.getLogTag(), String.format(Locale.US, "AR calibration state changed. [isActive = '%s']", isActive));
    }

    @Override
    public void onARTracking(@NonNull final AssistanceProtocolHandler handler, @Nullable final float[] modelMatrix, final float principalX, final float principalY) {
        // A null model matrix means tracking is lost. The notification is shown and the board's AR
        // matrix is cleared.
        this.runOnUiThread(() -> {
            final BoardView boardView = this.getBoardView();

            if (boardView == null) { return; }

            if (modelMatrix == null) {
                boardView.showTrackingLostNotification();
                this.setBoardViewARViewProjectionMatrix(null);

                return;
            }

            final View dockedPreview = this.getDockedPreview();

            if (dockedPreview == null) { return; }

            // Assumes the docked preview is a SurfaceViewRenderer and uses its surface size for
            // the viewport.
            final Rect bounds = ((SurfaceViewRenderer) dockedPreview).getHolder().getSurfaceFrame();
            final float dar = this.getVideoDAR();
            // Field of view in degrees. atan(x) * 360 / PI is twice the arctangent in degrees, so
            // principalX * principalY / dar = 1 gives 2 * 45 = 90.
            final float angle = (float) (Math.atan((principalX * principalY) / dar) * 360 / Math.PI);
            final float[] projection = new float[16];
            final float[] viewport = new float[16];
            final float[] result = new float[16];
            final float[] viewProjection = new float[16];

            // Builds result = viewport * projection * model, with near 0.05 and far 5000. The
            // viewport scales by half the surface size with Y flipped and shifts by (1, -1). Clip
            // x -1..1 maps to 0..width, and clip y 1..-1 maps to 0..height.
            Matrix.perspectiveM(projection, 0, angle, dar, 0.05f, 5000.0f);
            Matrix.setIdentityM(viewport, 0);
            Matrix.scaleM(viewport, 0, (float) bounds.width() / 2, (float) bounds.height() / -2, 1);
            Matrix.translateM(viewport, 0, 1, -1, 0);
            Matrix.multiplyMM(viewProjection, 0, projection, 0, modelMatrix, 0);
            Matrix.multiplyMM(result, 0, viewport, 0, viewProjection, 0);

            boardView.hideTrackingNotification();
            this.setBoardViewARViewProjectionMatrix(result);
        });
    }

    @Override
    public void onToggleAugmentedRealityFeature(@NonNull final AssistanceProtocolHandler handler, final boolean isActive) {
        // Turning AR off also hides any tracking notification that onARTracking left on the board.
        super.onToggleAugmentedRealityFeature(handler, isActive);
        this.toggleFeature(Feature.AUGMENTED_REALITY, isActive);

        if (!isActive) {
            final BoardView boardView = this.getBoardView();

            if (boardView != null) { boardView.hideTrackingNotification(); }
        }
    }
    //endregion


    //region Capabilities

    @Override
    @CallSuper
    public void onToggleFreezeFeatureResult(@NonNull final AssistanceProtocolHandler handler, final boolean wasFreezed) {
        super.onToggleFreezeFeatureResult(handler, wasFreezed);
        this.toggleFeature(Feature.FREEZE, wasFreezed);

        // Make sure that the user is notified of any failure with remote video freeze/unfreeze.
        if (!this.isWaitingFreezeResult()) { return; }

        this.setWaitingFreezeResult(false);

        // No alert when the result matches the request. On a mismatch the toast appears only if
        // the customer does not report draw-shape command support, including when the capability
        // is unknown.
        if (this.getExpectedFreezeResult() == wasFreezed) { return; }

        final Boolean capability = this.capabilities.getRemoteCapability(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED);

        if (!Utilities.replaceIfNull(capability, false)) {
            this.runOnUiThread(() -> Toast.makeText(this, R.string.operator_assistance_error_alert_remote_video_unfreezed, Toast.LENGTH_LONG).show());
        }
    }
    //endregion


    //region Drawings

    @Override
    public void convertPoint2DTo3D(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point position, @NonNull final Blocks.Completion<Geometry.Point3D> completion) {
        // 3D conversion is not done on the expert side. The completion always fails, with this
        // class's simple name as the domain and Integer.MAX_VALUE as the code.
        completion.executeWithError(new com.jackfelle.jfkit.data.Error(this.getClass().getSimpleName(), Integer.MAX_VALUE), true);
    }

    @Override
    public ModelShape.Trackable newModelArrowTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point position, @NonNull final Geometry.Point size) {
        // Model trackables are never built here. Each of these protocol handler factories returns
        // null.
        return null;
    }

    @Override
    public ModelShape.Trackable newModelBlinkTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point point, final float size) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelImageTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Rect dst, final int fileID) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelLineTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final List<Geometry.Point> points) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelMarkTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point point, final float size) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelSymbolTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point position, final float size, final int symbol) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelTextTrackable(@NonNull final AssistanceProtocolHandler handler, @NonNull final ModelShape.Trackable anchor, @NonNull final String text, @Nullable final Integer color) {
        return null;
    }

    @Override
    public void prepareAnchor3D(@NonNull final AssistanceProtocolHandler handler, @NonNull final Geometry.Point point, @NonNull final Blocks.Completion<ModelShape.Trackable> completion) {
        // Same failure as convertPoint2DTo3D. Anchors requested by the protocol handler are never
        // prepared locally.
        completion.executeWithError(new com.jackfelle.jfkit.data.Error(this.getClass().getSimpleName(), Integer.MAX_VALUE), true);
    }
    //endregion


    //region Background

    @Override
    @CallSuper
    public void onBackgroundUpdated(@NonNull final AssistanceProtocolHandler handler, final boolean wasChanged) {
        super.onBackgroundUpdated(handler, wasChanged);

        this.runOnUiThread(() -> {
            // Nothing to do yet.
        });
    }
    //endregion


    //region Picture

    @Override
    @CallSuper
    public void onPictureReceived(@NonNull final AssistanceProtocolHandler handler, final String assistanceId, final String attachmentId) {
        // The picture goes into the gallery list before its thumbnail is fetched, so it is listed
        // even if the download fails. The thumbnail only updates the HUD preview, and a failure
        // logs and shows a toast on the UI thread.
        super.onPictureReceived(handler, assistanceId, attachmentId);

        this.runOnUiThread(() -> Toast.makeText(this, R.string.operator_assistances_photo_received, Toast.LENGTH_LONG).show());

        ExpertImageGalleryActivity.addImage(new RemoteCommandPicture(assistanceId, attachmentId));

        // Uses the four-argument overload with the assistance ID from the message, not the
        // activity's own ID.
        this.downloadImage(assistanceId, attachmentId, true, new Blocks.Completion<>(image -> this.runOnUiThread(() -> {
            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment != null) { fragment.setGalleryPreviewImage(image.getThumbnail(), true); }
        }), error -> this.runOnUiThread(() -> {
            Logger.logError(this.getLogTag(), String.format(Locale.US, "Failed to download assistance picture. [assistanceID = '%s'; attachmentID = '%s']", assistanceId, attachmentId), error);
            Toast.makeText(this, R.string.assistance_image_download_failed, Toast.LENGTH_LONG).show();
        })));
    }
    //endregion
    //endregion


    //region BandwidthIndicator.Delegate

    @Override
    @CallSuper
    public void onBandwidthUpdateValue(@NonNull final BandwidthIndicator indicator, final int statsAvg, final boolean shouldSendStatsAvg) {
        super.onBandwidthUpdateValue(indicator, statsAvg, shouldSendStatsAvg);

        // The average maps to a bandwidth state, and setLocalBandwidthState copies it into the
        // remote state too. When sending is asked for, the indicator's lastSent value goes to the
        // customer rather than statsAvg itself.
        this.setLocalBandwidthState(AssistanceProtocolHandler.BandwidthState.getState(statsAvg));

        this.runOnUiThread(() -> {
            final AssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment != null) { fragment.setBandwidth(statsAvg); }

            if (shouldSendStatsAvg) {
                this.getProtocolHandler().sendBandwidthStateChanged(indicator.lastSent);
            }
        });
    }
    //endregion


    //region BoardView.Delegate

    @Override
    public void prepareAnchor3D(@NonNull final BoardView view, @NonNull final String shapeId, @NonNull final Geometry.Point absolutePosition, @NonNull final Blocks.Completion<ModelShape.Trackable> completion) {
        // Board positions are converted to positions relative to the drawing bounds before
        // sending. The V2 request completes with a placeholder trackable at the zero point instead
        // of one built from a reply.
        final Geometry.Point relativePosition = FlatShape.relativeFromAbsolutePoint(absolutePosition, view.getDrawingBounds());

        this.getProtocolHandler().sendDrawShape3DAnchorRequestV2(shapeId, relativePosition, new Blocks.SimpleCompletion(() -> completion.executeWithResult(new ModelShape.Trackable(Geometry.POINT_ZERO, 0, null)), completion::executeWithError));
    }

    @Override
    public void raycastPoint(@NonNull final BoardView view, @NonNull final String shapeId, @NonNull final Geometry.Point position, @NonNull final Blocks.Completion<Geometry.Point3D> completion) {
        final Geometry.Point relativePosition = FlatShape.relativeFromAbsolutePoint(position, view.getDrawingBounds());

        // The V1 request hands the caller's completion straight to the protocol handler, which
        // delivers the 3D point or the error.
        this.getProtocolHandler().sendDrawShape3DAnchorRequestV1(shapeId, relativePosition, completion);
    }

    @Override
    public ModelShape.Trackable newModelArrowTrackable(@NonNull final BoardView view, @NonNull final Geometry.Point position, @NonNull final Geometry.Point size) {
        // As with the protocol handler variants, board-side trackables are never created here and
        // each factory returns null.
        return null;
    }

    @Override
    public ModelShape.Trackable newModelBlinkTrackable(@NonNull final BoardView view, @NonNull final Geometry.Point point, final float size) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelImageTrackable(@NonNull final BoardView view, @NonNull final Geometry.Rect dst, final int fileID) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelLineTrackable(@NonNull final BoardView view, @NonNull final List<Geometry.Point> points) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelMarkTrackable(@NonNull final BoardView view, @NonNull final Geometry.Point point, final float size) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelSymbolTrackable(@NonNull final BoardView view, @NonNull final Geometry.Point position, final float size, final int symbol) {
        return null;
    }

    @Override
    public ModelShape.Trackable newModelTextTrackable(@NonNull final BoardView view, @NonNull final ModelShape.Trackable anchor, @NonNull final String text, @Nullable final Integer color) {
        return null;
    }
    //endregion


    //region AssistanceHUDFragment.Delegate

    @Override
    public void onPauseAssistance(final AssistanceHUDFragment fragment) {
        // The paused flag is set before disconnecting. disconnect(boolean) reads it to pause
        // rather than close the session and to mark the result as paused.
        this.runOnUiThread(() -> {
            this.setAssistancePaused(true);
            this.disconnect();
        });
    }
    @Override
    public void onPresentGallery(final AssistanceHUDFragment fragment) {
        // The gallery starts with an empty extras bundle. This class adds images through its
        // static addImage in onPictureReceived and clears them in onCreate.
        final Intent intent = new Intent(this, ExpertImageGalleryActivity.class);
        final Bundle bundle = new Bundle();

        intent.putExtras(bundle);
        this.startActivity(intent);
    }
    @Override
    public void onToggleMeeting(final AssistanceHUDFragment fragment) {
        // The average is pushed up before the meeting handler checks it. Math.round(x + 0.5) turns
        // 3.2 into 4, and 3.0 into 4 as well because round(3.5) is 4. A false answer shows the
        // low-bandwidth alert with a timeout value of 7000.
        final boolean bandwidthOK = this.getMeetingHandler().toggleMeeting((int)Math.round(this.getBandwidthIndicator().getStatsAvg() + 0.5));

        if (!bandwidthOK) {
            DialogManager.presentAlert(
                this.getString(R.string.meeting_alert_title_low_bandwidth),
                this.getString(R.string.meeting_alert_message_low_bandwidth),
                null,
                new Dialogs.Button(this.getString(R.string.general_ok)),
                null,
                7000
            );
        }
    }
    //endregion


    //region PeerConnectionClient.PeerConnectionParameters.Delegate

    @Override
    @CallSuper
    public JSONObject onPeerConnectionGetBandwidthParameters() {
        // The expert's own connection always uses the medium parameters. onSignalingChange sends
        // low or medium parameters to the customer depending on demo mode.
        return BandwidthParameters.mediumParameters();
    }

    @Override
    @CallSuper
    public void onExpertPeerConnectionStatsReportsReady(final StatsReport[] reports) {
        // Reports are ignored when null, after an error, before ICE connects, or while the video
        // is frozen. Frozen periods therefore never enter the bandwidth average.
        if (reports == null) { return; }
        if (_isError) { return; }
        if (!this.isICEConnected()) { return; }
        if (this.isFreezeFeatureActive()) { return; }

        this.getBandwidthIndicator().updateBandWidthIndicator(reports);
    }
    //endregion


    //region Public

    @Override
    protected ExpertCoreManager getCoreManager() {
        return ExpertCoreManager.getSharedInstance();
    }
    //endregion


    //region AssistanceActivity

    @Override
    protected boolean shouldDisplayLocalPreviewInDockedContainer() {
        // Screen sharing always keeps the local preview out of the docked container. Otherwise the
        // smartglasses support flag decides.
        if (this.isScreenSharingFeatureActive()) { return false; }

        return Smartglasses.IS_SUPPORT_ACTIVE;
    }

    @Override
    protected float getVideoSAR() {
        // The source aspect comes from the camera when the local preview is docked, and from the
        // remote frame ratio otherwise.
        if (this.getDockedPreview() == this.getLocalPreview()) {
            return InputManager.getSAR();
        } else {
            return this.getRemotePreviewFrameRatio();
        }
    }

    @Override
    protected float getVideoDAR() {
        final View dockedVideoPreview = this.getDockedPreview();

        // Defaults to 1 when nothing is docked. For remote video it is surface width over height,
        // so 1280 by 720 gives about 1.78.
        if (dockedVideoPreview == null) { return 1; }

        if (dockedVideoPreview == this.getLocalPreview()) {
            return InputManager.getDAR();
        } else {
            final Rect bounds = ((SurfaceViewRenderer) dockedVideoPreview).getHolder().getSurfaceFrame();

            return (float)bounds.width() / bounds.height();
        }
    }

    protected void pauseAssistance(@Nullable final Blocks.SimpleCompletion completion) {
        final String logTag = this.getLogTag();

        // Asks the server to pause and passes the outcome to the optional completion. With a null
        // completion, only the log records the result.
        this.getCoreManager().getNetworkInterface().pauseAssistance(new Blocks.SimpleCompletion(() -> {
            Logger.logInfo(logTag, "Assistance paused.");

            if (completion != null) { completion.execute(); }
        }, error -> {
            Logger.logError(logTag, "Failed to pause the assistance.", error);

            if (completion != null) { completion.executeWithError(error); }
        }));
    }

    @Override
    protected boolean isOperatorModeEnabled() {
        return true;
    }

    /**
     * These flags describe what this expert device offers. AR v1, camera switching and torch
     * commands are claimed; AR v2, barcode scanning, camera pitch and zoom are not.
     */
    @Override
    protected boolean isLocalARv1Supported() { return true; }

    @Override
    protected boolean isLocalARv2Supported() {
        // The expert does not support automatic AR calibration switch.
        return false;
    }

    @Override
    protected boolean isLocalBarcodeScanningSupported() {
        // The expert does not support barcode scanning.
        return false;
    }

    @Override
    protected boolean isLocalCameraPitchSupported() {
        return false;
    }

    @Override
    protected boolean isLocalSwitchCameraCommandSupported() {
        return true;
    }

    @Override
    protected boolean isLocalToggleCameraTorchCommandSupported() {
        return true;
    }

    @Override
    protected boolean isLocalZoomSupported() {
        // The expert does not support local zoom.
        return false;
    }

    /**
     * Missing assistance ID, operator, name or web token fail at once as MISSING_DATA, without any
     * retry.
     */
    @Override
    protected void uploadImage(@NonNull final Utilities.Getter<byte[]> jpegBufferGetter, @NonNull final Date date, @Nullable final Location location, final int attempt, @NonNull final Blocks.Completion<String> completion) {
        final String logTag = this.getLogTag();
        final String assistanceId = this.getAssistanceID();

        if (assistanceId == null) {
            Logger.logError(logTag, "Failed to upload image: missing assistance ID.");
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing assistance ID."), true);

            return;
        }

        final ExpertCoreManager coreManager = this.getCoreManager();
        final Expert operator = coreManager.getOperator();

        if (operator == null) {
            Logger.logError(logTag, "Failed to upload image: missing expert.");
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert."), true);

            return;
        }

        final String operatorName = operator.userName;

        if (Strings.isEmptyString(operatorName)) {
            Logger.logError(logTag, "Failed to upload image: missing expert name.");
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert name."), true);

            return;
        }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(logTag, "Failed to upload image: missing webToken.");
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."), true);

            return;
        }

        // The log shows the attempt over a fixed total of 3, the same limit checked on failure.
        Logger.logInfo(logTag, String.format(Locale.US, "Uploading image. [attempts = '%d/%d']", attempt, 3));

        final WeakReference<ExpertAssistanceActivity> weakThis = Utilities.weakWrapObject(this);

        coreManager.getNetworkInterface().uploadAssistanceImage(operatorName, webToken, assistanceId, jpegBufferGetter, date, location, new Blocks.Completion<>(result -> {
            Logger.logInfo(logTag, String.format(Locale.US, "Image uploaded. [result = '%s']", result));
            completion.executeWithResult(result);
        }, error -> {
            Logger.logError(logTag, "Failed to upload the image.", error);

            // Retries through a weak reference, up to three attempts. Attempt 1 fails and calls
            // itself with 2, then 3, and a failure at 3 goes to the completion. Retrying also
            // stops if the activity has been collected.
            if (attempt < 3) {
                final ExpertAssistanceActivity self = weakThis.get();

                if (self != null) {
                    Logger.logInfo(logTag, "Retrying to upload the image.");
                    self.uploadImage(jpegBufferGetter, date, location, attempt + 1, completion);

                    return;
                }
            }

            completion.executeWithError(error);
        }));
    }

    @Override
    protected void downloadImage(@NonNull final String attachmentId, final boolean isThumbnail, @NonNull final Blocks.Completion<Image> completion) {
        // Resolves the assistance ID from the activity and delegates. A missing ID fails before
        // the operator is checked.
        final String assistanceId = this.getAssistanceID();

        if (assistanceId == null) {
            final String logInfo = String.format(Locale.US, "Failed to download image: missing assistance ID. [attachmentID = '%s'; thumbnail = '%s]", attachmentId, isThumbnail);

            Logger.logError(this.getLogTag(), logInfo);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing assistance ID."), true);

            return;
        }

        this.downloadImage(assistanceId, attachmentId, isThumbnail, completion);
    }

    protected void downloadImage(@NonNull final String assistanceId, @NonNull final String attachmentId, final boolean isThumbnail, @NonNull final Blocks.Completion<Image> completion) {
        // Checks operator, name and web token before any network call and reports each gap as
        // MISSING_DATA. The same suffix with attachment ID and thumbnail flag is added to every
        // log line.
        final String logInfo = String.format(Locale.US, "[attachmentID = '%s'; thumbnail = '%s]", attachmentId, isThumbnail);
        final String logTag = this.getLogTag();
        final ExpertCoreManager coreManager = this.getCoreManager();
        final Expert operator = coreManager.getOperator();

        if (operator == null) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download image: missing expert. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert."), true);

            return;
        }

        final String operatorName = operator.userName;

        if (Strings.isEmptyString(operatorName)) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download image: missing expert name. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert name."), true);

            return;
        }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download image: missing webToken. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."), true);

            return;
        }

        Logger.logInfo(logTag, String.format(Locale.US,"Downloading image. %s", logInfo));

        coreManager.getNetworkInterface().downloadAssistanceImage(operatorName, webToken, assistanceId, attachmentId, isThumbnail, new Blocks.Completion<>(result -> {
            Logger.logInfo(logTag, String.format(Locale.US,"Image downloaded. %s", logInfo));
            completion.executeWithResult(result);
        }, error -> {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download the image. %s", logInfo), error);
            completion.executeWithError(error);
        }));
    }

    /**
     * Same checks as the image download, plus the activity's assistance ID. The result is an open
     * InputStream, which uploadScreenRecordingFile reads to the end.
     */
    public void downloadVideo(@NonNull final String attachmentId, @NonNull final Blocks.Completion<InputStream> completion) {
        final String logInfo = String.format(Locale.US, "[attachmentID = '%s']", attachmentId);
        final String logTag = this.getLogTag();
        final String assistanceId = this.getAssistanceID();

        if (assistanceId == null) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download video: missing assistance ID. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing assistance ID."), true);

            return;
        }

        final ExpertCoreManager coreManager = this.getCoreManager();
        final Expert operator = coreManager.getOperator();

        if (operator == null) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download video: missing expert. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert."), true);

            return;
        }

        final String operatorName = operator.userName;

        if (Strings.isEmptyString(operatorName)) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download video: missing expert name. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert name."), true);

            return;
        }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download video: missing webToken. %s", logInfo));
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."), true);

            return;
        }

        Logger.logInfo(logTag, String.format(Locale.US,"Downloading video. %s", logInfo));

        coreManager.getNetworkInterface().downloadAssistanceVideo(operatorName, webToken, assistanceId, attachmentId, new Blocks.Completion<>(result -> {
            Logger.logInfo(logTag, String.format(Locale.US,"Video downloaded. %s", logInfo));
            completion.executeWithResult(result);
        }, error -> {
            Logger.logError(logTag, String.format(Locale.US,"Failed to download the video. %s", logInfo), error);
            completion.executeWithError(error);
        }));
    }

    //endregion


    //region AppCompatActivity

    public ExpertAssistanceActivity() {
        super();

        // Set in the constructor, so expert mode is already active when onCreate and the first
        // protocol callbacks run.
        this.getProtocolHandler().setExpertModeActive(true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks camera index 1 when at least two cameras exist and index 0 otherwise. With 2
        // cameras min(1, 1) is 1, with 1 camera min(1, 0) is 0, and with none the index is -1.
        InputManager.setActiveCamera(Math.min(1, InputManager.getCameraCount() - 1), null);

        // The recorder must exist before it receives onCreate. The gallery list is then cleared,
        // so pictures from an earlier assistance do not carry over.
        this.prepareScreenRecording();

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        if (screenRecorder != null) { screenRecorder.onCreate(savedInstanceState); }

        ExpertImageGalleryActivity.clear();
    }
    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly. disconnect tears the call down and finishes
        // it with a result.
        this.disconnect();
    }
    @Override
    protected void onDestroy() {
        Logger.logDebug(this.getLogTag(), this + " onDestroy");

        // Make sure there is no call going on.
        this.disconnect();

        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        if (screenRecorder != null) { screenRecorder.onPause(); }

        // _resumed gates local camera switching in switchCamera and the alert in
        // disconnectWithErrorMessage.
        _resumed = false;

        final Assistance assistance = this.getAssistance();
        final String userId = assistance == null ? null : assistance.userID;

        if (Strings.isNullOrEmptyString(userId)) { return; }

        final String logTag = this.getLogTag();

        // Leaving the foreground exits the chat room named by the customer's user ID, and onResume
        // enters it again. Without a user ID, neither call is made.
        ExpertCoreManager.getSharedInstance().getNetworkInterface().exitChatRoom(userId, new Blocks.SimpleCompletion((result, error) -> {
            if (result) {
                Logger.logInfo(logTag, String.format(Locale.US,"Exited from chat room. [roomID = '%s']", userId));
            } else {
                Logger.logError(logTag, String.format(Locale.US,"Failed to exit from chat room. [roomID = '%s']", userId));
            }
        }));
    }
    @Override
    public void onResume() {
        super.onResume();

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        if (screenRecorder != null) { screenRecorder.onResume(); }

        _resumed = true;

        final Assistance assistance = this.getAssistance();
        final String userId = assistance == null ? null : assistance.userID;

        if (Strings.isNullOrEmptyString(userId)) { return; }

        final String logTag = this.getLogTag();

        ExpertCoreManager.getSharedInstance().getNetworkInterface().enterChatRoom(userId, new Blocks.Completion<>((result, update, error) -> {
            if (result) {
                Logger.logInfo(logTag, String.format(Locale.US,"Entered in chat room. [roomID = '%s']", userId));
            } else {
                Logger.logError(logTag, String.format(Locale.US,"Failed to enter in chat room. [roomID = '%s']", userId));
            }
        }));
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        // Forwarded after the base class has handled it, so the recorder sees the same permission
        // results.
        if (screenRecorder != null) { screenRecorder.onRequestPermissionsResult(requestCode, permissions, grantResults); }
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final ScreenRecorder screenRecorder = this.getScreenRecorder();

        // The recorder sees every activity result after the base class, whatever the request code.
        if (screenRecorder != null) { screenRecorder.onActivityResult(requestCode, resultCode, data); }
    }
    //endregion


    //region AssistanceActivity

    private void callConnected() {
        // The delay is measured from the connection start time. Statistics events are enabled only
        // on a live connection without errors, and they feed
        // onExpertPeerConnectionStatsReportsReady.
        final long delta = System.currentTimeMillis() - this.getConnectionStartDateInMilliseconds();

        Logger.logInfo(this.getLogTag(), "Call connected: delay=" + delta + "ms");

        if (this.getRTCPeerConnectionClient() == null || _isError) {
            Logger.logWarning(this.getLogTag(), "Call is connected in closed or error state");

            return;
        }

        // Enable statistics callback.
        this.getRTCPeerConnectionClient().enableStatsEvents(true, true, 5000);
    }

    @Override
    protected void disconnect(final boolean shouldNotifyRemote) {
        // These values are read on the calling thread and become result extras. The assistance is
        // serialized again under the same extra key that readIntentExtras parses.
        final String imageGalleryID = this.getCompanyCode();
        final String companyName = this.getCompanyName();
        final String firstName = this.getOperatorFirstName();
        final String lastName = this.getOperatorLastName();
        final String userCode = this.getOperatorUserName();

        // Teardown runs on the main handler, with a delay value of 1000 when see-through mode is
        // active and 0 otherwise.
        Handlers.runOnMainHandler(() -> {
            final BoardView boardView = this.getBoardView();

            if (boardView != null) { boardView.hideTrackingNotification(); }

            this.clearDefaultLocalShapeColor();
            // Clearing _resumed makes switchCamera and disconnectWithErrorMessage treat the
            // activity as no longer in front.
            _resumed = false;

            final PeerConnectionClient rtcPeerConnectionClient = this.getRTCPeerConnectionClient();

            if (rtcPeerConnectionClient != null) {
                rtcPeerConnectionClient.close();
                // Nulled after closing, so onRemoteIceCandidate and onMeetingTransition find no
                // peer connection afterwards.
                this.setRTCPeerConnectionClient(null);
            }

            final Assistance assistance = this.getAssistance();
            final Intent intent = new Intent();

            if (assistance != null) {
                try {
                    intent.putExtra("com.dorvano.client.assistanceOperator", assistance.getInfo().toString());
                } catch (final JSONException error) {
                    Logger.logError(this.getLogTag(), "Failed to serialize assistance object.", error);
                }
            }

            if (!Strings.isNullOrEmptyString(imageGalleryID)) { intent.putExtra("com.dorvano.client.companyCode", imageGalleryID); }
            if (!Strings.isNullOrEmptyString(companyName)) { intent.putExtra("com.dorvano.client.companyName", companyName); }
            if (!Strings.isNullOrEmptyString(userCode)) { intent.putExtra("com.dorvano.client.operator", userCode); }
            if (!Strings.isNullOrEmptyString(firstName)) { intent.putExtra("com.dorvano.client.firstName", firstName); }
            if (!Strings.isNullOrEmptyString(lastName)) { intent.putExtra("com.dorvano.client.lastName", lastName); }

            // Only true values are added, so a missing extra means not paused and no reconnect.
            if (this.isAssistancePaused()) { intent.putExtra("com.dorvano.client.paused", true); }
            if (this._shouldReconnect) { intent.putExtra("com.dorvano.client.reconnect", true); }

            final ActyRTCClient rtcClient = this.getRTCClient();
            // Detaches and disconnects the RTC client, sets the result, finishes, then broadcasts
            // the two gallery finish actions. It is shared by all three endings below.
            final Blocks.Block completion = () -> {
                if (rtcClient != null) {
                    this.getCoreManager().removeAssistanceDelegate(rtcClient);
                    rtcClient.disconnect();
                }

                this.setRTCClient(null);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();

                this.finishImageActivity();
            };

            // Three endings. Without a client the activity finishes at once. An active session
            // sends a close and waits for its completion. A paused session sends a pause and
            // finishes without waiting.
            if (rtcClient == null) {
                completion.execute();
            } else if (!this.isAssistancePaused()) {
                rtcClient.sendAcdCloseSession(shouldNotifyRemote, completion);
            } else {
                rtcClient.sendAcdPauseSession();
                completion.execute();
            }

        }, this.isSeethroughModeActive() ? 1000 : 0);
    }

    private void finishImageActivity() {
        // Broadcasts two plain action strings, which reach only receivers registered for exactly
        // these actions.
        Intent m_Int = new Intent("finish_image_gallery_activity");
        sendBroadcast(m_Int);

        m_Int = new Intent("finish_image_full_gallery_activity");
        sendBroadcast(m_Int);
    }

    private void disconnectWithErrorMessage(final String errorMessage) {
        this.runOnUiThread(() -> {
            // Both branches disconnect. Only a resumed activity also shows the alert, with a
            // timeout value of 4000 and the default error priority; a background one just logs the
            // message.
            if (!_resumed) {
                Logger.logError(this.getLogTag(), "Critical error: " + errorMessage);
                this.disconnect(true);
            } else {
                this.disconnect(true);

                DialogManager.presentAlert(
                    this.getString(R.string.general_error),
                    errorMessage,
                    null,
                    new Dialogs.Button(this.getString(R.string.general_ok)),
                    null,
                    4000,
                    DialogManager.DEFAULT_ERROR_PRIORITY
                );
            }
        });
    }
    @Override
    protected void reportError(final String errorMessage) {
        this.runOnUiThread(() -> {
            // _isError makes this run once per activity, and later errors are dropped. During a
            // meeting transition the error is only logged, no disconnect happens, and _isError
            // stays set.
            if (!_isError) {
                _isError = true;

                // Let's keep ICE connection state in order to attempt a reconnection.
                this._shouldReconnect = this.isICEConnected();

                if (this.getMeetingHandler().isMeetingTransition()) { Logger.logWarning(this.getLogTag(), "Ignoring ICE connection failure in meeting transition"); return; }

                this.runOnUiThread(() -> this.disconnectWithErrorMessage(errorMessage));
            }
        });
    }
    //endregion


    //region AssistanceChatProvider

    @Override
    protected void sendChatMessage(final String text) {
        // Whitespace-only text is dropped. The message goes from the expert's company code to the
        // customer's user ID, and its local ID is derived from the send date.
        final String referenceText = text.trim();

        if (Strings.isEmptyString(referenceText)) { return; }

        final Assistance assistance = this.getAssistance();

        if (assistance == null) { return; }

        final String userId = assistance.userID;

        if (userId == null) { return; }

        // The sender comes from the persisted default expert, while sending uses the core
        // manager's operator.
        final Expert operator = Persistence.getDefaultExpert();

        if (operator == null) { return; }

        final String operatorId = operator.company.code;
        final OldChatMessage chatMessage;
        final Date date = new Date();
        final String recipientId = userId;
        final String senderId = operatorId;
        final String localId = ChatRoomMessage.newUniqueID(date);

        try {
            chatMessage = OldChatMessage.newChatMessageWithRecipient(localId, referenceText, recipientId, date, senderId, userId);
        } catch (final UnsupportedEncodingException error) {
            Logger.logError(this.getLogTag(), "Failed to create chat message.", error);

            return;
        }

        this.sendChatMessage(chatMessage);
    }
    @Override
    protected void sendChatMessage(final OldChatMessage chatMessage) {
        final Expert operator = ExpertCoreManager.getSharedInstance().getOperator();

        if (operator == null) { return; }

        final String operatorName = operator.userName;

        if (Strings.isEmptyString(operatorName)) { return; }

        final String webToken = operator.webToken;

        if (Strings.isNullOrEmptyString(webToken)) { return; }

        // A message that cannot be converted to the chat room format is dropped without any
        // notice.
        ChatRoomMessage message = OldChatMessage.newChatRoomMessageFromOldChatMessage(chatMessage);

        if (message == null) { return; }

        final String logTag = this.getLogTag();
        final WeakReference<ExpertAssistanceActivity> weakThis = new WeakReference<>(this);

        // On failure, the retry button resends the same message object. Each retry goes through
        // this method again and can raise another dialog.
        ExpertCoreManager.getSharedInstance().getNetworkInterface().sendChatRoomMessageAsExpert(operatorName, webToken, message, new Blocks.Completion<>((Blocks.FailureBlock) error -> {
            final String text = chatMessage.getText();
            Logger.logError(logTag, String.format(Locale.US, "Failed to send message. [text = '%s']", text), error);

            final ExpertAssistanceActivity self = weakThis.get();

            if (self == null) { return; }

            self.runOnUiThread(() -> {
                final Dialogs.Button dismissButton = new Dialogs.Button(self, R.string.general_cancel);
                final Dialogs.Button retryButton = new Dialogs.Button(self, R.string.general_retry, () -> self.sendChatMessage(chatMessage));

                Dialogs.presentAlert(self, self.getString(R.string.general_error), String.format(Locale.getDefault(), self.getString(R.string.operator_assistance_send_chat_message_failure), text), retryButton, null, dismissButton);
            });
        }));
    }
    //endregion


    //region AssistanceCoreManager

    public void closeRTCConnection() {
        Logger.logInfo(this.getLogTag(), "Closing current RTC connection.");
        // A muted microphone is recorded in the meeting handler, and the mic is switched on for
        // the teardown. onSignalingChange mutes it again once the next connection is stable.
        if (!this.isMicrophoneActive()) { this.getMeetingHandler().setNeedsRestoreAudioMuting(); }

        this.setMicrophoneActive(true);

        Utilities.ifLet(this.getRTCClient(), rtcClient -> {
            this.getCoreManager().removeAssistanceDelegate(rtcClient);

            rtcClient.disconnect();
            this.setRTCClient(null);
        });

        // Closes the peer connection but keeps the reference, which onMeetingTransition reuses to
        // build a new factory.
        if (this.getRTCPeerConnectionClient() != null) {
            this.getRTCPeerConnectionClient().close();
        }

        final BoardView boardView = this.getBoardView();

        if (boardView != null) { boardView.hideTrackingNotification(); }
    }
    //endregion


    //region PeerConnectionClient.PeerConnectionEvents

    @Override
    public void onSignalingChange(final PeerConnection.SignalingState newState) {
        super.onSignalingChange(newState);

        // On each move to STABLE, demo state, video parameters and exposure are sent to the
        // customer and exposure is applied locally. Then the meeting, photo sharing and microphone
        // state saved before a reconnection are restored.
        if (newState == PeerConnection.SignalingState.STABLE) {
            if (this.isOperatorModeEnabled()) {
                this.sendProtocolCommand("demo", this.isDemoModeEnabled());
                this.sendProtocolCommand("videoParm", this.isDemoModeEnabled() ? BandwidthParameters.lowParameters() : BandwidthParameters.mediumParameters());
            }
            this.sendProtocolCommand("exposure", this.getCaptureExposurePercentage());
            this.updateCaptureExposure();

            if (MeetingHolder.isMeetingAutostart()) {
                MeetingHolder.setMeetingHandler(this.getMeetingHandler());

                if (this.getMeetingHandler().getMeetingStatus() == MeetingHandler.MeetingStatus.MEETING_STARTED) {
                    final Assistance assistance = this.getAssistance();

                    if (assistance != null) { this.onMeetingStarted(assistance.userID); }
                }
            }
            this.restoreCustomerPhotoSharingIfNeeded();

            if (this.getMeetingHandler().needsRestoreAudioMuting()) {
                Logger.logDebug(this.getLogTag(), "STATE RESTORE Audio muting");
                this.setMicrophoneActive(false);
            }

        } else
        if (newState == PeerConnection.SignalingState.CLOSED && this.getMeetingHandler().isMeetingTransition()) {
            this.onMeetingTransition();
            this.getMeetingHandler().resetTransition();
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        this.runOnUiThread(() -> {
            // Candidates that arrive before the peer connection exists, or after disconnect
            // cleared it, are logged and discarded.
            if (this.getRTCPeerConnectionClient() == null) {
                Logger.logError(this.getLogTag(), "Received ICE candidate for non-initialized peer connection.");
                return;
            }

            this.getRTCPeerConnectionClient().addRemoteIceCandidate(candidate);
        });
    }
    @Override
    public void onRemoteCommand(final String cmd, final String data) {
        super.onRemoteCommand(cmd, data);

        // Matching ignores case and runs after the base class has seen the command. Commands not
        // listed here are left to the base class alone.
        if (cmd.equalsIgnoreCase("videoParm")) {
            this.onRemoteCommandVideoParm(data);
        } else if (cmd.equalsIgnoreCase("toast")) {
            this.onRemoteCommandToast(data);
        } else if (cmd.equalsIgnoreCase("video")) {
            this.onRemoteCommandVideo(data);
        }
    }

    protected void onRemoteCommandToast(final String jsonObject) {
        JSONObject jObj;

        try {
            jObj = new JSONObject(jsonObject);
        } catch (final JSONException error) {
            Logger.logError(this.getLogTag(), "Failed to read JSON data from the remote command 'message'.", error);
            jObj = null;
        }
        if (jObj == null) { return; }

        final String jsonMsg = JSON.optString(jObj, "text");
        // time defaults to 5.0 and is multiplied by 1000 for the hide delay, so 2.5 gives 2500. An
        // empty text shows nothing.
        final double dsp = JSON.getDouble(jObj, "time", 5.0);

        if (Strings.isNullOrEmptyString(jsonMsg)) { return; }

        // The queue suspends itself while a message is shown and resumes only after the hide task
        // runs, so messages are shown one at a time.
        this.getToastQueue().addOperation(() -> {
            this.getToastQueue().setSuspended(true);

            final TextView text = this.getToastLabel();

            if (text != null) { text.setText(jsonMsg); }

            this.setToastContainerHidden(false);

            Handlers.postOnMainHandler(() -> {
                final TextView view = this.getToastLabel();

                if (view != null) { view.setText(""); }

                this.setToastContainerHidden(true);
                this.getToastQueue().setSuspended(false);
            }, (long) (dsp * 1000));
        });
    }
    protected void onRemoteCommandVideoParm(final String jsonObject) {
        JSONObject jObj;

        try {
            jObj = new JSONObject(jsonObject);
        } catch (final JSONException error) {
            Logger.logError(this.getLogTag(), "Failed to read JSON data from the remote command 'videoParm'.", error);
            jObj = null;
        }
        if (jObj == null) { return; }

        // Width and height are read from the JSON and forwarded to onCaptureFormatChange with a
        // frame rate of -1.
        final int width = JSON.getInteger(jObj, "width");
        final int height = JSON.getInteger(jObj, "height");

        this.onCaptureFormatChange(width, height, -1);
    }
    protected void onRemoteCommandVideo(final String data) {
        // Boolean.parseBoolean is true only for "true" in any letter case. Anything else,
        // including null, disables video.
        this.setVideoEnabled(Boolean.parseBoolean(data));
    }
    //endregion


    //region OnCallEvents

    @Override
    public void onChannelClose(final boolean shouldReconnect) {
        // A remote hang-up disconnects on the UI thread.
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Remote end hung up; dropping PeerConnection");

            this.disconnect();
        });
    }
    @Override
    public void onChannelPause() {
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Remote end paused; dropping PeerConnection");

            // Same as onPauseAssistance but started by the customer. Setting the flag first makes
            // the result carry the paused extra.
            this.setAssistancePaused(true);
            this.disconnect();
        });
    }
    @Override
    @CallSuper
    public void onCameraChange(final int index, final String name) {
        super.onCameraChange(index, name);

        // Reapplies zoom after a camera change, so the new camera gets the level from the stored
        // percentage.
        this.runOnUiThread(this::updateCaptureZoomFactor);
    }

    @Override
    public void onIceConnected() {
        super.onIceConnected();

        // Computed before posting, so it measures the ICE connection and not the wait for the UI
        // thread.
        final long delta = System.currentTimeMillis() - this.getConnectionStartDateInMilliseconds();

        this.runOnUiThread(() -> {
            this.resetElapsedTimeTimer();
            Logger.logInfo(this.getLogTag(), "ICE connected, delay=" + delta + "ms");

            this.callConnected();
        });
    }

    @Override
    protected void updateCaptureZoomFactor() {
        // Maps the zoom percentage to a camera level: 0 gives 1, 0.5 gives 3, and 1 gives 5.
        InputManager.setCameraZoomLevel(this.getCaptureZoomFactorPercentage() * 4 + 1);
    }
    //endregion


    //region MeetingHandling

    public void restartRTCConnection() {
        // Only closes the current connection. A new one is built by onMeetingTransition when
        // signaling reports CLOSED during a meeting transition.
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Meeting stopped.");
            this.closeRTCConnection();
        });
    }

    private void disableCustomerPhotoSharing() {
        final AssistanceCapabilities cap = this.capabilities;

        // Acts only when photo sharing is currently on. It records that in the meeting handler, so
        // restoreCustomerPhotoSharingIfNeeded can turn it back on later.
        if (!Utilities.replaceIfNull(cap.getLocalCapability(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED), false)) { return; }

        this.getMeetingHandler().setPhotoSharingCapabilityNeedsRestore(true);
        cap.updateLocalCapability(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED, false);
    }
    private void restoreCustomerPhotoSharingIfNeeded() {
        // Clears the flag before turning sharing back on, so a second call does nothing.
        if (!this.getMeetingHandler().getPhotoSharingCapabilityNeedsRestore()) { return; }

        this.getMeetingHandler().setPhotoSharingCapabilityNeedsRestore(false);
        this.capabilities.updateLocalCapability(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED, true);
    }

    @Override
    public void onMeetingError(final Throwable error) {
        // A meeting error resets the HUD meeting state and restores photo sharing if it had been
        // turned off.
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Meeting error.", error);
            Toast.makeText(this, "Meeting error.", Toast.LENGTH_LONG).show();
            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment != null) { fragment.resetMeeting(); }

            this.restoreCustomerPhotoSharingIfNeeded();
        });
    }

    @Override
    public void onMeetingStarted(String meetingId) {
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "WEBRTC Meeting started: " + meetingId);
            Assistance assistance = this.getAssistance();

            if (assistance == null) {
                return;
            }

            // Only the host restarts the connection and turns off the customer's photo sharing.
            // Every other role just updates the HUD.
            if ("host".equals(assistance.meetingRole)) {
                this.restartRTCConnection();
                this.disableCustomerPhotoSharing();

                // Nine-digit meeting IDs are shown as XXX-XXX-XXX.
                String formattedMeetingId = meetingId.length() == 9 ? (meetingId.substring(0, 3) + "-" + meetingId.substring(3, 6) + "-" + meetingId.substring(6)) : meetingId;
                // A meeting ID of any other length, such as ten digits, is shown unchanged.
                Toast.makeText(this, this.getString(R.string.operator_assistance_meeting_invitation_label, formattedMeetingId), Toast.LENGTH_LONG).show();
            }

            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment != null) { fragment.setMeeting(meetingId, assistance.meetingRole); }
        });
    }

    @Override
    public void onMeetingStartingFailed() {
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Meeting starting failed ...");
            Toast.makeText(this, "Meeting starting failed", Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onMeetingStopped() {
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Meeting stopped.");
            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            // The HUD is reset before the connection is closed for the meeting's end.
            if (fragment != null) { fragment.resetMeeting(); }

            this.restartRTCConnection();
        });
    }

    @Override
    public void onMeetingStoppingFailed() {
        this.runOnUiThread(() -> {
            Logger.logInfo(this.getLogTag(), "Unable to stop Meeting");
            Toast.makeText(this, "Unable to stop Meeting", Toast.LENGTH_LONG).show();
            final ExpertAssistanceHUDFragment fragment = this.getHUDFragment();

            if (fragment != null) { fragment.resetMeeting(); }

            this.restoreCustomerPhotoSharingIfNeeded();
        });
    }

    @Override
    public void onMeetingTransition() {
        // Runs after a delay value of 200 on a Handler bound to the calling thread's looper. With
        // no assistance, nothing is rebuilt and the transition flag stays set. Otherwise the
        // existing peer connection gets a new factory, and a fresh ActyRTCClient, built like the
        // one in readIntentExtras, is connected.
        new Handler().postDelayed(() -> {
            Assistance assistance = this.getAssistance();

            if (assistance == null) { return; }
            Utilities.ifLet(this.getRTCPeerConnectionClient(), rtcPeerConnection -> {
                Logger.logInfo(this, "WEBRTC Starting new RTC connection.");
                rtcPeerConnection.initPeerConnectionFactory();
                rtcPeerConnection.createPeerConnectionFactory(_factoryOptions);
                // A null user ID becomes an empty user code here, whereas readIntentExtras rejects
                // it.
                String userCode = Utilities.replaceIfNull(assistance.userID, "");
                WeakReference<ExpertAssistanceActivity> weakThis = new WeakReference<>(this);
                this.setRTCClient(new ActyRTCClient(
                    userCode,
                    this,
                    new LooperExecutor(),
                    message -> Utilities.ifLet(weakThis.get(), activity -> activity.sendProtocolMessage(message, null)),
                    (requestDecline, completion) -> Utilities.ifLet(weakThis.get(), activity -> activity.stopAssistance(requestDecline, completion), completion),
                    () -> Utilities.ifLet(weakThis.get(), activity -> activity.pauseAssistance(null))
                ));
                this.connectRTCClient();
            });
            // Reset even when there is no peer connection to rebuild.
            this.getMeetingHandler().resetTransition();
        }, 200);
    }
    //endregion


    //region ExpertCoreManager.Observer

    @Override
    public void onOperatorChanged(@NonNull final ExpertCoreManager manager, @Nullable final Expert oldOperator, @Nullable final Expert newOperator) {
        // Nothing to do yet.
    }

    @Override
    public void onQueuedCustomersUpdated(@NonNull final ExpertCoreManager manager, @NonNull final List<QueuedCustomer> oldCustomers, @NonNull final List<QueuedCustomer> newCustomers) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelDeleted(@NonNull final ExpertCoreManager manager, @NonNull final String channelId) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelChanged(@NonNull final ExpertCoreManager manager, @Nullable final ChatChannel oldChannel, @Nullable final ChatChannel newChannel) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelUpdated(@NonNull final ExpertCoreManager manager, @NonNull final ChatChannel channel) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelsChanged(@NonNull final ExpertCoreManager manager, @NonNull final List<ChatChannel> oldChannel, @NonNull final List<ChatChannel> newChannels) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelMessageReceived(@NonNull final ExpertCoreManager manager, @NonNull final ChatO2OMessage o2oMessage) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelKicked(@NonNull final ExpertCoreManager manager, @NonNull final String channelId) {
        // Nothing to do yet.
    }

    @Override
    public void onChatChannelExited(@NonNull final ExpertCoreManager manager, @NonNull final String channelId) {
        // Nothing to do yet.
    }

    @Override
    public void onChatRoomCustomerUpdated(@NonNull final ExpertCoreManager manager, @NonNull final ChatRoomCustomerUpdate customerUpdate) {
        // Nothing to do yet.
    }

    @Override
    public void onChatRoomMessageUpdated(@NonNull final ExpertCoreManager manager, @NonNull final ChatRoomMessageUpdate messageUpdate) {
        // Nothing to do yet.
    }

    @Override
    public void onChatRoomMessagesWaiting(@NonNull final ExpertCoreManager manager, @NonNull final WaitingMessage message) {
        // Nothing to do yet.
    }
    //endregion


    //region Classes

    public static class ActyScreenRecorder
    extends ScreenRecorder {
        //region Constructors

        protected ActyScreenRecorder(@NonNull AssistanceActivity<?> activity, onStateChangeListener listener) {
            // Passes the activity and the state listener unchanged to ScreenRecorder.
            super(activity, listener);
        }
        //endregion
    }
    //endregion
}
