/*
 * Keeps a list of fragments as a navigation stack and mirrors each change in one FragmentManager
 * transaction on R.id.content_frame. Pushing detaches the old top, and popping removes fragments
 * for good. showFragment either attaches a fragment this controller added before or adds it for
 * the first time; addedFragments records which is which. The list and that set must always change
 * together. Every public method is synchronized and marked for the main thread.
 */
package com.dorvano.client.layout;

import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvano.client.R;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stack of fragments shown one at a time in an activity's content frame. Only the top
 * fragment is attached; the ones below it are detached, so they keep their state and rebuild
 * their views when they come back on top.
 */
public class FragmentStackController {

    @IdRes
    private static final int CONTAINER_VIEW_ID = R.id.content_frame;

    /**
     * The last element is the top and index 0 is the root.
     */
    private final FragmentManager fragmentManager;
    private final List<Fragment> fragments = new ArrayList<>();

    /**
     * The fragments added to the manager by this controller and not removed yet. Transactions
     * run later, so Fragment.isAdded() may not tell yet.
     */
    private final Set<Fragment> addedFragments = new HashSet<>();

    public FragmentStackController(@NonNull FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /* Stack Content */

    /**
     * From the root (index 0) to the top.
     */
    @NonNull
    public synchronized List<Fragment> getFragments() {
        // A copy, so callers cannot change the stack and later changes do not show through.
        return Collections.unmodifiableList(new ArrayList<>(this.fragments));
    }

    @NonNull
    public synchronized Fragment[] getFragmentStack() {
        return this.fragments.toArray(new Fragment[0]);
    }

    @Nullable
    public synchronized Fragment getTopFragment() {
        return Utilities.getLastListItem(this.fragments);
    }

    public synchronized boolean isFragmentInStack(@Nullable Fragment fragment) {
        return (fragment != null) && this.fragments.contains(fragment);
    }

    /* Stack Changes */

    /**
     * Puts the fragment on top. A fragment already in the stack is moved to the top instead of
     * being stacked twice.
     */
    @MainThread
    public synchronized void pushFragment(@NonNull Fragment fragment) {
        final Fragment topFragment = this.getTopFragment();
        // Pushing the current top again changes nothing and commits no transaction.
        if (topFragment == fragment) {
            return;
        }

        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        if (topFragment != null) {
            transaction.detach(topFragment);
        }

        // Removing first keeps a fragment from appearing twice. The fragments between its old
        // place and the top stay where they were, detached.
        this.fragments.remove(fragment);
        this.fragments.add(fragment);
        this.showFragment(transaction, fragment);

        // commitAllowingStateLoss commits even after the activity has saved its state, instead of
        // throwing. The change may then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the top fragment and shows the one below it, if any.
     */
    @MainThread
    public synchronized void popFragment() {
        this.popFragments(1);
    }

    /**
     * Removes up to count fragments from the top.
     */
    @MainThread
    public synchronized void popFragments(int count) {
        if (count <= 0 || this.fragments.isEmpty()) {
            return;
        }

        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Example: with [A, B, C, D], a count of 2 removes D and then C, and B is attached as the
        // new top. A count larger than the stack stops once the stack is empty.
        for (int i = 0; i < count && !this.fragments.isEmpty(); i++) {
            final Fragment fragment = this.fragments.remove(this.fragments.size() - 1);
            // Forgetting it here makes a later push add the fragment anew instead of attaching it.
            this.addedFragments.remove(fragment);
            transaction.remove(fragment);
        }

        final Fragment topFragment = this.getTopFragment();
        if (topFragment != null) {
            this.showFragment(transaction, topFragment);
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops every fragment above the given one. Nothing happens if it is not in the stack.
     */
    @MainThread
    public synchronized void popUpToFragment(@NonNull Fragment fragment) {
        final int index = this.fragments.indexOf(fragment);
        if (index < 0) {
            return;
        }

        // With [A, B, C, D] and B at index 1, 4 - 1 - 1 = 2 fragments are popped. For the top
        // fragment itself the count is 0, and popFragments returns at once.
        this.popFragments(this.fragments.size() - 1 - index);
    }

    /**
     * Empties the stack and makes the fragment its only element (the new root).
     */
    @MainThread
    public synchronized void replaceFragments(@NonNull Fragment fragment) {
        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        for (Fragment oldFragment : this.fragments) {
            // The new root is not removed. If it was already in the stack, showFragment attaches
            // it again rather than adding it a second time.
            if (oldFragment != fragment) {
                this.addedFragments.remove(oldFragment);
                transaction.remove(oldFragment);
            }
        }
        this.fragments.clear();

        this.fragments.add(fragment);
        this.showFragment(transaction, fragment);

        transaction.commitAllowingStateLoss();
    }

    /**
     * Rebuilds the view of the top fragment.
     */
    @MainThread
    public synchronized void reloadTopFragment() {
        final Fragment topFragment = this.getTopFragment();
        // Only a fragment this controller added can be detached and attached here.
        if (topFragment == null || !this.addedFragments.contains(topFragment)) {
            return;
        }

        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Detached and then attached in separate commits, so the fragment's view is torn down and
        // rebuilt while the fragment itself, and its state, stays.
        transaction.detach(topFragment);
        transaction.commitAllowingStateLoss();

        final FragmentTransaction reattachTransaction = this.fragmentManager.beginTransaction();
        reattachTransaction.attach(topFragment);
        reattachTransaction.commitAllowingStateLoss();
    }

    private void showFragment(@NonNull FragmentTransaction transaction, @NonNull Fragment fragment) {
        // A fragment added before is only ever detached while it is not on top, so attaching
        // brings it back; any other fragment is added to the container.
        if (this.addedFragments.contains(fragment)) {
            transaction.attach(fragment);
        }
        else {
            this.addedFragments.add(fragment);
            transaction.add(CONTAINER_VIEW_ID, fragment);
        }
    }
}
