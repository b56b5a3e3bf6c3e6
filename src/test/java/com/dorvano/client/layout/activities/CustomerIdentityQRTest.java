/*
 * Covers both directions of identity QR sharing on the customer activity. The sharing fragment is
 * opened from the identities menu, and its QR string is decoded with Customer.decodeQRCodeData and
 * compared with the signed-in member. For scanning, the activity's started-for-result intent is
 * used to build ScanBarcodeActivity, and its camera permission request is answered. A synthetic
 * preview frame carrying a guest's encoded data is then fed to the shadow camera. The scanner's
 * result is handed back to the customer activity, which must sign the guest in and keep both
 * identities.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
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
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * C8: the identities screen shows the identity in use as a QR code; an identity QR code scanned from there is
 * added to this device and signed in. The scanner asks for the camera the first time, and reads the code from a
 * camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdentityQRTest {

    @Test
    public void identityQRIsShownAndAScannedOneIsSignedIn() throws Exception {
        Backend.start();
        // Notifications were allowed, so the camera's is the first permission asked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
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
        // The QR is drawn asynchronously; a RoundedBitmapDrawable in the image view marks that it
        // has been set.
        Await.until("QR drawn", 3000, () -> qrCode.getDrawable() instanceof RoundedBitmapDrawable);
        // Decoding the fragment's string rather than the bitmap checks that the payload carries
        // the code and password another device needs to sign in.
        Customer shown = Customer.decodeQRCodeData(sharing.getQRCodeString());
        assertEquals("100001", shown.code);
        assertEquals("alice-pass", shown.password);

        activity.onHomeAccounts();
        Await.until("identities again", 3000, () -> activity.getActiveFragment() instanceof CustomerIdentitySelectionFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan_identity));
        // Robolectric records the scanner request without running it. The recorded intent is
        // reused to build the scanner and to route its result back.
        ShadowActivity.IntentForResult scanner = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanBarcodeActivity.class.getName(), scanner.intent.getComponent().getClassName());
        Customer guest = new Customer("100003");
        guest.isGuest = true;
        guest.password = "guest-pass";
        // The guest object is never persisted; it only produces the encoded string shown in the
        // frame, so the later sign-in can come from the scan alone.
        ScanBarcodeActivity scan = Robolectric.buildActivity(ScanBarcodeActivity.class, scanner.intent).setup().get();
        Await.until("camera asked", 3000, () -> Shadows.shadowOf(scan).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(scan).getLastRequestedPermission();
        // The camera is the only permission asked; POST_NOTIFICATIONS, granted at the start, stays
        // out of this request.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        // Granting in the shadow application before delivering the result makes the app's own
        // permission checks agree with the granted result passed next.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The scanner view and its camera are private fields read by name through reflection, so
        // renaming either field breaks the test.
        ZXingScannerView scannerView = ReflectionHelpers.getField(scan, "mScannerView");
        Await.until("camera view shown", 3000, scannerView::isShown);
        Camera camera = ReflectionHelpers.getField(scannerView, "camera");
        // The frame is built at the camera's own preview size so the decoder receives a full frame
        // of the dimensions it expects.
        Shadows.shadowOf(camera).invokePreviewCallback(frameShowing(guest.encodeQRCodeData(), camera.getParameters().getPreviewSize()));
        // The scanner finishes once it has decoded a code, so isFinishing marks that its result is
        // set.
        Await.until("code scanned", 3000, scan::isFinishing);
        // The scanner's result code and intent are delivered to the customer activity as a return
        // for the same request intent.
        Shadows.shadowOf(activity).receiveResult(scanner.intent, Shadows.shadowOf(scan).getResultCode(),
                Shadows.shadowOf(scan).getResultIntent());
        Await.until("scanned identity signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "100003".equals(CustomerCoreManager.getSharedInstance().getCustomer().code));
        assertEquals("100003", Persistence.getDefaultCustomer().code);
        // The scanned guest is added beside the member already stored, giving two identities.
        assertEquals(2, Persistence.getCustomers().size());
    }

    /** A camera preview frame (NV21) of that size showing the text as a QR code, black on white. */
    private static byte[] frameShowing(String text, Camera.Size size) throws Exception {
        // The matrix is requested at the full frame size so that each pixel position has its own
        // dark or light value.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 stores a full luma plane followed by chroma at half a byte per pixel. For example,
        // a 4x2 frame needs 8 + 4 = 12 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the trailing chroma bytes leave the image colourless; the luma
        // bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            // Only the first width*height bytes, the luma plane, are written, at index y*width+x.
            // A dark module becomes 0 and a light one 255; for example, x=1, y=1 in a 4-wide frame
            // is byte 5.
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return frame;
    }
}
