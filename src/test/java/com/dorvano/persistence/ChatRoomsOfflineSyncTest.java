/*
 * Signs a guest in, stops the server to force the app into reconnecting, and stores a chat message
 * locally. It then restarts the server on the same port and waits for the message to be synced.
 * The server's room key is the company code, a slash and the customer code.
 */
package com.dorvano.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Customer;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;
import backendstub.Store;

/**
 * X6: a chat message written while the connection is down is kept in SQLite (Database provider) as not
 * sent; once the customer is back online, ChatRoomsSyncer sends it and the store holds the server's copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomsOfflineSyncTest {
    @Test
    public void messageStoredOfflineIsSentOnceOnline() throws Exception {
        BackendServer server = Backend.start();
        CustomerCoreManager manager = CustomerCoreManager.getSharedInstance();
        AtomicReference<Customer> customer = new AtomicReference<>();
        manager.signInAsNewGuest(false, new Blocks.Completion<>(customer::set, error -> { }));
        Await.until("the guest signed in", 10000, () -> customer.get() != null);

        // The port is kept so that the restarted server answers at the host the app already uses.
        int port = server.getPort();
        server.stop();
        Await.until("the app reconnecting", 10000, manager::isReconnecting);

        Date date = new Date();
        String uniqueID = ChatRoomMessage.newUniqueID(date);
        // The message is written straight into the local store while the app cannot reach the
        // server.
        ChatRoomsStore.insertMessage(OldChatMessage.newChatMessageWithRecipient(
                uniqueID, "Written offline", "ACME", date, "ACME", customer.get().code), true);
        Await.idleFor(500);
        // After half a second of looper time offline, the row is still not sent.
        assertEquals(OldChatMessage.State.NOT_SENT, ChatRoomsStore.loadMessageWithID(uniqueID).getState());

        server.start(port);
        Await.until("the message reaching the server", 20000,
                () -> server.getStore().rooms.containsKey("ACME/" + customer.get().code)
                        && !server.getStore().rooms.get("ACME/" + customer.get().code).messages.isEmpty());
        Store.Room room = server.getStore().rooms.get("ACME/" + customer.get().code);
        assertEquals("Written offline", room.messages.get(0).text);
        // The server gives the message its own ID, and the local copy is looked up by that ID.
        String serverID = room.messages.get(0).id;
        Await.until("the server's copy stored", 5000, () -> ChatRoomsStore.loadMessageWithID(serverID) != null);
        assertEquals(OldChatMessage.State.SERVER, ChatRoomsStore.loadMessageWithID(serverID).getState());
        // No row is left in the not-sent state once the server's copy is stored.
        assertTrue(ChatRoomsStore.loadNotSentMessages().isEmpty());
    }
}
