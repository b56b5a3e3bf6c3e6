/*
 * Feeds a RecyclerView with a title header at position 0, followed by one row per agreement entry
 * that shows HTML text with tappable links and a checkbox. The adapter does not own the checkbox
 * state: at bind time each row asks the delegate whether its entry is ticked, and it reports
 * ticks, unticks and link taps back. The delegate is held weakly, so callbacks stop quietly once
 * it is released. Data and header reloads are posted to the main operation queue, and
 * onUpdateLayout restyles the visible rows and the header.
 */
package com.dorvano.client.layout.fragments.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.databinding.AgreementHeaderBinding;
import com.dorvano.client.databinding.AgreementRowBinding;
import com.dorvano.client.layout.FixedLinkMovementMethod;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.data.agreements.Agreement;
import com.dorvano.utilities.HTML;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AgreementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface Delegate {
		void onTapOnLink(@NonNull AgreementAdapter agreementAdapter, @NonNull String link);

		void onTickedCheckbox(@NonNull AgreementAdapter agreementAdapter, @NonNull Agreement.Entry entry);
		void onUntickedCheckbox(@NonNull AgreementAdapter agreementAdapter, @NonNull Agreement.Entry entry);
		boolean isCheckboxTicked(@NonNull AgreementAdapter agreementAdapter, @NonNull Agreement.Entry entry);
	}


	// Variables.
	private WeakReference<Delegate> _delegate;

	private String _title;
	private final List<Agreement.Entry> data = new ArrayList<>();

	private int holderBackgroundColor;

	// Properties.
	public @Nullable Delegate getDelegate() {
		return Utilities.unwrapObject(_delegate);
	}

	/**
	 * Setting the same delegate does nothing. A new one triggers a full reload so each row reads
	 * its ticked state from it again, and a null delegate leaves every checkbox unticked on the
	 * next bind.
	 */
	public void setDelegate(@Nullable Delegate delegate) {
		if (getDelegate() == delegate) {
			return;
		}

		_delegate = Utilities.weakWrapObject(delegate);
		reloadData();
	}

	protected String getTitle() {
		return _title;
	}

	/**
	 * Only a changed title causes a reload, and then only of position 0.
	 */
	protected void setTitle(final String title) {
		if (Utilities.areObjectsEqual(_title, title)) {
			return;
		}

		_title = title;
		reloadHeader();
	}

	// Public methods.
	public void reloadData() {
		// Posted to the main queue, so callers on any thread can ask for a reload.
		OperationQueue.getMainQueue().addOperation(this::notifyDataSetChanged);
	}

	public void reloadHeader() {
		OperationQueue.getMainQueue().addOperation(() -> notifyItemChanged(0));
	}

	/**
	 * The list is replaced and the change is notified inside the same main-queue operation, so the
	 * data and the notification change together.
	 */
	public void resetData(@NonNull List<Agreement.Entry> entries){
		OperationQueue.getMainQueue().addOperation(() -> {
			Utilities.replaceItemsInList(this.data, entries);
			notifyDataSetChanged();
		});

	}

	public void onUpdateLayout(final @NonNull RecyclerView recyclerView) {
		final LinearLayoutManager layoutManager = Utilities.filterByType(recyclerView.getLayoutManager(), LinearLayoutManager.class);
		if (layoutManager == null) {
			return;
		}

		// Only the positions on screen are restyled. Off-screen holders get restyled when they are
		// bound.
		final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
		final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
		if ((firstVisibleItemPosition == RecyclerView.NO_POSITION) || (lastVisibleItemPosition == RecyclerView.NO_POSITION)) {
			return;
		}


		for (int position = firstVisibleItemPosition; position <= lastVisibleItemPosition; ++position) {

			// A position holds either a Row or the Header, so the header is looked up only when
			// the row lookup fails.
			final Row row = Utilities.filterByType(recyclerView.findViewHolderForAdapterPosition(position), Row.class);

			if (row != null) {
				row.onUpdateLayout();
			} else {
				Header header = Utilities.filterByType(recyclerView.findViewHolderForAdapterPosition(position), Header.class);
				if (header != null) {
					header.onUpdateLayout();
				}
			}
		}
	}

	public void scrollToBottom(final @NonNull RecyclerView recyclerView) {

		// getItemCount is at least 1 because of the header, so the target is never negative. With
		// no entries the list scrolls to the header.
		recyclerView.smoothScrollToPosition(getItemCount() - 1);
	}

	public void scrollToTop(final @NonNull RecyclerView recyclerView) {
		recyclerView.smoothScrollToPosition(0);
	}

	// Overriden methods.
	@Override
	public int getItemCount() {
		// The extra item is the header, and entries occupy positions 1 through data.size().
		return this.data.size() + 1;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

		if(position == 0){

			Utilities.ifLetAs(viewHolder, Header.class, header -> {
				header.onUpdateLayout();
				header.setTitle(getTitle());
			});
		} else {

		Utilities.ifLetAs(viewHolder, Row.class, row -> {
			row.onUpdateLayout();

			// The adapter position is shifted by one for the header, e.g. position 3 shows
			// data.get(2).
			Agreement.Entry entry = this.data.get(position - 1);
			row.setEntry(entry);

			Delegate delegate = getDelegate();
			// Without a delegate the entry shows as unticked.
			row.setCheckboxTicked((delegate != null) && delegate.isCheckboxTicked(this, entry));
		});
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The view types are the layout resource ids returned by getItemViewType.
		if(viewType == R.layout.agreement_header){
			AgreementHeaderBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.agreement_header, parent, false);
			return new Header(binding);

		} else {
			AgreementRowBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.agreement_row, parent, false);
			return new Row(this, binding);
		}
	}

	@Override
	public int getItemViewType(int position){
		return (position == 0) ? R.layout.agreement_header : R.layout.agreement_row;
	}

	// Classes.
	protected static class Row extends RecyclerView.ViewHolder {
		// Variables.
		private final AgreementRowBinding binding;

		/**
		 * Held weakly. Once the adapter is gone, the tap handlers do nothing.
		 */
		@NonNull
		private final WeakReference<AgreementAdapter> owner;


		private boolean _checkboxTicked;

		public boolean isCheckboxTicked() {
			return _checkboxTicked;
		}

		public void setCheckboxTicked(boolean ticked) {
			// Updates the field and the CheckBox together. onCheckBoxTapped flips this field to
			// decide which delegate callback to send.
			if (_checkboxTicked == ticked) {
				return;
			}

			_checkboxTicked = ticked;
			binding.checkbox.setChecked(ticked);
		}



		private Agreement.Entry _entry;

		public Agreement.Entry getEntry() {
			return _entry;
		}

		public void setEntry(Agreement.Entry entry) {
			// An equal entry skips re-rendering the text.
			if (Utilities.areObjectsEqual(_entry, entry)) {
				return;
			}

			_entry = entry;
			reloadData();
		}

		// Constructor.
		public Row(@NonNull AgreementAdapter owner, final @NonNull AgreementRowBinding binding) {
			super(binding.getRoot());

			// Store variables.
			this.binding = binding;
			this.owner = new WeakReference<>(owner);

			// Configure the cell.
			final WeakReference<Row> weakThis = new WeakReference<>(this);

			final CheckBox checkBox = binding.checkbox;
			// Starts unticked because the field defaults to false; onBindViewHolder sets the real
			// state.
			checkBox.setChecked(isCheckboxTicked());
			checkBox.setOnClickListener(view -> {
				Utilities.unwrapObjectAndExecuteBlock(weakThis, row -> row.onCheckBoxTapped((CheckBox) view));
			});

			if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
				checkBox.setOnFocusChangeListener((view, hasFocus) -> view.setBackgroundColor(hasFocus ? Color.DKGRAY : Color.TRANSPARENT));
			}

			final TextView textView = binding.textLabel;
			textView.setMovementMethod(new FixedLinkMovementMethod(){
				@Override
				public void onLinkClick(@NonNull String link) {
					Utilities.unwrapObjectAndExecuteBlock(weakThis, row -> row.onLinkTapped(link));
				}
			});
			// Update content.
			reloadData();
		}

		// Private methods.
		private void onCheckBoxTapped(final @NonNull CheckBox checkBox) {
			final Agreement.Entry entry = getEntry();


			if (entry == null) {

				return;
			}
			// The new state comes from flipping the stored field, not from reading the CheckBox
			// view, and the delegate is told after the row is updated. Without an adapter or a
			// delegate the stored state stays as it was.
			Utilities.unwrapObjectAndExecuteBlock(this.owner, owner -> {
				final Delegate delegate = owner.getDelegate();
				if (delegate == null) {
					return;
				}

				if(isCheckboxTicked()){
					setCheckboxTicked(false);
					delegate.onUntickedCheckbox(owner, entry);
				} else {
					setCheckboxTicked(true);
					delegate.onTickedCheckbox(owner, entry);
				}
			});
		}






		private void onLinkTapped(final @NonNull String link) {
			AgreementAdapter owner = this.owner.get();
			if (owner == null) {
				return;
			}

			Delegate delegate = owner.getDelegate();
			if (delegate == null) {
				return;
			}

			delegate.onTapOnLink(owner, link);
		}

		private void reloadData() {


			final Agreement.Entry entry = getEntry();

			// With no entry the label is cleared. Otherwise the HTML text is converted using a
			// predicate that returns true for every span.
			final CharSequence text = (entry == null) ? null : HTML.applyDefensiveURLSpans(entry.text, (span, uri) -> true);

			this.binding.textLabel.setText(text);


		}

		public void onUpdateLayout() {


			final Context context = this.itemView.getContext();
			final AgreementRowBinding binding = this.binding;

			// Style the layout.
			Views.setViewBackground(binding.layout, LayoutResourcesFactory.Helper.getBackgroundColor(context));

			final TextView textView = binding.textLabel;
			Views.setLinkTextColor(textView, LayoutResourcesFactory.Helper.getTitleTextColor(context));
			Views.setTextColor(textView, LayoutResourcesFactory.Helper.getTextColor(context));


			// Style the checkbox

			final Integer checkboxTintColor = LayoutResourcesFactory.Helper.getCheckboxTintColor(context);
			final CheckBox checkbox = binding.checkbox;
			// Without a configured tint color the checkbox keeps its current tint.
			if (checkboxTintColor == null) {
				return;
			}

			// A single empty state set matches every state, so the tint is the same whether the
			// box is checked, unchecked or disabled.
			int[][] states = new int[][]{
					new int[]{}
			};
			int[] colors = new int[]{
					checkboxTintColor
			};
			ColorStateList myList = new ColorStateList(states, colors);
			checkbox.setButtonTintList(myList);




		}
	}

	protected static class Header extends RecyclerView.ViewHolder {


		private final AgreementHeaderBinding binding;

		/**
		 * Called on each bind of position 0 with the adapter's current title.
		 */
		public void setTitle(final String title) {
			this.binding.textLabel.setText(title);

		}

		public Header(final @NonNull AgreementHeaderBinding binding) {
			super(binding.getRoot());

			// Store variables.
			this.binding = binding;

		}

		/**
		 * Called on bind and from the adapter's onUpdateLayout, so the colors follow the current
		 * LayoutResourcesFactory values.
		 */
		public void onUpdateLayout() {


			final Context context = this.itemView.getContext();
			final AgreementHeaderBinding binding = this.binding;

			Views.setTextColor(binding.textLabel, LayoutResourcesFactory.Helper.getTitleTextColor(context));


			// Style the layout background.
			Views.setViewBackground(binding.layout, LayoutResourcesFactory.Helper.getBackgroundColor(context));


		}
	}
}
