/*
 * Lets a customer ask for a password-recovery email. The entered address is trimmed. If it is
 * blank, a missing-data alert is shown and no request is made. Otherwise the address goes to
 * CustomerCoreManager.requestPasswordRecovery. The completion reaches the fragment through a weak
 * reference, shows a confirmation alert on the UI thread, then pops the screen from the
 * CustomerActivity fragment stack. onPrepareLayout stores the views and wires the recovery button.
 * onUpdateLayout applies theme colours, the logo and the button background.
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

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Recovery screen with a single email field and a recovery button; the button's tap is the only
 * path that sends a request.
 */
@SuppressWarnings("unused")
public class CustomerSignInEmailPasswordRecoveryFragment extends Fragment {

    // MARK: - Instance Variables

    // References to views

    private WeakReference<ImageView> _backgroundLogoImageView;

    /**
     * Weak reference to the email EditText, set in onPrepareLayout and read when the recovery
     * button is tapped.
     */
    private WeakReference<EditText> _emailField;

    // MARK: - Instance Properties

    protected ImageView getBackgroundLogoImageView() { return Utilities.unwrapObject(_backgroundLogoImageView); }

    protected void setBackgroundLogoImageView(ImageView backgroundLogoImageView) { _backgroundLogoImageView = Utilities.weakWrapObject(backgroundLogoImageView); }

    protected EditText getEmailField() { return Utilities.unwrapObject(_emailField); }

    protected void setEmailField(EditText emailField) { _emailField = Utilities.weakWrapObject(emailField); }

    // MARK: - Class Methods

    public static CustomerSignInEmailPasswordRecoveryFragment newInstance() { return new CustomerSignInEmailPasswordRecoveryFragment(); }

    // MARK: - Instance Methods

    protected void onRecoverButtonTapped(Button recoveryButton) {

        // The field's text with surrounding spaces removed, so an entry of only spaces becomes ""
        // and takes the error branch below.
        String email = Utilities.ifLet(this.getEmailField(), (EditText editText) -> { return editText.getText().toString().trim(); });

        if (Strings.isNullOrEmptyString(email)) {

            // Shows the missing-data alert in the fragment's context. The return below then skips
            // the request.
            Utilities.ifLet(
                    this.getContext(),
                    (Context context) -> {

                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setTitle(R.string.error_general_description);
                        alert.setMessage(R.string.error_general_failure_reason_missing_data);
                        alert.setPositiveButton(R.string.general_ok, null);
                        alert.create().show();
                    }
            );

            return;
        }

        // The completion holds the fragment only weakly, so a pending request does not keep the
        // screen reachable.
        WeakReference weakThis = new WeakReference(this);

        // The completion takes no arguments. Whenever it runs, the confirmation alert and the
        // stack pop follow, and both are posted through runOnUiThread because they work with views
        // and the activity.
        CustomerCoreManager
                .getSharedInstance()
                .requestPasswordRecovery(
                        email,
                        new Blocks.SimpleCompletion(() ->
                                Utilities.ifLet(
                                        (CustomerSignInEmailPasswordRecoveryFragment)weakThis.get(),
                                        fragment -> fragment.runOnUiThread(() -> {

                                            Utilities.ifLet(
                                                    fragment.getContext(),
                                                    (Context context) -> {

                                                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                                        alert.setTitle(R.string.email_alert_title);
                                                        alert.setMessage(R.string.email_alert_message_password);
                                                        alert.setPositiveButton(R.string.general_ok, null);
                                                        alert.create().show();
                                                    }
                                            );

                                            // Pops only when the host activity is a
                                            // CustomerActivity. The pop comes after the alert has
                                            // been built and shown from the fragment's context.
                                            Utilities.ifLetAs(
                                                    fragment.getActivity(),
                                                    CustomerActivity.class,
                                                    activity ->
                                                            activity.fragmentStackController.popFragment()
                                            );
                                        })
                                )
                        )
                );
    }

    // MARK: - inherits Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_passwordrecovery, container, false);
    }

    /**
     * Stores the logo and email field, then wires btn_recovery through a weak reference to the
     * fragment.
     */
    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {

        super.onPrepareLayout(view, savedInstanceState);

        ImageView backgroundLogoImageView = view.findViewById(R.id.background_logo);

        EditText emailField = view.findViewById(R.id.email_field);

        this.setBackgroundLogoImageView(backgroundLogoImageView);

        this.setEmailField(emailField);

        WeakReference weakThis = new WeakReference(this);

        Views.setOnViewClickListener(
                view.findViewById(R.id.btn_recovery),
                viewThatWasClicked -> {

                    // The clicked view is cast to Button, so btn_recovery must be a Button in the
                    // layout or the tap throws ClassCastException.
                    Utilities.ifLet(
                            (CustomerSignInEmailPasswordRecoveryFragment)weakThis.get(),
                            fragment ->
                                    fragment.onRecoverButtonTapped((Button)viewThatWasClicked)
                    );
                }
        );
    }

    /**
     * Colours the background, logo, title, page text and email caption. The recovery button is
     * styled whether or not main_box exists, while the labels inside main_box are styled only when
     * it does.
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

        Button button;

        View mainBox;
        TextView pageTitle;
        TextView pageText;

        Views.setImageDrawable(this.getBackgroundLogoImageView(), layoutResourcesFactory.getBackgroundLogoLight(_context));

        Views.setViewBackground(view, backgroundColor);

        mainBox = view.findViewById(R.id.main_box);

        if (mainBox != null) {

            pageTitle = mainBox.findViewById(R.id.pageTitle);

            Views.setTextColor(pageTitle, titleTextColor);

            pageText = mainBox.findViewById(R.id.pageText);

            Views.setTextColor(pageText, primaryTextColor);

            // pageText is reused for the email caption after the page text has been coloured.
            pageText = mainBox.findViewById(R.id.tv_email);

            Views.setTextColor(pageText, primaryTextColor);
        }

        button = view.findViewById(R.id.btn_recovery);

        Views.setViewBackground(button, layoutResourcesFactory.getButtonBackground(_context));

        Views.setTextColor(button, buttonTextColor);
    }
}
