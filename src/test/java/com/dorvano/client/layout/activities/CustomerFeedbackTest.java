/*
 * Drives the customer activity through two finished assistances against a started backend stub and
 * checks what the feedback screen sends. Each round feeds the activity a successful result for the
 * call request code, and the test waits for the feedback fragment. The first round taps the up
 * button and waits for exactly one stored feedback. The second taps skip and checks the store
 * still holds one. The service agreement and the default member are persisted before the activity
 * is built, and the test then waits for home.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceFeedbackFragment;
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

import backendstub.BackendServer;

/** C4: after an assistance the customer rates it (sent to the server) or skips (0, nothing sent). */
@RunWith(RobolectricTestRunner.class)
public class CustomerFeedbackTest {

    @Test
    public void finishedAssistanceIsRatedOrSkipped() {
        BackendServer server = Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        // Simulates the call screen returning successfully, which opens the feedback screen in
        // this flow; the empty intent carries no extras.
        activity.onActivityResult(CustomerActivity.REQUEST_CODE_CALL_ACTIVITY, Activity.RESULT_OK, new Intent());
        Await.until("feedback screen", 3000, () -> activity.getActiveFragment() instanceof CustomerAssistanceFeedbackFragment);
        activity.getActiveFragment().requireView().findViewById(R.id.btn_up).performClick();
        Await.until("rating on the server", 5000, () -> server.getStore().feedbacks.size() == 1);
        // The up button is recorded as a rating of 3, read from the stored request's data.feedback
        // field. A missing field reads as 0 through asInt and fails this check.
        assertEquals(3, server.getStore().feedbacks.get(0).path("data").path("feedback").asInt());

        activity.onActivityResult(CustomerActivity.REQUEST_CODE_CALL_ACTIVITY, Activity.RESULT_OK, new Intent());
        Await.until("feedback screen", 3000, () -> activity.getActiveFragment() instanceof CustomerAssistanceFeedbackFragment);
        activity.getActiveFragment().requireView().findViewById(R.id.btn_skip).performClick();
        Await.until("home after skip", 3000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        // Reaching home cannot prove that nothing was sent, so the test idles another 500 ms to
        // let a late request reach the store before counting.
        Await.idleFor(500);
        assertEquals(1, server.getStore().feedbacks.size());
    }
}
