/*
 * Shows chat channels as single-text rows in a RecyclerView and reports a tapped row's channel to
 * a listener. The adapter reads the caller's list directly for both the count and the binding, so
 * changes the caller makes to it appear only once the adapter is notified.
 */
package com.dorvano.client.layout.fragments.expert.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.data.ChatChannel;

import java.util.List;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied, and read on every count and bind.
     */
    private List<ChatChannel> channelList;
    private OnChannelSelectionListener onChannelSelectionListener;

    public ChannelsAdapter(Context context, List<ChatChannel> channelList, OnChannelSelectionListener onChannelSelectionListener) {
        this.context = context;
        this.channelList = channelList;
        this.onChannelSelectionListener = onChannelSelectionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent with attachToRoot false lets the row's layout params apply while the
        // RecyclerView adds the view itself.
        View contactView = inflater.inflate(R.layout.textview_view_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatChannel channel = channelList.get(position);
        holder.title.setText(channel.getName());
        // The handler is replaced on every bind because holders are recycled, so a tap reports the
        // channel bound to this row most recently; the listener is called without a null check, so
        // the constructor needs a non-null one.
        holder.itemView.setOnClickListener(view -> onChannelSelectionListener.onItemSelected(channel));
    }

    @Override
    public int getItemCount() {
        return channelList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

    }

    /**
     * Implemented by the owner to react when a channel row is tapped.
     */
    public interface OnChannelSelectionListener {

        void onItemSelected(ChatChannel channel);

    }

}
