/*
 * Opens the options screen twice through openOptions on a customer activity that has accepted the
 * service agreement. The first round flips the media privacy choice and saves, which must return
 * home and persist the refusal. The second round checks that the choice reloads, then tries two
 * server hosts in turn. A host the server rejects raises an alert that must be dismissed and
 * leaves the saved host unchanged. The same server, named by loopback address instead of
 * localhost, is accepted and saved, and the app returns home.
 */
package com.dorvano.client.layout.fragments.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

/**
 * X9: the options screen keeps the media privacy choice; a new server host is checked with the production
 * server as the code does (the test host tunnels it to the stand-in): a host the server does not know is refused
 * with the failure shown and the host kept, and the stand-in's other name for itself is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void privacyChoiceIsKeptAndNewHostIsCheckedBeforeItIsSaved() {
        String host = Backend.start().getServerHost();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);

        SettingsFragment settings = openOptions(activity);
        // On a fresh install media privacy starts as allowed.
        assertTrue(((CompoundButton) settings.requireView().findViewById(R.id.privacy_allowed_button)).isChecked());
        Ui.tap(settings.requireView().findViewById(R.id.privacy_denied_button));
        Ui.tap(settings.requireView().findViewById(R.id.save_button));
        Await.until("back home", 3000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        assertFalse(Persistence.isSettingsMediaPrivacyAllowed());

        settings = openOptions(activity);
        assertTrue(((CompoundButton) settings.requireView().findViewById(R.id.privacy_denied_button)).isChecked());
        ((EditText) settings.requireView().findViewById(R.id.server_host_field)).setText("  https://other.vendor.example ");
        Ui.tap(settings.requireView().findViewById(R.id.save_button));
        // Saving a host the server does not recognise fails validation and raises the
        // not-validated alert, which must be closed before going on.
        ExpertSession.dismissAlert(R.string.error_network_server_host_failure_reason_not_validated);
        // The previously saved host survives the failed attempt.
        assertEquals(host, Persistence.getSettingsServerHost());

        String loopbackHost = host.replace("localhost", InetAddress.getLoopbackAddress().getHostAddress());
        ((EditText) settings.requireView().findViewById(R.id.server_host_field)).setText(loopbackHost);
        Ui.tap(settings.requireView().findViewById(R.id.save_button));
        // The longer wait covers checking the new host over the network before it is stored.
        Await.until("the new host saved", 15000, () -> loopbackHost.equals(Persistence.getSettingsServerHost()));
        Await.until("home on the new host", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
    }

    private static SettingsFragment openOptions(CustomerActivity activity) {
        Ui.tapDrawerItem(activity, activity.getString(R.string.menu_button_options));
        // Waits for both the fragment and its view, because the caller reads views through
        // requireView right after this returns.
        Await.until("the options screen", 3000, () -> activity.getActiveFragment() instanceof SettingsFragment
                && activity.getActiveFragment().getView() != null);
        return (SettingsFragment) activity.getActiveFragment();
    }
}
