package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.activities.AssistanceActivity;
import com.dorvano.client.dependencies.webrtc.activities.CustomerAssistanceActivity;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.RemotePeer;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import backendstub.BackendServer;

/**
 * X11: refusing the service agreement closes the app and keeps nothing; accepting it with the news option keeps
 * that choice. The company's privacy agreement, accepted with its media option ticked, lets the assistance keep media.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementsTest {
    @Test
    public void serviceAgreementRefusedThenAcceptedAndCompanyMediaOptionAccepted() {
        BackendServer server = Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CustomerActivity first = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("service agreement", 5000, () -> first.getActiveFragment() instanceof AgreementFragment);
        first.getActiveFragment().requireView().findViewById(R.id.refuse_button).performClick();
        assertTrue(first.isFinishing());
        assertFalse(Persistence.isServiceAgreementAccepted());
        assertNull(Persistence.getDefaultCustomer());

        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("service agreement again", 5000, () -> activity.getActiveFragment() instanceof AgreementFragment);
        tick(activity.getActiveFragment(), activity.getString(R.string.service_agreement_marketing));
        Ui.acceptServiceAgreement(activity);
        assertTrue(Persistence.getServiceAgreement(activity.getString(R.string.service_agreement_terms),
                activity.getString(R.string.service_agreement_marketing), activity.getString(R.string.service_agreement_terms_detail),
                activity.getString(R.string.service_agreement_marketing_detail)).isMarketingAccepted());

        RemotePeer expert = RemotePeer.expert(server, "erin@acme.example", "erin-pass");
        Await.until("guest signed in", 8000, () -> Persistence.getDefaultCustomer() != null);
        expert.emit("acdstartsession", RemotePeer.json("username", Persistence.getDefaultCustomer().code));
        AtomicReference<Fragment> agreement = new AtomicReference<>();
        Await.until("company agreement", 10000, () -> {
            activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof CompanyAgreementFragment && f.isResumed()).findFirst().ifPresent(agreement::set);
            return agreement.get() != null;
        });
        tick(agreement.get(), "I agree that photos and video of this call are kept.");
        agreement.get().requireView().findViewById(R.id.accept_button).performClick();
        expert.await("acdsessionstarted");

        AtomicReference<Intent> started = new AtomicReference<>();
        Await.until("assistance screen started", 10000, () -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && CustomerAssistanceActivity.class.getName().equals(intent.getComponent().getClassName())) started.set(intent);
            return started.get() != null;
        });
        AssistanceConfiguration configuration = started.get().getParcelableExtra(AssistanceActivity.EXTRA_CONFIGURATION);
        assertTrue(configuration.isCompanyPrivacyAccepted);
    }

    private static void tick(Fragment agreement, String entry) {
        AtomicReference<TextView> label = new AtomicReference<>();
        Await.until("entry " + entry, 5000, () -> {
            label.set(Ui.findByText(agreement.requireView(), TextView.class, entry));
            return label.get() != null;
        });
        Ui.findByText((View) label.get().getParent(), CheckBox.class, "").performClick();
    }
}
