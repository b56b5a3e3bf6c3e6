/*
 * Offers three ways in (email, the googleSignInButton route, and an SMS code typed into a field)
 * and forwards the choice to the OnActyFragmentsListener. What is shown depends on
 * Persistence.isCustomerSignUpMandatory(). When it is true, the sign-in label and the SMS code
 * area are visible and the text label reads login_text_sms_code. Otherwise both are hidden and
 * login_text_android is used. A nested PersistenceObserver is registered in onStart and removed in
 * onStop through setPersistenceObserver. It reacts to changes of that setting by requesting a
 * layout update, and onUpdateLayout re-reads the flag each time. View references are stored weakly
 * in onPrepareLayout and read back through getters.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Sign-in mode chooser whose visible options follow a persisted sign-up setting. It watches that
 * setting only between onStart and onStop.
 */
public class CustomerSignInModeSelectionFragment extends Fragment {

    // MARK: - Nested Types

    private static class PersistenceObserver
        extends BaseObserver<CustomerSignInModeSelectionFragment>
        implements Persistence.Observer {

        // MARK: - Creating and Initializing

        /**
         * Initializes the object with an {@link CustomerSignInModeSelectionFragment} whose method the observer may call.
         * @param weakObservedObject The {@link CustomerSignInModeSelectionFragment} whose method the observer may call.
         */
        public PersistenceObserver(CustomerSignInModeSelectionFragment weakObservedObject) {

            super(weakObservedObject);
        }

        // MARK: - implements Persistence.Observer

        @Override
        public void onPersistenceCustomerSignUpMandatoryChanged(final boolean isMandatory) {

            // The isMandatory value is not used. The fragment is only marked as needing a layout
            // update, because onUpdateLayout reads Persistence.isCustomerSignUpMandatory() itself.
            // The call goes through runOnUiThread so the layout work runs there whatever thread
            // sent the notification.
            this.execute((final CustomerSignInModeSelectionFragment fragment) ->
                    fragment.runOnUiThread(
                            () ->
                                    fragment.setNeedsUpdateLayout()
                    )
            );
        }
    }

    // MARK: - Instance Variables

    // References to views

    private WeakReference<ImageView> _backgroundLogoImageView;

    private WeakReference<ViewGroup> _containerLayout;

    private WeakReference<Button> _emailSignInButton;

    private WeakReference<Button> _googleSignInButton;

    /**
     * _signInLabelContainerLayout and _smsCodeContainerLayout are the two views whose visibility
     * follows the sign-up-mandatory flag in onUpdateLayout.
     */
    private WeakReference<ViewGroup> _signInLabelContainerLayout;

    private WeakReference<TextView> _signInLabel;

    private WeakReference<ViewGroup> _smsCodeContainerLayout;

    private WeakReference<Button> _smsCodeSignInButton;

    /**
     * Read when the SMS-code button is tapped. Its trimmed text must be non-empty to be forwarded.
     */
    private WeakReference<EditText> _smsCodeField;

    private WeakReference<TextView> _textLabel;

    private WeakReference<TextView> _titleLabel;

    // Data

    private PersistenceObserver _persistenceObserver;

    // MARK: - Instance Properties

    protected ImageView getBackgroundLogoImageView() { return Utilities.unwrapObject(_backgroundLogoImageView); }

    protected void setBackgroundLogoImageView(ImageView backgroundLogoImageView) { _backgroundLogoImageView = Utilities.weakWrapObject(backgroundLogoImageView); }

    protected ViewGroup getContainerLayout() { return Utilities.unwrapObject(_containerLayout); }

    protected void setContainerLayout(ViewGroup containerLayout) { _containerLayout = Utilities.weakWrapObject(containerLayout); }

    /**
     * Gets the email sign in {@link Button}.
     * @return The email sign in {@link Button}.
     */
    protected Button getEmailSignInButton() { return Utilities.unwrapObject(_emailSignInButton); }

    /**
     * Sets the email sign in {@link Button}.
     * @param emailSignInButton The email sign in {@link Button}.
     */
    protected void setEmailSignInButton(Button emailSignInButton) { _emailSignInButton = Utilities.weakWrapObject(emailSignInButton); }

    /**
     * Gets the google sign in {@link Button}.
     * @return The google sign in {@link Button}.
     */
    protected Button getGoogleSignInButton() { return Utilities.unwrapObject(_googleSignInButton); }

    /**
     * Sets the google sign in {@link Button}.
     * @param googleSignInButton The google sign in {@link Button}.
     */
    protected void setGoogleSignInButton(Button googleSignInButton) { _googleSignInButton = Utilities.weakWrapObject(googleSignInButton); }

