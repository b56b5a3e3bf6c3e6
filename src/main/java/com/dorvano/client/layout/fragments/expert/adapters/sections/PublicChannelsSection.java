/*
 * Adapts the joined public chat channels to one section of SectionedRecyclerViewAdapter, which
 * asks it for the row count and titles and hands it taps. A header add tap becomes onJoinNewClick,
 * and a row tap passes the section index and the ChatChannel at that position to the listener.
 */
package com.dorvano.client.layout.fragments.expert.adapters.sections;

import com.dorvano.data.ChatChannel;

import java.util.List;

/**
 * The public chat channels the expert joined. The add button of the header joins another one.
 */
public class PublicChannelsSection extends SectionedRecyclerViewAdapter.Section {

    private final List<ChatChannel> _channels;
    private final ChannelClickListener _listener;

    public PublicChannelsSection(String title, List<ChatChannel> channels, ChannelClickListener listener) {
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
        _listener.onJoinNewClick();
    }

    @Override
    protected void onItemClick(int section, int position) {
        // position is already relative to this section, so it indexes the list directly.
        _listener.onChannelClick(section, _channels.get(position));
    }

    public interface ChannelClickListener {

        void onJoinNewClick();

        void onChannelClick(int section, ChatChannel channel);

    }

}
