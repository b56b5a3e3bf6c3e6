/*
 * Tests the expert's customer invitation screen against the backend server. Two SMS attempts, one
 * with a blank number and one with an empty prefix, must each show the number-needed alert and
 * store nothing. A complete attempt stores an invitation for prefix plus number, and the link
 * button opens a share chooser whose text matches a stored invitation's link. The test then leaves
 * the screen while the server's store lock holds back an SMS request, expects no uncaught
 * exception, and finally checks that the screen survives activity re-creation.
 */
package com.dorvano.client.layout.fragments.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import backendstub.Store;

/** E6: the expert invites a customer by SMS (phone number and prefix needed) and by a shared link. */
@RunWith(RobolectricTestRunner.class)
public class ExpertCustomerInvitationTest {
    @Test
    public void smsNeedsNumberAndPrefixThenSentThenLinkShared() {
        BackendServer server = Backend.start();
        ActivityController<ExpertActivity> controller = ExpertSession.signIn("erin@acme.example", "erin-pass");
        ExpertActivity activity = controller.get();
        activity.presentCustomerInvitationScreen();
        Await.idleFor(300);
        View screen = activity.fragmentStackController.getTopFragment().requireView();
        EditText prefix = screen.findViewById(R.id.phone_prefix_field);
        EditText number = screen.findViewById(R.id.phone_number_field);
        String numberNeeded = activity.getString(R.string.operator_customer_invitation_phone_number_placeholder);

        prefix.setText("+1");
        // A number made only of spaces counts as no number.
        number.setText("  ");
        screen.findViewById(R.id.sms_button).performClick();
        // dismissAlertShowing expects an alert with this text and closes it before the next
        // attempt.
        ExpertSession.dismissAlertShowing(numberNeeded);
        prefix.setText("");
        number.setText("5550199");
        screen.findViewById(R.id.sms_button).performClick();
        ExpertSession.dismissAlertShowing(numberNeeded);
        // Neither rejected attempt reached the server.
        assertTrue(server.getStore().invitations.isEmpty());

        // The number 5550199 is still in its field from the last attempt.
        prefix.setText("+1");
        screen.findViewById(R.id.sms_button).performClick();
        ExpertSession.dismissAlertShowing(activity.getString(R.string.operator_customer_invitation_sms_sent));
        Store.Invitation bySms = server.getStore().invitations.values().iterator().next();
        // Prefix and number are joined without a separator: +1 and 5550199 give +15550199.
        assertEquals("+15550199", bySms.phoneNumber);
        assertEquals("erin@acme.example", bySms.expertUsername);

        screen.findViewById(R.id.link_button).performClick();
        // A one-element array, so the polling lambda can store the chooser intent.
        Intent[] chooser = new Intent[1];
        Await.until("link shared", 8000, () -> {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            // Activities started other than the chooser are dropped while polling.
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        });
        // The shared text sits in the intent that the chooser wraps.
        String shared = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // One invitation for the SMS and one for the link.
        assertEquals(2, server.getStore().invitations.size());
        boolean known = false;
        // The shared text must equal one of the stored links; the assertion message shows the text
        // if it does not.
        for (Store.Invitation invitation : server.getStore().invitations.values()) known |= shared.equals(invitation.link);
        assertTrue(shared, known);

        // Left while the SMS request runs: its answer finds the screen gone, and the app goes on.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records uncaught exceptions from any thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crash.set(error));
        // Holding the store's lock keeps the server busy, so the request cannot complete until the
        // screen has been left.
        synchronized (server.getStore()) {
            Ui.tap(screen.findViewById(R.id.sms_button));
            activity.onBackPressed();
            Await.idleFor(300);
        }
        // Once the lock is released, the request completes and a third invitation is stored.
        Await.until("third invitation", 8000, () -> server.getStore().invitations.size() == 3);
        // Gives the app time to handle the reply after the screen is gone.
        Await.idleFor(500);
        assertNull(crash.get());

        // Re-created by the system, the activity restores the invitation screen.
        activity.presentCustomerInvitationScreen();
        Await.idleFor(300);
        // recreate destroys and rebuilds the activity, as after a configuration change.
        controller.recreate();
        Await.idleFor(300);
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof ExpertCustomerInvitationFragment));
    }
}
