/*
 * Lets the user pick a company language and a customer language for one chat room, identified by
 * the numeric id passed in the arguments, and send that choice to the server. The arguments supply
 * the id and the starting TranslationDirection, and onCreatePreferences loads them and the
 * language map before onViewCreated wires up the switch and the two lists through initalize. Each
 * list change writes into the shared currentTranslationDirection, and the save menu item sends it
 * through the core network interface. A successful save is broadcast locally under
 * TRANSLATION_DIRECTION_ACTION, and the fragment's own receiver then hides the progress indicator
 * and finishes the activity.
 */
package com.dorvano.client.layout.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Language;
import com.dorvano.data.TranslationDirection;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.TreeMap;

public class TranslationPreferenceFragment extends PreferenceFragmentCompat {

	// Variables.
	TreeMap<String, String> langHashMap = new TreeMap<>();
	private SwitchPreferenceCompat translationEnable;
	/**
	 * Shared by the lists' change callbacks and switchTranslation. onCreatePreferences replaces it
	 * with the argument, or with a fresh default when the argument is null.
	 */
	private TranslationDirection currentTranslationDirection = new TranslationDirection();
	private String numericId;
	private ActivityIndicatorView activityIndicatorView;

	// Preference Lists.
	ListPreference prefLangCompany;
	ListPreference prefLangCustomer;

	/**
	 * Argument keys. TRANSLATION_DIRECTION also names the extra carried by the save broadcast.
	 */
	static final String NUMERIC_ID = "NUMERIC_ID";
	static final String TRANSLATION_DIRECTION = "TRANSLATION_DIRECTION";

	/**
	 * Stores the direction with putSerializable, so TranslationDirection must be Serializable. A
	 * null direction is accepted and later replaced by a default.
	 */
	public static androidx.fragment.app.Fragment getInstance(final String numericId, final TranslationDirection translationDirection) {
		Bundle args = new Bundle();
		args.putString(NUMERIC_ID, numericId);
		args.putSerializable(TRANSLATION_DIRECTION, translationDirection);

		TranslationPreferenceFragment fragment = new TranslationPreferenceFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// Overriden methods ------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and removed in onDestroyView, so the receiver only listens while the
		// view exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(translationReciever, new IntentFilter("TRANSLATION_DIRECTION_ACTION"));
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		// Skips unregistering once the fragment is detached, because LocalBroadcastManager needs a
		// Context from the activity.
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(translationReciever);
		}

		super.onDestroyView();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// init settings for this fragment
		addPreferencesFromResource(R.xml.translations_preferences);

		// initialize language keymap
		for (Language language : AppDelegate.getSharedInstance().getLanguages()) {
			langHashMap.put(language.getLang(), language.getName());
		}

		// get numericId from arguments
		numericId = getArguments().getString(NUMERIC_ID);

		// get the current Translation Direction so the user knows what they've set ... if null we start with a default direction
		TranslationDirection currentDirection = (TranslationDirection) getArguments().getSerializable(TRANSLATION_DIRECTION);
		// Runs before onViewCreated, so initalize and the switch always get a non-null direction.
		if (currentDirection != null) {
			currentTranslationDirection = currentDirection;
		} else {
			currentTranslationDirection = new TranslationDirection();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.translation_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save_translation) {
			// This only starts the network request. The screen closes later, when the success
			// broadcast reaches translationReciever.
			save(translationEnable, prefLangCompany, prefLangCustomer);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Find the switch that enables translations
		translationEnable = (SwitchPreferenceCompat) findPreference("translation_enable");

		// configure the indicator view
		activityIndicatorView = getActivity().findViewById(R.id.activity_indicator_view);
		// Clears any leftover text. save later sets the saving message and shows the view.
		activityIndicatorView.setText(null);

		// initalize and configure the fragment
		initalize();

		// ui listener for enabling disabling translations
		translationEnable.setOnPreferenceChangeListener((preferenceat, newValue) -> {
			if (newValue instanceof Boolean) {
				Boolean value = (Boolean) newValue;

				// enable / disable the language lists
				prefLangCompany.setEnabled(value);
				prefLangCustomer.setEnabled(value);
			}
			return true;
		});

		// set the state of the translation enabled switch
		translationEnable.setChecked(currentTranslationDirection.isValid());
	}

