/*
 * Covers the customer's company choice in two ways. First a search through the network interface
 * finds ACME, and choosing it on the selection screen must make it the default and apply its skin.
 * Then, with a different default in place, the selection screen's scan menu item launches
 * BarcodeScannerActivity. The test answers the scan itself with a company code and QR code, after
 * which ACME must be the default again and its queue screen must open.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.dorvano.client.R;

import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerCompanySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.client.application.AppSkin;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * C9: companies are searched on the server; the chosen one becomes the default and its branding is applied;
 * a company scanned from the selection screen's QR scanner becomes the default and its queue opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerCompanySelectionTest {

    @Test
    public void companyIsSearchedChosenBrandedAndScanned() {
        Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        CustomerHomeFragment home = (CustomerHomeFragment) activity.getActiveFragment();

        AtomicReference<Company[]> found = new AtomicReference<>();
        // The search goes straight through the core manager's network interface; the error
        // callback does nothing, so failures show only as the timeout.
        CustomerCoreManager.getSharedInstance().getNetworkInterface().searchCompanies("acme", new Blocks.Completion<>(found::set, e -> { }));
        Await.until("search result", 5000, () -> found.get() != null);
        // Only the first result is checked, and that result is also the company chosen below.
        assertEquals("ACME", found.get()[0].code);

        activity.onHomeCompany();
        Await.until("company selection", 3000, () -> activity.getActiveFragment() instanceof CustomerCompanySelectionFragment);
        ((CustomerCompanySelectionFragment) activity.getActiveFragment()).onCompanySelected(found.get()[0]);
        // The skin's company code changes last, so the wait ends after the selection has been
        // handled.
        Await.until("skin applied", 8000, () -> "ACME".equals(AppSkin.getCompanyCode()));
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
        assertNotNull(AppSkin.getTheme());
        // The theme's text colour is unboxed with an int cast before it is compared with the
        // parsed colour.
        assertEquals(Color.parseColor("#202020"), (int) AppSkin.getTheme().getTextColor());

        // Comparing with the saved instance shows that the same home fragment comes back after the
        // selection.
        Await.until("home", 3000, () -> activity.getActiveFragment() == home);
        // A different default is set first, so that the scan's effect on the default can be seen.
        Persistence.setDefaultCompany(new Company("SECURE"));
        activity.onHomeCompany();
        Await.until("company selection again", 3000, () -> activity.getActiveFragment() instanceof CustomerCompanySelectionFragment);
        // A RoboMenuItem carrying the scan id triggers the same handling as tapping the menu
        // entry.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_company));
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        Shadows.shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent()
                .putExtra(BarcodeScannerActivity.EXTRA_COMPANYCODE, "ACME").putExtra(BarcodeScannerActivity.EXTRA_QRCODE, "qr-1"));
        Await.until("queue selection after the scan", 8000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueSelectionFragment);
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
        // The name is not in the scan result, so it must have been fetched after the scan for the
        // default company.
        assertEquals("Acme Support", Persistence.getDefaultCompany().name);
    }
}
