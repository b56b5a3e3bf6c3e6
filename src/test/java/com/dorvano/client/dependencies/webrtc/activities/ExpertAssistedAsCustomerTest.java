/*
 * Covers an expert receiving assistance as a customer from a colleague. The expert signs in
 * through ExpertSignInActivity and ExpertActivity; a colleague peer on the same backend starts a
 * session to the expert's customer code. The expert accepts the company agreement, the as-customer
 * assistance activity opens from the started intent, the colleague's call connects, a freeze
 * command is answered, and closing the session is acknowledged.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * E11: a colleague (played over the server) assists the signed-in expert as a customer: the expert accepts
 * the company agreement, ExpertAsCustomerAssistanceActivity opens, the call connects and a tool is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertAssistedAsCustomerTest {
    @Test
    public void colleagueAssistsTheExpertAsACustomer() throws Exception {
        // Cameras and permissions come first, since the assistance activity opens the camera when
        // set up.
        BackendServer server = Backend.start();
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The colleague's licence has been renewed.
        server.getStore().experts.get("max@acme.example").licenseValidUntil = LocalDate.of(2099, 12, 31);

        // Signing in starts ExpertActivity, which is built from the exact intent captured by
        // Await.started.
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn.get(), ExpertActivity.class, 10000)).setup();

        // Erin's customer code, typed by the colleague.
        RemotePeer colleague = RemotePeer.expert(server, "max@acme.example", "max-pass");
        // Starts a session to code 200001, the code by which the signed-in expert is reached as a
        // customer.
        colleague.emit("acdstartsession", RemotePeer.json("username", "200001"));
        // The session is reported as started only after the agreement is accepted.
        tapOnCompanyAgreement(home.get(), R.id.accept_button);
        colleague.await("acdsessionstarted");

        // The intent opens the as-customer assistance activity, not the customer one.
        Intent started = Await.started(home.get(), ExpertAsCustomerAssistanceActivity.class, 10000);
        // The controller is not kept, because the test only needs the activity running to answer
        // the call.
        Robolectric.buildActivity(ExpertAsCustomerAssistanceActivity.class, started).setup();
        // The colleague calls the same code and waits for the connection.
        colleague.call("200001", true);
        Await.until("call connected", 15000, colleague::isConnected);

        // A freeze must be answered with freezed carrying true.
        colleague.sendCommand("freeze", true, true);
        colleague.awaitCommand("freezed");
        assertEquals(true, colleague.lastCommand("freezed").opt("value"));

        // Closing the session must be acknowledged with acdclosesessionok.
        colleague.emit("acdclosesession", RemotePeer.json("iceDisconnected", false));
        colleague.await("acdclosesessionok");
    }

    /**
     * Same polling as in the customer test, against ExpertActivity: clicks the given button of the
     * first resumed CompanyAgreementFragment once it is shown.
     */
    private static void tapOnCompanyAgreement(ExpertActivity activity, int buttonId) {
        AtomicReference<View> button = new AtomicReference<>();
        Await.until("company agreement shown", 10000, () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof CompanyAgreementFragment && fragment.isResumed()) button.set(fragment.requireView().findViewById(buttonId));
            }
            return button.get() != null;
        });
        button.get().performClick();
    }
}
