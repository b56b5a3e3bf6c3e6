/*
 * Collects a customer's first and last name during sign-up. onPrepareLayout caches the logo and
 * both name fields as weak references and wires the forward button; onUpdateLayout applies
 * colours, the logo and the button background from LayoutResourcesFactory. A Customer passed to
 * setCustomer pre-fills both fields, at once if the fragment has started and otherwise from
 * onStart. Tapping the forward button trims both fields and passes them to the listener's
 * onRegistration.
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

public class CustomerSignUpFragment extends Fragment {

    //region Layout Fields

    private WeakReference<ImageView> _backgroundLogoImageView;
    protected ImageView getBackgroundLogoImageView(){
        return Utilities.unwrapObject(_backgroundLogoImageView);
    }
    protected void setBackgroundLogoImageView(ImageView view){
        _backgroundLogoImageView = Utilities.weakWrapObject(view);
    }

    private WeakReference<EditText> _firstNameField;
    /**
     * The first-name input is written by updateUserInfo and read by onRegisterButtonTapped.
     */
    protected EditText getFirstNameField(){
        return Utilities.unwrapObject(_firstNameField);
    }
    protected void setFirstNameField(EditText field){
        _firstNameField = Utilities.weakWrapObject(field);
    }

    private WeakReference<EditText> _lastNameField;
    /**
     * The last-name input is paired with the first-name field in every read and write in this
     * class.
     */
    protected EditText getLastNameField(){
        return Utilities.unwrapObject(_lastNameField);
    }
    protected void setLastNameField(EditText field){
        _lastNameField = Utilities.weakWrapObject(field);
    }

    //endregion

    //region Customer Property

    private Customer _customer;
    public Customer getCustomer(){
        return _customer;
    }
    public void setCustomer(Customer value){
        _customer = value;

        // Only a started fragment refreshes at once; a Customer set earlier is applied by onStart.
        if(isFragmentStarted()){
            updateUserInfo();
        }

    }

    //endregion

    //region Lifecycle

    public static CustomerSignUpFragment newInstance() {
        return new CustomerSignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration, container, false);
    }

    //endregion

    //region Layout Handlers

    protected void onRegisterButtonTapped(Button registerButton){

        EditText firstNameEditText = getFirstNameField();
        EditText lastNameEditText = getLastNameField();

        // Each value is trimmed on its own and becomes null if its field is gone, so the listener
        // can receive one name and a null for the other. For example, " Ana " and "Lee " arrive as
        // "Ana" and "Lee".
        String firstNameValue = (firstNameEditText == null ? null : firstNameEditText.getText().toString().trim());
        String lastNameValue = (lastNameEditText == null ? null : lastNameEditText.getText().toString().trim());

        // Both names go to the listener together in first-then-last order; no emptiness check is
        // made here, so blank fields arrive as empty strings.
        getListener().onRegistration(firstNameValue, lastNameValue);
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
                setFirstNameField((EditText)contentView.findViewById(R.id.et_firstname));
                setLastNameField((EditText)contentView.findViewById(R.id.et_lastname));
            }

            // Handlers
            {
                // Register Button

                WeakReference<CustomerSignUpFragment> weakSelf = new WeakReference<>(this);
                // The lambda keeps only a weak reference to the fragment, so the click listener
                // does not prolong its life, and a tap after collection is dropped.
                Views.setOnViewClickListener(contentView.findViewById(R.id.btn_forward), v -> {
                    CustomerSignUpFragment self = weakSelf.get();
                    if (self != null){
                        self.onRegisterButtonTapped((Button)v);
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
            // The title and the two name labels are coloured only when main_box exists, while the
            // forward button below is styled in every case.
            if (mainBoxView != null) {
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.pageTitle), titleTextColor);
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.tv_firstname), textColor);
                Views.setTextColor((TextView) mainBoxView.findViewById(R.id.tv_lastname), textColor);
            }

            // Register Button Styling

            Button forwardButton = contentView.findViewById(R.id.btn_forward);
            Views.setTextColor(forwardButton, buttonTextColor);
            Views.setViewBackground(forwardButton, layoutResourcesFactory.getButtonBackground(context));

        }
    }

    //endregion

    //region Helpers

    private void updateUserInfo(){
        Customer customer = getCustomer();

        String firstName = null;
        String lastName = null;

        // Without a customer both names stay null, so null is passed to both fields rather than
        // the fields being skipped.
        if(customer != null){
            firstName = customer.firstName;
            lastName = customer.lastName;
        }

        Views.setText(getFirstNameField(), firstName);
        Views.setText(getLastNameField(), lastName);
    }

    //endregion

    //region Lifecycle Overrides

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart so that a Customer set before the fragment started reaches
        // the name fields.
        updateUserInfo();
    }

    //endregion


}
