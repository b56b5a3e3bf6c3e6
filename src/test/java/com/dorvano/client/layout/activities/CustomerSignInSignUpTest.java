package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInEmailPasswordRecoveryFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInModeSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignUpEmailValidationFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignUpFragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

/**
 * C7: a first start signs a new guest in; empty credentials are refused before any request; an SMS code
 * signs a new member up and in; an e-mail member signs up, stays on the validation screen until validated, then
 * signs in; a password recovery is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSignInSignUpTest {

    @Test
    public void customerSignsInAndUp() {
        BackendServer server = Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        // A company that asks for sign-up: the SMS code section of the sign-in modes is shown.
        Persistence.setCustomerSignUpMandatory(true);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("guest home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        assertTrue(Persistence.getDefaultCustomer().isGuest);

        activity.onLogin("", "alice-pass");
        String missingData = activity.getString(R.string.error_general_failure_reason_missing_data);
        Await.until("missing data alert", 3000, () -> missingData.equals(alertMessage()));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));

        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        String smsCode = server.issueSmsCode("+15550999");
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.sms_code_field)).setText(smsCode);
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.sms_code_sign_in_button));
        Await.until("SMS member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "+15550999".equals(Persistence.getDefaultCustomer().userName)
                && Persistence.getDefaultCustomer().code.equals(CustomerCoreManager.getSharedInstance().getCustomer().code));

        activity.onLogin("dora@example.com", "dora-pass");
        String wrong = activity.getString(R.string.email_alert_message_password);
        Await.until("offer to sign up", 8000, () -> wrong.equals(alertMessage()));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL));
        Await.until("sign-up screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignUpFragment);
        activity.onRegistration("Dora", "Doe");
        activity.onCheckEmail("dora@example.com");
        Await.until("validation screen", 8000, () -> activity.getActiveFragment() instanceof CustomerSignUpEmailValidationFragment);
        // Before the e-mail is validated, the member is not signed in: the validation screen stays, with the message.
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_validate));
        String waiting = activity.getString(R.string.error_login_operator_failure_reason_waiting_validation);
        Await.until("waiting for validation", 8000, () -> waiting.equals(alertMessage()));
        assertTrue(activity.getActiveFragment() instanceof CustomerSignUpEmailValidationFragment);
        assertNotEquals("dora@example.com", Persistence.getDefaultCustomer().userName);
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        server.validateCustomerEmail("dora@example.com");
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_validate));
        Await.until("e-mail member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "dora@example.com".equals(CustomerCoreManager.getSharedInstance().getCustomer().userName));

        activity.onLoginRecoverPassword();
        Await.until("recovery screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInEmailPasswordRecoveryFragment);
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.email_field)).setText("alice@example.com");
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_recovery));
        Await.until("recovery asked", 5000, () -> server.getStore().passwordResetRequests.contains("alice@example.com"));
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
