/*
 * Tests speech recording during a translated assistance started from the expert app. Robolectric's
 * AudioRecord is fed a generated tone; toggling the HUD's speech record once must tell the
 * customer peer, and toggling it again must produce a transcript in the RecognizedDialog fragment.
 * Sending from that dialog must deliver the transcript to the customer as a company chat message.
 * startTranslatedAssistance and hudOf are shared with the translation test in this package, which
 * relies on the same setup.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.R;
import com.dorvano.data.CountryLanguage;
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
import org.robolectric.shadows.ShadowAudioRecord;

import backendstub.BackendServer;

/**
 * X12: during an assistance the expert speaks: the peer is told, the microphone's audio goes to the server's
 * speech-to-text route, its transcript is shown in the recognized dialog and sent from there as chat to the customer.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistanceSpeechTest {
    /**
     * The audio source has to be installed before any recording starts, so it is set first.
     */
    @Test
    public void recognizedSpeechIsShownAndSentAsChat() throws Exception {
        // The device's microphone hears a 440 Hz tone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across calls so that the tone continues smoothly from one read into the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples; i + 1 < offset + size stops before a lone
                // last byte, which is left unchanged while size is still returned.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // Amplitude 8000: a sample of 8000 (0x1F40) is written as 0x40 then 0x1F, and
                    // -8000 (0xE0C0) as 0xC0 then 0xE0.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / record.getSampleRate()));
                    data[i] = (byte) value;
                    data[i + 1] = (byte) (value >> 8);
                }
                // Reports the full request as read, so every read is filled right away and never
                // waits.
                return size;
            }
        });
        BackendServer server = Backend.start();
        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ExpertAssistanceActivity expert = startTranslatedAssistance(customer);
        AssistanceHUDFragment hud = hudOf(expert);

        // The first toggle starts the recording; the customer must receive the speaking command.
        expert.toggleSpeechRecord(hud);
        customer.awaitCommand("speaking");
        // Lets 1500 of audio be captured before the second toggle stops the recording.
        Await.idleFor(1500);
        expert.toggleSpeechRecord(hud);
        Await.until("recognized dialog", 10000, () -> expert.getSupportFragmentManager().findFragmentByTag("RecognizedDialog") != null);
        View dialog = expert.getSupportFragmentManager().findFragmentByTag("RecognizedDialog").requireView();
        String transcript = ((TextView) dialog.findViewById(R.id.edText)).getText().toString();
        // The transcript must have a form such as [speech, 1.5 s]; the transcript is passed as the
        // assertion message, so a failure shows it.
        assertTrue(transcript, transcript.matches("\\[speech, \\d+\\.\\d s\\]"));

        // tvSend sends the dialog's text, and the customer's next company chat message must
        // contain it.
        dialog.findViewById(R.id.tvSend).performClick();
        assertTrue(customer.await("recvchatmsgcompany").toString().contains(transcript));
    }

    /** Erin signs in, turns the translation of Alice's room on and starts an assistance that Alice takes. */
    static ExpertAssistanceActivity startTranslatedAssistance(RemotePeer customer) throws Exception {
        // Cameras and the permissions must be in place before the assistance activity is set up,
        // since it opens the camera and microphone at once.
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The expert area, as CustomerActivity opens it.
        com.dorvano.persistence.Persistence.setExpertModeActive(true);
        // Expert mode is switched on first, and the home activity is built from the very intent
        // the sign-in activity starts.
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn.get(), ExpertActivity.class, 10000)).setup();

        // The room's translation (French company, American customer) turns speech on.
        java.util.concurrent.atomic.AtomicBoolean saved = new java.util.concurrent.atomic.AtomicBoolean();
        // Saves French and US English translation settings for the customer code 100001 and waits
        // for the completion, so the assistance starts with translation on.
        com.dorvano.core.managers.ExpertCoreManager.getSharedInstance().getNetworkInterface().saveChatRoomTranslationSettings("100001",
                new CountryLanguage(java.util.Locale.FRANCE), new CountryLanguage(java.util.Locale.US),
                new com.jackfelle.jfkit.data.Blocks.Completion<>(settings -> saved.set(true), error -> { }));
        Await.until("translation saved", 5000, saved::get);

        // The customer code typed on the keypad; the customer accepts.
        home.get().sendOperatorStartAssistance(new SessionCode(new JSONObject().put("code", "100001")));
        // The customer peer must answer the start request with the operator name it received
        // before the session is reported as started.
        JSONObject request = customer.await("acdstartsession");
        customer.emit("ackstartsession", RemotePeer.json("operatorName", request.getString("operatorName")));
        customer.await("acdsessionstarted");

        // The assistance activity is built from the intent the expert home started, so it gets the
        // session's extras.
        Intent started = Await.started(home.get(), ExpertAssistanceActivity.class, 10000);
        ActivityController<ExpertAssistanceActivity> assistance =
                Robolectric.buildActivity(ExpertAssistanceActivity.class, started).setup();
        // The peer calls the expert and the method returns only once the call is connected.
        customer.call("erin@acme.example", false);
        Await.until("call connected", 15000, customer::isConnected);
        return assistance.get();
    }

    /**
     * Returns the first AssistanceHUDFragment among the activity's fragments, or null when none is
     * attached.
     */
    static AssistanceHUDFragment hudOf(ExpertAssistanceActivity expert) {
        for (androidx.fragment.app.Fragment f : expert.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssistanceHUDFragment) return (AssistanceHUDFragment) f;
        }
        return null;
    }
}
