/*
 * Walks an expert through the chat rooms tab. A customer player first writes a text message, so
 * its room is listed. The expert opens the room and waits until that text is on screen. It then
 * answers with a text and a small red picture, checking that each one reaches the customer. Last,
 * once the room's assistance button is enabled, it taps the button and expects
 * ExpertAssistanceActivity to be started.
 */
package com.dorvano.client.layout.fragments.expert;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.activities.ExpertAssistanceActivity;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backendstub.BackendServer;

/**
 * E7: the expert opens the chat rooms tab, enters the room of a customer who wrote, answers with a
 * text and a picture, and starts an assistance from the room (E2's chat-room way in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ExpertChatRoomsTest {
    @Test
    public void roomsListRoomTextPictureAndAssistance() {
        BackendServer server = Backend.start();
        CustomerPlayer alice = CustomerPlayer.signIn(server, "alice@example.com", "alice-pass");
        // This message both creates the room and supplies the "Need help" text that the room must
        // show.
        alice.emit("sendchatmsgcompany", CustomerPlayer.json("msgid", "c-1", "company_code", "ACME",
                "msg", CustomerPlayer.json("type", "Text", "text", "Need help", "date", "2026-01-01T10:00:00.000Z")));
        Await.until("customer message stored", 8000, () -> alice.count("ack") == 1);
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();

        activity.findViewById(R.id.users_tab_button).performClick();
        Await.until("room listed", 8000, () -> activity.findViewById(R.id.user_element) != null);
        activity.findViewById(R.id.user_element).performClick();
        Await.until("room open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatRoomFragment);
        ExpertChatRoomFragment room = (ExpertChatRoomFragment) activity.fragmentStackController.getTopFragment();
        // shows searches the room's whole view tree, so the message is found wherever the adapter
        // places it.
        Await.until("customer's message shown", 8000, () -> shows(room.requireView(), "Need help"));

        ((EditText) room.requireView().findViewById(R.id.text_view)).setText("On my way");
        // The received helper checks message types only, so this wait proves that some Text
        // message arrived, not this exact text.
        room.requireView().findViewById(R.id.send_button).performClick();
        Await.until("text reaches the customer", 8000, () -> received(alice, "Text"));
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // sendImageMessage is called directly with a bitmap, which skips any camera or gallery
        // picker.
        room.sendImageMessage(picture);
        Await.until("picture reaches the customer", 8000, () -> received(alice, "Image"));

        // The button is tapped only once it is enabled, which the wait's label ties to the
        // customer being online.
        Await.until("customer online", 8000, () -> room.requireView().findViewById(R.id.start_assistance_button).isEnabled());
        room.requireView().findViewById(R.id.start_assistance_button).performClick();
        Await.started(activity, ExpertAssistanceActivity.class, 8000);
        alice.close();
    }

    /**
     * Returns false until the customer has received any recvchatmsgcompany event. Each msg string
     * is then searched for the compact text "type":"<type>".
     */
    private static boolean received(CustomerPlayer customer, String type) {
        java.util.List<JSONObject> messages = customer.received.get("recvchatmsgcompany");
        if (messages == null) return false;
        for (JSONObject message : messages) {
            if (message.optString("msg").contains("\"type\":\"" + type + "\"")) return true;
        }
        return false;
    }

    /**
     * Depth-first search over the view tree. It returns true for the first TextView whose text
     * contains the given fragment, so a match on any part of the text counts.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }
}
