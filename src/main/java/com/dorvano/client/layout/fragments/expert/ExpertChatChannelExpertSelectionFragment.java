/*
 * Lists chat operators found by a server search so the user can pick some, either to invite them
 * to an existing channel or to start creating a new one. The arguments hold an optional channel
 * and a modeSave flag: with modeSave the button sends invites for the selected operators to that
 * channel and pops two screens; otherwise it pushes ExpertChatChannelCreateFragment with the
 * selection. A search runs on every start and on the keyboard search action; results replace the
 * shared operator list after dropping the channel's current operators and the default expert, then
 * sort by display name. While resumed, an observer watches for the channel being deleted or the
 * user being kicked, and then an alert pops three screens.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.ExpertsAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.google.android.material.snackbar.Snackbar;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpertChatChannelExpertSelectionFragment extends Fragment {

    private RecyclerView recyclerView;
    private EditText edSearch;
    private TextView btNext;
    private ExpertsAdapter adapter;
    /**
     * One list instance kept for the fragment's lifetime; each search clears and refills it rather
     * than replacing it, and each new adapter is built over it.
     */
    private List<ChatChannelExpert> _operators;
    /**
     * The observer is created on first access with this fragment as its parameter, so onResume and
     * onPause register and remove the same instance.
     */
    private ParameterizedLazy<ExpertCoreManagerObserver, ExpertChatChannelExpertSelectionFragment>
            _operatorCoreManagerObserver;

    public ExpertCoreManagerObserver getOperatorCoreManagerObserver() {

        return _operatorCoreManagerObserver.get(this);
    }

    public List<ChatChannelExpert> getOperators() {

        return _operators;
    }

    /**
     * The channel is stored only when non-null; getChannel then returns null, which is how the
     * create-new-channel flow is told apart from adding operators to an existing channel.
     */
    public static ExpertChatChannelExpertSelectionFragment getInstance (
            final ChatChannel channel,
            final boolean modeSave
    ) {

        final ExpertChatChannelExpertSelectionFragment result =
                new ExpertChatChannelExpertSelectionFragment();
        final Bundle bundle = new Bundle();
        if (channel != null) {

            bundle.putParcelable("channel", channel);
        }
        bundle.putBoolean("modeSave", modeSave);
        result.setArguments(bundle);

        return result;
    }

    public ExpertChatChannelExpertSelectionFragment() {

        _operators = new ArrayList<>();

        _operatorCoreManagerObserver = ParameterizedLazy.newInstance(ExpertCoreManagerObserver::new);
    }

    @Nullable
    @Override
    public View onCreateView (
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.expert_chat_channel_expert_selection_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout (
            @NonNull final View view,
            @Nullable final Bundle savedInstanceState
    ) {

        super.onPrepareLayout(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        recyclerView = view.findViewById(R.id.recycler_view);
        final Bundle bundle = getArguments();

        btNext = view.findViewById(R.id.tvNext);

        // Missing arguments mean modeSave is false, so the button falls back to the Next
        // behaviour.
        final boolean modeSave = (bundle != null) && bundle.getBoolean("modeSave", false);

        final FrameLayout panel = view.findViewById(R.id.flTopPanel);
        edSearch = view.findViewById(R.id.et_search);
        // The search listener reaches the fragment through a weak reference and does nothing if it
        // has already been collected.
        final WeakReference<ExpertChatChannelExpertSelectionFragment> thisWeakRef =
                new WeakReference<>(this);
        edSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                final ExpertChatChannelExpertSelectionFragment thiz = thisWeakRef.get();
                if (thiz != null) {
                    AppDelegate.hideKeyboard(thiz.getActivity());
                    thiz.searchOperators();
                }

                return true;
            }
            return false;
        });

        btNext.setText(modeSave ? R.string.general_save : R.string.operator_add_next);
        btNext.setOnClickListener(v -> {

            if (modeSave) {

                save();
            }
            else {

                final FragmentStackController controller = getController();
                if (controller == null) {

                    return;
                }
                // The adapter's current selection set is handed over as the operators of the
                // channel to be created.
                controller.pushFragment (
                        ExpertChatChannelCreateFragment.getInstance(adapter.getSelectedItems())
                );
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration (
                new DividerItemDecoration(
                        recyclerView.getContext(),
                        DividerItemDecoration.VERTICAL
                )
        );

        reloadAdapter();
    }

    /**
     * A fresh adapter is built on every reload and swapped into the RecyclerView, which then
     * redraws the whole list from the refilled operator list.
     */
    private void reloadAdapter() {

        adapter = new ExpertsAdapter (
                getContext(),
                getOperators(),
                null
        );

        recyclerView.setAdapter (
                adapter
        );
    }

    @Override
    public void onStart() {

        super.onStart();

        // Searching on every start refreshes the results whenever the screen becomes visible
        // again, using whatever is currently in the search field.
        searchOperators();
    }

    private void searchOperators() {

        // The query is trimmed, so an empty or whitespace-only field sends an empty query.
        searchOperators(edSearch.getText().toString().trim());
    }

    private void searchOperators (
            final String query
    ) {

        final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();

        // Both callbacks hop to the UI thread before touching the list, the adapter or the view.
        coreManager.getNetworkInterface().searchChatChannelOperators(query,
                new Blocks.Completion<>(
                        array -> runOnUiThread(() -> {

                            final List<ChatChannelExpert> operators = getOperators();
                            operators.clear();
                            // Arrays.asList returns a fixed-size list, so it is copied into an
                            // ArrayList because the filter step removes entries from it and throws
                            // on a fixed-size list.
                            operators.addAll(filterAndSortSearchResult(new ArrayList<>( Arrays.asList(array))));
                            reloadAdapter();
                        }),
                        e -> runOnUiThread(() -> {

                            Logger.logError(getLogTag(), "Failed to search chat channel operators.", e);

                            final View view = getView();
                            if (view == null) {

                                return;
                            }

                            Snackbar.make(view, "Failed to search operators.", Snackbar.LENGTH_SHORT).show();
                        })
                ));
    }

    /**
     * Works in place on the given list: removes operators already in the channel and the default
     * expert, then sorts what is left and returns the same list.
     */
    private List<ChatChannelExpert> filterAndSortSearchResult (
            final List<ChatChannelExpert> list
    ) {

        // The email map lets each channel operator, and the default expert, be found among the
        // results by email in one lookup instead of scanning the list.
        final Map<String, ChatChannelExpert> searchResult =
                Utilities.getAsMap(list, ChatChannelExpert::getEmail);

        final ChatChannel channel = getChannel();
        if (channel != null) {

            final Set<ChatChannelExpert> experts = channel.getOperators();

            if (experts != null) {

                // Channel operators are matched by email, so an existing member is hidden even if
                // its result object differs from the one held in the channel.
                for (final ChatChannelExpert e : experts) {

                    final ChatChannelExpert item = searchResult.get(e.getEmail());

                    if (item != null) {
                        list.remove(item);
                    }
                }
            }
        }

        final Expert defaultExpert = Persistence.getDefaultExpert();
        if (defaultExpert != null) {

            // The default expert's userName is used as the email key; if it matches no result's
            // email, nothing is removed.
            final ChatChannelExpert defaultChatChannelExpert = searchResult.get(defaultExpert.userName);
            if (defaultChatChannelExpert != null) {

                list.remove(defaultChatChannelExpert);
            }
        }

        // String.compareTo is case-sensitive, so for example "Zoe" sorts before "adam" because
        // uppercase letters compare lower than lowercase ones.
        final Comparator<ChatChannelExpert> comparator =
                (lhs, rhs) -> lhs.getDisplayName().compareTo(rhs.getDisplayName());

        Collections.sort(list, comparator);

        return list;
    }

    @Override
    public void onResume() {

        super.onResume();

        final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();

        // Registered here and removed in onPause, so delete and kick notifications are only
        // received while the fragment is resumed.
        coreManager.addObserver(getOperatorCoreManagerObserver());

        final ChatChannel channel = getChannel();

        final String channelId = channel == null ? null : channel.getIdentifier();

        // Checks that the channel from the arguments is still known to the core manager; with no
        // channel, find is false.
        final boolean find = (channelId != null) &&
                (coreManager.getChatChannelForID(channelId) != null);
        if (!find) {

            // With no channel (the create flow) this call returns early because getChannel is
            // null, so the alert only appears when an existing channel has disappeared.
            presentDialogAndPopFragmentIfNeeded(channelId, R.string.channel_enter_failed);
        }
    }

    @Override
    public void onPause() {

        final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
        // Removed before the superclass pause so no notification arrives for a fragment that is no
        // longer resumed.
        coreManager.removeObserver(getOperatorCoreManagerObserver());

        super.onPause();
    }

    /**
     * Only acts when the arguments carry a channel; without one the Save tap does nothing.
     */
    private void save() {

        final ChatChannel channel = getChannel();
        if (channel == null) {

            return;
        }

        final Set<ChatChannelExpert> operators = adapter.getSelectedItems();

        // One non-admin invite per selected operator, keyed by email, sent together in a single
        // request.
        final Set<ChatChannelInviteOrUpdate> inviteOrUpdates = new HashSet<>(operators.size());
        for (final ChatChannelExpert operator : operators) {

            inviteOrUpdates.add(newInviteForOperator(operator));
        }

        final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();

        coreManager.getNetworkInterface().inviteChatChannelOperators(channel, inviteOrUpdates,
                new Blocks.Completion<>(
                        data -> runOnUiThread(() -> {

                            final FragmentStackController controller = getController();
                            if (controller == null) {

                                return;
                            }

                            // On success two screens are popped, this picker and the one beneath
                            // it; failure leaves the user here with a short message and the
                            // selection intact.
                            controller.popFragments(2);
                        }),
                        e -> runOnUiThread(() -> {

                            final View view = getView();
                            if (view == null) {

                                return;
                            }

                            final String message = "Failed to save.";

                            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                        })
                ));
    }

    /**
     * Reads the channel from the arguments on every call rather than caching it.
     */
    @Nullable
    private ChatChannel getChannel() {

        final Bundle bundle = getArguments();
        final ChatChannel channel;
        if (bundle == null) {

            channel = null;
        }
        else {

            channel = bundle.getParcelable("channel");
        }

        return channel;
    }

    private ChatChannelInviteOrUpdate newInviteForOperator(final ChatChannelExpert operator) {

        final ChatChannelInviteOrUpdate result = new ChatChannelInviteOrUpdate();
        result.setAdmin(false);
        result.setOperatorEmail(operator.getEmail());

        return result;
    }

    @Nullable
    private FragmentStackController getController() {

        return Utilities.ifLetAs (
                getActivity(),
                ExpertActivity.class,
                activity -> activity.fragmentStackController
        );
    }

    /**
     * Shows an alert whose OK button pops three screens, but only if the fragment is resumed, the
     * event's channel id matches this fragment's channel and a context is still available.
     */
    private void presentDialogAndPopFragmentIfNeeded (
            @Nullable final String channelId,
            @StringRes final int message
    ) {

        if (!isResumed()) {

            return;
        }

        final ChatChannel channel = getChannel();
        // A null channelId, as passed from onResume for a missing channel, never equals a real
        // identifier, so no alert is shown in that case.
        if ((channel == null) || !channel.getIdentifier().equals(channelId)) {

            return;
        }

        final Context context = getContext();
        if (context == null) {

            return;
        }

        final WeakReference<ExpertChatChannelExpertSelectionFragment> thisWeakRef =
                new WeakReference<>(this);
        final Dialogs.Button button = new Dialogs.Button (
                getString(R.string.general_ok),
                () -> {

                    final ExpertChatChannelExpertSelectionFragment thiz = thisWeakRef.get();
                    if (thiz == null) {

                        return;
                    }

                    // The OK handler also goes through a weak reference, so a dismissed alert for
                    // a collected fragment pops nothing.
                    thiz.popFragments(3);
                }
        );
        Dialogs.presentAlert (
                context,
                getString(message),
                null,
                button
        );
    }

    private void popFragments (
            final int count
    ) {

        final FragmentStackController controller = getController();
        if (controller == null) {

            return;
        }
        controller.popFragments(count);
    }

    /**
     * Forwards channel-deleted and channel-kicked events from the core manager to the fragment,
     * each with its own message, by running the alert check on the UI thread.
     */
    private static class ExpertCoreManagerObserver
            extends ExpertCoreManager.BaseObserver<ExpertChatChannelExpertSelectionFragment> {

        public ExpertCoreManagerObserver (
                @Nullable final ExpertChatChannelExpertSelectionFragment fragment
        ) {

            super(fragment);
        }

        @Override
        public void onChatChannelDeleted (
                @NonNull final ExpertCoreManager coreManager,
                @NonNull final String channelId
        ) {

            // The event's channel id is passed through, and the fragment decides whether it
            // concerns its own channel before showing anything.
            execute (
                    fragment -> fragment.runOnUiThread (
                            () -> fragment.presentDialogAndPopFragmentIfNeeded (
                                    channelId,
                                    R.string.channel_delete_notification
                            )
                    )
            );
        }

        @Override
        public void onChatChannelKicked (
                @NonNull final ExpertCoreManager coreManager,
                @NonNull final String channelId
        ) {

            execute (
                    fragment -> fragment.runOnUiThread (
                            () -> fragment.presentDialogAndPopFragmentIfNeeded (
                                    channelId,
                                    R.string.channel_kick_notification
                            )
                    )
            );
        }
    }
}
