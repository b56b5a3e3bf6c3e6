/*
 * Screen for entering a six-digit session code with an on-screen numeric keypad, with pasting from
 * the clipboard on long click. onCreateView inflates the data binding and takes the nested header
 * binding from it. onPrepareLayout wires the keypad and long-click listeners, restores the last
 * validated code and sets localized texts, falling back to string resources. Each key press goes
 * through updateView, which keeps the raw digits in mBinding and a dash-grouped copy in the header
 * binding. onClickNumberComplete saves the raw code and passes it to the host listener for
 * checking. onUpdateLayout applies skin colors, and the bottom navigation is always hidden.
 */
package com.dorvano.client.layout.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.application.AppSkin;
import com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeBinding;
import com.dorvano.client.databinding.HeaderCustomerSessionCodeStartNewAssistanceBinding;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.OnActyNumericKeypadListener;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.SessionCode;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeCustomerSessionIdFragment extends Fragment implements OnActyNumericKeypadListener {

    //region Variables
    private FragmentHomeCustomerSessionCodeBinding mBinding = null;
    /**
     * Refers to the included header layout inside mBinding, so it is valid only after
     * onCreateView.
     */
    private HeaderCustomerSessionCodeStartNewAssistanceBinding mBindingHeader= null;

    /**
     * Caps keypad entry and is also the exact length that a pasted code must have.
     */
    private int CODE_LENGTH = 6;

    private String _sessionCode;

    /**
     * Set only when the user completes entry, so getSessionCode returns the last submitted code,
     * not the one being typed.
     */
    private void setSessionCode(String sk)
    {
        _sessionCode = sk;

    }
    public String getSessionCode()
    {
        return _sessionCode;
    }
    //endregion


    public HomeCustomerSessionIdFragment() {
        // Required empty public constructor
    }

    public static HomeCustomerSessionIdFragment newInstance() {
        HomeCustomerSessionIdFragment fragment = new HomeCustomerSessionIdFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mBinding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_home_customer_session_code, container,
                false);
        // The header binding is taken from the main binding, so both always refer to the same
        // inflated view tree.
        mBindingHeader = mBinding.headerStartNewAssistance;


        // Hides the system keyboard for the code field; digits are entered through the keypad
        // callbacks instead.
        hideSoftKeyboard(mBindingHeader.editTextHomeOperatorSessioncode);

        return mBinding.getRoot();
    }

    private void hideSoftKeyboard(View v) {
        // Uses getActivity() without a null check, so it must run while the fragment is attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Handles the long click on the session code input.
     */
    private void pasteSessionCodeFromClipboard() {
        // Retrieve current clipboard primary clip.
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null) {
            // No data.
            return;
        }

        // Retrieve first item of the primary clip.
        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            // No data.
            return;
        }

        // Check if contains a suitable session code.
        CharSequence text = item.getText();
        // Accepts only exactly six characters, all of them digits: "123456" is pasted, while
        // "12345" or "12a456" are silently ignored.
        if (text != null && text.length() == CODE_LENGTH && Strings.isStringMadeOfCharacters(text.toString(), "0123456789")) {
            // Set the session code to input.
            String sessionCode = text.toString();
            // The header gets the formatted form for display and the main binding gets the raw
            // digits; a paste replaces any partly typed code.
            mBindingHeader.setValueViewSessionCode(AppGlobals.formatNumericID(sessionCode));
            mBinding.setValueSessionCode(sessionCode);

            // Tell the user that the session code was pasted.
            Toast toast = Toast.makeText(getActivity(), "Copied from the clipboard.", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    //region Lifecycle
    @Override
    public void onDestroy()
    {
        // Parent.
        super.onDestroy();
    }
    //endregion

    //region Layout
    @Override
    protected void onUpdateLayout(View view)
    {
        // Parent.
        super.onUpdateLayout(view);

        // Get layout resources.
        final Context context = view.getContext();
        final LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        final int customerHomeSessionCodeControlTextHighlightedColor = layoutResourcesFactory.getTitleTextColor(context);
        final Drawable customerHomeSessionCodeControlButtonBackground = layoutResourcesFactory.getButtonBackgroundForCustomerHomeSessionCodeScreen(context);
        final int statusBarBackground = layoutResourcesFactory.getStatusBarBackgroundColor(context);
        final int buttonTextColor = layoutResourcesFactory.getButtonTextColor(context);
        final int textColor = layoutResourcesFactory.getTextColor(context);
        final int topBarBackgroundColor = layoutResourcesFactory.getTopBarBackgroundColor(context);

        // The status bar color is set only when an activity with a window exists; listed failures
        // are logged instead of thrown.
        if (getActivity() != null)
            if (getActivity().getWindow() != null)
            {
                try {
                    getActivity().getWindow().setStatusBarColor(statusBarBackground);
                }
                catch (NullPointerException | Resources.NotFoundException exception) {
                    Logger.logError(this, "Failed to set status bar color.", exception);
                }
            }

        // Customer button.
        if (customerHomeSessionCodeControlButtonBackground != null) {
            // The button is restyled only when the skin supplies a background; otherwise its text
            // color is left as set in the layout.
            Button customerButton = view.findViewById(R.id.btnStart0);
            customerButton.setBackground(customerHomeSessionCodeControlButtonBackground);
            customerButton.setTextColor(buttonTextColor);
        }

        // The toolbar belongs to the activity, not this fragment, and may be absent, so it is
        // null-checked.
        Toolbar toolbar = getActivity().findViewById(R.id.action_bar);
        if(toolbar != null)
        {
            ColorDrawable background = new ColorDrawable(topBarBackgroundColor);
            toolbar.setBackgroundDrawable(background);
        }

        // Title bar.
        TextView textViewTitle = view.findViewById(R.id.typeSessionCode);
        textViewTitle.setTextColor(customerHomeSessionCodeControlTextHighlightedColor);

        // Content bar.
        TextView textViewContent = view.findViewById(R.id.content);
        textViewContent.setTextColor(textColor);


    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        // Parent.
        super.onPrepareLayout(view, savedInstanceState);

        // Set the keypad listener.
        mBinding.setListener(this);

        // The long-click listener captures only a weak reference, so the view does not keep the
        // fragment alive.
        WeakReference<HomeCustomerSessionIdFragment> weakSelf = new WeakReference<>(this);

        mBindingHeader.editTextHomeOperatorSessioncode.setOnLongClickListener((view1) ->
        {
            Utilities.ifLet(weakSelf.get(), homeCustomerSessionCodeFragment -> {
                homeCustomerSessionCodeFragment.pasteSessionCodeFromClipboard();
            });
            // Returning true consumes the long click, so the view's default long-press handling
            // does not run.
            return true;
        });

        // Restore the last validated session code, if any.
        String lastValidatedSessionCode = Persistence.getCustomerLastValidatedSessionCode();
        if (!Strings.isNullOrEmptyString(lastValidatedSessionCode))
        {
            // Put the last session code in input.
            mBinding.setValueSessionCode(lastValidatedSessionCode);
            // An EditText is neither a Button nor an ImageView, so updateView leaves the restored
            // code unchanged and only refreshes the formatted header, for example "123456" becomes
            // "123-456".
            updateView(view.findViewById(R.id.editTextHomeOperatorSessioncode));
        }
        // Only the language part of the default locale is used, such as "en".
        String defaultCountryLanguageString = Locale.getDefault().getLanguage();
        // Falls back to a default CountryLanguage when the language string cannot be parsed.
        CountryLanguage countryLanguage = Utilities.replaceIfNull(CountryLanguage.newFromCountryLanguageString(defaultCountryLanguageString), CountryLanguage::new);

        // Obtain the custom initial screen strings.
        AppSkin.LocalizedStrings localizedStrings = AppSkin.getLocalizedStrings(countryLanguage);
        // Each skin string is null when no localized strings exist for this language; the resource
        // strings below are then used.
        final String headerText = localizedStrings == null ? null : localizedStrings.getButtonTitle();
        final String headerDescription = localizedStrings == null ? null : localizedStrings.getText();
        final String typeSessionCodeTitle = localizedStrings == null ? null : localizedStrings.getTitle();
        final Context context = view.getContext();

        mBindingHeader.setStringTypeSessionCode(Utilities.replaceIfNull(typeSessionCodeTitle, context.getString(R.string.customer_home_session_code_header)));
        mBindingHeader.setStringTypeDescription(Utilities.replaceIfNull(headerDescription, context.getString(R.string.customer_home_session_code_text)));

        // Find the customer button.
        Button customerButton = view.findViewById(R.id.btnStart0);
        // The button title, custom or default, is upper-cased with the default locale.
        customerButton.setText(Utilities.replaceIfNull(headerText, context.getString(R.string.customer_home_session_code_button)).toUpperCase(Locale.getDefault()));
    }

    @Override
    protected void setVisibilityBottomNavigation(boolean isVisible) {
        // Ignores the argument and always hides the navigation, including the show request made by
        // the base onPrepareLayout.
        super.setVisibilityBottomNavigation(false);
    }


    @Override
    public void onClickNumberComplete(View v) {
        // Without a host listener, such as after detach, completing the code does nothing.
        OnActyFragmentsListener listener = getListener();
        if (listener == null)
            return;

        if (mBinding != null) {
            // The code is sent as entered, whatever its length; checking it is left to the
            // listener.
            String sessionCode = mBinding.getValueSessionCode();
            setSessionCode(sessionCode);

            // Validate the latest code.
            listener.sendCheckSessionCode(sessionCode);
        }
    }

    @Override
    public void onClickKeyboard(View v) {
        updateView(v);
    }

    /**
     * Edits the raw code from the pressed view and refreshes both bindings. A Button tagged
     * "numericKey" appends its digit, an ImageView tagged "deleteKey" removes the last digit, and
     * any other view only re-formats the current code.
     */
    public void updateView (View v) {
        String currentCode = mBinding.getValueSessionCode();
        if (v instanceof Button) {
            if (v.getTag().toString().equalsIgnoreCase("numericKey")) {
                Button b = (Button) v;
                if (currentCode == null || currentCode.isEmpty()) {
                    currentCode = b.getText().toString();
                }
                else {
                    // Once six digits are entered, further digit presses are ignored.
                    if (currentCode.length() < CODE_LENGTH) {
                        currentCode = currentCode.concat(b.getText().toString());
                    }
                }
            }
        }
        else if (v instanceof ImageView) {
            if (v.getTag().toString().equalsIgnoreCase("deleteKey")) {
                // A delete on an empty or null code leaves it unchanged.
                if (currentCode != null && !currentCode.isEmpty())
                    currentCode = currentCode.substring(0, currentCode.length() - 1);
            }
        }
        mBinding.setValueSessionCode(currentCode);
        // Insert a dash after every group of three digits.
        String formattedCode = currentCode != null ?
                currentCode.replaceAll("(.{3})","$1-"):
                null;
        // The regex adds a dash after each full group of three: "12345" gives "123-45". A complete
        // "123456" gives "123-456-", so the trailing dash is cut to "123-456". A partial "123"
        // keeps its dash as "123-".
        if (currentCode != null && currentCode.length() == CODE_LENGTH)
        {
            String finalTempCurrentCode = formattedCode.substring(0, formattedCode.length() - 1);
            mBindingHeader.setValueViewSessionCode((finalTempCurrentCode));
        }
        else
            mBindingHeader.setValueViewSessionCode(formattedCode);
    }


    //endregion



    public interface OnListFragmentInteractionListener {
        /**
         * Callback type that takes a SessionCode item; no method in this file calls it.
         */
        void onListFragmentInteraction(SessionCode item);
    }
}
