package com.dorvano.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * X7: a company's chat message arriving while the customer is on the home screen is stored and shown in
 * an alert; its reply action opens the chat with that company.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageAlertTest {
    @Test
    public void newMessageAlertOpensTheChat() throws Exception {
        String host = Backend.start().getServerHost();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);
        String customerCode = CustomerCoreManager.getSharedInstance().getCustomer().code;

        List<String> expertEvents = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        Socket expert = IO.socket("https://" + host + "/feopeio", options);
        expert.on("logged", args -> expertEvents.add("logged"));
        expert.connect();
        expert.emit("logon", new JSONObject().put("username", "erin@acme.example").put("password", "erin-pass"));
        Await.until("the expert signed in", 5000, () -> expertEvents.contains("logged"));
        expert.emit("sendchatmsgcompany", new JSONObject().put("msgid", "X-1").put("receiver", customerCode)
                .put("msg", new JSONObject().put("type", "Text").put("text", "Your spare part has shipped.").toString()));

        Await.until("the alert", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) alert.findViewById(android.R.id.message)).getText().toString().contains("Your spare part has shipped."));
        assertEquals("Your spare part has shipped.", ChatRoomsStore.loadLastMessages(1).get(0).getText());
        expert.close();

        Ui.findByText(alert.getWindow().getDecorView(), TextView.class, activity.getString(R.string.general_reply)).performClick();
        Await.until("the chat", 5000, () -> activity.getActiveFragment() instanceof CustomerChatRoomFragment);
    }
}
