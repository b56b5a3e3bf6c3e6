/*
 * Runs one live remote assistance call on Android. It reads call settings from the launching
 * intent, builds a WebRTC peer connection client, and turns signaling events, data-channel packets
 * and protocol-handler callbacks into local state and peer responses. Only one Feature (augmented
 * reality, barcode scanning, freeze, photo sharing or screen sharing) can be active at a time; it
 * changes only through toggleFeature, which calls onFeatureToggled to rearrange the previews, the
 * drawing board and the zoomable photo view on the UI thread. Most state setters ignore unchanged
 * values and then push the new value to the HUD fragment or the peer connection through the
 * synchronize* methods. Views are held through weak references, and their visibility is applied
 * once the content view exists. Subclasses supply camera, capture, upload, chat and disconnect
 * behaviour through abstract methods.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static com.jackfelle.jfkit.data.Strings.isNullOrEmptyString;
import static com.jackfelle.jfkit.utilities.Utilities.ifLet;
import static com.jackfelle.jfkit.utilities.Utilities.ifLetAs;
import static com.jackfelle.jfkit.utilities.Utilities.replaceIfNull;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObject;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;
import static com.jackfelle.jfkit.utilities.Utilities.weakWrapObject;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvano.assistance.Feature;
import com.dorvano.assistance.MeetingHandler;
import com.dorvano.assistance.drawings.Tool;
import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.core.IncomingChatMessageHandler;
import com.dorvano.client.dependencies.webrtc.AssistanceCapabilities;
import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler;
import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler.BandwidthState;
import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.dorvano.client.dependencies.webrtc.audio.AudioRouter;
import com.dorvano.client.dependencies.webrtc.audio.IristickAudioRouter;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceRecognizedDialogFragment;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceTextDialogFragment;
import com.dorvano.client.dependencies.webrtc.util.BandwidthIndicator;
import com.dorvano.client.dependencies.webrtc.util.OnCallEvents;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.dependencies.webrtc.views.PercentFrameLayout;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.ImageViewerFragment;
import com.dorvano.client.layout.helpers.Utils;
import com.dorvano.client.utilities.ActyRTCClient;
import com.dorvano.client.utilities.AppRTCClient;
import com.dorvano.client.utilities.GoogleVoiceRecognizer;
import com.dorvano.core.location.LocationManager;
import com.dorvano.core.managers.CoreManager;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.network.http.HTTPFrontEndController;
import com.dorvano.persistence.Persistence;
import com.dorvano.persistence.PhotoGallery;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Device;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.video.InputManager;
import com.dorvano.video.VideoApp;
import com.dorvano.video.VideoCapturerNative;
import com.google.android.material.snackbar.Snackbar;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.layout.OptionalView;
import com.jackfelle.jfkit.layout.Views;
import com.jackfelle.jfkit.utilities.Optional;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;
import com.serenegiant.dialog.MessageDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * CM is the concrete core manager type: getCoreManager returns it and the CoreManager.Observer
 * callbacks receive it. Because the activity implements every listener interface itself, it is the
 * one place where HUD, protocol, signaling, peer connection, capability, layout and meeting events
 * arrive.
 */
