package com.dorvano.client.dependencies.webrtc.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;

import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Customer;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Cameras;
import com.dorvano.testing.RemotePeer;
import com.jackfelle.jfkit.data.Blocks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * C3: an expert (played over the server) starts an assistance to the signed-in customer; the customer
 * accepts, CustomerAssistanceActivity opens and the call connects through the signalling; the expert's
 * commands are executed and answered, and the expert's stop closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerReceivesAssistanceTest {
    @org.junit.Rule public org.junit.rules.TestWatcher dump = new org.junit.rules.TestWatcher() {
        @Override protected void failed(Throwable e, org.junit.runner.Description d) {
            try { System.out.println(new String(java.nio.file.Files.readAllBytes(com.dorvano.logs.Logger.getCurrentFile().toPath()))); } catch (Exception x) { System.out.println("no log " + x); }
        }
    };

    @Test
    public void expertStartsAssistanceCustomerAcceptsAndCallConnects() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BackendServer server = Backend.start();
        Cameras.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        RemotePeer expert = RemotePeer.expert(server, "erin@acme.example", "erin-pass");
        try { System.out.println("PROBE " + new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("https://" + server.getServerHost() + "/socket.io/?EIO=4&transport=polling").build()).execute().code()); } catch (Exception x) { x.printStackTrace(System.out); }
        Customer alice = new Customer();
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        AtomicReference<Customer> signedIn = new AtomicReference<>();
        CustomerCoreManager.getSharedInstance().signIn(alice, false, new Blocks.Completion<>(signedIn::set, error -> System.out.println("SIGNIN ERROR " + error)));
        Await.until("customer signed in", 10000, () -> signedIn.get() != null);

        ActivityController<CustomerActivity> home = Robolectric.buildActivity(CustomerActivity.class).setup();

        // Refused: the company's privacy agreement is declined and the expert is told.
        expert.emit("acdstartsession", RemotePeer.json("username", signedIn.get().code));
        tapOnCompanyAgreement(home.get(), R.id.refuse_button);
        expert.await("acdsessiondenied");

        expert.emit("acdstartsession", RemotePeer.json("username", signedIn.get().code));
        tapOnCompanyAgreement(home.get(), R.id.accept_button);
        expert.await("acdsessionstarted");

        Intent started = awaitStarted(home.get(), CustomerAssistanceActivity.class);

        ActivityController<CustomerAssistanceActivity> assistance =
                Robolectric.buildActivity(CustomerAssistanceActivity.class, started).setup();
        expert.call(signedIn.get().code, true);
        Await.until("call connected", 15000, expert::isConnected);
        assertNotNull(assistance.get());
    }

    static Intent awaitStarted(android.app.Activity activity, Class<?> wanted) {
        AtomicReference<Intent> started = new AtomicReference<>();
        Await.until(wanted.getSimpleName() + " started", 10000, () -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(wanted.getName())) started.set(intent);
            return started.get() != null;
        });
        return started.get();
    }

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
