/*
 * Drives the heads-up overlay of a live assistance session: a bandwidth bar, a timer, a peer name,
 * a reconnecting progress view, floating top and bottom widgets, and a three-area toolbar whose
 * contents are rebuilt from the active feature and drawing tool. Every state setter stores its
 * value, refreshes the matching view only once the view exists, and for some values notifies the
 * registered Observer instances. User actions are forwarded through a weakly held Delegate, which
 * also owns the active feature. Speech recording, text-to-speech playback of received translations
 * and translation settings arriving over local broadcasts all feed back into which floating
 * widgets are shown.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.assistance.Feature;
import com.dorvano.assistance.drawings.Tool;
import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.WearML;
import com.dorvano.client.databinding.AssistanceHudFragmentBinding;
import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler;
import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.dorvano.client.dependencies.webrtc.widgets.AssistanceHUDWidgetFocusManager;
import com.dorvano.client.dependencies.webrtc.widgets.AssistanceHUDWidgets;
import com.dorvano.client.utilities.StreamPlayer;
import com.dorvano.client.utilities.WavFile;
import com.dorvano.client.utilities.WavFileException;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.TextToSpeechData;
import com.dorvano.data.TranslationDirection;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppFragment;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.Smartglasses;
import com.google.android.material.snackbar.Snackbar;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.layout.ProgressView;
import com.jackfelle.jfkit.layout.Views;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

/** @noinspection ResultOfMethodCallIgnored*/
public abstract class AssistanceHUDFragment extends AppFragment implements View.OnClickListener {
    // <Private constants (Fields)>--------------------------------------------------------------------------------------------------------------------------------------------------------
    private static final int LOW_BATTERY_THRESHOLD = 20;

    // <Private constants (Fields)>--------------------------------------------------------------------------------------------------------------------------------------------------------


    // <Properties>------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private Tool _activeDrawingTool;
    /**
     * When true, the middle toolbar keeps only the blink and pencil buttons (and only for the
     * BLINK, META_ZOOM and PENCIL tools), and the right toolbar drops the undo button.
     */
    private boolean _advancedDrawingToolButtonsHidden;
    /**
     * Only matters together with the AUGMENTED_REALITY feature, where it removes the oval and rect
     * shape buttons and changes which shape the shapes group button picks first.
     */
    private boolean _arv2Supported;
    private AssistanceHudFragmentBinding _binding;
    private boolean _cancelFeatureButtonHidden;
    /**
     * Held weakly, so getDelegate can return null at any time; every delegate call in this class
     * is guarded for that.
     */
    private WeakReference<Delegate> _delegate;
    private boolean _drawingToolBlinkButtonHidden;
    /**
     * The drawing tool buttons last placed in the middle toolbar, or null when no drawing feature
     * is active or touchless mode left them out; used only to clear their selected state.
     */
    private List<View> _drawingTools;
    /**
     * Null until first assigned; the getter hands out an empty list instead, so callers can
     * iterate without a null check.
     */
    private List<View> _floatingBottomWidgets;
    private List<View> _floatingTopWidgets;
    private boolean _microphoneActive;
    private String _peerName;
    private boolean _photoSharingButtonHidden;
    private String floatingAlertText;
    /**
     * Registered with Iristick in onCreate and removed and cleared in onDestroy, so it lives
     * exactly as long as the fragment.
     */
    private IristickObserver iristickObserver;
    private boolean _reconnectingSocketsAlertVisible;
    private boolean _screenRecordActive;
    private boolean _screenRecordButtonHidden;
    private boolean _switchCameraButtonHidden;
    private boolean _takePictureButtonHidden;
    private boolean _takingPicture;
    /**
     * Toolbar area lists follow the same pattern as the floating lists: null until set, empty
     * through the getters, and mirrored into the focus manager whenever they change.
     */
    private List<View> _toolbarLeftWidgets;
    private List<View> _toolbarMiddleWidgets;
    private List<View> _toolbarRightWidgets;
    private boolean _torchActive;
    private boolean _torchButtonHidden;
    private boolean _zoomPanelVisible;
    /**
     * Receives every widget list assigned to a toolbar or floating area, even before the view
     * exists.
     */
    private final AssistanceHUDWidgetFocusManager _widgetFocusManager;
    /**
     * Milliseconds; getDurationString splits it into hours, minutes and seconds.
     */
    private long _duration;
    /**
     * Read by the bandwidth bar as a percentage clamped to 0..100, and by the floating alert
     * through BandwidthState.getState.
     */
    private int _bandwidth = AssistanceProtocolHandler.BandwidthState.BANDWIDTH_GOOD.getValue();
    private final ObserversController<Observer> _observersController = new ObserversController<>();
    /**
     * A string resource id, shown as the text of the progress view while the reconnecting alert is
     * up.
     */
    private int _reconnectingSocketsAlertMessage = R.string.connection_in_progress;
    /**
     * The wav file of the last successful text-to-speech playback; replay reopens it and onStop
     * deletes it from disk.
     */
    private File _lastFile;
    private boolean _recordingMessage;
    /**
     * Captured when recording starts as the inverse of the microphone state, so stopping a
     * recording mutes the microphone again only if it had been off before.
     */
    private boolean _shouldMuteMicrophoneAfterMessageRecording;
    /**
     * One player per fragment, shared by play and replay.
     */
    private final StreamPlayer _streamPlayer = new StreamPlayer();
    /**
     * Indefinite Snackbar shown while a message is being recorded in focusable or WearML-ready
     * mode; dismissed and cleared when recording stops.
     */
    private Snackbar _speechMessageRecordingToast;
    private final AssistanceHUDWidgets _widgets;
    /**
     * Both receivers are kept so destroyBroadcastReceivers can unregister exactly what
     * prepareBroadcastReceivers registered.
     */
    private BroadcastReceiver _translationDirectionReceiver;
    private BroadcastReceiver _translationReceiver;
    /**
     * Must be set before onCreate: when it is null, prepareBroadcastReceivers registers neither
     * the translation receiver nor the chat room settings load.
     */
    private String _userCode;
    /**
     * When null or not enabled, getLocale returns null and the speech button is left out of the
     * floating top widgets.
     */
    private TranslationDirection _translationDirection;


