/*
 * Runs one expert assistance end to end against the stub backend and a scripted customer. After
 * sign-in, start and connection, each tool is used in turn. For each, the test waits for the
 * command the customer receives and, where needed, sends back the customer's reply so the expert's
 * active feature returns to none. A meeting attempt is made before and after bandwidth has been
 * measured. The run closes through the HUD's Stop button, which is located by its drawable
 * resource because the HUD builds its buttons without fixed ids.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.assistance.Feature;
import com.dorvano.assistance.MeetingHandler;
import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertFullScreenImageGalleryActivity;
import com.dorvano.client.layout.activities.ExpertImageGalleryActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.data.SessionCode;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;
import com.dorvano.testing.Ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backendstub.BackendServer;

/**
 * E3: the signed-in expert starts an assistance to a customer (played over the server), the call connects
 * through the signalling and the expert's tools reach the customer; a meeting rebuilds the call; the HUD's Stop
 * closes the assistance. The screen is xhdpi, as a phone's, so points and pixels differ.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ExpertRunsAssistanceTest {
    @Test
    public void expertStartsRunsAndStopsAnAssistance() throws Exception {
        BackendServer server = Backend.start();
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RemotePeer customer = RemotePeer.customer(server, "alice@example.com", "alice-pass");
        ActivityController<ExpertSignInActivity> signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        signIn.get().onLoginOperator("erin@acme.example", "erin-pass");
        ActivityController<ExpertActivity> home = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn.get(), ExpertActivity.class, 10000)).setup();

        // The customer code typed on the keypad; the customer accepts.
        home.get().sendOperatorStartAssistance(new SessionCode(new JSONObject().put("code", "100001")));
        JSONObject request = customer.await("acdstartsession");
        customer.emit("ackstartsession", RemotePeer.json("operatorName", request.getString("operatorName")));
        // The assistance id is needed later to upload the customer's picture against this session.
        String assistanceId = customer.await("acdsessionstarted").getString("assistanceid");

        Intent started = Await.started(home.get(), ExpertAssistanceActivity.class, 10000);
        ActivityController<ExpertAssistanceActivity> assistance =
                Robolectric.buildActivity(ExpertAssistanceActivity.class, started).setup();
        customer.call("erin@acme.example", false);
        Await.until("call connected", 15000, customer::isConnected);
        ExpertAssistanceActivity expert = assistance.get();
        AssistanceHUDFragment hud = AssistanceSpeechTest.hudOf(expert);

        // A meeting is refused while the call has no bandwidth measured yet.
        tapMeetingButton(hud);
        // The pause gives any meeting request time to be sent, so the absence check that follows
        // means something.
        Await.idleFor(500);
        assertFalse(customer.has("acdmeetstarted"));

        // AR: the customer's device has none, so the request is answered "unavailable" (code 3).
        expert.onToggleFeature(hud, Feature.AUGMENTED_REALITY, true);
        customer.awaitCommand("armode");
        customer.sendCommand("armoderesult", RemotePeer.json("success", false, "code", 3, "message", "unavailable"), false);
        // The expert only drops AR after the customer's failure reply; polling getActiveFeature
        // shows that the reply was handled.
        Await.until("AR turned off", 5000, () -> expert.getActiveFeature() == Feature.NONE);
        // Freeze, torch, camera switch, screen sharing.
        expert.onToggleFeature(hud, Feature.FREEZE, true);
        customer.awaitCommand("freeze");
        // The customer's freezed true reply confirms the freeze, and the drawing below depends on
        // the board being frozen.
        customer.sendCommand("freezed", true, false);
        Await.idleFor(500);
        // Drawing: while frozen, a tap at the bottom-right corner of the expert's board with the HUD's pencil marks
        // the point; the mark reaches the customer at that corner of its picture (in percent).
        View board = expert.getBoardView();
        // Touches before layout would land on a zero-size view, so the test waits for a width.
        Await.until("board laid out", 5000, () -> board.getWidth() > 0);
        long now = android.os.SystemClock.uptimeMillis();
        // The last pixel sits at width minus 1. Its percentage is just under 100, which the
        // assertions allow for with a tolerance of 2.
        float right = board.getWidth() - 1;
        float bottom = board.getHeight() - 1;
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, right, bottom, 0));
        // A down followed 50 ms later by an up at the same point is a tap, which marks a point
        // rather than drawing a stroke.
        board.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, right, bottom, 0));
        customer.awaitCommand("drawmark");
        // The mark arrives as a JSON string inside the command's action field, so it is parsed a
        // second time.
        JSONObject mark = new JSONObject(customer.lastCommand("drawmark").getString("action"));
        assertEquals(mark.toString(), 100, mark.getDouble("x"), 2);
        assertEquals(mark.toString(), 100, mark.getDouble("y"), 2);
        expert.onToggleFeature(hud, Feature.FREEZE, false);
        customer.sendCommand("freezed", false, false);
        // Freeze ends only after the customer reports freezed false, mirroring the way it was
        // turned on.
        Await.until("freeze turned off", 5000, () -> expert.getActiveFeature() == Feature.NONE);
        expert.onToggleTorch(hud, true);
        customer.awaitCommand("led");
        expert.onSwitchCamera(hud);
        customer.awaitCommand("camera");
        // Picture: asked of the customer, uploaded by it, then shown in the gallery.
        expert.onTakePicture(hud);
        customer.awaitCommand("picture");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A blank 64x48 RGB image is encoded as JPEG with javax.imageio on the JVM. The same bytes
        // are reused for photo sharing below.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The customer's app answers with the upload's result as it is.
        customer.sendCommand("picture", customer.uploadPhoto(assistanceId, jpeg.toByteArray()), false);
        // The gallery list is read through a static getter, so the image count is shared
        // process-wide and is expected to be exactly 1 here.
        Await.until("picture in the gallery", 5000, () -> ExpertImageGalleryActivity.getImages().size() == 1);
        expert.onPresentGallery(hud);
        ActivityController<ExpertImageGalleryActivity> gallery = Robolectric.buildActivity(ExpertImageGalleryActivity.class,
                Await.started(expert, ExpertImageGalleryActivity.class, 10000)).setup();
        // Clicking index 0 opens the one picture, which must launch the full-screen viewer.
        gallery.get().onImageClick(0);
        Robolectric.buildActivity(ExpertFullScreenImageGalleryActivity.class,
                Await.started(gallery.get(), ExpertFullScreenImageGalleryActivity.class, 10000)).setup();
        // The long idle lets the full-screen viewer load the image before the gallery is closed.
        Await.idleFor(2000);
        gallery.close();

        // Photo sharing: a photo picked from the gallery is uploaded and shown to the customer.
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the JPEG for this uri, so the app can read the picked photo
        // without a real media store.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo,
                new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        expert.onToggleFeature(hud, Feature.PHOTO_SHARING, true);
        // Turning photo sharing on opens a picker for a result; its intent is answered with the
        // registered uri.
        Intent pick = shadowOf(expert).getNextStartedActivityForResult().intent;
        shadowOf(expert).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        customer.awaitCommand("sharephoto");
        expert.onToggleFeature(hud, Feature.PHOTO_SHARING, false);

        // The customer's side shares its screen.
        customer.sendCommand("pcscreen", true, false);
        // Screen sharing is started only by the customer's pcscreen command, and the expert's
        // active feature follows it.
        Await.until("screen shared", 5000, () -> expert.getActiveFeature() == Feature.SCREEN_SHARING);
        customer.sendCommand("pcscreen", false, false);
        Await.until("screen no longer shared", 5000, () -> expert.getActiveFeature() == Feature.NONE);
        // Meeting: with the bandwidth measured it starts, and the customer's call is up again; a second toggle stops it.
        Await.until("bandwidth measured", 10000, () -> expert.getBandwidthIndicator().getStatsAvg() >= 250);
        tapMeetingButton(hud);
        customer.await("acdmeetstarted");
        // Starting a meeting rebuilds the call, so the wait requires both the customer reconnected
        // and the handler's status.
        Await.until("meeting started and call up again", 15000, () -> customer.isConnected()
                && expert.getMeetingHandler().getMeetingStatus() == MeetingHandler.MeetingStatus.MEETING_STARTED);
        tapMeetingButton(hud);
        customer.await("acdmeetstopped");
        Await.until("meeting stopped and call up again", 15000, () -> customer.isConnected()
                && expert.getMeetingHandler().getMeetingStatus() == MeetingHandler.MeetingStatus.MEETING_STOPPED);

        // Once the customer's features arrive, the HUD's Stop (the first of its top floating buttons) closes the assistance.
        customer.sendCommand("features", RemotePeer.json("pausesupported", true).toString(), false);
        ViewGroup topButtons = hud.requireView().findViewById(R.id.floating_top_items_container);
        // The wait needs a child that is actually shown; merely having children is not enough.
        Await.until("Stop shown", 5000, () -> topButtons.getChildCount() > 0 && topButtons.getChildAt(0).isShown());
        View stop = topButtons.getChildAt(0);
        // Checking the drawable proves that the first top button is Stop before it is tapped.
        assertEquals(R.drawable.assistance_floating_button_stop,
                shadowOf(((android.widget.ImageButton) stop).getDrawable()).getCreatedFromResId());
        Ui.tap(stop);
        customer.await("acdsessionclosed");
    }

    /** Taps the HUD's meeting button (found by its image) as a user would: shown and enabled. */
    private static void tapMeetingButton(AssistanceHUDFragment hud) {
        // Fails with an explicit message when no button in the HUD's tree carries the meeting
        // image.
        View button = findByImage(hud.requireView(), R.drawable.assistance_toolbar_button_meeting);
        assertNotNull("meeting button", button);
        Ui.tap(button);
    }

    /**
     * Depth-first preorder search: the view itself is checked before its children, children are
     * visited in index order, and the first ImageButton whose drawable came from the given
     * resource is returned. Views that are not groups end the recursion, and null means no match
     * anywhere in the subtree.
     */
    private static View findByImage(View view, int drawable) {
        if (view instanceof android.widget.ImageButton && ((android.widget.ImageButton) view).getDrawable() != null
                && shadowOf(((android.widget.ImageButton) view).getDrawable()).getCreatedFromResId() == drawable) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByImage(((ViewGroup) view).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
