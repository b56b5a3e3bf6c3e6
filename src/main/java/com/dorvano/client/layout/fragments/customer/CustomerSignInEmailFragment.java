/*
 * Shows an email and password sign-in form, fills both fields from an assigned Customer, and hands
 * the trimmed entries to the hosting listener when the sign-in button is tapped. onPrepareLayout
 * stores the two fields as weak references and wires the sign-in and retrieve-password buttons.
 * onUpdateLayout applies theme colours and drawables. setCustomer and onStart share _customer and
 * the _fieldsNeedUpdate flag: a customer set while the fragment is started is written into the
 * fields at once, and one set otherwise is written on the next onStart.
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
import com.dorvano.data.Customer;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Sign-in form fragment whose two click paths both end at the OnActyFragmentsListener returned by
 * getListener().
 */
@SuppressWarnings("unused")
public class CustomerSignInEmailFragment extends Fragment {

    // MARK: - Instance Variables

    // References to layout

    private WeakReference<ImageView> _backgroundLogoImageView;

    /**
     * Weak reference to the email EditText stored in onPrepareLayout. updateEmailField and
     * onSignInButtonTapped read it through getEmailField and return early when that gives null.
     */
    private WeakReference<EditText> _emailField;

    /**
     * Weak reference to the password EditText, read through getPasswordField and null-checked the
     * same way as the email field.
     */
    private WeakReference<EditText> _passwordField;

    // Data

    private Customer _customer;

    /**
     * Starts as true, so the first onStart fills the fields even when no customer was set; with no
     * customer that leaves both fields empty. setCustomer raises it again when a customer arrives
     * while the fragment is not started.
     */
    private boolean _fieldsNeedUpdate = true;

    // MARK: - Instance Properties

    public Customer getCustomer() { return _customer; }

    /**
     * Passing the same instance again does nothing, so it never overwrites text the user has
     * typed. A different customer, or null, is written into the fields straight away when
     * isFragmentStarted() is true; otherwise the write waits for onStart.
     */
    public void setCustomer(Customer customer) {

        if (_customer == customer)
            return;

        _customer = customer;

        if (isFragmentStarted())
            updateFields();
        else
            _fieldsNeedUpdate = true;
    }

    protected ImageView getBackgroundLogoImageView() {
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }

    protected void setBackgroundLogoImageView(ImageView backgroundLogoImageView) {
        _backgroundLogoImageView = Utilities.weakWrapObject(backgroundLogoImageView);
    }

    protected EditText getEmailField() {
        return Utilities.unwrapObject(_emailField);
    }

    protected void setEmailField(EditText emailField) {
        _emailField = Utilities.weakWrapObject(emailField);
    }

    protected EditText getPasswordField() {
        return Utilities.unwrapObject(_passwordField);
    }

    protected void setPasswordField(EditText passwordField) {
        _passwordField = Utilities.weakWrapObject(passwordField);
    }

    // MARK: - Overrides

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {

        super.onPrepareLayout(view, savedInstanceState);

        ImageView backgroundLogoImageView = view.findViewById(R.id.background_logo);

        EditText emailField = view.findViewById(R.id.email_field);

        EditText passwordField = view.findViewById(R.id.password_field);

        Button signInButton;

        TextView retrievePasswordButton;

        // The fields are stored before the click listeners exist, so a later tap reaches them
        // through the getters.
        setBackgroundLogoImageView(backgroundLogoImageView);

        setEmailField(emailField);

        setPasswordField(passwordField);

        // The listeners capture only this weak reference, so the button views do not hold the
        // fragment strongly.
        WeakReference weakThis = Utilities.weakWrapObject(this);

        retrievePasswordButton = view.findViewById(R.id.retrieve_password_button);

        // Either button may be absent from the layout, and a missing one is left without a
        // listener.
        if (retrievePasswordButton != null)
            retrievePasswordButton.setOnClickListener(
                    retrievePasswordButtonView ->
                            Utilities.ifLetAs(weakThis.get(), CustomerSignInEmailFragment.class, customerSignInFragment ->
                                    customerSignInFragment.onRetrievePasswordButtonTapped()
                            )
            );

        signInButton = view.findViewById(R.id.sign_in_button);

        if (signInButton != null)
            signInButton.setOnClickListener(
                    signInButtonView ->
                            Utilities.ifLetAs(weakThis.get(), CustomerSignInEmailFragment.class, customerSignInFragment ->
                                    customerSignInFragment.onSignInButtonTapped()
                            )
            );
    }

