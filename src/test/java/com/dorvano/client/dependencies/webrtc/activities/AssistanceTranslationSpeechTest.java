/*
 * Checks the expert side of a translated assistance when the customer writes in chat. It reuses
 * the setup and HUD lookup from AssistanceSpeechTest, sends a text message from the customer peer,
 * and expects the RecognizedDialog to appear, the server to receive a text-to-speech request in
 * French and the HUD to keep a non-trivial audio file.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertTrue;

import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.RemotePeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backendstub.BackendServer;

/**
 * X12: during an assistance with the room's translation on, the customer's chat message arrives translated:
 * the expert's app shows it in the recognized dialog and plays the translation got from the server's
 * text-to-speech route.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistanceTranslationSpeechTest {
    @Test
    public void translatedChatMessageIsShownAndSpoken() throws Exception {
        BackendServer server = Backend.start();
        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ExpertAssistanceActivity expert = AssistanceSpeechTest.startTranslatedAssistance(customer);
        AssistanceHUDFragment hud = AssistanceSpeechTest.hudOf(expert);

        // Here msg is sent as a JSON string made with toString, not as a nested object.
        customer.emit("sendchatmsgcompany", RemotePeer.json("msgid", "m1", "company_code", "ACME",
                "msg", RemotePeer.json("date", "2026-01-01T10:00:00.000Z", "type", "Text", "text", "Hello").toString()));

        Await.until("recognized dialog", 10000, () -> expert.getSupportFragmentManager().findFragmentByTag("RecognizedDialog") != null);
        // getLastFile stays null until the spoken translation has been received.
        Await.until("translation spoken", 10000, () -> hud.getLastFile() != null);
        // The server records each spoken text with its locale prefix, so the text must be sent as
        // fr_FR, the room's translation language.
        assertTrue(server.getStore().spokenTexts.contains("[fr_FR] Hello"));
        // The file must be longer than 44 to hold more than a bare header.
        assertTrue(hud.getLastFile().length() > 44);
    }
}
