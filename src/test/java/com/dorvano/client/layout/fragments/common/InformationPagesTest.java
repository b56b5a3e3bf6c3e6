/*
 * Opens four drawer entries in turn on a customer activity that has accepted the service
 * agreement. Each entry goes through open, which taps it, waits for the expected fragment and its
 * view, then returns the fragment's web view. Help and About must have loaded an address ending in
 * the device's language and country. Privacy and Terms must have loaded raw resource text as
 * inline data.
 */
package com.dorvano.client.layout.fragments.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * X10: the drawer's Help and About open the vendor's pages for the device's language in a web view;
 * Privacy and Terms show the app's own texts. (A tall screen, so the whole drawer menu is laid out.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class InformationPagesTest {
    @Test
    public void drawerPagesShowTheirContent() {
        Backend.start();
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);
        // Built as language, slash, country: English in the United States gives en/US.
        String locale = Locale.getDefault().getLanguage() + "/" + Locale.getDefault().getCountry();

        assertEquals("https://client.vendor.example/fecli/help/" + locale,
                shadowOf(open(activity, R.string.general_help, HelpFragment.class)).getLastLoadedUrl());
        assertEquals("https://client.vendor.example/fecli/about/" + locale,
                shadowOf(open(activity, R.string.menu_button_about, AboutFragment.class)).getLastLoadedUrl());
        // Privacy and Terms share one fragment class, so only the loaded data tells them apart.
        String privacy = shadowOf(open(activity, R.string.menu_button_privacy, PrivacyAndTermsFragment.class)).getLastLoadDataWithBaseURL().data;
        assertEquals(AppResources.getRawString(activity, R.raw.privacy), privacy);
        String terms = shadowOf(open(activity, R.string.menu_button_terms_and_conditions, PrivacyAndTermsFragment.class)).getLastLoadDataWithBaseURL().data;
        assertEquals(AppResources.getRawString(activity, R.raw.license), terms);
        // Catches an empty resource, or both entries showing the same text, which the two equality
        // checks alone would accept.
        assertTrue(!terms.isEmpty() && !terms.equals(privacy));
    }

    private static WebView open(CustomerActivity activity, int title, Class<?> page) {
        Ui.tapDrawerItem(activity, activity.getString(title));
        // isInstance matches the expected page class, and the view check keeps requireView from
        // throwing while the fragment is still being created.
        Await.until(page.getSimpleName(), 3000, () -> page.isInstance(activity.getActiveFragment())
                && activity.getActiveFragment().getView() != null);
        return activity.getActiveFragment().requireView().findViewById(R.id.webView);
    }
}
