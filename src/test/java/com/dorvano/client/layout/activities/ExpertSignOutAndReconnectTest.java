/*
 * Follows one expert session through losing and regaining its server session in four ways.
 * Backgrounding signs the expert out and resuming signs them in again. Stopping the stub server
 * raises the network-issues flag, and restarting it on the same port clears it. A queued guest
 * then proves the restored session receives pushes. The expert signs out from the drawer, and the
 * sign-in activity must finish too once it gets ExpertActivity's result. After signing in again, a
 * second socket that logs on with force_logon must end the session. ExpertCoreManager's shared
 * instance is the state observed throughout.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dorvano.client.R;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.network.managers.ExpertNetworkManager;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.CustomerPlayer;
import com.dorvano.testing.ExpertSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backendstub.BackendServer;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * E12: the expert's app goes to the background (signed out) and back (signed in again); the server
 * goes away and comes back (signed in again on reconnect); sign-out from the drawer; kicked by a
 * sign-in elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertSignOutAndReconnectTest {
    @Test
    public void backgroundReconnectDrawerSignOutAndKicked() throws Exception {
        BackendServer server = Backend.start();
        ActivityController<ExpertActivity> controller = ExpertSession.signIn("erin@acme.example", "erin-pass");
        ExpertCoreManager core = ExpertCoreManager.getSharedInstance();

        // pause then stop mimics the app going to the background. Both a null operator and a
        // closed socket are required.
        controller.pause().stop();
        Await.until("signed out in background", 8000, () -> core.getOperator() == null && !((ExpertNetworkManager) core.getNetworkInterface()).isSocketOpen());
        controller.start().resume();
        Await.until("signed in again in foreground", 8000, () -> core.getOperator() != null);

        // The port is saved so the server comes back where the client already points.
        int port = server.getPort();
        server.stop();
        // The timeout is longer here, because the client must first notice the connection is gone.
        Await.until("connection issues shown", 15000, () -> controller.get().isHavingNetworkIssues());
        server.start(port);
        // The reconnection is polled from delayed main-looper tasks: let the looper's clock run too.
        Await.until("signed in again after reconnect", 30000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return !controller.get().isHavingNetworkIssues();
        });
        CustomerPlayer guest = CustomerPlayer.guest(server);
        guest.emit("acdenterqueue", CustomerPlayer.json("company_code", "ACME"));
        // Exactly one queued customer shows that queue updates reach the expert over the restored
        // connection.
        Await.until("queue pushed to the signed-in expert", 8000, () -> core.getQueuedCustomers().size() == 1);

        // The drawer item is found by its localized label, and tapText reports whether it was
        // tapped.
        assertTrue(ExpertSession.tapText(controller.get().getWindow().getDecorView(),
                controller.get().getString(R.string.menu_button_operator_logout)));
        assertTrue(controller.get().isFinishing());
        ExpertSignInActivity signIn = ExpertSession.signInController.get();
        // The result that ExpertActivity would return is fed to the sign-in activity by hand. The
        // sign-out completes only after that result arrives.
        Shadows.shadowOf(signIn).receiveResult(new Intent(signIn, ExpertActivity.class), Activity.RESULT_OK, null);
        Await.until("signed out from the drawer", 8000, () -> core.getOperator() == null);
        assertTrue(signIn.isFinishing());

        ActivityController<ExpertActivity> again = ExpertSession.signIn("erin@acme.example", "erin-pass");
        // forceNew gives this socket its own connection, separate from the app's. Websocket is the
        // only transport allowed.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{ "websocket" };
        Socket elsewhere = IO.socket("https://" + server.getServerHost() + "/feopeio", options);
        // The logon is sent only once the socket connects. force_logon set to true for the same
        // account is what should end the app's session.
        elsewhere.on(Socket.EVENT_CONNECT, args -> elsewhere.emit("logon", CustomerPlayer.json(
                "username", "erin@acme.example", "password", "erin-pass", "force_logon", true)));
        elsewhere.connect();
        // Being kicked finishes the second ExpertActivity and clears the core manager's operator.
        Await.until("kicked: ExpertActivity ends", 8000, () -> again.get().isFinishing());
        assertNull(core.getOperator());
        elsewhere.close();
        guest.close();
    }
}
