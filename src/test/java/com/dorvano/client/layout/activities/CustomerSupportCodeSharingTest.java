/*
 * Drives CustomerActivity under Robolectric against the stub backend to check two outgoing
 * intents. A service agreement and a default customer are persisted before the activity is built,
 * and the test then waits for the home fragment. A click on the support code container must start
 * a chooser that wraps an ACTION_SEND whose text carries the formatted customer code.
 * onCallPhoneNumber must start an ACTION_CALL for the given number.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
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
import org.robolectric.Shadows;

/** C10: the customer shares the own support code from home, and calls the company from the queue screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportCodeSharingTest {

    @Test
    public void supportCodeIsSharedAndCompanyCalled() {
        Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        // setup() runs the activity through create, start and resume, so the home fragment can
        // appear while the test polls below.
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        activity.getActiveFragment().requireView().findViewById(R.id.session_code_container).performClick();
        // The click starts a chooser, which the activity's shadow records. The actual share intent
        // sits inside it as EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The test checks containment rather than equality because the text may hold more than the
        // code. The expected code goes through formatNumericID, so it matches the grouped form the
        // app shows, not the bare digits.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(AppGlobals.formatNumericID("100001")));

        activity.onCallPhoneNumber(null, "+15550100");
        // The call intent is read from the application's shadow, not the activity's, so that is
        // where the call is recorded.
        Intent call = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The URI's scheme-specific part must be the number exactly as passed, plus sign included.
        assertEquals("+15550100", call.getData().getSchemeSpecificPart());
    }
}
