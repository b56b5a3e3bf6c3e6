/*
 * Runs the whole sign-in and sign-up sequence on one customer activity, with the backend stub
 * issuing SMS codes, validating e-mails and recording recovery requests. Each stage reaches the
 * sign-in modes through the identities screen's add-user action. It ends when home shows with the
 * expected member as both Persistence's default customer and the core manager's customer. Alerts
 * are read through alertMessage and dismissed with Ui.tap before the next stage, because later
 * waits look at the latest dialog. The controller is kept so the activity can go to the background
 * and back at the end.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInEmailFragment;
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
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import backendstub.BackendServer;

/**
 * C7: a first start signs a new guest in; empty credentials are refused before any request; an SMS code
 * signs a new member up and in; an e-mail member signs up, stays on the validation screen until validated, then
 * signs in; a Google account's ID token signs a new member up and in; a password recovery is asked; what is typed
 * on the e-mail sign-in screen outlasts a trip to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSignInSignUpTest {

    @Test
    public void customerSignsInAndUp() throws Exception {
        BackendServer server = Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        // A company that asks for sign-up: the SMS code section of the sign-in modes is shown.
        Persistence.setCustomerSignUpMandatory(true);
        ActivityController<CustomerActivity> controller = Robolectric.buildActivity(CustomerActivity.class).setup();
        CustomerActivity activity = controller.get();
        Await.until("guest home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        // No customer is stored before the activity starts, so the guest was created by the first
        // start itself.
        assertTrue(Persistence.getDefaultCustomer().isGuest);

        // An empty user name alone is enough for the refusal as missing data.
        activity.onLogin("", "alice-pass");
        String missingData = activity.getString(R.string.error_general_failure_reason_missing_data);
        // alertMessage is null until a dialog with a message is showing, so comparing against the
        // expected text waits for exactly that alert.
        Await.until("missing data alert", 3000, () -> missingData.equals(alertMessage()));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));

        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        // The stub issues a code bound to this phone number, which becomes the new member's user
        // name.
        String smsCode = server.issueSmsCode("+15550999");
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.sms_code_field)).setText(smsCode);
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.sms_code_sign_in_button));
        // Matching the default customer's code with the core manager's shows the new member is
        // both stored and in use.
        Await.until("SMS member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "+15550999".equals(Persistence.getDefaultCustomer().userName)
                && Persistence.getDefaultCustomer().code.equals(CustomerCoreManager.getSharedInstance().getCustomer().code));

        activity.onLogin("dora@example.com", "dora-pass");
        String wrong = activity.getString(R.string.email_alert_message_password);
        // The wrong-password alert is awaited here; its neutral button leads to sign-up.
        Await.until("offer to sign up", 8000, () -> wrong.equals(alertMessage()));
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL));
        Await.until("sign-up screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignUpFragment);
        activity.onRegistration("Dora", "Doe");
        // Names are given first, then the e-mail, and the wait below expects the validation screen
        // after it.
        activity.onCheckEmail("dora@example.com");
        Await.until("validation screen", 8000, () -> activity.getActiveFragment() instanceof CustomerSignUpEmailValidationFragment);
        // Before the e-mail is validated, the member is not signed in: the validation screen stays, with the message.
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_validate));
        String waiting = activity.getString(R.string.error_login_operator_failure_reason_waiting_validation);
        Await.until("waiting for validation", 8000, () -> waiting.equals(alertMessage()));
        assertTrue(activity.getActiveFragment() instanceof CustomerSignUpEmailValidationFragment);
        // The default customer is still the earlier member, not the one awaiting validation.
        assertNotEquals("dora@example.com", Persistence.getDefaultCustomer().userName);
        Ui.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // Once the stub marks the e-mail validated, the second tap on validate is expected to sign
        // the member in.
        server.validateCustomerEmail("dora@example.com");
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_validate));
        Await.until("e-mail member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "dora@example.com".equals(CustomerCoreManager.getSharedInstance().getCustomer().userName));

        // Google sign-up: Play services' sign-in screen answers with the chosen account and its ID token (a JWT).
        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes again", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.google_sign_in_button));
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        String claims = new JSONObject().put("sub", "108").put("email", "gina@example.com").put("given_name", "Gina")
                .put("family_name", "Green").toString();
        // Three dot-separated parts, with the claims JSON encoded as unpadded URL-safe Base64 in
        // the middle; only that middle part is built from data, and the outer parts are fixed.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln";
        // The account is built from JSON through GoogleSignInAccount.zab, carrying the same
        // subject, e-mail and token as the claims.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "108").put("tokenId", idToken)
                .put("email", "gina@example.com").put("expirationTime", "4102444800").put("obfuscatedIdentifier", "108")
                .put("grantedScopes", new JSONArray()).toString());
        // The result goes back against the intent the sign-in button started, with the account and
        // status under the extras googleSignInAccount and googleSignInStatus.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        Await.until("Google member signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "gina@example.com".equals(Persistence.getDefaultCustomer().userName)
                && Persistence.getDefaultCustomer().code.equals(CustomerCoreManager.getSharedInstance().getCustomer().code));
        // The stub's record for the new member must carry the social flag.
        assertTrue(server.getStore().customers.get(Persistence.getDefaultCustomer().code).social);

        activity.onLoginRecoverPassword();
        Await.until("recovery screen", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInEmailPasswordRecoveryFragment);
        ((EditText) activity.getActiveFragment().requireView().findViewById(R.id.email_field)).setText("alice@example.com");
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.btn_recovery));
        // The recovery is checked on the server side, by the address recorded in the stub's store.
        Await.until("recovery asked", 5000, () -> server.getStore().passwordResetRequests.contains("alice@example.com"));

        // What is typed on the e-mail sign-in screen stays there when the app goes to the background and back.
        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes once more", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        Ui.tap(activity.getActiveFragment().requireView().findViewById(R.id.email_sign_in_button));
        Await.until("e-mail sign-in", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInEmailFragment);
        EditText email = activity.getActiveFragment().requireView().findViewById(R.id.email_field);
        email.setText("alice@example.com");
        // Pausing and stopping, then restarting and resuming with idle time in between, sends the
        // activity to the background and back. The field found before the trip must still hold the
        // typed text.
        controller.pause().stop();
        Await.idleFor(300);
        controller.restart().resume();
        Await.idleFor(300);
        assertEquals("alice@example.com", email.getText().toString());
    }

    /**
     * Returns the message text of the latest dialog while it is showing. It returns null when
     * there is no dialog, the dialog is hidden or it has no message view, so callers can compare
     * it inside waits without null checks.
     */
    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
