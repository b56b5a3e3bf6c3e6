package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelFragment;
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
 * The same from a team channel's picture, whose result goes back to the channel.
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
        editAndSend(activity, false);
        Await.until("edited picture back in the room", 8000, () -> {
            synchronized (server.getStore()) {
                Store.RoomMessage last = room.messages.get(room.messages.size() - 1);
                return last.fromOperator && "Image".equals(last.type);
            }
        });

        Store.Channel channel = channelPicture(server);
        activity.findViewById(R.id.operators_tab_button).performClick();
        Await.until("channel listed", 8000, () -> Ui.findByText(activity.getWindow().getDecorView(), View.class, channel.name) != null);
        tap(Ui.findByText(activity.getWindow().getDecorView(), View.class, channel.name));
        Await.until("channel picture shown", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelFragment
                && activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view) != null);
        activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view).performClick();
        editAndSend(activity, true);
        Await.until("edited picture back in the channel", 8000, () -> {
            synchronized (server.getStore()) {
                Store.ChannelMessage last = channel.messages.get(channel.messages.size() - 1);
                return "Image".equals(last.type) && "erin@acme.example".equals(last.sender.username);
            }
        });
    }

    /** Picks "edit and send" in the chooser the tap opened, sends from the editor, and hands its result back. */
    private static void editAndSend(ExpertActivity activity, boolean channel) {
        String edit = activity.getString(R.string.chat_dialog_image_edit_and_send);
        Await.until("open or edit chooser", 8000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Ui.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, edit) != null);
        tap(Ui.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), View.class, edit));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Await.until("image editor started", 8000, () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null
                && started[0].requestCode == ImageEditorActivity.EDIT_IMAGE_REQUEST);
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, started[0].intent).setup().get();
        assertEquals(channel, ImageEditorActivity.DataHolder.getData(ImageEditorActivity.TYPE_O2O_KEY, Boolean.class));
        editor.findViewById(R.id.action_bar_button_right).performClick();
        Await.until("editor finished", 8000, editor::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        Shadows.shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, null);
    }

    /** Taps the view: the nearest clickable parent, or the list row holding it. */
    private static void tap(View view) {
        for (View v = view; ; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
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

    /** A team channel of Erin and Max, holding one picture Max sent. */
    private static Store.Channel channelPicture(BackendServer server) {
        Store.Channel channel = new Store.Channel();
        channel.id = "ch-e10";
        channel.name = "Field team";
        channel.companyCode = "ACME";
        channel.members.put("erin@acme.example", true);
        channel.members.put("max@acme.example", false);
        Store.ChannelMessage picture = new Store.ChannelMessage();
        picture.id = "chm-e10";
        picture.channelId = channel.id;
        picture.type = "Image";
        picture.date = "2026-01-01T11:00:00.000Z";
        synchronized (server.getStore()) {
            picture.sender = server.getStore().experts.get("max@acme.example");
            picture.blob = server.getStore().rooms.get("ACME/100001").messages.get(0).blob;
            picture.thumb = Base64.getEncoder().encodeToString(picture.blob);
            channel.messages.add(picture);
            server.getStore().channels.put(channel.id, channel);
        }
        return channel;
    }
}
