/*
 * Shows the expert's chat channels as a list with a public section and a private section, each
 * sorted by name. onPrepareLayout attaches a sectioned adapter to the RecyclerView and fills it.
 * onStart registers an observer with the shared ExpertCoreManager, rereads its channels and asks
 * it to refresh them, and onStop unregisters that observer. Observer callbacks move to the UI
 * thread and rebuild the local channel list and both sections. Taps in either section push a new
 * fragment through the hosting activity's FragmentStackController.
 */
package com.dorvano.client.layout.fragments.expert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.sections.PrivateChannelsSection;
import com.dorvano.client.layout.fragments.expert.adapters.sections.PublicChannelsSection;
import com.dorvano.client.layout.fragments.expert.adapters.sections.SectionedRecyclerViewAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpertChatChannelsFragment extends Fragment {
    //region Fields
    private List<ChatChannel> _channels = new ArrayList<>();
    /**
     * Built from this fragment as its parameter, so onStart and onStop hand the same observer
     * object to addObserver and removeObserver.
     */
    private ParameterizedLazy<ExpertCoreManagerObserver, ExpertChatChannelsFragment> _operatorCoreManagerObserver = ParameterizedLazy.newInstance(ExpertCoreManagerObserver :: new);
    private SectionedRecyclerViewAdapter _sectionAdapter = new SectionedRecyclerViewAdapter();
    //endregion

    //region Properties
    private List<ChatChannel> getChannels() {
        return _channels;
    }

    private SectionedRecyclerViewAdapter getSectionAdapter() {
        return _sectionAdapter;
    }
    //endregion

    //region Public Methods
    public static ExpertChatChannelsFragment getInstance() {
        return new ExpertChatChannelsFragment();
    }

    public ExpertCoreManagerObserver getOperatorCoreManagerObserver() {
        return _operatorCoreManagerObserver.get(this);
    }
    //endregion

    //region Fragment Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expert_chat_channels_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        // Initialize Recycler.
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(getSectionAdapter());
        // Each new view is filled here, because onDestroyView strips the sections from the adapter
        // that outlives the view.
        reloadChannels();
    }

    @Override
    public void onDestroyView() {
        // Drops the sections and their click listeners, which capture this fragment, together with
        // the view. onPrepareLayout adds fresh ones.
        getSectionAdapter().removeAllSections();
        super.onDestroyView();
    }

    //endregion

    //region Helper Methods
    private FragmentStackController getController() {
        // The controller is read from the fragmentStackController field of the hosting
        // ExpertActivity.
        return (FragmentStackController)Utilities.ifLetAs(getActivity(), ExpertActivity.class, activity -> activity.fragmentStackController);
    }

    private void pushFragment(Fragment fragment) {
        FragmentStackController controller = getController();
        // A tap is ignored when no controller is available.
        if (controller != null)
        {
            controller.pushFragment(fragment);
        }
    }
    //endregion

    //region CoreManagerObserver Methods
    @Override
    public void onStart() {
        super.onStart();

        ExpertCoreManager ecm = ExpertCoreManager.getSharedInstance();
        // Registering before the read below means a change made after that read still reaches the
        // fragment as a callback.
        ecm.addObserver(getOperatorCoreManagerObserver());

        // Reload channels
        reloadChannels();

        // Ask the SDK to update all the channels.
        String logTag = getLogTag();
        // Only failures are handled here. A successful refresh shows up through the observer's
        // callbacks. logTag is read before the lambda, so the callback keeps only the string.
        ecm.updateChatChannels(new Blocks.SimpleCompletion(e -> {
            // Just log anything that might go wrong, notifications will take care of UI updates.
            Logger.logError(logTag, "Failed to update chat channels.", e);
        }));
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, no callbacks reload the list. The next onStart rereads the manager's
        // channels.
        ExpertCoreManager.getSharedInstance().removeObserver(getOperatorCoreManagerObserver());
    }
    //endregion

    //region Other Methods
    private void reloadChannels() {
        reloadChannels(ExpertCoreManager.getSharedInstance().getChatChannels());
    }

    private void reloadChannels(List<ChatChannel> newChannels) {
        List<ChatChannel> channels = getChannels();
        channels.clear();
        // Sorts a copy, so Collections.sort never reorders the list that the manager or a callback
        // passed in.
        channels.addAll(getSortedChannels(new ArrayList<ChatChannel>(newChannels)));
        reloadSections();
    }

    private void reloadSections() {
        List<ChatChannel> channels = getChannels();

        SectionedRecyclerViewAdapter adapter = getSectionAdapter();
        // Rebuilds both sections from scratch on every reload, and notifyDataSetChanged then
        // redraws the whole list. Public and private subsets each keep the sorted order of
        // channels.
        adapter.removeAllSections();
        adapter.addSection(new PublicChannelsSection(
                getString(R.string.channel_section_title),
                ChatChannel.filterListByPublic(channels),
                new PublicChannelsSection.ChannelClickListener() {
                    @Override
                    public void onJoinNewClick() {
                        pushFragment(ExpertChatChannelJoinFragment.getInstance());
                    }

                    @Override
                    public void onChannelClick(int section, ChatChannel channel) {
                        pushFragment(ExpertChatChannelFragment.getInstance(channel));
                    }
                }));
        adapter.addSection(new PrivateChannelsSection(
                getString(R.string.channel_section_private_title),
                ChatChannel.filterListByPrivate(channels),
                new PrivateChannelsSection.PrivateChannelClickListener() {
                    @Override
                    public void onChannelClick(int section, ChatChannel channel) {
                        pushFragment(ExpertChatChannelFragment.getInstance(channel));
                    }

                    @Override
                    public void onCreateNewClick() {
                        pushFragment(ExpertChatChannelExpertSelectionFragment.getInstance(null, false));
                    }
                }));
        adapter.notifyDataSetChanged();
    }
    //endregion

    //region Static Helpers
    private static List<ChatChannel> getSortedChannels(List<ChatChannel> channels) {
        // A null name compares as an empty string and sorts first. String.compareTo is
        // case-sensitive, so names "b", null and "A" end up ordered null, "A", "b".
        // Collections.sort is stable, so equal names keep their incoming order.
        Collections.sort(channels, (channel1, channel2) -> Utilities.replaceIfNull(channel1.getName(), "").compareTo(Utilities.replaceIfNull(channel2.getName(), "")));
        return channels;
    }
    //endregion

    //region ExpertCoreManagerObserver Class
    private static class ExpertCoreManagerObserver extends ExpertCoreManager.BaseObserver<ExpertChatChannelsFragment> {
        //region Constructors
        public ExpertCoreManagerObserver(ExpertChatChannelsFragment expertChatChannelsFragment) {
            super(expertChatChannelsFragment);
        }
        //endregion

        //region CoreManagerObserver Methods
        @Override
        public void onChatChannelsChanged(ExpertCoreManager coreManager, List<ChatChannel> chatChannels, List<ChatChannel> previousChatChannels) {
            // The new list from the callback is posted to the UI thread, where the adapter is
            // rebuilt.
            execute((ExpertChatChannelsFragment ecmObserver) -> ecmObserver.runOnUiThread(() -> ecmObserver.reloadChannels(chatChannels)));
        }

        @Override
        public void onChatChannelUpdated(ExpertCoreManager coreManager, ChatChannel chatChannel) {
            // A single changed channel still triggers a full reread of the manager's list rather
            // than a change to one entry.
            execute((ExpertChatChannelsFragment ecmObserver) -> ecmObserver.runOnUiThread(() -> ecmObserver.reloadChannels(coreManager.getChatChannels())));
        }
        //endregion
    }
    //endregion
}
