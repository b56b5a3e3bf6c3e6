/*
 * Shows Customer rows in a RecyclerView and supports delayed, undoable deletion. pendingRemoval
 * marks a customer, redraws its row as a red row with an undo button, and posts a runnable on the
 * handler. After PENDING_REMOVAL_TIMEOUT the runnable removes the row and tells the listener,
 * while pendingRunnables lets the undo button cancel it first. onBindViewHolder picks the undo or
 * normal look from itemsPendingRemoval, and row taps travel from ViewHolder.onClick through a
 * lambda to the listener with the Customer at that position. The adapter holds the caller's list
 * itself, not a copy.
 */
package com.dorvano.client.layout.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.data.Customer;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.DateFormatFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountRecyclerViewAdapter extends RecyclerView.Adapter<AccountRecyclerViewAdapter.ViewHolder> {
    /**
     * Delay in milliseconds between marking a row and removing it, so 4000 gives the user four
     * seconds to tap undo.
     */
    private static final int PENDING_REMOVAL_TIMEOUT = 4000;

    private boolean undoOn = false;
    private Handler handler;
    /**
     * Keyed by Customer, so lookups depend on Customer's equals and hashCode; entries are added by
     * pendingRemoval and taken out when undo is tapped.
     */
    private HashMap<Customer, Runnable> pendingRunnables;
    private DateFormat dateFormat;
    private OnAccountsRecyclerViewListener listener;
    private Context context;
    private final List<Customer> values;
    /**
     * Customers whose rows currently show the undo state; membership here is what makes
     * onBindViewHolder draw a row red with its undo button.
     */
    private List<Customer> itemsPendingRemoval;

    public interface OnAccountsRecyclerViewListener {
        void onUserClicked(Customer item);
        void onUserDeleted(Customer item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name;
        private TextView email;
        private Button undoButton;

        private OnAccountViewHolderListener listener;

        public interface OnAccountViewHolderListener {
            void onUserClicked(int index);
        }

        /**
         * The whole row view is the click target, and taps are forwarded to the position-based
         * listener built in onCreateViewHolder.
         */
        public ViewHolder(View view, OnAccountViewHolderListener listener) {
            super(view);
            this.listener = listener;
            this.name = view.findViewById(R.id.name);
            this.email = view.findViewById(R.id.email);
            this.undoButton = view.findViewById(R.id.undo_button);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // May be RecyclerView.NO_POSITION (-1) if the holder is tapped while its row is being
            // removed or rebound; the adapter's click lambda ignores that value.
            int index = getAdapterPosition();
            this.listener.onUserClicked(index);
        }
    }

    public AccountRecyclerViewAdapter(Context context, List<Customer> items, OnAccountsRecyclerViewListener listener) {
        this.handler = new Handler();
        this.pendingRunnables = new HashMap<>();
        this.dateFormat = DateFormatFactory.newLocalizedDateFormatWithDateStyle(DateFormat.LONG);
        this.context = context;
        this.values = items;
        this.listener = listener;
        this.itemsPendingRemoval = new ArrayList<>();
    }

    @Override
    public AccountRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_accounts_list, parent, false);
        // The position is resolved when the row is tapped rather than when it was bound, so a row
        // that has moved still maps to its current Customer.
        return new AccountRecyclerViewAdapter.ViewHolder(view, (int position) -> {
            if (position != RecyclerView.NO_POSITION) {
                this.listener.onUserClicked(this.values.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(AccountRecyclerViewAdapter.ViewHolder holder, int position) {
        final Customer item = this.values.get(position);
        if (itemsPendingRemoval.contains(item)) {
            // we need to show the "undo" state of the row
            holder.name.setVisibility(View.GONE);
            holder.email.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(Color.RED);
            holder.undoButton.setVisibility(View.VISIBLE);
            // Cancels the posted removal runnable if it has not run yet, then drops the mark and
            // rebinds the row at the customer's current index.
            holder.undoButton.setOnClickListener(v -> {
                Runnable pendingRemovalRunnable = this.pendingRunnables.get(item);
                pendingRunnables.remove(item);
                if (pendingRemovalRunnable != null) {
                    this.handler.removeCallbacks(pendingRemovalRunnable);
                }

                this.itemsPendingRemoval.remove(item);
                // this will rebind the row in "normal" state
                this.notifyItemChanged(this.values.indexOf(item));
            });
        } else {
            holder.name.setText(item.getFullName());
            holder.email.setText(item.userName);

            /**
             * Guard against Resources.NotFoundException and NullPointerException when resolving the text colors.
             */
            boolean isSelectedCustomer = Persistence.isDefaultCustomer(item.code);
            Resources res = this.context.getResources();
            if (res == null) {
                // Returning here skips the visibility, background and undo button setup below, so
                // a recycled holder keeps the look from its previous bind.
                return;
            }

            boolean accessSuccessful;
            // Stays 0 if the color lookup throws; accessSuccessful keeps that 0 from being
            // applied, so the labels keep their previous color.
            int layoutColor = 0;
            LayoutResourcesFactory resourcesFactory = LayoutResourcesFactory.getSharedInstance();

            // The default customer, as reported by Persistence.isDefaultCustomer, gets the title
            // text color, and every other customer gets the normal text color.
            if (isSelectedCustomer) {
                try {
                    layoutColor = resourcesFactory.getTitleTextColor(this.context);
                    accessSuccessful = true;
                } catch (NullPointerException | Resources.NotFoundException e) {
                    accessSuccessful = false;
                    Logger.logError(this, "Failed to get title text color.", e);
                }
            } else {
                try {
                    layoutColor = resourcesFactory.getTextColor(this.context);
                    accessSuccessful = true;
                } catch (NullPointerException | Resources.NotFoundException e) {
                    accessSuccessful = false;
                    Logger.logError(this, "Failed to get text color.", e);
                }
            }
            if (accessSuccessful) {
                holder.name.setTextColor(layoutColor);
                holder.email.setTextColor(layoutColor);
            }
            holder.name.setVisibility(View.VISIBLE);
            holder.email.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(res.getColor(R.color.ActyDarkGray));
            holder.undoButton.setVisibility(View.GONE);
            // Clearing the listener keeps a recycled holder from running a previous customer's
            // undo action.
            holder.undoButton.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // values is final and set once by the constructor, so it is null only if null was passed
        // in.
        return this.values == null ? 0 : this.values.size();
    }

    /**
     * Replaces the contents in place, which also changes the list the caller passed to the
     * constructor; it sends no notify call to the RecyclerView.
     */
    public void updateData(List<Customer> customers) {
        this.values.clear();
        this.values.addAll(customers);
    }

    public void setUndoOn(boolean undoOn) {
        this.undoOn = undoOn;
    }

    public boolean isUndoOn() {
        return this.undoOn;
    }

    /**
     * A second call for a customer that is already pending does nothing, so at most one runnable
     * per customer is posted; for example, marking row 2 removes it about 4000 ms later unless
     * undo is tapped.
     */
    public void pendingRemoval(int position) {
        final Customer item = this.values.get(position);
        if (!itemsPendingRemoval.contains(item)) {
            this.itemsPendingRemoval.add(item);
            // this will redraw row in "undo" state
            this.notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = () -> {
                // The index is looked up again when the runnable runs because earlier removals may
                // have shifted rows; if the customer is already gone (-1) no row is removed, but
                // onUserDeleted is still called.
                int index = this.values.indexOf(item);
                if (index != -1) {
                    remove(index);
                }
                if (this.listener != null) {
                    this.listener.onUserDeleted(item);
                }
            };
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    /**
     * Clears any pending mark for the customer at this position, then removes the row with a
     * removal notification.
     */
    public void remove(int position) {
        final Customer item = this.values.get(position);
        if (itemsPendingRemoval.contains(item)) {
            this.itemsPendingRemoval.remove(item);
        }
        if (this.values.contains(item)) {
            this.values.remove(position);
            this.notifyItemRemoved(position);
        }
    }

    /**
     * Reports whether the row at this position is in the undo state; the position must be valid
     * for List.get.
     */
    public boolean isPendingRemoval(int position) {
        final Customer item = this.values.get(position);
        return itemsPendingRemoval.contains(item);
    }
}
