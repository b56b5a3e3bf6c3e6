/*
 * Runs the expert's flows against the stub backend under Robolectric, with the customer side
 * played by CustomerPlayer or RemotePeer. The first test steers the server into each refusal by
 * changing its Store between keypad starts and undoing each change before the next step. It then
 * drives the permission round trip by hand and checks the extras of the intent that starts
 * ExpertAssistanceActivity. Finally it reads the recent-codes list. The second test reaches the
 * same start through a team channel's member row, where the played colleague acknowledges the
 * request. The private start and find helpers type codes on the keypad by walking the view tree
 * for tagged keys.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.dependencies.webrtc.activities.ExpertAssistanceActivity;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.RemotePeer;
import com.dorvano.testing.Ui;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelInfoFragment;
import com.dorvano.core.managers.ExpertCoreManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.util.Arrays;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * E2: the expert, who declined the notifications prompt, types a customer code on the keypad and starts an
 * assistance; the server's refusals are shown; the customer accepts, camera and microphone are asked for and
 * ExpertAssistanceActivity starts with the server's configuration; after a second customer's assistance both
 * codes are offered among the recent codes, the newest first. The same start from a team channel member's row.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertAssistanceStartTest {
    @Test
    public void notificationsDeclinedThenKeypadStartRefusalsThenTwoAssistancesThenRecentCodes() {
        // Each test starts its own stub server. The guest customer joins it before the expert
        // signs in, so its code can be typed right away.
        BackendServer server = Backend.start();
        CustomerPlayer customer = CustomerPlayer.guest(server);
        // As after an expert's sign-out (the other test of this JVM may have left one set up).
        ExpertCoreManager.getSharedInstance().tearDownPushNotifications();
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass", false).get();
        // signInController keeps the sign-in activity that ExpertSession.signIn used. The
        // notifications prompt is requested there, not on ExpertActivity.
        ExpertSignInActivity signIn = ExpertSession.signInController.get();
        Await.until("the notifications prompt", 5000, () -> Shadows.shadowOf(signIn).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest prompt = Shadows.shadowOf(signIn).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(prompt.requestedPermissions));
        // Robolectric does not answer permission requests on its own. The denial is delivered by
        // calling the result callback with the recorded request code.
        signIn.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{ PackageManager.PERMISSION_DENIED });
        // This is the live Store record for the signed-in expert. Changing its licence date below
        // changes how the server answers the next start.
        Store.Expert erin = server.getStore().experts.get("erin@acme.example");

        activity.findViewById(R.id.new_assistance_imageview).performClick();
        // The short idle lets the keypad fragment finish attaching before start() looks up its
        // view.
        Await.idleFor(200);

        // Nine digits that match no customer produce the "no user" refusal.
        start(activity, "999999999");
        ExpertSession.dismissAlert(R.string.error_acd_start_session_failure_reason_no_user);

        server.getStore().bannedCustomers.add(customer.code);
        start(activity, customer.code);
        ExpertSession.dismissAlert(R.string.error_acd_start_session_failure_reason_user_banned);
        // The ban list is cleared right away, so the later starts are not refused for the same
        // reason.
        server.getStore().bannedCustomers.clear();

        // A licence date in the past makes the server refuse with "no licence". The date is moved
        // forward again afterwards, so the next refusal can only come from the customer.
        erin.licenseValidUntil = LocalDate.now().minusDays(1);
        start(activity, customer.code);
        ExpertSession.dismissAlert(R.string.error_acd_start_session_failure_reason_nolicense);
        erin.licenseValidUntil = LocalDate.now().plusDays(1);

        // The played customer declines the incoming request, which shows the "denied" refusal.
        customer.acceptAssistance = false;
        start(activity, customer.code);
        ExpertSession.dismissAlert(R.string.error_acd_start_session_failure_reason_denied);

        customer.acceptAssistance = true;
        start(activity, customer.code);
        Await.until("camera and microphone asked for", 5000, () -> Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // Granting on the application's shadow makes later permission checks pass. The callback
        // alone would not change what those checks return.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The result array must be as long as the requested permissions, with each entry granted.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent started = Await.started(activity, ExpertAssistanceActivity.class, 8000);
        AssistanceConfiguration configuration = started.getParcelableExtra("com.dorvano.client.configuration");
        assertNotNull(configuration);
        // The assistance ID in the configuration must equal the one the server sent the customer
        // in its last acdsessionstarted message.
        assertEquals(customer.last("acdsessionstarted").optString("assistanceid"), configuration.uniqueID);
        assertEquals(customer.code, configuration.peer.getUserName());
        // The company code extra must carry the company that the expert's account belongs to.
        assertEquals("ACME", started.getStringExtra("com.dorvano.client.companyCode"));

        // The customer leaves; a second customer is assisted. Both codes are among the recent ones,
        // the newest first; starting again from there finds that customer busy.
        customer.close();
        CustomerPlayer second = CustomerPlayer.guest(server);
        start(activity, second.code);
        // Reaching ExpertAssistanceActivity again shows the second customer's code was accepted
        // before the recent list is read.
        Await.started(activity, ExpertAssistanceActivity.class, 8000);
        activity.presentHomeOperatorRecentSessionCodesFragment();
        Await.idleFor(300);
        RecyclerView list = activity.fragmentStackController.getTopFragment().requireView()
                .findViewById(R.id.list_recent_session_codes);
        // getChildCount counts only laid-out rows, so the wait is for at least two rows rather
        // than an exact total.
        Await.until("two recent codes", 3000, () -> list.getChildCount() >= 2);
        // Row 0 must be the second customer, because the list shows the newest code first.
        TextView newest = list.getChildAt(0).findViewById(R.id.session_code);
        assertEquals(AppGlobals.formatNumericID(second.code), newest.getText().toString());
        assertEquals(AppGlobals.formatNumericID(customer.code),
                ((TextView) list.getChildAt(1).findViewById(R.id.session_code)).getText().toString());
        Ui.tap(newest);
        ExpertSession.dismissAlert(R.string.error_acd_start_session_failure_reason_user_busy);
        // The second customer is closed only after the busy alert, since that refusal needs it
        // still in the assistance.
        second.close();
    }

    /** From a team channel's info screen, the expert starts an assistance to a member (a colleague, played). */
    @Test
    public void channelMemberAssisted() {
        BackendServer server = Backend.start();
        // The channel is written into the Store directly. Its members map holds both experts'
        // accounts, each with a different boolean.
        Store.Channel team = new Store.Channel();
        team.id = "ch-e2";
        team.name = "Field team";
        team.companyCode = "ACME";
        team.members.put("erin@acme.example", true);
        team.members.put("max@acme.example", false);
        // Both Store edits happen while holding the Store's monitor.
        synchronized (server.getStore()) {
            server.getStore().channels.put(team.id, team);
            // The colleague's licence has been renewed.
            server.getStore().experts.get("max@acme.example").licenseValidUntil = LocalDate.of(2099, 12, 31);
        }
        // RemotePeer signs the colleague in as a separate expert, so it can receive the start
        // request and answer it.
        RemotePeer max = RemotePeer.expert(server, "max@acme.example", "max-pass");
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();

        activity.findViewById(R.id.operators_tab_button).performClick();
        // tapText is retried until the channel list shows the channel's name and the tap lands.
        Await.until("channel opened from the list", 8000, () -> ExpertSession.tapText(activity.getWindow().getDecorView(), team.name));
        Await.until("channel open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelFragment);
        // The info screen opens through the fragment's own options-item handler, with a fake menu
        // item carrying the info button's ID.
        activity.fragmentStackController.getTopFragment().onOptionsItemSelected(new RoboMenuItem(R.id.info_top_right_button));
        Await.until("channel info open", 8000, () -> activity.fragmentStackController.getTopFragment() instanceof ExpertChatChannelInfoFragment);
        RecyclerView members = activity.fragmentStackController.getTopFragment().requireView().findViewById(R.id.recycler_view);
        // Only rows that are currently laid out are searched. If several titles match, the last
        // one wins.
        View maxRow = null;
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView title = members.getChildAt(i).findViewById(R.id.title);
            if (title.getText().toString().contains("Max")) maxRow = members.getChildAt(i);
        }
        maxRow.findViewById(R.id.ivRight).performClick();

        // The colleague's socket must receive acdstartsession. Replying with ackstartsession and
        // the same operatorName is what lets the expert's side go on to ExpertAssistanceActivity.
        JSONObject request = max.await("acdstartsession");
        max.emit("ackstartsession", RemotePeer.json("operatorName", request.optString("operatorName")));
        Intent started = Await.started(activity, ExpertAssistanceActivity.class, 8000);
        AssistanceConfiguration configuration = started.getParcelableExtra("com.dorvano.client.configuration");
        assertEquals("200002", configuration.peer.getUserName());
        max.close();
    }

    /** Clears the keypad, types the code and taps Start. */
    private static void start(ExpertActivity activity, String code) {
        // The keypad is the top fragment's view, so this helper expects the keypad to be the
        // screen shown.
        View keypad = activity.fragmentStackController.getTopFragment().requireView();
        // Nine presses of delete empty a field holding up to nine digits, for example the
        // nine-digit code typed by an earlier start.
        for (int i = 0; i < 9; i++) find(keypad, "deleteKey").performClick();
        // Each character is typed by clicking the Button whose text is that character. A character
        // with no such key would make find return null.
        for (char digit : code.toCharArray()) find(keypad, String.valueOf(digit)).performClick();
        keypad.findViewById(R.id.btn_start).performClick();
    }

    /** The keypad key showing this digit, or the delete key. */
    private static View find(View view, String key) {
        // The search is depth-first and returns the first match in child order. The delete key is
        // an ImageView tagged "deleteKey", and digit keys are Buttons tagged "numericKey" whose
        // text equals the key. If nothing matches, the result is null.
        if ("deleteKey".equals(key) && view instanceof ImageView && "deleteKey".equals(view.getTag())) return view;
        if (view instanceof Button && "numericKey".equals(view.getTag()) && key.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }
}
