/*
 * Holds the toolbar widgets for an assistance heads-up display: call-control buttons, drawing-tool
 * buttons, and a gallery and a stream preview container. Each is wrapped in an OptionalView whose
 * builder calls AssistanceWidgetFactory. Every button builder is wrapped so that, when it runs,
 * the new ImageButton gets the shared default click listener and, on WearML-ready glasses, a voice
 * command. The stream container's builder installs whatever stream preview is current, and
 * setStreamPreview pushes later changes into a container that is already available, so between
 * them the container ends up with the latest preview. Builders reach this object only through weak
 * references, and the default listener is held weakly too, so callers must keep that listener
 * alive themselves.
 */
package com.dorvano.client.dependencies.webrtc.widgets;

import static com.dorvano.client.application.WearML.registerVoiceCommand;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObject;
import static com.jackfelle.jfkit.utilities.Utilities.weakWrapObject;
import static java.lang.String.format;
import static java.util.Locale.getDefault;

import android.view.View;
import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.application.WearML.OverlayOrientation;
import com.dorvano.client.dependencies.webrtc.views.ToolbarPreviewContainer;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.layout.OptionalView;

import java.lang.ref.WeakReference;

public class AssistanceHUDWidgets extends AppObject
{
    /**
     * Each getter returns a final field set during construction, so every call on the same
     * instance yields the same OptionalView and the same generated view id.
     */
    public OptionalView<ImageButton> getMicrophoneButton()
    {
        return _microphoneButton;
    }

    public OptionalView<ImageButton> getPauseButton()
    {
        return _pauseButton;
    }

    public OptionalView<ImageButton> getSpeechButton()
    {
        return _speechButton;
    }

    public OptionalView<ImageButton> getStopButton()
    {
        return _stopButton;
    }

    /**
     * Reads the listener back out of its weak reference. Once the listener has been
     * garbage-collected, the reference no longer yields it, and buttons built after that get no
     * working listener.
     */
    public View.OnClickListener getDefaultButtonOnClickListener()
    {
        return unwrapObject(_defaultButtonOnClickListener);
    }

    /**
     * Only a weak reference is kept, so the caller must hold its own strong reference or the
     * listener can be collected. The listener is read when each button's builder runs. A button
     * already built keeps the listener it got then, and changing it here does not update that
     * button.
     */
    public void setDefaultButtonOnClickListener(View.OnClickListener onClickListener)
    {
        _defaultButtonOnClickListener = weakWrapObject(onClickListener);
    }

    public OptionalView<ImageButton> getAugmentedRealityButton()
    {
        return _augmentedRealityButton;
    }

    public OptionalView<ImageButton> getCameraButton()
    {
        return _cameraButton;
    }

    public OptionalView<ImageButton> getCancelButton()
    {
        return _cancelButton;
    }

    public OptionalView<ImageButton> getChatMessageButton()
    {
        return _chatMessageButton;
    }

    public OptionalView<ImageButton> getFreezeButton()
    {
        return _freezeButton;
    }

    public OptionalView<ImageButton> getMeetingButton()
    {
        return _meetingButton;
    }

    public OptionalView<ImageButton> getPhotoSharingButton()
    {
        return _photoSharingButton;
    }

    public OptionalView<ImageButton> getRecycleBinButton()
    {
        return _recycleBinButton;
    }

    public OptionalView<ImageButton> getScreenRecordButton()
    {
        return _screenRecordButton;
    }

    public OptionalView<ImageButton> getTakePictureButton()
    {
        return _takePictureButton;
    }

    public OptionalView<ImageButton> getTorchButton()
    {
        return _torchButton;
    }

    public OptionalView<ImageButton> getUndoButton()
    {
        return _undoButton;
    }

    public OptionalView<ImageButton> getZoomButton()
    {
        return _zoomButton;
    }

