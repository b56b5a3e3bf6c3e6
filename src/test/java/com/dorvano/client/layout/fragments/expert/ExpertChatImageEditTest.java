package com.dorvano.client.layout.fragments.expert;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ImageEditorActivity;
import com.dorvano.client.layout.adapters.ChatRecyclerViewAdapter;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backendstub.BackendServer;

/** E10: a picture of a chat room is edited in ImageEditorActivity and sent back to the customer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ExpertChatImageEditTest {
    @Test
    public void chatPictureEditedAndSentBack() {
        BackendServer server = Backend.start();
        CustomerPlayer alice = CustomerPlayer.signIn(server, "alice@example.com", "alice-pass");
        alice.emit("sendchatmsgcompany", CustomerPlayer.json("msgid", "c-1", "company_code", "ACME",
                "msg", CustomerPlayer.json("type", "Text", "text", "Look", "date", "2026-01-01T10:00:00.000Z")));
        Await.until("customer message stored", 8000, () -> alice.count("ack") == 1);
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        activity.findViewById(R.id.users_tab_button).performClick();
        Await.until("room listed", 8000, () -> activity.findViewById(R.id.user_element) != null);
        activity.findViewById(R.id.user_element).performClick();
        Await.until("room open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatRoomFragment);
        ExpertChatRoomFragment room = (ExpertChatRoomFragment) activity.fragmentStackController.getTopFragment();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        room.sendImageMessage(picture);
        Await.until("picture sent", 8000, () -> images(alice) == 1);

        ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) ((RecyclerView) room.requireView().findViewById(R.id.list_view)).getAdapter();
        ChatRoomMessage[] image = new ChatRoomMessage[1];
        Await.until("picture in the room", 8000, () -> {
            for (ChatRoomMessage message : adapter.getMessages()) if (message.getType() == ChatRoomMessage.Type.IMAGE) image[0] = message;
            return image[0] != null;
        });
        room.onImageTapped(adapter, image[0]);
        String editAndSend = activity.getString(R.string.chat_dialog_image_edit_and_send);
        Await.until("sheet", 8000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && ExpertSession.tapText(sheet.getWindow().getDecorView(), editAndSend);
        });
        Intent[] editing = new Intent[1];
        Await.until("ImageEditorActivity", 8000, () -> {
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ImageEditorActivity.class.getName().equals(next.getComponent().getClassName())) editing[0] = next;
            return editing[0] != null;
        });
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, editing[0]).setup().get();
        Await.idleFor(300);
        editor.onBackPressed();
        ExpertSession.dismissAlertShowing(activity.getString(R.string.chat_action_edit_image_title));
        Await.until("editor done", 8000, editor::isFinishing);
        Shadows.shadowOf(activity).receiveResult(editing[0], Shadows.shadowOf(editor).getResultCode(), null);
        Await.until("edited picture reaches the customer", 8000, () -> images(alice) == 2);
        alice.close();
    }

    private static int images(CustomerPlayer customer) {
        List<JSONObject> messages = customer.received.get("recvchatmsgcompany");
        int count = 0;
        if (messages != null) for (JSONObject message : messages) if (message.optString("msg").contains("\"type\":\"Image\"")) count++;
        return count;
    }
}
