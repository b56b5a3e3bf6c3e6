/*
 * Shows a list of assistance groups and experts and passes the customer's choice to a delegate.
 * The host pushes fetched lists in through setQueueLists, and each push rebuilds the adapter's
 * rows. The adapter reports a tapped row back to this fragment, which forwards it to the delegate
 * as itself. The adapter is created with the fragment and reattached to each new list view, and
 * the list view and the delegate are held only weakly.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.adapters.CustomerAssistanceQueueSelectionAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.AssistanceQueueListsData.Expert;
import com.dorvano.data.AssistanceQueueListsData.Group;
import com.dorvano.data.Company;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Lets the customer choose the group or the expert whose queue to enter, for companies with queue
 * group selection. The lists are set by the host once fetched; a choice goes to the delegate.
 */
public class CustomerAssistanceQueueSelectionFragment extends Fragment implements CustomerAssistanceQueueSelectionAdapter.Delegate {

    /**
     * Lives as long as the fragment, not its view, so the rows survive a view being recreated.
     */
    private final CustomerAssistanceQueueSelectionAdapter _adapter = new CustomerAssistanceQueueSelectionAdapter();
    /**
     * Held weakly so the fragment never keeps a destroyed view alive, and getListView returns null
     * once the view is gone.
     */
    private WeakReference<RecyclerView> _listView;
    /**
     * Weak, so whoever sets the delegate must keep it alive themselves.
     */
    private WeakReference<Delegate> _delegate;

    private Company _company;
    private AssistanceQueueListsData _queueLists;

    public CustomerAssistanceQueueSelectionFragment() {
        // The delegate is set in the constructor, so row taps reach this fragment as soon as the
        // adapter is used.
        _adapter.setDelegate(this);
    }

    public static CustomerAssistanceQueueSelectionFragment newInstance() {
        return new CustomerAssistanceQueueSelectionFragment();
    }

    public Company getCompany() {
        return _company;
    }

    public void setCompany(Company company) {
        _company = company;
    }

    public Delegate getDelegate() {
        // Returns null when no delegate was set or it has been collected, and then selections are
        // dropped.
        return Utilities.unwrapObject(_delegate);
    }

    public void setDelegate(Delegate delegate) {
        _delegate = Utilities.weakWrapObject(delegate);
    }

    protected RecyclerView getListView() {
        return Utilities.unwrapObject(_listView);
    }

    protected void setListView(RecyclerView listView) {
        _listView = Utilities.weakWrapObject(listView);
    }

    public AssistanceQueueListsData getQueueLists() {
        return _queueLists;
    }

    /**
     * A null value empties the list, for instance while new lists are being fetched.
     */
    public void setQueueLists(AssistanceQueueListsData queueLists) {
        _queueLists = queueLists;
        // Works even before the view exists, because the adapter keeps the rows until
        // onPrepareLayout attaches it.
        updateRows();
    }

    protected void updateRows() {
        final AssistanceQueueListsData queueLists = getQueueLists();
        // Without lists, both groups and experts are passed as null.
        _adapter.updateRows(queueLists == null ? null : queueLists.groups, queueLists == null ? null : queueLists.experts, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_assistance_queue_selection_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout(View rootView, Bundle savedInstanceState) {
        super.onPrepareLayout(rootView, savedInstanceState);

        final RecyclerView listView = rootView.findViewById(R.id.list);
        // Stored even when the view is missing, so later calls such as the focus request and
        // onUpdateLayout receive null.
        setListView(listView);
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            listView.setAdapter(_adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On focus-driven devices the list takes the focus and hands it to its first row (at once,
        // or once the fetched rows are laid out), so a group or an expert can be picked.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            Views.requestFocus(getListView());
        }
    }

    @Override
    protected void onUpdateLayout(View rootView) {
        super.onUpdateLayout(rootView);

        final Context context = rootView.getContext();
        Views.setViewBackground(rootView, LayoutResourcesFactory.Helper.getBackgroundColor(context));
        // The adapter receives the current list view, which can be null.
        _adapter.onUpdateLayout(getListView());
    }

    @Override
    public void onExpertSelected(CustomerAssistanceQueueSelectionAdapter adapter, Expert expert) {
        final Delegate delegate = getDelegate();
        if (delegate != null) {
            // The adapter argument is not forwarded; the delegate is given this fragment instead.
            delegate.onExpertSelected(this, expert);
        }
    }

    @Override
    public void onGroupSelected(CustomerAssistanceQueueSelectionAdapter adapter, Group group) {
        final Delegate delegate = getDelegate();
        if (delegate != null) {
            delegate.onGroupSelected(this, group);
        }
    }

    public interface Delegate {

        void onExpertSelected(CustomerAssistanceQueueSelectionFragment fragment, Expert expert);

        void onGroupSelected(CustomerAssistanceQueueSelectionFragment fragment, Group group);
    }
}
