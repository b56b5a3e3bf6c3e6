/*
 * Adapts a list of private chat channels to one section of SectionedRecyclerViewAdapter. The
 * adapter asks it for the row count and the row titles, and it forwards taps on the header's add
 * button and on rows to the listener, which gets the tapped ChatChannel rather than a position.
 */
package com.dorvano.client.layout.fragments.expert.adapters.sections;

import com.dorvano.data.ChatChannel;

import java.util.List;

/**
 * The private chat channels of the expert. The add button of the header creates a new one.
 */
public class PrivateChannelsSection extends SectionedRecyclerViewAdapter.Section {

    /**
     * The caller's list itself, not a copy, so positions index straight into it.
     */
    private final List<ChatChannel> _channels;
    private final PrivateChannelClickListener _listener;

    public PrivateChannelsSection(String title, List<ChatChannel> channels, PrivateChannelClickListener listener) {
        super(title);
        _channels = channels;
        _listener = listener;
    }

    @Override
    protected int getItemsCount() {
        return _channels.size();
    }

    @Override
    protected String getItemTitle(int position) {
        return _channels.get(position).getName();
    }

    @Override
    protected void onAddClick() {
        _listener.onCreateNewClick();
    }

    @Override
    protected void onItemClick(int section, int position) {
        _listener.onChannelClick(section, _channels.get(position));
    }

    public interface PrivateChannelClickListener {

        void onChannelClick(int section, ChatChannel channel);

        void onCreateNewClick();

    }

}
