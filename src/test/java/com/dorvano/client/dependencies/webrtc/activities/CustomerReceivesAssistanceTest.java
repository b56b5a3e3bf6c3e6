/*
 * Runs a whole customer-side assistance against a remote expert on the same backend. A customer is
 * signed in through CustomerCoreManager and the home activity is started; a first session start is
 * refused at the company agreement and the expert must get a denial, then a second is accepted.
 * The assistance activity is built from the intent home started, the expert calls, and each tool
 * command is sent and its effect or answer checked. Finally the expert closes the session, the
 * assistance's result is passed back to home, and the feedback screen must appear.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvano.assistance.drawings.ShapeManager;
import com.dorvano.assistance.drawings.shapes.flat.FlatRectShape;
import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceFeedbackFragment;
import com.dorvano.video.InputManager;

import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;
import com.jackfelle.jfkit.data.Blocks;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * C3: an expert (played over the server) starts an assistance to the signed-in customer; the customer
 * accepts, CustomerAssistanceActivity opens and the call connects through the signalling; the expert's
 * commands are executed and answered, and the expert's stop closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerReceivesAssistanceTest {
    @Test
    public void expertStartsAssistanceCustomerAcceptsAndCallConnects() {
        // Cameras and permissions are installed before any activity runs, since the assistance
        // opens the camera as soon as it is set up.
        BackendServer server = Backend.start();
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RemotePeer expert = RemotePeer.expert(server, "erin@acme.example", "erin-pass");
        // The customer has no code here; the code used below comes from the customer returned by
        // sign-in.
        Customer alice = new Customer();
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        AtomicReference<Customer> signedIn = new AtomicReference<>();
        // The sign-in completion stores the returned customer; errors are ignored, so a failed
        // sign-in shows only as the timeout on the next line.
        CustomerCoreManager.getSharedInstance().signIn(alice, false, new Blocks.Completion<>(signedIn::set, error -> { }));
        Await.until("customer signed in", 10000, () -> signedIn.get() != null);

        ActivityController<CustomerActivity> home = Robolectric.buildActivity(CustomerActivity.class).setup();

        // Refused: the company's privacy agreement is declined and the expert is told.
        expert.emit("acdstartsession", RemotePeer.json("username", signedIn.get().code));
        tapOnCompanyAgreement(home.get(), R.id.refuse_button);
        expert.await("acdsessiondenied");

        // The same request again, accepted this time.
        expert.emit("acdstartsession", RemotePeer.json("username", signedIn.get().code));
        tapOnCompanyAgreement(home.get(), R.id.accept_button);
        expert.await("acdsessionstarted");

        // The assistance activity must be built from the exact intent home started, so that the
        // later result can be handed back against it.
        Intent started = Await.started(home.get(), CustomerAssistanceActivity.class, 10000);

        ActivityController<CustomerAssistanceActivity> assistance =
                Robolectric.buildActivity(CustomerAssistanceActivity.class, started).setup();
        // The expert calls the signed-in customer's code.
        expert.call(signedIn.get().code, true);
        Await.until("call connected", 15000, expert::isConnected);

        // The expert's tools, as its app sends them (under "action"): each is executed and answered.
        expert.sendCommand("drawshape", RemotePeer.json("type", "rect", "id", "s-1", "color", "#FF0000",
                "points", new JSONArray().put(RemotePeer.json("x", 0.2, "y", 0.2)).put(RemotePeer.json("x", 0.6, "y", 0.5))), true);
        // The session started with the back camera: the board is shown with the shape at once, without a freeze.
        BoardView board = assistance.get().getBoardView();
        // Waits for the rectangle sent by drawshape to appear on a shown board without a freeze
        // first.
        Await.until("the expert's shape on the shown board", 5000, () -> board.isShown() && holdsRect(board));
        // Freezing must be answered with freezed carrying true; the unfreeze sent next is not
        // awaited.
        expert.sendCommand("freeze", true, true);
        expert.awaitCommand("freezed");
        assertEquals(true, expert.lastCommand("freezed").opt("value"));
        expert.sendCommand("freeze", false, true);
        expert.sendCommand("led", true, true);
        expert.awaitCommand("led");
        expert.sendCommand("zoom", 0.5, true);
        expert.sendCommand("camera", true, true);
        // InputManager reports camera index 1 once the camera command has switched the camera.
        Await.until("front camera", 5000, () -> InputManager.getActiveOrPendingCamera() == 1);
        expert.sendCommand("toast", RemotePeer.json("text", "Turn the valve", "time", 3), true);
        // The answer to picture is false: the customer refused the company's media privacy option.
        expert.sendCommand("picture", 1024, true);
        expert.awaitCommand("picture");
        // No picture: the customer refused the company's media privacy option.
        assertEquals(false, expert.lastCommand("picture").opt("value"));

        // The expert's stop closes the screen, and the customer is asked for feedback.
        expert.emit("acdclosesession", RemotePeer.json("iceDisconnected", false));
        expert.await("acdclosesessionok");
        // The expert's close must finish the assistance activity.
        Await.until("assistance screen finished", 10000, () -> assistance.get().isFinishing());
        // Robolectric does not deliver results between activities on its own, so the assistance's
        // result code and intent are passed to home by hand.
        shadowOf(home.get()).receiveResult(started, shadowOf(assistance.get()).getResultCode(),
                shadowOf(assistance.get()).getResultIntent());
        Await.until("feedback asked", 5000, () -> home.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CustomerAssistanceFeedbackFragment && f.isResumed()));
    }

    /**
     * Reads the board's private shapeManager field by reflection and reports whether any shape is
     * a FlatRectShape.
     */
    private static boolean holdsRect(BoardView board) {
        AtomicBoolean found = new AtomicBoolean();
        ShapeManager shapes = ReflectionHelpers.getField(board, "shapeManager");
        // compareAndSet(false, x) only ever changes false to true: shapes rect then line leave
        // true, because the second call finds true and changes nothing.
        shapes.forEachShape((shape, temporary) -> found.compareAndSet(false, shape instanceof FlatRectShape));
        return found.get();
    }

    /**
     * Polls until a resumed CompanyAgreementFragment has a view with the given id, then clicks it;
     * the resumed check keeps a stale fragment from being used.
     */
    private static void tapOnCompanyAgreement(CustomerActivity activity, int buttonId) {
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
