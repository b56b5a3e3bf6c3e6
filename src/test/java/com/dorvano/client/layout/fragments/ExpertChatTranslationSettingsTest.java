/*
 * Sets both translation languages for the room ACME/100001 from the expert's side and checks that
 * the server stored them. It then opens the same screen again while holding the server store's
 * lock, leaves the screen before its settings arrive, and checks that the settings fragment
 * appears once the expert returns.
 */
package com.dorvano.client.layout.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.ExpertSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import backendstub.BackendServer;
import backendstub.Store;

/** E8: the expert turns on translation for a customer's chat room and picks both languages. */
@RunWith(RobolectricTestRunner.class)
public class ExpertChatTranslationSettingsTest {
    @Test
    public void translationLanguagesSavedOnTheServer() {
        BackendServer server = Backend.start();
        ExpertActivity expert = ExpertSession.signIn("erin@acme.example", "erin-pass").get();
        TranslationPreferenceActivity.startActivity(expert, "100001");
        // Under Robolectric, startActivity only records the intent; the test takes it back and
        // builds the activity from it.
        Intent intent = Shadows.shadowOf(expert).getNextStartedActivity();
        TranslationPreferenceActivity activity = Robolectric.buildActivity(TranslationPreferenceActivity.class, intent).setup().get();
        Await.until("settings loaded", 8000,
                () -> activity.getSupportFragmentManager().findFragmentByTag("translationFragment") != null);
        // Gives the fragment time to fill in its preferences after it has been added.
        Await.idleFor(200);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("translationFragment");

        SwitchPreferenceCompat enabled = fragment.findPreference("translation_enable");
        // Set directly; only the language lists go through choose.
        enabled.setChecked(true);
        choose(fragment.findPreference("pref_lang_from"), "en_US");
        choose(fragment.findPreference("pref_lang_to"), "fr_FR");
        // Save is the fragment's menu action.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_translation));

        // The activity finishing is taken as the sign that the save is complete.
        Await.until("saved and closed", 8000, activity::isFinishing);
        Store.Room room = server.getStore().rooms.get("ACME/100001");
        // companyLang holds the source language and customerLang the target language.
        assertEquals("en_US", room.companyLang);
        assertEquals("fr_FR", room.customerLang);

        // Left before its settings load, the screen shows them once the expert comes back to it.
        ActivityController<TranslationPreferenceActivity> left;
        synchronized (server.getStore()) {
            // Paused and stopped while the lock is held, so the screen is in the background before
            // its settings can arrive.
            left = Robolectric.buildActivity(TranslationPreferenceActivity.class, intent).setup().pause().stop();
        }
        // Once the lock is released, the settings reply arrives while the screen is stopped.
        Await.idleFor(1500);
        left.restart().start().resume();
        Await.until("settings shown on coming back", 8000,
                () -> left.get().getSupportFragmentManager().findFragmentByTag("translationFragment") != null);
    }

    /**
     * Mirrors a user's choice: the value is set only if the preference's change listener accepts
     * it.
     */
    private static void choose(ListPreference list, String language) {
        if (list.callChangeListener(language)) list.setValue(language);
    }
}
