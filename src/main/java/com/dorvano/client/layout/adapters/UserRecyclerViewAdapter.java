/*
 * Backs the expert's list of customer chat rooms with a mutable list of ExpertClientsItem.
 * updateData adopts or refills that list, and refreshListView patches one room at a time when a
 * chat summary is pushed. The inner view holder binds each row: names, last message, a time or
 * date, the operator picture or initials, an unread badge, and a tap forwarded to the listener.
 * Every change calls notifyDataSetChanged, so all rows are rebound instead of animating single
 * items.
 */
package com.dorvano.client.layout.adapters;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.databinding.FragmentUserBinding;
import com.dorvano.client.layout.fragments.expert.ExpertChatRoomsFragment;
import com.dorvano.client.layout.helpers.BadgeView;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.WaitingMessage;
import com.dorvano.utilities.DateFormatFactory;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display an {@link ExpertClientsItem} (one customer chat
 * room) and makes a call to the specified
 * {@link ExpertChatRoomsFragment.OnListFragmentInteractionListener}.
 */
public class UserRecyclerViewAdapter extends RecyclerView.Adapter<UserRecyclerViewAdapter.UserViewHolder> {

    /**
     * May be null until data arrives; getItemCount treats null as empty, and refreshListView
     * creates a list. It is the caller's list object, not a copy.
     */
    private List<ExpertClientsItem> mValues;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private final ExpertChatRoomsFragment.OnListFragmentInteractionListener mListener;

    public UserRecyclerViewAdapter(List<ExpertClientsItem> items, ExpertChatRoomsFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    /**
     * When a list already exists it is refilled in place, so the list passed to the constructor is
     * modified.
     */
    public void updateData(List<ExpertClientsItem> items) {
        // If items is the same object as mValues, clear empties both and addAll adds nothing back.
        if (mValues == null) {
            mValues = items;
        } else {
            mValues.clear();
            mValues.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Applies the chat summary pushed by the server: the chat room of the same customer is updated,
     * or added when it is not listed yet, and moved to the top, since the list is sorted newest
     * first. A summary without a customer code is ignored.
     */
    public void refreshListView(WaitingMessage.UpdatedChat updatedChat) {
        // A null summary or a null customer both lead to a null code, so the method returns
        // without any change.
        ExpertClientsItem.Customer customer = (updatedChat == null) ? null : updatedChat.getCustomer();
        String customerCode = (customer == null) ? null : customer.getCode();
        if (Strings.isNullOrEmptyString(customerCode)) {
            return;
        }

        if (mValues == null) {
            mValues = new ArrayList<>();
        }

        ExpertClientsItem item = null;
        for (ExpertClientsItem value : mValues) {
            // Rooms are matched by comparing the summary's customer code with each item's client
            // numeric ID, and only the first match is used.
            if (customerCode.equals(value.getClientNumericID())) {
                item = value;
                break;
            }
        }

        if (item == null) {
            item = new ExpertClientsItem();
        } else {
            // Removing the match before the insert at index 0 prevents a duplicate: with rooms A,
            // B, C and an update for C, the list becomes C, A, B.
            mValues.remove(item);
        }

        item.setCustomer(customer);
        // A null company keeps the old value, whereas customer, date, text and unread count are
        // always overwritten, even with nulls.
        if (updatedChat.getCompany() != null) {
            item.setCompany(updatedChat.getCompany());
        }

        // The operator is replaced only when it changed, so the picture and initials fetched with
        // the list are kept.
        ExpertClientsItem.ExpertMessage operator = updatedChat.getOperator();
        // A null incoming operator never clears the current one; a new one replaces it only when
        // the stored operator is missing or its ID differs from the incoming unique ID.
        if (operator != null && (item.getOperator() == null || !Utilities.areObjectsEqual(item.getOperatorId(), operator.getUniqueID()))) {
            item.setOperator(operator);
        }

        item.setLastMessageDate(updatedChat.getLastMessageDate());
        item.setLastMessageText(updatedChat.getLastMessageText());
        item.setUnreadMessagesCount(updatedChat.getUnreadMessages());

        // Always placed at the top, whatever the summary's date.
        mValues.add(0, item);
        notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because RecyclerView attaches the row itself.
        FragmentUserBinding binding = FragmentUserBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new UserViewHolder(binding);
    }

    /**
     * A zero count hides the badge; any other count is shown in bold.
     */
    private void setBadge(FragmentUserBinding binding, ExpertClientsItem clientsData) {
        BadgeView badgeView = binding.badgeUnreadMessage;
        // Only exactly zero hides the badge, and any other count is shown.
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
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        holder.bind(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        if (mValues == null) {
            return 0;
        } else {
            return mValues.size();
        }
    }

    /**
     * Messages of today show their time, older ones their date.
     */
    private static String stringFromDate(Date date) {
        // A missing date gives an empty label.
        if (date == null) {
            return "";
        }

        // For example, a message from earlier today shows a short time, and one from yesterday a
        // short date.
        DateFormat dateFormat = DateUtils.isToday(date.getTime())
                ? DateFormatFactory.newLocalizedDateFormatWithTimeStyle(DateFormat.SHORT)
                : DateFormatFactory.newLocalizedDateFormatWithDateStyle(DateFormat.SHORT);

        return dateFormat.format(date);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        private final FragmentUserBinding binding;

        public UserViewHolder(FragmentUserBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(final ExpertClientsItem item) {
            binding.username.setText(item.getClientDisplayName());
            binding.company.setText(Utilities.replaceIfNull(item.getCompanyName(), ""));
            binding.lastMessage.setText(Utilities.replaceIfNull(item.getLastMessageText(), ""));
            binding.userDateMessage.setText(stringFromDate(item.getLastMessageDate()));
            binding.operatorUsername.setText(Utilities.replaceIfNull(item.getOperatorDisplayName(), ""));

            // The operator picture is shown when there is one, otherwise the operator initials,
            // otherwise the default account picture.
            ExpertClientsItem.ExpertMessage operator = item.getOperator();
            // Both stay null when there is no operator, which leads to the default picture below.
            Bitmap operatorImage = (operator == null) ? null : operator.getBitmap();
            String operatorInitials = (operator == null) ? null : operator.getInitials();
            if (operatorImage != null) {
                binding.operatorImage.setImageBitmap(operatorImage);
            } else {
                binding.operatorImage.setImageResource(R.drawable.account_user_yellow);
            }
            // Example: with no bitmap and initials present, the image becomes invisible but keeps
            // its space and the initials show. With a bitmap, the image shows and the initials are
            // GONE.
            boolean showsInitials = (operatorImage == null && !Strings.isNullOrEmptyString(operatorInitials));
            binding.operatorImage.setVisibility(showsInitials ? View.INVISIBLE : View.VISIBLE);
            binding.operatorInitials.setText(showsInitials ? operatorInitials : "");
            binding.operatorInitials.setVisibility(showsInitials ? View.VISIBLE : View.GONE);

            setBadge(binding, item);

            // Makes the binding apply its pending changes now, so the row holds these values
            // before it is drawn.
            binding.executePendingBindings();

            // The listener is set on every bind, replacing the handler from any earlier item.
            binding.userElement.setOnClickListener(v -> {
                // The lambda captures this item, so a tap reports the room that was bound at that
                // moment.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(item);
                }
            });
        }

    }

}
