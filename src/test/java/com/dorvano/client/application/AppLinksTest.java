package com.dorvano.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * X2: an https app link without invitation parameters changes nothing; one with company and start=queue,
 * opened while the app runs, makes that company the default one and enters its queue.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinksTest {
    @Test
    public void linkWithCompanyAndQueueFlagEntersThatCompanysQueue() {
        Backend.start();
        ActivityController<CustomerActivity> controller = Robolectric.buildActivity(CustomerActivity.class,
                link("https://app.vendor.example/invite")).setup();
        CustomerActivity activity = controller.get();
        Ui.acceptServiceAgreement(activity);
        assertNull(Persistence.getDefaultCompanyCode());

        controller.newIntent(link("https://app.vendor.example/invite?company=ACME&start=queue"));
        Await.until("the company's queue", 8000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueFragment);
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
