package com.dorvano.client.layout.fragments.expert;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.databinding.ExpertSignInFragmentBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;

/**
 * Fragment where an expert signs in with an email and password, pre-filled from the stored default
 * expert.
 */
public class ExpertSignInFragment extends Fragment
{

    private EditText mEmailField = null;
    private EditText mPasswordField = null;

    // The fragment's binding, or null before the view is created
    private ExpertSignInFragmentBinding mBinding = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ExpertSignInFragment.
     */
    public static ExpertSignInFragment newInstance() {
        return new ExpertSignInFragment();
    }

    /**
     * Required empty public constructor
     */
    public ExpertSignInFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Save the binding
        mBinding = DataBindingUtil.inflate(inflater, R.layout.expert_sign_in_fragment, container, false);

        // Return the binding
        return mBinding.getRoot();
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        // Set the listener
        mBinding.setListener(getLoginListener());

        // Get fields for email and password
        mEmailField = view.findViewById(R.id.email_field);
        mPasswordField = view.findViewById(R.id.password_field);
        // Runs after both fields are looked up, because updateUserInfo writes into them.
        updateUserInfo();

        Button signInButton = view.findViewById(R.id.sign_in_button);
        // Email and password are trimmed of surrounding whitespace before they are passed to the
        // login listener.
        signInButton.setOnClickListener((v) -> {
            // Get the user information
            String email = mEmailField.getText().toString().trim();
            String password = mPasswordField.getText().toString().trim();

            // Log the operator in
            getLoginListener().onLoginOperator(email, password);
        });

        // Check if the operator has wearml
        if (Smartglasses.IS_WEARML_READY) {
            // Register wearML listeners
            WearML.registerVoiceCommand(
                    signInButton,
                    getString(R.string.operator_login_done_button_title));
        }

    }

    /**
     * Fills the fields from the stored default expert; with no expert, or with null values, the
     * fields are cleared.
     */
    private void updateUserInfo()
    {
        // Get the default expert
        Expert defaultExpert = Persistence.getDefaultExpert();

        // Get the expert's profile information
        String password = "";
        String email = "";
        if (defaultExpert != null) {
            password = defaultExpert.password != null ? defaultExpert.password : "";
            email = defaultExpert.userName != null ? defaultExpert.userName : "";
        }


        // Set the fields values
        mEmailField.setText(email);
        mPasswordField.setText(password);
    }

    /**
     * Applies the theme colours and backgrounds from the shared layout resources factory to this
     * screen.
     */
    @Override
    protected void onUpdateLayout(View view)
    {
        // Update the parent layout
        super.onUpdateLayout(view);

        // Get the context
        Context context = view.getContext();

        // Get the shared instance of the layout resources factory
        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();

        // Get the label for the please wait view
        mBinding.activityIndicatorView.setText(context.getString(R.string.general_please_wait_server));

        // TextView colors getters.
        int buttonTextColor = 0;
        // Each colour has a flag so a colour that fails to load leaves the view's own colour in
        // place instead of setting 0.
        boolean hasButtonTextColor = false;
        int textColor = 0;
        boolean hasTextColor = false;
        int titleTextColor = 0;
        boolean hasTitleTextColor = false;

        // Get the button text color
        try {
            // A missing resource or null from the factory is logged and skipped so the remaining
            // colours still apply.
            buttonTextColor = layoutResourcesFactory.getButtonTextColor(context);
            hasButtonTextColor = true;
        } catch (NullPointerException | Resources.NotFoundException e) {
            Logger.logError(this, "Failed to get button text color.", e);
        }

        // Get the text color on the base background.
        try {
            textColor = layoutResourcesFactory.getTextColor(context);
            hasTextColor = true;
        } catch (NullPointerException | Resources.NotFoundException e) {
            Logger.logError(this, "Failed to get text color.", e);
        }

        // Get the title text color on the base background.
        try {
            titleTextColor = layoutResourcesFactory.getTitleTextColor(context);
            hasTitleTextColor = true;
        } catch (NullPointerException | Resources.NotFoundException e) {
            Logger.logError(this, "Failed to get title text color.", e);
        }

        // Update the main box
        View mainBox = view.findViewById(R.id.main_box);
        // The background, title, field labels and sign-in button are styled only when the main box
        // is present.
        if (mainBox != null) {
            // Get the background logo
            Drawable backgroundLogoLight = layoutResourcesFactory.getBackgroundLogoLight(context);
            Views.setViewBackground(mainBox, backgroundLogoLight);
            TextView title = mainBox.findViewById(R.id.pageTitle);
            if (title != null) {
                if (hasTitleTextColor) {
                    title.setTextColor(titleTextColor);
                }
            }
            //update email and password text views color.
            TextView emailText = view.findViewById(R.id.tv_email);
            if (emailText != null) {
                if (hasTextColor) {
                    emailText.setTextColor(textColor);
                }
            }
            TextView passwordText = view.findViewById(R.id.tv_password);
            if (passwordText != null) {
                if (hasTextColor) {
                    passwordText.setTextColor(textColor);
                }
            }

            // Update the sign in button
            Drawable buttonDrawable = layoutResourcesFactory.getButtonBackground(context);
            Button signInButton = view.findViewById(R.id.sign_in_button);
            if (signInButton != null) {
                Views.setViewBackground(signInButton, buttonDrawable);
                if (hasButtonTextColor) {
                    signInButton.setTextColor(buttonTextColor);
                }
            }
        }

        // Update password recovery button
        TextView mRetrievePasswordButton = view.findViewById(R.id.retrieve_password_button);
        // The recovery button sits outside the main box and is styled even when the main box is
        // missing.
        if (mRetrievePasswordButton != null) {
            if (hasTextColor) {
                mRetrievePasswordButton.setTextColor(textColor);
            }
        }
    }

    /**
     * Enables or disables the recover password button.
     *
     * @param enable The flag for enabling the recover password button.
     */
    public void enableRecoverPassword(boolean enable)
    {
        // Does nothing before the view is created or after it is destroyed.
        View view = getView();
        if (view == null)
            return;

        Button recoverPasswordButton = view.findViewById(R.id.btn_recover_psw);
        if (recoverPasswordButton != null)
            recoverPasswordButton.setEnabled(enable);
    }

}
