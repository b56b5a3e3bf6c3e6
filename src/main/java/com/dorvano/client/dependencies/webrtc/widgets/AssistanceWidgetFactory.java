/*
 * Builds the image buttons, the toolbar divider and the preview containers that the assistance
 * screen places on its toolbars and floating controls. Every entry point is static, and the class
 * keeps no state of its own. Each button starts from newButton, which gives a transparent,
 * unpadded, FIT_CENTER ImageButton. Floating and toolbar variants then get a size from a dimension
 * resource through setButtonSize, and the named factories only add a drawable on top. Preview
 * containers are built the same way in layers: newPreviewContainer sets the background and layout
 * params, and the padding overloads apply padding to its result.
 */
package com.dorvano.client.dependencies.webrtc.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.dependencies.webrtc.views.TextDrawableFactory;
import com.dorvano.client.dependencies.webrtc.views.ToolbarPreviewContainer;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.Smartglasses;

/**
 * Class used in assistance view that provides GUI elements.
 */
public class AssistanceWidgetFactory extends AppObject {


    /**
     * Base for every button in this class. It sets no size, so the result has no layout params
     * until setButtonSize or the caller adds them. The smartglasses flag is read once, at
     * creation. A button created while the flag is false never gets the focus listener, even if
     * the flag changes later.
     */
    public static ImageButton newButton(Context context) {
        ImageButton button = new ImageButton(context);

        // 0x00000000 is fully transparent ARGB. It removes the platform's default button
        // background so only the image shows. The focus listener below goes back to this same
        // value when focus leaves.
        button.setBackgroundColor(0x00000000);
        // Zero padding lets the image use the whole width and height that setButtonSize assigns.
        button.setPadding(0, 0, 0, 0);

        // FIT_CENTER scales the drawable to fit inside the button, keeps its aspect ratio and
        // centres it, so icons of any pixel size fit the fixed button size.
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Highlight the focused button when navigating without touch input
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            // The listener writes the background directly. A background colour that a caller sets
            // after creation is therefore overwritten on the next focus change.
            button.setOnFocusChangeListener((View v, boolean hasFocus) ->
                    v.setBackgroundColor(hasFocus ? Color.DKGRAY : 0x00000000));
        }

