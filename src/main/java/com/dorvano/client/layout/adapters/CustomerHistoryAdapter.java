package com.dorvano.client.layout.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.data.HistoryRecord;
import com.dorvano.utilities.DateFormatFactory;
import com.jackfelle.jfkit.utilities.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The customer call history table row adapter.
 */
public class CustomerHistoryAdapter extends RecyclerView.Adapter<CustomerHistoryAdapter.ViewHolder> {
    /**
     * The history records which will be presented by the table.
     */
    private final List<HistoryRecord> records = new ArrayList<>();

    /**
     * A date formatter to format the dates for display.
     */
    private final DateFormat dateFormat = DateFormatFactory.newLocalizedDateFormatWithDateStyle(DateFormat.LONG);

    /**
     * Gets the currently managed history records.
     *
     * @return The currently managed history records.
     */
    public List<HistoryRecord> getRecords() {
        // Read-only view over the live list: later updates show through it, but callers cannot
        // change it.
        return Collections.unmodifiableList(this.records);
    }

    /**
     * Updates the managed records with a new sequence of records.
     * <p>
     * Note: While a {@link DiffUtil} is used to generate the necessary adaptor operations, the provided records are used
     * to update the underlying model. Equal records are always treated as having unchanged contents.
     *
     * @param newRecords The new records to be presented by the adapter.
     */
    public void updateRecords(List<HistoryRecord> newRecords) {
        // A copy of the current records is used as the old list for the diff.
        final List<HistoryRecord> oldRecords = new ArrayList<>(this.records);
        final DiffUtil.Callback diffCallback = new DiffUtil.Callback() {
            @Override public int getOldListSize() {
                return oldRecords.size();
            }

            @Override public int getNewListSize() {
                return newRecords.size();
            }

            @Override public boolean areItemsTheSame(int oldIndex, int newIndex) {
                // Records match only when they are equal as whole objects, so a changed record is
                // shown as a removal plus an insertion, never as a change.
                return Utilities.areObjectsEqual(newRecords.get(newIndex), oldRecords.get(oldIndex));
            }

            @Override public boolean areContentsTheSame(int oldIndex, int newIndex) {
                // Note - See documentation above for an explanation
                return true;
            }

        };
        // Computed on the calling thread before the list is replaced; the list swap and the
        // dispatch must stay in this order so the adapter's count matches the dispatched changes.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        Utilities.replaceItemsInList(this.records, newRecords);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        final HistoryRecord record = this.records.get(i);

        viewHolder.company.setText(record.companyName);
        viewHolder.date.setText(this.dateFormat.format(record.date));
        viewHolder.operator.setText(record.expertName);
        viewHolder.user.setText(record.customerName);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.customer_history_row, viewGroup, false);

        return new ViewHolder(view);
    }

    /**
     * A view holder of the {@link CustomerHistoryAdapter} class.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * A reference to the company label.
         */
        private final TextView company;

        /**
         * A reference to the date label.
         */
        private final TextView date;

        /**
         * A reference to the operator label.
         */
        private final TextView operator;

        /**
         * A reference to the user label.
         */
        private final TextView user;

        /**
         * Initializes a new instance of the {@link ViewHolder} class.
         *
         * @param view The view for the holder.
         */
        public ViewHolder(@NonNull View view) {
            super(view);

            this.company = view.findViewById(R.id.company);
            this.date = view.findViewById(R.id.date);
            this.operator = view.findViewById(R.id.operator);
            this.user = view.findViewById(R.id.user);
        }
    }
}
