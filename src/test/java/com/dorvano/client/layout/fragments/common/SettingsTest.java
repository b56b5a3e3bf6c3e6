package com.dorvano.client.layout.fragments.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * X9: the options screen keeps the media privacy choice; a new server host is checked with the production
 * server as the code does, which cannot be reached here, so the failure is shown and the host stays.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void privacyChoiceIsKeptAndUncheckedHostIsRefused() {
        String host = Backend.start().getServerHost();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);

        SettingsFragment settings = openOptions(activity);
        assertTrue(((CompoundButton) settings.requireView().findViewById(R.id.privacy_allowed_button)).isChecked());
        settings.requireView().findViewById(R.id.privacy_denied_button).performClick();
        settings.requireView().findViewById(R.id.save_button).performClick();
        Await.until("back home", 3000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        assertFalse(Persistence.isSettingsMediaPrivacyAllowed());

        settings = openOptions(activity);
        assertTrue(((CompoundButton) settings.requireView().findViewById(R.id.privacy_denied_button)).isChecked());
        ((EditText) settings.requireView().findViewById(R.id.server_host_field)).setText("  https://other.vendor.example ");
        settings.requireView().findViewById(R.id.save_button).performClick();
        Await.until("the failure shown", 15000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_network_server_host_failure_reason_not_validated),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(host, Persistence.getSettingsServerHost());
    }

    private static SettingsFragment openOptions(CustomerActivity activity) {
        Ui.tapDrawerItem(activity, activity.getString(R.string.menu_button_options));
        Await.until("the options screen", 3000, () -> activity.getActiveFragment() instanceof SettingsFragment
                && activity.getActiveFragment().getView() != null);
        return (SettingsFragment) activity.getActiveFragment();
    }
}
