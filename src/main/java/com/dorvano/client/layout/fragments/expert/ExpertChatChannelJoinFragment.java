/*
 * Lets an expert find chat channels and join one. Searches run on start and whenever the
 * keyboard's search action is pressed, using the trimmed text of the search field. Each result
 * replaces the contents of one list held by the fragment, is sorted by name, and is shown through
 * a new adapter. Picking a channel asks for confirmation, sends a join request, and on success
 * pops this screen.
 */
package com.dorvano.client.layout.fragments.expert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.ChannelsAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.logs.Logger;
import com.google.android.material.snackbar.Snackbar;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ExpertChatChannelJoinFragment extends Fragment
{
    private EditText edSearch;
    private RecyclerView recyclerView;
    /**
     * One list instance for the fragment's lifetime. Results are copied into it, not swapped in,
     * and each adapter is given this same list.
     */
    private List<ChatChannel> _channels = new ArrayList<>();
    private List<ChatChannel> getChannels() { return _channels; }

    public static ExpertChatChannelJoinFragment getInstance() {
        return new ExpertChatChannelJoinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.expert_chat_channel_join_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        recyclerView = view.findViewById(R.id.recycler_view);

        FrameLayout flTopPanel = view.findViewById(R.id.flTopPanel);


        edSearch = view.findViewById(R.id.et_search);
        WeakReference<ExpertChatChannelJoinFragment> weakSelf = new WeakReference<>(this);
        // Only the search action is consumed, and it hides the keyboard before searching.
        // Returning false for other actions leaves them to the default handling.
        edSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ExpertChatChannelJoinFragment strongSelf = weakSelf.get();
                if (strongSelf != null) {
                    AppDelegate.hideKeyboard(strongSelf.getActivity());
                    strongSelf.searchChannels();
                }
                return true;
            }
            return false;
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        reloadAdapter();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Searching on every start refreshes the list whenever the screen comes back, with
        // whatever text the field holds at that moment.
        searchChannels();
    }

    private void searchChannels()
    {
        searchChannels(edSearch.getText().toString().trim());
    }

    private void searchChannels(String query)
    {
        ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
        // The boolean passed to the search request is left as given. Results are handled on the UI
        // thread because the list and adapter are touched there.
        expertCoreManager.getNetworkInterface().searchChatChannels(query, true, new Blocks.Completion<>((channels)-> {
            runOnUiThread(()->{
                List<ChatChannel> adapterChannels = getChannels();
                adapterChannels.clear();
                // The array is copied into a modifiable list first, because getSortedChannels
                // sorts in place.
                adapterChannels.addAll(getSortedChannels(new ArrayList<>(Arrays.asList(channels))));
                reloadAdapter();
            });
        }, (error)->{
            // Failures are only logged. The list keeps its previous contents.
            Logger.logError(getLogTag(), "Failed to search chat channels.", error);
        }));
    }

    /**
     * Sorts the given list in place by name and returns that same list. Null names count as empty
     * strings, so they sort first: null, "b", "A" become null, "A", "b".
     */
    private static List<ChatChannel> getSortedChannels(List<ChatChannel> channels)
    {
        Collections.sort(channels, (leftChannel, rightChannel)->{
            String leftName = Utilities.replaceIfNull(leftChannel.getName(), "");
            String rightName = Utilities.replaceIfNull(rightChannel.getName(), "");
            return leftName.compareTo(rightName);
        });

        return channels;
    }

    private void onChatChannelSelected(ChatChannel channel)
    {
        Context context = getContext();
        if (context == null) return;

        Dialogs.Button ok = new Dialogs.Button(context, R.string.general_ok, ()->{
            ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
            // On success the fragment stack pops one entry, but only when the host is an
            // ExpertActivity. On failure a snackbar appears, but only if the view still exists.
            expertCoreManager.getNetworkInterface().joinChatChannel(channel, new Blocks.SimpleCompletion(()->{
                runOnUiThread(()->{
                    Utilities.ifLetAs(getActivity(), ExpertActivity.class, (activity)->{
                        activity.fragmentStackController.popFragment();
                    });
                });
            }, (error)->{
                runOnUiThread(()->{
                    View view = getView();
                    if (view != null) {
                        Snackbar.make(view, "Failed to join chat channel.", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }));
        });

        Dialogs.Button cancel = new Dialogs.Button(context, R.string.general_cancel);
        Dialogs.presentAlert(context, context.getString(R.string.channel_join_confirmation), null, ok, null, cancel);
    }

    /**
     * Rebuilt after every search result, so the adapter always shows the current contents of the
     * shared list.
     */
    private void reloadAdapter()
    {
        WeakReference<ExpertChatChannelJoinFragment> weakSelf = new WeakReference<>(this);
        ChannelsAdapter adapter = new ChannelsAdapter(this.getContext(), getChannels(), (channel)-> {
            ExpertChatChannelJoinFragment strongSelf = weakSelf.get();
            if (strongSelf != null) {
                strongSelf.onChatChannelSelected(channel);
            }
        });

        recyclerView.setAdapter(adapter);
    }
}
