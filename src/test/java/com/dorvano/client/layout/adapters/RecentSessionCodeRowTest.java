package com.dorvano.client.layout.adapters;

import static org.junit.Assert.assertEquals;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * E2, recent codes: a customer code is shown in groups of three digits (AppGlobals' numeric-ID
 * format) and a tap hands the bare code back to start the assistance.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentSessionCodeRowTest {
    @Test
    public void rowShowsTheCodeInGroupsOfThreeAndTapGivesTheBareCode() {
        SessionCode code = new SessionCode();
        code.setCode("123456789");
        AtomicReference<SessionCode> tapped = new AtomicReference<>();
        RecentSessionCodeRecyclerViewAdapter adapter = new RecentSessionCodeRecyclerViewAdapter(
                new ArrayList<>(Collections.singletonList(code)), tapped::set);

        RecentSessionCodeRecyclerViewAdapter.SessionCodeViewHolder holder =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);

        TextView label = holder.itemView.findViewById(R.id.session_code);
        assertEquals("123 456 789", label.getText().toString());
        label.performClick();
        assertSame(code, tapped.get());
        assertEquals("123456789", tapped.get().getCode());
    }
}
