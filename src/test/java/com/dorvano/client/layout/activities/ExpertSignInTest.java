/*
 * Signs an expert in against the stub backend, starting with password recovery and then a series
 * of refused sign-ins before one that succeeds. The recovery request is confirmed through the
 * server's Store. Each refusal is confirmed by dismissing the alert with its message string, and
 * that dismissal must happen before the next attempt. The successful sign-in must start
 * ExpertActivity and persist the expert as the default.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dorvano.client.R;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backendstub.BackendServer;

/** E1: password recovery from the fresh sign-in screen; the expert signs in from it; the server's refusals are shown. */
@RunWith(RobolectricTestRunner.class)
public class ExpertSignInTest {
    @Test
    public void recoveryFromTheFreshScreenThenSignInRefusalsThenExpertActivity() {
        BackendServer server = Backend.start();
        ActivityController<ExpertSignInActivity> controller = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        ExpertSignInActivity activity = controller.get();

        // Password recovery from the fresh screen: the server gets it and the sign-in screen stays.
        Ui.tap(activity.findViewById(R.id.btn_recover_psw));
        Await.idleFor(200);
        // After the idle, the top fragment is the recovery screen, whose field and button are used
        // next.
        View recovery = activity.fragmentStackController.getTopFragment().requireView();
        ((EditText) recovery.findViewById(R.id.email_field)).setText("erin@acme.example");
        Ui.tap(recovery.findViewById(R.id.btn_recover_psw));
        // Recovery is confirmed on the server side by waiting until the Store records a reset
        // request for the address.
        Await.until("recovery request", 5000, () -> server.getStore().passwordResetRequests.contains("erin@acme.example"));
        ExpertSession.dismissAlert(R.string.email_alert_message_password);
        // Once the alert is dismissed, the sign-in button must be visible again, so the recovery
        // screen no longer covers it.
        assertTrue(activity.findViewById(R.id.sign_in_button).isShown());

        // An empty email with any password must give the missing-data alert.
        signIn(activity, "", "x");
        ExpertSession.dismissAlert(R.string.error_general_failure_reason_missing_data);
        signIn(activity, "erin@acme.example", "wrong");
        ExpertSession.dismissAlert(R.string.error_login_operator_failure_reason_wrong_password);
        // These accounts have a valid password but an expired licence or none. The expected alert
        // for each follows the Store's data for that account.
        signIn(activity, "max@acme.example", "max-pass");
        ExpertSession.dismissAlert(R.string.error_login_operator_failure_reason_license_expired);
        signIn(activity, "nina@secure.example", "nina-pass");
        ExpertSession.dismissAlert(R.string.error_login_operator_failure_reason_no_license);

        signIn(activity, "erin@acme.example", "erin-pass");
        Await.started(activity, ExpertActivity.class, 8000);
        // A successful sign-in must also persist the expert as the default.
        assertEquals("erin@acme.example", Persistence.getDefaultExpert().userName);
    }

    /**
     * The fields and button are looked up on the activity, so this works only while the sign-in
     * screen is the one shown. Each call overwrites both fields before tapping.
     */
    private static void signIn(ExpertSignInActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_field)).setText(email);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        Ui.tap(activity.findViewById(R.id.sign_in_button));
    }
}