    /**
     * Styles the root background, the light background logo and the retrieve-password link. The
     * title, the two field captions and the sign-in button are styled only when main_box is found.
     */
    @Override
    protected void onUpdateLayout(View view) {

        super.onUpdateLayout(view);

        Context _context = view.getContext();

        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();

        Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(_context);

        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(_context);

        Integer primaryTextColor = LayoutResourcesFactory.Helper.getTextColor(_context);

        Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(_context);

        TextView retrievePasswordButton;

        View mainBox;
        TextView pageTitle;
        TextView pageText;
        Button signInButton;

        Views.setViewBackground(view, backgroundColor);

        Views.setImageDrawable(
                getBackgroundLogoImageView(),
                layoutResourcesFactory.getBackgroundLogoLight(_context)
        );

        retrievePasswordButton = view.findViewById(R.id.retrieve_password_button);

        Views.setTextColor(retrievePasswordButton, primaryTextColor);

        mainBox = view.findViewById(R.id.main_box);

        if (mainBox != null) {

            pageTitle = mainBox.findViewById(R.id.pageTitle);

            Views.setTextColor(pageTitle, titleTextColor);

            pageText = mainBox.findViewById(R.id.tv_email);

            Views.setTextColor(pageText, primaryTextColor);

            // pageText is reused for the password caption after the email caption has been
            // coloured.
            pageText = mainBox.findViewById(R.id.tv_password);

            Views.setTextColor(pageText, primaryTextColor);

            signInButton = view.findViewById(R.id.sign_in_button);

            Views.setTextColor(signInButton, buttonTextColor);

            Views.setViewBackground(signInButton, layoutResourcesFactory.getButtonBackground(_context));
        }
    }

    // MARK: - Instance Methods

    protected void updateEmailField() {

        EditText emailField;

        Customer customer;

        String email;

        emailField = getEmailField();

        if (emailField == null)
            return;

        customer = getCustomer();

        // A null customer gives null text, which leaves the field empty.
        email = (customer == null ? null : customer.userName);

        emailField.setText(email);
    }

    /**
     * Reached from setCustomer while started and from onStart when the update was deferred. Each
     * field update returns on its own if its view reference is gone.
     */
    protected void updateFields() {

        updateEmailField();

        updatePasswordField();
    }

    protected void updatePasswordField() {

        EditText passwordField;

        Customer customer;

        String password;

        passwordField = getPasswordField();

        if (passwordField == null)
            return;

        customer = getCustomer();

        password = (customer == null ? null : customer.password);

        passwordField.setText(password);
    }

    /**
     * Forwards the tap to onLoginRecoverPassword. Without a listener the tap is dropped.
     */
    @SuppressWarnings("WeakerAccess")
    protected void onRetrievePasswordButtonTapped() {

        OnActyFragmentsListener listener = getListener();

        if (listener != null)
            listener.onLoginRecoverPassword();
    }

    @SuppressWarnings("WeakerAccess")
    protected void onSignInButtonTapped() {

        OnActyFragmentsListener listener = getListener();

        EditText emailField;
        EditText passwordField;

        if (listener == null)
            return;

        emailField = getEmailField();

        if (emailField == null)
            return;

        passwordField = getPasswordField();

        if (passwordField == null)
            return;

        listener.onLogin(emailField.getText().toString().trim(), passwordField.getText().toString().trim());
    }

    // MARK: - inherits Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.customer_email_sign_in_fragment, container, false);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Fills the fields on the first start and after a customer was set while it was stopped,
        // so text typed by the user survives a restart.
        if (_fieldsNeedUpdate) {
            _fieldsNeedUpdate = false;
            this.updateFields();
        }
    }
}
