/*
 * Shows the email-validation step of customer sign-up. The inflated layout gets its page text with
 * the app name filled in, a check-email link and a validate button. Both taps are forwarded to the
 * listener, as onValidateCheckEmail and onValidate, through lambdas that hold the fragment only
 * weakly. onUpdateLayout colours the title, texts, background and validate button from
 * LayoutResourcesFactory. Nothing is read from inputs; the fragment only reports which action was
 * chosen.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CustomerSignUpEmailValidationFragment extends Fragment {

    //region Layout Fields

    private WeakReference<ImageView> _backgroundLogoImageView;
    /**
     * The logo view is held weakly, like the other layout views, and is read back only in
     * onUpdateLayout to set its drawable.
     */
    protected ImageView getBackgroundLogoImageView(){
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }
    protected void setBackgroundLogoImageView(ImageView view){
        _backgroundLogoImageView = Utilities.weakWrapObject(view);
    }

    //endregion

    //region Lifecycle

    public static CustomerSignUpEmailValidationFragment newInstance() {
        return new CustomerSignUpEmailValidationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_validate, container, false);
    }

    //endregion

    //region Fragment Overrides

    @Override
    protected void onPrepareLayout(View contentView, Bundle savedInstanceState) {
        super.onPrepareLayout(contentView, savedInstanceState);

        // Layout
        {
            // Fields
            {
                setBackgroundLogoImageView((ImageView)contentView.findViewById(R.id.background_logo));
                // Formatting with "%s" passes the resource text through unchanged, and the next
                // line fills its placeholders with the app name in the device locale. Text with no
                // specifier is shown as it is, while text needing a second argument would throw
                // MissingFormatArgumentException.
                String pageText = String.format("%s", getString(R.string.validate_email_text));
                pageText = String.format(Locale.getDefault(), pageText, getString(R.string.app_name));
                Views.setText((TextView) contentView.findViewById(R.id.pageText), pageText);
            }

            // Handlers
            {
                // Check Button

                WeakReference<CustomerSignUpEmailValidationFragment> weakSelf = new WeakReference<>(this);
                // Both handlers share one weak reference, so neither listener keeps the fragment
                // alive, and a tap after it is collected does nothing.
                Views.setOnViewClickListener(contentView.findViewById(R.id.check_email), v -> {
                    CustomerSignUpEmailValidationFragment self = weakSelf.get();
                    if (self != null){
                        self.getListener().onValidateCheckEmail();
                    }
                });

                // Validate Button

                Views.setOnViewClickListener(contentView.findViewById(R.id.btn_validate), v -> {
                    CustomerSignUpEmailValidationFragment self = weakSelf.get();
                    if (self != null){
                        self.getListener().onValidate();
                    }
                });
            }
        }



    }

    @Override
    protected void onUpdateLayout(View contentView) {
        super.onUpdateLayout(contentView);

        // Vars
        Context context = contentView.getContext();
        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
        Integer buttonTextColor = LayoutResourcesFactory.Helper.getButtonTextColor(context);
        Integer textColor = LayoutResourcesFactory.Helper.getTextColor(context);
        Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(context);

        // Styling
        {
            // Logo
            Views.setImageDrawable(this.getBackgroundLogoImageView(), layoutResourcesFactory.getBackgroundLogoLight(context));
            // check_email is the tappable link wired in onPrepareLayout, so it takes the plain
            // text colour rather than the button colours.
            Views.setTextColor((TextView) contentView.findViewById(R.id.check_email), textColor);

            // Background Color
            Views.setViewBackground(contentView, backgroundColor);

            // Main Box Styling
            View mainBoxView = contentView.findViewById(R.id.main_box);
            // The validate button is styled only inside this branch. Without main_box it keeps its
            // layout defaults, even though it is looked up on contentView.
            if (mainBoxView != null) {
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.pageTitle), titleTextColor);
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.pageText), textColor);


                // Validate Button (Forward)

                Button forwardButton = contentView.findViewById(R.id.btn_validate);
                Views.setTextColor(forwardButton, buttonTextColor);
                Views.setViewBackground(forwardButton, layoutResourcesFactory.getButtonBackground(context));
            }

        }
    }

    //endregion


}
