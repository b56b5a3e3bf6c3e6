/*
 * Checks the socket command layer against a backend server started before each test. openSocket
 * builds a CustomerSocketController, keeps its emitter and opens the connection, failing early if
 * opening did not succeed. Each test sends commands through the emitter with Blocks completions
 * that store the result or the error in atomic references, then polls with Await until one is set.
 * It then inspects the nested Error codes: the emitter's own code on the outside and the specific
 * reason as the cause.
 */
package com.dorvano.network.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dorvano.data.ChatRoomSendTextMessageResult;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.utilities.URIs;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * The rules every socket job rests on, against the running server: a failure event becomes the
 * app's error code, a reply finds its command by msgid, commands that need a user wait for
 * sign-in, a command the server never answers times out, and a receiver's handlers attached again
 * get each event once.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketEmitterRulesTest {
    /**
     * Server, controller and emitter are created fresh for each test in openSocket.
     */
    private BackendServer server;
    private CustomerSocketController controller;
    private CustomerSocketEmitter emitter;

    @Before
    public void openSocket() {
        server = Backend.start();
        controller = new CustomerSocketController(URIs.getServerURI());
        emitter = controller.getEmitter();
        AtomicReference<Object> opened = new AtomicReference<>();
        // Success stores true and failure stores the error, so the wait below ends either way and
        // the assertion tells the two apart.
        controller.open(new Blocks.SimpleCompletion(() -> opened.set(true), opened::set));
        Await.until("socket open", 5000, () -> opened.get() != null);
        assertEquals(Boolean.TRUE, opened.get());
    }

    @Test
    public void failureEventEndsTheCommandWithTheMatchingErrorCode() {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // A known user with a wrong password, so the server answers with a failure event.
        emitter.emitSignIn("alice@example.com", "wrong-pass", new Blocks.Completion<>(c -> { }, failure::set));

        Await.until("sign-in refused", 5000, () -> failure.get() != null);
        Error error = (Error) failure.get();
        // The outer code says the command failed; the cause carries the server's reason, mapped to
        // WRONG_PASSWORD.
        assertEquals(ErrorCode.SOCKET_EMITTER_OPERATION_FAILED.getValue(), error.getCode());
        assertEquals(ErrorCode.WRONG_PASSWORD.getValue(), ((Error) error.getCause()).getCode());
    }

    @Test
    public void userCommandsWaitForSignInAndRepliesFindTheirCommandByMsgid() {
        AtomicReference<Company> company = new AtomicReference<>();
        AtomicReference<Throwable> unknown = new AtomicReference<>();
        // ACME is a known company and NOPE is not; both commands are sent before anyone has signed
        // in.
        emitter.emitGetCompany("ACME", null, new Blocks.Completion<>(company::set));
        emitter.emitGetCompany("NOPE", null, new Blocks.Completion<>(c -> { }, unknown::set));
        // Half a second with neither completion called shows that both commands were held back.
        Await.idleFor(500);
        assertNull("sent before sign-in", company.get());
        assertNull("sent before sign-in", unknown.get());

        AtomicReference<Customer> customer = new AtomicReference<>();
        emitter.emitSignIn("alice@example.com", "alice-pass", new Blocks.Completion<>(customer::set));
        Await.until("signed in", 5000, () -> customer.get() != null);
        // Marking the user as connected is what releases the held commands.
        emitter.setUserConnected(true);
        // Both lookups run at once; each reply finds its own command by msgid.
        Await.until("held commands sent after sign-in", 5000, () -> company.get() != null && unknown.get() != null);
        assertEquals("ACME", company.get().code);
        // The unknown company ends in failure, with REQUEST_FAILED as the cause.
        assertEquals(ErrorCode.REQUEST_FAILED.getValue(), ((Error) unknown.get().getCause()).getCode());

        AtomicReference<ChatRoomSendTextMessageResult> sent = new AtomicReference<>();
        // A command sent after sign-in goes straight out; its acknowledgement carries the new
        // message id.
        emitter.emitChatRoomSendTextMessage("ACME", "Hello", new Date(), new Blocks.Completion<>(sent::set));
        Await.until("chat message acked", 5000, () -> sent.get() != null);
        assertNotNull(sent.get().getChatMessageID());
    }

    @Test
    public void receiverAttachedAgainGetsEachEventOnce() {
        AtomicInteger received = new AtomicInteger();
        // Counts only keep-alive events. The handlers are then attached a second time while
        // already attached, so a duplicated handler would count each event twice.
        controller.getReceiver().addObserver((receiver, event, data) -> {
            if (event == SocketEvent.KEEP_ALIVE) received.incrementAndGet();
        });
        // Its handlers leave the socket and come back, while the socket stays open.
        controller.getReceiver().attachHandlers();

        AtomicReference<Object> alive = new AtomicReference<>();
        emitter.emitKeepAlive(new Blocks.SimpleCompletion(() -> alive.set(true), alive::set));
        // Success stores true and failure stores the error, so the wait ends on either.
        Await.until("keep-alive answered", 5000, () -> alive.get() != null);
        // The extra idle time lets any duplicate delivery arrive before the count is checked.
        Await.idleFor(300);
        // Exactly one keep-alive event despite the second attachment.
        assertEquals(1, received.get());
    }

    @Test
    public void commandUnansweredPastItsTimeoutFailsAsTimedOut() {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // The server is held busy, so the sign-out (5 s timeout) gets no answer; the main looper's
        // clock is then moved past the timeout.
        synchronized (server.getStore()) {
            // Success stores null, which leaves the reference empty, so only a failure ends the
            // wait.
            emitter.emitSignOut(false, new Blocks.SimpleCompletion(() -> failure.set(null), failure::set));
            Await.idleFor(500);
            // Moves the main looper's clock one second past the sign-out's timeout, which is given
            // in seconds, so its timer fires without a real wait.
            ShadowLooper.idleMainLooper(SocketCommand.SIGN_OUT.getTimeout() + 1, TimeUnit.SECONDS);
            Await.until("sign-out timed out", 3000, () -> failure.get() != null);
        }
        Error error = (Error) failure.get();
        // The timeout is reported like other failures, with SOCKET_EMITTER_OPERATION_TIMED_OUT as
        // the cause.
        assertEquals(ErrorCode.SOCKET_EMITTER_OPERATION_FAILED.getValue(), error.getCode());
        assertEquals(ErrorCode.SOCKET_EMITTER_OPERATION_TIMED_OUT.getValue(),
                ((Error) error.getCause()).getCode());
    }
}
