/*
 * Shows the customer's history records in a list, reloading them from the listener each time the
 * fragment starts and filling the adapter when onCoreIndList delivers the result. onPrepareLayout
 * wires the list to the one adapter the fragment owns, and onUpdateLayout applies the background
 * colour. While a request is pending, a progress view is shown. It is centred vertically when the
 * list is empty and pinned to the bottom when records are already on screen, and it is hidden when
 * the result arrives.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.SimpleDividerItemDecoration;
import com.dorvano.client.layout.adapters.CustomerHistoryAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.HistoryRecord;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Collections;
import java.util.List;

public class CustomerHistoryFragment extends Fragment {

	private RelativeLayout progressWrapper = null;
	private RecyclerView recyclerView = null;
	/**
	 * Created once per fragment instance and set on the list in onPrepareLayout, so a recreated
	 * view gets the same adapter and its records; showProgress also reads its record count.
	 */
	private final CustomerHistoryAdapter adapter = new CustomerHistoryAdapter();

	public static CustomerHistoryFragment newInstance() {

		return new com.dorvano.client.layout.fragments.customer.CustomerHistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.customer_history_fragment, container, false);
	}

	@Override
	protected void onPrepareLayout(View view, Bundle savedInstanceState) {
		super.onPrepareLayout(view, savedInstanceState);

		Context context = view.getContext();
		RecyclerView list = view.findViewById(R.id.list);
		this.recyclerView = list;

		list.setHasFixedSize(true);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setItemAnimator(new DefaultItemAnimator());
		list.addItemDecoration(new SimpleDividerItemDecoration(context));
		list.setAdapter(this.adapter);

		this.progressWrapper = view.findViewById(R.id.progress_wrapper);
	}

	@Override
	protected void onUpdateLayout(View view) {
		super.onUpdateLayout(view);

		Context context = view.getContext();
		Views.setViewBackground(view, LayoutResourcesFactory.Helper.getBackgroundColor(context));
	}

	@Override
	public void onStart() {
		super.onStart();

		// Fetching in onStart means every return to the screen issues a new request and shows the
		// progress view again.
		this.fetchData();
	}

	private void fetchData() {

		this.showProgress();
		this.getListener().onHistoryGetList();
	}

	//****************************************************
//----Result
//****************************************************
	public void onCoreIndList(List<HistoryRecord> result) {
		this.hideProgress();
		final CustomerHistoryAdapter adapter = this.adapter;
		// A null result becomes an empty list, so the adapter always receives a non-null list; the
		// progress view is hidden in either case.
		List<HistoryRecord> data = Utilities.replaceIfNull(result, Collections.emptyList());
		adapter.updateRecords(data);
	}

	protected void showProgress() {

		// The wrapper is null before onPrepareLayout has run, so calls made that early do nothing.
		if (this.progressWrapper == null) {
			return;
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.progressWrapper.getLayoutParams();

		// With 3 records shown, ALIGN_PARENT_BOTTOM is set and CENTER_VERTICAL cleared; with 0
		// records the reverse. The opposing rule must be cleared because the same LayoutParams
		// object keeps the rules from earlier calls.
		if (this.adapter.getRecords().size() > 0) {
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		else {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		}

		// addRule without an anchor sets the rule to TRUE, so the view is always centred
		// horizontally.
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.progressWrapper.setLayoutParams(params);
		this.progressWrapper.setVisibility(android.view.View.VISIBLE);
	}

	protected void hideProgress() {

		if (this.progressWrapper == null) {
			return;
		}

		// INVISIBLE rather than GONE keeps the wrapper's space in the layout.
		this.progressWrapper.setVisibility(android.view.View.INVISIBLE);
	}
}
