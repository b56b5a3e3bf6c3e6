/*
 * Drives a whole expert session against the stub backend: the expert signs in, starts an
 * assistance that a scripted remote customer accepts, and the call connects. The expert then
 * pauses it and the test checks the outcome. Each step waits on the previous one through the
 * customer's awaited events or on Await polling. The sign-in, home and assistance activities are
 * built from the intents the preceding activity launched, so they form one chain.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.data.SessionCode;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backendstub.BackendServer;

/** E3: the expert pauses a running assistance; the customer is told and goes back to the company's queue. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h1200dp")
public class ExpertPausesAssistanceTest {
    @Test
    public void pausedCustomerGoesBackToTheQueue() throws Exception {
        // The backend has to be up before any activity is built or the customer is created, since
        // both talk to it from the start.
        BackendServer server = Backend.start();
        Cameras.install();
        // Granting these up front keeps the assistance screen from stopping to ask for
        // permissions, which would stall the connection step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The customer side is played by RemotePeer over the same server, so its events can be
        // awaited here.
        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        // Await.started returns the intent the sign-in screen launched, so the home screen starts
        // with exactly what sign-in handed on.
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn.get(), ExpertActivity.class, 10000)).setup();
        home.get().sendOperatorStartAssistance(new SessionCode(new JSONObject().put("code", "100001")));
        JSONObject request = customer.await("acdstartsession");
        // Echoing back the operatorName taken from the request is what accepts this particular
        // request; acdsessionstarted follows only after that.
        customer.emit("ackstartsession", RemotePeer.json("operatorName", request.getString("operatorName")));
        customer.await("acdsessionstarted");
        // The assistance activity exists only once the home screen has launched it, so it is built
        // after the session has started.
        ActivityController<ExpertAssistanceActivity> assistance = Robolectric.buildActivity(ExpertAssistanceActivity.class,
                Await.started(home.get(), ExpertAssistanceActivity.class, 10000)).setup();
        customer.call("erin@acme.example", false);
        Await.until("call connected", 15000, customer::isConnected);

        // The HUD's pause button reaches the activity as onPauseAssistance.
        assistance.get().onPauseAssistance(null);
        // The pause must reach the customer through the server before the screen closes.
        customer.await("acdsessionpaused");
        Await.until("assistance screen closed", 5000, () -> assistance.get().isFinishing());
        // Back in the queue: the expert's home lists it again, with a connect button.
        androidx.recyclerview.widget.RecyclerView list = home.get().findViewById(com.dorvano.client.R.id.list_view);
        // The newest entry is the last child, and only a queued customer's row has a connect
        // button; an empty list keeps the wait going.
        Await.until("customer queued on the expert's home", 8000, () -> list.getChildCount() > 0
                && list.getChildAt(list.getChildCount() - 1).findViewById(com.dorvano.client.R.id.connect_button) != null);
    }
}