    public OptionalView<ImageButton> getZoomDivider()
    {
        return _zoomDivider;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmCircleBootsButton()
    {
        return _drawingToolAlarmCircleBootsButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmCircleEarProtectionButton()
    {
        return _drawingToolAlarmCircleEarProtectionButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmCircleEyeProtectionButton()
    {
        return _drawingToolAlarmCircleEyeProtectionButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmCircleGlovesButton()
    {
        return _drawingToolAlarmCircleGlovesButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmCirclesButton()
    {
        return _drawingToolAlarmCirclesButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmRectHarmfulButton()
    {
        return _drawingToolAlarmRectHarmfulButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmRectsButton()
    {
        return _drawingToolAlarmRectsButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmRectToxicButton()
    {
        return _drawingToolAlarmRectToxicButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmsButton()
    {
        return _drawingToolAlarmsButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleDanger1Button()
    {
        return _drawingToolAlarmTriangleDanger1Button;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleDanger2Button()
    {
        return _drawingToolAlarmTriangleDanger2Button;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleFallingButton()
    {
        return _drawingToolAlarmTriangleFallingButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleFlammableButton()
    {
        return _drawingToolAlarmTriangleFlammableButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleHighVoltageButton()
    {
        return _drawingToolAlarmTriangleHighVoltageButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleHotSurfaceButton()
    {
        return _drawingToolAlarmTriangleHotSurfaceButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTrianglesButton()
    {
        return _drawingToolAlarmTrianglesButton;
    }

    public OptionalView<ImageButton> getDrawingToolAlarmTriangleTrippingButton()
    {
        return _drawingToolAlarmTriangleTrippingButton;
    }

    public OptionalView<ImageButton> getDrawingToolArrowsButton()
    {
        return _drawingToolArrowsButton;
    }

    public OptionalView<ImageButton> getDrawingToolArrowSpinningClockwiseButton()
    {
        return _drawingToolArrowSpinningClockwiseButton;
    }

    public OptionalView<ImageButton> getDrawingToolArrowSpinningCounterclockwiseButton()
    {
        return _drawingToolArrowSpinningCounterclockwiseButton;
    }

    public OptionalView<ImageButton> getDrawingToolArrowStraightButton()
    {
        return _drawingToolArrowStraightButton;
    }

    public OptionalView<ImageButton> getDrawingToolBlinkButton()
    {
        return _drawingToolBlinkButton;
    }

    public OptionalView<ImageButton> getDrawingToolPencilButton()
    {
        return _drawingToolPencilButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeDigitMarkButton()
    {
        return _drawingToolShapeDigitMarkButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeOvalButton()
    {
        return _drawingToolShapeOvalButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeQuestionMarkButton()
    {
        return _drawingToolShapeQuestionMarkButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeRectButton()
    {
        return _drawingToolShapeRectButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapesButton()
    {
        return _drawingToolShapesButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeVButton()
    {
        return _drawingToolShapeVButton;
    }

    public OptionalView<ImageButton> getDrawingToolShapeXButton()
    {
        return _drawingToolShapeXButton;
    }

    public OptionalView<ImageButton> getDrawingToolTextButton()
    {
        return _drawingToolTextButton;
    }

    public OptionalView<ToolbarPreviewContainer> getGalleryPreviewContainer()
    {
        return _galleryPreviewContainer;
    }

    public OptionalView<ToolbarPreviewContainer> getStreamPreviewContainer()
    {
        return _streamPreviewContainer;
    }

    /**
     * Returns the strongly held preview view last passed to setStreamPreview, or null if none has
     * been set.
     */
    public View getStreamPreview()
    {
        return _streamPreview;
    }

    public void setStreamPreview(View streamPreview)
    {
        // This is a reference comparison. Passing the same view again returns early and skips
        // reinstalling it into the container.
        if (_streamPreview == streamPreview)
        {
            return;
        }

        _streamPreview = streamPreview;
        // When opt() gives null, the helper does nothing. The container's own builder then
        // installs the stored _streamPreview when it runs, which is why the field is assigned
        // before this call.
        installStreamPreview(getStreamPreviewContainer().opt(), streamPreview);
    }

    /**
     * Field initializers run after super(false), in declaration order. Every OptionalView below is
     * therefore created during this constructor, and weakWrapObject(this) runs on a partly built
     * object. The builders only dereference it later.
     */
    public AssistanceHUDWidgets()
    {
        super(false);
    }

    /**
     * Used from the stream container's builder, which passes the owner through a weak reference. A
     * null owner, meaning it was already collected, installs nothing.
     */
    private static void installStreamPreview(ToolbarPreviewContainer streamPreviewContainer, AssistanceHUDWidgets hudWidgets)
    {
        if (hudWidgets != null)
            installStreamPreview(streamPreviewContainer, hudWidgets.getStreamPreview());
    }

    /**
     * Skips a null container. A null preview is passed through unchanged to setPreview.
     */
    private static void installStreamPreview(ToolbarPreviewContainer streamPreviewContainer, View streamPreview)
    {
        if (streamPreviewContainer != null)
            streamPreviewContainer.setPreview(streamPreview);
    }

    /**
     * Runs inside every button builder, after the factory has created the button. With a collected
     * owner the button is returned with no listener set. Android's setOnClickListener also marks
     * the view clickable, even when the listener passed is null because none was set.
     */
    private static ImageButton setButtonOnClickListener(ImageButton button, AssistanceHUDWidgets hudWidgets)
    {
        if (hudWidgets != null)
            button.setOnClickListener(hudWidgets.getDefaultButtonOnClickListener());

        return button;
    }

    /**
     * Prefixes every phrase with "Acty" before handing it to WearML. For example, a command string
     * "Take picture" is registered as "Acty Take picture" with the given overlay orientation.
     */
    public static void registerWearMLVoiceCommand(View view, String command, WearML.OverlayOrientation orientation)
    {
        registerVoiceCommand(view, format(getDefault(), "Acty %s", command), orientation);
    }

    /**
     * The lambda captures a weak reference rather than this, so the builder stored in the
     * OptionalView does not keep the widgets object reachable. Order inside the lambda: the given
     * builder creates and optionally voice-registers the button, then the default listener is
     * attached.
     */
    private OptionalView<ImageButton> newOptionalButton(OptionalView.Builder<ImageButton> builder)
    {
        final WeakReference<AssistanceHUDWidgets> weakObject = weakWrapObject(this);
        return newOptionalView((context) -> setButtonOnClickListener(builder.build(context), weakObject.get()));
    }

    /**
     * Passes a null overlay orientation through to the WearML registration.
     */
    private OptionalView<ImageButton> newOptionalButton(OptionalView.Builder<ImageButton> builder, int voiceCommandId)
    {
        return newOptionalButton(builder, voiceCommandId, null);
    }

    /**
     * IS_WEARML_READY is read once, when the field is initialized, not each time a button is
     * built. When it is false, the plain builder is used and voiceCommandId and overlayOrientation
     * are ignored. When it is true, the command text is resolved from the build context's
     * resources at build time.
     */
    private OptionalView<ImageButton> newOptionalButton(OptionalView.Builder<ImageButton> builder, int voiceCommandId, WearML.OverlayOrientation overlayOrientation)
    {
        return newOptionalButton(Smartglasses.IS_WEARML_READY ? (context) ->
        {
            final
            ImageButton button = builder.build(context);
            // Registration happens on the freshly built button before it is returned. The outer
            // newOptionalButton then adds the click listener on top.
            registerWearMLVoiceCommand(button, context.getString(voiceCommandId), overlayOrientation);
            return button;
        } : builder);
    }

    /**
     * Same weak-capture pattern as for buttons. In addition, the container is made non-focusable
     * and receives the current stream preview as soon as it is built.
     */
    private OptionalView<ToolbarPreviewContainer> newOptionalStreamPreviewContainer(OptionalView.Builder<ToolbarPreviewContainer> builder)
    {
        final WeakReference<AssistanceHUDWidgets> weakObject = weakWrapObject(this);
        return newOptionalView((context) ->
        {
            final
            ToolbarPreviewContainer previewContainer = builder.build(context);
            // A non-focusable view is not a focus target, so focus navigation across the toolbar
            // passes over the preview container.
            previewContainer.setFocusable(false);
            // Covers a preview set before the container existed. setStreamPreview covers previews
            // set afterwards.
            installStreamPreview(previewContainer, weakObject.get());
            return previewContainer;
        });
    }

    /**
     * generateViewId returns a fresh id on each call, so every OptionalView of every
     * AssistanceHUDWidgets instance gets a distinct id.
     */
    private <T extends View> OptionalView<T> newOptionalView(OptionalView.Builder<T> builder)
    {
        return OptionalView.newInstance(builder, ViewCompat.generateViewId());
    }

    /**
     * The gallery container uses the plain builder. Unlike the stream container, it is left
     * focusable and gets no preview installed by this class.
     */
    private final OptionalView<ToolbarPreviewContainer> _galleryPreviewContainer = newOptionalView(AssistanceWidgetFactory::newGalleryPreviewContainer);
    private final OptionalView<ToolbarPreviewContainer> _streamPreviewContainer = newOptionalStreamPreviewContainer(AssistanceWidgetFactory::newStreamPreviewContainer);

    /**
     * Only buttons created with a string resource get a voice command. The microphone, speech and
     * stop buttons use LEFT overlay orientation, and the cancel, chat, take-picture and torch
     * buttons use TOP. The rest get only the default listener.
     */
    private final OptionalView<ImageButton> _microphoneButton = newOptionalButton(AssistanceWidgetFactory::newMicrophoneButton, R.string.voice_command_assistance_microphone_mute_realware, OverlayOrientation.LEFT);
    private final OptionalView<ImageButton> _pauseButton = newOptionalButton(AssistanceWidgetFactory::newPauseButton);
    private final OptionalView<ImageButton> _speechButton = newOptionalButton(AssistanceWidgetFactory::newSpeechButton, R.string.voice_command_assistance_speech_on, OverlayOrientation.LEFT);
    private final OptionalView<ImageButton> _stopButton = newOptionalButton(AssistanceWidgetFactory::newStopButton, R.string.voice_command_assistance_stop, OverlayOrientation.LEFT);
    private final OptionalView<ImageButton> _augmentedRealityButton = newOptionalButton(AssistanceWidgetFactory::newAugmentedRealityButton);
    private final OptionalView<ImageButton> _cameraButton = newOptionalButton(AssistanceWidgetFactory::newCameraButton);
    private final OptionalView<ImageButton> _cancelButton = newOptionalButton(AssistanceWidgetFactory::newCancelButton, R.string.voice_command_assistance_cancel_feature, OverlayOrientation.TOP);
    private final OptionalView<ImageButton> _chatMessageButton = newOptionalButton(AssistanceWidgetFactory::newChatMessageButton, R.string.voice_command_assistance_compose_chat_message, OverlayOrientation.TOP);
    private final OptionalView<ImageButton> _freezeButton = newOptionalButton(AssistanceWidgetFactory::newFreezeButton);
    private final OptionalView<ImageButton> _meetingButton = newOptionalButton(AssistanceWidgetFactory::newMeetingButton);
    private final OptionalView<ImageButton> _photoSharingButton = newOptionalButton(AssistanceWidgetFactory::newPhotoSharingButton);
    private final OptionalView<ImageButton> _recycleBinButton = newOptionalButton(AssistanceWidgetFactory::newRecycleBinButton);
    private final OptionalView<ImageButton> _screenRecordButton = newOptionalButton(AssistanceWidgetFactory::newScreenRecordButton);
    private final OptionalView<ImageButton> _takePictureButton = newOptionalButton(AssistanceWidgetFactory::newTakePictureButton, R.string.voice_command_assistance_take_picture, OverlayOrientation.TOP);
    private final OptionalView<ImageButton> _torchButton = newOptionalButton(AssistanceWidgetFactory::newTorchButton, R.string.voice_command_assistance_torch_on, OverlayOrientation.TOP);
    private final OptionalView<ImageButton> _undoButton = newOptionalButton(AssistanceWidgetFactory::newUndoButton);
    private final OptionalView<ImageButton> _zoomButton = newOptionalButton(AssistanceWidgetFactory::newZoomButton);
    /**
     * The divider is built through newOptionalButton like the buttons, so it also receives the
     * default click listener.
     */
    private final OptionalView<ImageButton> _zoomDivider = newOptionalButton(AssistanceWidgetFactory::newToolbarDivider);

    /**
     * Every drawing-tool button is created without a voice command. Each one still gets the shared
     * default click listener when built.
     */
    private final OptionalView<ImageButton> _drawingToolAlarmCircleBootsButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmCircleBootsButton);
    private final OptionalView<ImageButton> _drawingToolAlarmCircleEarProtectionButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmCircleEarProtectionButton);
    private final OptionalView<ImageButton> _drawingToolAlarmCircleEyeProtectionButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmCircleEyeProtectionButton);
    private final OptionalView<ImageButton> _drawingToolAlarmCircleGlovesButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmCircleGlovesButton);
    private final OptionalView<ImageButton> _drawingToolAlarmCirclesButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmCirclesButton);
    private final OptionalView<ImageButton> _drawingToolAlarmRectHarmfulButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmRectHarmfulButton);
    private final OptionalView<ImageButton> _drawingToolAlarmRectsButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmRectsButton);
    private final OptionalView<ImageButton> _drawingToolAlarmRectToxicButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmRectToxicButton);
    private final OptionalView<ImageButton> _drawingToolAlarmsButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmsButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleDanger1Button = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleDanger1Button);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleDanger2Button = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleDanger2Button);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleFallingButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleFallingButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleFlammableButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleFlammableButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleHighVoltageButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleHighVoltageButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleHotSurfaceButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleHotSurfaceButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTrianglesButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTrianglesButton);
    private final OptionalView<ImageButton> _drawingToolAlarmTriangleTrippingButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolAlarmTriangleTrippingButton);
    private final OptionalView<ImageButton> _drawingToolArrowsButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolArrowsButton);
    private final OptionalView<ImageButton> _drawingToolArrowSpinningClockwiseButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolArrowSpinningClockwiseButton);
    private final OptionalView<ImageButton> _drawingToolArrowSpinningCounterclockwiseButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolArrowSpinningCounterclockwiseButton);
    private final OptionalView<ImageButton> _drawingToolArrowStraightButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolArrowStraightButton);
    private final OptionalView<ImageButton> _drawingToolBlinkButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolBlinkButton);
    private final OptionalView<ImageButton> _drawingToolPencilButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolPencilButton);
    private final OptionalView<ImageButton> _drawingToolShapeDigitMarkButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeDigitMarkButton);
    private final OptionalView<ImageButton> _drawingToolShapeOvalButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeOvalButton);
    private final OptionalView<ImageButton> _drawingToolShapeQuestionMarkButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeQuestionMarkButton);
    private final OptionalView<ImageButton> _drawingToolShapeRectButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeRectButton);
    private final OptionalView<ImageButton> _drawingToolShapesButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapesButton);
    private final OptionalView<ImageButton> _drawingToolShapeVButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeVButton);
    private final OptionalView<ImageButton> _drawingToolShapeXButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolShapeXButton);
    private final OptionalView<ImageButton> _drawingToolTextButton = newOptionalButton(AssistanceWidgetFactory::newDrawingToolTextButton);

    /**
     * Held strongly and null until setStreamPreview is called. The stream container's builder
     * reads it through getStreamPreview.
     */
    private View _streamPreview;

    /**
     * Null until setDefaultButtonOnClickListener is called. Afterwards it holds only a weak
     * reference, so the listener's lifetime is decided by whoever created it.
     */
    private WeakReference<View.OnClickListener> _defaultButtonOnClickListener;
}
