/*
 * Drives a numeric keypad screen where an expert enters a nine-digit session code, either by
 * tapping on-screen digit and delete keys or by long-pressing the code field to paste from the
 * clipboard. The raw digits live in the main binding's session code value, while the header
 * binding shows a hyphen-grouped copy and a title that depends on whether anything was entered.
 * Completing the entry wraps the digits in a SessionCode and hands it to the host listener to
 * start an assistance session. The options menu opens a sheet whose actions are forwarded to
 * ExpertActivity. onPrepareLayout and the key handlers dereference both bindings, so they rely on
 * onCreateView having run first.
 */
package com.dorvano.client.layout.fragments.expert;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.databinding.ExpertHomeKeyboardFragmentBinding;
import com.dorvano.client.databinding.ExpertNumpadHeaderBinding;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.OnActyNumericKeypadListener;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.SessionCode;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class ExpertHomeKeyboardFragment extends Fragment
    implements OnActyNumericKeypadListener
{

    // The fragment's binding, or null before the view is created
    private ExpertHomeKeyboardFragmentBinding mBinding = null;
    /**
     * Header part of the main binding, assigned in onCreateView; receives the formatted code text
     * and the field title.
     */
    private ExpertNumpadHeaderBinding mBindingHeader = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ExpertHomeKeyboardFragment.
     */
    public static ExpertHomeKeyboardFragment newInstance()
    {
        return new ExpertHomeKeyboardFragment();
    }

    /**
     * Required empty public constructor
     */
    public ExpertHomeKeyboardFragment()
    {

    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SessionCode item);
    }

    // region Listener

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Supplies the other_actions item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.operator_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.other_actions) {
            // Sheet with a cancel button and two actions; each action looks up the activity only
            // when tapped and does nothing if the lookup returns null.
            DialogManager.presentSheet(
                    null,
                    new Dialogs.Button(getString(R.string.general_cancel)),
                    null,
                    Arrays.asList(
                            new Dialogs.Button(
                                    getString(R.string.operator_customer_invitation_title),
                                    () -> {
                                        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
                                        if (activity != null) {
                                            activity.presentCustomerInvitationScreen();
                                        }
                                    }),
                            new Dialogs.Button(
                                    getString(R.string.operator_session_code_most_recent),
                                    () -> {
                                        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
                                        if (activity != null) {
                                            activity.presentHomeOperatorRecentSessionCodesFragment();
                                        }
                                    })
                    )
            );
            // Consumes the event; any other menu item falls through to the base class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Layout management

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inform the system that this fragment has some menu items to provide
        setHasOptionsMenu(true);

        // Save the binding
        mBinding = DataBindingUtil.inflate(inflater, R.layout.expert_home_keyboard_fragment, container, false);
        mBindingHeader = mBinding.headerStartNewAssistance;
        // Starts with the empty-field title; onClickKeyboard switches between this and the filled
        // title as digits are added or removed.
        mBindingHeader.setStringTypeSessionCode(getResources().getString(R.string.operator_session_code_field_empty_title));
        // Digits come from the keypad buttons, so the system soft keyboard is asked to hide for
        // the code field.
        hideSoftKeyboard(mBindingHeader.editTextHomeOperatorSessioncode);

        // Return the binding
        return mBinding.getRoot();
    }

    private void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves the keyboard up if it was shown explicitly; getActivity() must
        // be non-null here.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Pastes the session code from the clipboard into the field, if possible.
     */
    private void pasteSessionCodeFromClipboard()
    {
        // Get the clipboard and the primary clip
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        // No clip, no first item or no text each end the paste silently.
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null)
            return;

        // Get the pasted data
        ClipData.Item itemPasted = clip.getItemAt(0);
        if (itemPasted == null)
            return;
        CharSequence pastedText = itemPasted.getText();
        if (pastedText == null)
            return;

        // Validate the text's format
        if (pastedText.length() != 9 || !Strings.isStringMadeOfCharacters(pastedText.toString(), "0123456789"))
            return;

        // Save the value
        String value = pastedText.toString();
        // The header gets the formatted form and the main binding keeps the raw nine digits that
        // onClickNumberComplete sends.
        mBindingHeader.setValueViewSessionCode(AppGlobals.formatNumericID(value));
        mBinding.setValueSessionCode(value);

        // Alert the user
        Toast.makeText(getActivity(), "Copied from the clipboard.", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        // Set the listener
        mBinding.setListener(this);

        // Set long press listener on the edit text
        final WeakReference<ExpertHomeKeyboardFragment> fragment = new WeakReference<>(this);
        // The listener holds the fragment only weakly, and skips the paste once the fragment has
        // been collected.
        mBindingHeader.editTextHomeOperatorSessioncode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                ExpertHomeKeyboardFragment localFragment = fragment.get();
                if (localFragment != null)
                    localFragment.pasteSessionCodeFromClipboard();
                // Returning true consumes the long press so no default long-click handling follows
                // the paste.
                return true;
            }
        });

    }

    @Override
    protected void setVisibilityBottomNavigation(boolean bVisibile){
        // The argument is ignored and false is always passed on, so this fragment always asks for
        // the bottom navigation to be hidden.
        super.setVisibilityBottomNavigation(false);

    }
    // endregion


    // region Listener Implementation
    @Override
    public void onClickNumberComplete(View v)
    {
        // Get the listener
        OnActyFragmentsListener fragmentsListener = getListener();
        // Without a host listener the tap is ignored.
        if (fragmentsListener == null)
            return;

        // Get the session code from the field
        SessionCode sessionCode = new SessionCode();
        // With no binding the SessionCode is sent without a code set.
        if (mBinding != null)
            sessionCode.setCode(mBinding.getValueSessionCode());

        // Let the Acty Operator know to start an assistance session
        fragmentsListener.sendOperatorStartAssistance(sessionCode);
    }
    @Override
    public void onClickKeyboard(View v)
    {
        String currentValue = mBinding.getValueSessionCode();
        String newValue = currentValue;
        // Digit buttons carry the tag "numericKey" and contribute their own label text; a view
        // that matches neither key type leaves the value unchanged.
        if ((v instanceof Button) && ("numericKey".equals(v.getTag().toString()))){
            Button btn = (Button) v;
            if ((currentValue == null) || (currentValue.isEmpty())){
                newValue = btn.getText().toString();
            }
            else if ((currentValue != null || !currentValue.isEmpty())&&(currentValue.length()<9)){
                newValue = currentValue.concat(btn.getText().toString());
            }
            else
                newValue = currentValue;
        }

        else  if ((v instanceof ImageView) && ("deleteKey".equals(v.getTag().toString()))){
            // Delete drops the last character; on an empty or null value it does nothing.
            if ((currentValue != null && !currentValue.isEmpty())){
                int length = currentValue.length()-1;
                if (length>=0)
                    newValue = currentValue.substring(0,length);
            }
            else
                newValue = currentValue;
        }

        mBinding.setValueSessionCode(newValue);
        String viewLabelText = null;
        if (newValue!=null ){
           // Adds a hyphen after every complete group of three: "1234" gives "123-4" and "123"
           // gives "123-".
           viewLabelText = newValue.replaceAll("(.{3})", "$1-");
        }
        // At nine digits "123-456-789-" loses its trailing hyphen to become "123-456-789"; at
        // three or six digits the trailing hyphen stays.
        if ((newValue!=null ) && (newValue.length()==9))
           viewLabelText = viewLabelText.substring(0,viewLabelText.length()-1);
        // The two checks are exclusive, so exactly one title is chosen: empty for null or zero
        // length, filled otherwise.
        if ((newValue==null )|| (newValue.length()==0))
            mBindingHeader.setStringTypeSessionCode(getResources().getString(R.string.operator_session_code_field_empty_title));

        if ((newValue!=null ) && (newValue.length()>0))
            mBindingHeader.setStringTypeSessionCode(getResources().getString(R.string.operator_session_code_field_title));

        mBindingHeader.setValueViewSessionCode(viewLabelText);

    }
    // endregion
}
