/*
 * Checks screen recording with two tests. The first runs a whole assistance against the backend
 * server: a remote customer peer answers the session handshake and the call, and the AudioRecord
 * shadow feeds microphone audio. ProjectionGrant supplies the screen capture consent, and
 * ScreenRecorderService is driven by hand from the intents the app starts before the uploaded
 * media are checked. awaitService and recordingPath read the started services and the broadcasts
 * that Robolectric records for the application. The second test uses PlayedAudioToFileController
 * on its own, with a direct executor so each call's work is done when it returns.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.PlayedAudioToFileController;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.screen_record.service.ScreenRecorderService;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.data.SessionCode;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;

import com.google.common.util.concurrent.MoreExecutors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.audio.JavaAudioDeviceModule.AudioSamples;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * E4: during an assistance the expert turns screen recording on; the licence's plan allows it, the screen
 * capture consent is asked and, once given, the recorder service records and the customer is told. When the
 * expert turns it off, the video and both audio tracks of the call reach the server. A recording started
 * again before the last one's file was fetched writes its own audio.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertRecordsAssistanceTest {
    @Test
    public void recordingAllowedByThePlanIsUploadedWhenStopped() throws Exception {
        BackendServer server = Backend.start();
        Cameras.install();
        // Reports external storage as mounted in the Robolectric environment, for code that checks
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The expert's phone (voice-call input) hears a tone; the customer's microphone hears silence.
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The expert's input is recognised by its source, VOICE_COMMUNICATION; every other
                // recorder gets zeros.
                boolean expert = record.getAudioSource() == android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                // Read as 16-bit little-endian samples, the even indices (low bytes) stay 0 and
                // the odd ones alternate. Indices 0-31 give 40 << 8 = 10240 for 16 samples and
                // 32-63 give -10240, so the tone repeats every 32 samples.
                for (int i = offset; i < offset + size; i++) data[i] = (byte) (expert && i % 2 == 1 ? (i % 64 < 32 ? 40 : -40) : 0);
                // Always fills the whole request, so reads never come back short.
                return size;
            }
        });
        // Granted up front, so no permission prompt interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The customer side, signed in to the server, which answers the commands the expert's app
        // sends.
        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        // The home screen is built from the intent that Await.started returns for ExpertActivity,
        // so it is launched as the sign-in screen launched it.
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn.get(), ExpertActivity.class, 10000)).setup();

        // The customer code typed on the keypad; the customer accepts.
        home.get().sendOperatorStartAssistance(new SessionCode(new JSONObject().put("code", "100001")));
        // Handshake: wait for the start request, acknowledge it with the operator name it carries,
        // then wait for the server's session start. Its assistance id is used later to find the
        // uploaded media.
        JSONObject request = customer.await("acdstartsession");
        customer.emit("ackstartsession", RemotePeer.json("operatorName", request.getString("operatorName")));
        String assistanceId = customer.await("acdsessionstarted").getString("assistanceid");

        Intent started = Await.started(home.get(), ExpertAssistanceActivity.class, 10000);
        ActivityController<ExpertAssistanceActivity> assistance =
                Robolectric.buildActivity(ExpertAssistanceActivity.class, started).setup();
        customer.call("erin@acme.example", false, true);
        // The recording toggle below needs a connected call.
        Await.until("call connected", 15000, customer::isConnected);
        ExpertAssistanceActivity expert = assistance.get();
        AssistanceHUDFragment hud = AssistanceSpeechTest.hudOf(expert);

        // Turns recording on through the handler the HUD's record switch uses.
        expert.onScreenRecordActiveValueChanged(hud, true, true);
        AtomicReference<Intent> consent = new AtomicReference<>();
        // getNextStartedActivityForResult removes each entry it returns, so activities started
        // before the consent screen are passed over; the one aimed at the systemui package is the
        // consent request.
        Await.until("screen capture consent asked", 10000, () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(expert).getNextStartedActivityForResult();
            if (next != null && "com.android.systemui".equals(next.intent.getComponent() == null ? null : next.intent.getComponent().getPackageName())) consent.set(next.intent);
            return consent.get() != null;
        });
        // The system's consent: the result carries the projection grant.
        Bundle grant = new Bundle();
        // The framework's key for the projection binder in the consent result; this binder answers
        // queryLocalInterface with the proxy built below.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new ProjectionGrant());
        // Delivers the consent as RESULT_OK with the grant, the way the system dialog would.
        shadowOf(expert).receiveResult(consent.get(), android.app.Activity.RESULT_OK, new Intent().putExtras(grant));
        // The customer is told through a recvideo command; String.valueOf accepts an action sent
        // either as a boolean or as the string true.
        Await.until("customer told of the recording", 10000, () -> customer.commands.stream().anyMatch(
                c -> "recvideo".equals(c.optString("subtype")) && "true".equals(String.valueOf(c.opt("action")))));
        // Robolectric does not run the service on its own, so the start intent the app sent is
        // taken and delivered with startId 1.
        ServiceController<ScreenRecorderService> recorder = Robolectric.buildService(ScreenRecorderService.class,
                awaitService(ScreenRecorderService.ACTION_START)).create().startCommand(0, 1);
        // Waits for a status broadcast that reports a running recording and its output path.
        Await.until("recording", 5000, () -> recordingPath() != null);
        // The device's encoder writes the screen into the file; the call's audio is recorded meanwhile.
        byte[] video = "screen video".getBytes(StandardCharsets.UTF_8);
        // These bytes must come back unchanged as the uploaded video.
        Files.write(Paths.get(recordingPath()), video);
        // Lets call audio build up in both tracks before recording stops.
        Await.idleFor(500);

        // Turns recording off through the same handler.
        expert.onScreenRecordActiveValueChanged(hud, false, true);
        // The stop intent the app sent is delivered to the same service instance, with startId 2.
        recorder.withIntent(awaitService(ScreenRecorderService.ACTION_STOP)).startCommand(0, 2);
        String uploaded = expert.getString(R.string.screenrecording_upload_success);
        // The success toast marks the end of the upload.
        Await.until("recording uploaded", 15000, () -> ShadowToast.showedToast(uploaded));
        Map<String, byte[]> media = server.getStore().assistanceMedia.get(assistanceId);
        // The video's key starts with vi-; its two audio tracks are stored under the same key plus
        // -audio and -inputaudio.
        String videoId = media.keySet().stream().filter(k -> k.startsWith("vi-")).findFirst().orElse(null);
        assertArrayEquals(video, media.get(videoId));
        // Both audio tracks must be non-empty.
        assertTrue(media.get(videoId + "-audio").length > 0 && media.get(videoId + "-inputaudio").length > 0);
        // The expert's microphone and the played call audio are two tracks.
        assertFalse(java.util.Arrays.equals(media.get(videoId + "-audio"), media.get(videoId + "-inputaudio")));
    }

    @Test
    public void recordingStartedAgainBeforeItsFileIsFetchedWritesItsOwnAudio() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A direct executor runs the controller's tasks on the calling thread, so each call has
        // finished when it returns.
        PlayedAudioToFileController played = new PlayedAudioToFileController(MoreExecutors.newDirectExecutorService());
        played.start();
        // One 16-bit mono sample at 48000 Hz, made of the bytes {1, 1}.
        played.onWebRtcAudioPlaySamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, new byte[] {1, 1}));
        played.stop();
        // A second recording is started on the same controller before the first file has been
        // read.
        played.start();
        played.onWebRtcAudioPlaySamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, 48000, new byte[] {2, 2}));
        played.stop();
        // The file holds only the second run's bytes, not {1, 1, 2, 2}.
        assertArrayEquals(new byte[] {2, 2}, Files.readAllBytes(played.getRawAudioRecordingFile().toPath()));
    }

    /**
     * Pops started services until one with the given action appears; services with other actions
     * are removed from the queue along the way.
     */
    private static Intent awaitService(String action) {
        AtomicReference<Intent> found = new AtomicReference<>();
        Await.until("recorder service " + action, 5000, () -> {
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && action.equals(service.getAction())) found.set(service);
            return found.get() != null;
        });
        return found.get();
    }

    /** The output path of the last recorder status that tells of a running recording, or null. */
    private static String recordingPath() {
        // Scans every recorded broadcast, and a later matching status overwrites the path.
        // Statuses with recording false are skipped, so a stop does not clear the path found.
        String path = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ScreenRecorderService.ACTION_QUERY_STATUS_RESULT.equals(intent.getAction())
                    && intent.getBooleanExtra(ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING, false)) {
                path = intent.getStringExtra(ScreenRecorderService.EXTRA_QUERY_RESULT_OUTPUT_PATH);
            }
        }
        return path;
    }

    /** The system's screen capture grant: a projection that allows everything asked of it. */
    private static final class ProjectionGrant extends Binder {
        /**
         * The hidden IMediaProjection interface is loaded by name and implemented with a dynamic
         * proxy; each call builds a new proxy.
         */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            try {
                Class<?> type = Class.forName("android.media.projection.IMediaProjection");
                return (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // this refers to the ProjectionGrant because the handler is a lambda, so
                        // asBinder leads back to this binder.
                        case "asBinder": return this;
                        // Object methods get identity semantics, so the proxy behaves as expected
                        // in collections and logs.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "ProjectionGrant";
                        default: break;
                    }
                    Class<?> result = method.getReturnType();
                    // Every other method answers yes: boolean calls return true, int calls return
                    // 0, and the rest, void included, return null.
                    return result == boolean.class ? Boolean.TRUE : result == int.class ? Integer.valueOf(0) : null;
                });
            } catch (ClassNotFoundException e) {
                // queryLocalInterface cannot throw a checked exception, so a missing interface
                // becomes an IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
