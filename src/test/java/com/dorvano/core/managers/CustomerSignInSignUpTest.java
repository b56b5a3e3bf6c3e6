package com.dorvano.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import backendstub.BackendServer;

/**
 * C7: a new guest gets an identity; a wrong password is refused; an e-mail member signs in once validated;
 * an SMS code and a social token sign up; a password recovery reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerSignInSignUpTest {

    private static Object await(String what, Consumer<Blocks.Completion<Customer>> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new Blocks.Completion<>(result::set, result::set));
        Await.until(what, 8000, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void customerSignsInAndUp() {
        BackendServer server = Backend.start();
        CustomerCoreManager core = CustomerCoreManager.getSharedInstance();

        Customer guest = (Customer) await("guest", c -> core.signInAsNewGuest(false, c));
        assertTrue(guest.isGuest);
        assertNotNull(server.getStore().customers.get(guest.code));

        Customer wrong = new Customer();
        wrong.userName = "alice@example.com";
        wrong.password = "nope";
        assertTrue(await("wrong password", c -> core.signIn(wrong, false, c)) instanceof Error);

        Customer member = (Customer) await("e-mail sign-up",
                c -> core.signUpWithEmail("Carl", "Cole", "carl@example.com", "carl-pass", true, c));
        assertTrue(member.isValidating);
        server.validateCustomerEmail("carl@example.com");
        Customer carl = new Customer();
        carl.userName = "carl@example.com";
        carl.password = "carl-pass";
        assertEquals(member.code, ((Customer) await("validated sign-in", c -> core.signIn(carl, false, c))).code);
        assertEquals("carl@example.com", core.getCustomer().userName);

        String smsCode = server.issueSmsCode("+15550999");
        Customer bySms = (Customer) await("SMS sign-up", c -> core.signUpWithSMSCode(null, smsCode, false, c));
        assertEquals("+15550999", server.getStore().customers.get(bySms.code).phone);
        assertNotNull(((Customer) await("social sign-up", c -> core.signUpWithSocial("token-1", false, c))).code);

        core.requestPasswordRecovery("alice@example.com", new Blocks.SimpleCompletion(() -> { }, e -> { }));
        Await.until("recovery request", 5000, () -> server.getStore().passwordResetRequests.contains("alice@example.com"));
    }
}
