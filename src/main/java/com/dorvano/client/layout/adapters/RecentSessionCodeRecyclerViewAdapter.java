/*
 * Lists recent session codes, one row per code, using a data-bound row layout. updateData swaps in
 * new codes and reloads the list. onBindViewHolder clears rows whose code is empty and otherwise
 * delegates to the holder, whose bind checks the code, formats it and fills the code and
 * display-name fields. Tapping the code text forwards the row's SessionCode to the listener
 * supplied at construction.
 */
package com.dorvano.client.layout.adapters;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.databinding.ExpertHomeHistoryRowBinding;
import com.dorvano.client.databinding.FragmentUserBinding;
import com.dorvano.client.layout.fragments.expert.ExpertHomeKeyboardFragment;
import com.dorvano.client.layout.helpers.BadgeView;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.SessionCode;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link SessionCode} and makes a call to the
 * specified {@link ExpertHomeKeyboardFragment.OnListFragmentInteractionListener}.
 */
public class RecentSessionCodeRecyclerViewAdapter extends RecyclerView.Adapter<RecentSessionCodeRecyclerViewAdapter.SessionCodeViewHolder> {

    private List<SessionCode> mValues;
    private final ExpertHomeKeyboardFragment.OnListFragmentInteractionListener mListener;
    private LayoutInflater mLayoutInflater;

    public RecentSessionCodeRecyclerViewAdapter(List<SessionCode> items, ExpertHomeKeyboardFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * When a list is already held, it is cleared and refilled in place, so the list passed to the
     * constructor is itself modified. Only when none is held is the caller's list adopted as is.
     */
    public void updateData(List<SessionCode> items) {
        if (mValues == null) {
            mValues = items;
        } else {
            mValues.clear();
            mValues.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public SessionCodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached from the parent's context on each create call.
        mLayoutInflater = LayoutInflater.from(parent.getContext());
        ExpertHomeHistoryRowBinding binding = DataBindingUtil
                .inflate(mLayoutInflater,
                        R.layout.expert_home_history_row, parent, false);
        return new SessionCodeViewHolder(binding);
    }

    private void setBadge(FragmentUserBinding binding, ExpertClientsItem clientsData) {
        BadgeView badgeView = binding.badgeUnreadMessage;
        if (clientsData.getUnreadMessagesCount() == 0) {
            badgeView.hide();
        } else {
            badgeView.setText(String.valueOf(clientsData.getUnreadMessagesCount()));
            badgeView.setTypeface(Typeface.DEFAULT_BOLD);
            badgeView.setBadgePosition(1);
            badgeView.bringToFront();
            badgeView.show();
        }

    }

    @Override
    public void onBindViewHolder(final SessionCodeViewHolder holder, int position) {
        SessionCode item = getSesionCodeItemForPosition(position);
        // Rows with an empty code are cleared and left unbound.
        if(TextUtils.isEmpty(item.getCode())) {
            // Holders are recycled, so the text and click listener left from an earlier row must
            // be removed, or that row's code would still show and still respond to taps.
            holder.binding.sessionCode.setText("");
            holder.binding.sessionDisplayName.setText("");
            holder.binding.sessionCode.setOnClickListener(null);
            return;
        }

        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        if (mValues == null) {
            return 0;
        } else {
            return mValues.size();
        }
    }

    public class SessionCodeViewHolder extends RecyclerView.ViewHolder {

        private final ExpertHomeHistoryRowBinding binding;

        public SessionCodeViewHolder(ExpertHomeHistoryRowBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(final SessionCode item) {

            // Only codes of exactly nine characters are shown. Null items, null codes and other
            // lengths return without touching the views.
            if (item == null || item.getCode() == null || item.getCode().length() != 9)
                return;

            String formattedNumericId = AppGlobals.formatNumericID(item.getCode());

            // A formatted result that is empty or contains the text null is treated as a failed
            // format, and the row is not updated.
            if(TextUtils.isEmpty(formattedNumericId) || formattedNumericId.contains("null"))
                return;


            if (!TextUtils.isEmpty(formattedNumericId))
                binding.sessionCode.setText(formattedNumericId);

            // The display name is set only when it differs from the code; otherwise it is cleared.
            if (!TextUtils.isEmpty(item.getDisplayName()) && !item.getDisplayName().equals(item.getCode()))
                binding.sessionDisplayName.setText(item.getDisplayName());
            else
                binding.sessionDisplayName.setText("");

            // executePendingBindings applies the binding immediately instead of on the next frame,
            // so the row is complete before RecyclerView measures it. notifyChange then tells
            // listeners that every bound property may have changed.
            binding.executePendingBindings();
            binding.notifyChange();

            // A fresh listener per bind captures this row's item, so a recycled holder reports the
            // code it currently shows.
            binding.sessionCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onListFragmentInteraction(item);
                    }
                }
            });
        }

    }

    private SessionCode getSesionCodeItemForPosition(int position) {
        if (mValues == null) {
            return null;
        } else {
            return mValues.get(position);
        }
    }

}