	// Private methods  ------------------------------------------------------------

	private void initalize() {

		// set up string arrays to buil the custom lists
		final String[] langEntries = langHashMap.keySet().toArray(new String[langHashMap.keySet().size()]);
		final String[] langEntryValues = langHashMap.values().toArray(new String[langHashMap.values().size()]);

		// setup the ui and configure the component
		prefLangCompany = (ListPreference) findPreference("pref_lang_from");
		prefLangCompany.setValue(currentTranslationDirection.getCompanyLang());
		prefLangCompany.setEnabled(currentTranslationDirection.isValid());
		prefLangCompany.setEntries(langEntryValues);
		prefLangCompany.setEntryValues(langEntries);

		// The summary is filled only when a company language is already set; otherwise it is left
		// as defined.
		if (currentTranslationDirection.isValidCompany()) {
			String value = langHashMap.get(currentTranslationDirection.getCompanyLang());
			prefLangCompany.setSummary(value); // display the currently set lang
		}

		// Each selection writes its code straight into currentTranslationDirection through the
		// setter passed here.
		addOnDirectionChangedCallback(prefLangCompany, TranslationDirection::setCompanyLang);

		prefLangCustomer = (ListPreference) findPreference("pref_lang_to");
		prefLangCustomer.setValue(currentTranslationDirection.getCustomerLang());
		prefLangCustomer.setEntries(langEntryValues);
		prefLangCustomer.setEntryValues(langEntries);
		prefLangCustomer.setEnabled(currentTranslationDirection.isValid());

		if (currentTranslationDirection.isValidCustomer()) {
			String value = langHashMap.get(currentTranslationDirection.getCustomerLang());
			prefLangCustomer.setSummary(value); // display the currently set lang
		}

		addOnDirectionChangedCallback(prefLangCustomer, TranslationDirection::setCustomerLang);
	}

	/**
	 * Lets one listener factory serve both lists by passing in which TranslationDirection setter
	 * to call.
	 */
	interface OnDirectionChanged {
		void onChanged(TranslationDirection direction, String langaugeCode);
	}

	private void save(final SwitchPreferenceCompat settingTranslationEnabled, final ListPreference prefLangCompany, final ListPreference prefLangCustomer) {
		// isChecked holds the opposite of the switch, and switchTranslation tests !isChecked. So a
		// switched-on switch with a valid direction saves both languages, and any other case sends
		// null languages to turn translation off.
		final boolean isChecked = !settingTranslationEnabled.isChecked();
		switchTranslation(isChecked);

		// The indicator stays visible until translationReciever hides it after a successful save.
		activityIndicatorView.setText(getString(R.string.operator_chat_settings_saving_settings_warning));
		activityIndicatorView.setVisibility(View.VISIBLE);
	}

	private void addOnDirectionChangedCallback(final ListPreference listPreference, final OnDirectionChanged onDirectionChanged) {
		// Returning true accepts the new value, so the ListPreference stores it.
		listPreference.setOnPreferenceChangeListener((preference, newValue) -> {
			if (newValue instanceof String) {
				String valueString = (String) newValue;
				onDirectionChanged.onChanged(currentTranslationDirection, valueString);
				listPreference.setSummary(langHashMap.get(valueString));

				// Once a company language is set, the customer list is rebuilt without it: with
				// {de, en, fr} and company de, the customer list offers only en and fr. This runs
				// after a change in either list and always filters by the current company
				// language.
				if (currentTranslationDirection.isValidCompany()) {

					// building a new langMap for the customer so we can filter the prior selection
					TreeMap<String, String> langCustomerHashMap = new TreeMap<>(langHashMap);

					// remove the language selected for the company
					langCustomerHashMap.remove(currentTranslationDirection.getCompanyLang());

					final String[] langEntries = langCustomerHashMap.keySet().toArray(new String[langCustomerHashMap.keySet().size()]);
					final String[] langEntryValues = langCustomerHashMap.values().toArray(new String[langCustomerHashMap.values().size()]);

					// set the values
					TranslationPreferenceFragment.this.prefLangCustomer.setEntries(langEntryValues);
					TranslationPreferenceFragment.this.prefLangCustomer.setEntryValues(langEntries);
				}
			}

			return true;
		});
	}