    protected ViewGroup getSignInLabelContainerLayout() { return Utilities.unwrapObject(_signInLabelContainerLayout); }

    protected void setSignInLabelContainerLayout(ViewGroup signInLabelContainerLayout) { _signInLabelContainerLayout = Utilities.weakWrapObject(signInLabelContainerLayout); }

    protected TextView getSignInLabel() { return Utilities.unwrapObject(_signInLabel); }

    protected void setSignInLabel(TextView signInLabel) { _signInLabel = Utilities.weakWrapObject(signInLabel); }

    protected ViewGroup getSMSCodeContainerLayout() { return Utilities.unwrapObject(_smsCodeContainerLayout); }

    protected void setSMSCodeContainerLayout(ViewGroup smsCodeContainerLayout) { _smsCodeContainerLayout = Utilities.weakWrapObject(smsCodeContainerLayout); }

    protected Button getSMSCodeSignInButton() { return Utilities.unwrapObject(_smsCodeSignInButton); }

    protected void setSMSCodeSignInButton(Button smsCodeSignInButton) { _smsCodeSignInButton = Utilities.weakWrapObject(smsCodeSignInButton); }

    protected EditText getSMSCodeField() { return Utilities.unwrapObject(_smsCodeField); }

    protected void setSMSCodeField(EditText smsCodeField) { _smsCodeField = Utilities.weakWrapObject(smsCodeField); }

    protected TextView getTextLabel() { return Utilities.unwrapObject(_textLabel); }

    protected void setTextLabel(TextView textLabel) { _textLabel = Utilities.weakWrapObject(textLabel); }

    protected TextView getTitleLabel() { return Utilities.unwrapObject(_titleLabel); }

    protected void setTitleLabel(TextView titleLabel) { _titleLabel = Utilities.weakWrapObject(titleLabel); }

    protected PersistenceObserver getPersistenceObserver() { return _persistenceObserver; }

    /**
     * Keeps at most one observer registered with Persistence through this setter. Setting the same
     * instance does nothing, an old observer is removed before a new one is added, and null only
     * unregisters.
     */
    protected void setPersistenceObserver(PersistenceObserver persistenceObserver) {

        if (_persistenceObserver == persistenceObserver)
            return;

        if (_persistenceObserver != null)
            Persistence.removeObserver(_persistenceObserver);

        _persistenceObserver = persistenceObserver;

        if (_persistenceObserver != null)
            Persistence.addObserver(_persistenceObserver);
    }

    // MARK: - Overrides

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {

        super.onPrepareLayout(view, savedInstanceState);

        Button emailSignInButton = view.findViewById(R.id.email_sign_in_button);

        Button googleSignInButton = view.findViewById(R.id.google_sign_in_button);

        Button smsCodeSignInButton = view.findViewById(R.id.sms_code_sign_in_button);

        // Views that need no listener are stored straight from findViewById. The three buttons are
        // kept in locals as well so listeners can be attached below.
        this.setBackgroundLogoImageView(view.findViewById(R.id.background_logo));

        this.setContainerLayout(view.findViewById(R.id.content_view));

        this.setEmailSignInButton(emailSignInButton);

        this.setGoogleSignInButton(googleSignInButton);

        this.setSignInLabel(view.findViewById(R.id.sign_in_label));

        this.setSignInLabelContainerLayout(view.findViewById(R.id.sign_in_label_container));

        this.setSMSCodeContainerLayout(view.findViewById(R.id.sms_code_content_view));

        this.setSMSCodeField(view.findViewById(R.id.sms_code_field));

        this.setSMSCodeSignInButton(smsCodeSignInButton);

        this.setTextLabel(view.findViewById(R.id.text_label));

        this.setTitleLabel(view.findViewById(R.id.title_label));

        // The click listeners capture only this weak reference, so the buttons do not hold the
        // fragment strongly.
        WeakReference weakThis = Utilities.weakWrapObject(this);

        // Each button is optional in the layout, and a missing one simply gets no listener.
        if (emailSignInButton != null)
            emailSignInButton.setOnClickListener(
                    emailSignInButtonView ->
                            Utilities.ifLetAs(weakThis.get(), CustomerSignInModeSelectionFragment.class, customerSignInFragment -> customerSignInFragment.onEmailSignInButtonTapped())
            );

        if (googleSignInButton != null)
            googleSignInButton.setOnClickListener(
                    googleSignInButtonView ->
                            Utilities.ifLetAs(weakThis.get(), CustomerSignInModeSelectionFragment.class, customerSignInFragment -> customerSignInFragment.onGoogleSignInButtonTapped())
            );

        if (smsCodeSignInButton != null)
            smsCodeSignInButton.setOnClickListener(
                    smsCodeSignInButtonView ->
                            Utilities.ifLetAs(weakThis.get(), CustomerSignInModeSelectionFragment.class, customerSignInFragment -> customerSignInFragment.onSMSCodeSignInButtonTapped())
            );
    }

