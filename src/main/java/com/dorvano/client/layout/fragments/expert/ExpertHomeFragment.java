/*
 * Shows the expert's home screen: a RecyclerView queue of waiting customers and the expert's
 * customer session code, which appears above the list when customers are queued and below it when
 * the queue is empty. Two flags drive this layout; their setters re-sync the views only once the
 * view exists, and onPrepareLayout attaches the adapter and applies the current state after
 * inflation. Queue updates come in through setQueuedCustomers, which converts them to the
 * adapter's older customer type and recomputes list visibility on the UI thread. Adapter callbacks
 * kick or select customers, while menu and binding callbacks open ExpertActivity screens.
 */
package com.dorvano.client.layout.fragments.expert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.databinding.ExpertHomeFragmentBinding;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.adapters.ExpertQueueRecyclerViewAdapter;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.SessionCode;
import com.dorvano.data.old.OldQueuedCustomer;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.layout.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Arrays;
import java.util.List;

public class ExpertHomeFragment extends Fragment implements ExpertHomeFragmentBindingListener, ExpertQueueRecyclerViewAdapter.Listener {

    /**
     * True when there is no expert or its customer code is null or empty; it then hides both code
     * containers whatever the list state.
     */
    private boolean _customerSessionCodeContainersHidden;

    @Nullable
    private ExpertQueueRecyclerViewAdapter _recyclerViewAdapter;

    /**
     * Starts true and becomes false only when the adapter holds at least one user.
     */
    private boolean _listViewHidden;

    @Nullable
    private ExpertHomeFragmentBinding _binding;

    protected boolean areCustomerSessionCodeContainersHidden() {
        return _customerSessionCodeContainersHidden;
    }

    /**
     * An unchanged value returns early so the layout is not re-synced for nothing; before the view
     * is created only the flag is stored, and onPrepareLayout applies it later.
     */
    private void setCustomerSessionCodeContainersHidden(boolean isCustomerSessionCodeContainersHidden) {
        if (_customerSessionCodeContainersHidden == isCustomerSessionCodeContainersHidden) {
            return;
        }

        _customerSessionCodeContainersHidden = isCustomerSessionCodeContainersHidden;

        if (isViewCreated()) {
            synchronizeLayoutComponentsVisibility();
        }
    }

    @Nullable
    protected ExpertQueueRecyclerViewAdapter getRecyclerViewAdapter() {
        return _recyclerViewAdapter;
    }

    protected boolean isListViewHidden() {
        return _listViewHidden;
    }

    /**
     * Same pattern as the code-container setter: store the flag, and touch the views only once
     * they exist.
     */
    private void setListViewHidden(boolean isListViewHidden) {
        if (_listViewHidden == isListViewHidden) {
            return;
        }

        _listViewHidden = isListViewHidden;

        if (isViewCreated()) {
            synchronizeLayoutComponentsVisibility();
        }
    }

    /**
     * Converts the adapter's array back into the newer customer type; returns null when the
     * adapter holds no array.
     */
    @Nullable
    public List<QueuedCustomer> getQueuedCustomers() {
        OldQueuedCustomer[] users = getRecyclerViewAdapter().getUsers();
        return users == null ? null : OldQueuedCustomer.newQueuedCustomersFromOldQueuedCustomers(Arrays.asList(users));
    }

    /**
     * The conversion runs on the caller's thread, while the adapter change and the visibility
     * check are posted to the UI thread in that order, so visibility reads the new users.
     */
    public void setQueuedCustomers(@Nullable List<QueuedCustomer> queuedCustomers) {
        List<OldQueuedCustomer> oldQueuedCustomers = OldQueuedCustomer.newOldQueuedCustomersFromQueuedCustomers(queuedCustomers);
        runOnUiThread(() -> {
            getRecyclerViewAdapter().setUsers(oldQueuedCustomers == null ? null : oldQueuedCustomers.toArray(new OldQueuedCustomer[0]));
            updateListViewVisibility();
        });
    }

    @NonNull
    public static ExpertHomeFragment newInstance() {
        return new ExpertHomeFragment();
    }

