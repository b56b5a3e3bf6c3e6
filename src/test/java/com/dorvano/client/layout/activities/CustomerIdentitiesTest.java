/*
 * Exercises the identity list of the customer activity, starting from a guest. A member signs in
 * as a second identity, the guest row is tapped to switch back, and the member row is marked for
 * removal twice. The first removal is undone and the second is left to complete. Several stores
 * must agree after each switch or deletion: Persistence's customer list and default customer, the
 * core manager's current customer, and the backend stub's customer map. openIdentities reopens the
 * list each time because a switch returns to home.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.adapters.AccountRecyclerViewAdapter;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerIdentitySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInModeSelectionFragment;
import com.dorvano.core.managers.CustomerCoreManager;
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

import java.time.Duration;

import backendstub.BackendServer;

/**
 * C8: a guest adds a member identity, switches back to the guest, and deletes the member with a swipe:
 * undo keeps it, letting the delay pass deletes it here and on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerIdentitiesTest {

    @Test
    public void identitiesAreAddedSwitchedAndDeleted() {
        BackendServer server = Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer guest = new Customer("100003");
        guest.isGuest = true;
        guest.password = "guest-pass";
        Persistence.setDefaultCustomer(guest);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        activity.onHomeAccounts();
        activity.onAccountAddUser();
        Await.until("sign-in modes", 3000, () -> activity.getActiveFragment() instanceof CustomerSignInModeSelectionFragment);
        activity.onLogin("alice@example.com", "alice-pass");
        Await.until("alice signed in", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "100001".equals(Persistence.getDefaultCustomer().code));

        RecyclerView list = openIdentities(activity, 2);
        // The guest's row is taken from its position in Persistence's customer list, which the row
        // order is assumed to follow. With two rows, 1 - guestRow is then the member's row.
        int guestRow = Persistence.getCustomers().get(0).code.equals("100003") ? 0 : 1;
        list.findViewHolderForAdapterPosition(guestRow).itemView.performClick();
        Await.until("guest again", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && "100003".equals(CustomerCoreManager.getSharedInstance().getCustomer().code));

        list = openIdentities(activity, 2);
        AccountRecyclerViewAdapter adapter = (AccountRecyclerViewAdapter) list.getAdapter();
        // Marks the member row for a deferred removal, which the undo button below can cancel.
        adapter.pendingRemoval(1 - guestRow);
        // Gives the list time to rebind the row so its undo button exists before it is looked up.
        Await.idleFor(200);
        list.findViewHolderForAdapterPosition(1 - guestRow).itemView.findViewById(R.id.undo_button).performClick();
        // Runs the main looper past the removal delay so a removal that was not cancelled would
        // have fired. Two identities left shows the undo held.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, Persistence.getCustomers().size());

        adapter.pendingRemoval(1 - guestRow);
        // Nothing cancels the removal this time, so after the same five seconds the member is gone
        // locally. The server-side deletion is awaited separately rather than assumed done.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, Persistence.getCustomers().size());
        Await.until("deleted on the server", 5000, () -> !server.getStore().customers.containsKey("100001"));
        assertTrue(Persistence.isDefaultCustomer("100003"));
        assertFalse(Persistence.isDefaultCustomer("100001"));
    }

    /**
     * Shows the identity list and returns it once it holds exactly rows items and the last
     * position has a bound view holder. Callers can then click any row without getting a null view
     * holder.
     */
    private static RecyclerView openIdentities(CustomerActivity activity, int rows) {
        activity.onHomeAccounts();
        Await.until("identities", 3000, () -> activity.getActiveFragment() instanceof CustomerIdentitySelectionFragment);
        RecyclerView list = activity.getActiveFragment().requireView().findViewById(R.id.list);
        Await.until("identity rows", 3000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }
}
