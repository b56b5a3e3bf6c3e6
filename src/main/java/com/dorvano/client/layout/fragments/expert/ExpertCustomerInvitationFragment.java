/*
 * Builds a form screen from which an expert invites a customer, either by fetching a shareable
 * link or by having an SMS sent to a phone number. Three spinners pick expiration, platform and
 * visibility; each choice is held in a field, written to Persistence when it changes and restored
 * from there when a new instance is built. The two action handlers read those choices, check the
 * operator from ExpertCoreManager and call its network interface, then show a share chooser or an
 * alert depending on the outcome. Focus on the two text fields drives the soft keyboard through a
 * short timer, and leaving the prefix field saves its text. All listeners hold the fragment only
 * through weak references.
 */
package com.dorvano.client.layout.fragments.expert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.dorvano.client.R;
import com.dorvano.client.databinding.ExpertCustomerInvitationFragmentBinding;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ExpertCustomerInvitationFragment extends Fragment {

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// ExpirationItem
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private enum ExpirationItem {
		/**
		 * Declaration order is also spinner order: the adapter is built from values() and
		 * selections use ordinal(), so reordering constants moves both together, while persisted
		 * choices survive because they are stored as strings, not positions.
		 */
		HOURS_1(R.string.general_time_hours, 1, "1h", "1h"),
		HOURS_4(R.string.general_time_hours, 4, "4h", "4h"),
		HOURS_8(R.string.general_time_hours, 8, "8h", "8h"),
		DAYS_1(R.string.general_time_days, 1, "1d", "1d"),
		WEEKS_1(R.string.general_time_weeks, 1, "1w", "1w"),
		MONTHS_1(R.string.general_time_months, 1, "1M", "1M"),
		YEARS_1(R.string.general_time_years, 1, "1y", "1y"),
		YEARS_10(R.string.general_time_years, 10, "10y", "10y");

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Properties
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		private String _networkValue;
		/**
		 * Network and persistence codes are kept apart, even though every constant here passes the
		 * same string for both.
		 */
		private String _persistenceValue;

		/**
		 * The title needs a Context to resolve its resource string, so it is produced on demand
		 * from the Context given to getTitleValue.
		 */
		private ParameterizedLazy<String, Context> _titleValue;

		public String getNetworkValue() { return _networkValue; }
		public String getPersistenceValue() { return _persistenceValue; }

		public String getTitleValue(@NonNull Context context) {
			return _titleValue.get(context);
		}

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Accessors
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		public static ExpirationItem getForNetworkValue(String networkValue) {
			// A null code yields null without searching; a code matching no constant also yields
			// whatever seekEnumValue returns for no match, which the field initializers below
			// replace with the first constant.
			return (networkValue == null) ?
					null :
					Utilities.seekEnumValue(values(), x -> x.getNetworkValue().equals(networkValue));
		}

		public static ExpirationItem getForPersistenceValue(String persistenceValue) {
			return (persistenceValue == null) ?
					null :
					Utilities.seekEnumValue(values(), x -> x.getPersistenceValue().equals(persistenceValue));
		}

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Lifecycle
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		ExpirationItem(
			@StringRes int templateResId,
			int value,
			String networkValue,
			String persistenceValue
		) {
			_networkValue = networkValue;
			_persistenceValue = persistenceValue;

			// The title is the unit string, a colon and the count; for example YEARS_10 with a
			// unit string of "Years" gives "Years: 10", formatted with the device's default
			// locale.
			_titleValue = ParameterizedLazy.newInstance(x -> String.format(Locale.getDefault(),
					"%s: %d",
					x.getString(templateResId),
					value));
		}

	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// PlatformItem
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private enum PlatformItem {
		/**
		 * Unlike the expiration entries, titles here are plain string resources, resolved by the
		 * caller with context.getString.
		 */
		APP(R.string.operator_customer_invitation_platform_value_app, "app", "app"),
		WEB(R.string.operator_customer_invitation_platform_value_web, "web", "web");

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Properties
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		private String _networkValue;
		private String _persistenceValue;

		@StringRes
		private int _titleValue;

		public String getNetworkValue() { return _networkValue; }
		public String getPersistenceValue() { return _persistenceValue; }

		@StringRes
		public int getTitleValue() { return _titleValue; }

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Accessors
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		public static PlatformItem getForNetworkValue(String networkValue) {
			return (networkValue == null) ?
					null :
					Utilities.seekEnumValue(values(), x -> x.getNetworkValue().equals(networkValue));
		}

		public static PlatformItem getForPersistenceValue(String persistenceValue) {
			return (persistenceValue == null) ?
					null :
					Utilities.seekEnumValue(values(), x -> x.getPersistenceValue().equals(persistenceValue));
		}

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Lifecycle
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		PlatformItem(@StringRes int titleValue,
					 String networkValue, String persistenceValue) {
			_networkValue = networkValue;
			_persistenceValue = persistenceValue;
			_titleValue = titleValue;
		}

	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// VisibilityItem
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private enum VisibilityItem {
		/**
		 * The network value is a boolean sent as the request's visibility flag: COMPANY sends
		 * false and OPERATOR sends true.
		 */
		COMPANY(R.string.operator_customer_invitation_visibility_value_company, false, "company"),
		OPERATOR(R.string.operator_customer_invitation_visibility_value_operator, true, "operator");

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Properties
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		private boolean _networkValue;
		private String _persistenceValue;

		@StringRes
		private int _titleValue;

		public boolean getNetworkValue() { return _networkValue; }
		public String getPersistenceValue() { return _persistenceValue; }

		@StringRes
		public int getTitleValue() { return _titleValue; }

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Accessors
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		public static VisibilityItem getForNetworkValue(boolean networkValue) {
			// No null guard is needed for a primitive, and since the two constants cover both
			// boolean values, every input finds a match.
			return Utilities.seekEnumValue(values(), x -> x.getNetworkValue() == networkValue);
		}

		public static VisibilityItem getForPersistenceValue(String persistenceValue) {
			return (persistenceValue == null) ?
					null :
					Utilities.seekEnumValue(values(), x -> x.getPersistenceValue().equals(persistenceValue));
		}

		// +++++++++++++++++++++++++++++++++++++++++++++++++
		// Lifecycle
		// +++++++++++++++++++++++++++++++++++++++++++++++++

		VisibilityItem(@StringRes int titleValue,
					   boolean networkValue, String persistenceValue) {
			_networkValue = networkValue;
			_persistenceValue = persistenceValue;
			_titleValue = titleValue;
		}

	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Constants
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private static int KEYBOARD_TIMER_MILLIS = 300;

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Properties
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	@NonNull
	private ExpirationItem _selectedExpirationItem = Utilities.replaceIfNull(ExpirationItem.getForPersistenceValue(Persistence.getExpertCustomerInvitationExpiration()), () -> Objects.requireNonNull(Utilities.getFirstArrayItem(ExpirationItem.values())));
	@NonNull
	private ExpirationItem getSelectedExpirationItem() { return _selectedExpirationItem; }
	/**
	 * Setters are the single path for changing a choice: they store it, persist its string code,
	 * then mirror it in the spinner only while a view and binding exist.
	 */
	private void setSelectedExpirationItem(@NonNull ExpirationItem value) {
		// The identity check stops a loop: setSelection below makes the spinner fire
		// onItemSelected, which calls this setter again with the same value and returns here.
		if (_selectedExpirationItem == value) return;
		_selectedExpirationItem = value;
		Persistence.setExpertCustomerInvitationExpiration(value.getPersistenceValue());

		// Before onViewCreated or after onDestroyView the choice is still stored and persisted;
		// the spinner picks it up from getSelected... when it is next set up.
		if (!isViewCreated()) return;

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		// Spinner positions equal ordinals because setUpExpirationField fills the adapter in
		// values() order.
		binding.expirationField.setSelection(value.ordinal());
	}

	/**
	 * Like the expiration choice, this starts from the persisted string mapped back to a constant;
	 * a missing or unknown string falls back to the first constant, APP.
	 */
	@NonNull
	private PlatformItem _selectedPlatformItem = Utilities.replaceIfNull(PlatformItem.getForPersistenceValue(Persistence.getExpertCustomerInvitationPlatform()), () -> Objects.requireNonNull(Utilities.getFirstArrayItem(PlatformItem.values())));
	@NonNull
	private PlatformItem getSelectedPlatformItem() { return _selectedPlatformItem; }
	private void setSelectedPlatformItem(@NonNull PlatformItem value) {
		if (_selectedPlatformItem == value) return;
		_selectedPlatformItem = value;
		Persistence.setExpertCustomerInvitationPlatform(value.getPersistenceValue());

		if (!isViewCreated()) return;

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		binding.platformField.setSelection(value.ordinal());
		// Platform is the only choice that changes the layout, so only this setter refreshes which
		// rows are shown.
		updateFormFieldsVisibility(binding);
	}

	/**
	 * Initial value from persistence, falling back to the first constant, COMPANY, when nothing
	 * usable is stored.
	 */
	@NonNull
	private VisibilityItem _selectedVisibilityItem = Utilities.replaceIfNull(VisibilityItem.getForPersistenceValue(Persistence.getExpertCustomerInvitationVisibility()), () -> Objects.requireNonNull(Utilities.getFirstArrayItem(VisibilityItem.values())));
	@NonNull
	private VisibilityItem getSelectedVisibilityItem() { return _selectedVisibilityItem; }
	private void setSelectedVisibilityItem(@NonNull VisibilityItem value) {
		if (_selectedVisibilityItem == value) return;
		_selectedVisibilityItem = value;
		Persistence.setExpertCustomerInvitationVisibility(value.getPersistenceValue());

		if (!isViewCreated()) return;

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		binding.visibilityField.setSelection(value.ordinal());
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// References
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	@Nullable
	private ExpertCustomerInvitationFragmentBinding _binding;
	@Nullable
	private ExpertCustomerInvitationFragmentBinding getBinding() { return _binding; }
	private void setBinding(@Nullable ExpertCustomerInvitationFragmentBinding value) { _binding = value; }

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// State
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	@Nullable
	private WeakReference<EditText> _currentField;
	@Nullable
	private EditText getCurrentField() { return Utilities.unwrapObject(_currentField); }
	/**
	 * Called by the focus listener with the newly focused field, or with null when a field loses
	 * focus; the field is held weakly so a destroyed view is not kept alive.
	 */
	private void setCurrentField(@Nullable EditText value) {
		// This is the previously focused field, needed both for the keyboard timer and for the
		// save below.
		EditText currentField = getCurrentField();
		if (currentField == value) return;

		// A focus move from one text field to the other usually arrives as a loss followed by a
		// gain, so the timer started by the loss is cancelled by the gain before its delay ends.
		if (value == null) {
			// No field has focus anymore: hide the keyboard after a short delay,
			// unless another field gains focus in the meantime.
			setUpKeyboardTimer(currentField);
		}
		else {
			// Another field gained focus: cancel the pending keyboard hiding.
			tearDownKeyboardTimer();
		}

		// showSoftKeyboard ignores null, so the call below only acts when a field gained focus.
		_currentField = Utilities.weakWrapObject(value);

		// Show the keyboard for the newly focused field.
		showSoftKeyboard(value);

		/* Execute side effects */

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		// The prefix is saved when focus leaves its field, whether to the number field or to
		// nothing; onPause clears focus, so a prefix being edited is also saved when the screen
		// pauses.
		if (currentField == binding.phonePrefixField) {
			Persistence.setExpertCustomerInvitationPhonePrefix(currentField.getText().toString().trim());
		}
	}

	/**
	 * At most one pending hide is tracked here; it is cleared when it fires or when another field
	 * takes focus.
	 */
	@Nullable
	private CountDownTimer _keyboardTimer;
	@Nullable
	private CountDownTimer getKeyboardTimer() { return _keyboardTimer; }
	private void setKeyboardTimer(@Nullable CountDownTimer value) { _keyboardTimer = value; }

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Construction
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	/**
	 * Use this factory method to create a new instance of this fragment.
	 *
	 * @return A new instance of {@link ExpertCustomerInvitationFragment}.
	 */
	@NonNull
	public static ExpertCustomerInvitationFragment newInstance() { return new ExpertCustomerInvitationFragment(); }

	// Public, so the fragment manager can re-create the fragment when it restores the activity.
	public ExpertCustomerInvitationFragment() { }

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Utilities
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private void clearFocusOnCurrentField() {
		// Clearing focus makes the focus listener call setCurrentField(null), which starts the
		// delayed keyboard hide and saves the prefix if needed.
		EditText field = getCurrentField();
		if (field == null) return;

		field.clearFocus();
	}

	private void hideSoftKeyboard(@Nullable View view) {
		if (view == null) return;

		FragmentActivity activity = getActivity();
		if (activity == null) return;

		InputMethodManager manager = Utilities.filterByType(activity.getSystemService(Context.INPUT_METHOD_SERVICE), InputMethodManager.class);
		if (manager == null) return;

		// The window token comes from the root view, so hiding works for any view passed from this
		// window.
		manager.hideSoftInputFromWindow(view.getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void setUpButtons(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		// The lambdas capture only a weak reference, so the buttons do not keep the fragment
		// reachable; a click after it is gone does nothing.
		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		binding.linkButton.setOnClickListener(v -> {
			Button button = Utilities.filterByType(v, Button.class);
			if (button == null) return;

			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return;

			strongThis.onLinkButtonClicked(button);
		});
		binding.smsButton.setOnClickListener(v -> {
			Button button = Utilities.filterByType(v, Button.class);
			if (button == null) return;

			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return;

			strongThis.onSMSButtonClicked(button);
		});
	}

	private void setUpExpirationField(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		/* Guard against missing context. */

		Context context = getContext();
		if (context == null) return;

		/* Set up UI */

		final ExpirationItem[] items = ExpirationItem.values();

		// Titles are added in values() order so list position, ordinal and the items array index
		// all match.
		List<String> adapterItems = new ArrayList<>(items.length);
		for (ExpirationItem item : items) adapterItems.add(item.getTitleValue(context));

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, adapterItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner expirationField = binding.expirationField;
		expirationField.setAdapter(adapter);
		// Selecting the current choice before attaching the listener means the spinner's first
		// selection callback reports the same item, which the setter ignores.
		expirationField.setSelection(getSelectedExpirationItem().ordinal());

		/* Manage item selection */

		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		expirationField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the same items array the adapter was built from, so it stays in
				// range.
				final ExpirationItem item = items[position];
				if (item == null) return;

				ExpertCustomerInvitationFragment strongThis = weakThis.get();
				if (strongThis == null) return;

				strongThis.setSelectedExpirationItem(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				/* Observe unselection, unused. */
			}

		});
	}

	private void setUpFieldsFocusListener(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		// One listener serves both text fields: gaining focus passes the field, losing focus
		// passes null.
		View.OnFocusChangeListener l = (v, hasFocus) -> {
			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return;

			strongThis.setCurrentField(hasFocus ? Utilities.filterByType(v, EditText.class) : null);

		};

		binding.phoneNumberField.setOnFocusChangeListener(l);
		binding.phonePrefixField.setOnFocusChangeListener(l);
	}

	private void setUpFieldsTouchListener(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		// Returning false leaves the touch unconsumed, so the spinner still opens; clearing text
		// focus first lets the keyboard hide.
		View.OnTouchListener l = (View.OnTouchListener) (v, event) -> {
			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return false;

			strongThis.clearFocusOnCurrentField();
			return false;
		};

		binding.expirationField.setOnTouchListener(l);
		binding.platformField.setOnTouchListener(l);
		binding.visibilityField.setOnTouchListener(l);
	}

	private void setUpKeyboardTimer(@Nullable View keyboardProvider) {
		if (keyboardProvider == null) return;

		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		// When the 300 ms delay ends the keyboard is hidden using the field that lost focus, then
		// the timer reference is dropped.
		CountDownTimer timer = Timers.newCountDownTimer(KEYBOARD_TIMER_MILLIS, x -> {
			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return;

			/* Execute side effects */

			strongThis.hideSoftKeyboard(keyboardProvider);
			strongThis.tearDownKeyboardTimer();
		});
		setKeyboardTimer(timer);
		timer.start();
	}

	private void setUpPlatformField(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		/* Guard against missing context. */

		final Context context = getContext();
		if (context == null) return;

		/* Set up UI */

		final PlatformItem[] items = PlatformItem.values();

		List<String> adapterItems = new ArrayList<>(items.length);
		// Built the same way as the expiration list, so index, ordinal and position match here
		// too.
		for (PlatformItem item : items) adapterItems.add(context.getString(item.getTitleValue()));

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, adapterItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner platformField = binding.platformField;
		platformField.setAdapter(adapter);
		platformField.setSelection(getSelectedPlatformItem().ordinal());

		/* Manage item selection */

		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		platformField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final PlatformItem item = items[position];
				if (item == null) return;

				ExpertCustomerInvitationFragment strongThis = weakThis.get();
				if (strongThis == null) return;

				strongThis.setSelectedPlatformItem(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				/* Observe unselection, unused. */
			}

		});
	}

	private void setUpVisibilityField(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		/* Guard against missing context. */

		final Context context = getContext();
		if (context == null) return;

		/* Set up UI */

		final VisibilityItem[] items = VisibilityItem.values();

		List<String> adapterItems = new ArrayList<>(items.length);
		// Same order rule as the other spinners: index in items equals ordinal and spinner
		// position.
		for (VisibilityItem item : items) adapterItems.add(context.getString(item.getTitleValue()));

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, adapterItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner visibilityField = binding.visibilityField;
		visibilityField.setAdapter(adapter);
		visibilityField.setSelection(getSelectedVisibilityItem().ordinal());

		/* Manage item selection */

		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		visibilityField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final VisibilityItem item = items[position];
				if (item == null) return;

				ExpertCustomerInvitationFragment strongThis = weakThis.get();
				if (strongThis == null) return;

				strongThis.setSelectedVisibilityItem(item);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				/* Observe unselection, unused. */
			}

		});
	}

	private void setUpTapGestureRecognizer(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		final WeakReference<ExpertCustomerInvitationFragment> weakThis = new WeakReference<>(this);
		// Tapping empty content clears text focus, which in turn hides the keyboard after the
		// timer delay.
		binding.contentView.setOnClickListener(x -> {
			ExpertCustomerInvitationFragment strongThis = weakThis.get();
			if (strongThis == null) return;

			strongThis.clearFocusOnCurrentField();
		});
	}

	@Override
	protected void setVisibilityBottomNavigation(boolean value) {
		// The requested value is ignored and false is always passed, so the bottom navigation
		// stays hidden while this screen asks for it.
		super.setVisibilityBottomNavigation(false);
	}

	private void showSoftKeyboard(@Nullable View view) {
		if (view == null) return;

		FragmentActivity activity = getActivity();
		if (activity == null) return;

		InputMethodManager manager = Utilities.filterByType(activity.getSystemService(Context.INPUT_METHOD_SERVICE), InputMethodManager.class);
		if (manager == null) return;

		// SHOW_IMPLICIT asks for the keyboard without forcing it; the system may decline.
		manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	private void tearDownKeyboardTimer() {
		CountDownTimer timer = getKeyboardTimer();
		if (timer == null) return;

		// Cancelling before dropping the reference prevents a stale hide from running after focus
		// returned.
		timer.cancel();
		setKeyboardTimer(null);
	}

	private void updateFormFieldsVisibility(@NonNull ExpertCustomerInvitationFragmentBinding binding) {
		// The APP platform hides the bottom line, expiration row and visibility row; WEB shows
		// them, so those choices are only editable for WEB, though all three are sent with every
		// request.
		int visibility = (getSelectedPlatformItem() == PlatformItem.APP) ?
				View.GONE :
				View.VISIBLE;
		binding.bottomLine.setVisibility(visibility);
		binding.expirationRow.setVisibility(visibility);
		binding.visibilityRow.setVisibility(visibility);
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Actions
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	private void onLinkButtonClicked(@NonNull Button linkButton) {
		// Clearing focus first saves any prefix being edited and starts hiding the keyboard.
		clearFocusOnCurrentField();

		/* Abort on missing arguments. */

		final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
		final String logTag = getLogTag();

		// Each missing piece is logged and the click ends silently, with no dialog shown.
		final Expert operator = coreManager.getOperator();
		if (operator == null) {
			Logger.logError(logTag, "Missing operator.");
			return;
		}

		final String operatorName = operator.userName;
		if (Strings.isEmptyString(operatorName)) {
			Logger.logError(logTag, "Missing operator name.");
			return;
		}

		final String token = operator.webToken;
		if (Strings.isNullOrEmptyString(token)) {
			Logger.logError(logTag, "Missing webToken.");
			return;
		}

		/* Run network job. */

		final String expiration = getSelectedExpirationItem().getNetworkValue();
		final String platform = getSelectedPlatformItem().getNetworkValue();
		final boolean visibility = getSelectedVisibilityItem().getNetworkValue();

		// On success the returned Uri goes straight to shareLinkURI; on failure a generic error
		// alert is shown.
		coreManager.getNetworkInterface().inviteCustomerByLink(operatorName, token, platform, expiration, visibility, new Blocks.Completion<>(this::shareLinkURI, x -> {
			Logger.logError(logTag, "Failed to fetch link to invite customer.", x);
			// The screen may have been left while the request ran.
			if (!isAdded()) return;

			String title = getString(R.string.general_error);
			Dialogs.Button cancel = new Dialogs.Button(getString(R.string.general_ok));
			// Only an OK button is offered here, unlike the SMS failure path, which may add a link
			// option.
			DialogManager.presentAlert(title, null, null, cancel, null, 0, DialogManager.DEFAULT_ERROR_PRIORITY);
		}));
	}

	private void shareLinkURI(@NonNull Uri uri) {
		// The screen may have been left while the request ran.
		if (!isAdded()) return;

		/* Display sharing UI. */

		Intent intent = new Intent();
		// The link travels as plain text in an ACTION_SEND intent; the chooser has no title, and
		// the user picks the receiving app.
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
		intent.setType("text/plain");
		startActivity(Intent.createChooser(intent, null));
	}

	private void onSMSButtonClicked(@NonNull Button smsButton) {
		clearFocusOnCurrentField();

		/* Abort on missing arguments. */

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		// Both parts are trimmed before checking, so whitespace-only input counts as empty.
		final String number = binding.phoneNumberField.getText().toString().trim();
		final String prefix = binding.phonePrefixField.getText().toString().trim();
		// When either part is empty the placeholder string is shown as the alert title and no
		// request is made.
		if (Strings.isNullOrEmptyString(number) || Strings.isNullOrEmptyString(prefix)) {
			String title = getString(R.string.operator_customer_invitation_phone_number_placeholder);
			Dialogs.Button cancel = new Dialogs.Button(getString(R.string.general_ok));
			DialogManager.presentAlert(title, null, null, cancel, null, 4000, DialogManager.DEFAULT_ERROR_PRIORITY);
			return;
		}

		final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
		final String logTag = getLogTag();

		final Expert operator = coreManager.getOperator();
		if (operator == null) {
			Logger.logError(logTag, "Missing operator.");
			return;
		}

		final String operatorName = operator.userName;
		if (Strings.isEmptyString(operatorName)) {
			Logger.logError(logTag, "Missing operator name.");
			return;
		}

		final String token = operator.webToken;
		if (Strings.isNullOrEmptyString(token)) {
			Logger.logError(logTag, "Missing webToken.");
			return;
		}

		/* Run network job. */

		final String expiration = getSelectedExpirationItem().getNetworkValue();
		final String platform = getSelectedPlatformItem().getNetworkValue();
		final boolean visibility = getSelectedVisibilityItem().getNetworkValue();

		// The number is sent as prefix and digits joined with no separator; for example prefix
		// "+1" and number "5550100" become "+15550100".
		coreManager.getNetworkInterface().inviteCustomerBySMS(operatorName, token, prefix + number, platform, expiration, visibility, new Blocks.SimpleCompletion(() -> {
			// The screen may have been left while the request ran.
			if (!isAdded()) return;

			String title = getString(R.string.operator_customer_invitation_sms_sent);
			Dialogs.Button cancel = new Dialogs.Button(getString(R.string.general_ok));
			DialogManager.presentAlert(title, null, null, cancel, null, 4000);
		}, x -> {
			Logger.logError(logTag, "Failed to send SMS message to invite customer.", x);
			if (!isAdded()) return;

			/* Prepare error dialog. */

			// The dialog comes with a cancel button and optionally with a
			// confirm button as well, which allows to fall back to the
			// link-based invitation method.
			// When the error returned is a Nexmo one then its code is
			// mapped to localized descriptions.

			Dialogs.Button confirm = null;
			String description = null;
			// Only errors of this type carry a domain, code and extras; any other failure leaves
			// description null and offers just an OK button.
			com.jackfelle.jfkit.data.Error error = Utilities.filterByType(x, com.jackfelle.jfkit.data.Error.class);
			if (error != null) {
				String domain = error.getDomain();
				int errorCode = error.getCode();

				// Retrieve the link URI from the error to offer the followup
				// option to use the link based invitation method.

				Map<String, ?> extras = error.getUserInfo();
				// A Uri under "linkURI" in the error's extras enables the fallback button; a
				// missing key or a value of another type leaves uri null.
				final Uri uri = (extras == null) ?
						null :
						Utilities.filterByType(extras.get("linkURI"), Uri.class);

				// Map the error to a description string.

				if (Utilities.areObjectsEqual(domain, ErrorFactory.NEXMO_DOMAIN)) {
					// In this domain codes 6, 9 and -1 map to their own strings; any other code
					// gets the generic string with the code appended, for example code 15 gives
					// "<generic text> 15".
					switch (errorCode) {
						case 6:
							description = getString(R.string.operator_customer_invitation_sms_wrong_phone_number);
							break;
						case 9:
							description = getString(R.string.operator_customer_invitation_sms_no_credit);
							break;
						case -1:
							description = getString(R.string.operator_customer_invitation_sms_free_exausted);
							break;
						default:
							description = String.format(Locale.getDefault(),
									"%s %d",
									getString(R.string.operator_customer_invitation_sms_nexmo_error),
									errorCode);
							break;
					}
				}
				else if (Utilities.areObjectsEqual(domain, ErrorFactory.SERVER_DOMAIN)) {
					// Only code 610 has a description in this domain; other codes keep description
					// null, so the alert shows just the title.
					switch (errorCode) {
						case 610:
							description = getString(R.string.operator_customer_invitation_sms_license_exausted);
							break;
						default:
							break;
					}
				}

				// The link fallback is offered whenever the Uri is present, whatever the domain or
				// code.
				if (uri != null) {
					confirm = new Dialogs.Button(getString(R.string.operator_customer_invitation_link_button_title), () -> shareLinkURI(uri));
				}
			}

			String title = getString(R.string.general_error);
			// With a fallback button the dismiss button reads Cancel; without one it reads OK.
			Dialogs.Button cancel = new Dialogs.Button(getString((confirm == null) ? R.string.general_ok : R.string.general_cancel));
			DialogManager.presentAlert(title, description, confirm, cancel, null, 0, DialogManager.DEFAULT_ERROR_PRIORITY);
		}));
	}

	// +++++++++++++++++++++++++++++++++++++++++++++++++
	// Android
	// +++++++++++++++++++++++++++++++++++++++++++++++++

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		/* Inflate a new layout. */

		ExpertCustomerInvitationFragmentBinding binding =
				DataBindingUtil.inflate(inflater, R.layout.expert_customer_invitation_fragment, container, false);
		// Stored so setters and click handlers can reach the views; attachToParent is false
		// because the fragment system attaches the returned root.
		setBinding(binding);

		return binding.getRoot();
	}

	@Override
	public void onDestroyView() {
		// Dropping the binding makes later setter calls skip their UI updates instead of touching
		// destroyed views.
		setBinding(null);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Clearing focus before pausing saves a prefix being edited and starts hiding the
		// keyboard.
		clearFocusOnCurrentField();
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		/* Set up UI */

		ExpertCustomerInvitationFragmentBinding binding = getBinding();
		if (binding == null) return;

		// The number field starts empty each time the view is created; only the prefix is restored
		// from persistence.
		binding.phoneNumberField.setText(null);
		binding.phonePrefixField.setText(Persistence.getExpertCustomerInvitationPhonePrefix());

		// Each setup step wires listeners or adapters onto this binding; the spinner steps need a
		// Context and do nothing without one.
		setUpButtons(binding);
		setUpExpirationField(binding);
		setUpFieldsFocusListener(binding);
		setUpFieldsTouchListener(binding);
		setUpPlatformField(binding);
		setUpTapGestureRecognizer(binding);
		setUpVisibilityField(binding);

		// Applies the current platform to the optional rows, since the platform setter only does
		// this on a later change.
		updateFormFieldsVisibility(binding);
	}

}
