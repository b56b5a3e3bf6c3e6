/*
 * Checks how the customer activity handles https ACTION_VIEW links. A launch link without
 * parameters must leave the company unset. Further links, delivered through newIntent to the same
 * activity while home is shown, must select a company, sign in the identity named in the link and
 * open queue selection. Each step waits on visible or stored state before the next link is sent,
 * because every link builds on the previous one.
 */
package com.dorvano.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.data.Customer;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backendstub.BackendServer;

/**
 * X2: an https app link without invitation parameters changes nothing; links opened while the home is
 * shown: a company's shows that company's queue and chat buttons at once, one with an identity stored
 * on this device signs that identity in, and one with start=queue enters the company's queue (its
 * group choice, since the company has groups).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    @Test
    public void linksWhileHomeIsShownSetTheCompanySignTheIdentityInAndEnterTheQueue() {
        // The server handle is kept so that the test can read the server's own customer record
        // later.
        BackendServer server = Backend.start();
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        // Sets the customer and then clears the default, so the launch begins without a default
        // customer, while the identity link later makes this same code the default again.
        Persistence.setDefaultCustomer(alice);
        Persistence.setDefaultCustomer(null);
        // The launch link has no query parameters, so after the agreement the assertion below
        // expects no default company.
        ActivityController<CustomerActivity> controller = Robolectric.buildActivity(CustomerActivity.class,
                link("https://app.vendor.example/invite")).setup();
        CustomerActivity activity = controller.get();
        Ui.acceptServiceAgreement(activity);
        assertNull(Persistence.getDefaultCompanyCode());

        // Captured once: newIntent delivers to the same activity, so this home view stays valid
        // for the company link.
        View home = activity.getActiveFragment().requireView();
        // Only the company parameter is given; both buttons must then be shown.
        controller.newIntent(link("https://app.vendor.example/invite?company=ACME"));
        Await.until("the company's queue and chat buttons", 8000, () -> home.findViewById(R.id.btn_queue).isShown()
                && home.findViewById(R.id.btn_chat).isShown());

        controller.newIntent(link("https://app.vendor.example/invite?company=ACME&identity=100001"));
        // Requires both sides: the server records a connection for the code, and the device stores
        // it as the default customer.
        Await.until("the linked identity signed in", 8000, () -> server.getStore().customers.get("100001").lastConnection != null
                && Persistence.isDefaultCustomer("100001"));

        // start=queue together with the company must lead to the queue group choice, and the
        // company code must stay stored.
        controller.newIntent(link("https://app.vendor.example/invite?company=ACME&start=queue"));
        Await.until("the company's queue groups", 8000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueSelectionFragment);
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
    }

    /**
     * Builds the intent a browser or the system would send for an app link.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
