/*
 * Covers the customer app's start-up across three launches that share stored state. The first
 * launch, on a new install, must show the service agreement and, once it is accepted, reach home
 * with a guest's support code. A second launch must go straight home with the same code. A third
 * launch, after the server is stopped, must show the network alert. awaitHomeCode waits until the
 * code is laid out and visible and then returns its text.
 */
package com.dorvano.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

/**
 * X1: a new install starts on the service agreement, then signs a new guest in; a second launch goes home. A launch
 * while the server cannot be reached (X5) says that the network could not be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void newInstallAcceptsAgreementThenSecondLaunchGoesHome() {
        // The server is stopped later, so its handle is kept.
        BackendServer server = Backend.start();
        // This is a fresh install: nothing is stored yet, so the agreement is expected first.
        ActivityController<CustomerActivity> first = Robolectric.buildActivity(CustomerActivity.class).setup();
        CustomerActivity activity = first.get();
        Await.until("service agreement", 5000, () -> activity.getActiveFragment() instanceof AgreementFragment);

        View root = activity.getActiveFragment().requireView();
        Ui.tickAgreementRow(root, activity.getString(R.string.service_agreement_terms));
        Ui.tickAgreementRow(root, activity.getString(R.string.service_agreement_terms_detail));
        // Agree is tapped only after both rows are ticked.
        Ui.tap(Ui.findByText(root, View.class, activity.getString(R.string.general_agree)));

        String code = awaitHomeCode(activity);
        // The code on screen is the stored default customer's code as formatted by
        // AppGlobals.formatNumericID, so the guest created at sign-in is the one shown.
        assertEquals(code, AppGlobals.formatNumericID(Persistence.getDefaultCustomer().code));
        assertTrue(Persistence.getDefaultCustomer().isGuest);
        // Destroys the first activity so that the second launch is a new activity that relies only
        // on what was stored.
        first.pause().stop().destroy();

        ActivityController<CustomerActivity> second = Robolectric.buildActivity(CustomerActivity.class).setup();
        // The same code proves the second launch reused the stored guest instead of creating a new
        // one and skipped the agreement.
        assertEquals(code, awaitHomeCode(second.get()));
        second.pause().stop().destroy();

        // With the server down, the third launch cannot connect.
        server.stop();
        CustomerActivity third = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        // The expected text is the network_connection_issues string formatted with the app name,
        // exactly as the dialog is expected to show it.
        String unreachable = third.getString(R.string.network_connection_issues, third.getString(R.string.app_name));
        // Polls the latest dialog, because the alert appears only after the connection attempt
        // fails; the message view must be a TextView whose text matches exactly.
        Await.until("the network alert", 15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && unreachable.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()));
    }

    /**
     * Waits until home is shown with a non-empty, visible session_code; the getView null check
     * stops requireView from throwing while the fragment's view is not yet created.
     */
    private static String awaitHomeCode(CustomerActivity activity) {
        Await.until("home with the support code", 10000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && activity.getActiveFragment().getView() != null
                && ((TextView) activity.getActiveFragment().requireView().findViewById(R.id.session_code)).length() > 0
                && activity.getActiveFragment().requireView().findViewById(R.id.session_code).isShown());
        // Returns the text as a String so that it can be compared across launches.
        return ((TextView) activity.getActiveFragment().requireView().findViewById(R.id.session_code)).getText().toString();
    }
}