	private boolean switchTranslation(final boolean isChecked) {
		// if the direction is valid and translations are switched on, save the selected languages.
		if (currentTranslationDirection.isValid() && !isChecked) {
			// Converts the stored language strings into CountryLanguage values for the request.
			CountryLanguage language1 = CountryLanguage.newFromCountryLanguageString(currentTranslationDirection.getCompanyLang());
			CountryLanguage language2 = CountryLanguage.newFromCountryLanguageString(currentTranslationDirection.getCustomerLang());

			Logger.logDebug(this, "Saving translation preferences.");

			ExpertCoreManager.getSharedInstance().getNetworkInterface().saveChatRoomTranslationSettings(numericId, language1, language2, new Blocks.Completion<>(chatRoomTranslationSettings -> {
				Logger.logDebug(TranslationPreferenceFragment.this, "Translation preferences saved.");

				// The completion can arrive after the fragment is detached, and in that case
				// nothing is broadcast.
				final FragmentActivity $activity = getActivity();
				if ($activity == null) {
					return;
				}

				final CountryLanguage $companyLanguage = chatRoomTranslationSettings.companyLanguage;
				final CountryLanguage $customerLanguage = chatRoomTranslationSettings.customerLanguage;
				// A language missing from the server reply becomes an empty string rather than
				// null.
				String companyLang = Utilities.replaceIfNull(($companyLanguage == null ? null : $companyLanguage.toString()), "");
				String customerLang = Utilities.replaceIfNull((($customerLanguage == null) ? null : $customerLanguage.toString()), "");

				// build the new Translation Direction
				TranslationDirection newTranslationDirection = new TranslationDirection(customerLang, companyLang, chatRoomTranslationSettings.isVoiceEnabled);

				// translationReciever in this fragment picks this up, hides the indicator and
				// closes the screen.
				LocalBroadcastManager.getInstance($activity).sendBroadcast(new Intent("TRANSLATION_DIRECTION_ACTION")
						.putExtra(TRANSLATION_DIRECTION, newTranslationDirection));

			}, error -> {
				Logger.logError(TranslationPreferenceFragment.this, "Failed to save translation preferences.", error);
			}));

			return true;

		} else if (currentTranslationDirection.isValid() && !isChecked) {
			return false;
		}

		// otherwise turn translations off.
		ExpertCoreManager.getSharedInstance().getNetworkInterface().saveChatRoomTranslationSettings(numericId, null, null, new Blocks.Completion<>(chatRoomTranslationSettings -> {
			Logger.logDebug(TranslationPreferenceFragment.this, "Translation preferences saved.");

			final FragmentActivity $activity = getActivity();
			if ($activity == null) {
				return;
			}

			final CountryLanguage $companyLanguage = chatRoomTranslationSettings.companyLanguage;
			final CountryLanguage $customerLanguage = chatRoomTranslationSettings.customerLanguage;
			String companyLang = Utilities.replaceIfNull(($companyLanguage == null ? null : $companyLanguage.toString()), "");
			String customerLang = Utilities.replaceIfNull((($customerLanguage == null) ? null : $customerLanguage.toString()), "");

			// build the new Translation Direction
			TranslationDirection newTranslationDirection = new TranslationDirection(customerLang, companyLang, chatRoomTranslationSettings.isVoiceEnabled);

			LocalBroadcastManager.getInstance($activity).sendBroadcast(new Intent("TRANSLATION_DIRECTION_ACTION")
					.putExtra(TRANSLATION_DIRECTION, newTranslationDirection));

		}, error -> {
			Logger.logError(TranslationPreferenceFragment.this, "Failed to save translation preferences.", error);
		}));

		return false;
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		super.onDisplayPreferenceDialog(preference);
	}

	BroadcastReceiver translationReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Sent once the translation settings have been saved
			TranslationDirection newTranslationDirection = (TranslationDirection) intent.getSerializableExtra(TRANSLATION_DIRECTION);

			// Touches the views only while still attached. Each successful save, whether it set or
			// cleared translation, ends by finishing the activity.
			if (getActivity() != null) {
				activityIndicatorView.setVisibility(View.GONE);
				activityIndicatorView.setText(null);
				getActivity().finish(); // Close the screen once the settings are saved
			}
		}
	};

}
