/*
 * Extends the shared HUD for the expert side with meeting awareness, a gallery preview and a pause
 * button. Meeting state is an ID and a role: a set ID means a meeting is on, and the role "host"
 * marks the initiator. Each widget-list builder takes the base list and edits it according to that
 * state and the hidden flags. The setters therefore reload the active feature or refresh the
 * floating widgets when a value changes. The gallery preview pairs a weakly held toolbar container
 * with a lazily made image view, and installGalleryPreview puts the current bitmap into them.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorvano.assistance.Feature;
import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.databinding.AssistanceHudFragmentBinding;
import com.dorvano.client.dependencies.webrtc.views.ToolbarPreviewContainer;
import com.dorvano.client.dependencies.webrtc.widgets.AssistanceHUDWidgets;
import com.dorvano.client.dependencies.webrtc.widgets.AssistanceWidgetFactory;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The assistance HUD fragment hosts all overlaying UI elements on top of the live feed in the expert view.
 */
public class ExpertAssistanceHUDFragment extends AssistanceHUDFragment {

    /**
     * Extra callbacks for the gallery, meeting and pause buttons. They reach the delegate only
     * when it implements this interface.
     */
    public interface Delegate extends AssistanceHUDFragment.Delegate {

        void onPresentGallery(AssistanceHUDFragment assistanceHUDFragment);

        void onToggleMeeting(AssistanceHUDFragment assistanceHUDFragment);

        void onPauseAssistance(AssistanceHUDFragment assistanceHUDFragment);
    }


    // MARK: - PROPERTY ACCESS

    public boolean isMeetingActive() {
        // A meeting counts as active whenever an ID is set, whatever the role.
        return _meetingID != null;
    }

    /**
     * Clears the meeting, then refreshes the meeting button, the peer label and the active
     * feature, all of which depend on meeting state.
     */
    public void resetMeeting() {
        _meetingID = null;
        _meetingRole = null;

        updateMeetingButtonState();
        updatePeerNameLabel();
        reloadActiveFeature();
    }

    /**
     * A null id makes this behave like resetMeeting, since activity is judged by the ID alone.
     */
    public void setMeeting(final String id, final String role) {
        _meetingID = id;
        _meetingRole = role;

        updateMeetingButtonState();
        updatePeerNameLabel();
        reloadActiveFeature();
    }

    private String _meetingID;
    private String _meetingRole;


    public boolean isMeetingInitiator() {
        // The role is checked only while a meeting is on, so setMeeting(null, "host") still
        // reports false.
        return isMeetingActive() && "host".equals(_meetingRole);
    }


    public boolean isAugmentedRealityFeatureButtonHidden() {
        return _augmentedRealityFeatureButtonHidden;
    }

    public void setAugmentedRealityFeatureButtonHidden(final boolean value) {
        if (_augmentedRealityFeatureButtonHidden == value) {
            return;
        }

        _augmentedRealityFeatureButtonHidden = value;

        // These buttons are added only while no feature is active, so only then does a change need
        // a reload.
        if (getActiveFeature() == Feature.NONE) {
            reloadActiveFeature();
        }
    }

    private boolean _augmentedRealityFeatureButtonHidden;


    public boolean isFreezeFeatureButtonHidden() {
        return _freezeFeatureButtonHidden;
    }

    public void setFreezeFeatureButtonHidden(final boolean value) {
        if (_freezeFeatureButtonHidden == value) {
            return;
        }

        _freezeFeatureButtonHidden = value;

        // Same rule as the augmented-reality flag: reload only when idle.
        if (getActiveFeature() == Feature.NONE) {
            reloadActiveFeature();
        }
    }

    private boolean _freezeFeatureButtonHidden;


    protected ImageView getGalleryPreview() {
        return (_galleryPreview == null) ? null : _galleryPreview.get();
    }