    @Override
    protected void onUpdateLayout(View view) {

        super.onUpdateLayout(view);

        int labelTextResourceId;

        // One visibility value is used for both extras, so the sign-in label and the SMS code area
        // are always shown or hidden together.
        int signInLabelVisibility;

        // With sign-up mandatory, the label and SMS code area are VISIBLE and the text reads
        // login_text_sms_code. Otherwise both are GONE, which frees their layout space, and
        // login_text_android is shown.
        if (Persistence.isCustomerSignUpMandatory()) {

            signInLabelVisibility = View.VISIBLE;

            labelTextResourceId = R.string.login_text_sms_code;

        } else {

            signInLabelVisibility = View.GONE;

            labelTextResourceId = R.string.login_text_android;
        }

        Context _context = view.getContext();

        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();

        Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(_context);

        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(_context);

        Integer primaryTextColor = LayoutResourcesFactory.Helper.getTextColor(_context);

        Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(_context);

        Button button;

        TextView textLabel;

        TextView titleLabel;

        // Theme values from LayoutResourcesFactory are applied to the root background and the
        // light background logo before the labels and buttons.
        Views.setViewBackground(view, backgroundColor);

        Views.setImageDrawable(
                this.getBackgroundLogoImageView(),
                layoutResourcesFactory.getBackgroundLogoLight(_context)
        );

        titleLabel = this.getTitleLabel();

        Views.setTextColor(titleLabel, titleTextColor);

        Views.setViewVisibility(this.getSignInLabelContainerLayout(), signInLabelVisibility);

        Views.setViewVisibility(this.getSMSCodeContainerLayout(), signInLabelVisibility);

        textLabel = this.getTextLabel();

        // The text is set from the resource chosen above on every update, so a change of the flag
        // swaps the wording as well as the visibility.
        Views.setText(textLabel, labelTextResourceId);

        Views.setTextColor(textLabel, primaryTextColor);

        // The button variable is reused for all three buttons. Each gets the button text colour
        // and a background from getButtonBackground.
        button = this.getEmailSignInButton();

        Views.setTextColor(button, buttonTextColor);

        Views.setViewBackground(button, layoutResourcesFactory.getButtonBackground(_context));

        button = this.getGoogleSignInButton();

        Views.setTextColor(button, buttonTextColor);

        Views.setViewBackground(button, layoutResourcesFactory.getButtonBackground(_context));

        button = this.getSMSCodeSignInButton();

        Views.setTextColor(button, buttonTextColor);

        Views.setViewBackground(button, layoutResourcesFactory.getButtonBackground(_context));
    }

    // MARK: - Instance Methods

    /**
     * Runs when the email sign in {@link Button} is tapped.
     */
    protected void onEmailSignInButtonTapped() {

        final OnActyFragmentsListener listener = getListener();

        // Forwards the tap to onRegisterEmail. Without a listener the tap is dropped.
        if (listener != null)
            listener.onRegisterEmail();
    }

    /**
     * Runs when the google sign in {@link Button} is tapped.
     */
    protected void onGoogleSignInButtonTapped() {

        final OnActyFragmentsListener listener = getListener();

        // Forwards the tap to onRegisterGoogle. Without a listener the tap is dropped.
        if (listener != null)
            listener.onRegisterGoogle();
    }

    /**
     * Forwards the code only when a listener, the field and a non-blank entry all exist. " 1234 "
     * is passed on as "1234", while "   " trims to "" and is dropped with no message to the user.
     */
    protected void onSMSCodeSignInButtonTapped() {

        final OnActyFragmentsListener listener = this.getListener();

        if (listener == null)
            return;

        final EditText smsCodeField = this.getSMSCodeField();

        if (smsCodeField == null)
            return;

        final String smsCode = smsCodeField.getText().toString().trim();

        if (Strings.isNullOrEmptyString(smsCode))
            return;

        listener.onRegisterSMSCode(smsCode);
    }

    // MARK: - Inherits Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.customer_sign_in_mode_selection_fragment, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // A new observer is created on each start. The setter unregisters any earlier one before
        // adding it.
        this.setPersistenceObserver(new PersistenceObserver(this));
    }

    @Override
    public void onStop() {

        // Unregistering here means changes to the sign-up flag while the fragment is stopped
        // trigger no layout request. The next onStart registers a fresh observer.
        this.setPersistenceObserver(null);

        super.onStop();
    }
}