    public ExpertHomeFragment() {
        // Call a basic class constructor.
        // It ensures that the class is properly initialized, according to its parent class.
        super();

        ExpertQueueRecyclerViewAdapter recyclerViewAdapter = new ExpertQueueRecyclerViewAdapter();
        recyclerViewAdapter.setListener(this);

        Expert defaultExpert = com.dorvano.persistence.Persistence.getDefaultExpert();

        // Both flags are computed once here from the persisted default expert; the list stays
        // hidden until setQueuedCustomers supplies users.
        _customerSessionCodeContainersHidden = defaultExpert == null || Strings.isNullOrEmptyString(defaultExpert.customerCode);
        _listViewHidden = true;
        expert = defaultExpert;
        _recyclerViewAdapter = recyclerViewAdapter;

        // Enable the fragment's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Does nothing before onCreateView has stored the binding.
     */
    private void prepareBoundViews() {
        ExpertHomeFragmentBinding binding = getBinding();
        if (binding == null) {
            return;
        }

        prepareBoundViews(binding);
    }

    private void prepareBoundViews(@NonNull ExpertHomeFragmentBinding binding) {
        RecyclerView listView = binding.listView;
        listView.setAdapter(getRecyclerViewAdapter());
        // The list's size changes as customers join or leave the queue, so it is not marked as
        // fixed size.
        listView.setHasFixedSize(false);
        listView.setItemAnimator(new DefaultItemAnimator());
    }

    private void synchronizeLayoutComponentsVisibility() {
        ExpertHomeFragmentBinding binding = getBinding();
        if (binding == null) {
            return;
        }

        synchronizeLayoutComponentsVisibility(binding);
    }

    /**
     * Each view gets a boolean with the same meaning as the list's hidden flag. With a code
     * present, an empty queue hides the list and the top pair, showing the bottom code container;
     * one queued customer shows the list and the top pair and hides the bottom pair. Without a
     * code both pairs are hidden.
     */
    private void synchronizeLayoutComponentsVisibility(@NonNull ExpertHomeFragmentBinding binding) {
        boolean isCustomerSessionCodeContainersHidden = areCustomerSessionCodeContainersHidden();
        boolean isListViewHidden = isListViewHidden();

        binding.listView.setVisibility(Views.getViewVisibilityFromGoneBoolean(isListViewHidden));

        int bottomCustomerContainerVisibility = Views.getViewVisibilityFromGoneBoolean(isCustomerSessionCodeContainersHidden || !isListViewHidden);
        binding.bottomCustomerContainer.setVisibility(bottomCustomerContainerVisibility);
        binding.middleLine.setVisibility(bottomCustomerContainerVisibility);

        int topCustomerContainerVisibility = Views.getViewVisibilityFromGoneBoolean(isCustomerSessionCodeContainersHidden || isListViewHidden);
        binding.topCustomerContainer.setVisibility(topCustomerContainerVisibility);
        binding.topLine.setVisibility(topCustomerContainerVisibility);
    }

    private void synchronizeCustomerSessionCodeLabels() {
        ExpertHomeFragmentBinding binding = getBinding();
        if (binding == null) {
            return;
        }

        synchronizeCustomerSessionCodeLabels(binding);
    }

    /**
     * Both labels get the same formatted code, or null when there is no expert; the visibility
     * rules decide which one is seen.
     */
    private void synchronizeCustomerSessionCodeLabels(@NonNull ExpertHomeFragmentBinding binding) {
        String formattedCustomerCode = expert == null ? null :
                AppGlobals.formatNumericID(expert.customerCode);

        binding.bottomCustomerCodeLabel.setText(formattedCustomerCode);
        binding.topCustomerCodeLabel.setText(formattedCustomerCode);
    }

    private void updateCustomerSessionCodeContainersVisibility() {
        setCustomerSessionCodeContainersHidden(expert == null || Strings.isNullOrEmptyString(expert.customerCode));
    }

    /**
     * A null or zero-length users array counts as an empty queue and hides the list.
     */
    private void updateListViewVisibility() {
        OldQueuedCustomer[] users = getRecyclerViewAdapter().getUsers();
        boolean isListViewHidden = users == null || users.length == 0;
        setListViewHidden(isListViewHidden);
    }

    @Override
    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Implement DataBinding.
        ExpertHomeFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.expert_home_fragment, container, false);
        // Routes the layout's two button clicks to this fragment's
        // ExpertHomeFragmentBindingListener methods; the binding is kept so the helpers can reach
        // its views later.
        binding.setListener(this);
        _binding = binding;
        return binding.getRoot();
    }

    @Override
    protected void onPrepareLayout(View rootView, @Nullable Bundle savedInstanceState) {
        // The adapter is attached first, then the code labels are filled, then visibility is
        // applied from both flags.
        super.onPrepareLayout(rootView, savedInstanceState);

        // Prepare the views bound with Databinding and associate them with their respective adapter.
        prepareBoundViews();

        // Initialize the texts inside the labels that display the customer code.
        synchronizeCustomerSessionCodeLabels();

        // Synchronize the visibility of containers/views according to the values of the view model.
        synchronizeLayoutComponentsVisibility();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.operator_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Shows a sheet with a cancel button and two actions; each action looks up the activity
        // again only when tapped and does nothing if that lookup gives null.
        if (item.getItemId() == R.id.other_actions) {
            DialogManager.presentSheet(null, new Dialogs.Button(getString(R.string.general_cancel)), null, Arrays.asList(
                    new Dialogs.Button(getString(R.string.operator_customer_invitation_title), () -> {
                        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
                        if (activity != null) {
                            activity.presentCustomerInvitationScreen();
                        }
                    }),
                    new Dialogs.Button(getString(R.string.operator_session_code_most_recent), () -> {
                        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
                        if (activity != null) {
                            activity.presentHomeOperatorRecentSessionCodesFragment();
                        }
                    })));
            // Returning true consumes the menu item; all other items go to the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCopyCustomerSessionCodeButtonClicked(View view) {
        // Copies nothing without an activity, an expert, or a non-empty code; the raw code is
        // copied, not the formatted label text.
        ExpertActivity activity = (ExpertActivity)getActivity();
        if (activity == null) {
            return;
        }

        Expert expert = this.expert;
        if (expert == null) {
            return;
        }

        String customerSessionCode = expert.customerCode;
        if (!Strings.isNullOrEmptyString(customerSessionCode)) {
            activity.copyTextToClipboard(customerSessionCode);
        }
    }

    @Override
    public void onPresentSessionCodeScreenButtonClicked(View view) {
        ExpertActivity activity = (ExpertActivity)getActivity();
        if (activity != null) {
            activity.presentHomeOperatorSessionCodeFragment();
        }
    }

    /**
     * Expert kicking client from the list.
     *
     * @param adapter, {@link ExpertQueueRecyclerViewAdapter ExpertQueueRecyclerViewAdapter}.
     * @param customer, {@link OldQueuedCustomer OldQueuedCustomer}.
     */
    @Override
    public void didKickUser(ExpertQueueRecyclerViewAdapter adapter, OldQueuedCustomer customer) {
        // Only sends a kick request with no completion callback; the displayed queue is left
        // unchanged here and changes only on the next setQueuedCustomers call.
        ExpertCoreManager.getSharedInstance().getNetworkInterface().kickQueuedCustomer(customer.getUserName(), null);
    }

    /**
     * Expert selecting client from the list to start assistance.
     *
     * @param adapter, {@link ExpertQueueRecyclerViewAdapter ExpertQueueRecyclerViewAdapter}.
     * @param customer, {@link OldQueuedCustomer OldQueuedCustomer}.
     */
    @Override
    public void didSelectUser(ExpertQueueRecyclerViewAdapter adapter, OldQueuedCustomer customer) {
        // Without a listener the selection is ignored; otherwise the customer's user name becomes
        // the session code passed on to start assistance.
        OnActyFragmentsListener listener = getListener();
        if (listener == null) {
            return;
        }

        SessionCode session = new SessionCode();
        session.setCode(customer.getUserName());
        session.setDisplayName(customer.getDisplayName());
        listener.sendOperatorStartAssistance(session);
    }

    @Nullable
    public ExpertHomeFragmentBinding getBinding() {
        return _binding;
    }

    private int getViewVisibilityFromBoolean(boolean value) {
        return value ? View.VISIBLE : View.GONE;
    }

    /**
     * Set once in the constructor from the persisted default expert and may be null, which every
     * reader checks.
     */
    private final Expert expert;
}
