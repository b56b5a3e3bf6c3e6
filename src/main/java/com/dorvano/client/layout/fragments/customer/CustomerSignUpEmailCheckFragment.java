/*
 * Collects an email address during customer sign-up. onPrepareLayout caches the background logo
 * and email field as weak references and wires the check button, and onUpdateLayout applies
 * colours and drawables from the shared LayoutResourcesFactory. A Customer passed to setCustomer
 * fills the email field with its userName, either at once if the fragment has started or later
 * from onStart. A tap on the check button reads and trims the field and hands the text to the
 * listener's onCheckEmail.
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
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.Customer;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class CustomerSignUpEmailCheckFragment extends Fragment {

    //region Layout Fields

    private WeakReference<ImageView> _backgroundLogoImageView;
    /**
     * Layout views are held only through weak references, so the fragment does not keep its view
     * hierarchy alive by itself; code in this class treats the unwrapped view as possibly null.
     */
    protected ImageView getBackgroundLogoImageView(){
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }
    protected void setBackgroundLogoImageView(ImageView view){
        _backgroundLogoImageView = Utilities.weakWrapObject(view);
    }

    private WeakReference<EditText> _emailField;
    /**
     * The email input is found in onPrepareLayout, written by updateUserInfo and read by
     * onCheckButtonTapped.
     */
    protected EditText getEmailField(){
        return Utilities.unwrapObject(_emailField);
    }
    protected void setEmailField(EditText field){
        _emailField = Utilities.weakWrapObject(field);
    }

    //endregion

    //region Customer Property

    private Customer _customer;
    public Customer getCustomer(){
        return _customer;
    }
    public void setCustomer(Customer value){
        _customer = value;

        // Only a started fragment refreshes the field now; a Customer set before that is applied
        // by onStart.
        if(isFragmentStarted()){
            updateUserInfo();
        }

    }

    //endregion

    //region Lifecycle

    public static CustomerSignUpEmailCheckFragment newInstance() {
        return new CustomerSignUpEmailCheckFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkemail, container, false);
    }

    //endregion

    //region Layout Handlers

    protected void onCheckButtonTapped(Button checkButton){

        EditText emailEditText = getEmailField();
        String emailValue = (emailEditText == null ? null : emailEditText.getText().toString().trim());

        getListener().onCheckEmail(emailValue);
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
                setEmailField((EditText)contentView.findViewById(R.id.email_field));
            }

            // Handlers
            {
                // Check Button

                WeakReference<CustomerSignUpEmailCheckFragment> weakSelf = new WeakReference<>(this);
                // The lambda captures only a weak reference to the fragment, so the click listener
                // does not keep it alive, and a tap after it is collected does nothing. The cast
                // to Button relies on btn_checkemail being a Button in the layout.
                Views.setOnViewClickListener(contentView.findViewById(R.id.btn_checkemail), v -> {
                    CustomerSignUpEmailCheckFragment self = weakSelf.get();
                    if (self != null){
                        self.onCheckButtonTapped((Button)v);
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

            // Background Color
            Views.setViewBackground(contentView, backgroundColor);

            // Main Box Styling
            View mainBoxView = contentView.findViewById(R.id.main_box);
            // The title, page text and email label are coloured only when the main_box container
            // exists, and they are looked up inside it.
            if (mainBoxView != null) {
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.pageTitle), titleTextColor);
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.pageText), textColor);
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.tv_email), textColor);
            }

            // Check Email Button Styling

            Button forwardButton = contentView.findViewById(R.id.btn_checkemail);
            // The button is styled whether or not main_box exists: it gets the button text colour
            // and the factory's button background.
            Views.setTextColor(forwardButton, buttonTextColor);
            Views.setViewBackground(forwardButton, layoutResourcesFactory.getButtonBackground(context));

        }
    }

    //endregion

    //region Helpers

    private void updateUserInfo(){
        Customer customer = getCustomer();
        // The customer's userName is what goes into the email field; with no customer the field is
        // given null.
        String email = (customer == null ? null : customer.userName);

        Views.setText(getEmailField(), email);
    }

    //endregion

    //region Lifecycle Overrides

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart so that a Customer set before the fragment started, when
        // setCustomer skipped the update, reaches the field.
        updateUserInfo();
    }

    //endregion


}
