/*
 * Checks that an expert can edit a chat picture and send it back. A customer player writes to the
 * company first, so a room exists. The expert signs in, opens that room and sends a plain white
 * 240×160 picture. Tapping that picture opens the image sheet, whose edit-and-send entry starts
 * ImageEditorActivity. The test draws a horizontal stroke through the middle of the shown picture,
 * leaves the editor and passes its result back to the expert activity. Last, it decodes the
 * thumbnail the customer receives and checks where the mark landed.
 */
package com.dorvano.client.layout.fragments.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ImageEditorActivity;
import com.dorvano.client.layout.adapters.ChatRecyclerViewAdapter;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;
import java.util.List;

import backendstub.BackendServer;

/**
 * E10: a picture of a chat room is edited in ImageEditorActivity, where a stroke across the middle of the shown picture
 * lands in the middle of the picture sent back to the customer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpertChatImageEditTest {
    @Test
    public void chatPictureEditedAndSentBack() throws JSONException {
        BackendServer server = Backend.start();
        CustomerPlayer alice = CustomerPlayer.signIn(server, "alice@example.com", "alice-pass");
        // The customer writes first so the expert's rooms tab has a room to list. Waiting for
        // exactly one "ack" keeps the expert from signing in before the message is stored.
        alice.emit("sendchatmsgcompany", CustomerPlayer.json("msgid", "c-1", "company_code", "ACME",
                "msg", CustomerPlayer.json("type", "Text", "text", "Look", "date", "2026-01-01T10:00:00.000Z")));
        Await.until("customer message stored", 8000, () -> alice.count("ack") == 1);
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        activity.findViewById(R.id.users_tab_button).performClick();
        Await.until("room listed", 8000, () -> activity.findViewById(R.id.user_element) != null);
        activity.findViewById(R.id.user_element).performClick();
        Await.until("room open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatRoomFragment);
        ExpertChatRoomFragment room = (ExpertChatRoomFragment) activity.fragmentStackController.getTopFragment();
        // The picture is 240×160, so its centre pixel is (120, 80) and its top quarter is rows 0
        // to 39. These are the coordinates the final assertions read.
        Bitmap picture = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        room.sendImageMessage(picture);
        // images counts Image messages the customer has received. One means the original picture
        // arrived, and two, further down, means the edited picture arrived.
        Await.until("picture sent", 8000, () -> images(alice) == 1);

        ChatRecyclerViewAdapter adapter = (ChatRecyclerViewAdapter) ((RecyclerView) room.requireView().findViewById(R.id.list_view)).getAdapter();
        // A one-element array lets the lambda below store a result, because locals captured by a
        // lambda must be effectively final. The loop keeps the last IMAGE message in the adapter.
        ChatRoomMessage[] image = new ChatRoomMessage[1];
        Await.until("picture in the room", 8000, () -> {
            for (ChatRoomMessage message : adapter.getMessages()) if (message.getType() == ChatRoomMessage.Type.IMAGE) image[0] = message;
            return image[0] != null;
        });
        // Calls the tap handler directly with the adapter and message instead of touching a row
        // view.
        room.onImageTapped(adapter, image[0]);
        String editAndSend = activity.getString(R.string.chat_dialog_image_edit_and_send);
        // tapText returns whether it found and tapped the label. So the wait repeats until the
        // latest dialog is showing and its edit-and-send entry has actually been tapped.
        Await.until("sheet", 8000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            return sheet != null && sheet.isShowing() && ExpertSession.tapText(sheet.getWindow().getDecorView(), editAndSend);
        });
        // Await.started yields the intent the expert activity started. The editor is then built
        // from that intent by hand, because Robolectric records a started activity but does not
        // launch it.
        Intent editing = Await.started(activity, ImageEditorActivity.class, 8000);
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, editing).setup().get();
        Await.idleFor(300);
        View shown = ((ZoomableLayout) editor.findViewById(R.id.zoomable_view_container)).getZoomedView();
        Rect rect = new Rect();
        // rect receives the shown picture's visible bounds in window coordinates. Those
        // coordinates are what the touch events dispatched to the decor view are expressed in.
        assertTrue(shown.isShown() && shown.getGlobalVisibleRect(rect));
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) { // a stroke from a quarter to three quarters of the way across the middle
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The x position is left + width × (5 + i) / 20. For a 400-pixel-wide view at left 0,
            // i = 0 gives 100 (a quarter) and i = 10 gives 300 (three quarters). The y position
            // stays at the vertical centre. All events share one down time and are 20 ms apart:
            // DOWN first, UP last, MOVE in between.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, rect.left + rect.width() * (5 + i) / 20f, rect.centerY(), 0);
            editor.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            Await.idleFor(20);
        }
        // Leaving the editor shows an alert titled chat_action_edit_image_title. The test
        // dismisses it and then waits for the editor to be finishing before reading its result
        // code.
        editor.onBackPressed();
        ExpertSession.dismissAlertShowing(activity.getString(R.string.chat_action_edit_image_title));
        Await.until("editor done", 8000, editor::isFinishing);
        // The editor's result code is handed to the expert activity with the original intent and
        // no data. Robolectric does not route results between activities built separately.
        Shadows.shadowOf(activity).receiveResult(editing, Shadows.shadowOf(editor).getResultCode(), null);
        Await.until("edited picture reaches the customer", 8000, () -> images(alice) == 2);
        List<JSONObject> messages = alice.received.get("recvchatmsgcompany");
        // The last message's "msg" field is itself a JSON string, and its "imagethumb" is Base64.
        // The pixel checks below read it at 240×160 coordinates, so they rely on the thumbnail
        // keeping the picture's size.
        byte[] sent = Base64.getDecoder().decode(new JSONObject(messages.get(messages.size() - 1).optString("msg")).optString("imagethumb"));
        Bitmap edited = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertNotEquals("the stroke crosses the middle", Color.WHITE, edited.getPixel(120, 80));
        for (int y = 0; y < 40; y++) for (int x = 0; x < 240; x++) assertEquals("no mark in the top quarter", Color.WHITE, edited.getPixel(x, y));
        alice.close();
    }

    /**
     * Returns 0 when nothing has been received yet. Matching uses the compact text "type":"Image"
     * inside the msg string, so any other spacing in the JSON would not count.
     */
    private static int images(CustomerPlayer customer) {
        List<JSONObject> messages = customer.received.get("recvchatmsgcompany");
        int count = 0;
        if (messages != null) for (JSONObject message : messages) if (message.optString("msg").contains("\"type\":\"Image\"")) count++;
        return count;
    }
}
