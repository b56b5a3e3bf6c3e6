/*
 * Checks the queue on the expert's home screen. A signed-in customer and a guest both enter the
 * company queue, and the list shows two customer rows. Kicking the customer's row sends that
 * customer an "acdkicked" event and leaves one row. Connecting to the remaining guest row starts
 * ExpertAssistanceActivity, and its configuration names the guest as the peer.
 */
package com.dorvano.client.layout.fragments.expert;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.activities.ExpertAssistanceActivity;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import backendstub.BackendServer;

/** E5: the queue the server pushes is listed on the expert's home; one customer is kicked, the other picked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ExpertQueueTest {
    @Test
    public void queueListedKickOnePickTheOther() {
        BackendServer server = Backend.start();
        ExpertActivity activity = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        CustomerPlayer alice = CustomerPlayer.signIn(server, "alice@example.com", "alice-pass");
        CustomerPlayer guest = CustomerPlayer.guest(server);
        // Both players join the same company queue, so the expert's list shows two customer rows.
        alice.emit("acdenterqueue", CustomerPlayer.json("company_code", "ACME"));
        guest.emit("acdenterqueue", CustomerPlayer.json("company_code", "ACME"));

        RecyclerView list = activity.findViewById(R.id.list_view);
        // rows reads only the views currently attached to the RecyclerView, so the tall screen
        // qualifier matters: it keeps every row laid out on screen.
        Await.until("two queued rows", 8000, () -> rows(list).size() == 2);
        View aliceRow = null;
        for (View row : rows(list)) {
            // The customer's row is the one whose label contains "Alice". The remaining row is the
            // guest's.
            if (((TextView) row.findViewById(R.id.user_label)).getText().toString().contains("Alice")) aliceRow = row;
        }
        aliceRow.findViewById(R.id.kick_button).performClick();
        // Both sides must agree: the customer got exactly one kick event, and the list dropped to
        // one row.
        Await.until("alice kicked", 8000, () -> alice.count("acdkicked") == 1 && rows(list).size() == 1);

        rows(list).get(0).findViewById(R.id.connect_button).performClick();
        // The assistance screen gets its configuration as a parcelable extra under this key. Its
        // peer user name must equal the guest's code.
        AssistanceConfiguration configuration = Await.started(activity, ExpertAssistanceActivity.class, 8000).getParcelableExtra("com.dorvano.client.configuration");
        assertEquals(guest.code, configuration.peer.getUserName());
        alice.close();
        guest.close();
    }

    /** The customer rows on screen (header rows have no connect button). */
    private static List<View> rows(RecyclerView list) {
        // A row counts only if it contains a connect button, which filters out header rows.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.connect_button) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
