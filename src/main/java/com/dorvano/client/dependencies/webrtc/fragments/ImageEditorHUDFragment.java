/*
 * Sets up the shared HUD for editing a still image. The advanced drawing tools and the zoom panel
 * are shown, the cancel and blink buttons are hidden, and the bandwidth bar and all floating
 * containers are removed from view. Clicking the freeze button toggles the freeze feature.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.os.Bundle;
import android.view.View;

import com.dorvano.assistance.Feature;
import com.dorvano.client.databinding.AssistanceHudFragmentBinding;

/**
 * The assistance HUD fragment hosts all overlaying UI elements in the image editor view.
 */
public class ImageEditorHUDFragment extends AssistanceHUDFragment {

    // MARK: - PROTECTED METHODS

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // The setters run before the binding check, so they apply even when there is no binding.
        setAdvancedDrawingToolButtonsHidden(false);
        setCancelFeatureButtonHidden(true);
        setDrawingToolBlinkButtonHidden(true);
        setZoomPanelVisible(true);

        AssistanceHudFragmentBinding binding = getBinding();

        if (binding == null) {
            return;
        }

        binding.bandwidthBar.fullArea.setVisibility(View.GONE);
        binding.floatingAlertText.setVisibility(View.GONE);
        binding.floatingBottomItemsContainer.setVisibility(View.GONE);
        binding.floatingTextContainer.setVisibility(View.GONE);
        binding.floatingTopItemsContainer.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // The click source is compared by identity with the freeze button, if one exists.
        if (view == getWidgets().getFreezeButton().opt()) {
            toggleFeature(Feature.FREEZE);
        }
    }
}
