/*
 * Runs two customer launches against the test backend. In the first launch the test ticks the
 * marketing row, checks that the terms-detail checkbox follows, then presses back, which must
 * finish the activity without recording acceptance. The second launch accepts the agreement
 * through a shared helper and reads the customer's marketing flag on the server. A separate
 * socket.io client then plays the expert: it signs in on the same host and twice asks to start an
 * assistance with the customer's code. The events it receives show whether the customer refused or
 * accepted the company agreement. The accepted run must also start the assistance activity with
 * privacy marked as accepted.
 */
package com.dorvano.client.layout.fragments.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.activities.CustomerAssistanceActivity;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

import backendstub.BackendServer;

/**
 * X11: ticking the news ticks the rows of its sub-entries; refusing the service agreement closes the app and accepting
 * it is kept (the terms accepted without the news reach the server as marketing refused); the company's privacy
 * agreement, shown when an expert starts an assistance, refuses the assistance when refused and starts it, with the
 * multimedia choice, when accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementsTest {
    @Test
    public void agreementsRefusedAndAccepted() throws Exception {
        BackendServer server = Backend.start();
        String host = server.getServerHost();
        // Granting these before any activity is built means no permission prompt has to be
        // answered during the run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ActivityController<CustomerActivity> refused = Robolectric.buildActivity(CustomerActivity.class).setup();
        Await.until("service agreement", 5000, () -> refused.get().getActiveFragment() instanceof AgreementFragment);
        // Ticking the news ticks its sub-entries, whose rows show it.
        View rows = refused.get().getActiveFragment().requireView();
        Ui.tickAgreementRow(rows, refused.get().getString(R.string.service_agreement_marketing));
        // The checkbox is searched in the parent of the detail label, which is the row holding
        // that label.
        View termsDetail = (View) Ui.findByText(rows, TextView.class, refused.get().getString(R.string.service_agreement_terms_detail)).getParent();
        // The checkbox is found by empty text, meaning the one without a label of its own in that
        // row. The wait allows the tick to spread to the row without blocking.
        Await.until("the terms detail ticked", 3000, () -> Ui.findByText(termsDetail, CheckBox.class, "").isChecked());
        // Going back on the service agreement counts as refusing it: the activity finishes and no
        // acceptance is persisted.
        refused.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(refused.get().isFinishing());
        assertFalse(Persistence.isServiceAgreementAccepted());

        // A new activity is built because the refused one is finishing.
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);
        assertTrue(Persistence.isServiceAgreementAccepted());
        String customerCode = CustomerCoreManager.getSharedInstance().getCustomer().code;
        // The terms were accepted with the news left unticked.
        assertFalse(server.getStore().customers.get(customerCode).marketing);

        List<String> expertEvents = new CopyOnWriteArrayList<>();
        IO.Options options = new IO.Options();
        // A fresh connection that never reconnects keeps this client apart from any cached
        // manager, and a dropped connection fails the waits instead of being hidden by a retry.
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[] { "websocket" };
        Socket expert = IO.socket("https://" + host + "/feopeio", options);
        // Only event names are recorded, in a thread-safe list, because socket callbacks run on
        // the client's own threads while the test polls.
        for (String event : new String[] { "logged", "acdsessiondenied", "acdsessionstarted" }) {
            expert.on(event, args -> expertEvents.add(event));
        }
        expert.connect();
        // The logon payload carries the expert's credentials and device fields, and the logged
        // event confirms that sign-in succeeded.
        expert.emit("logon", new JSONObject().put("username", "erin@acme.example").put("password", "erin-pass")
                .put("ostype", "android").put("mobile", true));
        Await.until("the expert signed in", 5000, () -> expertEvents.contains("logged"));

        // The customer is addressed by the code the server gave it on acceptance. The request
        // makes the app show the company agreement.
        expert.emit("acdstartsession", new JSONObject().put("username", customerCode));
        View agreement = awaitCompanyAgreement(activity);
        // Cancel refuses the assistance, and the expert must then receive acdsessiondenied.
        Ui.tap(Ui.findByText(agreement, TextView.class, activity.getString(R.string.general_cancel)));
        Await.until("the expert told of the refusal", 5000, () -> expertEvents.contains("acdsessiondenied"));

        expert.emit("acdstartsession", new JSONObject().put("username", customerCode));
        agreement = awaitCompanyAgreement(activity);
        // Ticks the multimedia consent row, found by its label text, before continuing.
        Ui.tickAgreementRow(agreement, "I agree that photos and video of this call are kept.");
        Ui.tap(Ui.findByText(agreement, TextView.class, activity.getString(R.string.general_continue)));
        Await.until("the assistance started", 5000, () -> expertEvents.contains("acdsessionstarted"));

        // The started intent carries the assistance configuration as a parcelable extra, which
        // must reflect the accepted agreement.
        Intent started = Await.started(activity, CustomerAssistanceActivity.class, 5000);
        AssistanceConfiguration configuration = started.getParcelableExtra(CustomerAssistanceActivity.EXTRA_CONFIGURATION);
        assertTrue(configuration.isCompanyPrivacyAccepted);
        expert.close();
    }

    private static View awaitCompanyAgreement(CustomerActivity activity) {
        // Waits for both the fragment and its view, because requireView throws before the view
        // exists. The idle then lets pending main-thread work run before the rows are searched.
        Await.until("the company agreement", 5000, () -> activity.getActiveFragment() instanceof CompanyAgreementFragment
                && activity.getActiveFragment().getView() != null);
        Await.idleFor(200);
        return activity.getActiveFragment().requireView();
    }
}
