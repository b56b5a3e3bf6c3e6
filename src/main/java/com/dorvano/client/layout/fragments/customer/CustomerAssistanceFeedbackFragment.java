/*
 * Shows an end-of-session rating screen where the user either picks one of three ratings or skips,
 * and passes the chosen number to the host listener's onConnectionEnd. The fragment handles the
 * skip button (rating 0) itself. The three rating controls belong to a RatingToolset, built once
 * in the constructor through the overridable newRatingToolset. The fragment calls the toolset from
 * its own layout-preparation, voice-registration and layout-update hooks. Input arrives by touch,
 * by WearML voice labels when that runtime is ready, and by Iristick voice commands. Every click
 * and voice callback reaches the fragment through a weak reference, so a callback that fires after
 * the fragment is collected does nothing.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.iristick.Iristick;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class CustomerAssistanceFeedbackFragment extends Fragment {

    /**
     * Assigned in the constructor, so an overriding newRatingToolset runs before a subclass's own
     * field initializers and must not depend on them.
     */
    private final RatingToolset _toolset;
    /**
     * Held weakly so this field does not keep the view alive after the view hierarchy is dropped,
     * so the getter can return null.
     */
    private WeakReference<ImageView> _backgroundLogoImageView;

    protected ImageView getBackgroundLogoImageView() {
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }

    protected void setBackgroundLogoImageView(ImageView imageView) {
        _backgroundLogoImageView = Utilities.weakWrapObject(imageView);
    }

    protected RatingToolset getToolset() {
        return _toolset;
    }

    public static CustomerAssistanceFeedbackFragment newInstance() {
        return new CustomerAssistanceFeedbackFragment();
    }

    public CustomerAssistanceFeedbackFragment() {
        _toolset = newRatingToolset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_connection_end, container, false);
    }

    /**
     * The voice skip command uses this check because a voice callback is not blocked by the view's
     * enabled state, unlike a touch. It returns false before the view exists, after it is gone, or
     * when the layout has no btn_skip.
     */
    protected boolean isSkipButtonEnabled() {
        final View fragmentView = getView();
        if (fragmentView == null) {
            return false;
        }
        final TextView skipButton = fragmentView.findViewById(R.id.btn_skip);
        return (skipButton != null) && skipButton.isEnabled();
    }

    /**
     * Rating scale used by this screen: 0 means skipped, and 1 to 3 come from the toolset's
     * controls. With no listener attached, the call does nothing and the screen stays.
     */
    protected void rateAndDismiss(int rating) {
        final OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.onConnectionEnd(rating);
        }
    }

    /**
     * Subclasses override this to swap the rating controls. It runs only once, from the
     * constructor.
     */
    protected RatingToolset newRatingToolset() {
        return new ActyRatingToolset();
    }

    @Override
    protected void onPrepareLayout(View rootView, Bundle savedInstanceState) {
        super.onPrepareLayout(rootView, savedInstanceState);

        if (Smartglasses.IS_WEARML_READY) {
            WearML.hideHelp(rootView);
        }

        // The toolset wires its own buttons here, before the skip button is set up below.
        getToolset().prepareLayout(this, rootView);

        setBackgroundLogoImageView((ImageView) rootView.findViewById(R.id.background_logo));

        // The click lambda captures only this weak reference, so the button's listener does not
        // retain the fragment.
        final WeakReference<CustomerAssistanceFeedbackFragment> wThis = new WeakReference<>(this);

        final TextView skipButton = rootView.findViewById(R.id.btn_skip);
        final View.OnClickListener skipOnClickListener = view -> {
            final CustomerAssistanceFeedbackFragment that = wThis.get();
            if (that != null) {
                that.rateAndDismiss(0);
            }
        };
        Views.setOnViewClickListener(skipButton, skipOnClickListener);

        // The WearML label uses the same string as the Iristick skip command registered in
        // onPrepareVoiceCommands.
        if (Smartglasses.IS_WEARML_READY) {
            String commandStr = getString(R.string.general_skip);
            WearML.registerVoiceCommand(skipButton, commandStr);
        }

    }

    @Override
    protected void onPrepareVoiceCommands(Context context, Iristick.VoiceHandler voiceHandler) {
        super.onPrepareVoiceCommands(context, voiceHandler);

        final WeakReference<CustomerAssistanceFeedbackFragment> wThis = new WeakReference<>(this);

        // Unlike the touch path, this checks isSkipButtonEnabled first, so saying skip while the
        // button is disabled sends no rating.
        voiceHandler.registerCommand(context, getString(R.string.general_skip), () -> Utilities.ifLet(wThis.get(), (that) -> {
            if (that.isSkipButtonEnabled()) {
                that.rateAndDismiss(0);
            }
        }));

        // The toolset adds its rating commands to the same handler after skip.
        getToolset().prepareVoiceCommands(context, this, voiceHandler);
    }

    @Override
    protected void onUpdateLayout(View rootView) {
        super.onUpdateLayout(rootView);

        final Context context = rootView.getContext();
        final LayoutResourcesFactory resourcesFactory = LayoutResourcesFactory.getSharedInstance();
        final Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        final Integer textColor = LayoutResourcesFactory.Helper.getTextColor(context);

        // The dark logo variant is used here whatever background color the helper returns.
        Views.setImageDrawable(getBackgroundLogoImageView(), resourcesFactory.getBackgroundLogoDark(context));

        Views.setViewBackground(rootView, backgroundColor);

        final TextView titleTextView = rootView.findViewById(R.id.title_label);
        Views.setTextColor(titleTextView, textColor);

        final TextView skipButton = rootView.findViewById(R.id.btn_skip);
        Views.setTextColor(skipButton, textColor);

        // Runs after the fragment's own styling, so the toolset restyles only its own views.
        getToolset().updateLayout(rootView);
    }

    @Override
    protected boolean isIristickVoiceHandlerNeeded() {
        return true;
    }

    /**
     * Pluggable rating controls. The fragment calls each method from its matching hook, and an
     * implementation reports a choice by calling fragment.rateAndDismiss with a value other than
     * 0, which is reserved for skip.
     */
    public interface RatingToolset {

        void prepareLayout(CustomerAssistanceFeedbackFragment fragment, View rootView);

        void prepareVoiceCommands(Context context, CustomerAssistanceFeedbackFragment fragment, Iristick.VoiceHandler voiceHandler);

        void updateLayout(View rootView);
    }

    /**
     * Default toolset that maps btn_down to 1, btn_middle to 2 and btn_up to 3. Each button gets a
     * click listener, a WearML label when WearML is ready, and a matching Iristick command.
     */
    public static class ActyRatingToolset implements RatingToolset {

        public ActyRatingToolset() {
            // do nothing
        }

        @Override
        public void prepareLayout(CustomerAssistanceFeedbackFragment fragment, View rootView) {
            // One weak reference is shared by all three listeners, so none of them keeps the
            // fragment alive.
            final WeakReference<CustomerAssistanceFeedbackFragment> wFragment = new WeakReference<>(fragment);

            {
                // The layout must contain btn_down, btn_middle and btn_up, because each one is
                // dereferenced here without a null check.
                final ImageButton downButton = rootView.findViewById(R.id.btn_down);
                final View.OnClickListener onClickListener = view -> {
                    final CustomerAssistanceFeedbackFragment that = wFragment.get();
                    if (that != null) {
                        that.rateAndDismiss(1);
                    }
                };
                downButton.setOnClickListener(onClickListener);
                if (Smartglasses.IS_WEARML_READY) {
                    String commandStr = fragment.getString(R.string.voice_command_assistance_feedback_very_bad);
                    WearML.registerVoiceCommand(downButton, commandStr);
                }
            }
            {
                final ImageButton middleButton = rootView.findViewById(R.id.btn_middle);
                final View.OnClickListener onClickListener = view -> {
                    final CustomerAssistanceFeedbackFragment that = wFragment.get();
                    if (that != null) {
                        that.rateAndDismiss(2);
                    }
                };
                middleButton.setOnClickListener(onClickListener);
                if (Smartglasses.IS_WEARML_READY) {
                    String commandStr = fragment.getString(R.string.voice_command_assistance_feedback_bad);
                    WearML.registerVoiceCommand(middleButton, commandStr);
                }
            }
            {
                final ImageButton upButton = rootView.findViewById(R.id.btn_up);
                final View.OnClickListener onClickListener = view -> {
                    final CustomerAssistanceFeedbackFragment that = wFragment.get();
                    if (that != null) {
                        that.rateAndDismiss(3);
                    }
                };
                upButton.setOnClickListener(onClickListener);
                if (Smartglasses.IS_WEARML_READY) {
                    String commandStr = fragment.getString(R.string.voice_command_assistance_feedback_good);
                    WearML.registerVoiceCommand(upButton, commandStr);
                }
            }
        }

        @Override
        public void prepareVoiceCommands(Context context, CustomerAssistanceFeedbackFragment fragment, Iristick.VoiceHandler voiceHandler) {
            final WeakReference<CustomerAssistanceFeedbackFragment> wFragment = new WeakReference<>(fragment);

            // Each voice phrase is the same string as the WearML label of the button with the same
            // rating, so both voice paths send identical values.
            voiceHandler.registerCommand(context, fragment.getString(R.string.voice_command_assistance_feedback_very_bad), () -> Utilities.ifLet(wFragment.get(), (that) -> that.rateAndDismiss(1)));
            voiceHandler.registerCommand(context, fragment.getString(R.string.voice_command_assistance_feedback_bad), () -> Utilities.ifLet(wFragment.get(), (that) -> that.rateAndDismiss(2)));
            voiceHandler.registerCommand(context, fragment.getString(R.string.voice_command_assistance_feedback_good), () -> Utilities.ifLet(wFragment.get(), (that) -> that.rateAndDismiss(3)));
        }

        @Override
        public void updateLayout(View rootView) {
            final Context context = rootView.getContext();
            // The container is shown only if it is present, and a missing container is tolerated
            // here, unlike in prepareLayout.
            final View ratingContainerView = rootView.findViewById(R.id.acty_rating_layout);
            if (ratingContainerView != null) {
                ratingContainerView.setVisibility(View.VISIBLE);
            }

            final LayoutResourcesFactory resourcesFactory = LayoutResourcesFactory.getSharedInstance();
            // Backgrounds come from the shared LayoutResourcesFactory on each update, and any
            // missing button is skipped.
            final ImageButton downButton = rootView.findViewById(R.id.btn_down);
            if (downButton != null) {
                Views.setViewBackground(downButton, resourcesFactory.getAssistanceFeedbackBad(context));
            }
            final ImageButton middleButton = rootView.findViewById(R.id.btn_middle);
            if (middleButton != null) {
                Views.setViewBackground(middleButton, resourcesFactory.getAssistanceFeedbackNeutral(context));
            }
            final ImageButton upButton = rootView.findViewById(R.id.btn_up);
            if (upButton != null) {
                Views.setViewBackground(upButton, resourcesFactory.getAssistanceFeedbackGood(context));
            }
        }
    }
}
