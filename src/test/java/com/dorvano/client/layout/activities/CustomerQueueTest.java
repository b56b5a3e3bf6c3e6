/*
 * Walks the customer activity through two queue entries against the backend stub. The first
 * company has group selection: the queue button opens the selection fragment and the first group
 * is entered. Closing the waiting screen then returns home and leaves a call intent. The second
 * company needs a PIN, which answerPIN types into the dialog's text field. A wrong PIN brings an
 * alert, whose positive button is tapped before retrying, and closing the waiting screen then
 * opens the chat fragment. Every step waits on the active fragment or the latest dialog because
 * the flow moves through asynchronous requests.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.customer.CustomerCompanySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * C2: from home the customer picks a group of the company's queue, waits, and leaves (the company's phone is
 * then called); a PIN-protected queue refuses a wrong PIN, lets the customer in with the right one, and
 * offers the chat on leaving (no phone).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerQueueTest {

    @Test
    public void customerEntersAndLeavesQueues() {
        Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        Persistence.setDefaultCompany(new Company("ACME"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        // Home can appear before the company's settings arrive. Waiting for the group flag as well
        // keeps the tap below from meeting a company without group selection.
        Await.until("home with the company's queue", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && Persistence.getDefaultCompany().isQueueGroupSelectionEnabled);

        activity.getActiveFragment().requireView().findViewById(R.id.btn_queue).performClick();
        Await.until("groups", 5000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueSelectionFragment
                && ((CustomerAssistanceQueueSelectionFragment) activity.getActiveFragment()).getQueueLists() != null);
        CustomerAssistanceQueueSelectionFragment selection = (CustomerAssistanceQueueSelectionFragment) activity.getActiveFragment();
        // No view is passed; the first group is chosen directly.
        selection.onGroupSelected(null, selection.getQueueLists().groups.get(0));
        Await.until("waiting screen", 5000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueFragment);
        activity.getActiveFragment().requireView().findViewById(R.id.close_button).performClick();
        Await.until("home after leaving", 3000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
        // Leaving the queue should have started a call, so the application's next started activity
        // is read. Its number is the scheme-specific part of the data URI.
        Intent call = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+15550100", call.getData().getSchemeSpecificPart());

        activity.onHomeCompany();
        Await.until("company selection", 3000, () -> activity.getActiveFragment() instanceof CustomerCompanySelectionFragment);
        ((CustomerCompanySelectionFragment) activity.getActiveFragment()).onCompanySelected(new Company("SECURE"));
        // As with the first company, the PIN flag is awaited so the tap takes the PIN path.
        Await.until("PIN company", 5000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && Persistence.getDefaultCompany().isQueuePINNeeded);
        activity.getActiveFragment().requireView().findViewById(R.id.btn_queue).performClick();
        answerPIN("0000");
        Await.until("wrong PIN shown", 5000, () -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the refusal is dismissed, the same button asks for the PIN again.
        activity.getActiveFragment().requireView().findViewById(R.id.btn_queue).performClick();
        answerPIN("4321");
        Await.until("waiting screen of the PIN queue", 5000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueFragment);
        activity.getActiveFragment().requireView().findViewById(R.id.close_button).performClick();
        Await.until("chat as the fallback without a phone", 3000, () -> activity.getActiveFragment() instanceof CustomerChatRoomFragment);
    }

    /**
     * Waits for the latest dialog to be showing with an edit field inside, fills the field and
     * confirms with the positive button. Requiring the field keeps the wait from accepting a
     * refusal alert that is still the latest dialog.
     */
    private static void answerPIN(String pin) {
        Await.until("PIN form", 3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(form.getWindow().getDecorView()).setText(pin);
        form.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches the view tree depth first and returns the first EditText met, or null when there is
     * none. The field is found by type, not by id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
