package com.dorvano.client.layout.activities;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

/**
 * C7: a first start signs a new guest in; empty credentials are refused before any request; an SMS code
 * signs a new member up and in; an e-mail member signs up and in once validated; a password recovery is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSignInSignUpTest {

    @Test
    public void customerSignsInAndUp() {
        BackendServer server = Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("guest home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        assertTrue(Persistence.getDefaultCustomer().isGuest);

        activity.onLogin("", "alice-pass");
        String missingData = activity.getString(R.string.error_general_failure_reason_missing_data);
        Await.until("missing data alert", 3000, () -> missingData.equals(alertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        String smsCode = server.issueSmsCode("+15550999");
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.sms_code_field)).setText(smsCode);
        activity.getActiveFragment().requireView().findViewById(R.id.sms_code_sign_in_button).performClick();
        Await.until("SMS member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "+15550999".equals(Persistence.getDefaultCustomer().userName)
                && Persistence.getDefaultCustomer().code.equals(CustomerCoreManager.getSharedInstance().getCustomer().code));

        activity.onLogin("dora@example.com", "dora-pass");
        String wrong = activity.getString(R.string.email_alert_message_password);
        Await.until("offer to sign up", 8000, () -> wrong.equals(alertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        Await.until("sign-up screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignUpFragment);
        activity.onRegistration("Dora", "Doe");
        activity.onCheckEmail("dora@example.com");
        Await.until("validation screen", 8000, () -> activity.getActiveFragment() instanceof CustomerSignUpEmailValidationFragment);
        server.validateCustomerEmail("dora@example.com");
        activity.onValidate();
        Await.until("e-mail member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "dora@example.com".equals(CustomerCoreManager.getSharedInstance().getCustomer().userName));

        activity.onLoginRecoverPassword();
        Await.until("recovery screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInEmailPasswordRecoveryFragment);
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.email_field)).setText("alice@example.com");
        activity.getActiveFragment().requireView().findViewById(R.id.btn_recovery).performClick();
        Await.until("recovery asked", 5000, () -> server.getStore().passwordResetRequests.contains("alice@example.com"));
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