    // <Properties>------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    {
        // Created in an instance initializer so both final helpers exist before any constructor
        // body runs.
        _widgetFocusManager = new AssistanceHUDWidgetFocusManager();
        _widgets = new AssistanceHUDWidgets();
    }

    /**
     * Explicit no-argument constructor, as a Fragment subclass needs one for the framework to
     * recreate it.
     */
    public AssistanceHUDFragment() {
    }

    // *** feature
    public Feature getActiveFeature() {
        // The feature is owned by the delegate, not stored here; without a delegate the HUD
        // behaves as if no feature were active and shows the default camera toolbar.
        Delegate theDelegate = getDelegate();
        return (theDelegate == null)
                ? Feature.NONE
                : theDelegate.getActiveFeature(this);
    }

    // *** bandwidth

    public int getBandwidth() {
        return _bandwidth;
    }

    public void setBandwidth(int bandwidth) {
        // The previous value is kept so observers receive both the new and the old bandwidth.
        int previousBandwidth = _bandwidth;

        // Setting the same value is a no-op, so neither views nor observers are touched.
        if (previousBandwidth == bandwidth)
            return;

        _bandwidth = bandwidth;

        // Before the view exists only the field changes; onPrepareLayout later draws the bar and
        // alert from the stored value.
        if (isViewCreated()) {
            updateBandwidthBar();

            // The floating alert must be refreshed too, because a critical bandwidth state takes
            // priority over every other alert.
            updateFloatingAlert();
        }

        // Observers are told even when no view exists yet.
        notifyObserversBandwidthValueChanged(bandwidth, previousBandwidth);
    }

    // *** microphone
    public boolean isMicrophoneActive() {
        return _microphoneActive;
    }

    public void setMicrophoneActive(boolean microphoneActive) {
        // Returns early on an unchanged value, which guarantees that the previous value passed to
        // observers is simply the negation of the new one.
        if (_microphoneActive == microphoneActive)
            return;

        _microphoneActive = microphoneActive;

        // Only the button's selected state changes here; the delegate is not notified, so whatever
        // mutes the audio must listen as an Observer.
        if (isViewCreated())
            updateMicrophoneButtonState();

        notifyObserversMicrophoneActiveValueChanged(microphoneActive, !microphoneActive);
    }

    public boolean isScreenRecordActive() {
        return _screenRecordActive;
    }

    public void setScreenRecordActive(boolean screenRecordActive) {
        // Same early-return rule as the other boolean setters, so observers only hear about real
        // changes.
        if (_screenRecordActive == screenRecordActive)
            return;

        _screenRecordActive = screenRecordActive;

        if (isViewCreated()) {
            updateScreenRecordButtonState();
        }

        // Called outside the view check because updatePeerNameLabel checks the binding itself; the
        // peer name is hidden while screen recording is on.
        updatePeerNameLabel();

        notifyObserversScreenRecordActiveValueChanged(screenRecordActive, !screenRecordActive);
    }

    public boolean isTakingPicture() {
        return _takingPicture;
    }

    public void setTakingPicture(boolean takingPicture) {
        if (_takingPicture == takingPicture)
            return;

        // Selected state of the take-picture button mirrors this flag once the view exists.
        _takingPicture = takingPicture;

        if (isViewCreated()) {
            updateTakePictureButtonState();
        }

        notifyObserversTakingPictureValueChanged(takingPicture, !takingPicture);
    }

    public boolean isTorchActive() {
        return _torchActive;
    }

    public void setTorchActive(boolean torchActive) {
        // Unlike the other boolean setters, no observer is notified; toggleTorch tells the
        // delegate instead.
        if (_torchActive == torchActive)
            return;

        _torchActive = torchActive;

        if (isViewCreated())
            updateTorchButtonState();
    }

    protected BroadcastReceiver getTranslationDirectionReceiver() {
        return _translationDirectionReceiver;
    }

    protected void setTranslationDirectionReceiver(BroadcastReceiver translationDirectionReceiver) {
        _translationDirectionReceiver = translationDirectionReceiver;
    }

    protected BroadcastReceiver getTranslationReceiver() {
        return _translationReceiver;
    }

    protected void setTranslationReceiver(BroadcastReceiver translationReceiver) {
        _translationReceiver = translationReceiver;
    }

    public long getDuration() {
        return _duration;
    }

    public void setDuration(long duration) {
        // An unchanged duration skips the label update, so repeated ticks with the same value are
        // cheap.
        if (_duration == duration)
            return;

        _duration = duration;

        if (isViewCreated())
            updateDurationLabel();
    }

    public File getLastFile() {
        return _lastFile;
    }

    public void setLastFile(File lastFile) {
        _lastFile = lastFile;
    }

    public String getPeerName() {
        return _peerName;
    }

    public void setPeerName(String peerName) {
        // Null-tolerant comparison, so setting null twice is also a no-op.
        if (Utilities.areObjectsEqual(_peerName, peerName))
            return;

        _peerName = peerName;

        if (isViewCreated())
            updatePeerNameLabel();
    }

    public TranslationDirection getTranslationDirection() {
        return _translationDirection;
    }

    public void setTranslationDirection(TranslationDirection translationDirection) {
        _translationDirection = translationDirection;
    }

    public String getUserCode() {
        return _userCode;
    }

    public void setUserCode(String userCode) {
        _userCode = userCode;
    }

    // *** locale
    private Locale getLocale() {
        // A missing or disabled direction means no speech input is offered.
        TranslationDirection translationDirection = getTranslationDirection();

        if (translationDirection == null || !translationDirection.isEnabled()) {
            Logger.logDebug("XLATE", "Disabled.");
            return null;
        }

        String languageCode;

        // Expert mode speaks in the company language, any other mode in the customer language; for
        // example an expert with company language "de_DE" gets a German locale while the customer
        // side keeps its own.
        if (Persistence.isExpertModeActive()) {
            languageCode = translationDirection.getCompanyLang();
        } else
            languageCode = translationDirection.getCustomerLang();

        Logger.logDebug("XLATE", "Enabled. Lang =" + languageCode);
        // LocaleUtils.toLocale returns null for null and throws IllegalArgumentException for a
        // code not in the language_COUNTRY form.
        return LocaleUtils.toLocale(languageCode);
    }


    // *** composer
    protected boolean isRecordingMessage() {
        return _recordingMessage;
    }

    protected void setRecordingMessage(boolean recordingMessage) {
        // Only a real change updates the speech button's selected state.
        if (_recordingMessage == recordingMessage)
            return;

        _recordingMessage = recordingMessage;

        if (isViewCreated()) {
            updateSpeechButtonState();
        }
    }

    protected boolean shouldMuteMicrophoneAfterMessageRecording() {
        return _shouldMuteMicrophoneAfterMessageRecording;
    }

    /**
     * Written by startSpeechRecorder and read by stopSpeechRecorder; nothing else uses it.
     */
    protected void setShouldMuteMicrophoneAfterMessageRecording(boolean shouldMuteMicrophoneAfterMessageRecording) {
        _shouldMuteMicrophoneAfterMessageRecording = shouldMuteMicrophoneAfterMessageRecording;
    }

    // *** stream player
    protected StreamPlayer getStreamPlayer() {
        return _streamPlayer;
    }

    // *** drawing tools
    public Tool getActiveDrawingTool() {
        return _activeDrawingTool;
    }

    protected void setActiveDrawingTool(Tool activeDrawingTool) {
        // Default form that also rebuilds the toolbars.
        setActiveDrawingTool(activeDrawingTool, true);
    }

    protected void setActiveDrawingTool(Tool activeDrawingTool, boolean shouldUpdateToolbarWidgets) {
        // Kept to report both values to observers.
        Tool previousActiveDrawingTool = _activeDrawingTool;

        if (previousActiveDrawingTool == activeDrawingTool)
            return;

        _activeDrawingTool = activeDrawingTool;

        if (isViewCreated()) {
            // newToolbarMiddleWidgets passes false here because it is itself part of a toolbar
            // rebuild; passing true there would start a second, redundant rebuild.
            if (shouldUpdateToolbarWidgets)
                updateToolbarWidgets();

            // Runs even without a rebuild so the newly chosen button shows as selected.
            updateActiveDrawingToolSelection();
        }

        notifyObserversActiveDrawingToolValueChanged(activeDrawingTool, previousActiveDrawingTool);
    }

    /**
     * False only when the AUGMENTED_REALITY feature is active and ARv2 is supported; every other
     * feature shows the rect and oval buttons.
     */
    private boolean areOvalAndRectShapesSupported() {
        return getActiveFeature() != Feature.AUGMENTED_REALITY || !isARv2Supported();
    }

    public boolean isARv2Supported() {
        return _arv2Supported;
    }

    public void setARv2Supported(boolean ARv2Supported) {
        // Rebuilds just the middle area, and only while a drawing tool is active, since only the
        // shapes group depends on this flag.
        if (_arv2Supported == ARv2Supported)
            return;

        _arv2Supported = ARv2Supported;

        if (getActiveDrawingTool() != null)
            updateToolbarMiddleWidgets();
    }

    // *** drawing tool blink
    public boolean isDrawingToolBlinkButtonHidden() {
        return _drawingToolBlinkButtonHidden;
    }

    public void setDrawingToolBlinkButtonHidden(boolean drawingToolBlinkButtonHidden) {
        // A change rebuilds all toolbars only while a drawing tool is active; otherwise the new
        // value takes effect at the next rebuild.
        if (_drawingToolBlinkButtonHidden == drawingToolBlinkButtonHidden)
            return;

        _drawingToolBlinkButtonHidden = drawingToolBlinkButtonHidden;

        if (getActiveDrawingTool() != null)
            reloadActiveFeature();
    }

    public boolean areAdvancedDrawingToolButtonsHidden() {
        return _advancedDrawingToolButtonsHidden;
    }

    public void setAdvancedDrawingToolButtonsHidden(boolean advancedDrawingToolButtonsHidden) {
        // Affects both the middle tool buttons and the right undo button, hence a full reload
        // instead of one area.
        if (_advancedDrawingToolButtonsHidden == advancedDrawingToolButtonsHidden)
            return;

        _advancedDrawingToolButtonsHidden = advancedDrawingToolButtonsHidden;

        if (getActiveDrawingTool() != null) {
            reloadActiveFeature();
        }
    }

    // *** toolbar

    public boolean isCancelFeatureButtonHidden() {
        return _cancelFeatureButtonHidden;
    }

    public void setCancelFeatureButtonHidden(boolean cancelFeatureButtonHidden) {
        // Only the left area holds the cancel button, so only it is rebuilt, and only while a
        // drawing tool is active.
        if (_cancelFeatureButtonHidden == cancelFeatureButtonHidden)

            return;

        _cancelFeatureButtonHidden = cancelFeatureButtonHidden;

        if (getActiveDrawingTool() != null)
            updateToolbarLeftWidgets();
    }

    /**
     * Filled as a side effect of newToolbarMiddleWidgets.
     */
    protected List<View> getDrawingTools() {
        return _drawingTools;
    }

    protected void setDrawingTools(List<View> drawingTools) {
        _drawingTools = drawingTools;
    }

    public void setFloatingButtonVisible(boolean isVisible) {
        // Touches only the top floating widgets; INVISIBLE keeps their layout space so nothing
        // shifts when they return.
        for (View topWidget : getFloatingTopWidgets()) {
            topWidget.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected List<View> getFloatingBottomWidgets() {
        // An empty list stands in for null so callers can always iterate.
        return Utilities.replaceIfNull(_floatingBottomWidgets, Collections.emptyList());
    }

    protected void setFloatingBottomWidgets(List<View> floatingBottomWidgets) {
        // Skipped when areObjectsEqual reports no change, so the container is not re-filled
        // needlessly.
        if (Utilities.areObjectsEqual(_floatingBottomWidgets, floatingBottomWidgets))
            return;

        _floatingBottomWidgets = floatingBottomWidgets;

        // The focus manager is updated before the view check, so focus navigation knows the
        // widgets even before layout.
        getWidgetFocusManager().setFloatingBottomWidgets(floatingBottomWidgets);

        if (isViewCreated()) {
            // Note that installation builds a fresh list through newFloatingBottomWidgets rather
            // than reading the stored one.
            installFloatingBottomWidgets();
        }
    }

    protected List<View> getFloatingTopWidgets() {
        return Utilities.replaceIfNull(_floatingTopWidgets, Collections.emptyList());
    }

    protected void setFloatingTopWidgets(List<View> floatingTopWidgets) {
        if (Utilities.areObjectsEqual(_floatingTopWidgets, floatingTopWidgets))
            return;

        _floatingTopWidgets = floatingTopWidgets;

        getWidgetFocusManager().setFloatingTopWidgets(floatingTopWidgets);

        if (isViewCreated()) {
            installFloatingTopWidgets();
        }
    }

    public boolean isPhotoSharingButtonHidden() {
        return _photoSharingButtonHidden;
    }

    public void setPhotoSharingButtonHidden(boolean photoSharingButtonHidden) {
        // Only reloads when no drawing tool is active, matching the toolbar state this flag is
        // meant to influence.
        if (_photoSharingButtonHidden == photoSharingButtonHidden)
            return;

        _photoSharingButtonHidden = photoSharingButtonHidden;

        if (getActiveDrawingTool() == null)
            reloadActiveFeature();
    }

    public int getReconnectingSocketsAlertMessage() {
        return _reconnectingSocketsAlertMessage;
    }

    public void setReconnectingSocketsAlertMessage(int reconnectingSocketsAlertMessage) {
        // Stored even while paused; onResume pushes the current message to the progress view.
        if (_reconnectingSocketsAlertMessage == reconnectingSocketsAlertMessage)
            return;

        _reconnectingSocketsAlertMessage = reconnectingSocketsAlertMessage;

        // Only a resumed fragment updates the progress view immediately.
        if (isFragmentResumed())
            synchronizeReconnectingSocketsAlertMessage();
    }

    public boolean isReconnectingSocketsAlertVisible() {
        return _reconnectingSocketsAlertVisible;
    }

    public void setReconnectingSocketsAlertVisible(boolean reconnectingSocketsAlertVisible) {
        // Same deferral as the message: a paused fragment applies visibility in onResume.
        if (_reconnectingSocketsAlertVisible == reconnectingSocketsAlertVisible)
            return;

        _reconnectingSocketsAlertVisible = reconnectingSocketsAlertVisible;

        if (isFragmentResumed())
            synchronizeReconnectingSocketsAlertVisibility();
    }

    public boolean isScreenRecordButtonHidden() {
        return _screenRecordButtonHidden;
    }

    public void setScreenRecordButtonHidden(boolean screenRecordButtonHidden) {
        // Reloads only when no drawing tool is active.
        if (_screenRecordButtonHidden == screenRecordButtonHidden)
            return;

        _screenRecordButtonHidden = screenRecordButtonHidden;

        if (getActiveDrawingTool() == null)
            reloadActiveFeature();
    }

    // *** speech button
    public void setSpeechButtonEnabled(boolean speakButtonEnabled, String reason) {
        // May be called from any thread, so all view work is posted to the UI thread; a detached
        // fragment (no context) does nothing.
        runOnUiThread(() -> {

            Context context = getContext();

            if (context == null)
                return;

            // Uses get(context) rather than opt(), so a button is obtained even if the widget has
            // not been placed yet.
            ImageButton speechButton = (ImageButton) getWidgets().getSpeechButton().get(context);

            Logger.logDebug("TTS", "Button set enabled:" + speakButtonEnabled);
            speechButton.setEnabled(speakButtonEnabled);

            Delegate delegate = getDelegate();
            // Enabling always closes the translating dialog; disabling shows the "other speaking"
            // dialog unless the reason is "playing", which is what play passes so its own playback
            // disables the button silently.
            if (speakButtonEnabled) {
                if (delegate != null) {
                    delegate.closeTranslatingDialog(this);
                }
            } else {
                if (!Utilities.areObjectsEqual(reason, "playing") && delegate != null) {
                    delegate.showTranslatingDialog(this, getString(R.string.stt_other_speaking));
                }
            }
        });
    }

    // *** speech message toast

    private Snackbar getSpeechMessageRecordingToast() {
        return _speechMessageRecordingToast;
    }

    private void setSpeechMessageRecordingToast(Snackbar speechMessageRecordingToast) {
        _speechMessageRecordingToast = speechMessageRecordingToast;
    }

    // *** stream preview

    public View getStreamPreview() {
        // Delegates storage to the widgets holder so the preview container in the right toolbar
        // can host it.
        return getWidgets().getStreamPreview();
    }

    public void setStreamPreview(View streamPreview) {
        getWidgets().setStreamPreview(streamPreview);
    }

    public boolean isSwitchCameraButtonHidden() {
        return _switchCameraButtonHidden;
    }

    public void setSwitchCameraButtonHidden(boolean switchCameraButtonHidden) {
        // Only the default (no feature) middle toolbar shows this button, so only then is that
        // area rebuilt.
        if (_switchCameraButtonHidden == switchCameraButtonHidden)
            return;

        _switchCameraButtonHidden = switchCameraButtonHidden;

        if (getActiveFeature() == Feature.NONE)
            updateToolbarMiddleWidgets();
    }

    public boolean isTakePictureButtonHidden() {
        return _takePictureButtonHidden;
    }

    public void setTakePictureButtonHidden(boolean takePictureButtonHidden) {
        // Same rule as the switch camera button: rebuilt only while no feature is active.
        if (_takePictureButtonHidden == takePictureButtonHidden)
            return;

        _takePictureButtonHidden = takePictureButtonHidden;

        if (getActiveFeature() == Feature.NONE)
            updateToolbarMiddleWidgets();
    }

    protected List<View> getToolbarLeftWidgets() {
        return Utilities.replaceIfNull(_toolbarLeftWidgets, Collections.emptyList());
    }

    protected void setToolbarLeftWidgets(List<View> toolbarLeftWidgets) {
        // Left area changes go through the same equality check, focus manager update and
        // view-created install as the floating areas.
        if (Utilities.areObjectsEqual(_toolbarLeftWidgets, toolbarLeftWidgets))
            return;

        _toolbarLeftWidgets = toolbarLeftWidgets;

        getWidgetFocusManager().setToolbarLeftWidgets(toolbarLeftWidgets);

        if (isViewCreated())
            installToolbarLeftWidgets();
    }

    protected List<View> getToolbarMiddleWidgets() {
        return Utilities.replaceIfNull(_toolbarMiddleWidgets, Collections.emptyList());
    }

    protected void setToolbarMiddleWidgets(List<View> toolbarMiddleWidgets) {
        // Installing the middle area also refreshes the drawing tool selection.
        if (Utilities.areObjectsEqual(_toolbarMiddleWidgets, toolbarMiddleWidgets))
            return;

        _toolbarMiddleWidgets = toolbarMiddleWidgets;

        getWidgetFocusManager().setToolbarMiddleWidgets(toolbarMiddleWidgets);

        if (isViewCreated()) {
            installToolbarMiddleWidgets();
        }
    }

    protected List<View> getToolbarRightWidgets() {
        return Utilities.replaceIfNull(_toolbarRightWidgets, Collections.emptyList());
    }

    protected void setToolbarRightWidgets(List<View> toolbarRightWidgets) {
        if (Utilities.areObjectsEqual(_toolbarRightWidgets, toolbarRightWidgets))
            return;

        _toolbarRightWidgets = toolbarRightWidgets;

        getWidgetFocusManager().setToolbarRightWidgets(toolbarRightWidgets);

        if (isViewCreated())
            installToolbarRightWidgets();
    }

    public boolean isTorchButtonHidden() {
        return _torchButtonHidden;
    }

    public void setTorchButtonHidden(boolean torchButtonHidden) {
        // Only the default middle toolbar holds the torch button.
        if (_torchButtonHidden == torchButtonHidden)
            return;

        _torchButtonHidden = torchButtonHidden;

        if (getActiveFeature() == Feature.NONE)
            updateToolbarMiddleWidgets();
    }

    /**
     * The focus manager receives every list assigned to the four toolbar and floating setters.
     */
    protected AssistanceHUDWidgetFocusManager getWidgetFocusManager() {
        return _widgetFocusManager;
    }


    /**
     * Single widget holder for the fragment; the same button instances are reused across toolbar
     * rebuilds.
     */
    protected AssistanceHUDWidgets getWidgets() {
        return _widgets;
    }


    // *** zoom panel

    public boolean isZoomPanelVisible() {
        return _zoomPanelVisible;
    }

    public void setZoomPanelVisible(boolean zoomPanelVisible) {
        // Only the BLINK, META_ZOOM, PENCIL and TEXT group shows the zoom button, so a reload is
        // needed only while a drawing tool is active.
        if (_zoomPanelVisible == zoomPanelVisible)
            return;

        _zoomPanelVisible = zoomPanelVisible;

        if (getActiveDrawingTool() != null)
            reloadActiveFeature();
    }


    protected void cancelFeatureOrDrawingTool() {
        // Stays true unless the active tool can step back to a parent tool, in which case only the
        // tool changes and the feature stays on.
        boolean canCancelToolShouldNotifyDelegate = true;

        Feature activeFeature = getActiveFeature();

        // With any other feature, including NONE, the tool switch is skipped and the delegate is
        // asked to turn the feature off.
        switch (activeFeature) {
            case AUGMENTED_REALITY:
            case FREEZE:
            case PHOTO_SHARING:

                Tool drawingTool = getActiveDrawingTool();
                // For example an active ALARM_CIRCLE_GLOVES gives ALARM_CIRCLES, SHAPES_V gives
                // PENCIL, while PENCIL, TEXT, BLINK, META_ZOOM or no tool give null and so end the
                // feature.
                Tool cancelledDrawingTool = getDrawingToolForCancelledDrawingTool(drawingTool);

                // Handle cancelled drawing tool

                if (cancelledDrawingTool != null) {
                    // Every case clears the flag so the feature is kept; whatever tool a branch
                    // sets, the call after the switch leaves cancelledDrawingTool as the active
                    // tool.
                    switch (cancelledDrawingTool) {

                        case ALARM_CIRCLE_BOOTS:
                        case ALARM_CIRCLE_EAR_PROTECTION:
                        case ALARM_CIRCLE_EYE_PROTECTION:
                        case ALARM_CIRCLE_GLOVES:
                            canCancelToolShouldNotifyDelegate = false;
                            setActiveDrawingTool(Tool.ALARM_CIRCLES);

                            break;

                        case ALARM_RECT_HARMFUL:
                        case ALARM_RECT_TOXIC:
                            canCancelToolShouldNotifyDelegate = false;
                            setActiveDrawingTool(Tool.ALARM_RECTS);

                            break;

                        case ALARM_TRIANGLE_DANGER_1:
                        case ALARM_TRIANGLE_DANGER_2:
                        case ALARM_TRIANGLE_FALLING:
                        case ALARM_TRIANGLE_FLAMMABLE:
                        case ALARM_TRIANGLE_HIGH_VOLTAGE:
                        case ALARM_TRIANGLE_HOT_SURFACE:
                        case ALARM_TRIANGLE_TRIPPING:
                            canCancelToolShouldNotifyDelegate = false;
                            setActiveDrawingTool(Tool.ALARM_TRIANGLES);

                            break;

                        case PENCIL:
                            canCancelToolShouldNotifyDelegate = false;

                            break;

                        case TEXT:
                            canCancelToolShouldNotifyDelegate = false;
                            setActiveDrawingTool(Tool.PENCIL);

                            break;

                        case ALARM_CIRCLES:
                        case ALARM_RECTS:
                        case ALARM_TRIANGLES:
                        case ARROW_SPINNING_CLOCKWISE:
                        case ARROW_SPINNING_COUNTERCLOCKWISE:
                        case ARROW_STRAIGHT:
                        case SHAPES_OVAL:
                        case SHAPES_QUESTION_MARK:
                        case SHAPES_DIGIT_MARK:
                        case SHAPES_RECT:
                        case SHAPES_V:
                        case SHAPES_X:
                            canCancelToolShouldNotifyDelegate = false;
                            setActiveDrawingTool(Tool.PENCIL);
                    }

                    // Leaves the parent tool active; the middle toolbar is rebuilt through
                    // setActiveDrawingTool and now shows the parent's group.
                    setActiveDrawingTool(cancelledDrawingTool);
                }

                break;
        }

        // Handle cancelled feature

        if (canCancelToolShouldNotifyDelegate)
            notifyDelegateToggleFeature(activeFeature, false);
    }

    private void cleanupSpeechFile() {
        // The field keeps its reference after deletion, so a later replay reopens a file that no
        // longer exists.
        File speechFile = getLastFile();
        if (speechFile != null) {
            speechFile.delete();
        }
    }

    /**
     * Maps a tool to the tool one level up: group members go to their group tool, group tools,
     * arrows and shapes go to PENCIL, and anything else, including null, yields null.
     */
    protected Tool getDrawingToolForCancelledDrawingTool(Tool drawingTool) {
        if (drawingTool == null)
            return null;

        switch (drawingTool) {
            case ALARM_CIRCLES:
            case ALARM_RECTS:
            case ALARM_TRIANGLES:
            case ARROW_SPINNING_CLOCKWISE:
            case ARROW_SPINNING_COUNTERCLOCKWISE:
            case ARROW_STRAIGHT:
            case SHAPES_OVAL:
            case SHAPES_QUESTION_MARK:
            case SHAPES_DIGIT_MARK:
            case SHAPES_RECT:
            case SHAPES_V:
            case SHAPES_X:
                return Tool.PENCIL;

            case ALARM_CIRCLE_BOOTS:
            case ALARM_CIRCLE_EAR_PROTECTION:
            case ALARM_CIRCLE_EYE_PROTECTION:
            case ALARM_CIRCLE_GLOVES:
                return Tool.ALARM_CIRCLES;

            case ALARM_RECT_HARMFUL:
            case ALARM_RECT_TOXIC:
                return Tool.ALARM_RECTS;

            case ALARM_TRIANGLE_DANGER_1:
            case ALARM_TRIANGLE_DANGER_2:
            case ALARM_TRIANGLE_FALLING:
            case ALARM_TRIANGLE_FLAMMABLE:
            case ALARM_TRIANGLE_HIGH_VOLTAGE:
            case ALARM_TRIANGLE_HOT_SURFACE:
            case ALARM_TRIANGLE_TRIPPING:
                return Tool.ALARM_TRIANGLES;

            default:
                return null;
        }
    }

    protected void destroyBroadcastReceivers() {
        // Without a context there is no LocalBroadcastManager to unregister from, so the stored
        // receivers are left untouched.
        Context context = getContext();

        if (context == null)
            return;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Remove translation direction receiver

        BroadcastReceiver translationDirectionReceiver = getTranslationDirectionReceiver();

        if (translationDirectionReceiver != null) {
            localBroadcastManager.unregisterReceiver(translationDirectionReceiver);
            // Cleared after unregistering so a second call does nothing for this receiver.
            setTranslationDirectionReceiver(null);
        }

        // Remove translation receiver

        BroadcastReceiver translationReceiver = getTranslationReceiver();

        if (translationReceiver != null) {
            localBroadcastManager.unregisterReceiver(translationReceiver);
            // Same for the translation receiver, which may never have been registered when no user
            // code was set.
            setTranslationReceiver(null);
        }
    }

    public void play(String to, String text) {
        // The request asks for LINEAR16 audio, which the completion then opens as a wav file.
        TextToSpeechData data = new TextToSpeechData(text, new CountryLanguage(LocaleUtils.toLocale(to)), "LINEAR16");

        // With no temporary file the method returns before the button is disabled, so the button
        // state stays consistent.
        File file = Files.newTemporaryFile("voice.wav");

        if (file == null)
            return;

        // Disabled with the "playing" reason so setSpeechButtonEnabled does not show the "other
        // speaking" dialog.
        setSpeechButtonEnabled(false, "playing"); // to prevent multiple use

        final String TAG = getLogTag();

        // On success the downloaded file is played and remembered for replay; a failure is only
        // logged; the third block posts setSpeechButtonEnabled(true, "playing") to the UI thread.
        Blocks.SimpleCompletion completion = new Blocks.SimpleCompletion(() -> {
            Logger.logInfo(TAG, "Text to speech conversion executed.");

            try {
                WavFile theFile = WavFile.openWavFile(file);
                getStreamPlayer().playStream(theFile);
                // Remembered only after playStream was called without throwing, so replay never
                // gets a file that failed to open here.
                setLastFile(file);

            } catch (IOException | WavFileException e) {
                Logger.logError(TAG, "Failed to play speech file.", e);
            }
        }, error -> Logger.logError(TAG, "Failed to execute text to speech conversion.", error), () -> runOnUiThread(() -> setSpeechButtonEnabled(true, "playing")));

        // Expert mode authenticates with the operator's user name and web token, any other mode
        // with the customer code and web token.
        String email;
        String token;

        // Expert Mode

        if (Persistence.isExpertModeActive()) {
            ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();

            Expert expert = expertCoreManager.getOperator();

            if (expert == null) {
                // Each early return below re-enables the button itself, because no request is sent
                // and the completion will never run.
                setSpeechButtonEnabled(true, "playing");
                return;
            }

            email = expert.userName;
            token = expert.webToken;

            // Make sure that the requirements are met

            if (Strings.isEmptyString(email) || Strings.isNullOrEmptyString(token)) {
                setSpeechButtonEnabled(true, "playing");
                return;
            }

            // Perform the request

            expertCoreManager
                    .getNetworkInterface()
                    .requestTextToSpeechConversion(email, token, data, file, completion);

            // Returns so the customer path below is not also run in expert mode.
            return;
        }

        CustomerCoreManager customerCoreManager = CustomerCoreManager.getSharedInstance();

        Customer customer = customerCoreManager.getCustomer();

        if (customer == null) {
            setSpeechButtonEnabled(true, "playing");
            return;
        }

        email = customer.code;
        token = customer.webToken;

        // Make sure that the requirements are met

        if (Strings.isEmptyString(email) || Strings.isNullOrEmptyString(token)) {
            setSpeechButtonEnabled(true, "playing");
            return;
        }

        // Perform the request

        customerCoreManager
                .getNetworkInterface()
                .requestTextToSpeechConversion(email, token, data, file, completion);
    }

    public boolean replay() {
        // Plays the stored file again without a network request; returns false when there is none
        // or opening or playing it throws.
        File lastPlayedFile = getLastFile();

        if (lastPlayedFile != null) {

            try {
                getStreamPlayer().playStream(WavFile.openWavFile(lastPlayedFile));

                // True means playback was started, not that it finished.
                return true;

            } catch (IOException | WavFileException e) {
                Logger.logError(getLogTag(), "Error when play file: ", e);
            }
        }

        return false;
    }

    protected void prepareBroadcastReceivers() {
        Context context = getContext();

        // Without a context nothing is registered, and the receiver fields stay null.
        if (context == null)
            return;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Receivers and the settings callback capture only a weak reference, so they stop acting
        // once the fragment is collected.
        WeakReference<AssistanceHUDFragment> weakThis = Utilities.weakWrapObject(this);

        // add translation direction observer
        BroadcastReceiver translationDirectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AssistanceHUDFragment fragment = weakThis.get();
                if (fragment == null)
                    return;

                // A missing or wrongly typed extra becomes null, which disables translation and
                // removes the speech button on the following rebuild.
                TranslationDirection translationDirection = Utilities.filterByType(intent.getSerializableExtra("TRANSLATION_DIRECTION"), TranslationDirection.class);

                fragment.setTranslationDirection(translationDirection);

                // The speech button's presence depends on the direction, so the floating widgets
                // are rebuilt.
                fragment.updateFloatingWidgets();
            }
        };

        // Stored before registration so destroyBroadcastReceivers can always find and unregister
        // it.
        setTranslationDirectionReceiver(translationDirectionReceiver);

        localBroadcastManager.registerReceiver(translationDirectionReceiver, new IntentFilter("TRANSLATION_DIRECTION_ACTION"));

        // add text to speech observer
        if (getUserCode() == null)
            return;

        BroadcastReceiver translationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing translation still shows the recognized dialog with the source text;
                // only playback is skipped.
                OldChatMessageTranslation translation = Utilities.filterByType(intent.getSerializableExtra("TRANSLATION"), OldChatMessageTranslation.class);
                String translationSourceText = intent.getStringExtra("SOURCE_MESSAGE");
                String roomName = intent.getStringExtra("TITLE");

                AssistanceHUDFragment fragment = weakThis.get();

                if (fragment == null)
                    return;

                Delegate delegate = fragment.getDelegate();
                if (delegate != null) {
                    delegate.showRecognizedDialog(AssistanceHUDFragment.this, roomName, translationSourceText, translation, false);
                }

                // Text-to-speech runs only when a translation of the right type arrived.
                if (translation != null)
                    fragment.playTranslation(translation);

                fragment.updateFloatingWidgets();
            }
        };

        setTranslationReceiver(translationReceiver);

        // Only expert mode loads the chat room's translation settings up front; in other modes the
        // direction comes only from the direction broadcast.
        if (Persistence.isExpertModeActive()) {
            final String TAG = getLogTag();

            ExpertCoreManager
                    .getSharedInstance()
                    .getNetworkInterface()
                    .loadChatRoomTranslationSettings(getUserCode(), new Blocks.Completion<>(chatRoomTranslationSettings -> {
                        Logger.logInfo(TAG, "Chat room translation settings loaded.");

                        AssistanceHUDFragment fragment = weakThis.get();
                        if (fragment == null)
                            return;

                        // Builds the direction from the loaded settings; a missing language leaves
                        // that side unset.
                        TranslationDirection translationDirection = new TranslationDirection();
                        CountryLanguage companyLanguage = chatRoomTranslationSettings.companyLanguage;

                        if (companyLanguage != null)
                            translationDirection.setCompanyLang(companyLanguage.toString());

                        CountryLanguage customerLanguage = chatRoomTranslationSettings.customerLanguage;

                        if (customerLanguage != null)
                            translationDirection.setCustomerLang(customerLanguage.toString());

                        translationDirection.setTts_stt_status(chatRoomTranslationSettings.isTranslationEnabled);
                        fragment.setTranslationDirection(translationDirection);
                        // The settings callback may arrive off the UI thread, so the widget
                        // rebuild is posted to it.
                        fragment.runOnUiThread(fragment::updateFloatingWidgets);
                    }, e -> {
                        Logger.logError(TAG, "Failed to load chat room translation settings.", e);
                    }));
        }

        // Registered even if the settings load fails, so translations still arrive.
        localBroadcastManager.registerReceiver(translationReceiver, new IntentFilter("TRANSLATION_RECEIVED_ACTION"));
    }

    public void playTranslation(OldChatMessageTranslation messageTranslation) {
        // Plays the translated text in the translation's target language.
        play(messageTranslation.getTo(), messageTranslation.getText());
    }

    private void startSpeechRecorder() {
        // A second start while recording is ignored, so touch and click paths cannot start two
        // recordings.
        if (isRecordingMessage())
            return;

        setRecordingMessage(true);

        // Remote audio is silenced during recording and re-enabled in stopSpeechRecorder.
        PeerConnectionClient.getSharedInstance().getRemoteAudioTrack().setEnabled(false);

        // Focusable and WearML-ready modes show a Snackbar; other devices show the delegate's
        // translating dialog.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE || Smartglasses.IS_WEARML_READY) {
            // The voice command on the speech button is swapped to the "speech off" phrase while
            // recording.
            if (Smartglasses.IS_WEARML_READY)
                AssistanceHUDWidgets.registerWearMLVoiceCommand(getWidgets().getSpeechButton().opt(), getString(R.string.voice_command_assistance_speech_off), WearML.OverlayOrientation.LEFT);

            View view = getView();
            if (view != null) {
                Snackbar speechMessageRecordingToast = Snackbar.make(view, R.string.stt_translating, Snackbar.LENGTH_INDEFINITE);

                setSpeechMessageRecordingToast(speechMessageRecordingToast);

                speechMessageRecordingToast.show();
            }
        } else {

            Delegate delegate = getDelegate();
            if (delegate != null) {
                delegate.showTranslatingDialog(this, getString(R.string.stt_translating));
            }

        }

        // Must run before the delegate toggles recording, so it captures the microphone state as
        // the user left it.
        setShouldMuteMicrophoneAfterMessageRecording(!isMicrophoneActive());

        toggleSpeechRecord();
    }

    private void stopSpeechRecorder() {
        // Stopping when not recording does nothing, which also keeps the microphone state
        // untouched.
        if (!isRecordingMessage())
            return;

        // Tells the delegate to stop recording before the microphone is muted again.
        toggleSpeechRecord();

        if (shouldMuteMicrophoneAfterMessageRecording()) {
            setMicrophoneActive(false);
        }

        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE || Smartglasses.IS_WEARML_READY) {
            if (Smartglasses.IS_WEARML_READY)
                AssistanceHUDWidgets.registerWearMLVoiceCommand(getWidgets().getSpeechButton().opt(), getString(R.string.voice_command_assistance_speech_on), WearML.OverlayOrientation.LEFT);

            Snackbar speechMessageRecordingToast = getSpeechMessageRecordingToast();
            if (speechMessageRecordingToast != null) {
                speechMessageRecordingToast.dismiss();
                setSpeechMessageRecordingToast(null);
            }
        }

        // Cleared after the indicator is removed; remote audio comes back last.
        setRecordingMessage(false);

        PeerConnectionClient.getSharedInstance().getRemoteAudioTrack().setEnabled(true);
    }

    protected void toggleDrawingTool(Tool drawingTool) {
        // Choosing the tool that is already active acts as cancel, stepping back to the parent
        // tool or ending the feature.
        if (getActiveDrawingTool() == drawingTool)
            cancelFeatureOrDrawingTool();
        else
            setActiveDrawingTool(drawingTool);
    }

    public void toggleFeature(Feature feature) {
        // NONE cannot be toggled on or off.
        if (feature == Feature.NONE)
            return;

        Feature activeFeature = getActiveFeature();

        if (activeFeature == feature) {
            cancelFeatureOrDrawingTool();

        } else {

            // A different feature requested while one is active is ignored; the current feature
            // must be cancelled first.
            if (activeFeature == Feature.NONE)
                notifyDelegateToggleFeature(feature, true);
        }
    }

    private void toggleSpeechRecord() {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.toggleSpeechRecord(this);
        }
    }

    /**
     * Click path for the speech button: stops an ongoing recording or starts a new one.
     */
    private void toggleSpeechRecorder() {
        // Stop if currently recording a message

        if (isRecordingMessage()) {
            stopSpeechRecorder();

            return;
        }

        startSpeechRecorder();
    }

    protected void toggleTorch() {
        // The local flag changes first so the button updates, then the delegate is told the new
        // state.
        boolean torchActive = !isTorchActive();

        setTorchActive(torchActive);

        notifyDelegateToggleTorch(torchActive);
    }

    protected String getDurationString() {
        long duration = getDuration();
        // Example: 3,725,000 ms gives 1 hour, 125,000 ms left, 2 minutes and 5 seconds, printed as
        // "01 : 02 : 05"; hours are not capped at 24.
        long hoursValue = duration / 3600000;
        long millisLeft = duration % 3600000;
        long minutesValue = millisLeft / 60000;
        long secondsValue = millisLeft % 60000 / 1000;
        return String.format(Locale.getDefault(), "%02d : %02d : %02d", hoursValue, minutesValue, secondsValue);
    }

    protected void notifyDelegateClearShapes() {
        // Each notifyDelegate helper drops the call silently when the delegate is gone.
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onClearShapes(this);
        }
    }

    protected void notifyDelegateSendChatMessage(String message) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onSendChatMessage(this, message);
        }
    }

    protected void notifyDelegateStopAssistance() {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onStopAssistance(this);
        }
    }

    protected void notifyDelegateSwitchCamera() {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onSwitchCamera(this);
        }
    }

    protected void notifyDelegateTakePicture() {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onTakePicture(this);
        }
    }

    /**
     * Used both to start a feature (from toggleFeature) and to stop one (from
     * cancelFeatureOrDrawingTool); the delegate decides what the active feature becomes.
     */
    protected void notifyDelegateToggleFeature(Feature feature, boolean enabled) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onToggleFeature(this, feature, enabled);
        }
    }

    protected void notifyDelegateToggleTorch(boolean isTorchActive) {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onToggleTorch(this, isTorchActive);
        }
    }

    protected void notifyDelegateUndoLastShape() {
        Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onUndoLastShape(this);
        }
    }

    protected void notifyObserversActiveDrawingToolValueChanged(Tool newActiveDrawingTool, Tool previousActiveDrawingTool) {
        // Observer notifications pass this fragment with the new and previous values.
        getObserversController().notifyObservers(observer -> observer.onActiveDrawingToolValueChanged(this, newActiveDrawingTool, previousActiveDrawingTool), false);
    }

    protected void notifyObserversBandwidthValueChanged(int bandwidth, int previousBandwidth) {
        getObserversController().notifyObservers(observer -> observer.onBandwidthValueChanged(this, bandwidth, previousBandwidth), false);
    }

    protected void notifyObserversMicrophoneActiveValueChanged(boolean microphoneActive, boolean previousMicrophoneActive) {
        getObserversController().notifyObservers(observer -> observer.onMicrophoneActiveValueChanged(this, microphoneActive, previousMicrophoneActive), false);
    }

    protected void notifyObserversScreenRecordActiveValueChanged(boolean screenRecordActive, boolean previousScreenRecordActive) {
        getObserversController().notifyObservers(observer -> observer.onScreenRecordActiveValueChanged(this, screenRecordActive, previousScreenRecordActive), false);
    }

    protected void notifyObserversTakingPictureValueChanged(boolean takingPicture, boolean previousTakingPicture) {
        getObserversController().notifyObservers(observer -> observer.onTakingPictureValueChanged(this, takingPicture, previousTakingPicture), false);
    }


    public Delegate getDelegate() {
        // Null once the delegate has been collected or was never set.
        return Utilities.unwrapObject(_delegate);
    }


    public void setDelegate(Delegate delegate) {
        // Only a weak reference is kept, so the caller must hold the delegate strongly for as long
        // as it should receive calls.
        _delegate = Utilities.weakWrapObject(delegate);
    }


    protected ObserversController<Observer> getObserversController() {
        return _observersController;
    }

    public void addObserver(Observer observer) {
        getObserversController().addObserver(observer);
    }


    public void removeObserver(Observer observer) {
        getObserversController().removeObserver(observer);
    }

    // *** toolbars and floating widgets

    protected void installFloatingBottomWidgets() {
        // Each no-argument install method does nothing without a binding, so it is safe to call
        // after onDestroyView.
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            installFloatingBottomWidgets(binding);
    }

    protected void installFloatingBottomWidgets(AssistanceHudFragmentBinding binding) {
        // Builds a new widget list here instead of reading the stored one.
        installWidgets(binding.floatingBottomItemsContainer, newFloatingBottomWidgets());
    }

    protected void installFloatingTopWidgets() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            installFloatingTopWidgets(binding);
    }

    protected void installFloatingTopWidgets(AssistanceHudFragmentBinding binding) {
        // Same as the bottom area: installs a freshly built list.
        installWidgets(binding.floatingTopItemsContainer, newFloatingTopWidgets());
    }

    protected void installToolbarLeftWidgets() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            installToolbarLeftWidgets(binding);
    }

    protected void installToolbarLeftWidgets(AssistanceHudFragmentBinding binding) {
        // The left area installs the stored list set by setToolbarLeftWidgets.
        installWidgets(binding.toolbarItemsLeftArea, getToolbarLeftWidgets());
    }

    protected void installToolbarMiddleWidgets() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            installToolbarMiddleWidgets(binding);
    }

    protected void installToolbarMiddleWidgets(AssistanceHudFragmentBinding binding) {
        installWidgets(binding.toolbarItemsMiddleArea, getToolbarMiddleWidgets());

        // After re-adding the buttons their selected flags are reset from the active tool.
        updateActiveDrawingToolSelection();
    }

    protected void installToolbarRightWidgets() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            installToolbarRightWidgets(binding);
    }

    protected void installToolbarRightWidgets(AssistanceHudFragmentBinding binding) {
        installWidgets(binding.toolbarItemsRightArea, getToolbarRightWidgets());
    }

    protected void installWidgets(LinearLayout linearLayout, List<View> widgets) {
        // The container is emptied first so widgets from the previous layout do not remain.
        linearLayout.removeAllViews();
        // An empty list hides the area entirely so it takes no space.
        linearLayout.setVisibility((widgets.size() == 0) ? View.GONE : View.VISIBLE);

        for (View widget : widgets) {
            // The same button instances are reused between rebuilds; a View can only have one
            // parent, and addView throws if it still has one.
            Views.removeViewFromParent(widget);

            linearLayout.addView(widget);
        }
    }

    protected List<View> newFloatingBottomWidgets() {
        Context context = getContext();

        // Returns an empty list when detached from a context.
        return (context == null)
                ? new ArrayList<>()
                : newFloatingBottomWidgets(context);
    }

    protected List<View> newFloatingBottomWidgets(Context context) {
        List<View> floatingBottomWidgets = new ArrayList<>();

        // The bottom area always holds just the microphone button.
        floatingBottomWidgets.add(getWidgets().getMicrophoneButton().get(context));

        return floatingBottomWidgets;
    }

    protected List<View> newFloatingTopWidgets() {
        Context context = getContext();

        // Detached fragments get an immutable empty list here, unlike the other builders, which
        // return a new ArrayList.
        return (context == null)
                ? Collections.emptyList()
                : newFloatingTopWidgets(context);
    }

    protected List<View> newFloatingTopWidgets(Context context) {
        AssistanceHUDWidgets widgets = getWidgets();
        List<View> floatingTopWidgets = new ArrayList<>();

        // The stop button is always first.
        floatingTopWidgets.add(widgets.getStopButton().get(context));

        // WearML-ready devices never get the speech button here.
        if (!Smartglasses.IS_WEARML_READY) {

            // Only with an enabled translation locale: it also sets the recognizer language on the
            // peer connection, then adds the prepared speech button.
            Utilities.ifLet(getLocale(), (locale) -> {
                PeerConnectionClient.getSharedInstance().setCountryLanguageForRecognizer(new CountryLanguage(locale));
                floatingTopWidgets.add(prepareSpeechButton((ImageButton) widgets.getSpeechButton().get(context)));
            });
        }

        return floatingTopWidgets;
    }

    protected List<View> newToolbarLeftWidgets() {
        Context context = getContext();

        return (context == null)
                ? new ArrayList<>()
                : newToolbarLeftWidgets(context);
    }

    protected List<View> newToolbarLeftWidgets(Context context) {
        // Only the three drawing features have a left toolbar; any other feature gives an empty
        // area.
        switch (getActiveFeature()) {
            case AUGMENTED_REALITY:
                return newToolbarLeftWidgets(context, () -> getWidgets().getAugmentedRealityButton().get(context));

            case FREEZE:
                return newToolbarLeftWidgets(context, () -> getWidgets().getFreezeButton().get(context));

            case PHOTO_SHARING:
                return newToolbarLeftWidgets(context, () -> getWidgets().getPhotoSharingButton().get(context));

            default:
                return new ArrayList<>();
        }
    }

    private List<View> newToolbarLeftWidgets(Context context, Utilities.Getter<View> featureButtonGetter) {
        // The group button of the active tool takes precedence over the feature button.
        View button = getToolbarActiveDrawingToolGroupButton(context);

        if (button == null) {
            // With no group (for example PENCIL) and the cancel button hidden, the left area is
            // empty.
            if (isCancelFeatureButtonHidden())
                return new ArrayList<>();

            button = featureButtonGetter.get();
        }

        // The shown group or feature button is marked selected to show what cancel will leave.
        button.setSelected(true);

        List<View> toolbarLeftWidgets = new ArrayList<>();

        // The cancel button always comes first; for example an active SHAPES_V yields [cancel,
        // shapes group button].
        toolbarLeftWidgets.add(getWidgets().getCancelButton().get(context));
        toolbarLeftWidgets.add(button);

        return toolbarLeftWidgets;
    }

    protected List<View> newToolbarMiddleWidgets() {
        Context context = getContext();

        return (context == null)
                ? new ArrayList<>()
                : newToolbarMiddleWidgets(context);
    }

    /**
     * Builds the middle area and, as a side effect, normalizes the active tool and the drawing
     * tool list to match it.
     */
    protected List<View> newToolbarMiddleWidgets(Context context) {
        List<View> toolbarMiddleWidgets = new ArrayList<>();

        Tool activeDrawingTool = null;
        List<View> drawingTools = null;

        switch (getActiveFeature()) {
            case AUGMENTED_REALITY:
            case FREEZE:
            case PHOTO_SHARING:

                // Entering a drawing feature with no tool defaults it to PENCIL.
                activeDrawingTool = Utilities.replaceIfNull(getActiveDrawingTool(), Tool.PENCIL);
                // Touchless mode keeps the tool but shows no tool buttons, so drawingTools stays
                // null.
                if (!Smartglasses.IS_TOUCHLESS_MODE_ACTIVE) {
                    drawingTools = newToolbarMiddleWidgetsForDrawingTool(context, activeDrawingTool);
                    toolbarMiddleWidgets.addAll(drawingTools);
                }
                break;

            default:
                // Outside a drawing feature the active tool stays null, so the call below clears
                // any leftover tool.
                AssistanceHUDWidgets widgets = getWidgets();

                if (!isTorchButtonHidden())
                    toolbarMiddleWidgets.add(widgets.getTorchButton().get(context));

                if (!isSwitchCameraButtonHidden()) {
                    toolbarMiddleWidgets.add(widgets.getCameraButton().get(context));
                }

                if (!isTakePictureButtonHidden()) {
                    toolbarMiddleWidgets.add(widgets.getTakePictureButton().get(context));
                }

                // The chat message button is always part of the default middle area.
                toolbarMiddleWidgets.add(widgets.getChatMessageButton().get(context));
        }

        // False avoids starting another toolbar rebuild from inside this one.
        setActiveDrawingTool(activeDrawingTool, false);
        // Set after the tool so updateActiveDrawingToolSelection works on the new list when the
        // area is installed.
        setDrawingTools(drawingTools);

        return toolbarMiddleWidgets;
    }

    protected List<View> newToolbarMiddleWidgetsForDrawingTool(Context context, Tool drawingTool) {
        AssistanceHUDWidgets widgets = getWidgets();
        List<View> widgetGroup = new ArrayList<>();

        // With advanced buttons hidden, only the BLINK, META_ZOOM and PENCIL tools produce
        // buttons; every other tool yields an empty middle area.
        if (areAdvancedDrawingToolButtonsHidden()) {
            switch (drawingTool) {
                case BLINK:
                case META_ZOOM:
                case PENCIL:
                    if (!isDrawingToolBlinkButtonHidden())
                        widgetGroup.add(widgets.getDrawingToolBlinkButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolPencilButton().get(context));

                    break;
            }

        } else {
            // Shows the sibling buttons of the active tool's group; a group tool itself (for
            // example ALARM_CIRCLES) shows the group buttons one level up.
            switch (drawingTool) {
                case ALARM_CIRCLE_BOOTS:
                case ALARM_CIRCLE_EAR_PROTECTION:
                case ALARM_CIRCLE_EYE_PROTECTION:
                case ALARM_CIRCLE_GLOVES:
                    widgetGroup.add(widgets.getDrawingToolAlarmCircleEarProtectionButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmCircleEyeProtectionButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmCircleBootsButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmCircleGlovesButton().get(context));

                    break;

                case ALARM_CIRCLES:
                case ALARM_RECTS:
                case ALARM_TRIANGLES:
                    widgetGroup.add(widgets.getDrawingToolAlarmTrianglesButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmCirclesButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmRectsButton().get(context));

                    break;

                case ALARM_RECT_HARMFUL:
                case ALARM_RECT_TOXIC:
                    widgetGroup.add(widgets.getDrawingToolAlarmRectToxicButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmRectHarmfulButton().get(context));

                    break;

                case ALARM_TRIANGLE_DANGER_1:
                case ALARM_TRIANGLE_DANGER_2:
                case ALARM_TRIANGLE_FALLING:
                case ALARM_TRIANGLE_FLAMMABLE:
                case ALARM_TRIANGLE_HIGH_VOLTAGE:
                case ALARM_TRIANGLE_HOT_SURFACE:
                case ALARM_TRIANGLE_TRIPPING:
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleDanger2Button().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleDanger1Button().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleTrippingButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleFallingButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleHotSurfaceButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleFlammableButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmTriangleHighVoltageButton().get(context));

                    break;

                case ARROW_SPINNING_CLOCKWISE:
                case ARROW_SPINNING_COUNTERCLOCKWISE:
                case ARROW_STRAIGHT:
                    widgetGroup.add(widgets.getDrawingToolArrowStraightButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolArrowSpinningClockwiseButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolArrowSpinningCounterclockwiseButton().get(context));

                    break;

                case SHAPES_OVAL:
                case SHAPES_QUESTION_MARK:
                case SHAPES_DIGIT_MARK:
                case SHAPES_RECT:
                case SHAPES_V:
                case SHAPES_X:
                    // Rect and oval are left out only for AUGMENTED_REALITY with ARv2 support.
                    if (areOvalAndRectShapesSupported()) {
                        widgetGroup.add(widgets.getDrawingToolShapeRectButton().get(context));
                        widgetGroup.add(widgets.getDrawingToolShapeOvalButton().get(context));
                    }
                    widgetGroup.add(widgets.getDrawingToolShapeVButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolShapeXButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolShapeQuestionMarkButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolShapeDigitMarkButton().get(context));

                    break;

                case BLINK:
                case META_ZOOM:
                case PENCIL:
                case TEXT:
                    // The zoom button and its divider appear for photo sharing or when the zoom
                    // panel is switched visible.
                    if (getActiveFeature() == Feature.PHOTO_SHARING || isZoomPanelVisible()) {
                        widgetGroup.add(widgets.getZoomButton().get(context));
                        widgetGroup.add(widgets.getZoomDivider().get(context));
                    }

                    if (!isDrawingToolBlinkButtonHidden())
                        widgetGroup.add(widgets.getDrawingToolBlinkButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolPencilButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolTextButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolShapesButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolArrowsButton().get(context));
                    widgetGroup.add(widgets.getDrawingToolAlarmsButton().get(context));
            }

        }

        return widgetGroup;
    }

    protected List<View> newToolbarRightWidgets() {
        Context context = getContext();

        // Detached fragments get an empty right area.
        return (context == null)
                ? new ArrayList<>()
                : newToolbarRightWidgets(context);

    }

    protected List<View> newToolbarRightWidgets(Context context) {
        AssistanceHUDWidgets widgets = getWidgets();
        List<View> toolbarRightWidgets = new ArrayList<>();

        switch (getActiveFeature()) {
            case AUGMENTED_REALITY:
            case FREEZE:
            case PHOTO_SHARING:

                // Touchless mode shows neither undo nor recycle bin while drawing.
                if (!Smartglasses.IS_TOUCHLESS_MODE_ACTIVE) {
                    // Undo button
                    if (!areAdvancedDrawingToolButtonsHidden())
                        toolbarRightWidgets.add(widgets.getUndoButton().get(context));

                    // Recycle bin button
                    toolbarRightWidgets.add(widgets.getRecycleBinButton().get(context));
                }
                break;

            default:
                // Outside drawing features the right area holds the stream preview container.
                toolbarRightWidgets.add(widgets.getStreamPreviewContainer().get(context));

        }

        return toolbarRightWidgets;
    }

    @Override
    public void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        // The bar needs its layout listener and the progress view its styling before the first
        // state is drawn.
        prepareBandwidthBar();
        prepareProgressView();

        updateFloatingAlert();
        // Initial state

        updateFloatingWidgets();
        reloadActiveFeature();

        // Defaults

        updateBandwidthBar();
        updateDurationLabel();
        updateMicrophoneButtonState();
        updatePeerNameLabel();
        updateScreenRecordButtonState();
        updateSpeechButtonState();
        updateTakePictureButtonState();
        updateTorchButtonState();

        // WearML-ready devices get the WearML help hidden for this view.
        if (Smartglasses.IS_WEARML_READY)
            WearML.hideHelp(view);
    }

    // *** voice commands

    @Override
    protected void onPrepareVoiceCommands(Context context, Iristick.VoiceHandler voiceHandler) {
        // Each command is registered under two prefixes by registerVoiceCommand; the actions run
        // only while the fragment is still reachable.
        super.onPrepareVoiceCommands(context, voiceHandler);

        registerVoiceCommand(context, voiceHandler, getString(R.string.voice_command_assistance_microphone_mute), fragment -> fragment.setMicrophoneActive(!fragment.isMicrophoneActive()));

        registerVoiceCommand(context, voiceHandler, getString(R.string.voice_command_assistance_stop), AssistanceHUDFragment::notifyDelegateStopAssistance);

        registerVoiceCommand(context, voiceHandler, getString(R.string.voice_command_assistance_take_picture), AssistanceHUDFragment::notifyDelegateTakePicture);

        // This phrase toggles the torch whatever its current state.
        registerVoiceCommand(context, voiceHandler, getString(R.string.voice_command_assistance_torch_off), AssistanceHUDFragment::toggleTorch);
    }

    protected void prepareBandwidthBar() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding == null)
            return;

        // The filled width depends on the full area's width, which is known only after layout, so
        // the bar is recomputed whenever the bounds actually change.
        binding.bandwidthBar.fullArea.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom)
                return;

            updateBandwidthBar();
        });
    }

    protected void prepareProgressView() {
        Context context = getContext();

        if (context == null)
            return;

        AssistanceHudFragmentBinding binding = getBinding();

        if (binding == null)
            return;

        ProgressView progressView = binding.progressView;

        // Uses the flavor's font and a transparent content background.
        progressView.setTextFont(AppFlavor.get().getFont(context));

        Integer progressViewContentBackground = AppResources.getColor(context, R.color.transparent);
        // A null color leaves the view's default background.
        if (progressViewContentBackground != null)
            progressView.setContentBackground(progressViewContentBackground);
    }

    private ImageButton prepareSpeechButton(ImageButton speechButton) {
        // Reflects a recording that may already be running when the button is rebuilt.
        speechButton.setSelected(isRecordingMessage());

        WeakReference<AssistanceHUDFragment> weakThis = new WeakReference<>(this);

        // Touch handling: on non-WearML devices press-and-hold records (down starts, up, cancel or
        // outside stops); on WearML-ready devices only ACTION_UP acts, as a toggle.
        speechButton.setOnTouchListener((v, event) -> {
            AssistanceHUDFragment fragment = weakThis.get();
            if (fragment == null)
                return false;

            // Masking drops the pointer index bits so multi-touch variants match the plain action
            // codes.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (!Smartglasses.IS_WEARML_READY) {
                        fragment.stopSpeechRecorder();
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    if (!Smartglasses.IS_WEARML_READY) {
                        fragment.startSpeechRecorder();
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (Smartglasses.IS_WEARML_READY && !fragment.isRecordingMessage())
                        fragment.startSpeechRecorder();
                    else
                        fragment.stopSpeechRecorder();
                    // ACTION_UP is always consumed, so the button's click listener does not also
                    // fire from a touch.
                    return true;
            }

            return false;
        });

        return speechButton;
    }

    protected void presentChatMessageDialog() {
        Context context = getContext();

        if (context == null)
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // Not cancelable by back or outside taps; only the buttons or Enter close it.
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setTitle(R.string.operator_assistance_send_chat_message);

        EditText chatMessageInput = new EditText(context);

        alertDialogBuilder.setView(chatMessageInput);

        Blocks.Block sendChatMessageAction = () -> {
            // Whitespace is trimmed and an empty message is not sent.
            String chatMessage = chatMessageInput.getText().toString().trim();

            if (!Strings.isNullOrEmptyString(chatMessage))
                notifyDelegateSendChatMessage(chatMessage);
        };

        alertDialogBuilder.setNegativeButton(R.string.general_cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.general_send, (dialog, button) -> sendChatMessageAction.execute());

        alertDialogBuilder.setOnKeyListener((dialog, keyCode, event) -> {
            // Enter sends on key release only, so one press does not send twice, and the dialog is
            // dismissed by hand since no button was pressed.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                sendChatMessageAction.execute();

                dialog.dismiss();

                return true;
            }

            return false;
        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    public void reloadActiveFeature() {
        // Rebuilds all toolbar areas from the current feature and tool once the view exists.
        if (isViewCreated())
            updateToolbarWidgets();
    }

    protected void synchronizeReconnectingSocketsAlertMessage() {
        AssistanceHudFragmentBinding fragmentBinding = getBinding();

        if (fragmentBinding == null)
            return;

        // Takes a string resource id.
        fragmentBinding.progressView.setText(getReconnectingSocketsAlertMessage());
    }

    protected void synchronizeReconnectingSocketsAlertVisibility() {
        AssistanceHudFragmentBinding fragmentBinding = getBinding();

        if (fragmentBinding == null)
            return;

        fragmentBinding.progressView.setVisibility(isReconnectingSocketsAlertVisible() ? View.VISIBLE : View.GONE);
    }

    protected void updateActiveDrawingToolSelection() {
        // All buttons from the last middle build are deselected first, then only the one for the
        // active tool is selected.
        List<View> drawingTools = getDrawingTools();

        if (drawingTools != null) {
            for (View widget : drawingTools) {
                widget.setSelected(false);
            }
        }

        // Group tools such as ALARM_CIRCLES have no button here and select nothing.
        ImageButton selectedDrawingToolButton = optToolbarDrawingToolButton(getActiveDrawingTool());

        if (selectedDrawingToolButton != null) {
            selectedDrawingToolButton.setSelected(true);
        }
    }

    protected void updateBandwidthBar() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding == null)
            return;

        // Clamped to 0..100 then scaled, so a bandwidth of 150 fills the bar and a negative one
        // empties it.
        float bandwidthUsageRatio = Math.max(Math.min(getBandwidth(), 100.0f), 0.0f) / 100.0f;
        int fullAreaWidth = binding.bandwidthBar.fullArea.getWidth();
        View filledArea = binding.bandwidthBar.filledArea;
        ViewGroup.LayoutParams layoutParams = filledArea.getLayoutParams();

        // Example: bandwidth 75 on a 400-pixel area gives a ratio of 0.75 and a filled width of
        // 300.
        layoutParams.width = Math.round(fullAreaWidth * bandwidthUsageRatio);

        filledArea.setLayoutParams(layoutParams);
    }

    public void updateDurationLabel() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null)
            binding.timerLabel.setText(getDurationString());
    }

    private void updateFloatingAlert() {
        // No binding, no alert update.
        Utilities.ifLet(getBinding(), binding -> updateFloatingAlert(binding));
    }

    private void updateFloatingAlert(AssistanceHudFragmentBinding binding) {
        TextView floatingAlertText = binding.floatingAlertText;
        AssistanceProtocolHandler.BandwidthState bandwidthState = AssistanceProtocolHandler.BandwidthState.getState(getBandwidth());

        // Critical bandwidth wins over every other alert and hides the battery warning.
        if (bandwidthState == AssistanceProtocolHandler.BandwidthState.BANDWIDTH_CRITICAL) {
            floatingAlertText.setText(R.string.operator_assistance_bandwidth_warning);
            floatingAlertText.setVisibility(View.VISIBLE);

            return;
        }

        if (Iristick.isPocketUnitConnected()) {
            int batteryLevel = Iristick.getPocketUnitBatteryLevelPercentage();

            // At or below 20 percent the warning shows, so 20 shows the level and 21 hides the
            // alert.
            if (batteryLevel <= LOW_BATTERY_THRESHOLD) {
                floatingAlertText.setText(getString(R.string.iristick_battery_low, Integer.toString(batteryLevel)));

                floatingAlertText.setVisibility(View.VISIBLE);

                return;
            }
        }

        // With neither condition the alert is cleared and takes no space.
        floatingAlertText.setText(null);
        floatingAlertText.setVisibility(View.GONE);
    }

    protected void updateFloatingBottomWidgets() {
        setFloatingBottomWidgets(newFloatingBottomWidgets());
    }

    protected void updateFloatingTopWidgets() {
        setFloatingTopWidgets(newFloatingTopWidgets());
    }

    /**
     * Rebuilds both floating areas; called after translation settings change so the speech button
     * appears or disappears.
     */
    protected void updateFloatingWidgets() {
        updateFloatingBottomWidgets();
        updateFloatingTopWidgets();
    }

    protected void updateMicrophoneButtonState() {
        // opt() gives the button only if it exists; otherwise nothing is updated.
        ImageButton micButton = (ImageButton) getWidgets().getMicrophoneButton().opt();

        if (micButton == null)
            return;

        boolean active = isMicrophoneActive();

        // On WearML-ready devices the voice command phrase flips between mute and unmute to match
        // the current state.
        if (Smartglasses.IS_WEARML_READY)
            AssistanceHUDWidgets.registerWearMLVoiceCommand(micButton, getString(active
                            ? R.string.voice_command_assistance_microphone_mute_realware
                            : R.string.voice_command_assistance_microphone_unmute_realware),
                    WearML.OverlayOrientation.LEFT);

        micButton.setSelected(active);
    }

    protected void updatePeerNameLabel() {
        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null) {
            binding.peerNameLabel.setText(getPeerName());
            // Hidden during screen recording.
            binding.peerNameLabel.setVisibility(isScreenRecordActive() ? View.GONE : View.VISIBLE);
        }
    }

    protected void updateScreenRecordButtonState() {
        // No screen record button is placed by the builders here, so this affects only a button
        // placed by a subclass.
        ImageButton screenRecordButton = (ImageButton) getWidgets().getScreenRecordButton().opt();

        if (screenRecordButton != null)
            screenRecordButton.setSelected(isScreenRecordActive());
    }

    protected void updateSpeechButtonState() {
        // Mirrors the recording flag on the speech button when it exists.
        ImageButton speechButton = (ImageButton) getWidgets().getSpeechButton().opt();

        if (speechButton != null)
            speechButton.setSelected(isRecordingMessage());
    }

    protected void updateTakePictureButtonState() {
        ImageButton takePictureButton = (ImageButton) getWidgets().getTakePictureButton().opt();

        if (takePictureButton != null)
            takePictureButton.setSelected(isTakingPicture());
    }

    protected void updateToolbarLeftWidgets() {
        // Each update method builds a fresh list and passes it through the setter, which installs
        // it only when it differs.
        setToolbarLeftWidgets(newToolbarLeftWidgets());
    }

    protected void updateToolbarMiddleWidgets() {
        setToolbarMiddleWidgets(newToolbarMiddleWidgets());
    }

    protected void updateToolbarRightWidgets() {
        setToolbarRightWidgets(newToolbarRightWidgets());
    }

    protected void updateToolbarWidgets() {
        // Left is built before middle, so it uses the tool as it was before
        // newToolbarMiddleWidgets normalizes it.
        updateToolbarLeftWidgets();
        updateToolbarMiddleWidgets();
        updateToolbarRightWidgets();
    }


    protected void updateTorchButtonState() {
        ImageButton torchButton = (ImageButton) getWidgets().getTorchButton().opt();

        if (torchButton == null)
            return;

        boolean active = isTorchActive();

        // On WearML-ready devices the phrase switches between torch on and off depending on the
        // state.
        if (Smartglasses.IS_WEARML_READY)
            AssistanceHUDWidgets.registerWearMLVoiceCommand(torchButton, getString(active
                            ? R.string.voice_command_assistance_torch_off
                            : R.string.voice_command_assistance_torch_on),
                    WearML.OverlayOrientation.TOP);

        torchButton.setSelected(active);
    }


    // <Fragment lifecycle callbacks>-------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every widget created by the holder reports its clicks to onClick.
        getWidgets().setDefaultButtonOnClickListener(this);

        // Needs the user code already set; otherwise only the direction receiver is registered.
        prepareBroadcastReceivers();
        // Kept so onDestroy can remove the same observer.
        Iristick.addObserver(iristickObserver = new IristickObserver(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The binding is stored so all view updates can reach the layout; the root is returned to
        // the framework.
        AssistanceHudFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.assistance_hud_fragment, container, false);
        setBinding(binding);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the superclass call, so later updates see a null binding and skip view
        // work.
        setBinding(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes and clears the observer, so a second onDestroy does nothing here.
        Utilities.ifLet(iristickObserver, observer -> {
            Iristick.removeObserver(observer);
            iristickObserver = null;
        });

        // Receivers live from onCreate to onDestroy, outside the view lifecycle.
        destroyBroadcastReceivers();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies any alert message or visibility change made while the fragment was paused.
        synchronizeReconnectingSocketsAlertMessage();
        synchronizeReconnectingSocketsAlertVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The last spoken file is deleted on disk each time the fragment stops.
        cleanupSpeechFile();
    }


    protected AssistanceHudFragmentBinding getBinding() {
        return _binding;
    }

    protected void setBinding(AssistanceHudFragmentBinding binding) {
        _binding = binding;
    }

    /**
     * Returns the group button for tools inside a group, for example SHAPES_RECT gives the shapes
     * button; PENCIL, TEXT, BLINK, META_ZOOM and null give null.
     */
    protected View getToolbarActiveDrawingToolGroupButton(Context context) {
        Tool activeDrawingTool = getActiveDrawingTool();

        if (activeDrawingTool == null)
            return null;

        AssistanceHUDWidgets widgets = getWidgets();

        // Return the drawing tool group button that matches the active drawing tool

        switch (activeDrawingTool) {
            case ALARM_CIRCLE_BOOTS:
            case ALARM_CIRCLE_EAR_PROTECTION:
            case ALARM_CIRCLE_EYE_PROTECTION:
            case ALARM_CIRCLE_GLOVES:
                return widgets.getDrawingToolAlarmCirclesButton().get(context);

            case ALARM_CIRCLES:
            case ALARM_RECTS:
            case ALARM_TRIANGLES:
                return widgets.getDrawingToolAlarmsButton().get(context);

            case ARROW_SPINNING_CLOCKWISE:
            case ARROW_SPINNING_COUNTERCLOCKWISE:
            case ARROW_STRAIGHT:
                return widgets.getDrawingToolArrowsButton().get(context);

            case SHAPES_OVAL:
            case SHAPES_QUESTION_MARK:
            case SHAPES_DIGIT_MARK:
            case SHAPES_RECT:
            case SHAPES_V:
            case SHAPES_X:
                return widgets.getDrawingToolShapesButton().get(context);

            case ALARM_RECT_HARMFUL:
            case ALARM_RECT_TOXIC:
                return widgets.getDrawingToolAlarmRectsButton().get(context);

            case ALARM_TRIANGLE_DANGER_1:
            case ALARM_TRIANGLE_DANGER_2:
            case ALARM_TRIANGLE_FALLING:
            case ALARM_TRIANGLE_FLAMMABLE:
            case ALARM_TRIANGLE_HIGH_VOLTAGE:
            case ALARM_TRIANGLE_HOT_SURFACE:
            case ALARM_TRIANGLE_TRIPPING:
                return widgets.getDrawingToolAlarmTrianglesButton().get(context);

            default:
                return null;
        }
    }

    /**
     * Maps each concrete tool to its own button through opt(), so it returns null for a button not
     * yet created; group tools return null.
     */
    protected ImageButton optToolbarDrawingToolButton(Tool drawingTool) {
        if (drawingTool == null)
            return null;

        AssistanceHUDWidgets widgets = getWidgets();

        // Return the drawing tool button that matches the given drawing tool

        switch (drawingTool) {
            case ALARM_CIRCLE_BOOTS:
                return (ImageButton) widgets.getDrawingToolAlarmCircleBootsButton().opt();

            case ALARM_CIRCLE_EAR_PROTECTION:
                return (ImageButton) widgets.getDrawingToolAlarmCircleEarProtectionButton().opt();

            case ALARM_CIRCLE_EYE_PROTECTION:
                return (ImageButton) widgets.getDrawingToolAlarmCircleEyeProtectionButton().opt();

            case ALARM_CIRCLE_GLOVES:
                return (ImageButton) widgets.getDrawingToolAlarmCircleGlovesButton().opt();

            case ALARM_RECT_HARMFUL:
                return (ImageButton) widgets.getDrawingToolAlarmRectHarmfulButton().opt();

            case ALARM_RECT_TOXIC:
                return (ImageButton) widgets.getDrawingToolAlarmRectToxicButton().opt();

            case ALARM_TRIANGLE_DANGER_1:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleDanger1Button().opt();

            case ALARM_TRIANGLE_DANGER_2:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleDanger2Button().opt();

            case ALARM_TRIANGLE_FALLING:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleFallingButton().opt();

            case ALARM_TRIANGLE_FLAMMABLE:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleFlammableButton().opt();

            case ALARM_TRIANGLE_HIGH_VOLTAGE:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleHighVoltageButton().opt();

            case ALARM_TRIANGLE_HOT_SURFACE:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleHotSurfaceButton().opt();

            case ALARM_TRIANGLE_TRIPPING:
                return (ImageButton) widgets.getDrawingToolAlarmTriangleTrippingButton().opt();

            case ARROW_SPINNING_CLOCKWISE:
                return (ImageButton) widgets.getDrawingToolArrowSpinningClockwiseButton().opt();

            case ARROW_SPINNING_COUNTERCLOCKWISE:
                return (ImageButton) widgets.getDrawingToolArrowSpinningCounterclockwiseButton().opt();

            case ARROW_STRAIGHT:
                return (ImageButton) widgets.getDrawingToolArrowStraightButton().opt();

            case BLINK:
                return (ImageButton) widgets.getDrawingToolBlinkButton().opt();

            case META_ZOOM:
                return (ImageButton) widgets.getZoomButton().opt();

            case PENCIL:
                return (ImageButton) widgets.getDrawingToolPencilButton().opt();

            case SHAPES_OVAL:
                return (ImageButton) widgets.getDrawingToolShapeOvalButton().opt();

            case SHAPES_QUESTION_MARK:
                return (ImageButton) widgets.getDrawingToolShapeQuestionMarkButton().opt();

            case SHAPES_DIGIT_MARK:
                return (ImageButton) widgets.getDrawingToolShapeDigitMarkButton().opt();

            case SHAPES_RECT:
                return (ImageButton) widgets.getDrawingToolShapeRectButton().opt();

            case SHAPES_V:
                return (ImageButton) widgets.getDrawingToolShapeVButton().opt();

            case SHAPES_X:
                return (ImageButton) widgets.getDrawingToolShapeXButton().opt();

            case TEXT:
                return (ImageButton) widgets.getDrawingToolTextButton().opt();

            default:
                return null;
        }
    }

    /**
     * The callback holds the fragment weakly and runs the action only if the fragment still
     * exists.
     */
    protected void registerVoiceCommand(Context context, Iristick.VoiceHandler voiceHandler, String voiceCommandPattern, Blocks.BlockWithObject<AssistanceHUDFragment> action) {
        WeakReference<AssistanceHUDFragment> weakThis = new WeakReference<>(this);

        Runnable callback = () ->
        {
            AssistanceHUDFragment fragment = weakThis.get();

            Utilities.ifLet(fragment, action::execute);
        };

        // The default locale formats the phrase, registered once with each prefix and the same
        // callback.
        Locale voiceLocale = Locale.getDefault();

        voiceHandler.registerCommand(context, String.format(voiceLocale, "Acty %s", voiceCommandPattern), callback);

        voiceHandler.registerCommand(context, String.format(voiceLocale, "Iristick %s", voiceCommandPattern), callback);
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by identity against the holder's existing instances; a view matching
        // none is ignored.
        AssistanceHUDWidgets widgets = getWidgets();

        // Feature buttons go through toggleFeature, so they only start a feature when none is
        // active or cancel the same one.
        if (view == widgets.getAugmentedRealityButton().opt()) {
            toggleFeature(Feature.AUGMENTED_REALITY);

        } else if (view == widgets.getCameraButton().opt()) {
            notifyDelegateSwitchCamera();

        } else if (view == widgets.getCancelButton().opt()) {
            cancelFeatureOrDrawingTool();

        } else if (view == widgets.getChatMessageButton().opt()) {
            presentChatMessageDialog();

        } else if (view == widgets.getDrawingToolAlarmCircleBootsButton().opt()) {
            // Concrete tool buttons set their tool directly and never cancel.
            setActiveDrawingTool(Tool.ALARM_CIRCLE_BOOTS);

        } else if (view == widgets.getDrawingToolAlarmCircleEarProtectionButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_CIRCLE_EAR_PROTECTION);

        } else if (view == widgets.getDrawingToolAlarmCircleEyeProtectionButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_CIRCLE_EYE_PROTECTION);

        } else if (view == widgets.getDrawingToolAlarmCircleGlovesButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_CIRCLE_GLOVES);

        } else if (view == widgets.getDrawingToolAlarmCirclesButton().opt()) {

            // Group buttons start from a default member, keep the current one if it is already in
            // the group, then toggle; tapping the arrows button while ARROW_SPINNING_CLOCKWISE is
            // active therefore cancels back to PENCIL.
            Tool drawingTool = Tool.ALARM_CIRCLE_EAR_PROTECTION;

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case ALARM_CIRCLE_BOOTS:
                    case ALARM_CIRCLE_EAR_PROTECTION:
                    case ALARM_CIRCLE_EYE_PROTECTION:
                    case ALARM_CIRCLE_GLOVES:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolAlarmRectHarmfulButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_RECT_HARMFUL);

        } else if (view == widgets.getDrawingToolAlarmRectsButton().opt()) {

            Tool drawingTool = Tool.ALARM_RECT_TOXIC;

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case ALARM_RECT_HARMFUL:
                    case ALARM_RECT_TOXIC:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolAlarmRectToxicButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_RECT_TOXIC);

        } else if (view == widgets.getDrawingToolAlarmsButton().opt()) {

            Tool drawingTool = Tool.ALARM_TRIANGLES;

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case ALARM_CIRCLES:
                    case ALARM_RECTS:
                    case ALARM_TRIANGLES:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolAlarmTriangleDanger1Button().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_DANGER_1);

        } else if (view == widgets.getDrawingToolAlarmTriangleDanger2Button().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_DANGER_2);

        } else if (view == widgets.getDrawingToolAlarmTriangleFallingButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_FALLING);

        } else if (view == widgets.getDrawingToolAlarmTriangleFlammableButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_FLAMMABLE);

        } else if (view == widgets.getDrawingToolAlarmTriangleHighVoltageButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_HIGH_VOLTAGE);

        } else if (view == widgets.getDrawingToolAlarmTriangleHotSurfaceButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_HOT_SURFACE);

        } else if (view == widgets.getDrawingToolAlarmTrianglesButton().opt()) {

            Tool drawingTool = Tool.ALARM_TRIANGLE_DANGER_2;

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case ALARM_TRIANGLE_DANGER_1:
                    case ALARM_TRIANGLE_DANGER_2:
                    case ALARM_TRIANGLE_FALLING:
                    case ALARM_TRIANGLE_FLAMMABLE:
                    case ALARM_TRIANGLE_HIGH_VOLTAGE:
                    case ALARM_TRIANGLE_HOT_SURFACE:
                    case ALARM_TRIANGLE_TRIPPING:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolAlarmTriangleTrippingButton().opt()) {
            setActiveDrawingTool(Tool.ALARM_TRIANGLE_TRIPPING);

        } else if (view == widgets.getDrawingToolArrowsButton().opt()) {

            Tool drawingTool = Tool.ARROW_STRAIGHT;

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case ARROW_SPINNING_CLOCKWISE:
                    case ARROW_SPINNING_COUNTERCLOCKWISE:
                    case ARROW_STRAIGHT:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolArrowSpinningClockwiseButton().opt()) {
            setActiveDrawingTool(Tool.ARROW_SPINNING_CLOCKWISE);

        } else if (view == widgets.getDrawingToolArrowSpinningCounterclockwiseButton().opt()) {
            setActiveDrawingTool(Tool.ARROW_SPINNING_COUNTERCLOCKWISE);

        } else if (view == widgets.getDrawingToolArrowStraightButton().opt()) {
            setActiveDrawingTool(Tool.ARROW_STRAIGHT);

        } else if (view == widgets.getDrawingToolBlinkButton().opt()) {
            setActiveDrawingTool(Tool.BLINK);

        } else if (view == widgets.getDrawingToolPencilButton().opt()) {
            setActiveDrawingTool(Tool.PENCIL);

        } else if (view == widgets.getDrawingToolShapeOvalButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_OVAL);

        } else if (view == widgets.getDrawingToolShapeQuestionMarkButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_QUESTION_MARK);

        } else if (view == widgets.getDrawingToolShapeRectButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_RECT);

        } else if (view == widgets.getDrawingToolShapeDigitMarkButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_DIGIT_MARK);

        } else if (view == widgets.getDrawingToolShapeVButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_V);

        } else if (view == widgets.getDrawingToolShapeXButton().opt()) {
            setActiveDrawingTool(Tool.SHAPES_X);

        } else if (view == widgets.getDrawingToolShapesButton().opt()) {

            // When rect and oval are hidden the default shape is SHAPES_V instead of SHAPES_RECT.
            Tool drawingTool = (areOvalAndRectShapesSupported() ? Tool.SHAPES_RECT : Tool.SHAPES_V);

            Tool activeDrawingTool = getActiveDrawingTool();
            if (activeDrawingTool != null) {
                switch (activeDrawingTool) {
                    case SHAPES_OVAL:
                    case SHAPES_QUESTION_MARK:
                    case SHAPES_DIGIT_MARK:
                    case SHAPES_RECT:
                    case SHAPES_V:
                    case SHAPES_X:
                        drawingTool = activeDrawingTool;
                }
            }

            toggleDrawingTool(drawingTool);

        } else if (view == widgets.getDrawingToolTextButton().opt()) {
            setActiveDrawingTool(Tool.TEXT);

        } else if (view == widgets.getMicrophoneButton().opt()) {
            // Toggles the local state; observers, not the delegate, hear about it.
            setMicrophoneActive(!isMicrophoneActive());

        } else if (view == widgets.getPhotoSharingButton().opt()) {
            toggleFeature(Feature.PHOTO_SHARING);

        } else if (view == widgets.getRecycleBinButton().opt()) {
            notifyDelegateClearShapes();

        } else if (view == widgets.getTakePictureButton().opt()) {
            notifyDelegateTakePicture();

        } else if (view == widgets.getTorchButton().opt()) {
            toggleTorch();

        } else if (view == widgets.getScreenRecordButton().opt()) {
            setScreenRecordActive(!isScreenRecordActive());

        } else if (view == widgets.getSpeechButton().opt()) {
            // Reached only from a click, for example a keyboard or focus activation, since touches
            // on the speech button are consumed by its touch listener.
            toggleSpeechRecorder();

        } else if (view == widgets.getStopButton().opt()) {
            notifyDelegateStopAssistance();

        } else if (view == widgets.getUndoButton().opt()) {
            notifyDelegateUndoLastShape();

        } else if (view == widgets.getZoomButton().opt()) {
            // The zoom button selects the META_ZOOM tool, which maps back to the zoom button for
            // selection.
            setActiveDrawingTool(Tool.META_ZOOM);
        }
    }

    @Override
    protected boolean isIristickVoiceHandlerNeeded() {
        // Always requests a voice handler so onPrepareVoiceCommands is called.
        return true;
    }

    /**
     * The host implements this to own the active feature, carry out camera, drawing, chat and
     * speech actions, and show the translating and recognized dialogs.
     */
    public interface Delegate {
        void closeTranslatingDialog(AssistanceHUDFragment assistanceHUDFragment);

        Feature getActiveFeature(AssistanceHUDFragment fragment);

        void onClearShapes(AssistanceHUDFragment fragment);

        void onSendChatMessage(AssistanceHUDFragment fragment, String message);

        void onStopAssistance(AssistanceHUDFragment fragment);

        void onSwitchCamera(AssistanceHUDFragment fragment);

        void onTakePicture(AssistanceHUDFragment fragment);

        void onToggleFeature(AssistanceHUDFragment fragment, Feature feature, boolean enabled);

        void onToggleTorch(AssistanceHUDFragment fragment, boolean isTorchActive);

        void onUndoLastShape(AssistanceHUDFragment fragment);

        void showRecognizedDialog(AssistanceHUDFragment assistanceHUDFragment, String roomName, String message, OldChatMessageTranslation translatedMessage, boolean canRecord);

        void showTranslatingDialog(AssistanceHUDFragment fragment, String message);

        void toggleSpeechRecord(AssistanceHUDFragment fragment);
    }

    /**
     * Static so it holds the fragment only through BaseObserver rather than as an outer instance;
     * battery and connection events all refresh the floating alert.
     */
    private static class IristickObserver extends BaseObserver<AssistanceHUDFragment> implements Iristick.Observer {
        public IristickObserver(AssistanceHUDFragment fragment) {
            super(fragment);
        }

        // <Iristick.Observer implementation>--------------------------------------------------------------------------------------------------------------------------------------------------

        @Override
        public void onIristickPocketUnitBatteryLevelChanged(String id, int percentage) {
            updateFloatingAlert();
        }

        @Override
        public void onIristickPocketUnitConnected(String id) {
            updateFloatingAlert();
        }

        @Override
        public void onIristickPocketUnitDisconnected(String id) {
            updateFloatingAlert();
        }

        private void updateFloatingAlert() {
            // The fragment is resolved again inside the posted runnable, so an alert update queued
            // before the fragment went away acts on whatever execute finds at that time.
            execute(fragment -> fragment.runOnUiThread(() -> execute(AssistanceHUDFragment::updateFloatingAlert)));
        }
    }

    // <Interface observer>----------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public interface Observer {
        /**
         * Each callback carries the fragment plus the new and previous values, sent only when a
         * setter saw a real change.
         */
        void onActiveDrawingToolValueChanged(AssistanceHUDFragment fragment, Tool newActiveDrawingTool, Tool previousActiveDrawingTool);

        void onBandwidthValueChanged(AssistanceHUDFragment fragment, int bandwidth, int previousBandwidth);

        void onMicrophoneActiveValueChanged(AssistanceHUDFragment fragment, boolean microphoneActive, boolean previousMicrophoneActive);

        void onScreenRecordActiveValueChanged(AssistanceHUDFragment fragment, boolean screenRecordActive, boolean previousScreenRecordActive);

        void onTakingPictureValueChanged(AssistanceHUDFragment fragment, boolean takingPicture, boolean previousTakingPicture);
    }
}