public abstract class AssistanceActivity<CM extends CoreManager<?, ?, ?, ?>> extends DrawerActivity implements
        AssistanceCapabilities.Observer,
        AssistanceHUDFragment.Delegate,
        AssistanceHUDFragment.Observer,
        AssistanceProtocolHandler.Delegate,
        AssistanceProtocolHandler.Observer,
        AssistanceRecognizedDialogFragment.Delegate,
        BackgroundStateMonitor.Observer,
        BandwidthIndicator.Delegate,
        BoardView.Delegate,
        CoreManager.Observer<CM>,
        IncomingChatMessageHandler.ImageViewerPresenter,
        OnCallEvents,
        PeerConnectionClient.PeerConnectionEvents,
        PercentFrameLayout.Observer,
        AppRTCClient.SignalingEvents,
        ZoomableLayout.Observer,
        MeetingHandler.MeetingInterface,
        MessageDialogFragment.MessageDialogListener,
        InputManager.CameraChangeListener,
        VideoApp {
    /**
     * Error domain paired with the ERROR_ codes below. For example, requestLocationUpdate reports
     * ERROR_MISSING_LOCATION_MANAGER (2) in this domain when no location manager could be built.
     */
    public static final String ERROR_DOMAIN = AssistanceActivity.class.getSimpleName();
    public static final int ERROR_ASSISTANCE_PERMISSIONS_DENIED = 1;
    public static final int ERROR_MISSING_LOCATION_MANAGER = 2;

    /**
     * Every intent extra key below is this prefix, a dot and a field name. readIntentExtras reads
     * them to fill the call settings and PeerConnectionParameters, and a key missing from the
     * bundle falls back to the default given there.
     */
    private static final String EXTRA_PREFIX = "com.dorvano.client";
    public static final String EXTRA_AECDUMP_ENABLED = EXTRA_PREFIX + ".aecDumpEnabled";
    public static final String EXTRA_ASSISTANCE_OPERATOR = EXTRA_PREFIX + ".assistanceOperator";
    public static final String EXTRA_AUDIO_BITRATE = EXTRA_PREFIX + ".audioBitrate";
    public static final String EXTRA_AUDIO_CODEC = EXTRA_PREFIX + ".audioCodec";
    public static final String EXTRA_CAPTURE_TO_TEXTURE_ENABLED = EXTRA_PREFIX + ".captureToTextureEnabled";
    public static final String EXTRA_CMDLINE = EXTRA_PREFIX + ".cmdLine";
    public static final String EXTRA_COMPANYCODE = EXTRA_PREFIX + ".companyCode";
    public static final String EXTRA_COMPANYNAME = EXTRA_PREFIX + ".companyName";
    public static final String EXTRA_CONFIGURATION = EXTRA_PREFIX + ".configuration";
    public static final String EXTRA_DEMO = EXTRA_PREFIX + ".demo";
    public static final String EXTRA_DISABLE_BUILT_IN_AEC = EXTRA_PREFIX + ".disableBuiltInAEC";
    public static final String EXTRA_DISABLE_BUILT_IN_AGC = EXTRA_PREFIX + ".disableBuiltInAGC";
    public static final String EXTRA_DISABLE_BUILT_IN_NS = EXTRA_PREFIX + ".disableBuiltInNS";
    public static final String EXTRA_DISPLAY_HUD = EXTRA_PREFIX + ".displayHUD";
    public static final String EXTRA_ENABLE_LEVEL_CONTROL = EXTRA_PREFIX + ".levelControlEnabled";
    public static final String EXTRA_FIRSTNAME = EXTRA_PREFIX + ".firstName";
    public static final String EXTRA_FLEXFEC_ENABLED = EXTRA_PREFIX + ".flexCodecEnabled";
    public static final String EXTRA_GOOG_CPU_OVERUSE_DETECTION_ENABLED = EXTRA_PREFIX + ".googCPUOveruseDetectionEnabled";
    public static final String EXTRA_HWCODEC_ENABLED = EXTRA_PREFIX + ".hwCodecEnabled";
    public static final String EXTRA_LASTNAME = EXTRA_PREFIX + ".lastName";
    public static final String EXTRA_LOOPBACK = EXTRA_PREFIX + ".loopback";
    public static final String EXTRA_NO_AUDIO_PROCESSING_ENABLED = EXTRA_PREFIX + ".noAudioProcessingEnabled";
    public static final String EXTRA_OPENSLES_ENABLED = EXTRA_PREFIX + ".openSLESEnabled";
    public static final String EXTRA_OPERATOR = EXTRA_PREFIX + ".operator";
    public static final String EXTRA_PAUSED = EXTRA_PREFIX + ".paused";
    public static final String EXTRA_PEERCONNECTION_FIELD_TRIALS = EXTRA_PREFIX + ".peerConnectionFieldTrials";
    public static final String EXTRA_RECONNECT = EXTRA_PREFIX + ".reconnect";
    public static final String EXTRA_RUNTIME = EXTRA_PREFIX + ".runtime";
    public static final String EXTRA_TRACING = EXTRA_PREFIX + ".tracing";
    public static final String EXTRA_USE_BACK_CAMERA = EXTRA_PREFIX + ".useBackCamera";
    public static final String EXTRA_VIDEO_BITRATE = EXTRA_PREFIX + ".videoBitrate";
    public static final String EXTRA_VIDEO_CALL = EXTRA_PREFIX + ".videoCall";
    public static final String EXTRA_VIDEO_CODEC = EXTRA_PREFIX + ".videoCodec";
    public static final String EXTRA_VIDEO_FPS = EXTRA_PREFIX + ".videoFPS";
    public static final String EXTRA_VIDEO_HEIGHT = EXTRA_PREFIX + ".videoHeight";
    public static final String EXTRA_VIDEO_WIDTH = EXTRA_PREFIX + ".videoWidth";

    /** The request code used for photo gallery APIs */
    private static final int PHOTO_GALLERY_REQUEST_CODE = 100;

    /**
     * Length of the seethrough countdown in seconds. resetSeethroughTimer converts it with
     * TimeUnit, so 7 becomes 7000 ms before the docked preview is hidden.
     */
    private static final long SEETHROUGH_ACTIVATION_TIME_INTERVAL = 7;

    /**
     * Bounds on the capture zoom factor, kept for subclasses. setCaptureZoomFactorPercentage
     * itself stores a 0..1 percentage inside these bounds and does not use the factors directly.
     */
    protected final static float CAPTURE_ZOOM_MIN_FACTOR = 1.0f;
    protected final static float CAPTURE_ZOOM_MAX_FACTOR = 5.0f;

    /**
     * Attempt count and maximum picture edge, in pixels, for captured or imported pictures. Both
     * the HUD picture button and gallery imports cap width and height at 2000.
     */
    protected final static int SEND_PHOTO_MAXIMUM_ATTEMPTS = 3;
    protected final static int CAPTURE_PICTURE_DEFAULT_MAX_SIZE = 2000;

    protected final static int UNCHANGED = -1;

    public static final int STAT_CALLBACK_PERIOD = 5000;

    /**
     * Request code for the runtime record-audio permission that onRecognizeClick asks for.
     * onRequestPermissionsResult matches it to start voice recognition or to show a toast when the
     * permission is refused.
     */
    private static final int TTS_PERMISSIONS_REQUEST = 1;

    /**
     * Device thresholds read by isLocalFullHDSupported: at least 8 CPU cores and 3 GiB of RAM
     * before full HD is advertised to the peer.
     */
    private static final int CAPABILITY_FULL_HD_MIN_CORES = 8;
    private static final int CAPABILITY_FULL_HD_MIN_RAM_GB = 3;

    /**
     * Holds the local and remote capability maps. The activity registers itself as an observer in
     * registerLifetimeListeners, so any change in either map comes back through
     * onLocalCapabilitiesChanged or onRemoteCapabilitiesChanged.
     */
    protected final AssistanceCapabilities capabilities = new AssistanceCapabilities();

    protected ImageButton _bandwidthButton;

    /**
     * Weakly held so the activity does not keep views alive. The flag starts hidden; it changes
     * only when barcode scanning is toggled on or off.
     */
    private WeakReference<ViewGroup> _barcodeScannerFragmentContainer;
    private boolean _barcodeScannerFragmentContainerHidden = true;

    private WeakReference<BoardView> _boardView;
    private boolean _boardViewHidden;

    /**
     * Set from the peer's video recording updates; the setter drives the video-capturing indicator
     * view.
     */
    protected boolean _capturingVideo;

    private final BandwidthIndicator _bandwidthIndicator = new BandwidthIndicator();

    private String _companyCode;
    private String _companyName;

    private AssistanceConfiguration _configuration;

    /**
     * Wall-clock start of the connection, stamped in connectRTCClient;
     * getConnectionDurationInMilliseconds subtracts it from the current time.
     */
    private long _connectionStartDateInMilliseconds;

    private boolean _demoModeEnabled;

    private WeakReference<View> _dockedPreview;
    private WeakReference<ViewGroup> _dockedPreviewContainer;
    private boolean _dockedPreviewHidden;
    private WeakReference<PercentFrameLayout> _dockedPreviewWrapper;

    /**
     * Set when the seethrough countdown expires and cleared by startSeethroughMode and
     * stopSeethroughMode. updateDockedPreviewVisibility combines it with the active feature and
     * the live pointer state.
     */
    private boolean _dockedPreviewHiddenBySeethroughMode;

    private EglBase _eglBase;

    /**
     * The reference time and the Timer are both guarded by _elapsedTimeLock, because the Timer
     * thread reads the reference while UI code replaces it.
     */
    private long _elapsedTimeReference;
    private final Object _elapsedTimeLock = new Object();
    private Timer _elapsedTimeTimer;

    private WeakReference<View> _floatingPreview;

    private WeakReference<AssistanceHUDFragment> _hudFragment;
    private WeakReference<FrameLayout> _hudFragmentContainer;

    /**
     * Created in readIntentExtras and passed to createPeerConnectionFactory. Loopback mode changes
     * its network mask before the factory is built.
     */
    protected PeerConnectionFactory.Options _factoryOptions;

    /**
     * The single active feature, with NONE meaning idle. It is read and written only through the
     * synchronized accessors, because protocol callbacks and UI events both reach it.
     */
    private Feature _activeFeature = Feature.NONE;

    private boolean _iceConnected;

    /**
     * The image viewer dialog is built on first use and then reused by presentImageViewer for
     * every chat image.
     */
    private final Optional<ImageViewerFragment> imageViewerFragment = Optional.newInstance(() -> {
        final ImageViewerFragment imageViewer = new ImageViewerFragment();
        imageViewer.setShowsDialog(true);

        return imageViewer;
    });

    protected boolean _isError;

    private Location lastLocation;

    private BandwidthState _localBandwidthState = BandwidthState.BANDWIDTH_GOOD;

    protected LocationManager locationManager;

    /**
     * The activity passes itself as the MeetingInterface, so meeting progress comes back through
     * the onMeeting* callbacks further down.
     */
    protected MeetingHandler _meetingHandler = new MeetingHandler(this);

    /**
     * Starts unmuted. setMicrophoneActive pushes each change to the HUD button and to the peer
     * connection's audio track.
     */
    private boolean _microphoneActive = true;

    private String _operatorFirstName;
    private String _operatorLastName;
    private String _operatorUserName;

    /**
     * Created with the activity as its delegate. The observer side is registered separately in
     * registerLifetimeListeners and removed in onDestroy.
     */
    private final AssistanceProtocolHandler _protocolHandler = new AssistanceProtocolHandler(this);

    /**
     * Two separate reconnect flags, one for the signaling socket and one for the WebRTC handshake.
     * The HUD shows the reconnecting alert while either of them is true.
     */
    private boolean _reconnectingSignalingSocket;
    private boolean _reconnectingWebRTCSocket;

    /**
     * Checked by the protocol picture request handler, which answers with a null picture when the
     * activity is not marked resumed.
     */
    protected boolean _resumed;

    private BandwidthState _remoteBandwidthState = BandwidthState.BANDWIDTH_GOOD;
    /**
     * Width divided by height of the incoming remote video, taken from the renderer's resolution
     * events; screen sharing sizes the docked wrapper from it.
     */
    private float _remotePreviewFrameRatio;
    private SurfaceViewRenderer _remotePreview;
    /**
     * True only during the re-layout step of saveAndDismissPhotoSharingPreview, so
     * updateBoardViewPaddings fits the board to the photo even after photo sharing has been
     * switched off.
     */
    private boolean _savingPhotoSharingPreview;

    private ActyRTCClient _rtcClient;
    private PeerConnectionClient.PeerConnectionParameters _rtcPeerConnectionParameters;
    private PeerConnectionClient _rtcPeerConnectionClient;

    protected AudioRouter audioRouter;

    protected boolean _shouldReconnect;
    protected boolean _showingRemoteDesktop;

    /**
     * True until the first onStart, which connects and clears it. Later restarts of the activity
     * do not reconnect.
     */
    private boolean _shouldConnectRTCClientOnStart = true;
    private boolean _screenRecordActive;
    /**
     * While the screen recording countdown runs, this flag stops the elapsed-time timer from
     * overwriting the duration that the countdown shows in the HUD.
     */
    private boolean _screenRecordingTimerInProgress;

    private final CountDownTimer _screenRecordingCountDownTimer;

    private boolean _seethroughModeActive;

    /**
     * Null whenever no seethrough countdown is pending; invalidateSeethroughTimer and the timer's
     * own finish block both reset it.
     */
    private CountDownTimer seethroughModeTimer;

    private final String recognizedDialogTag = "TranslatingDialog";

    /**
     * Capture tuning values: exposure, frame rate and zoom are fractions in 0..1, and the pitch
     * factor moves in 0.2 steps within -1..1.
     */
    protected float _captureExposurePercentage = 0.5f;
    protected float _captureFrameRatePercentage = 1.0f;
    protected float _captureZoomFactorPercentage = 0.0f;
    protected float _capturePitchFactor = 0.0f;

    protected boolean _videoEnabled = true;

    /**
     * Screenshot placeholder image views, built lazily for a given context. The docked one crops
     * to fill its area, while the floating one fits inside it.
     */
    private final OptionalView<ImageView> _screenshotDockedPreview = OptionalView.newInstance(context -> {
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.screenshots_docked);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return imageView;
    });
    private final OptionalView<ImageView> _screenshotFloatingPreview = OptionalView.newInstance(context -> {
        final ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.screenshots_floating);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return imageView;
    });

    /**
     * Serial queue used for remote zoom, pitch, barcode toggle and demo mode commands, so bursts
     * of protocol commands are applied one at a time and in arrival order.
     */
    private final OperationQueue _serialQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".serial");

    /**
     * Dismisses the rationale dialog first. Permissions are requested again only when the user
     * accepted it and the runtime is API 23 or later, where requestPermissions exists.
     */
    @Override
    public void onMessageDialogResult(final MessageDialogFragment fragment, final int requestCode, final String[] permissions, final boolean result) {
        fragment.dismiss();
        if (!result) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Synchronized on the activity, because UI events, timers and network callbacks all read the
     * active feature.
     */
    protected synchronized Feature getActiveFeature() {
        return _activeFeature;
    }

    /**
     * Private, so within this class only toggleFeature changes the active feature; subclasses can
     * only read it.
     */
    private synchronized void setActiveFeature(final Feature value) {
        if (value == _activeFeature) return;

        _activeFeature = value;
    }

    private String _assistanceID;

    protected String getAssistanceID() {
        return _assistanceID;
    }

    protected void setAssistanceID(final String value) {
        _assistanceID = value;
    }

    private boolean _assistancePaused;

    protected boolean isAssistancePaused() {
        return _assistancePaused;
    }

    protected void setAssistancePaused(final boolean value) {
        _assistancePaused = value;
    }

    protected boolean isAugmentedRealityFeatureActive() {
        return getActiveFeature() == Feature.AUGMENTED_REALITY;
    }

    protected BandwidthIndicator getBandwidthIndicator() {
        return _bandwidthIndicator;
    }

    protected boolean isBarcodeScanningFeatureActive() {
        return getActiveFeature() == Feature.BARCODE_SCANNING;
    }

    /**
     * A separate serial queue reserved for picture capture work, so captures never overlap with
     * the general serial queue.
     */
    private final OperationQueue _capturePictureQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".pictureCapturing");

    protected OperationQueue getCapturePictureQueue() {
        return _capturePictureQueue;
    }

    protected synchronized boolean isCapturingVideo() {
        return _capturingVideo;
    }

    /**
     * Besides storing the flag, shows or hides the video-capturing indicator on the UI thread,
     * because protocol callbacks may call this from another thread.
     */
    protected synchronized void setCapturingVideo(final boolean value) {
        if (_capturingVideo == value) return;

        _capturingVideo = value;
        runOnUiThread(() -> setVideoCapturingIndicatorsViewHidden(!value));
    }

    protected synchronized String getCompanyCode() {
        return _companyCode;
    }

    protected synchronized void setCompanyCode(final String value) {
        _companyCode = value;
    }

    protected synchronized String getCompanyName() {
        return _companyName;
    }

    protected synchronized void setCompanyName(final String value) {
        _companyName = value;
    }

    public synchronized AssistanceConfiguration getConfiguration() {
        return _configuration;
    }

    public synchronized void setConfiguration(final AssistanceConfiguration value) {
        _configuration = value;
    }

    protected synchronized boolean isDemoModeEnabled() {
        return _demoModeEnabled;
    }

    protected synchronized void setDemoModeEnabled(final boolean value) {
        _demoModeEnabled = value;
    }

    protected long getElapsedTimeReference() {
        synchronized (getElapsedTimeLock()) {
            return _elapsedTimeReference;
        }
    }

    private void setElapsedTimeReference(final long value) {
        synchronized (getElapsedTimeLock()) {
            _elapsedTimeReference = value;
        }
    }

    protected Object getElapsedTimeLock() {
        return _elapsedTimeLock;
    }

    protected Timer getElapsedTimeTimer() {
        synchronized (getElapsedTimeLock()) {
            return _elapsedTimeTimer;
        }
    }

    /**
     * Replacing the timer cancels the previous one first, so at most one elapsed-time timer ticks.
     * Passing null, as onDestroy does, just stops it.
     */
    private void setElapsedTimeTimer(final Timer value) {
        synchronized (getElapsedTimeLock()) {
            if (_elapsedTimeTimer == value) return;

            if (_elapsedTimeTimer != null) {
                _elapsedTimeTimer.cancel();
            }

            _elapsedTimeTimer = value;
        }
    }

    /**
     * Both freeze bookkeeping flags synchronize on the protocol handler rather than on the
     * activity, keeping them consistent with the handler's own locking.
     */
    private boolean _expectedFreezeResult;

    protected boolean getExpectedFreezeResult() {
        synchronized (getProtocolHandler()) {
            return _expectedFreezeResult;
        }
    }

    protected void setExpectedFreezeResult(final boolean value) {
        synchronized (getProtocolHandler()) {
            _expectedFreezeResult = value;
        }
    }

    protected boolean isFreezeFeatureActive() {
        return getActiveFeature() == Feature.FREEZE;
    }

    protected boolean isICEConnected() {
        return _iceConnected;
    }

    /**
     * ICE connectivity is one of the seethrough conditions, so every change re-evaluates the
     * seethrough mode.
     */
    protected void setICEConnected(final boolean value) {
        if (_iceConnected == value) return;

        _iceConnected = value;
        updateSeethroughModeState();
    }

    protected MeetingHandler getMeetingHandler() {
        return _meetingHandler;
    }

    protected synchronized boolean isMicrophoneActive() {
        return _microphoneActive;
    }

    /**
     * Pushes the new value to the HUD and to the peer connection. Equal values return early, so
     * repeated HUD echoes cause no extra work.
     */
    protected synchronized void setMicrophoneActive(final boolean value) {
        if (_microphoneActive == value) return;

        _microphoneActive = value;
        synchronizeMicrophoneState();
    }

    protected synchronized String getOperatorFirstName() {
        return _operatorFirstName;
    }

    protected synchronized void setOperatorFirstName(final String value) {
        _operatorFirstName = value;
    }

    protected synchronized String getOperatorLastName() {
        return _operatorLastName;
    }

    protected synchronized void setOperatorLastName(final String value) {
        _operatorLastName = value;
    }

    protected synchronized String getOperatorUserName() {
        return _operatorUserName;
    }

    protected synchronized void setOperatorUserName(final String value) {
        _operatorUserName = value;
    }

    protected AssistanceProtocolHandler getProtocolHandler() {
        return _protocolHandler;
    }

    protected boolean isPhotoSharingFeatureActive() {
        return getActiveFeature() == Feature.PHOTO_SHARING;
    }

    protected synchronized boolean isReconnectingSignalingSocket() {
        return _reconnectingSignalingSocket;
    }

    /**
     * The reconnect alert is refreshed only while the activity is resumed; onReconnectingChanged
     * from the core manager calls this from any thread.
     */
    protected synchronized void setReconnectingSignalingSocket(final boolean value) {
        if (_reconnectingSignalingSocket == value) return;

        _reconnectingSignalingSocket = value;
        runOnUiThread(() -> {
            if (isActivityResumed()) {
                updateReconnectingSocketsToastVisibility();
            }
        });
    }

    protected synchronized boolean isReconnectingWebRTCSocket() {
        return _reconnectingWebRTCSocket;
    }

    /**
     * Unlike the signaling flag, this refresh happens even when the activity is not resumed,
     * posted to the UI thread.
     */
    protected synchronized void setReconnectingWebRTCSocket(final boolean value) {
        if (_reconnectingWebRTCSocket == value) return;

        _reconnectingWebRTCSocket = value;
        runOnUiThread(this::updateReconnectingSocketsToastVisibility);
    }

    protected synchronized ActyRTCClient getRTCClient() {
        return _rtcClient;
    }

    protected synchronized void setRTCClient(final ActyRTCClient value) {
        _rtcClient = value;
    }

    protected synchronized PeerConnectionClient getRTCPeerConnectionClient() {
        return _rtcPeerConnectionClient;
    }

    /**
     * When a client is installed, the current microphone state is applied to it at once, so a call
     * that started muted stays muted.
     */
    protected synchronized void setRTCPeerConnectionClient(final PeerConnectionClient value) {
        _rtcPeerConnectionClient = value;

        if (value != null) {
            synchronizeMicrophoneState();
        }
    }

    protected synchronized PeerConnectionClient.PeerConnectionParameters getRTCPeerConnectionParameters() {
        return _rtcPeerConnectionParameters;
    }

    protected synchronized void setRTCPeerConnectionParameters(final PeerConnectionClient.PeerConnectionParameters value) {
        _rtcPeerConnectionParameters = value;
    }

    protected boolean isSavingPhotoSharingPreview() {
        return _savingPhotoSharingPreview;
    }

    private void setSavingPhotoSharingPreview(final boolean value) {
        _savingPhotoSharingPreview = value;
    }

    protected boolean isScreenSharingFeatureActive() {
        return getActiveFeature() == Feature.SCREEN_SHARING;
    }

    public synchronized boolean shouldConnectRTCClientOnStart() {
        return _shouldConnectRTCClientOnStart;
    }

    public synchronized void setShouldConnectRTCClientOnStart(final boolean shouldConnectRTCClientOnStart) {
        _shouldConnectRTCClientOnStart = shouldConnectRTCClientOnStart;
    }

    protected synchronized boolean isScreenRecordActive() {
        return _screenRecordActive;
    }

    /**
     * Turning recording on starts the 3 s countdown built in the constructor and marks the timer
     * as running. The HUD floating button is hidden while recording, and the HUD record control is
     * synchronized either way.
     */
    protected synchronized void setScreenRecordActive(final boolean value) {
        if (_screenRecordActive == value) return;

        _screenRecordActive = value;
        if (value) {
            _screenRecordingCountDownTimer.start();
        } else {
            _screenRecordingCountDownTimer.cancel();
        }
        _screenRecordingTimerInProgress = value;
        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setFloatingButtonVisible(!value);
            }
        });
        synchronizeScreenRecordState();
    }

    private boolean _takingPicture;

    protected synchronized boolean isTakingPicture() {
        return _takingPicture;
    }

    protected synchronized void setTakingPicture(final boolean value) {
        if (_takingPicture == value) return;

        _takingPicture = value;
        synchronizeTakingPictureState();
    }

    private boolean _torchActive;

    protected synchronized boolean isTorchActive() {
        return _torchActive;
    }

    protected synchronized void setTorchActive(final boolean value) {
        if (_torchActive == value) return;

        _torchActive = value;
        synchronizeTorchState();
    }

    private final Map<String, Long> _tryUsingDataChannelLastSentTimes = new HashMap<>();

    protected Map<String, Long> getTryUsingDataChannelLastSentTimes() {
        return _tryUsingDataChannelLastSentTimes;
    }

    private PowerManager.WakeLock _wakeLock;

    protected PowerManager.WakeLock getWakeLock() {
        return _wakeLock;
    }

    protected void setWakeLock(final PowerManager.WakeLock wakeLock) {
        _wakeLock = wakeLock;
    }

    /**
     * Milliseconds since connectRTCClient stamped the start time; before that stamp the start is 0
     * and the result is the full epoch time.
     */
    protected long getConnectionDurationInMilliseconds() {
        return System.currentTimeMillis() - getConnectionStartDateInMilliseconds();
    }

    protected synchronized long getConnectionStartDateInMilliseconds() {
        return _connectionStartDateInMilliseconds;
    }

    protected synchronized void setConnectionStartDateInMilliseconds(final long value) {
        _connectionStartDateInMilliseconds = value;
    }

    protected synchronized BandwidthState getLocalBandwidthState() {
        return _localBandwidthState;
    }

    protected synchronized void setLocalBandwidthState(final BandwidthState value) {
        _localBandwidthState = value;
    }

    protected synchronized float getRemotePreviewFrameRatio() {
        return _remotePreviewFrameRatio;
    }

    /**
     * Float.compare treats NaN as equal to NaN, so repeated NaN ratios do not fire the change
     * hook. Example: a 1280x720 frame gives 1.7778, and the hook receives it together with the
     * previous ratio.
     */
    protected synchronized void setRemotePreviewFrameRatio(final float value) {
        final float oldValue = _remotePreviewFrameRatio;
        if (Float.compare(oldValue, value) == 0) return;

        _remotePreviewFrameRatio = value;
        onRemotePreviewFrameRatioChanged(value, oldValue);
    }

    protected synchronized BandwidthState getRemoteBandwidthState() {
        return _remoteBandwidthState;
    }

    protected synchronized void setRemoteBandwidthState(final BandwidthState value) {
        _remoteBandwidthState = value;
    }

    protected ViewGroup getBarcodeScannerFragmentContainer() {
        return unwrapObject(_barcodeScannerFragmentContainer);
    }

    /**
     * Before the content view exists only the reference is stored; onContentViewSet later applies
     * the stored hidden flag.
     */
    protected void setBarcodeScannerFragmentContainer(final ViewGroup value) {
        _barcodeScannerFragmentContainer = weakWrapObject(value);

        if (isContentViewSet()) {
            updateBarcodeScannerFragmentContainerVisibility();
        }
    }

    public boolean isBarcodeScannerFragmentContainerHidden() {
        return _barcodeScannerFragmentContainerHidden;
    }

    public void setBarcodeScannerFragmentContainerHidden(final boolean value) {
        if (_barcodeScannerFragmentContainerHidden == value) return;

        _barcodeScannerFragmentContainerHidden = value;
        if (isContentViewSet()) {
            updateBarcodeScannerFragmentContainerVisibility();
        }
    }

    protected BoardView getBoardView() {
        return unwrapObject(_boardView);
    }

    /**
     * A new board receives the activity as delegate, the operator-mode flag and the HUD's current
     * drawing tool, so it starts in the same state as the controls.
     */
    protected void setBoardView(final BoardView value) {
        _boardView = weakWrapObject(value);

        if (value != null) {
            value.setDelegate(this);
            value.setExpertModeActive(isOperatorModeEnabled());

            synchronizeActiveDrawingTool();
        }
    }

    protected boolean isBoardViewHidden() {
        return _boardViewHidden;
    }

    protected void setBoardViewHidden(final boolean value) {
        if (_boardViewHidden == value) return;

        _boardViewHidden = value;
        if (isContentViewSet()) {
            updateBoardViewVisibility();
        }
    }

    protected View getDockedPreview() {
        return unwrapObject(_dockedPreview);
    }

    /**
     * Reinstalling happens only when the view actually changes; installDockedPreview moves the
     * view into the docked wrapper.
     */
    protected void setDockedPreview(final View value) {
        if (Utilities.areObjectsEqual(getDockedPreview(), value)) return;

        _dockedPreview = weakWrapObject(value);
        installDockedPreview();
    }

    protected ViewGroup getDockedPreviewContainer() {
        return unwrapObject(_dockedPreviewContainer);
    }

    protected void setDockedPreviewContainer(final ViewGroup value) {
        _dockedPreviewContainer = weakWrapObject(value);
    }

    protected boolean isDockedPreviewHidden() {
        return _dockedPreviewHidden;
    }

    protected void setDockedPreviewHidden(final boolean value) {
        if (_dockedPreviewHidden == value) return;

        _dockedPreviewHidden = value;
        if (isContentViewSet()) {
            updateDockedPreviewVisibility();
        }
    }

    private boolean isDockedPreviewHiddenBySeethroughMode() {
        return _dockedPreviewHiddenBySeethroughMode;
    }

    /**
     * Visibility is refreshed only after onStart; before that, onStart applies it through
     * updateDockedPreviewVisibility.
     */
    private void setDockedPreviewHiddenBySeethroughMode(final boolean value) {
        if (_dockedPreviewHiddenBySeethroughMode == value) return;

        _dockedPreviewHiddenBySeethroughMode = value;
        if (isActivityStarted()) {
            updateDockedPreviewVisibility();
        }
    }

    protected PercentFrameLayout getDockedPreviewWrapper() {
        return unwrapObject(_dockedPreviewWrapper);
    }

    /**
     * The layout observer moves from the old wrapper to the new one, so onLayout callbacks, which
     * re-run board padding, come only from the wrapper in use.
     */
    protected void setDockedPreviewWrapper(final PercentFrameLayout value) {
        PercentFrameLayout oldValue;

        oldValue = getDockedPreviewWrapper();
        if (Utilities.areObjectsEqual(oldValue, value)) return;

        if (oldValue != null) {
            oldValue.removeObserver(this);
        }
        _dockedPreviewWrapper = weakWrapObject(value);
        if (value != null) {
            value.addObserver(this);
        }
    }

    protected EglBase getEGLBase() {
        return _eglBase;
    }

    protected void setEGLBase(final EglBase value) {
        _eglBase = value;
    }

    protected EglBase.Context getEGLBaseContext() {
        final EglBase eglBase = getEGLBase();
        return eglBase == null ? null : eglBase.getEglBaseContext();
    }

    protected View getFloatingPreview() {
        return unwrapObject(_floatingPreview);
    }

    protected void setFloatingPreview(final View value) {
        if (Utilities.areObjectsEqual(getFloatingPreview(), value)) return;

        _floatingPreview = weakWrapObject(value);
        installFloatingPreview();
    }

    protected AssistanceHUDFragment getHUDFragment() {
        return unwrapObject(_hudFragment);
    }

    /**
     * A new HUD fragment may appear after state changed, so every piece of mirrored state is
     * pushed to it: drawing tool, bandwidth, capabilities, microphone, recording, torch, the
     * floating preview and the reconnect alert.
     */
    protected void setHUDFragment(final AssistanceHUDFragment value) {
        _hudFragment = weakWrapObject(value);
        if (value == null) return;

        synchronizeActiveDrawingTool();
        synchronizeBandwidthState();
        synchronizeCapabilities();
        synchronizeMicrophoneState();
        synchronizeScreenRecordState();
        synchronizeTorchState();

        installFloatingPreview();
        updateReconnectingSocketsToastVisibility();
    }

    protected FrameLayout getHUDFragmentContainer() {
        return unwrapObject(_hudFragmentContainer);
    }

    protected void setHUDFragmentContainer(final FrameLayout value) {
        _hudFragmentContainer = weakWrapObject(value);
    }

    /**
     * The local camera preview surface is owned by InputManager and not stored here.
     */
    protected SurfaceView getLocalPreview() {
        return InputManager.getSurfaceView();
    }

    private ImageView _photoSharingPreview;

    public ImageView getPhotoSharingPreview() {
        return _photoSharingPreview;
    }

    public void setPhotoSharingPreview(final ImageView value) {
        _photoSharingPreview = value;
    }

    protected SurfaceViewRenderer getRemotePreview() {
        return _remotePreview;
    }

    /**
     * The remote renderer fills its frame by default; updateRemotePreviewScalingType switches it
     * to fit while screen sharing.
     */
    protected void setRemotePreview(final SurfaceViewRenderer value) {
        _remotePreview = value;
        if (value != null) {
            value.setScalingType(ScalingType.SCALE_ASPECT_FILL);
        }
    }

    @Override
    protected RootViewInstaller getRootViewInstaller() {
        return RootViewInstaller.newWithResID(R.layout.assistance_activity);
    }

    private OptionalView<ImageView> getScreenshotDockedPreview() {
        return _screenshotDockedPreview;
    }

    private OptionalView<ImageView> getScreenshotFloatingPreview() {
        return _screenshotFloatingPreview;
    }

    protected OperationQueue getSerialQueue() {
        return _serialQueue;
    }

    protected boolean isSeethroughModeActive() {
        return _seethroughModeActive;
    }

    /**
     * Starting or stopping the seethrough countdown happens only when the activity is started;
     * otherwise onStart and onStop apply the stored flag.
     */
    protected void setSeethroughModeActive(final boolean value) {
        if (_seethroughModeActive == value) return;

        _seethroughModeActive = value;

        if (isActivityStarted()) {
            if (value) {
                startSeethroughMode();
            } else {
                stopSeethroughMode();
            }
        }
    }

    private View _takePictureIndicatorsView;
    private boolean _takePictureIndicatorsViewHidden = true;

    public View getTakePictureIndicatorsView() {
        return _takePictureIndicatorsView;
    }

    public void setTakePictureIndicatorsView(final View value) {
        if (Utilities.areObjectsEqual(_takePictureIndicatorsView, value)) return;

        _takePictureIndicatorsView = value;
        if (isContentViewSet()) {
            updateTakePictureIndicatorsViewVisibility();
        }
    }

    public boolean isTakePictureIndicatorsViewHidden() {
        return _takePictureIndicatorsViewHidden;
    }

    /**
     * The video-capturing indicator is also refreshed, because it may show only while the picture
     * indicators are hidden.
     */
    public void setTakePictureIndicatorsViewHidden(final boolean value) {
        if (_takePictureIndicatorsViewHidden == value) return;

        _takePictureIndicatorsViewHidden = value;
        if (isContentViewSet()) {
            updateTakePictureIndicatorsViewVisibility();
            updateVideoCapturingIndicatorsViewVisibility();
        }
    }

    private View _videoCapturingIndicatorsView;
    private boolean _videoCapturingIndicatorsViewHidden = true;

    public View getVideoCapturingIndicatorsView() {
        return _videoCapturingIndicatorsView;
    }

    public void setVideoCapturingIndicatorsView(final View value) {
        if (Utilities.areObjectsEqual(_videoCapturingIndicatorsView, value)) return;

        _videoCapturingIndicatorsView = value;
        if (isContentViewSet()) {
            updateVideoCapturingIndicatorsViewVisibility();
        }
    }

    public boolean isVideoCapturingIndicatorsViewHidden() {
        return _videoCapturingIndicatorsViewHidden;
    }

    public void setVideoCapturingIndicatorsViewHidden(final boolean value) {
        if (_videoCapturingIndicatorsViewHidden == value) return;

        _videoCapturingIndicatorsViewHidden = value;
        if (isContentViewSet()) {
            updateVideoCapturingIndicatorsViewVisibility();
        }
    }

    private WeakReference<View> _view;

    protected View getView() {
        return unwrapObject(_view);
    }

    protected void setView(final View value) {
        _view = weakWrapObject(value);
    }

    private WeakReference<ZoomableLayout> _zoomableViewContainer;
    private boolean _zoomableViewHidden = true;

    protected ZoomableLayout getZoomableViewContainer() {
        return unwrapObject(_zoomableViewContainer);
    }

    protected void setZoomableViewContainer(final ZoomableLayout value) {
        _zoomableViewContainer = weakWrapObject(value);
    }

    protected boolean isZoomableViewHidden() {
        return _zoomableViewHidden;
    }

    protected void setZoomableViewHidden(final boolean value) {
        if (_zoomableViewHidden == value) return;

        _zoomableViewHidden = value;
        if (isContentViewSet()) {
            updateZoomableViewVisibility();
        }
    }

    private boolean _waitingFreezeResult;

    protected boolean isWaitingFreezeResult() {
        synchronized (getProtocolHandler()) {
            return _waitingFreezeResult;
        }
    }

    protected void setWaitingFreezeResult(final boolean value) {
        synchronized (getProtocolHandler()) {
            _waitingFreezeResult = value;
        }
    }

    /**
     * With the glasses audio support active, the activity registers with that router; otherwise a
     * platform AudioRouter is created and started, and it logs each change of the selected device.
     */
    private void setUpAudioRouter() {
        final String logTag = getLogTag();
        Logger.logInfo(logTag, "Setting up audio router.");

        if(Iristick.isSupportActive()) {
            IristickAudioRouter.register(this);
        } else {
            audioRouter = AudioRouter.create(AppRoot.getSharedContext());
            audioRouter.start((activeAudioDevice, availableAudioDevices) -> {
                Logger.logInfo(logTag, String.format(Locale.US, "Audio device changed. [selected = '%s'; available = '%s']", activeAudioDevice, availableAudioDevices));
            });
        }
    }

    /**
     * Mirrors setUpAudioRouter. The platform router is stopped and cleared only if one was
     * created, so calling this after failed permissions is harmless.
     */
    private void tearDownAudioRouter() {
        Logger.logInfo(getLogTag(), "Tearing down audio router.");

        if(Iristick.isSupportActive()) {
            IristickAudioRouter.unregister(this);
        } else {
            if (audioRouter == null) return;
            audioRouter.stop();
            audioRouter = null;
        }
    }

    /**
     * The cast to long matters: 3 * 1024^3 = 3221225472 bytes, which exceeds Integer.MAX_VALUE. A
     * device with 8 cores and 4 GiB passes, while 6 cores fails before the RAM is read.
     */
    private boolean isLocalFullHDSupported() {
        if (Device.getCPUCoresCount() < CAPABILITY_FULL_HD_MIN_CORES) {
            return false;
        }
        return Device.getRAMSize(this) >= ((long) CAPABILITY_FULL_HD_MIN_RAM_GB * 1024 * 1024 * 1024);
    }

    /**
     * Media privacy needs both the user's settings permission and a configuration that records
     * company privacy acceptance. A missing configuration counts as not allowed.
     */
    private boolean isLocalMediaPrivacyAllowed() {
        if (!Persistence.isSettingsMediaPrivacyAllowed()) {
            return false;
        }

        final AssistanceConfiguration configuration = getConfiguration();
        return (configuration != null) && configuration.isCompanyPrivacyAccepted;
    }

    /**
     * With no configuration, pause is treated as supported.
     */
    private boolean isLocalPauseSupported() {
        final AssistanceConfiguration configuration = getConfiguration();
        return configuration == null || configuration.isPauseSupported;
    }

    /**
     * The countdown runs 3000 ms and ticks every 1000 ms. Each tick shows the remaining time in
     * the HUD, and the finish ends recording and shows an alert. A weak reference keeps the timer
     * from holding the activity after it is destroyed.
     */
    public AssistanceActivity() {
        super();

        _bandwidthIndicator.setDelegate(this);

        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        _screenRecordingCountDownTimer = Timers.newCountDownTimer(3000, timer -> {
            unwrapObjectAndExecuteBlock(weakThis, impl -> {
                impl.setScreenRecordActive(false);
                DialogManager.presentAlert(
                        impl.getString(R.string.screen_record_stopped),
                        null,
                        null,
                        new Dialogs.Button(impl.getString(R.string.general_ok)),
                        null
                );
            });
        }, 1000, (timer, timeInMilliseconds) -> {
            unwrapObjectAndExecuteBlock(weakThis, impl -> {
                final AssistanceHUDFragment hudFragment = impl.getHUDFragment();
                if (hudFragment != null) {
                    hudFragment.setDuration(timeInMilliseconds);
                    hudFragment.updateDurationLabel();
                }
            });
        });
    }

    /**
     * Called from onCreate after the intent extras are read, because several local checks depend
     * on the configuration those extras provide.
     */
    protected void prepareCapabilities() {
        Logger.logDebug(getLogTag(), "Setting initial capabilities.");

        resetLocalCapabilities();
        resetRemoteCapabilities();
    }

    protected abstract boolean isLocalARv1Supported();

    protected abstract boolean isLocalARv2Supported();

    protected abstract boolean isLocalBarcodeScanningSupported();

    protected abstract boolean isLocalSwitchCameraCommandSupported();

    protected abstract boolean isLocalToggleCameraTorchCommandSupported();

    protected abstract boolean isLocalZoomSupported();

    protected abstract boolean isLocalCameraPitchSupported();

    protected abstract boolean isOperatorModeEnabled();

    /**
     * Drawing, meeting, photo sharing and position commands are always advertised; the others come
     * from subclass checks or device tests. PRIVACY_DENIED is the inverse of
     * isLocalMediaPrivacyAllowed. Setting the map notifies observers, which include this activity.
     */
    protected void resetLocalCapabilities() {
        final Map<AssistanceCapabilities.Capability, Boolean> capabilities = new HashMap<>();
        capabilities.put(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V1_SUPPORTED, isLocalARv1Supported());
        capabilities.put(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V2_SUPPORTED, isLocalARv2Supported());
        capabilities.put(AssistanceCapabilities.Capability.BARCODE_SCANNING_SUPPORTED, isLocalBarcodeScanningSupported());
        capabilities.put(AssistanceCapabilities.Capability.DRAW_BLINK_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.DRAW_LIVE_POINTER_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.FULL_HD_SUPPORTED, isLocalFullHDSupported());
        capabilities.put(AssistanceCapabilities.Capability.MEETING_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.PAUSE_SUPPORTED, isLocalPauseSupported());
        capabilities.put(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.PRIVACY_DENIED, !isLocalMediaPrivacyAllowed());
        capabilities.put(AssistanceCapabilities.Capability.SEND_POSITION_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.SWITCH_CAMERA_COMMAND_SUPPORTED, isLocalSwitchCameraCommandSupported());
        capabilities.put(AssistanceCapabilities.Capability.TOGGLE_CAMERA_TORCH_COMMAND_SUPPORTED, isLocalToggleCameraTorchCommandSupported());
        capabilities.put(AssistanceCapabilities.Capability.ZOOM_CAMERA_COMMAND_SUPPORTED, isLocalZoomSupported());
        capabilities.put(AssistanceCapabilities.Capability.CAMERA_PITCH_COMMAND_SUPPORTED, isLocalCameraPitchSupported());

        this.capabilities.setLocalCapabilities(capabilities);
    }

    /**
     * Default remote view until the peer sends its own map through onCapabilities: drawing
     * commands off, privacy denied, and camera commands assumed supported. Because the map has no
     * camera pitch entry, any lookup of that remote capability finds nothing.
     */
    protected void resetRemoteCapabilities() {
        final Map<AssistanceCapabilities.Capability, Boolean> capabilities = new HashMap<>();
        capabilities.put(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V1_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.AUGMENTED_REALITY_V2_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.BARCODE_SCANNING_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.DRAW_BLINK_COMMAND_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.DRAW_LIVE_POINTER_COMMAND_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.FULL_HD_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.MEETING_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.PAUSE_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED, false);
        capabilities.put(AssistanceCapabilities.Capability.PRIVACY_DENIED, true);
        capabilities.put(AssistanceCapabilities.Capability.SEND_POSITION_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.SWITCH_CAMERA_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.TOGGLE_CAMERA_TORCH_COMMAND_SUPPORTED, true);
        capabilities.put(AssistanceCapabilities.Capability.ZOOM_CAMERA_COMMAND_SUPPORTED, true);

        this.capabilities.setRemoteCapabilities(capabilities);
    }

    /**
     * Serializes enum names to booleans for logging, for example {FULL_HD_SUPPORTED=false} becomes
     * {"FULL_HD_SUPPORTED":false}. A null map yields null, and a JSON failure is logged and also
     * yields null.
     */
    protected String stringFromCapabilities(final Map<AssistanceCapabilities.Capability, Boolean> value) {
        String string = null;

        if (value != null) {
            try {
                final JSONObject obj = new JSONObject();

                final Set<AssistanceCapabilities.Capability> keys = value.keySet();
                for (final AssistanceCapabilities.Capability key : keys) {
                    obj.putOpt(key.name(), value.get(key));
                }
                string = obj.toString();
            } catch (final JSONException e) {
                Logger.logError(getLogTag(), "Failed to convert capabilities to JSON object.", e);
            }
        }

        return string;
    }

    /**
     * Each drawing command is enabled only when both sides report it; a missing entry counts as
     * false. For privacy the default is the other way round: a missing remote PRIVACY_DENIED
     * counts as denied, which hides the record button.
     */
    protected void synchronizeCapabilities() {
        runOnUiThread(() -> {
            final AssistanceProtocolHandler protocolHandler = getProtocolHandler();
            final AssistanceCapabilities capabilities = this.capabilities;
            final boolean isARv2Supported = isARv2Supported();
            final boolean isDrawShapeCommandSupported
                    = replaceIfNull(capabilities.getLocalCapability(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED), false)
                    && replaceIfNull(capabilities.getRemoteCapability(AssistanceCapabilities.Capability.DRAW_SHAPE_COMMAND_SUPPORTED), false);
            final boolean isDrawBlinkCommandSupported
                    = replaceIfNull(capabilities.getLocalCapability(AssistanceCapabilities.Capability.DRAW_BLINK_COMMAND_SUPPORTED), false)
                    && replaceIfNull(capabilities.getRemoteCapability(AssistanceCapabilities.Capability.DRAW_BLINK_COMMAND_SUPPORTED), false);
            final boolean isLivePointerCommandSupported
                    = replaceIfNull(capabilities.getLocalCapability(AssistanceCapabilities.Capability.DRAW_LIVE_POINTER_COMMAND_SUPPORTED), false)
                    && replaceIfNull(capabilities.getRemoteCapability(AssistanceCapabilities.Capability.DRAW_LIVE_POINTER_COMMAND_SUPPORTED), false);

            protocolHandler.setARv2Supported(isARv2Supported);
            protocolHandler.setDrawShapeCommandSupported(isDrawShapeCommandSupported);

            ifLet(getBoardView(), boardView -> {
                boardView.isARv2Supported = isARv2Supported;
                boardView.isBlinkShapeSupported = isDrawBlinkCommandSupported;
                boardView.isLivePointerShapeSupported = isLivePointerCommandSupported;
            });
            ifLet(getHUDFragment(), hudFragment -> {
                hudFragment.setAdvancedDrawingToolButtonsHidden(!isDrawShapeCommandSupported);
                hudFragment.setARv2Supported(isARv2Supported);
                hudFragment.setDrawingToolBlinkButtonHidden(!isDrawBlinkCommandSupported);
                hudFragment.setPhotoSharingButtonHidden(!replaceIfNull(capabilities.getRemoteCapability(AssistanceCapabilities.Capability.PHOTO_SHARING_SUPPORTED), false));
                hudFragment.setScreenRecordButtonHidden(replaceIfNull(capabilities.getRemoteCapability(AssistanceCapabilities.Capability.PRIVACY_DENIED), true));
            });
        });
    }

    /**
     * Base connection step: make sure the EGL context exists before rendering starts, then stamp
     * the connection start time. Subclasses extend this with the actual signaling connection.
     */
    protected void connectRTCClient() {
        prepareEGLBase();

        setConnectionStartDateInMilliseconds(System.currentTimeMillis());
    }

    /**
     * The field is cleared before release, so a second call finds null and does nothing.
     */
    protected void disableWakeLock() {
        final PowerManager.WakeLock wakeLock = getWakeLock();
        if (wakeLock == null) return;

        setWakeLock(null);
        wakeLock.release();
    }

    /**
     * Keeps the screen on while the gallery picker is open. onActivityResult and onDestroy release
     * the lock through disableWakeLock.
     */
    protected void enableWakeLock() {
        PowerManager powerManager;
        PowerManager.WakeLock wakeLock;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;

        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getLogTag());
        if (wakeLock == null) return;

        wakeLock.acquire();
        setWakeLock(wakeLock);
    }

    /**
     * Rules: when idle, activation succeeds if the feature is supported, and deactivation is a
     * no-op that returns true. For the active feature, re-activation returns true and deactivation
     * resets to NONE. Any other feature fails. Example: with FREEZE active, a request for
     * AUGMENTED_REALITY returns false and nothing changes.
     */
    protected boolean toggleFeature(final Feature feature, final boolean active) {
        if (feature == Feature.NONE) return false;

        final String logTag = getLogTag();
        final String logDetails = String.format(Locale.US, "feature = '%s'; active = '%s'", feature.name(), active);

        Logger.logInfo(logTag, String.format(Locale.US, "Toggling feature. [%s]", logDetails));

        final Feature activeFeature = getActiveFeature();
        if (activeFeature == Feature.NONE) {
            if (active) {
                if (!isFeatureSupported(feature)) {
                    Logger.logError(logTag, String.format(Locale.US, "Failed to toggle feature: not supported. [%s]", logDetails));

                    return false;
                }

                setActiveFeature(feature);
                Logger.logInfo(logTag, String.format(Locale.US, "Feature activated. [%s]", logDetails));

                onFeatureToggled(feature, true);
            } else {
                Logger.logInfo(logTag, String.format(Locale.US, "Feature already inactive. [%s]", logDetails));
            }

            return true;
        } else if (activeFeature == feature) {
            if (active) {
                Logger.logInfo(logTag, String.format(Locale.US, "Feature already active. [%s]", logDetails));

                return true;
            } else {
                setActiveFeature(Feature.NONE);
                Logger.logInfo(logTag, String.format(Locale.US, "Feature deactivated. [%s]", logDetails));

                onFeatureToggled(feature, false);

                return true;
            }
        } else {
            Logger.logError(logTag, String.format(Locale.US, "Failed to toggle feature: another feature is active. [%s; activeFeature = '%s']", logDetails, activeFeature.name()));

            return false;
        }
    }

    /**
     * Default support for every feature; subclasses narrow it, and onToggleAugmentedRealityFeature
     * uses this to pick its error code.
     */
    protected boolean isFeatureSupported(final Feature feature) {
        return true;
    }

    /**
     * Applies the UI effects of a feature change. Every view change is posted to the UI thread,
     * because toggles arrive from protocol and queue threads.
     */
    protected void onFeatureToggled(final Feature feature, final boolean active) {
        switch (feature) {
            case AUGMENTED_REALITY:
                runOnUiThread(() -> {
                    // Orientation is locked while AR runs, and any shapes drawn before the switch
                    // are discarded because their coordinates would no longer match.
                    setInterfaceOrientationLocked(active);

                    toggleAR(active);

                    cancelBoardViewShapes();
                    clearBoardView();
                    updateBoardViewPaddings();

                    final BoardView boardView = getBoardView();
                    if (boardView != null) {
                        boardView.isARActive = active;
                    }
                });

                break;
            case BARCODE_SCANNING:
                runOnUiThread(() -> {
                    if (active) {
                        startBarcodeScanner();
                    } else {
                        stopBarcodeScanner();
                    }

                    setBarcodeScannerFragmentContainerHidden(!active);
                });

                break;
            case PHOTO_SHARING:
                runOnUiThread(() -> {
                    // Shared steps for photo sharing: clear drawings, reset the zoom, swap the
                    // docked preview for the zoomable photo view and refit the board. They run at
                    // once on activation, and only after the preview is dismissed on deactivation.
                    final Block block = () -> {
                        cancelBoardViewShapes();
                        clearBoardView();
                        resetZoomableViewOffsetAndScaleFactor();

                        setDockedPreviewHidden(active);
                        setZoomableViewHidden(!active);

                        updateBoardViewPaddings();
                        updateBoardViewVisibility();
                    };

                    if (active) {
                        block.execute();
                    } else {
                        // Subclasses choose whether the annotated photo is flattened and saved
                        // before the preview goes away.
                        if (shouldSavePhotoSharingImageBeforeDismissingPreview()) {
                            saveAndDismissPhotoSharingPreview(block);
                        } else {
                            dismissPhotoSharingPreview(block);
                        }
                    }
                });

                break;
            case FREEZE:
                runOnUiThread(() -> {
                    setInterfaceOrientationLocked(active);
                    cancelBoardViewShapes();
                    clearBoardView();
                    updatePreviewsLocation();
                    updateDockedPreviewScalingType();
                    updateBoardViewPaddings();
                });

                break;
            case SCREEN_SHARING:
                runOnUiThread(() -> {
                    updatePreviewsLocation();
                    updateDockedPreviewScalingType();
                    updateRemotePreviewScalingType();
                });

                break;
            case NONE:
            default:

                break;
        }

        // In seethrough mode the docked preview may hide only when no feature is active, so every
        // toggle re-evaluates its visibility.
        if (isSeethroughModeActive()) {
            runOnUiThread(this::updateDockedPreviewVisibility);
        }

        final AssistanceHUDFragment hudFragment = getHUDFragment();
        if (hudFragment != null) {
            runOnUiThread(hudFragment::reloadActiveFeature);
        }
    }

    /**
     * If the LocationManager constructor throws a NullPointerException, the field stays null, and
     * requestLocationUpdate then reports ERROR_MISSING_LOCATION_MANAGER.
     */
    protected void prepareLocationManager() {
        try {
            locationManager = new LocationManager(this);
        } catch (final NullPointerException e) {
            Logger.logError(getLogTag(), "Failed to create location manager.", e);
        }
    }

    /**
     * Returns false when there is no intent or no extras bundle, which makes onCreate cancel the
     * activity.
     */
    protected boolean readIntentExtras() {
        boolean success;

        success = false;
        Intent intent = getIntent();
        if (intent == null) return success;

        Bundle intentBundle = intent.getExtras();
        success = (intentBundle != null) && readIntentExtras(intentBundle);
        return success;
    }

    /**
     * The operator user name is required; without it nothing is stored and false is returned. All
     * other extras are optional: audio bitrate defaults to 16, frame rate to 15, width, height and
     * video bitrate to 0, and video call and hardware codec to true.
     */
    protected boolean readIntentExtras(final Bundle intentBundle) {
        String operatorUserName = intentBundle.getString(EXTRA_OPERATOR);
        if (isNullOrEmptyString(operatorUserName)) {
            Logger.logError(getLogTag(), "Incorrect operator in intent!");

            return false;
        }

        final AssistanceConfiguration configuration = intentBundle.getParcelable(EXTRA_CONFIGURATION);
        setCompanyCode(intentBundle.getString(EXTRA_COMPANYCODE, null));
        setCompanyName(intentBundle.getString(EXTRA_COMPANYNAME, null));
        setConfiguration(configuration);
        setDemoModeEnabled(intentBundle.getBoolean(EXTRA_DEMO, false));
        setOperatorFirstName(intentBundle.getString(EXTRA_FIRSTNAME, null));
        setOperatorLastName(intentBundle.getString(EXTRA_LASTNAME, null));
        setOperatorUserName(operatorUserName);

        boolean aecDumpEnabled = intentBundle.getBoolean(EXTRA_AECDUMP_ENABLED, false);
        int audioBitrate = intentBundle.getInt(EXTRA_AUDIO_BITRATE, 16);
        String audioCodec = intentBundle.getString(EXTRA_AUDIO_CODEC);
        boolean disableBuiltInAEC = intentBundle.getBoolean(EXTRA_DISABLE_BUILT_IN_AEC, false);
        boolean disableBuiltInAGC = intentBundle.getBoolean(EXTRA_DISABLE_BUILT_IN_AGC, false);
        boolean disableBuiltInNS = intentBundle.getBoolean(EXTRA_DISABLE_BUILT_IN_NS, false);
        boolean flexfecEnabled = intentBundle.getBoolean(EXTRA_FLEXFEC_ENABLED, false);
        boolean googCPUOveruseDetectionEnabled = intentBundle.getBoolean(EXTRA_GOOG_CPU_OVERUSE_DETECTION_ENABLED, false);
        String peerConnectionFieldTrials = intentBundle.getString(EXTRA_PEERCONNECTION_FIELD_TRIALS, "");

        boolean hwCodecEnabled = intentBundle.getBoolean(EXTRA_HWCODEC_ENABLED, true);
        boolean levelControlEnabled = intentBundle.getBoolean(EXTRA_ENABLE_LEVEL_CONTROL, false);
        boolean loopback = intentBundle.getBoolean(EXTRA_LOOPBACK, false);
        boolean noAudioProcessing = intentBundle.getBoolean(EXTRA_NO_AUDIO_PROCESSING_ENABLED, false);
        boolean openslesEnabled = intentBundle.getBoolean(EXTRA_OPENSLES_ENABLED, false);
        boolean tracing = intentBundle.getBoolean(EXTRA_TRACING, false);
        // Camera2 is always requested, whatever the extras say.
        boolean useCamera2 = true;
        boolean videoCallEnabled = intentBundle.getBoolean(EXTRA_VIDEO_CALL, true);
        int videoBitrate = intentBundle.getInt(EXTRA_VIDEO_BITRATE, 0);
        String videoCodec = intentBundle.getString(EXTRA_VIDEO_CODEC);
        int videoHeight = intentBundle.getInt(EXTRA_VIDEO_HEIGHT, 0);
        int videoFPS = intentBundle.getInt(EXTRA_VIDEO_FPS, 15);
        int videoWidth = intentBundle.getInt(EXTRA_VIDEO_WIDTH, 0);

        // A data channel is configured only in operator mode; otherwise null is passed and the
        // connection runs without one.
        PeerConnectionClient.DataChannelParameters dataChannelParameters = null;
        if (isOperatorModeEnabled()) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(true, -1, -1, "", false, 1);
        }

        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                videoCallEnabled,
                loopback,
                tracing,
                videoWidth,
                videoHeight,
                videoFPS,
                videoBitrate,
                videoCodec,
                hwCodecEnabled,
                flexfecEnabled,
                audioBitrate,
                audioCodec,
                noAudioProcessing,
                aecDumpEnabled,
                useCamera2,
                openslesEnabled,
                disableBuiltInAEC,
                disableBuiltInAGC,
                disableBuiltInNS,
                levelControlEnabled,
                googCPUOveruseDetectionEnabled,
                dataChannelParameters,
                peerConnectionFieldTrials
        );

        // Handshake restarts are allowed only when a configuration exists and enables them.
        final boolean restartHandshakeCommandSupported = (configuration != null) && configuration.isRestartHandshakeCommandSupported;
        final PeerConnectionClient rtcPeerConnectionClient = new PeerConnectionClient(AppRoot.getSharedContext(), _eglBase, peerConnectionParameters, this, restartHandshakeCommandSupported);

        // Registered as the shared instance, because voice recognition and replay later reach the
        // client through PeerConnectionClient.getSharedInstance.
        PeerConnectionClient.setInstance(rtcPeerConnectionClient);
        final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        _factoryOptions = options;

        // In loopback mode no network adapter types are ignored, so local interfaces can carry the
        // call.
        if (loopback) {
            options.networkIgnoreMask = 0;
        }
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        // Both callbacks hold the activity weakly. A result closes the translating dialog and, if
        // the text is not empty, shows it for confirmation. An error also tells the peer that
        // speaking stopped and shows a toast on the UI thread.
        rtcPeerConnectionClient.setGoogleVoiceRecognizer(new GoogleVoiceRecognizer.onResult() {
            @Override
            public void onResult(final String recognizedText) {
                final AssistanceActivity impl = weakThis.get();
                if (impl == null) return;

                impl.closeTranslatingDialog();

                if (!TextUtils.isEmpty(recognizedText)) {
                    impl.showRecognizedDialog("", recognizedText, null, true);
                }
            }

            @Override
            public void onError(final Throwable throwable) {
                final AssistanceActivity impl = weakThis.get();
                if (impl == null) return;

                impl.closeTranslatingDialog();
                impl.sendSpeaking(false);
                impl.runOnUiThread(() -> Toast.makeText(impl, R.string.stt_conversion_error, Toast.LENGTH_LONG).show());
            }
        });
        // The factory is created with the options that were just adjusted, before the client is
        // stored and the microphone state is applied to it.
        rtcPeerConnectionClient.createPeerConnectionFactory(_factoryOptions);

        setRTCPeerConnectionParameters(peerConnectionParameters);
        setRTCPeerConnectionClient(rtcPeerConnectionClient);

        return true;
    }

    /**
     * The successful location is cached in lastLocation, which the short uploadImage overloads
     * attach to uploads. Without a location manager, the completion receives an error on the main
     * queue.
     */
    protected void requestLocationUpdate(final Completion<Location> completion) {
        final LocationManager locationManager = this.locationManager;

        if (locationManager != null) {
            final String logTag = getLogTag();

            Logger.logDebug(logTag, "Requesting location update.");

            final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
            locationManager.update(new Completion<Location>(location -> {
                unwrapObjectAndExecuteBlock(weakThis, impl -> impl.lastLocation = location);

                Blocks.executeCompletion(completion, location);
            }, error -> Blocks.executeCompletion(completion, error)));
        } else {
            if (completion != null) {
                completion.executeWithError(new Error(ERROR_DOMAIN, ERROR_MISSING_LOCATION_MANAGER, "Missing location manager."), OperationQueue.getMainQueue());
            }
        }
    }

    /**
     * Any dialog already tagged "RecognizedDialog" is removed first, so only one recognized-text
     * dialog is on screen.
     */
    public void showRecognizedDialog(final String title, final String message, final OldChatMessageTranslation trans, final boolean isFinal) {
        final AssistanceRecognizedDialogFragment recognizedDialog = AssistanceRecognizedDialogFragment.newInstance(this, title, message, trans, isFinal);
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("RecognizedDialog");
        if (oldFragment != null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(oldFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        recognizedDialog.show(getSupportFragmentManager(), "RecognizedDialog");
        Logger.logDebug("TTS", "Show dialog with message:" + message);
    }

    public void closeTranslatingDialog() {
        Logger.logDebug("TTS", "Close translation dialog");
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("TranslatingDialog");
        if (oldFragment != null) {
            ((AssistanceTextDialogFragment) oldFragment).dismissAllowingStateLoss();
        }
    }

    /**
     * showNow commits at once, so a closeTranslatingDialog that follows finds the dialog by its
     * tag without waiting for a pending transaction.
     */
    public void showTranslatingDialog(final String message) {
        Logger.logDebug("TTS", "Show translation dialog");
        final AssistanceTextDialogFragment dlgFragment = new AssistanceTextDialogFragment();
        final Bundle args = new Bundle();
        args.putString("message", message);
        dlgFragment.setArguments(args);
        final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("TranslatingDialog");
        if (oldFragment != null) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(oldFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        dlgFragment.showNow(getSupportFragmentManager(), "TranslatingDialog");
    }

    /**
     * Ticks every 1000 ms starting immediately, showing now minus the reference time. Example:
     * 65000 ms after the reset the HUD gets 65000. Ticks are skipped while the recording countdown
     * owns the duration label.
     */
    protected void resetElapsedTimeTimer() {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        final TimerTask elapsedTimeTimerTask = new TimerTask() {
            @Override
            public void run() {
                unwrapObjectAndExecuteBlock(weakThis, impl -> {
                    impl.runOnUiThread(() -> {
                        AssistanceHUDFragment hudFragment = impl.getHUDFragment();
                        if (hudFragment != null && !impl._screenRecordingTimerInProgress) {
                            final long newDuration = System.currentTimeMillis() - impl.getElapsedTimeReference();

                            hudFragment.setDuration(newDuration);
                        }
                    });
                });
            }
        };
        final Timer timer = new Timer();

        // The new timer replaces and cancels the previous one before it is scheduled, so
        // restarting never leaves two timers running.
        setElapsedTimeTimer(timer);
        setElapsedTimeReference(System.currentTimeMillis());
        timer.scheduleAtFixedRate(elapsedTimeTimerTask, 0, 1000);
    }

    public void sendSpeaking(final boolean state) {
        getProtocolHandler().sendSpeechSpeakingStateChanged(state);
    }

    /**
     * Reports RESULT_CANCELED to the caller and finishes; used for bad intent extras and refused
     * permissions.
     */
    protected void cancelActivity() {
        Logger.logWarning(getLogTag(), "Cancelling the activity.");

        setResult(RESULT_CANCELED);
        finish();
    }

    protected void cancelBoardViewShapes() {
        ifLet(getBoardView(), BoardView::cancelShapes);
    }

    /**
     * The public entry point always requests a non-forced disconnect; the HUD stop button uses it.
     */
    public final void disconnect() {
        disconnect(false);
    }

    protected abstract void disconnect(boolean isForced);

    protected void clearBoardView() {
        clearBoardView(null);
    }

    /**
     * A null ID clears every shape; otherwise only that shape is removed.
     */
    protected void clearBoardView(final String shapeID) {
        ifLet(getBoardView(), boardView -> {
            if (shapeID == null) {
                boardView.clearShapes();
            } else {
                boardView.removeShape(shapeID);
            }
        });
    }

    /**
     * Releases the EGL base and clears it, so a later prepareEGLBase would create a fresh one.
     */
    protected void destroyEGLBase() {
        final EglBase eglBase = getEGLBase();
        if (eglBase == null) return;

        Logger.logDebug(getLogTag(), "Destroying the EGL base.");
        eglBase.release();
        setEGLBase(null);
    }

    protected abstract void downloadImage(final String url, final boolean isPrivate, final Completion<Image> completion);

    protected abstract CM getCoreManager();

    /**
     * The zoomable container's observer is registered here and removed in onDestroy. Every lookup
     * goes through the setters, so each view gets its delegate or observer wiring.
     */
    protected void findViews() {
        final ZoomableLayout zoomableViewContainer = findViewById(R.id.zoomable_view_container);
        if (zoomableViewContainer != null) {
            zoomableViewContainer.addObserver(this);
        }
        setBarcodeScannerFragmentContainer(findViewById(R.id.barcode_scanner_fragment_container));
        setBoardView(findViewById(R.id.board_view));
        setDockedPreviewContainer(findViewById(R.id.docked_preview_container));
        setDockedPreviewWrapper(findViewById(R.id.docked_preview_wrapper));
        setHUDFragmentContainer(findViewById(R.id.hud_fragment_container));
        setTakePictureIndicatorsView(findViewById(R.id.take_picture_indicators));
        setVideoCapturingIndicatorsView(findViewById(R.id.video_capturing_indicators));
        setView(findViewById(R.id.view));
        setZoomableViewContainer(zoomableViewContainer);
    }

    protected abstract Integer getDefaultLocalShapeColor();

    protected abstract Integer getDefaultRemoteShapeColor();

    /**
     * Needs both the wrapper and the preview. A renderer is kept below other surfaces, and the
     * view is detached from its previous parent (possibly the floating slot) before it is added to
     * the docked wrapper.
     */
    protected void installDockedPreview() {
        final PercentFrameLayout dockedPreviewWrapper = getDockedPreviewWrapper();
        if (dockedPreviewWrapper == null) return;

        final View dockedPreview = getDockedPreview();
        if (dockedPreview == null) return;

        if (dockedPreview instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) dockedPreview).setZOrderOnTop(false);
        }
        updateDockedPreviewScalingType();
        Views.removeViewFromParent(dockedPreview);
        dockedPreviewWrapper.addView(dockedPreview);
        updateDockedPreviewVisibility();
    }

    /**
     * The floating view is stretched to fill its slot and, if it is a renderer, drawn above other
     * surfaces. A null preview is still passed to the HUD, which clears its stream slot.
     */
    protected void installFloatingPreview() {
        View floatingPreview;

        floatingPreview = getFloatingPreview();
        if (floatingPreview != null) {
            ViewGroup.LayoutParams lp = floatingPreview.getLayoutParams();
            if (lp == null) {
                floatingPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                floatingPreview.requestLayout();
            }
            if (floatingPreview instanceof SurfaceViewRenderer) {
                ((SurfaceViewRenderer)floatingPreview).setZOrderOnTop(true);
            }
        }

        final AssistanceHUDFragment hudFragment = getHUDFragment();
        if (hudFragment != null) {
            hudFragment.setStreamPreview(floatingPreview);
        }

        if (floatingPreview != null) {
            floatingPreview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isInterfaceOrientationUpdateDelayed() {
        return true;
    }

    /**
     * Order matters: views must exist and the remote renderer must be created before the previews
     * can be placed, and only then are the stored hidden flags applied to the real views.
     */
    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();

        findViews();
        preparePreviews();
        updatePreviewsLocation();
        updateRemotePreviewScalingType();
        updateBarcodeScannerFragmentContainerVisibility();
        updateBoardViewVisibility();
        updateDockedPreviewVisibility();
        updateTakePictureIndicatorsViewVisibility();
        updateVideoCapturingIndicatorsViewVisibility();
        updateLocalPreviewVisibility();
        updateZoomableViewVisibility();
    }

    /**
     * Creates the EGL base once. The remote renderer is initialized with its context, and its
     * events relocate the previews on the first frame and record the frame ratio on resolution
     * changes, for example 1920x1080 gives 1.7778.
     */
    protected void prepareEGLBase() {
        if (getEGLBase() != null) return;

        Logger.logDebug(getLogTag(), "Preparing the EGL base.");
        final EglBase eglBase = EglBase.create();
        setEGLBase(eglBase);

        final EglBase.Context sharedEGLContext = eglBase.getEglBaseContext();
        if (sharedEGLContext == null) return;

        final SurfaceViewRenderer remotePreview = getRemotePreview();
        if (remotePreview != null) {
            final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
            remotePreview.init(sharedEGLContext, new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    unwrapObjectAndExecuteBlock(weakThis, impl -> impl.runOnUiThread(impl::updatePreviewsLocation));
                }

                @Override
                public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
                    unwrapObjectAndExecuteBlock(weakThis, impl -> impl.setRemotePreviewFrameRatio((float) videoWidth / (float) videoHeight));
                }
            });
        }
    }

    /**
     * A new full-size remote renderer is created for each content view; it is initialized later in
     * prepareEGLBase.
     */
    protected void preparePreviews() {
        SurfaceViewRenderer remotePreview;

        remotePreview = new SurfaceViewRenderer(this);
        remotePreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setRemotePreview(remotePreview);
    }

    protected abstract float getVideoDAR();

    protected abstract float getVideoSAR();

    protected void resetZoomableViewOffsetAndScaleFactor() {
        final ZoomableLayout zoomableViewContainer = getZoomableViewContainer();
        if (zoomableViewContainer != null) {
            zoomableViewContainer.resetOffset();
            zoomableViewContainer.resetScaleFactor();
        }
    }

    protected boolean shouldSavePhotoSharingImageBeforeDismissingPreview() {
        return false;
    }

    protected abstract boolean shouldDisplayLocalPreviewInDockedContainer();

    protected abstract void startAR();

    protected abstract void startBarcodeScanner();

    protected abstract void stopAR();

    protected abstract void stopBarcodeScanner();

    protected abstract void switchCamera();

    protected abstract void takePicture(final int maxSize, final Completion<String> completion);

    protected abstract boolean toggleTorch(final boolean active);

    protected abstract void updateCaptureZoomFactor();

    protected abstract void uploadImage(final Utilities.Getter<byte[]> dataProvider, final Date date, final Location location, final int numberOfAttempts, final Completion<String> completion);

    /**
     * The byte-array and bitmap overloads both end in the full abstract upload with the current
     * date, the last cached location and one attempt.
     */
    protected void uploadImage(final byte[] data, final Completion<String> completion) {
        uploadImage(() -> data, completion);
    }

    protected void uploadImage(final Bitmap image, final Completion<String> completion) {
        uploadImage(() -> Images.newJPEGRepresentationOfImage(image, HTTPFrontEndController.JPEG_COMPRESSION_QUALITY_PERCENTAGE), completion);
    }

    protected void uploadImage(final Utilities.Getter<byte[]> dataProvider, final Completion<String> completion) {
        uploadImage(dataProvider, new Date(), lastLocation, 1, completion);
    }

    protected void updateBarcodeScannerFragmentContainerVisibility() {
        final ViewGroup barcodeScannerFragmentContainer = getBarcodeScannerFragmentContainer();
        if (barcodeScannerFragmentContainer != null) {
            barcodeScannerFragmentContainer.setVisibility(
                    isBarcodeScannerFragmentContainerHidden()? View.GONE: View.VISIBLE
            );
        }
    }

    /**
     * Aligns the board's drawable area with what the user sees: the zoomed photo during photo
     * sharing, or the docked video otherwise. The result is expressed as size, padding,
     * translation and clip bounds.
     */
    protected void updateBoardViewPaddings() {
        BoardView boardView;
        int width;
        int height;
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;

        boardView = getBoardView();
        float videoSAR;
        if (boardView == null) return;
        // The saving flag makes this fit-to-photo branch run during
        // saveAndDismissPhotoSharingPreview, after the feature itself has already been switched
        // off.
        boolean shouldFit = isPhotoSharingFeatureActive() || isSavingPhotoSharingPreview();
        if (shouldFit) {
            final ZoomableLayout zoomableViewContainer = getZoomableViewContainer();
            if (zoomableViewContainer == null) return;

            final Geometry.Rect contentRect = zoomableViewContainer.getContentRect();
            final Geometry.Point contentOrigin = contentRect.getOrigin();
            final Geometry.Size contentSize = contentRect.getSize();

            final float contentX = contentOrigin.getX();
            final float contentY = contentOrigin.getY();
            width = Math.round(contentSize.getWidth());
            height = Math.round(contentSize.getHeight());
            // Paddings are the gaps between the container edges and the photo's content rectangle;
            // a zoomed photo can make them negative.
            paddingBottom = Math.round(zoomableViewContainer.getBottom() - (contentSize.getHeight() + contentY));
            paddingLeft = Math.round(contentX);
            paddingRight = Math.round(zoomableViewContainer.getRight() - (contentX + contentSize.getWidth()));
            paddingTop = Math.round(contentY);
        } else {
            View dockedPreviewContainer;
            View dockedPreview;

            dockedPreviewContainer = getDockedPreviewContainer();
            dockedPreview = getDockedPreview();
            if ((dockedPreviewContainer == null) || (dockedPreview == null)) return;

            width = dockedPreview.getWidth();
            height = dockedPreview.getHeight();
            paddingBottom = dockedPreviewContainer.getBottom() - dockedPreview.getBottom();
            paddingLeft = dockedPreview.getLeft();
            paddingRight = dockedPreviewContainer.getRight() - dockedPreview.getRight();
            paddingTop = dockedPreview.getTop();

            // Only with no feature, or with AR v2 on both sides, does the board extend to the full
            // video frame that an aspect-fill preview crops. A zero-sized preview skips this step.
            final Feature activeFeature = getActiveFeature();
            boolean shouldFixBounds = (activeFeature == Feature.NONE) || ((activeFeature == Feature.AUGMENTED_REALITY) && isARv2Supported());
            shouldFixBounds = shouldFixBounds && ((width != 0) && (height != 0));
            if (shouldFixBounds) {
                videoSAR = getVideoSAR();
                if (Float.isNaN(videoSAR)) {
                    // The "CloneTootor" flavor streams a 16:9 frame even before the video canvas is ready.
                    if ("CloneTootor".equals("ActyMoverio")) {
                        videoSAR = 16f / 9;
                    } else {
                        // The video aspect is not known yet, so the step is retried after a delay
                        // of 500, but only while the activity is started.
                        if (isActivityStarted()) {
                            Logger.logWarning(getLogTag(), "Failed to update board view paddings: frame ratio is 'NaN'; retrying after some time.");
                            runOnUiThread(this::updateBoardViewPaddings, 500);
                        }
                        return;
                    }
                }
                // Example: a 1000x500 view (ratio 2.0) with 16:9 video. newHeight =
                // round(1000/1.7778) = 563, the difference is 63, and round(31.5) = 32, so
                // paddingTop drops by 32 and paddingBottom by 31.
                final float viewSAR = (float) width / (float) height;
                int sizeDiff;
                final int comparisonResult = Float.compare(viewSAR, videoSAR);

                if (comparisonResult > 0) {
                    int newHeight = Math.round(width / videoSAR);
                    Logger.logDebug(getLogTag(), String.format(Locale.US, "Adjusting board view height due to vertical overflow. [visibleHeight = '%s'; realHeight = '%s']", height, newHeight));
                    sizeDiff = newHeight - height;
                    final int topDiff = Math.round(sizeDiff / 2f);
                    paddingTop -= topDiff;
                    paddingBottom -= sizeDiff - topDiff;
                    height = newHeight;
                } else if (comparisonResult < 0) {
                    int newWidth = Math.round(height * videoSAR);
                    Logger.logDebug(getLogTag(), String.format(Locale.US, "Adjusting board view width due to horizontal overflow. [visibleWidth = '%s'; realWidth = '%s']", width, newWidth));
                    sizeDiff = newWidth - width;
                    final int leftDiff = Math.round(sizeDiff / 2f);
                    paddingLeft -= leftDiff;
                    paddingRight -= sizeDiff - leftDiff;
                    width = newWidth;
                }
            }
        }
        ViewGroup.LayoutParams layoutParams;

        // Negative leading paddings become translations of the board view.
        float offsetX = 0;
        float offsetY = 0;
        int w, h;
        // Continuing the width example: paddingLeft -195 becomes offsetX -195, and paddingRight
        // becomes -194 + -195 = -389. The later check then sets an explicit width of 889.
        if (paddingLeft < 0) {
            offsetX = paddingLeft;
            paddingRight += paddingLeft;
            paddingLeft = 0;
        }
        if (paddingTop < 0) {
            offsetY = paddingTop;
            paddingBottom += paddingTop;
            paddingTop = 0;
        }
        // Overflow on the trailing side cannot be expressed with MATCH_PARENT, so the board takes
        // the computed content size and its trailing padding drops to 0.
        if (paddingRight < 0) {
            w = width;
            paddingRight = 0;
        } else {
            w = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (paddingBottom < 0) {
            h = height;
            paddingBottom = 0;
        } else {
            h = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        layoutParams = boardView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(w, h);
        } else {
            // Unchanged layout params are not set again, avoiding an extra layout pass that could
            // call back into this method through onLayout.
            if ((layoutParams.width == w) && (layoutParams.height == h)) {
                layoutParams = null;
            } else {
                layoutParams.width = w;
                layoutParams.height = h;
            }
        }
        if (layoutParams != null) {
            boardView.setLayoutParams(layoutParams);
        }
        boardView.setTranslationX(offsetX);
        boardView.setTranslationY(offsetY);
        boardView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        // Clips to the content rectangle, so drawings past the photo or video edges are not shown.
        final Rect clipBounds = new Rect(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);
        boardView.setClipBounds(clipBounds);
    }

    /**
     * During photo sharing the board stays visible even when its hidden flag is set, because
     * annotations on the photo need it.
     */
    protected void updateBoardViewVisibility() {
        final BoardView boardView = getBoardView();
        if (boardView != null) {
            final boolean shouldHide = isBoardViewHidden() && (getActiveFeature() != Feature.PHOTO_SHARING);

            boardView.setVisibility(shouldHide? View.GONE: View.VISIBLE);
        }
    }

    /**
     * Fits the docked content inside the wrapper by percentages: the frozen video ratio for
     * freeze, the remote frame ratio for screen sharing, or full size otherwise.
     */
    protected void updateDockedPreviewScalingType() {
        final PercentFrameLayout dockedPreviewWrapper = getDockedPreviewWrapper();
        if (dockedPreviewWrapper == null) return;

        final Float ratio;
        if (isFreezeFeatureActive()) {
            ratio = getVideoSAR();
        } else if (isScreenSharingFeatureActive()) {
            ratio = getRemotePreviewFrameRatio();
        } else {
            ratio = null;
        }

        if (ratio == null) {
            dockedPreviewWrapper.setPosition(0, 0, 100, 100);
        } else {
            // Example: ratio 16/9 in a 1000x1000 wrapper gives propRatio 1.778, height 100/1.778 =
            // 56.25, width 100. The integer casts then give setPosition(0, 50 - 56/2 = 22, 100,
            // 56).
            final float propRatio = ratio / ((float) dockedPreviewWrapper.getWidth() / (float) dockedPreviewWrapper.getHeight());
            final float height = (propRatio < 1)? 100.0f: (100.0f / propRatio);
            final float width = (propRatio < 1)? (100.0f * propRatio): 100.0f;

            dockedPreviewWrapper.setPosition(50 - ((int) width / 2), 50 - ((int) height / 2), (int) width, (int) height);
        }
        dockedPreviewWrapper.requestLayout();
    }

    /**
     * Hidden when explicitly requested. In seethrough mode it also hides after the countdown, but
     * only with no active feature and no live pointer showing.
     */
    protected void updateDockedPreviewVisibility() {
        boolean shouldHideDockedPreview;
        if (isDockedPreviewHidden()) {
            shouldHideDockedPreview = true;
        } else {
            if (isSeethroughModeActive()) {
                if (isDockedPreviewHiddenBySeethroughMode() && (getActiveFeature() == Feature.NONE)) {
                    final BoardView boardView = getBoardView();

                    shouldHideDockedPreview = (boardView == null) || !boardView.isLivePointerActive();
                } else {
                    shouldHideDockedPreview = false;
                }
            } else {
                shouldHideDockedPreview = false;
            }
        }
        final int dockedPreviewVisibility = shouldHideDockedPreview? View.GONE: View.VISIBLE;

        final PercentFrameLayout dockedPreviewWrapper = getDockedPreviewWrapper();
        if (dockedPreviewWrapper != null) {
            dockedPreviewWrapper.setVisibility(dockedPreviewVisibility);
        }
        View dockedPreview = getDockedPreview();

        if (dockedPreview != null) {
            dockedPreview.setVisibility(dockedPreviewVisibility);
        }
    }

    /**
     * By default the local camera is docked and the remote video floats; subclasses that return
     * false swap the two slots.
     */
    protected void updatePreviewsLocation() {
        View dockedPreview;
        View floatingPreview;

        dockedPreview = getLocalPreview();
        floatingPreview = getRemotePreview();
        if (!shouldDisplayLocalPreviewInDockedContainer()) {
            View tempPreview;

            tempPreview = dockedPreview;
            dockedPreview = floatingPreview;
            floatingPreview = tempPreview;
        }
        setDockedPreview(dockedPreview);
        setFloatingPreview(floatingPreview);
    }

    /**
     * Screen sharing shows the whole remote screen (fit); otherwise the remote video fills and
     * crops.
     */
    private void updateRemotePreviewScalingType() {
        ifLet(getRemotePreview(), surfaceViewRenderer -> {
            surfaceViewRenderer.setScalingType(
                    isScreenSharingFeatureActive() ? ScalingType.SCALE_ASPECT_FIT : ScalingType.SCALE_ASPECT_FILL
            );
        });
    }

    protected void updateTakePictureIndicatorsViewVisibility() {
        final View takePictureIndicatorsView = getTakePictureIndicatorsView();
        if (takePictureIndicatorsView != null) {
            takePictureIndicatorsView.setVisibility(
                    isTakePictureIndicatorsViewHidden() ? View.GONE : View.VISIBLE
            );
        }
    }

    protected void updateLocalPreviewVisibility() {
        final View localPreview = getLocalPreview();

        if (localPreview != null) {
            localPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void updateReconnectingSocketsToastVisibility() {
        final AssistanceHUDFragment hudFragment = getHUDFragment();
        if (hudFragment != null) {
            hudFragment.setReconnectingSocketsAlertVisible(isReconnectingSignalingSocket() || isReconnectingWebRTCSocket());
        }
    }

    /**
     * Shown only when video capture is flagged and no picture indicators are on screen, so the two
     * indicator sets never appear together.
     */
    protected void updateVideoCapturingIndicatorsViewVisibility() {
        final View videoCapturingIndicatorsView = getVideoCapturingIndicatorsView();
        if (videoCapturingIndicatorsView != null) {
            final boolean shouldDisplay = !isVideoCapturingIndicatorsViewHidden() && isTakePictureIndicatorsViewHidden();

            videoCapturingIndicatorsView.setVisibility(
                    shouldDisplay? View.VISIBLE: View.GONE
            );
        }
    }

    protected void updateZoomableViewVisibility() {
        final ZoomableLayout zoomableViewContainer = getZoomableViewContainer();
        if (zoomableViewContainer != null) {
            zoomableViewContainer.setVisibility(
                    isZoomableViewHidden()? View.GONE: View.VISIBLE
            );
        }
    }

    /**
     * A gallery result ends the wake lock that selectPhotoFromGalleryForPhotoSharing acquired,
     * then imports the picked photo.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PHOTO_GALLERY_REQUEST_CODE:
                disableWakeLock();
                importPhotoFromGalleryForPhotoSharing(resultCode, data);

                break;
            default:

                break;
        }
    }

    /**
     * InputManager is notified before super.onCreate. Listeners are registered before the extras
     * are checked, and bad extras cancel the activity. Capabilities are prepared after the extras
     * because they depend on the configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        InputManager.onActivityCreate(this);
        super.onCreate(savedInstanceState);

        registerLifetimeListeners();
        if (!readIntentExtras()) {
            cancelActivity();

            return;
        }
        updateRequestedInterfaceOrientation();
        setActionBarHidden(true);
        setDrawerLocked(true);
        setStatusBarHidden(true);
        setSystemNavigationBarHidden(true);
        setWindowKeepScreenOnModeActive(true);
        setWindowShowWhenLockedModeActive(true);

        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        // When the camera count changes, only the switch-camera capability is recomputed, which
        // notifies the peer through the capability observer.
        InputManager.setCameraCountListener(cameras -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            activity.capabilities.updateLocalCapability(AssistanceCapabilities.Capability.SWITCH_CAMERA_COMMAND_SUPPORTED, activity.isLocalSwitchCameraCommandSupported());
        }));
        prepareCapabilities();
        updateSeethroughModeState();

        final List<String> permissions = Arrays.asList(
                Manifest.permission.CAMERA,
                Manifest.permission.INTERNET,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.RECORD_AUDIO
        );

        // All four permissions must be granted. The loop stops at the first missing one, treating
        // an absent result as refused, and calls onPermissionsDenied; otherwise the audio router
        // and location manager are set up.
        Permissions.requestPermissionsIfNotGrantedYet(this, null, permissions, result -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.runOnUiThread(() -> {
            for (final String permission : permissions) {
                final Boolean granted = result.get(permission);

                if (!replaceIfNull(granted, false)) {
                    Logger.logWarning(activity.getLogTag(), String.format(Locale.US, "%s: permission not granted.", permission));
                    activity.onPermissionsDenied();

                    return;
                }
            }

            activity.onPermissionsGranted();
        })));
    }

    /**
     * While screen recording is active, refused permissions do not close the call.
     */
    public void onPermissionsDenied() {
        if (isScreenRecordActive()) {
            return;
        }
        cancelActivity();
    }

    public void onPermissionsGranted() {
        setUpAudioRouter();
        prepareLocationManager();
    }

    /**
     * Teardown order: release the wake lock, detach the zoom observer, stop the elapsed timer,
     * release EGL, drop the lifetime observers and stop the audio router, all before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        disableWakeLock();

        final ZoomableLayout zoomableViewContainer = getZoomableViewContainer();
        if (zoomableViewContainer != null) {
            zoomableViewContainer.removeObserver(this);
        }
        setElapsedTimeTimer(null);

        destroyEGLBase();

        unregisterLifetimeListeners();

        tearDownAudioRouter();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        InputManager.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputManager.onActivityResume(this);

        closeTranslatingDialog();
    }

    protected void onLocalPreviewFrameRatioChanged(final float value, final float oldValue) {

    }

    /**
     * Only screen sharing sizes the docked wrapper from the remote ratio, so other modes ignore
     * ratio changes.
     */
    protected void onRemotePreviewFrameRatioChanged(final float value, final float oldValue) {
        if (isScreenSharingFeatureActive()) {
            runOnUiThread(this::updateDockedPreviewScalingType);
        }
    }

    /**
     * The first start connects exactly once. Later starts only refresh the docked preview and
     * resume the seethrough countdown.
     */
    @Override
    protected void onStart() {
        super.onStart();

        InputManager.onActivityStart(this);

        if (shouldConnectRTCClientOnStart()) {
            setShouldConnectRTCClientOnStart(false);

            connectRTCClient();
        }

        updateDockedPreviewVisibility();
        if (isSeethroughModeActive()) {
            startSeethroughMode();
        }
    }

    /**
     * Leaving the foreground switches off AR or freeze and tells the peer. For freeze, the
     * expected result (off) is recorded before the request is sent, so the peer's answer can be
     * matched to it.
     */
    @Override
    protected void onStop() {
        if (isSeethroughModeActive()) {
            stopSeethroughMode();
        }

        final AssistanceProtocolHandler protocolHandler = getProtocolHandler();
        final Feature activeFeature = getActiveFeature();
        if (activeFeature == Feature.AUGMENTED_REALITY) {
            if (toggleFeature(activeFeature, false)) {
                protocolHandler.sendToggleAugmentedRealityRequest(false);
            }
        } else if (activeFeature == Feature.FREEZE) {
            if (toggleFeature(activeFeature, false)) {
                setExpectedFreezeResult(false);
                setWaitingFreezeResult(true);
                protocolHandler.sendToggleFreezeRequest(false);
            }
        }

        InputManager.onActivityStop(this);

        super.onStop();
    }

    /**
     * With the glasses audio support active, key presses go to its router first; a consumed key is
     * not passed on.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if(Iristick.isSupportActive()) {
            if (IristickAudioRouter.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if(Iristick.isSupportActive()) {
            if (IristickAudioRouter.onKeyUp(keyCode, event)) {
                return true;
            }
        }
      return super.onKeyUp(keyCode, event);
    }

    /**
     * Removes the photo view from the zoomable layout and forgets it; the completion runs even if
     * there was no preview.
     */
    protected void dismissPhotoSharingPreview(final Block completion) {
        final ImageView photoSharingPreview = getPhotoSharingPreview();
        if (photoSharingPreview != null) {
            Views.removeViewFromParent(photoSharingPreview);
            setPhotoSharingPreview(null);
        }
        if (completion != null) {
            completion.execute();
        }
    }

    protected void presentPhotoSharingPreview(final Bitmap photo) {
        presentPhotoSharingPreview(photo, false);
    }

    /**
     * The image view is created and installed in the zoomable layout only once; later calls just
     * swap the bitmap. wasAlertDismissed also forces the zoomable layout visible.
     */
    protected void presentPhotoSharingPreview(final Bitmap photo, final boolean wasAlertDismissed) {
        ImageView previewImageView;
        ZoomableLayout zoomableView;

        previewImageView = getPhotoSharingPreview();
        if (previewImageView == null) {
            previewImageView = new ImageView(this);
            previewImageView.setAdjustViewBounds(true);
            previewImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            previewImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            setPhotoSharingPreview(previewImageView);

            zoomableView = getZoomableViewContainer();
            if (zoomableView != null) {
                if (wasAlertDismissed) {
                    zoomableView.setVisibility(View.VISIBLE);
                }
                zoomableView.setZoomedView(previewImageView);
            }
        }
        previewImageView.setImageBitmap(photo);
    }

    /**
     * Resets the zoom and re-lays the board while the saving flag is set, so the board paddings
     * describe the unzoomed photo. The board's drawings are then composited onto the full-size
     * photo, saved to the gallery and uploaded. Missing views, photo or drawings fall back to a
     * plain dismiss.
     */
    protected void saveAndDismissPhotoSharingPreview(final Block completion) {
        final BoardView boardView = getBoardView();
        final ImageView photoSharingPreview = getPhotoSharingPreview();
        final ZoomableLayout zoomableView = getZoomableViewContainer();
        if ((boardView == null) || (photoSharingPreview == null) || (zoomableView == null)) {
            Logger.logError(getLogTag(), "Failed to save photo sharing preview: missing layout components.");
            dismissPhotoSharingPreview(completion);

            return;
        }

        setSavingPhotoSharingPreview(true);
        zoomableView.resetOffset();
        zoomableView.resetScaleFactor();
        updateBoardViewPaddings();
        setSavingPhotoSharingPreview(false);

        final Drawable photoSharingPreviewDrawable = photoSharingPreview.getDrawable();
        final Bitmap photo;

        if (photoSharingPreviewDrawable instanceof BitmapDrawable) {
            photo = ((BitmapDrawable) photoSharingPreviewDrawable).getBitmap();
        } else {
            photo = null;
        }
        if (photo == null) {
            Logger.logError(getLogTag(), "Failed to save photo sharing preview: missing photo.");
            dismissPhotoSharingPreview(completion);

            return;
        }

        // Posted to the UI thread with a delay argument of 1, so the re-layout above is applied
        // before the drawing cache is captured.
        runOnUiThread(() -> {
            boardView.setDrawingCacheEnabled(true);
            boardView.buildDrawingCache();

            final Bitmap drawingCache = boardView.getDrawingCache();
            if (drawingCache == null) {
                Logger.logError(getLogTag(), "Failed to save photo sharing preview: missing drawings.");
                boardView.setDrawingCacheEnabled(false);
                dismissPhotoSharingPreview(completion);

                return;
            }

            final int width = photo.getWidth();
            final int height = photo.getHeight();
            final Rect rectangularSource = new Rect();
            // The source rectangle is the board's cache minus its paddings, which is exactly the
            // photo area. It is scaled onto the full photo; for example, an 800x600 board area
            // over a 2000x1500 photo is scaled 2.5x.
            rectangularSource.bottom = drawingCache.getHeight() - boardView.getPaddingBottom();
            rectangularSource.left = boardView.getPaddingLeft();
            rectangularSource.right = drawingCache.getWidth() - boardView.getPaddingRight();
            rectangularSource.top = boardView.getPaddingTop();
            final Rect rectangularDestination = new Rect(0, 0, width, height);
            final Bitmap bitmap = Bitmap.createBitmap(width, height, photo.getConfig());
            final Canvas bitmapCanvas = new Canvas(bitmap);

            bitmapCanvas.drawBitmap(photo, null, rectangularDestination, null);
            bitmapCanvas.drawBitmap(drawingCache, rectangularSource, rectangularDestination, null);

            boardView.setDrawingCacheEnabled(false);
            dismissPhotoSharingPreview(completion);
            // The original photo bitmap is recycled after compositing; only the composite is saved
            // and uploaded, and the toast appears only if the gallery insert returns a URI.
            photo.recycle();
            final String name = getString(R.string.app_name).concat(Utils.getCurrentTimestamp());
            if (MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, name, name) != null) {
                Toast.makeText(this, R.string.client_assistance_shared_photo_saved, Toast.LENGTH_LONG).show();
            }

            final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
            // A successful upload with an ID is reported to the peer as a picture response;
            // otherwise the failure is only logged.
            uploadImage(bitmap, new Completion<String>((uploadSuccessful, imageID, uploadError) -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
                if (uploadSuccessful && (imageID != null)) {
                    activity.getProtocolHandler().sendPictureResponse(imageID);
                } else {
                    Logger.logError(activity.getLogTag(), "Failed to upload edited shared photo.", uploadError);
                }
            })));
        }, 1);
    }

    /**
     * Starting and stopping both show the docked preview again. Only starting arms the countdown
     * that hides it later.
     */
    private void startSeethroughMode() {
        setDockedPreviewHiddenBySeethroughMode(false);
        resetSeethroughTimer();
    }

    /**
     * Seethrough mode requires the global smartglasses switch. On that one glasses model, camera
     * index 0 also disables it, and otherwise it follows ICE connectivity.
     */
    private boolean shouldActivateSeethroughMode() {
        if (!Smartglasses.IS_SEETHROUGH_MODE_ENABLED) {
            return false;
        } else if ((Smartglasses.CURRENT_DEVICE == Smartglasses.EPSON_BOIC400) && (InputManager.getActiveOrPendingCamera() == 0)) {
            return false;
        } else {
            return isICEConnected();
        }
    }

    private void stopSeethroughMode() {
        setDockedPreviewHiddenBySeethroughMode(false);
        invalidateSeethroughTimer();
    }

    private void updateSeethroughModeState() {
        setSeethroughModeActive(shouldActivateSeethroughMode());
    }

    private void invalidateSeethroughTimer() {
        if (seethroughModeTimer == null) return;

        seethroughModeTimer.cancel();
        seethroughModeTimer = null;
    }

    /**
     * Any pending countdown is cancelled first. After 7000 ms a snackbar announces the mode and
     * the docked preview is hidden; the callback holds the activity weakly and clears the timer
     * field.
     */
    private void resetSeethroughTimer() {
        invalidateSeethroughTimer();

        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        seethroughModeTimer = Timers.newCountDownTimer(TimeUnit.SECONDS.toMillis(SEETHROUGH_ACTIVATION_TIME_INTERVAL), timer -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            final View view = activity.getView();
            if (view != null) {
                Snackbar.make(view, R.string.assistance_seethrough_mode_activated, Snackbar.LENGTH_LONG).show();
            }

            activity.seethroughModeTimer = null;
            activity.setDockedPreviewHiddenBySeethroughMode(true);
        }));
        seethroughModeTimer.start();
    }

    /**
     * Returns null for null or empty input and for malformed JSON; malformed input is logged
     * together with the raw string.
     */
    protected JSONObject jsonObjectFromString(final String value) {
        JSONObject jsonObject;

        if (isNullOrEmptyString(value)) {
            jsonObject = null;
        } else {
            try {
                jsonObject = new JSONObject(value);
            } catch (final JSONException e) {
                jsonObject = null;
                Logger.logError(getLogTag(), String.format(Locale.US, "Failed to convert string to JSON object. [string = '%s']", value), e);
            }
        }

        return jsonObject;
    }

    protected abstract void reportError(String message);

    /**
     * Builds {"type":"command","subtype":..., key:value}, where the key is "action" in operator
     * mode and "value" otherwise. onDataChannelPacket reads both keys with the matching priority.
     */
    private JSONObject prepareProtocolCommandMessage(final String subType, final Object value) {
        JSONObject jsonObject;

        jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("type", "command");
            jsonObject.put("subtype", subType);
            jsonObject.put(isOperatorModeEnabled() ? "action" : "value", value);
        } catch (final JSONException e) {
            jsonObject = null;
            Logger.logError(getLogTag(), "Failed to prepare protocol command message.", e);
        }

        return jsonObject;
    }

    protected abstract void sendChatMessage(final String message);

    protected abstract void sendChatMessage(final OldChatMessage chatMessage);

    public void sendProtocolCommand(final String subType, final Object value) {
        sendProtocolCommand(subType, value, false);
    }

    public void sendProtocolCommand(final String subType, final Object value, final boolean shouldTryUsingDataChannel) {
        sendProtocolCommand(subType, value, shouldTryUsingDataChannel, 0);
    }

    /**
     * Sends through the data channel when asked and a client exists; otherwise through the
     * signaling socket to the other peer. A data-channel failure falls back to signaling,
     * throttled per subtype when the interval is positive.
     */
    public void sendProtocolCommand(final String subType, final Object value, final boolean shouldTryUsingDataChannel, final long fallbackSignalingIntervalInMilliseconds) {
        final JSONObject message = prepareProtocolCommandMessage(subType, value);
        if (message == null) return;

        final Block sendUsingSignalingSocket = () -> {
            final AppRTCClient rtcClient = getRTCClient();

            if (rtcClient != null) {
                sendProtocolMessage(new AssistanceOutgoingProtocolMessage(rtcClient.getOtherPeerName(), message), null);
            }
        };

        if (shouldTryUsingDataChannel) {
            final PeerConnectionClient rtcPeerConnectionClient = getRTCPeerConnectionClient();

            if (rtcPeerConnectionClient != null) {
                final Map<String, Long> lastSentTimes = (fallbackSignalingIntervalInMilliseconds > 0) ? getTryUsingDataChannelLastSentTimes() : null;
                final String logTag = getLogTag();

                rtcPeerConnectionClient.sendDataChannelPacket(
                    message,
                    new Blocks.SimpleCompletion(error -> {
                        Logger.logWarning(logTag, "Failed to send packet through data channel... falling back to signaling socket.", error);

                        check: {
                            if (lastSentTimes != null) {
                                synchronized (lastSentTimes) {
                                    final long currentTime = System.currentTimeMillis();
                                    final Long lastSentTime = replaceIfNull(lastSentTimes.get(subType), 0L);

                                    // Example with a 1000 ms interval: last fallback at 10000,
                                    // failure at 10500 gives 11000 < 10500 false, so the fallback
                                    // is skipped; failure at 11200 sends and records 11200. A
                                    // subtype with no record starts at 0, so its first fallback
                                    // always goes out.
                                    if ((lastSentTime + fallbackSignalingIntervalInMilliseconds) < currentTime) {
                                        lastSentTimes.put(subType, currentTime);

                                        break check;
                                    }
                                }

                                Logger.logWarning(logTag, "Aborted falling back to signaling socket: not enough time has passed since the last packet has been sent.");

                                return;
                            }
                        }

                        sendUsingSignalingSocket.execute();
                    })
                );

                return;
            }
        }

        sendUsingSignalingSocket.execute();
    }

    protected void sendProtocolMessage(final AssistanceOutgoingProtocolMessage message, final Block completion) {
        getCoreManager().getNetworkInterface().sendAssistanceProtocolMessage(message, completion);
    }

    /**
     * The completion runs after both success and failure and is called without a null check, so
     * callers must pass one.
     */
    protected void stopAssistance(final boolean isForced, final Block completion) {
        final String logTag = getLogTag();
        getCoreManager().getNetworkInterface().stopAssistance(isForced, new Blocks.SimpleCompletion(() -> {
            Logger.logInfo(logTag, "Assistance stopped.");
            completion.execute();
        }, error -> {
            Logger.logWarning(logTag, "Assistance stopped with errors.", error);
            completion.execute();
        }));
    }

    /**
     * Refreshes the local UI and then announces the new local map to the peer.
     */
    @Override
    public void onLocalCapabilitiesChanged(final AssistanceCapabilities capabilities) {
        final String logDetails = String.format(Locale.US, "capabilities = '%s'", stringFromCapabilities(capabilities.getLocalCapabilities()));

        Logger.logDebug(getLogTag(), String.format(Locale.US, "Local capabilities changed. [%s]", logDetails));

        synchronizeCapabilities();

        getProtocolHandler().sendCapabilitiesChanged(capabilities.getLocalCapabilities());
    }

    @Override
    public void onRemoteCapabilitiesChanged(final AssistanceCapabilities capabilities) {
        final String logDetails = String.format(Locale.US, "capabilities = '%s'", stringFromCapabilities(capabilities.getRemoteCapabilities()));

        Logger.logDebug(getLogTag(), String.format(Locale.US, "Remote capabilities changed. [%s]", logDetails));

        synchronizeCapabilities();
    }

    /**
     * The state is read on the calling thread and applied to the HUD on the UI thread.
     */
    protected void synchronizeBandwidthState() {
        final int localBandwidth = getLocalBandwidthState().getValue();

        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setBandwidth(localBandwidth);
            }
        });
    }

    /**
     * Reads the microphone flag once, then applies it both to the HUD button and to the peer
     * connection's audio track.
     */
    protected void synchronizeMicrophoneState() {
        final boolean isMicrophoneActive = isMicrophoneActive();

        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setMicrophoneActive(isMicrophoneActive);
            }
        });

        final PeerConnectionClient rtcPeerConnectionClient = getRTCPeerConnectionClient();
        if (rtcPeerConnectionClient != null) {
            rtcPeerConnectionClient.setAudioEnabled(isMicrophoneActive);
        }
    }

    /**
     * Also toggles the on-screen picture indicators, which in turn hide the video-capturing
     * indicators while a picture is being taken.
     */
    protected void synchronizeTakingPictureState() {
        final boolean isTakingPicture = isTakingPicture();

        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setTakingPicture(isTakingPicture);
            }

            setTakePictureIndicatorsViewHidden(!isTakingPicture);
        });
    }

    protected void synchronizeTorchState() {
        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setTorchActive(isTorchActive());
            }
        });
    }

    protected void synchronizeScreenRecordState() {
        final boolean isActive = isScreenRecordActive();

        runOnUiThread(() -> {
            final AssistanceHUDFragment hudFragment = getHUDFragment();
            if (hudFragment != null) {
                hudFragment.setScreenRecordActive(isActive);
            }
        });
    }

    /**
     * Pulls the HUD's selected tool into the board; without a HUD the board keeps its tool.
     */
    protected void synchronizeActiveDrawingTool() {
        final AssistanceHUDFragment hudFragment = getHUDFragment();

        if (hudFragment != null) {
            final Tool activeDrawingTool = hudFragment.getActiveDrawingTool();
            synchronizeActiveDrawingTool(activeDrawingTool);
        }
    }

    protected void synchronizeActiveDrawingTool(Tool newTool) {
        final BoardView boardView = getBoardView();
        if (boardView != null) {
            boardView.setActiveTool(newTool);
        }
    }

    /**
     * Registered in onCreate and removed in unregisterLifetimeListeners during onDestroy, so
     * capability, protocol and background callbacks cover exactly the activity's lifetime.
     */
    protected void registerLifetimeListeners() {
        Logger.logDebug(getLogTag(), "Registering lifetime listeners.");

        final AssistanceCapabilities capabilities = this.capabilities;
        capabilities.addObserver(this);

        final AssistanceProtocolHandler protocolHandler = getProtocolHandler();
        protocolHandler.addObserver(this);

        final BackgroundStateMonitor backgroundStateMonitor = BackgroundStateMonitor.getSharedInstance();
        backgroundStateMonitor.addObserver(this);
    }

    protected void unregisterLifetimeListeners() {
        Logger.logDebug(getLogTag(), "Unregistering lifetime listeners.");

        final AssistanceCapabilities capabilities = this.capabilities;
        capabilities.removeObserver(this);

        final AssistanceProtocolHandler protocolHandler = getProtocolHandler();
        protocolHandler.removeObserver(this);

        final BackgroundStateMonitor backgroundStateMonitor = BackgroundStateMonitor.getSharedInstance();
        backgroundStateMonitor.removeObserver(this);
    }

    // CoreManager.Observer implementation.
    @Override
    public void onChatRoomMessageReceived(CM coreManager, final ChatRoomMessage message, final String chatRoomUUID, final boolean isMessageEncrypted) {

    }

    /**
     * Core manager reconnects drive the signaling half of the reconnecting alert.
     */
    @Override
    public void onReconnectingChanged(CM coreManager, final boolean reconnecting) {
        setReconnectingSignalingSocket(reconnecting);
    }

    @Override
    public void onTakingPictureValueChanged(AssistanceHUDFragment fragment, boolean newValue, boolean oldValue) {

    }

    /**
     * The HUD's integer bandwidth value is mapped to a BandwidthState and stored on the UI thread.
     */
    @Override
    public void onBandwidthValueChanged(final AssistanceHUDFragment fragment, final int newValue, final int oldValue) {
        runOnUiThread(() -> setLocalBandwidthState(BandwidthState.getState(newValue)));
    }

    @Override
    public void onMicrophoneActiveValueChanged(AssistanceHUDFragment fragment, boolean newValue, boolean oldValue) {
        runOnUiThread(() -> setMicrophoneActive(newValue));
    }

    @Override
    public void onScreenRecordActiveValueChanged(AssistanceHUDFragment fragment, boolean newValue, boolean oldValue) {

    }

    // AssistanceHUDFragment.Delegate implementation.
    @Override
    public void onSwitchCamera(final AssistanceHUDFragment fragment) {
        switchCamera();
    }

    @Override
    public Feature getActiveFeature(final AssistanceHUDFragment fragment) {
        return getActiveFeature();
    }

    @Override
    public void onActiveDrawingToolValueChanged(AssistanceHUDFragment fragment, Tool newTool, Tool oldTool) {
        runOnUiThread(() -> synchronizeActiveDrawingTool(newTool));
    }

    /**
     * AR and freeze change locally first and send the request only if that succeeded; freeze also
     * records the expected result. Starting photo sharing opens the gallery, and the feature
     * activates only after the upload in uploadPhotoForPhotoSharing.
     */
    @Override
    public void onToggleFeature(final AssistanceHUDFragment fragment, final Feature feature, final boolean active) {
        if (feature == Feature.AUGMENTED_REALITY) {
            if (toggleFeature(feature, active)) {
                getProtocolHandler().sendToggleAugmentedRealityRequest(active);
            }
        } else if (feature == Feature.FREEZE) {
            if (toggleFeature(feature, active)) {
                setExpectedFreezeResult(active);
                setWaitingFreezeResult(true);

                getProtocolHandler().sendToggleFreezeRequest(active);
            }
        } else if (feature == Feature.PHOTO_SHARING) {
            if (active) {
                selectPhotoFromGalleryForPhotoSharing();
            } else {
                toggleFeature(feature, false);
                getProtocolHandler().sendTogglePhotoSharingRequestStop();
            }
        }
    }

    /**
     * Local shapes are cleared on the UI thread and the peer is told to clear all of its shapes.
     */
    @Override
    public void onClearShapes(AssistanceHUDFragment fragment) {
        runOnUiThread(this::clearBoardView);
        getProtocolHandler().sendDrawClear();
    }

    /**
     * Only a shape that was actually undone is cleared on the peer, by its ID.
     */
    @Override
    public void onUndoLastShape(AssistanceHUDFragment fragment) {
        runOnUiThread(() -> {
            final BoardView boardView = getBoardView();

            if (boardView == null) {
                return;
            }

            final String deletedShapeID = boardView.undoLastShape();
            if (deletedShapeID != null) {
                getProtocolHandler().sendDrawClear(deletedShapeID);
            }
        });
    }

    @Override
    public void onSendChatMessage(final AssistanceHUDFragment fragment, final String message) {
        runOnUiThread(() -> sendChatMessage(message));
    }

    /**
     * If the camera refuses, the HUD is resynchronized to the previous torch state, so its button
     * does not show a state the camera is not in.
     */
    @Override
    public void onToggleTorch(final AssistanceHUDFragment fragment, final boolean active) {
        if (toggleTorch(active)) {
            setTorchActive(active);

            getProtocolHandler().sendToggleTorch(active);
        } else {
            synchronizeTorchState();
        }
    }

    @Override
    public void onStopAssistance(AssistanceHUDFragment fragment) {
        disconnect();
    }

    /**
     * Without media privacy a toast explains the refusal. Otherwise the picture is capped at 2000
     * px, and whatever ID the completion gives is sent to the peer.
     */
    @Override
    public void onTakePicture(AssistanceHUDFragment fragment) {
        if (isLocalMediaPrivacyAllowed()) {
            final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
            takePicture(CAPTURE_PICTURE_DEFAULT_MAX_SIZE, new Completion<>((succeeded, photoID, error) -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.getProtocolHandler().sendPictureResponse(photoID))));
        } else {
            Toast.makeText(this, R.string.av_session_alert_picture_text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showTranslatingDialog(AssistanceHUDFragment fragment, String command) {
        showTranslatingDialog(command);
    }

    @Override
    public void showRecognizedDialog(AssistanceHUDFragment fragment, String command, String rawAnswer, OldChatMessageTranslation translation, boolean translated) {
        showRecognizedDialog(command, rawAnswer, translation, translated);
    }

    @Override
    public void closeTranslatingDialog(AssistanceHUDFragment fragment) {
        closeTranslatingDialog();
    }

    @Override
    public void toggleSpeechRecord(AssistanceHUDFragment fragment) {
        onRecognizeClick();
    }

    /**
     * A camera switch can swap which preview is docked, and on one glasses model it changes
     * seethrough eligibility, so both are re-evaluated on success.
     */
    @Override
    public void onCameraChange(int newCamID, final String error) {
        if (error != null) {
            Logger.logError(getLogTag(), String.format(Locale.US, "Failed to switch local preview camera. [error = '%s']", error));
        } else {
            Logger.logInfo(getLogTag(), "Switched local preview camera to " + newCamID);

            runOnUiThread(() -> {
                updatePreviewsLocation();
                updateSeethroughModeState();
            });
        }
    }

    /**
     * The HUD replays the previous audio if it can; otherwise it speaks the text in the language
     * the recognizer detected, if one is known.
     */
    @Override
    public void onReplyButtonTapped(final AssistanceRecognizedDialogFragment fragment, String commandText) {
        AssistanceHUDFragment hudFragment = getHUDFragment();
        if (hudFragment != null) {
            if (hudFragment.replay()) {
                return;
            }

            ifLet(PeerConnectionClient.getSharedInstance().getCountryLanguageFromRecognizer(), countryLanguage -> {
                hudFragment.play(countryLanguage.getISO639LanguageCode(), commandText);
            });
        }
    }

    @Override
    public void onSendChatMessage(AssistanceRecognizedDialogFragment fragment, String message) {
        sendChatMessage(message);
    }

    @Override
    public void onSendSpeaking(AssistanceRecognizedDialogFragment fragment, boolean state) {
        sendSpeaking(state);
    }

    // BackgroundStateMonitor.Observer implementation.
    @Override
    public void onApplicationDidEnterBackground(final BackgroundStateMonitor monitor) {
        getProtocolHandler().sendAppBackgroundStateChanged(true);
    }

    @Override
    public void onApplicationDidEnterForeground(final BackgroundStateMonitor monitor) {
        getProtocolHandler().sendAppBackgroundStateChanged(false);
    }

    @Override
    public boolean isARCoreEnabled() {
        return Persistence.isSettingsARCoreEnabled();
    }

    @Override
    public String evvivoKey() {
        return AppFlavor.get().getEvvivoLicenseKey();
    }

    @Override
    public void rtcStartVideoSource() {
        final PeerConnectionClient rtcPeerConnectionClient = _rtcPeerConnectionClient;
        if (rtcPeerConnectionClient != null) {
            rtcPeerConnectionClient.startVideoSource();
        }
    }

    @Override
    public void rtcStopVideoSource() {
        final PeerConnectionClient rtcPeerConnectionClient = _rtcPeerConnectionClient;
        if (rtcPeerConnectionClient != null) {
            rtcPeerConnectionClient.stopVideoSource();
        }
    }

    @Override
    public void rtcUpdateVideoSize() {
        final PeerConnectionClient rtcPeerConnectionClient = _rtcPeerConnectionClient;
        if (rtcPeerConnectionClient != null) {
            rtcPeerConnectionClient.onInterfaceOrientationChanged();
        }
    }

    @Override
    public VideoCapturerNative rtcVideoCapturer() {
        final PeerConnectionClient rtcPeerConnectionClient = _rtcPeerConnectionClient;
        if (rtcPeerConnectionClient == null) {
            return null;
        }
        return rtcPeerConnectionClient.getVideoCapturer();
    }

    @Override
    public void onSwitchCamera(final AssistanceProtocolHandler handler) {
        switchCamera();
    }

    @Override
    public void onChangeCameraVideoParameters(final AssistanceProtocolHandler handler, final int width, final int height) {

    }

    /**
     * Remote zoom goes through the serial queue, so consecutive commands apply in order; the
     * setter clamps the value to 0..1.
     */
    @Override
    public void onChangeCameraZoom(final AssistanceProtocolHandler handler, final float value) {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        getSerialQueue().addOperation(() -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.setCaptureZoomFactorPercentage(value)));
    }

    @Override
    public void onChangeCameraPitch(final AssistanceProtocolHandler handler, final boolean up) {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        getSerialQueue().addOperation(() -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            // Each command moves the pitch by 0.2 within -1..1. Example: 0.9 + 0.2 = 1.1 is
            // clamped to 1.0; the result goes to InputManager as the camera's vertical offset.
            activity._capturePitchFactor = Math.min(Math.max(-1.0f, activity._capturePitchFactor + (up ? 0.2f : -0.2f)), 1.0f);
            InputManager.setCameraYOffset(activity._capturePitchFactor);
        }));
    }

    @Override
    public void onChangeCameraExposure(final AssistanceProtocolHandler handler, final float value) {

    }

    /**
     * A remote picture request gets a null response when the activity is not marked resumed or
     * media privacy is not allowed.
     */
    @Override
    public void onTakePicture(final AssistanceProtocolHandler handler, final int maxSize) {
        if (_resumed && isLocalMediaPrivacyAllowed()) {
            final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
            takePicture(maxSize, new Completion<>((succeeded, photoID, error) -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.getProtocolHandler().sendPictureResponse(photoID))));
        } else {
            getProtocolHandler().sendPictureResponse(null);
        }
    }

    @Override
    public void onToggleCameraVideo(final AssistanceProtocolHandler handler, final boolean active) {

    }

    /**
     * Torch commands from the peer change the local state only when the camera accepted them; no
     * response is sent from here.
     */
    @Override
    public void onToggleCameraTorch(final AssistanceProtocolHandler handler, final boolean active) {
        runOnUiThread(() -> {
            if (toggleTorch(active)) {
                setTorchActive(active);
            }
        });
    }

    @Override
    public void onTakePictureResult(final AssistanceProtocolHandler handler, final boolean succeeded) {

    }

    @Override
    public void onCapabilities(final AssistanceProtocolHandler handler, final Map<AssistanceCapabilities.Capability, Boolean> capabilities) {
        this.capabilities.updateRemoteCapabilities(capabilities);
    }

    @Override
    public void onSendCommand(final AssistanceProtocolHandler handler, final String subType, final Object value, final boolean shouldTryUsingDataChannel, final long fallbackSignalingIntervalInMilliseconds) {
        sendProtocolCommand(subType, value, shouldTryUsingDataChannel, fallbackSignalingIntervalInMilliseconds);
    }

    @Override
    public void onDrawClear(final AssistanceProtocolHandler handler, final String shapeID) {
        runOnUiThread(() -> clearBoardView(shapeID));
    }

    /**
     * For remote text shapes the sender's primary color becomes the secondary color and the
     * primary is cleared before the shape is drawn.
     */
    @Override
    public void onDrawShape(final AssistanceProtocolHandler handler, final Shape shape) {
        ifLetAs(shape, FlatTextShape.class, textShape -> {
            textShape.setSecondaryColor(textShape.getPrimaryColor());
            textShape.setPrimaryColor(null);
        });
        runOnUiThread(() -> ifLet(getBoardView(), boardView -> {
          boardView.addRemoteShape(shape);
        }));
    }

    @Override
    public void onToggleFreezeFeature(final AssistanceProtocolHandler handler, final boolean active) {
        // The response is true when toggleFeature's result equals the requested state. For
        // example, an activation request while another feature is active gives false == true, so
        // the response is false.
        handler.sendToggleFreezeResponse(toggleFeature(Feature.FREEZE, active) == active);
    }

    @Override
    public void onToggleFreezeFeatureResult(final AssistanceProtocolHandler handler, final boolean succeeded) {

    }

    @Override
    public void onAugmentedRealityCalibrationStateChanged(final AssistanceProtocolHandler handler, final boolean calibrating) {

    }

    /**
     * Successful toggles send no reply from here. A failure answers with code 2 when AR is
     * supported and code 3 when it is not.
     */
    @Override
    public void onToggleAugmentedRealityFeature(final AssistanceProtocolHandler handler, final boolean active) {
        if (!toggleFeature(Feature.AUGMENTED_REALITY, active)) {
            if (isFeatureSupported(Feature.AUGMENTED_REALITY)) {
                handler.sendToggleAugmentedRealityResponse(false, 2, "Failed to start augmented reality.");
            } else {
                handler.sendToggleAugmentedRealityResponse(false, 3, "Augmented reality not supported on current camera.");
            }
        }
    }

    /**
     * Only a failure while AR is still active is handled: AR is switched off and an alert is
     * shown. Code 1 selects the mode-not-supported text, 3 the remote-camera text, and any other
     * code, or no error, the generic failure.
     */
    @Override
    public void onToggleAugmentedRealityFeatureResult(final AssistanceProtocolHandler handler, final boolean succeeded, final Error error) {
        if (succeeded) return;

        if (isAugmentedRealityFeatureActive()) {
            Logger.logError(getLogTag(), "Peer failed to start augmented reality.", error);

            toggleFeature(Feature.AUGMENTED_REALITY, false);
            runOnUiThread(() -> {
                final int errorCode = (error == null) ? 2 : error.getCode();
                final String errorMessage = (errorCode == 1) ?
                        getString(R.string.error_av_session_failure_reason_mode_not_supported) :
                        (errorCode == 3) ?
                                getString(R.string.error_av_session_failure_reason_mode_not_supported_on_current_remote_camera) :
                                getString(R.string.assistance_augmented_reality_failed);

                DialogManager.presentAlert(getString(R.string.general_error), errorMessage, null, new Dialogs.Button(getString(R.string.general_ok)), null, 0, DialogManager.DEFAULT_ERROR_PRIORITY);
            });
        }
    }

    @Override
    public void onToggleBarcodeScanningFeature(final AssistanceProtocolHandler handler, final boolean active) {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        getSerialQueue().addOperation(() -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.toggleFeature(Feature.BARCODE_SCANNING, active)));
    }

    @Override
    public void onToggleScreenSharingFeature(final AssistanceProtocolHandler handler, final boolean active) {
        toggleFeature(Feature.SCREEN_SHARING, active);
    }

    /**
     * A start with a photo ID downloads the photo. A stop, or a start without an ID, deactivates
     * the feature and responds !active: true for a stop, false for an unusable start.
     */
    @Override
    public void onTogglePhotoSharingFeature(final AssistanceProtocolHandler handler, final boolean active, final String photoID) {
        if (active && (photoID != null)) {
            downloadPhotoForPhotoSharing(photoID);
        } else {
            toggleFeature(Feature.PHOTO_SHARING, false);

            handler.sendTogglePhotoSharingResponse(!active, 0, null);
        }
    }

    @Override
    public void onTogglePhotoSharingFeatureResult(final AssistanceProtocolHandler handler, final boolean succeeded, final Error error) {
        if (succeeded) return;

        Logger.logError(getLogTag(), "Peer failed to start photo sharing.", error);

        toggleFeature(Feature.PHOTO_SHARING, false);
        runOnUiThread(() -> {
            final int errorCode = (error == null) ? 2 : error.getCode();
            final String errorMessage = (errorCode == 1) ?
                    getString(R.string.error_av_session_failure_reason_mode_not_supported) :
                    getString(R.string.assistance_shared_photo_download_failed);

            DialogManager.presentAlert(getString(R.string.general_error), errorMessage, null, new Dialogs.Button(getString(R.string.general_ok)), null, 0, DialogManager.DEFAULT_ERROR_PRIORITY);
        });
    }

    @Override
    public void onToggleDemoMode(final AssistanceProtocolHandler handler, final boolean active) {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        getSerialQueue().addOperation(() -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.setDemoModeEnabled(active)));
    }

    /**
     * Stream bounds are the camera frame size converted from pixels to points and rounded, with
     * the origin at zero.
     */
    @Override
    public Geometry.Rect getStreamDrawingBounds(final AssistanceProtocolHandler handler) {
        final float width = Utilities.getPointsFromPixels(this, InputManager.getFrameWidth());
        final float height = Utilities.getPointsFromPixels(this, InputManager.getFrameHeight());

        return new Geometry.Rect(
                Geometry.POINT_ZERO,
                new Geometry.Size(
                        Math.round(width),
                        Math.round(height)
                )
        );
    }

    @Override
    public Geometry.Rect getBoardViewDrawingBounds(final AssistanceProtocolHandler handler) {
        return ifLet(getBoardView(), (Utilities.IfLetGetBlock<BoardView, Geometry.Rect>) BoardView::getDrawingBounds);
    }

    @Override
    public void onDrawShape3DResponseV2(final AssistanceProtocolHandler handler, final String shapeID, final boolean succeeded, final Error error) {
        final String baseLogDetails = String.format(Locale.US, "shapeID = '%s'", shapeID);

        if (succeeded) {
            Logger.logInfo(getLogTag(), String.format(Locale.US, "Sent shape has been drawn. [%s]", baseLogDetails));
        } else {
            Logger.logError(getLogTag(), String.format(Locale.US, "Sent shape could not be drawn. [%s]", baseLogDetails), error);
            // Shown through the main handler with a duration argument of 4000, because protocol
            // responses may arrive off the UI thread.
            Handlers.runOnMainHandler(() -> DialogManager.presentAlert(
                getString(R.string.general_error),
                getString(R.string.ar_immersion_failed),
                null,
                new Dialogs.Button(getString(R.string.general_ok)),
                null,
                4000,
                DialogManager.DEFAULT_ERROR_PRIORITY
            ));
        }
    }

    @Override
    public void onSpeakingResponse(final AssistanceProtocolHandler handler, final boolean state) {
        // While the peer is speaking the local speech button is disabled, and it is enabled again
        // when they stop.
        AssistanceHUDFragment hudFragment = getHUDFragment();
        if (hudFragment != null) {
            hudFragment.setSpeechButtonEnabled(!state, null);
        }
    }

    @Override
    public void onLogsRequested(final AssistanceProtocolHandler handler) {

    }

    @Override
    public void onToastReceived(final AssistanceProtocolHandler handler, final String message, final double duration) {

    }

    @Override
    public void onPictureReceived(final AssistanceProtocolHandler handler, final String imageID, final String sender) {

    }

    @Override
    public void onNotificationReceived(final AssistanceProtocolHandler handler, final String bodyFr, final String bodyEn, final Uri img) {
        runOnUiThread(() -> AppDelegate.getSharedInstance().handlePushNotification(bodyFr, bodyEn, img == null ? null : img.toString()));
    }

    @Override
    public void onReportLocation(final AssistanceProtocolHandler handler) {

    }

    @Override
    public void onBackgroundUpdated(final AssistanceProtocolHandler handler, final boolean backgrounded) {
        Logger.logDebug(getLogTag(), String.format(Locale.US, "Remote background state changed. [active = '%s']", backgrounded));
    }

    @Override
    public void onBandwidthUpdated(final AssistanceProtocolHandler handler, final BandwidthState state) {
        Logger.logDebug(getLogTag(), String.format(Locale.US, "Remote bandwidth state changed. [state = '%s']", state.name()));
    }

    @Override
    public void onVideoRecordingUpdated(final AssistanceProtocolHandler handler, final boolean recording) {
        setCapturingVideo(recording);
    }

    /**
     * AR v2 counts only when both sides report it; a missing entry counts as false.
     */
    protected boolean isARv2Supported() {
        final AssistanceCapabilities.Capability capability = AssistanceCapabilities.Capability.AUGMENTED_REALITY_V2_SUPPORTED;
        final AssistanceCapabilities capabilities = this.capabilities;

        return replaceIfNull(capabilities.getLocalCapability(capability), false)
                && replaceIfNull(capabilities.getRemoteCapability(capability), false);
    }

    /**
     * Before API 30 the display comes from the window manager; from API 30 on the activity's own
     * getDisplay is used.
     */
    protected Display getCompatDisplay() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return getWindowManager().getDefaultDisplay();
        }
        return getDisplay();
    }

    /**
     * On that one glasses model, trackpad mode is taken to be active when the display rotation is
     * 0 while the configuration reports landscape.
     */
    protected boolean isEpsonBOIC400TrackpadModeActive() {
        if (Smartglasses.CURRENT_DEVICE != Smartglasses.EPSON_BOIC400) {
            return false;
        }

        final Display display = getCompatDisplay();
        return (display != null)
                && (display.getRotation() == Surface.ROTATION_0)
                && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    protected void setBoardViewARViewProjectionMatrix(final float[] matrix) {
        final BoardView boardView = getBoardView();
        if (boardView != null) {
            boardView.setARViewProjectionMatrix(matrix);
        }
    }

    // BandwidthIndicator.Delegate implementation.
    @Override
    public void onBandwidthUpdateValue(BandwidthIndicator bandwidthIndicator, int value, boolean highlighted) {

    }

    // BoardView.Delegate implementation.
    @Override
    public void clearShape(final BoardView boardView, final String shapeID) {
        getProtocolHandler().sendDrawClear(shapeID);
    }

    /**
     * Showing or hiding the live pointer can change whether seethrough mode hides the docked
     * preview.
     */
    @Override
    public void onLivePointerActiveChanged(final BoardView boardView, final boolean active) {
        if (isSeethroughModeActive()) {
            runOnUiThread(this::updateDockedPreviewVisibility);
        }
    }

    /**
     * With AR active and v2 on both sides, shapes go as 3D placement requests; otherwise they go
     * as flat draw commands.
     */
    @Override
    public void onSendShape(final BoardView boardView, final FlatShape shape) {
        if (isAugmentedRealityFeatureActive() && isARv2Supported()) {
            getProtocolHandler().sendDrawShape3DRequestV2(shape);
        } else {
            getProtocolHandler().sendDrawShape(shape);
        }
    }

    @Override
    public Integer getShapePrimaryColor(final BoardView view) {
        return getDefaultLocalShapeColor();
    }

    @Override
    public Integer getShapeSecondaryColor(final BoardView view) {
        return null;
    }

    /**
     * The same viewer fragment is reused. Its message is updated each time, and it is shown only
     * when it is not already visible.
     */
    @Override
    public void presentImageViewer(final OldChatMessage message) {
        final ImageViewerFragment fragment = imageViewerFragment.get();

        fragment.setMessage(message);
        if (!fragment.isVisible()) {
            fragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    //region OnCallEvents Methods
    @Override
    public void onChannelClose(boolean isForced) {

    }

    @Override
    public void onChannelPause() {

    }
    //endregion

    //region PeerConnectionEvents
    // PeerConnectionClient.PeerConnectionEvents implementation.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        final SessionDescription.Type type = sdp.type;
        final ActyRTCClient rtcClient = getRTCClient();
        if (rtcClient == null) {
            Logger.logError(this, String.format(Locale.US, "Failed to send local session description: missing client. [type = '%s']", type));

            return;
        }

        Logger.logInfo(this, String.format(Locale.US, "Sending local session description. [type = '%s']", type));
        if (type == SessionDescription.Type.ANSWER) {
            rtcClient.sendAnswerSdp(sdp);
        } else if (type == SessionDescription.Type.OFFER) {
            rtcClient.sendOfferSdp(sdp);
        }
    }

    /**
     * Candidates are forwarded on the UI thread, reading the signaling client at that moment.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(() -> {
            final AppRTCClient rtcClient = getRTCClient();
            if (rtcClient != null) {
                rtcClient.sendLocalIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onIceConnected() {
        runOnUiThread(() -> setICEConnected(true));
    }

    @Override
    public void onIceDisconnected() {
        runOnUiThread(() -> {
            setICEConnected(false);
            final MeetingHandler.MeetingStatus currentMeetingStatus = getMeetingHandler().getMeetingStatus();
            Logger.logInfo(getLogTag(), "STATE WEBRTC ICE disconnected. Meeting is: " + currentMeetingStatus.toString());
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        Logger.logInfo(getLogTag(), "WEBRTC onPeerConnectionClosed");
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(Utilities.replaceIfNull(description, ""));
    }

    @Override
    public void onPeerConnectionToggleVideoSource(boolean active) {
        Logger.logDebug(getLogTag(), "onPeerConnectionToggleVideoSource (enabled = '" + active + "')");
    }
    //endregion

    //region SignalingEvents
    // AppRTCClient.SignalingEvents implementation.
    @Override
    public void onConnectionParameters(final AppRTCClient.SignalingParameters params) {
        final PeerConnectionClient rtcPeerConnectionClient = getRTCPeerConnectionClient();
        if (rtcPeerConnectionClient == null) {
            Logger.logError(this,  "Failed to create peer connection: missing client.");

            return;
        }

        Logger.logInfo(this, "Creating peer connection.");
        rtcPeerConnectionClient.createPeerConnection(null, getRemotePreview(), params);
        if (params.initiator) {
            Logger.logInfo(this, String.format(Locale.US, "Creating local session description. [type = '%s']", SessionDescription.Type.OFFER));
            rtcPeerConnectionClient.createOffer();
        }
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        final SessionDescription.Type type = sdp.type;
        final PeerConnectionClient rtcPeerConnectionClient = getRTCPeerConnectionClient();
        if (rtcPeerConnectionClient == null) {
            Logger.logError(this,  String.format(Locale.US, "Failed to set remote session description: missing client. [type = '%s']", type));

            return;
        }

        Logger.logInfo(this, String.format(Locale.US, "Setting remote session description. [type = '%s']", type));
        rtcPeerConnectionClient.setRemoteDescription(sdp);
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {

    }

    /**
     * Signaling commands with an empty type or payload are ignored.
     */
    @Override
    public void onRemoteCommand(final String type, final String payload) {
        if (!isNullOrEmptyString(type) && !isNullOrEmptyString(payload)) {
            getProtocolHandler().handleCommand(type, payload);
        }
    }

    @Override
    public void onRemoteMeetingStarted(String meetingID) {
        getMeetingHandler().onMeetingStarted(meetingID);
    }

    @Override
    public void onRemoteMeetingStopped() {
        getMeetingHandler().onMeetingStopped();
    }

    /**
     * Once the first handshake is over, the reconnecting alert text switches to the
     * reconnection-in-progress message for later handshakes.
     */
    @Override
    public void onPerformingFirstHandshakeChanged(final boolean isPerformingFirstHandshake) {
        if (!isPerformingFirstHandshake) {
            runOnUiThread(() -> {
                final AssistanceHUDFragment hudFragment = getHUDFragment();

                if (hudFragment != null) {
                    hudFragment.setReconnectingSocketsAlertMessage(R.string.reconnection_in_progress);
                }
            });
        }
    }

    @Override
    public void onPerformingHandshakeChanged(final boolean isPerformingHandshake) {
        setReconnectingWebRTCSocket(isPerformingHandshake);
    }

    /**
     * Packets may arrive wrapped, as {"msg":"<json string>"}; the inner JSON replaces the packet,
     * and unparseable inner text drops it. Only "command" packets with a subtype and a value reach
     * the protocol handler.
     */
    @Override
    public void onDataChannelPacket(JSONObject jsonPacket) {
        if (jsonPacket.has("msg")) {
            try {
                jsonPacket = new JSONObject(JSON.getString(jsonPacket, "msg"));
            } catch (final JSONException ignored) {

                return;
            }
        }

        final String type = JSON.optString(jsonPacket, "type");
        if ((type != null) && type.equals("command")) {
            final String subType = JSON.optString(jsonPacket, "subtype");
            if (subType == null) return;

            final Object value;
            if (isOperatorModeEnabled()) {
                // Operator mode prefers "action" and falls back to "value"; the other mode
                // reverses the order, matching prepareProtocolCommandMessage.
                value = JSON.opt(jsonPacket, "action", JSON.opt(jsonPacket, "value", null));
            } else {
                value = JSON.opt(jsonPacket, "value", JSON.opt(jsonPacket, "action", null));
            }
            if (value != null) {
                getProtocolHandler().handleCommand(subType, value.toString());
            }
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Logger.logInfo(getLogTag(), String.format(Locale.US, "WebRTC signaling state changed. [newState = '%s']", newState.toString()));

        if (newState == PeerConnection.SignalingState.STABLE) {
            // WebRTC connection is ready, tell the other peer our capabilities.
            getProtocolHandler().sendCapabilitiesChanged(capabilities.getLocalCapabilities());
        }
    }
    //endregion

    //region PercentFrameLayout.Observer Methods
    @Override
    public void onLayout(final PercentFrameLayout view, final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Every layout pass of the docked wrapper re-runs the board padding, because the docked
        // video bounds may have moved.
        runOnUiThread(this::updateBoardViewPaddings);
    }
    //endregion

    //region ZoomableLayoutObserver Methods
    @Override
    public void onContentRectValueChanged(ZoomableLayout view, Geometry.Rect oldContentRect, Geometry.Rect newContentRect) {
        // Zooming or panning the photo moves its content rectangle, so the board is refit to keep
        // the drawings over the photo.
        runOnUiThread(this::updateBoardViewPaddings);
    }

    //endregion

    //region Advanced Functions
    protected boolean isToastContainerHidden() {
        return _toastContainerHidden;
    }

    protected void setToastContainerHidden(final boolean value) {
        // Unchanged values return early; the visibility update is posted to the UI thread.
        if (_toastContainerHidden == value) return;

        _toastContainerHidden = value;
        runOnUiThread(this::updateToastContainerVisibility);
    }

    protected View _toastContainer;

    protected View getToastContainer() {
        return _toastContainer;
    }

    protected TextView _toastLabel;

    protected TextView getToastLabel() {
        return _toastLabel;
    }

    protected boolean _toastContainerHidden = true;

    protected OperationQueue _toastQueue;

    /**
     * The main queue is stored on first use, with double-checked locking on the activity.
     */
    protected OperationQueue getToastQueue() {
        if (_toastQueue == null) {
            synchronized (this) {
                if (_toastQueue == null) {
                    _toastQueue = OperationQueue.getMainQueue();
                }
            }
        }
        return _toastQueue;
    }

    protected void updateToastContainerVisibility() {
        View toastContainer = getToastContainer();
        if (toastContainer == null) return;
        toastContainer.setVisibility(isToastContainerHidden()? View.GONE: View.VISIBLE);
    }

    private ActivityIndicatorView _activityIndicatorView;
    private boolean mActivityIndicatorViewHidden = true;

    protected ActivityIndicatorView getActivityIndicatorView() {
        return _activityIndicatorView;
    }

    public boolean isActivityIndicatorViewHidden() {
        return mActivityIndicatorViewHidden;
    }

    /**
     * A repeated value returns early even if a new message is given, so the text changes only
     * together with a visibility change.
     */
    public void setActivityIndicatorViewHidden(final boolean value, final String message) {
        if (mActivityIndicatorViewHidden == value) return;

        mActivityIndicatorViewHidden = value;
        updateActivityIndicatorViewVisibility(message);
    }

    /**
     * A null message keeps the previous text; the view update is posted to the UI thread.
     */
    protected void updateActivityIndicatorViewVisibility(final String message) {
        final ActivityIndicatorView containerView = getActivityIndicatorView();
        if (containerView == null) return;

        runOnUiThread(() -> {
            if (message != null) {
                containerView.setText(message);
            }
            containerView.setVisibility(isActivityIndicatorViewHidden()? View.GONE: View.VISIBLE);
        });
    }

    protected void setActivityIndicatorView(final ActivityIndicatorView v) {
        _activityIndicatorView = v;
    }

    /**
     * The wake lock keeps the screen on while the gallery picker is in front; onActivityResult
     * releases it.
     */
    protected void selectPhotoFromGalleryForPhotoSharing() {
        enableWakeLock();
        PhotoGallery.sharedInstance().startActivityForResult(this, PHOTO_GALLERY_REQUEST_CODE);
    }

    /**
     * Shows a progress indicator and imports the picked photo, resized to at most 2000x2000.
     * Success continues with the upload; failure hides the indicator and logs.
     */
    protected void importPhotoFromGalleryForPhotoSharing(final int sourceID, final Intent data) {
        runOnUiThread(() -> setActivityIndicatorViewHidden(false, getString(R.string.operator_assistance_starting_photo_sharing)));

        final PhotoGallery.ImportParameters importParameters = new PhotoGallery.ImportParameters();
        importParameters.setMaxHeight(CAPTURE_PICTURE_DEFAULT_MAX_SIZE);
        importParameters.setMaxWidth(CAPTURE_PICTURE_DEFAULT_MAX_SIZE);
        importParameters.setShouldResizeIfNeeded(true);

        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        PhotoGallery.sharedInstance().onActivityResult(this, sourceID, data, importParameters, new PhotoGallery.MemoryImportCompletion((success, results, error) -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            if (success && (results != null)) {
                final Bitmap photo = results.getPhoto();
                activity.uploadPhotoForPhotoSharing(photo);
            } else {
                activity.runOnUiThread(() -> activity.setActivityIndicatorViewHidden(true, null));

                Logger.logError(activity.getLogTag(), "Failed to import photo from gallery for photo sharing.", error);
            }
        })));
    }

    /**
     * The indicator is hidden whatever the outcome. Only a successful upload with an ID activates
     * photo sharing, shows the preview and sends the start request with that ID.
     */
    protected void uploadPhotoForPhotoSharing(final Bitmap value) {
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        uploadImage(value, new Completion<String>((succeeded, imageID, error) -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            activity.runOnUiThread(() -> activity.setActivityIndicatorViewHidden(true, null));

            if (succeeded && (imageID != null)) {
                if (activity.toggleFeature(Feature.PHOTO_SHARING, true)) {
                    activity.presentPhotoSharingPreview(value);
                    activity.getProtocolHandler().sendTogglePhotoSharingRequestStart(imageID);
                }
            } else {
                Logger.logError(activity.getLogTag(), "Failed to upload photo for photo sharing.", error);
            }
        })));
    }

    /**
     * The peer needs the assistance ID and the default expert's user name; either missing fails at
     * once with code 2. The third completion block hides the indicator after the download
     * finishes, whether or not it succeeded.
     */
    protected void downloadPhotoForPhotoSharing(final String value) {
        if (getAssistanceID() == null) {
            getProtocolHandler().sendTogglePhotoSharingResponse(false, 2, "Missing assistance ID.");

            return;
        }
        final Expert expert = Persistence.getDefaultExpert();

        final String expertName = (expert == null) ? null : expert.userName;
        if (expertName == null) {
            getProtocolHandler().sendTogglePhotoSharingResponse(false, 2, "Missing expert name.");

            return;
        }
        runOnUiThread(() -> setActivityIndicatorViewHidden(false, getString(R.string.operator_assistance_starting_photo_sharing)));

        final String logTag = getLogTag();
        final WeakReference<AssistanceActivity> weakThis = new WeakReference<>(this);
        downloadImage(value, false, new Completion<>(image -> unwrapObjectAndExecuteBlock(weakThis, activity -> {
            final AssistanceProtocolHandler protocolHandler = activity.getProtocolHandler();
            final Bitmap photo = image.getImage();
            if (photo == null) {
                protocolHandler.sendTogglePhotoSharingResponse(false, 2, "Failed to load image for photo sharing.");
            } else if (activity.toggleFeature(Feature.PHOTO_SHARING, true)) {
                activity.runOnUiThread(() -> activity.presentPhotoSharingPreview(photo));
                protocolHandler.sendTogglePhotoSharingResponse(true, 0, null);
            } else {
                protocolHandler.sendTogglePhotoSharingResponse(false, 2, "Failed to activate photo sharing feature.");
            }
        }), error -> {
            Logger.logError(logTag, "Failed to download image for photo sharing.", error);
            unwrapObjectAndExecuteBlock(weakThis, activity -> activity.getProtocolHandler().sendTogglePhotoSharingResponse(false, 2, "Failed to download photo."));
        }, () -> unwrapObjectAndExecuteBlock(weakThis, activity -> activity.runOnUiThread(() -> activity.setActivityIndicatorViewHidden(true, null)))));
    }

    protected float getCaptureZoomFactorPercentage() {
        return _captureZoomFactorPercentage;
    }

    /**
     * The value is clamped to 0..1 first, so 1.3 becomes 1.0. The subclass zoom update runs only
     * when the clamped value differs from the stored one.
     */
    protected void setCaptureZoomFactorPercentage(float value) {
        value = Math.min(Math.max(value, 0.0f), 1.0f);
        if (_captureZoomFactorPercentage == value) return;

        Logger.logDebug(getLogTag(), "Setting capture zoom factor percentage to '" + value + "'.");
        _captureZoomFactorPercentage = value;
        updateCaptureZoomFactor();
    }

    private void toggleAR(final boolean active) {
        if (active) {
            startAR();
        } else {
            stopAR();
        }
    }

    @Override
    public void onMeetingError(Throwable e) {
        Logger.logInfo(getLogTag(), "Meeting error.", e);
    }

    @Override
    public void onMeetingStarted(String meetingID) {
        Logger.logInfo(getLogTag(), "Meeting started: " + meetingID);
    }

    @Override
    public void onMeetingStarting() {
        Logger.logInfo(getLogTag(), "Meeting starting ...");

    }

    @Override
    public void onMeetingStartingFailed() {
        Logger.logInfo(getLogTag(), "Meeting stopping.");
    }

    @Override
    public void onMeetingStopping() {
        Logger.logInfo(getLogTag(), "Meeting stopping.");
    }

    @Override
    public void onMeetingStoppingFailed() {
        Logger.logInfo(getLogTag(), "Unable to stop Meeting");
    }

    /**
     * Results are passed to the Permissions helper as well; only the record-audio request code is
     * handled here, by starting recognition or showing a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case TTS_PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleVoiceRecognition();
                } else {
                    Toast.makeText(this, R.string.microphone_permission_required, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * With record-audio already granted, recognition toggles at once; otherwise the permission
     * request's result resumes the flow in onRequestPermissionsResult.
     */
    private void onRecognizeClick() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            toggleVoiceRecognition();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, TTS_PERMISSIONS_REQUEST);
        }
    }

    /**
     * The microphone follows the recognizer: when starting, the peer is told that speaking began
     * and the call microphone is muted; when stopping, the microphone is unmuted. Then the
     * recognizer itself is toggled.
     */
    private void toggleVoiceRecognition() {
        boolean isListening = PeerConnectionClient.getSharedInstance().isRecognitionRunning();
        if (!isListening) {
            sendSpeaking(true);
        }
        setMicrophoneActive(isListening);
        PeerConnectionClient.getSharedInstance().toggleVoiceRecognition();
    }
}
