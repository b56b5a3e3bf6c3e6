/*
 * Seeds the backend store with a team channel that holds one picture from another expert, signs an
 * expert in, and walks that picture through the edit round trip. Opening the channel from the
 * operators tab, tapping the picture and choosing the second item in the chooser makes
 * ExpertActivity start ImageEditorActivity for a result. The test builds that editor itself from
 * the recorded intent, lets it finish, and feeds its result code back to ExpertActivity. The
 * channel's last stored message must then be an image sent by the signed-in expert.
 */
package com.dorvano.client.layout.fragments.expert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ImageEditorActivity;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;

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
 * E10, from a team channel: the expert taps a colleague's picture, picks "edit and send" in the chooser,
 * sends it from ImageEditorActivity, and ExpertActivity hands the result to the channel, which posts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ExpertChannelPictureEditTest {
    @Test
    public void channelPictureEditedAndSentBack() {
        BackendServer server = Backend.start();
        Store.Channel channel = channelWithPicture(server);
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();

        activity.findViewById(R.id.operators_tab_button).performClick();
        // tapText is retried until the channel's name appears in the list and a tap lands on it.
        Await.until("channel opened from the list", 8000, () -> ExpertSession.tapText(activity.getWindow().getDecorView(), channel.name));
        Await.until("picture shown", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelFragment
                && activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view) != null);
        activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.message_view).performClick();
        Await.until("open or edit chooser", 8000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null;
        });
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the edit-and-send choice. The id is taken from the list's adapter so the
        // click matches a real row.
        choices.performItemClick(null, 1, choices.getItemIdAtPosition(1));

        // A one-element array lets the lambda keep the intent it last read. Each poll takes one
        // started activity off the queue, so the matching one must be kept when it is seen.
        ShadowActivity.IntentForResult[] editing = new ShadowActivity.IntentForResult[1];
        Await.until("ImageEditorActivity", 8000, () -> (editing[0] = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null
                && editing[0].requestCode == ImageEditorActivity.EDIT_IMAGE_REQUEST);
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, editing[0].intent).setup().get();
        editor.findViewById(R.id.action_bar_button_right).performClick();
        Await.until("editor done", 8000, editor::isFinishing);
        // Delivers the editor's result code to ExpertActivity under the original request intent,
        // with null data.
        Shadows.shadowOf(activity).receiveResult(editing[0].intent, Shadows.shadowOf(editor).getResultCode(), null);
        Await.until("edited picture posted in the channel", 8000, () -> {
            // The message list is read under the store's lock, the same lock taken while seeding.
            synchronized (server.getStore()) {
                Store.ChannelMessage last = channel.messages.get(channel.messages.size() - 1);
                // Only a new message can pass, because the seeded picture's sender is the other
                // expert.
                return "Image".equals(last.type) && "erin@acme.example".equals(last.sender.username);
            }
        });
    }

    /** A team channel of Erin and Max, holding one picture Max sent. */
    private static Store.Channel channelWithPicture(BackendServer server) {
        // A small solid red bitmap, compressed to lossless PNG, supplies both the message blob and
        // its base64 thumbnail.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Store.Channel channel = new Store.Channel();
        channel.id = "ch-e10";
        channel.name = "Field team";
        channel.companyCode = "ACME";
        // Member values mark admin status: the signed-in expert is an admin and the other member
        // is not.
        channel.members.put("erin@acme.example", true);
        channel.members.put("max@acme.example", false);
        Store.ChannelMessage picture = new Store.ChannelMessage();
        picture.id = "chm-e10";
        picture.channelId = channel.id;
        picture.type = "Image";
        picture.date = "2026-01-01T11:00:00.000Z";
        picture.blob = png.toByteArray();
        picture.thumb = Base64.getEncoder().encodeToString(picture.blob);
        channel.messages.add(picture);
        // The sender is the store's own expert record, and the channel is added only once the
        // picture is attached, both under the store's lock.
        synchronized (server.getStore()) {
            picture.sender = server.getStore().experts.get("max@acme.example");
            server.getStore().channels.put(channel.id, channel);
        }
        return channel;
    }
}
