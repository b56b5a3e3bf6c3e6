/*
 * Tests the connect path when the server is down. The server is stopped before a sign-in, so its
 * completion must receive an ErrorFactory error with code CONNECT_FAILED. The server is then
 * restarted on the same port. Once the network manager's connection machine reports CONNECTED
 * again on its own, a second sign-in must complete with the signed-in customer, which shows the
 * connect queue was not left blocked.
 */
package com.dorvano.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvano.core.errors.ErrorCode;
import com.dorvano.core.errors.ErrorFactory;
import com.dorvano.data.Customer;
import com.dorvano.network.utilities.ConnectionMachine;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * The core manager's connect operation: when the server cannot be reached its failure reaches the
 * caller as CONNECT_FAILED, and the serial connect queue is not left blocked, so once the machine
 * has reconnected by itself the next sign-in goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreManagerConnectFailureTest {
    @Test
    public void connectFailureReachesTheCompletionAndTheNextConnectGoesThrough() throws Exception {
        BackendServer server = Backend.start();
        // The port is kept so the server can come back where the client still points.
        int port = server.getPort();
        CustomerCoreManager core = CustomerCoreManager.getSharedInstance();
        server.stop();

        Customer alice = new Customer();
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        AtomicReference<Object> first = new AtomicReference<>();
        // Success and failure both write into the same reference. The value's type, Error or
        // Customer, tells which path ran.
        core.signIn(alice, false, new Blocks.Completion<>(first::set, first::set));
        // Real time passes first, so the connect attempt is under way before the looper clock
        // jumps forward.
        Await.idleFor(1000);
        // The socket gives up opening after its 10 s timer, which runs on the main looper's clock.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        Await.until("the connect failure", 5000, () -> first.get() != null);
        assertTrue(first.get() instanceof Error);
        Error error = (Error) first.get();
        assertEquals(ErrorFactory.DOMAIN, error.getDomain());
        // Both the domain and the numeric code are compared, because a code value alone could be
        // reused in another domain.
        assertEquals(ErrorCode.CONNECT_FAILED.getValue(), error.getCode());

        server.start(port);
        // The connection machine keeps retrying on its own; once it is connected again, the
        // connect queue must let the next call through.
        Await.until("reconnected", 20000,
                () -> core.getNetworkManager().getState() == ConnectionMachine.State.CONNECTED);
        AtomicReference<Object> second = new AtomicReference<>();
        // The same Customer object is reused for the second sign-in. This call only completes if
        // the connect queue was not left blocked by the first failure.
        core.signIn(alice, false, new Blocks.Completion<>(second::set, second::set));
        Await.until("signed in once the server is back", 20000, () -> second.get() != null);
        // The message on failure is the value's string form, so an unexpected Error shows what
        // went wrong.
        assertTrue(String.valueOf(second.get()), second.get() instanceof Customer);
        assertEquals("alice@example.com", ((Customer) second.get()).userName);
    }
}
