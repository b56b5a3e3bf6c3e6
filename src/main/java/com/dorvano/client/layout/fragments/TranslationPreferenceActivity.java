/*
 * Shows and edits one chat room's translation preferences, identified by a numeric ID passed in
 * the launching intent. onCreate shows a loading indicator, registers a local broadcast receiver,
 * then asks the expert network interface for the room's translation settings. On success the
 * settings become a TranslationDirection sent as a local broadcast, and the receiver hides the
 * indicator and installs TranslationPreferenceFragment once, under a fixed tag. On failure a toast
 * is shown and the activity closes. The receiver stays registered until onDestroy.
 */
package com.dorvano.client.layout.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.TranslationDirection;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

public class TranslationPreferenceActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the broadcast carries the TranslationDirection.
     */
    public static final String TRANSLATION_DIRECTION = "TRANSLATION_DIRECTION";
    /**
     * Action shared by the broadcast sent on success and the receiver's filter.
     */
    public static final String TRANSLATION_DIRECTION_ACTION = "TRANSLATION_DIRECTION_ACTION";

    static final String NUMERIC_ID = "NUMERIC_ID";
    private ActivityIndicatorView activityIndicatorView;

    /**
     * Puts the room ID into the intent; getNumericId reads it back from there for the request and
     * for the fragment.
     */
    public static void startActivity(Activity activity, String numericId) {
        Intent intent = new Intent(activity, TranslationPreferenceActivity.class);
        intent.putExtra(NUMERIC_ID, numericId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity);

        // Black status bar, matching the black toolbar set in setActionBarLogo.
        getWindow().setStatusBarColor(Color.BLACK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(LayoutResourcesFactory.getSharedInstance().getNavigationBackIcon(this));
            getSupportActionBar().setTitle("");
        }
        setActionBarLogo(toolbar, LayoutResourcesFactory.getSharedInstance(), true);

        activityIndicatorView = (ActivityIndicatorView) findViewById(R.id.activity_indicator_view);
        activityIndicatorView.setVisibility(View.VISIBLE);
        activityIndicatorView.setText(getString(R.string.operator_chat_settings_loading_settings_warning));

        // Registered before the request is sent, so a reply that arrives quickly still finds the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(translationReciever,
                new IntentFilter(TRANSLATION_DIRECTION_ACTION));

        // Request the settings from the server
        ExpertCoreManager.getSharedInstance().getNetworkInterface().loadChatRoomTranslationSettings(getNumericId(),
                new Blocks.Completion<>((ChatRoomTranslationSettings translationSettings) -> runOnUiThread(()-> {
                    Logger.logDebug(this, "Broadcasting translation settings.");

                    CountryLanguage companyLanguage = translationSettings.companyLanguage;
                    // A missing language becomes an empty string, so TranslationDirection never
                    // receives null codes.
                    String companyLanguageString = Utilities.replaceIfNull(companyLanguage == null ? null :
                            companyLanguage.toString(), "");

                    CountryLanguage customerLanguage = translationSettings.customerLanguage;
                    String customerLanguageString = Utilities.replaceIfNull(customerLanguage == null ? null :
                            customerLanguage.toString(), "");

                    // Customer language goes first and company language second, which is the order
                    // TranslationDirection takes them in.
                    TranslationDirection translationDirection = new TranslationDirection(customerLanguageString,
                            companyLanguageString, translationSettings.isVoiceEnabled);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(TRANSLATION_DIRECTION_ACTION).putExtra(
                            TRANSLATION_DIRECTION, translationDirection));

                }), e -> runOnUiThread(()-> {
                    // Without settings the screen has nothing to show, so it closes after the
                    // toast.
                    Logger.logDebug(this, "Failed to fetch translation settings.", e);
                    String errorMessage = "";
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                    finish();
                }))
                );
    }


    /**
     * Every broadcast hides the indicator, but the fragment is added only when none with the tag
     * exists, so repeated broadcasts do not stack fragments.
     */
    BroadcastReceiver translationReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            activityIndicatorView.setVisibility(View.GONE);

            if (getSupportFragmentManager().findFragmentByTag("translationFragment") == null) {
                TranslationDirection directions = (TranslationDirection) intent.getSerializableExtra(TRANSLATION_DIRECTION);
                androidx.fragment.app.Fragment preferenceFragment = TranslationPreferenceFragment.getInstance(getNumericId(), directions);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.pref_container, preferenceFragment, "translationFragment");
                // Settings may arrive after the state is saved, while the activity is stopped.
                transaction.commitAllowingStateLoss();
            } else {
                Logger.logInfo("TranslationPreferenceActivity","Fragment on screen already");
            }
        }
    };

    /**
     * Read from the intent on each call; returns null when the activity was started without the
     * extra.
     */
    private String getNumericId() {
        return getIntent().getStringExtra(NUMERIC_ID);
    }

    /**
     * Shows the factory's logo, with isOn passed through to pick its variant, and hides the title
     * text, so the bar carries the logo alone.
     */
    private void setActionBarLogo(Toolbar toolbar, LayoutResourcesFactory factory, boolean isOn) {
        ImageView logo = (ImageView) toolbar.findViewById(R.id.actionbar_logo);
        logo.setImageDrawable(factory.getLogo(this, isOn));
        logo.setVisibility(View.VISIBLE);

        TextView textView = (TextView) toolbar.findViewById(R.id.actionbar_text);
        textView.setVisibility(View.GONE);

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate stays until the activity is destroyed, so settings
        // that arrive while the activity is stopped still add the fragment.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(translationReciever);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back button and closes this screen.
        onBackPressed();
        return true;
    }

}