    private void setGalleryPreview(final ImageView value) {
        // The view is held weakly. Once it is gone the getter gives null, and
        // installGalleryPreview then builds a new image view.
        _galleryPreview = (value == null) ? null : new WeakReference<>(value);
    }

    private WeakReference<ImageView> _galleryPreview;


    protected ToolbarPreviewContainer getGalleryPreviewContainer() {
        return (_galleryPreviewContainer == null) ? null : _galleryPreviewContainer.get();
    }

    protected void setGalleryPreviewContainer(final ToolbarPreviewContainer value) {
        // Setting a container while the view exists installs the preview into it at once.
        _galleryPreviewContainer = (value == null) ? null : new WeakReference<>(value);

        if (isViewCreated()) {
            installGalleryPreview();
        }
    }

    private WeakReference<ToolbarPreviewContainer> _galleryPreviewContainer;


    public Bitmap getGalleryPreviewImage() {
        return _galleryPreviewImage;
    }

    public void setGalleryPreviewImage(final Bitmap value) {
        setGalleryPreviewImage(value, false);
    }

    public void setGalleryPreviewImage(final Bitmap value, final boolean shouldRecycleOldImage) {
        Bitmap image = _galleryPreviewImage;

        // Setting the same bitmap again does nothing, so a bitmap that is still shown is never
        // recycled.
        if (image == value) {
            return;
        }
        else {
            _galleryPreviewImage = value;

            if (isViewCreated()) {
                installGalleryPreview();
            }
        }

        // The old bitmap is recycled only after the new one is installed, so the view no longer
        // points at it. Callers must not use the old bitmap afterwards.
        if (shouldRecycleOldImage && (image != null)) {
            image.recycle();
        }
    }

    private Bitmap _galleryPreviewImage;


    public boolean isPauseButtonHidden() {
        return _pauseButtonHidden;
    }

    public void setPauseButtonHidden(final boolean value) {
        if (_pauseButtonHidden == value) {
            return;
        }

        _pauseButtonHidden = value;

        // Before the view exists only the flag is stored; newFloatingTopWidgets reads it later.
        if (isViewCreated()) {
            updateFloatingTopWidgets();
        }
    }

    private boolean _pauseButtonHidden;


    // MARK: - INSTANTIATION

    public static ExpertAssistanceHUDFragment newInstance() {
        return new ExpertAssistanceHUDFragment();
    }


    // MARK: - BASIC METHODS

    protected void notifyDelegatePauseAssistance() {
        // A delegate that implements only the base interface does not receive these events.
        final AssistanceHUDFragment.Delegate delegate = getDelegate();

        if (delegate instanceof Delegate) {
            ((Delegate) delegate).onPauseAssistance(this);
        }
    }

    protected void notifyDelegatePresentGallery() {
        final AssistanceHUDFragment.Delegate delegate = getDelegate();

        if (delegate instanceof Delegate) {
            ((Delegate) delegate).onPresentGallery(this);
        }
    }

    protected void notifyDelegateToggleMeeting() {
        final AssistanceHUDFragment.Delegate delegate = getDelegate();

        if (delegate instanceof Delegate) {
            ((Delegate) delegate).onToggleMeeting(this);
        }
    }


    // MARK: - PROTECTED METHODS

