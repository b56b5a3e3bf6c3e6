/*
 * Takes one signed-in expert through a channel's whole life against the backend store, mixing UI
 * taps with direct calls on the network interface and the core manager. The create fragment is
 * pushed with one invited expert. After creation the room fragment sends a text and a picture, the
 * network interface makes the member an admin, and the delete icon on the info screen removes him.
 * A public channel seeded straight into the store is then searched, joined and quit, and the team
 * channel is deleted through the core manager. Every step is confirmed by polling the store
 * through channel and has, or the list through rowOf.
 */
package com.dorvano.client.layout.fragments.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.fragments.expert.adapters.DeleteExpertAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.network.managers.interfaces.ExpertNetworkInterface;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.Ui;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * E9: the expert creates a team channel (Create disabled while the name is empty; a double tap makes one
 * channel), writes in it, sends a picture, makes a member admin, kicks him from the channel's info screen,
 * joins and quits a public channel, deletes his own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertChatChannelsTest {
    @Test
    public void createWritePictureAdminKickJoinQuitDelete() {
        BackendServer server = Backend.start();
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        ChatChannelExpert max = new ChatChannelExpert();
        max.setEmail("max@acme.example");
        activity.fragmentStackController.pushFragment(ExpertChatChannelCreateFragment.getInstance(Collections.singleton(max)));
        // Lets the pushed fragment's transaction run so that its view exists.
        Await.idleFor(300);
        View create = activity.fragmentStackController.getTopFragment().requireView();
        EditText name = create.findViewById(R.id.et_my_channel);
        assertFalse(create.findViewById(R.id.tvCreate).isEnabled());
        // A name of only spaces keeps Create disabled, just as an empty name does.
        name.setText("   ");
        assertFalse(create.findViewById(R.id.tvCreate).isEnabled());
        name.setText("Team");
        assertTrue(create.findViewById(R.id.tvCreate).isEnabled());
        // A second tap before the server answers creates no second channel.
        Ui.tap(create.findViewById(R.id.tvCreate));
        Ui.tap(create.findViewById(R.id.tvCreate));
        Await.until("channel open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelFragment);
        // The extra idle gives a second create request, had the double tap sent one, time to reach
        // the store before the count.
        Await.idleFor(500);
        synchronized (server.getStore()) {
            assertEquals(1, server.getStore().channels.values().stream().filter(c -> "Team".equals(c.name)).count());
        }
        Store.Channel team = channel(server, "Team");
        // The creator is stored as admin (true) and the invited member as not (false).
        assertEquals(Boolean.TRUE, team.members.get("erin@acme.example"));
        assertEquals(Boolean.FALSE, team.members.get("max@acme.example"));

        ExpertChatChannelFragment room = (ExpertChatChannelFragment) activity.fragmentStackController.getTopFragment();
        ((EditText) room.requireView().findViewById(R.id.text_view)).setText("Hello team");
        room.requireView().findViewById(R.id.send_button).performClick();
        Await.until("text on the server", 8000, () -> has(team, "Text", "Hello team"));
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The picture is posted through the fragment's own send method, with 0 as the second
        // argument.
        room.sendPicture(picture, 0);
        Await.until("picture on the server", 8000, () -> has(team, "Image", null));

        ExpertCoreManager core = ExpertCoreManager.getSharedInstance();
        ExpertNetworkInterface network = core.getNetworkInterface();
        ChatChannel teamChannel = new ChatChannel(team.id);
        ChatChannelInviteOrUpdate admin = new ChatChannelInviteOrUpdate();
        admin.setOperatorEmail("max@acme.example");
        admin.setAdmin(true);
        // The callbacks ignore both results and errors, so the wait on the store is what fails the
        // test.
        network.updateChatChannelOperators(teamChannel, Collections.singletonList(admin), new Blocks.Completion<>(r -> { }, e -> { }));
        Await.until("max made admin", 8000, () -> Boolean.TRUE.equals(team.members.get("max@acme.example")));
        room.onOptionsItemSelected(new RoboMenuItem(R.id.info_top_right_button));
        Await.until("info screen", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelInfoFragment);
        RecyclerView members = activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.recycler_view);
        Await.until("max's row", 5000, () -> rowOf(members, "max@acme.example") != null);
        View kick = rowOf(members, "max@acme.example").findViewById(R.id.ivDelete);
        Ui.tap(kick);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Both the store and the displayed list must drop the member, while the creator's row
        // stays.
        Await.until("max kicked and his row gone", 8000, () -> !team.members.containsKey("max@acme.example")
                && rowOf(members, "max@acme.example") == null && rowOf(members, "erin@acme.example") != null);

        Store.Channel open = new Store.Channel();
        open.id = "ch-open";
        open.name = "Open floor";
        open.companyCode = "ACME";
        open.isPublic = true;
        open.members.put("max@acme.example", true);
        synchronized (server.getStore()) {
            server.getStore().channels.put(open.id, open);
        }
        // An array holder lets the completion pass the search result to the polling lambda.
        ChatChannel[][] found = new ChatChannel[1][];
        network.searchChatChannels("open", true, new Blocks.Completion<>(r -> found[0] = r, e -> { }));
        // Exactly one result is expected, so only the seeded public channel may match the search
        // term.
        Await.until("public channel found", 8000, () -> found[0] != null && found[0].length == 1);
        network.joinChatChannel(found[0][0], new Blocks.SimpleCompletion(() -> { }, e -> { }));
        Await.until("joined", 8000, () -> open.members.containsKey("erin@acme.example"));
        network.quitChatChannel(found[0][0], new Blocks.SimpleCompletion(() -> { }, e -> { }));
        Await.until("quit", 8000, () -> !open.members.containsKey("erin@acme.example"));

        AtomicBoolean deleted = new AtomicBoolean();
        core.deleteChatChannel(teamChannel, new Blocks.SimpleCompletion(() -> deleted.set(true), e -> { }));
        // The test needs both the completion and the channel's removal from the store.
        Await.until("deleted", 8000, () -> deleted.get() && !server.getStore().channels.containsKey(team.id));
    }

    /** The shown row of the member with that email, or null. */
    private static View rowOf(RecyclerView members, String email) {
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            int position = members.getChildAdapterPosition(row);
            // Skips rows with no adapter position (-1) and rows not shown. The email is read from
            // the adapter's items at the row's position.
            if (position >= 0 && row.isShown()
                    && email.equals(((DeleteExpertAdapter) members.getAdapter()).items.get(position).getEmail())) return row;
        }
        return null;
    }

    private static Store.Channel channel(BackendServer server, String name) {
        synchronized (server.getStore()) {
            // Returns the first channel with that name, read under the store's lock. Throwing
            // instead of returning null makes a missing channel fail with its name.
            for (Store.Channel channel : server.getStore().channels.values()) if (name.equals(channel.name)) return channel;
        }
        throw new AssertionError("no channel " + name);
    }

    private static boolean has(Store.Channel channel, String type, String text) {
        // Locks the channel itself rather than the store. A null text matches any message of that
        // type, as for pictures.
        synchronized (channel) {
            for (Store.ChannelMessage message : channel.messages) {
                if (type.equals(message.type) && (text == null || text.equals(message.text))) return true;
            }
        }
        return false;
    }
}
