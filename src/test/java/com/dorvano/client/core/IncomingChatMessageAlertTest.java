/*
 * Checks that a company's chat message reaching a customer on the home screen is shown as an
 * alert, and that its positive button opens the chat. A stored agreement, a default customer and a
 * default company let the launch go straight home. A remote expert connected to the same backend
 * then sends the message to the customer's code, and the test waits for an alert showing exactly
 * that text before tapping Reply.
 */
package com.dorvano.client.core;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.RemotePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backendstub.BackendServer;

/** X7: a company's chat message reaching the customer on the home screen is shown in an alert whose Reply opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class IncomingChatMessageAlertTest {
    @Test
    public void messageOnHomeIsAlertedAndReplyOpensTheChat() {
        BackendServer server = Backend.start();
        // Storing an agreement beforehand keeps the agreement screen from appearing, so the launch
        // is expected to reach home directly.
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        // The default customer and default company must both be set before the activity is built,
        // since the home screen reads them at start.
        Persistence.setDefaultCustomer(alice);
        Persistence.setDefaultCompany(new Company("ACME"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        // A second client signed in as an expert on the same server; its message goes over the
        // server to the app.
        RemotePeer expert = RemotePeer.expert(server, "erin@acme.example", "erin-pass");
        // The receiver is the same code given to Customer above, and the message body is a nested
        // JSON object with a type and a text.
        expert.emit("sendchatmsgcompany", RemotePeer.json("receiver", "100001",
                "msg", RemotePeer.json("type", "Text", "text", "The technician comes at 3 pm.")));
        // A one-element array lets the lambda store the dialog it found, because a lambda can only
        // capture effectively final locals.
        Dialog[] alert = new Dialog[1];
        Await.until("chat message alert", 10000, () -> {
            alert[0] = ShadowDialog.getLatestDialog();
            // A dialog that is missing or no longer showing yields null, so an older, closed
            // dialog never matches.
            TextView message = alert[0] == null || !alert[0].isShowing() ? null : alert[0].findViewById(android.R.id.message);
            return message != null && "The technician comes at 3 pm.".contentEquals(message.getText());
        });

        ((AlertDialog) alert[0]).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping Reply (the positive button) must open the chat room, and the default company
        // must remain the one stored at the start.
        Await.until("chat opened", 5000, () -> activity.getActiveFragment() instanceof CustomerChatRoomFragment);
        assertEquals("ACME", Persistence.getDefaultCompanyCode());
    }
}
