package com.dorvano.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.Store;

/** C1: a signed-in customer checks a 6-digit session code; the server accepts an expert's code and refuses a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSessionCodeJoinTest {
    @Test
    public void sessionCodeIsCheckedByTheServer() {
        Store.Invitation invitation = new Store.Invitation();
        invitation.sessionCode = "482913";
        invitation.companyCode = "ACME";
        invitation.expertUsername = "erin@acme.example";
        invitation.expiration = new Date(System.currentTimeMillis() + 3600_000L);
        Backend.start().getStore().invitations.put(invitation.sessionCode, invitation);

        CustomerCoreManager core = CustomerCoreManager.getSharedInstance();
        Customer alice = new Customer();
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        AtomicReference<Object> signIn = new AtomicReference<>();
        core.signIn(alice, false, new Blocks.Completion<>(signIn::set, signIn::set));
        Await.until("sign-in", 8000, () -> signIn.get() != null);
        assertEquals("100001", ((Customer) signIn.get()).code);

        AtomicReference<Object> good = new AtomicReference<>();
        AtomicReference<Object> wrong = new AtomicReference<>();
        core.getNetworkInterface().checkSessionCode("482913", "ACME", new Blocks.SimpleCompletion(() -> good.set(true), good::set));
        Await.until("reply to the expert's code", 5000, () -> good.get() != null);
        assertEquals(true, good.get());
        core.getNetworkInterface().checkSessionCode("111111", "ACME", new Blocks.SimpleCompletion(() -> wrong.set(true), wrong::set));
        Await.until("reply to a wrong code", 5000, () -> wrong.get() != null);
        assertTrue(wrong.get() instanceof Error);
    }
}
