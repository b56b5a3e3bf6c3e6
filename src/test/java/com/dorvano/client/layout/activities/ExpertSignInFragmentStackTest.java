/*
 * Checks the fragment stack controller of ExpertSignInActivity through push, pop and a final back.
 * Opening password recovery pushes a second fragment and detaches the root. The first back removes
 * the pushed fragment, reattaches the same root instance and rebuilds its view. The second back
 * finishes the activity with RESULT_CANCELED and leaves expert mode off in Persistence.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.dorvano.client.R;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The fragment stack the sign-in screen (and every drawer screen) rests on: a pushed fragment is
 * shown on top with the one below detached, back pops to the one below, shown again, and back on
 * the root leaves the expert area.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpertSignInFragmentStackTest {
    @Test
    public void pushShowsOnTopBackPopsToTheRootThenLeaves() {
        Backend.start();
        ExpertSignInActivity activity = Robolectric.buildActivity(ExpertSignInActivity.class).setup().get();
        Fragment signIn = activity.fragmentStackController.getTopFragment();

        activity.findViewById(R.id.btn_recover_psw).performClick();
        Await.idleFor(200);
        Fragment recovery = activity.fragmentStackController.getTopFragment();
        assertNotSame(signIn, recovery);
        // The stack must hold exactly the root and the recovery fragment.
        assertEquals(2, activity.fragmentStackController.getFragmentStack().length);
        assertTrue(recovery.isAdded() && recovery.getView() != null);
        // The root is detached, not removed, which is why the same instance can return on back.
        assertTrue(signIn.isDetached());

        activity.onBackPressed();
        Await.idleFor(200);
        // assertSame proves that the popped-to fragment is the original instance, not a new one.
        assertSame(signIn, activity.fragmentStackController.getTopFragment());
        assertEquals(1, activity.fragmentStackController.getFragmentStack().length);
        assertFalse(recovery.isAdded());
        assertFalse(signIn.isDetached());
        // The sign-in button is found again, showing that the reattached root's view was rebuilt.
        assertTrue(signIn.getView() != null && signIn.getView().findViewById(R.id.sign_in_button) != null);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Back on the root ends the activity and reports that it was cancelled.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
        assertFalse(Persistence.isExpertModeActive());
    }
}
