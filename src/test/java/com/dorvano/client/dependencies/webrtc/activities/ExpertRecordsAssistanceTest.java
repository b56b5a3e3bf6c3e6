package com.dorvano.client.dependencies.webrtc.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.screen_record.service.ScreenRecorderService;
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

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * E4: during an assistance the expert turns screen recording on; the licence's plan allows it, the screen
 * capture consent is asked and, once given, the recorder service is started and the customer is told.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertRecordsAssistanceTest {
    @Test
    public void recordingAllowedByThePlanStartsWithTheScreenCaptureConsent() throws Exception {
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
        String assistanceId = customer.await("acdsessionstarted").getString("assistanceid");

        Intent started = CustomerReceivesAssistanceTest.awaitStarted(home.get(), ExpertAssistanceActivity.class);
        ActivityController<ExpertAssistanceActivity> assistance =
                Robolectric.buildActivity(ExpertAssistanceActivity.class, started).setup();
        customer.call("erin@acme.example", false);
        Await.until("call connected", 15000, customer::isConnected);
        ExpertAssistanceActivity expert = assistance.get();
        AssistanceHUDFragment hud = null;
        for (androidx.fragment.app.Fragment f : expert.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssistanceHUDFragment) hud = (AssistanceHUDFragment) f;
        }

        expert.onScreenRecordActiveValueChanged(hud, true, true);
        AtomicReference<Intent> consent = new AtomicReference<>();
        Await.until("screen capture consent asked", 10000, () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(expert).getNextStartedActivityForResult();
            if (next != null && "com.android.systemui".equals(next.intent.getComponent() == null ? null : next.intent.getComponent().getPackageName())) consent.set(next.intent);
            return consent.get() != null;
        });
        shadowOf(expert).receiveResult(consent.get(), android.app.Activity.RESULT_OK, new Intent());
        Await.until("customer told of the recording", 10000, () -> customer.commands.stream().anyMatch(
                c -> "recvideo".equals(c.optString("subtype")) && "true".equals(String.valueOf(c.opt("action")))));
        AtomicReference<Intent> start = new AtomicReference<>();
        Await.until("recorder service started", 5000, () -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && ScreenRecorderService.ACTION_START.equals(service.getAction())) start.set(service);
            return start.get() != null;
        });
    }
}
