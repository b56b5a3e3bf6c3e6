package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.dorvano.client.R;
import com.dorvano.client.layout.ScanBarcodeActivity;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerIdentitySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerIdentitySharingFragment;
import com.dorvano.core.managers.CustomerCoreManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * C8: the identities screen shows the identity in use as a QR code; an identity QR code scanned from there is
 * added to this device and signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdentityQRTest {

    @Test
    public void identityQRIsShownAndAScannedOneIsSignedIn() {
        Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        activity.onHomeAccounts();
        Await.until("identities", 3000, () -> activity.getActiveFragment() instanceof CustomerIdentitySelectionFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_link_device));
        Await.until("identity QR", 3000, () -> activity.getActiveFragment() instanceof CustomerIdentitySharingFragment);
        CustomerIdentitySharingFragment sharing = (CustomerIdentitySharingFragment) activity.getActiveFragment();
        ImageView qrCode = sharing.requireView().findViewById(R.id.iv_qrcode);
        Await.until("QR drawn", 3000, () -> qrCode.getDrawable() instanceof RoundedBitmapDrawable);
        Customer shown = Customer.decodeQRCodeData(sharing.getQRCodeString());
        assertEquals("100001", shown.code);
        assertEquals("alice-pass", shown.password);

        activity.onHomeAccounts();
        Await.until("identities again", 3000, () -> activity.getActiveFragment() instanceof CustomerIdentitySelectionFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_identity));
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanBarcodeActivity.class.getName(), scanner.intent.getComponent().getClassName());
        Customer guest = new Customer("100003");
        guest.isGuest = true;
        guest.password = "guest-pass";
        Shadows.shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(ScanBarcodeActivity.EXTRA_BARCODE, guest.encodeQRCodeData()));
        Await.until("scanned identity signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "100003".equals(CustomerCoreManager.getSharedInstance().getCustomer().code));
        assertEquals("100003", Persistence.getDefaultCustomer().code);
        assertEquals(2, Persistence.getCustomers().size());
    }
}