        return button;

    }

    /**
     * Floating buttons are square: one dimension resource supplies both width and height.
     */
    public static ImageButton newFloatingButton(Context context) {
        ImageButton button = newButton(context);

        // If the dimension cannot be resolved, the button is returned without layout params
        // instead of failing.
        setButtonSize(context, button, R.dimen.assistance_floating_button_size);

        return button;

    }

    /**
     * Applies the same value on all four sides, so a padding of 8 becomes left 8, top 8, right 8,
     * bottom 8. Values are passed straight to setPadding and are in pixels.
     */
    public static ToolbarPreviewContainer newPreviewContainerWithPadding(Context context, int padding) {
        return newPreviewContainerWithPadding(context, padding, padding, padding, padding);
    }

    /**
     * Square convenience. It passes the same id twice, which lets the two-id overload skip a
     * second resource lookup.
     */
    private static void setButtonSize(Context context, ImageButton button, int dimension_id) {

        setButtonSize(context, button, dimension_id, dimension_id);

    }

    /**
     * Resolves both dimensions through AppResources as Float pixel values and rounds each to an
     * int for the layout params. For example, 48.5 becomes 49 and 48.4 becomes 48. If either
     * lookup returns null, the method returns early and leaves the button's existing layout params
     * untouched. No partial size is ever applied.
     */
    private static void setButtonSize(Context context, ImageButton button, int dimension_width_id, int dimension_height_id) {

        Float dimension_width = AppResources.getDimension(context, dimension_width_id);

        // The null check must happen before unboxing. Math.round on a null Float would throw a
        // NullPointerException.
        if (dimension_width == null) {
            return;
        }

        Float dimension_height;

        // With equal ids the width value is reused, so a square button costs one lookup instead of
        // two.
        if (dimension_width_id == dimension_height_id) {
            dimension_height = dimension_width;
        } else {
            dimension_height = AppResources.getDimension(context, dimension_height_id);
        }

        if (dimension_height == null) {
            return;
        }

        // Plain ViewGroup.LayoutParams carries only width and height, with no margins or gravity.
        button.setLayoutParams(new ViewGroup.LayoutParams(
                Math.round(dimension_width),
                Math.round(dimension_height)
        ));

    }



    //==============================================================================================
    // Static Methods
    //==============================================================================================

    public static ImageButton newFloatingButtonWithImage(Context context, int image_id) {
        // The image is set after sizing, so the drawable is scaled into the already-sized button
        // by the FIT_CENTER rule from newButton.
        ImageButton button = newFloatingButton(context);

        button.setImageResource(image_id);

        return button;

    }

    /**
     * Toolbar buttons are square and use the toolbar button size, which is separate from the
     * floating size.
     */
    public static ImageButton newToolbarButton(Context context) {
        ImageButton button = newButton(context);

        setButtonSize(context, button, R.dimen.assistance_toolbar_button_size);

        return button;

    }

    /**
     * Overload for a drawable resource id. The Drawable overload below serves icons built at
     * runtime.
     */
    public static ImageButton newToolbarButtonWithImage(Context context, int image_id) {
        ImageButton button = newToolbarButton(context);

        button.setImageResource(image_id);

        return button;

    }

    /**
     * Takes a ready Drawable instead of a resource id. The digit-mark button uses this path for
     * its text-based icon.
     */
    public static ImageButton newToolbarButtonWithImage(Context context, Drawable image) {
        ImageButton button = newToolbarButton(context);

        button.setImageDrawable(image);

        return button;

    }

    /**
     * The microphone, pause, speech and stop factories produce floating-size buttons. Every other
     * named factory below produces toolbar-size buttons.
     */
    public static ImageButton newMicrophoneButton(Context context) {
        return newFloatingButtonWithImage(context, R.drawable.assistance_floating_button_microphone);
    }

    public static ImageButton newPauseButton(Context context) {
        return newFloatingButtonWithImage(context, R.drawable.assistance_floating_button_pause);
    }

    public static ImageButton newSpeechButton(Context context) {
        return newFloatingButtonWithImage(context, R.drawable.assistance_floating_button_speech);
    }

    public static ImageButton newStopButton(Context context) {
        return newFloatingButtonWithImage(context, R.drawable.assistance_floating_button_stop);
    }

    /**
     * From here on, each named factory pairs the toolbar sizing with one fixed drawable resource
     * and adds no other behaviour.
     */
    public static ImageButton newAugmentedRealityButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_augmented_reality);
    }

    public static ImageButton newCameraButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_camera);
    }

    public static ImageButton newCancelButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_cancel);
    }

    public static ImageButton newChatMessageButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_chat_message);
    }

    public static ImageButton newDrawingToolAlarmCircleBootsButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_boots);
    }

    public static ImageButton newDrawingToolAlarmCircleEarProtectionButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_ear_protection);
    }

    public static ImageButton newDrawingToolAlarmCircleEyeProtectionButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_eye_protection);
    }

    public static ImageButton newDrawingToolAlarmCircleGlovesButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_gloves);
    }

    public static ImageButton newDrawingToolAlarmCirclesButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_circles);
    }

    public static ImageButton newDrawingToolAlarmRectHarmfulButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_harmful);
    }

    public static ImageButton newDrawingToolAlarmRectsButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_rects);
    }

    public static ImageButton newDrawingToolAlarmRectToxicButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_toxic);
    }

    public static ImageButton newDrawingToolAlarmsButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarms);
    }

    public static ImageButton newDrawingToolAlarmTriangleDanger1Button(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_1);
    }

    public static ImageButton newDrawingToolAlarmTriangleDanger2Button(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_2);
    }

    public static ImageButton newDrawingToolAlarmTriangleFallingButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_falling);
    }

    public static ImageButton newDrawingToolAlarmTriangleFlammableButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_flammable);
    }

    public static ImageButton newDrawingToolAlarmTriangleHighVoltageButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_high_voltage);
    }

    public static ImageButton newDrawingToolAlarmTriangleHotSurfaceButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_hot_surface);
    }

    public static ImageButton newDrawingToolAlarmTrianglesButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangles);
    }

    public static ImageButton newDrawingToolAlarmTriangleTrippingButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_tripping);
    }

    public static ImageButton newDrawingToolArrowsButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_arrows);
    }

    public static ImageButton newDrawingToolArrowSpinningClockwiseButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_arrow_spinning_clockwise);
    }

    public static ImageButton newDrawingToolArrowSpinningCounterclockwiseButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_arrow_spinning_counterclockwise);
    }

    public static ImageButton newDrawingToolArrowStraightButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_arrow_straight);
    }

    public static ImageButton newDrawingToolBlinkButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_blink);
    }

    public static ImageButton newDrawingToolPencilButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_pencil);
    }

    public static ImageButton newDrawingToolShapeOvalButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shape_oval);
    }

    public static ImageButton newDrawingToolShapeQuestionMarkButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shape_question_mark);
    }

    /**
     * This is the only named button whose icon is not a drawable resource.
     * TextDrawableFactory.makeSelector builds it from the text "1", and the result goes through
     * the Drawable overload.
     */
    public static ImageButton newDrawingToolShapeDigitMarkButton(Context context) {
        return newToolbarButtonWithImage(context, TextDrawableFactory.makeSelector("1"));
    }

    public static ImageButton newDrawingToolShapeRectButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shape_rect);
    }

    public static ImageButton newDrawingToolShapesButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shapes);
    }

    public static ImageButton newDrawingToolShapeVButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shape_v);
    }

    public static ImageButton newDrawingToolShapeXButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_shape_x);
    }

    public static ImageButton newDrawingToolTextButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_drawing_tool_text);
    }

    public static ImageButton newFreezeButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_freeze);
    }

    public static ImageButton newMeetingButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_meeting);
    }

    public static ImageButton newPhotoSharingButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_photo_sharing);
    }

    public static ImageButton newRecycleBinButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_recycle_bin);
    }

    public static ImageButton newTakePictureButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_take_picture);
    }

    /**
     * The divider is an ImageButton from newButton, so it shares the transparent background and,
     * in focusable mode, the focus highlight. It is as tall as a toolbar button but only as wide
     * as the divider thickness.
     */
    public static ImageButton newToolbarDivider(Context context) {
        ImageButton button = newButton(context);

        // Two different ids mean two lookups. If either one is missing, the divider keeps no
        // layout params.
        setButtonSize(context, button, R.dimen.assistance_toolbar_buttons_divider_thickness, R.dimen.assistance_toolbar_button_size);

        button.setImageResource(R.drawable.assistance_toolbar_buttons_divider);

        return button;
    }

    public static ImageButton newTorchButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_torch);
    }

    public static ImageButton newScreenRecordButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_screen_recording);
    }

    public static ImageButton newUndoButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_undo);
    }

    public static ImageButton newZoomButton(Context context) {
        return newToolbarButtonWithImage(context, R.drawable.assistance_toolbar_button_zoom);
    }

    /**
     * Pads only left and right; top and bottom stay 0. A missing dimension falls back to 0 instead
     * of skipping the padding. For example, a resolved 12.4 gives 12 pixels on each side.
     */
    public static ToolbarPreviewContainer newGalleryPreviewContainer(Context context) {
        Float padding_horizontal = AppResources.getDimension(context, R.dimen.assistance_toolbar_gallery_preview_padding_horizontal);

        // The ternary handles the null before Math.round can unbox it.
        int padding = (padding_horizontal == null) ? 0 : Math.round(padding_horizontal);

        return newPreviewContainerWithPadding(context, padding, 0, padding, 0);

    }

    /**
     * The container takes the full height of its parent and is as wide as its content, so previews
     * line up with the toolbar height.
     */
    public static ToolbarPreviewContainer newPreviewContainer(Context context) {
        ToolbarPreviewContainer preview = new ToolbarPreviewContainer(context);

        preview.setBackgroundColor(0x00000000);
        // Layout params are set here, before any padding. The padding overloads add padding on top
        // without replacing these params.
        preview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        return preview;
    }

    /**
     * Builds on newPreviewContainer and then applies the four padding values in pixels, in
     * setPadding's left, top, right, bottom order.
     */
    public static ToolbarPreviewContainer newPreviewContainerWithPadding(Context context, int left, int top, int right, int bottom) {
        ToolbarPreviewContainer container = newPreviewContainer(context);

        container.setPadding(left, top, right, bottom);

        return container;
    }

    /**
     * The stream preview uses zero padding on all sides, so its content starts right at the
     * container's edges.
     */
    public static ToolbarPreviewContainer newStreamPreviewContainer(Context context) {
        return newPreviewContainerWithPadding(context, 0);
    }
}
