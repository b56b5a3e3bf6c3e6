package com.dorvano.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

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
        Await.until("service agreement", 5000, () -> activity.getActiveFragment() instanceof AgreementFragment);
        View root = activity.getActiveFragment().requireView();
        View termsRow = (View) findByText(root, TextView.class, activity.getString(R.string.service_agreement_terms)).getParent();
        findByText(termsRow, CheckBox.class, "").performClick();
        findByText(root, View.class, activity.getString(R.string.general_agree)).performClick();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        assertNull(Persistence.getDefaultCompanyCode());

        controller.newIntent(link("https://app.vendor.example/invite?company=ACME&start=queue"));
        Await.until("the company's queue", 8000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueFragment);
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static <T extends View> T findByText(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findByText(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
