package com.dorvano.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorvano.client.application.AppDelegate;
import com.dorvano.data.AssistanceEnterQueueData;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * C2: a customer reads a company's groups, enters a group's queue and leaves it; a PIN-protected queue
 * refuses a wrong PIN and lets the customer in to an expert with the right one; the company's phone is called.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerQueueTest {

    private static Object await(String what, Consumer<AtomicReference<Object>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(result);
        Await.until(what, 8000, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void customerEntersAndLeavesQueues() {
        Backend.start();
        CustomerCoreManager core = CustomerCoreManager.getSharedInstance();
        Customer alice = new Customer();
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        await("sign-in", r -> core.signIn(alice, false, new Blocks.Completion<>(r::set, r::set)));

        AssistanceQueueListsData lists = (AssistanceQueueListsData) await("queue lists", r -> core.getNetworkInterface()
                .fetchCompanyQueueLists("100001", null, "ACME", new Blocks.Completion<>(r::set, r::set)));
        assertEquals("Hardware", lists.groups.get(0).name);
        Object entered = await("group queue", r -> core.enterCompanyGroupQueue("ACME", lists.groups.get(0).identifier, null,
                new Blocks.Completion<AssistanceEnterQueueData>(r::set, r::set)));
        assertTrue(entered instanceof AssistanceEnterQueueData);
        await("exit", r -> core.exitCompanyQueue(() -> r.set(true)));

        assertTrue(await("wrong PIN", r -> core.getNetworkInterface().validateCompanyQueuePIN("SECURE", "0000",
                new Blocks.SimpleCompletion(() -> r.set(true), r::set))) instanceof Error);
        assertEquals(true, await("PIN", r -> core.getNetworkInterface().validateCompanyQueuePIN("SECURE", "4321",
                new Blocks.SimpleCompletion(() -> r.set(true), r::set))));
        assertTrue(await("expert queue", r -> core.enterCompanyExpertQueue("SECURE", "nina@secure.example", null,
                new Blocks.Completion<AssistanceEnterQueueData>(r::set, r::set))) instanceof AssistanceEnterQueueData);
        await("exit", r -> core.exitCompanyQueue(() -> r.set(true)));

        AppDelegate.getSharedInstance().callPhoneNumber(lists.phones.get(0), null);
        Intent call = Shadows.shadowOf(AppDelegate.getSharedInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(lists.phones.get(0), call.getData().getSchemeSpecificPart());
    }
}