    protected void installGalleryPreview() {
        // The preview is built only when both a context and a container are available; otherwise
        // the method returns and does nothing.
        final Context context = getContext();

        if (context == null) {
            return;
        }

        ToolbarPreviewContainer container = getGalleryPreviewContainer();

        if (container == null) {
            return;
        }

        ImageView preview = getGalleryPreview();

        // The image view is built once and then reused. A missing dimension falls back to
        // MATCH_PARENT, and a missing color falls back to 0.
        if (preview == null) {
            final Float dimensionWidth = AppResources.getDimension(context, R.dimen.assistance_toolbar_gallery_preview_size_width);
            final Float dimensionHeight = AppResources.getDimension(context, R.dimen.assistance_toolbar_gallery_preview_size_height);
            final int paddingLeft = 0;
            final int paddingRight = 0;
            final int paddingTop = 0;
            final int paddingBottom = 0;
            int sizeWidth = (dimensionWidth == null) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(dimensionWidth.floatValue());
            int sizeHeight = (dimensionHeight == null) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Math.round(dimensionHeight.floatValue());
            final Integer bgColor = AppResources.getColor(context, R.color.assistance_toolbar_gallery_preview_background);

            preview = new ImageView(context);
            preview.setBackgroundColor((bgColor == null) ? 0 : bgColor.intValue());
            preview.setLayoutParams(new ViewGroup.LayoutParams(sizeWidth, sizeHeight));
            preview.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // apply
            setGalleryPreview(preview);
        }

        // Always sets the current bitmap, so a null bitmap clears the image, and then hands the
        // view to the container again.
        preview.setImageBitmap(getGalleryPreviewImage());
        container.setPreview(preview);
    }


    // MARK: - OVERRIDDEN METHODS

    @Override
    protected void installToolbarMiddleWidgets(AssistanceHudFragmentBinding binding) {
        super.installToolbarMiddleWidgets(binding);

        // After the middle widgets are installed, their selected states are set from the current
        // meeting and recording state.
        updateMeetingButtonState();
        updateScreenRecordButtonState();
    }

    @Override
    protected List<View> newFloatingTopWidgets(final Context context) {
        List<View> widgets = super.newFloatingTopWidgets(context);

        // The pause button is left out when its flag is set or when the meeting role is "lurker".
        if (!isPauseButtonHidden() && !(isMeetingActive() && "lurker".equals(_meetingRole))) {
            final AssistanceHUDWidgets layoutWidgets = getWidgets();
            final ImageButton button = (ImageButton) layoutWidgets.getStopButton().opt();
            // Pause goes right after the stop button: with stop at index 1, pause lands at 2. If
            // stop is not in the list, indexOf gives -1 and -1 + 1 puts pause first, as a null
            // stop button also does.
            final int index = (button == null) ? 0 : Math.max(0, widgets.indexOf(button) + 1);

            widgets.add(index, layoutWidgets.getPauseButton().get(context));
        }

        return widgets;
    }

    @Override
    protected List<View> newToolbarLeftWidgets(final Context context) {
        List<View> widgets = super.newToolbarLeftWidgets(context);

        if (getActiveFeature() == Feature.NONE) {
            // outside a meeting or as the meeting host, the gallery preview is shown
            if (!isMeetingActive() || isMeetingInitiator()) {
                // The container is made once, registered for clicks and kept for reuse, so later
                // builds add the same instance at position 0.
                ToolbarPreviewContainer container = getGalleryPreviewContainer();

                if (container == null) {
                    container = AssistanceWidgetFactory.newGalleryPreviewContainer(context);
                    setGalleryPreviewContainer(container);
                    container.setOnClickListener(this);
                }

                widgets.add(0, container);
            }
        }
        else {
            // meeting participants other than the host cannot cancel the active feature
            if (isMeetingActive() && !isMeetingInitiator()) {
                // The cancel button stays only when getDrawingToolForCancelledDrawingTool returns
                // a tool for the active drawing tool.
                if (getDrawingToolForCancelledDrawingTool(getActiveDrawingTool()) == null) {
                    final AssistanceHUDWidgets layoutWidgets = getWidgets();
                    final View buttonCancel = layoutWidgets.getCancelButton().opt();

                    if (buttonCancel != null) {
                        widgets.remove(buttonCancel);
                    }
                }
            }
        }

        return widgets;
    }

