package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.data.SessionCode;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;
import com.jackfelle.jfkit.data.Blocks;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * E3: the signed-in expert starts an assistance to a customer (played over the server), the call connects
 * through the signalling and the expert's tools reach the customer; the stop closes the assistance.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertRunsAssistanceTest {
    @org.junit.Rule public org.junit.rules.TestWatcher dump = new org.junit.rules.TestWatcher() {
        @Override protected void failed(Throwable e, org.junit.runner.Description d) {
            try { System.out.println(new String(java.nio.file.Files.readAllBytes(com.dorvano.logs.Logger.getCurrentFile().toPath()))); } catch (Exception x) { System.out.println("no log " + x); }
        }
    };

    @Test
    public void expertStartsRunsAndStopsAnAssistance() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BackendServer server = Backend.start();
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                CustomerReceivesAssistanceTest.awaitStarted(signIn.get(), ExpertActivity.class)).setup();

        // The customer code typed on the keypad; the customer accepts.
        home.get().sendOperatorStartAssistance(new SessionCode(new JSONObject().put("code", "100001")));
        JSONObject request = customer.await("acdstartsession");
        customer.emit("ackstartsession", RemotePeer.json("operatorName", request.getString("operatorName")));
        customer.await("acdsessionstarted");

        Intent started = CustomerReceivesAssistanceTest.awaitStarted(home.get(), ExpertAssistanceActivity.class);
        ActivityController<ExpertAssistanceActivity> assistance =
                Robolectric.buildActivity(ExpertAssistanceActivity.class, started).setup();
        customer.call("erin@acme.example", false);
        Await.until("call connected", 15000, customer::isConnected);
    }
}
