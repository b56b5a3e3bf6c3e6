/*
 * Checks that history records saved in Persistence before the customer activity starts appear on
 * the history screen. Two records are added after the default member is set, and the activity is
 * built and waits for home. The history entry of the drawer's top section is found by its title
 * and its action is run, as a tap would. The test then waits for the list's adapter to exist and
 * report exactly two items.
 */
package com.dorvano.client.layout.activities;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.drawer.DrawerMenuSection;
import com.dorvano.client.layout.fragments.customer.CustomerHistoryFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Customer;
import com.dorvano.data.HistoryRecord;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** C11: the history screen, opened from the menu, lists the assistances Persistence keeps. */
@RunWith(RobolectricTestRunner.class)
public class CustomerHistoryTest {

    @Test
    public void historyListsKeptAssistances() {
        Backend.start();
        Persistence.setServiceAgreement(new ServiceAgreement("terms", "marketing", "", ""), null, null, null, null);
        Customer alice = new Customer("100001");
        alice.userName = "alice@example.com";
        alice.password = "alice-pass";
        Persistence.setDefaultCustomer(alice);
        Persistence.addHistoryRecord(new HistoryRecord(new Date(), "Alice Smith", "Acme Support", "Erin Expert"));
        Persistence.addHistoryRecord(new HistoryRecord(new Date(), "Alice Smith", "Secure Help", "Nina North"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);

        // Items are matched by displayed title, so a change to that string resource runs no
        // action. Duplicate titles would run several.
        for (DrawerMenuSection.Item item : activity.newDrawerMenuTopSection().items) {
            if (item.title.equals(activity.getString(R.string.menu_button_history))) item.actionBlock.execute();
        }
        Await.until("history screen", 3000, () -> activity.getActiveFragment() instanceof CustomerHistoryFragment);
        RecyclerView list = activity.getActiveFragment().requireView().findViewById(R.id.list);
        // The adapter can be attached after the fragment appears, so the null check keeps the wait
        // from throwing early. The count must equal the two records added, not just be non-zero.
        Await.until("two records", 3000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }
}
