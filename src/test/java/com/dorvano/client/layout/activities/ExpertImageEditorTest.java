package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.expert.ExpertChatRoomFragment;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * E10: in a customer's chat room the expert taps the customer's picture, picks "edit and send", and
 * sends it from ImageEditorActivity; ExpertActivity takes the result and the room sends the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ExpertImageEditorTest {
    @Test
    public void editCustomerPictureAndSendItBack() {
        BackendServer server = Backend.start();
        Store.Room room = customerPicture(server);
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();

        activity.findViewById(R.id.users_tab_button).performClick();
        Await.until("room listed", 8000, () -> activity.findViewById(R.id.user_element) != null);
        activity.findViewById(R.id.user_element).performClick();
        Await.until("picture shown", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatRoomFragment
                && activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view) != null);
        activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view).performClick();
        String edit = activity.getString(R.string.chat_dialog_image_edit_and_send);
        Await.until("open or edit sheet", 8000, () -> ShadowDialog.getLatestDialog() != null
                && Ui.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, edit) != null);
        Ui.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, edit).performClick();

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Await.until("image editor started", 8000, () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(ImageEditorActivity.EDIT_IMAGE_REQUEST, started[0].requestCode);
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, started[0].intent).setup().get();
        editor.findViewById(R.id.action_bar_button_right).performClick();
        Await.until("editor finished", 8000, editor::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());

        Shadows.shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, null);
        Await.until("edited picture back in the room", 8000, () -> {
            synchronized (server.getStore()) {
                Store.RoomMessage last = room.messages.get(room.messages.size() - 1);
                return last.fromOperator && "Image".equals(last.type);
            }
        });
    }

    /** Alice's room with ACME, holding one picture she sent. */
    private static Store.Room customerPicture(BackendServer server) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Store.RoomMessage picture = new Store.RoomMessage();
        picture.id = "cm-e10";
        picture.type = "Image";
        picture.date = "2026-01-01T10:00:00.000Z";
        picture.blob = png.toByteArray();
        picture.thumb = Base64.getEncoder().encodeToString(picture.blob);
        Store.Room room = new Store.Room();
        room.companyCode = "ACME";
        room.stickyCode = "100001";
        room.messages.add(picture);
        synchronized (server.getStore()) {
            server.getStore().rooms.put("ACME/100001", room);
        }
        return room;
    }
}
