/*
 * Checks that session codes sent from the customer activity are validated by the backend stub.
 * Before the app starts, an invitation expiring in an hour is put in the stub's store under the
 * first code. That code must end up as the last validated code in Persistence. A second code with
 * no invitation must bring up an alert whose message equals the start-session error string.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Customer;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import backendstub.Store;

/**
 * C1: the code the session-code screen completes goes to the server; an expert's code is accepted and kept,
 * a wrong one is refused and the refusal shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSessionCodeJoinTest {

    @Test
    public void sessionCodeIsCheckedByTheServer() {
        Store.Invitation invitation = new Store.Invitation();
        invitation.sessionCode = "482913";
        invitation.companyCode = "ACME";
        invitation.expertUsername = "erin@acme.example";
        // 3600_000 ms is one hour, which keeps the invitation valid through the test.
        invitation.expiration = new Date(System.currentTimeMillis() + 3600_000L);
        // Backend.start returns the server. Its store is filled before the activity is built, so
        // the first check finds the invitation.
        Backend.start().getStore().invitations.put(invitation.sessionCode, invitation);
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        Persistence.setDefaultCompany(new com.dorvano.data.Company("ACME"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        activity.sendCheckSessionCode("482913");
        // The validated code is stored after the server answers, so it is awaited before
        // comparing.
        Await.until("code accepted", 5000, () -> Persistence.getCustomerLastValidatedSessionCode() != null);
        assertEquals("482913", Persistence.getCustomerLastValidatedSessionCode());

        activity.sendCheckSessionCode("111111");
        // Any showing dialog ends this wait; its text is checked below.
        Await.until("refusal shown", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        TextView message = alert.findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals(activity.getString(R.string.error_acd_start_session_description), message.getText().toString());
    }
}
