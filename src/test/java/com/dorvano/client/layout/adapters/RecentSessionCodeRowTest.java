/*
 * Unit-tests one row of RecentSessionCodeRecyclerViewAdapter without an activity. A single view
 * holder is created and then bound to three items in turn. The first item must show its code
 * grouped in threes along with its name, and a tap must pass back the same SessionCode. The later
 * bindings check that rebinding clears whatever the previous item left behind.
 */
package com.dorvano.client.layout.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.data.SessionCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * E2, recent codes: a customer code is shown in groups of three digits (AppGlobals' numeric-ID
 * format) and a tap hands the bare code back to start the assistance; a recycled row shows nothing of
 * the item it showed before.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSessionCodeRowTest {
    @Test
    public void rowShowsTheCodeInGroupsOfThreeAndTapGivesTheBareCode() {
        // The three items cover a normal named code, a display name equal to the code, and an
        // empty code.
        SessionCode code = new SessionCode();
        code.setCode("123456789");
        code.setDisplayName("Alice");
        SessionCode unnamed = new SessionCode();
        unnamed.setCode("987654321");
        unnamed.setDisplayName("987654321");
        SessionCode empty = new SessionCode();
        empty.setCode("");
        AtomicReference<SessionCode> tapped = new AtomicReference<>();
        // The listener stores whatever the adapter passes on a tap, so the test can compare it
        // afterwards.
        RecentSessionCodeRecyclerViewAdapter adapter = new RecentSessionCodeRecyclerViewAdapter(
                new ArrayList<>(Arrays.asList(code, unnamed, empty)), tapped::set);

        // A plain FrameLayout is enough as the parent for inflating the row. View type 0 is used.
        RecentSessionCodeRecyclerViewAdapter.SessionCodeViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);

        TextView label = holder.itemView.findViewById(R.id.session_code);
        // "123456789" splits into three groups of three digits: "123 456 789".
        assertEquals("123 456 789", label.getText().toString());
        label.performClick();
        // assertSame proves that the adapter passes back its own item, and getCode then gives the
        // ungrouped digits.
        assertSame(code, tapped.get());
        assertEquals("123456789", tapped.get().getCode());

        // The recycled row keeps nothing of the item it showed before.
        TextView name = holder.itemView.findViewById(R.id.session_display_name);
        assertEquals("Alice", name.getText().toString());
        // A display name equal to the code must leave the name label empty, not repeat the code.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", name.getText().toString());
        adapter.onBindViewHolder(holder, 2);
        assertEquals("", label.getText().toString());
        // With an empty code, both the label text and its click listener are cleared, so tapping
        // the reused row does nothing.
        assertFalse(label.hasOnClickListeners());
    }
}
