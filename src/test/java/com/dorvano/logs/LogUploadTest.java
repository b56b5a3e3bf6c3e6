/*
 * Drives a guest through sign-in against the local test server, has the server kick that customer,
 * then checks what reached the server and what the app did afterwards. The customer code from
 * sign-in ties the steps together: it names whom to kick, it must be the upload's user, and it
 * must appear in the uploaded log's sign-in line.
 */
package com.dorvano.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.fasterxml.jackson.databind.JsonNode;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * X8: the app's log (Logger's current file) is uploaded to fecli/report/bug when the server kicks the
 * customer, who is then signed out locally.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    @Test
    public void kickedCustomerUploadsTheCurrentLog() {
        BackendServer server = Backend.start();
        CustomerCoreManager manager = CustomerCoreManager.getSharedInstance();
        AtomicReference<Customer> customer = new AtomicReference<>();
        manager.signInAsNewGuest(false, new Blocks.Completion<>(customer::set, error -> { }));
        Await.until("the guest signed in", 10000, () -> customer.get() != null);
        String code = customer.get().code;

        // The kick must be reported as done before the upload is awaited.
        assertTrue(server.kickCustomer(code));
        Await.until("the log uploaded", 8000, () -> !server.getStore().uploadedLogs.isEmpty());
        JsonNode upload = server.getStore().uploadedLogs.get(0);
        assertEquals(code, upload.path("user").asText());
        assertTrue(upload.path("logs").path("log").asText().contains("Signed in. [customerCode = '" + code + "'"));
        // Sign-out is awaited only after the upload has been seen.
        Await.until("signed out", 5000, () -> manager.getCustomer() == null);
    }
}
