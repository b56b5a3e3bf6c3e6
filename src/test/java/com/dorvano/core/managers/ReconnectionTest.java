/*
 * Tests reconnection for a signed-in guest. The network is marked down and the server stopped,
 * which puts the manager into its reconnecting state and makes the reachability monitor report
 * unreachable. A push token is registered while offline, and the server record must stay without
 * one. Then the server restarts and the network returns. The observer must see the customer signed
 * in again, the token must reach the server, and reconnecting must end.
 */
package com.dorvano.core.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvano.data.Customer;
import com.dorvano.network.utilities.NetworkReachabilityMonitor;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * X5: the network drops under a signed-in customer; the socket reconnects on its own once it is back,
 * the customer is signed in again, and a command given while offline waits and then reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectionTest {
    @Test
    public void socketReconnectsAndOfflineCommandIsSentAfterwards() throws Exception {
        BackendServer server = Backend.start();
        CustomerCoreManager manager = CustomerCoreManager.getSharedInstance();
        AtomicReference<Customer> signedInAgain = new AtomicReference<>();
        // The observer overrides only onCustomerSignedInAgain. It records the customer so the test
        // can wait for the second sign-in.
        manager.addObserver(new CustomerCoreManager.Observer() {
            @Override
            public void onCustomerSignedInAgain(CustomerCoreManager coreManager, Customer customer) {
                signedInAgain.set(customer);
            }
        });
        AtomicReference<Customer> customer = new AtomicReference<>();
        manager.signInAsNewGuest(false, new Blocks.Completion<>(customer::set, error -> { }));
        Await.until("the guest signed in", 10000, () -> customer.get() != null);
        // The server-side record is captured once and read again later. The checks on its
        // pushToken therefore rely on the store updating this same object.
        Store.Customer onServer = server.getStore().customers.get(customer.get().code);

        // The network is marked down before the server stops, so the monitor sees the loss as well
        // as the dropped socket.
        setNetworkConnected(false);
        int port = server.getPort();
        server.stop();
        Await.until("the app reconnecting", 10000, manager::isReconnecting);
        assertFalse(NetworkReachabilityMonitor.sharedInstance().isReachable());

        // Registered while offline with no completion. The half-second pause below then shows it
        // has not reached the server yet.
        manager.getNetworkInterface().registerPushToken("push-token-1", null);
        Await.idleFor(500);
        assertNull(onServer.pushToken);

        // The server is back before the network is marked up, so the reconnect that follows the
        // connectivity broadcast can succeed.
        server.start(port);
        setNetworkConnected(true);
        Await.until("the customer signed in again", 20000, () -> signedInAgain.get() != null);
        Await.until("the offline command sent", 5000, () -> "push-token-1".equals(onServer.pushToken));
        assertFalse(manager.isReconnecting());
        assertTrue(NetworkReachabilityMonitor.sharedInstance().isReachable());
    }

    /**
     * Replaces the shadow connectivity manager's active Wi-Fi network info. It then broadcasts
     * CONNECTIVITY_ACTION, because listeners react to that broadcast rather than polling. The
     * short idle lets receivers on the main looper run.
     */
    private static void setNetworkConnected(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Await.idleFor(100);
    }
}