    @Override
    protected List<View> newToolbarMiddleWidgets(final Context context) {
        List<View> widgets = super.newToolbarMiddleWidgets(context);

        if (getActiveFeature() == Feature.NONE) {
            final AssistanceHUDWidgets layoutWidgets = getWidgets();
            final ImageButton buttonChatMessage = (ImageButton) layoutWidgets.getChatMessageButton().opt();
            // Buttons are inserted at the chat button's index, and the index is incremented after
            // each one, so they keep their order ahead of chat. With chat at 1 and nothing hidden:
            // screen record at 1, AR at 2, freeze at 3, meeting at 4, and chat moves to 5.
            int index = 0;

            if (buttonChatMessage != null) {
                index = Math.max(0, widgets.indexOf(buttonChatMessage));
            }

            // Non-host participants lose the take-picture button and get none of the inserted
            // buttons, including the meeting button.
            if (isMeetingActive() && !isMeetingInitiator()) {
                final View buttonTakePicture = layoutWidgets.getTakePictureButton().opt();

                if (buttonTakePicture != null) {
                    widgets.remove(buttonTakePicture);
                }
            }
            else {
                if (!isScreenRecordButtonHidden()) {
                    widgets.add(index++, layoutWidgets.getScreenRecordButton().get(context));
                }

                if (!isAugmentedRealityFeatureButtonHidden()) {
                    widgets.add(index++, layoutWidgets.getAugmentedRealityButton().get(context));
                }

                if (!isFreezeFeatureButtonHidden()) {
                    widgets.add(index++, layoutWidgets.getFreezeButton().get(context));
                }

                widgets.add(index++, layoutWidgets.getMeetingButton().get(context));
            }
        }

        return widgets;
    }


    // MARK: - OVERRIDDEN METHODS

    @Override
    public void onViewCreated(final View view, final Bundle state) {
        super.onViewCreated(view, state);

        // The preview is installed first, then the button states are synced for the new view.
        installGalleryPreview();
        updateMeetingButtonState();
        updateScreenRecordButtonState();
    }


    // MARK: - ACTION METHODS

    protected void updateMeetingButtonState() {
        final ImageButton button = (ImageButton) getWidgets().getMeetingButton().opt();

        if (button != null) {
            // The button is selected while a meeting is in progress.
            button.setSelected(isMeetingActive());
        }
    }

    @Override
    protected void updateScreenRecordButtonState() {
        final ImageButton button = (ImageButton) getWidgets().getScreenRecordButton().opt();

        // Without a screen-record button, the peer label is not refreshed here either.
        if (button == null) {
            return;
        }

        button.setSelected(isScreenRecordActive());
        updatePeerNameLabel();
    }

    @Override
    protected void updatePeerNameLabel() {
        if (!isMeetingActive()) {
            // Outside a meeting, the base label is used unchanged.
            super.updatePeerNameLabel();

            return;
        }

        final AssistanceHudFragmentBinding binding = getBinding();

        if (binding == null) {
            return;
        }

        // In a meeting the label shows the formatted meeting ID, and it is hidden while screen
        // recording is active.
        final String text = String.format(getString(R.string.operator_assistance_meeting_label), AppGlobals.formatNumericID(_meetingID));

        binding.peerNameLabel.setText(text);
        binding.peerNameLabel.setVisibility(isScreenRecordActive() ? View.GONE : View.VISIBLE);
    }


    // MARK: - ACTION METHODS

    @Override
    public void onClick(final View sender) {
        super.onClick(sender);

        final AssistanceHUDWidgets widgets = getWidgets();

        // The click source is compared by identity with the weakly held container, so a cleared
        // reference never matches.
        if (sender == getGalleryPreviewContainer()) {
            notifyDelegatePresentGallery();
        }
        else if (sender == widgets.getFreezeButton().opt() && (!isMeetingActive() || isMeetingInitiator())) {
            // only the meeting host can toggle the freeze feature
            toggleFeature(Feature.FREEZE);
        }
        else if (sender == widgets.getMeetingButton().opt()) {
            // Meeting and pause clicks are only forwarded; this fragment changes no state for
            // them.
            notifyDelegateToggleMeeting();
        }
        else if (sender == widgets.getPauseButton().opt()) {
            notifyDelegatePauseAssistance();
        }
    }
}
