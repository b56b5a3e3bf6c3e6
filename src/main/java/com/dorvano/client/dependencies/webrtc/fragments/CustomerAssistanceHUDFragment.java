/*
 * Adjusts the shared HUD toolbars for the customer side of a live session. The two builder
 * overrides take the base widget lists and edit them. While freeze is active and the flag is set,
 * the cancel and freeze buttons are dropped from the left toolbar. While idle, outside a meeting
 * and outside support mode, a photo-sharing button is added to the middle toolbar. The setters
 * store their flag and reload the active feature so the lists are built again.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.dorvano.assistance.Feature;
import com.dorvano.client.databinding.AssistanceHudFragmentBinding;
import com.dorvano.client.dependencies.webrtc.widgets.AssistanceHUDWidgets;
import com.dorvano.utilities.Smartglasses;

import java.util.List;

/**
 * The assistance HUD fragment hosts all overlaying UI elements on top of the live feed in the customer view.
 */
public class CustomerAssistanceHUDFragment extends AssistanceHUDFragment {

    // MARK: - PROPERTY ACCESS

    public boolean isMeetingActive() {
        return _meetingActive;
    }

    public void setMeetingActive(final boolean value) {
        // An unchanged value returns early, so repeated calls cause no reload.
        if (_meetingActive == value) {
            return;
        }

        _meetingActive = value;

        // The reload runs on the UI thread and only once the view exists; before that, only the
        // flag is stored.
        runOnUiThread(() -> {
            if (isViewCreated()) {
                reloadActiveFeature();
            }
        });
    }

    private boolean _meetingActive;


    public boolean isDisableFreezeFeatureButtonHidden() {
        return _disableFreezeFeatureButtonHidden;
    }

    public void setDisableFreezeFeatureButtonHidden(final boolean value) {
        if (_disableFreezeFeatureButtonHidden == value) {
            return;
        }

        _disableFreezeFeatureButtonHidden = value;

        // Only the freeze toolbar reads this flag, so no other feature needs a reload.
        if (getActiveFeature() == Feature.FREEZE) {
            reloadActiveFeature();
        }
    }

    private boolean _disableFreezeFeatureButtonHidden;


    // MARK: - INSTANTIATION

    public static CustomerAssistanceHUDFragment newInstance() {
        return new CustomerAssistanceHUDFragment();
    }


    // MARK: - PROTECTED METHODS

    @Override
    protected List<View> newToolbarLeftWidgets(final Context context) {
        List<View> result = super.newToolbarLeftWidgets(context);

        if (getActiveFeature() == Feature.FREEZE && isDisableFreezeFeatureButtonHidden()) {
            AssistanceHUDWidgets widgets = getWidgets();

            // A null button is skipped, and only buttons that are present are removed from the
            // list.
            ImageButton buttonCancel = (ImageButton) widgets.getCancelButton().opt();

            if (buttonCancel != null) {
                result.remove(buttonCancel);
            }

            ImageButton buttonFreeze = (ImageButton) widgets.getFreezeButton().opt();

            if (buttonFreeze != null) {
                result.remove(buttonFreeze);
            }
        }

        return result;
    }

    @Override
    protected List<View> newToolbarMiddleWidgets(Context context) {
        List<View> widgets = super.newToolbarMiddleWidgets(context);

        // The photo-sharing button goes just before the chat button. With chat at index 2 it lands
        // at 2 and chat moves to 3. If chat is missing, indexOf gives -1 and Math.max puts the new
        // button first.
        if (!Smartglasses.IS_SUPPORT_ACTIVE && getActiveFeature() == Feature.NONE && !isPhotoSharingButtonHidden() && !isMeetingActive()) {
            AssistanceHUDWidgets layoutWidgets = getWidgets();
            ImageButton button = (ImageButton) layoutWidgets.getChatMessageButton().opt();
            int index = 0;

            if (button != null) {
                index = Math.max(0, widgets.indexOf(button));
            }

            widgets.add(index, layoutWidgets.getPhotoSharingButton().get(context));
        }

        return widgets;
    }


    // MARK: - OVERRIDDEN METHODS

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        AssistanceHudFragmentBinding binding = getBinding();

        if (binding != null) {
            // The customer HUD never shows the floating text container.
            binding.floatingTextContainer.setVisibility(View.GONE);
        }
    }


    // MARK: - ACTION METHODS

    @Override
    public void onClick(View sender) {
        super.onClick(sender);

        AssistanceHUDWidgets widgets = getWidgets();

        // After the base handling, a click that matches the freeze button toggles the freeze
        // feature.
        if (sender == widgets.getFreezeButton().opt()) {
            toggleFeature(Feature.FREEZE);
        }
    }
}
