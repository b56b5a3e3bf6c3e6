/*
 * Shows the settings screen for one chat channel passed in as arguments: its name, its members
 * (operators) in a list, and actions to add, remove or promote members, delete the channel or
 * leave it. The logged-in expert's entry in the member list decides what they may do: admins get
 * add, delete and full edit rights in the list, others only quit and limited list actions. Each
 * change goes through a confirmation dialog, then a request to the shared ExpertCoreManager or its
 * network interface, with results posted back to the UI thread. While resumed, an observer on that
 * manager watches for the channel being deleted or the user being kicked, and then shows a notice
 * and pops this screen.
 */
package com.dorvano.client.layout.fragments.expert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.DeleteExpertAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.Expert;
import com.dorvano.data.SessionCode;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExpertChatChannelInfoFragment extends Fragment
{
    private TextView tvAddOperator;
    private TextView tvDelete;
    private TextView tvQuit;

    private RecyclerView recyclerView;
    /**
     * Working copy of the channel's members, sorted by display name. It is filled in
     * onPrepareLayout before anything reads it, because getCurrentOperator searches it and the
     * adapter is handed this same list.
     */
    private List<ChatChannelExpert> operators = new ArrayList<>();

    /**
     * onResume adds the observer and onPause removes it, both through
     * getOperatorCoreManagerObserver, so removal relies on this lazy holder giving back the same
     * instance each time.
     */
    private ParameterizedLazy<ExpertCoreManagerObserver, ExpertChatChannelInfoFragment> _operatorCoreManagerObserver =
            ParameterizedLazy.newInstance(ExpertCoreManagerObserver::new);
    public ExpertCoreManagerObserver getOperatorCoreManagerObserver() { return _operatorCoreManagerObserver.get(this); }

    /**
     * The only way the channel reaches this fragment is the "channel" argument. getChannel reads
     * it back, and each method returns early when it is missing.
     */
    public static ExpertChatChannelInfoFragment getInstance(ChatChannel channel) {
        ExpertChatChannelInfoFragment fragment = new ExpertChatChannelInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("channel", channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.expert_chat_channel_info_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        super.onPrepareLayout(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        recyclerView = view.findViewById(R.id.recycler_view);
        tvAddOperator = view.findViewById(R.id.tvAddOperator);
        TextView edSearch = view.findViewById(R.id.et_search);

        // Clearing first keeps the list from holding duplicates when the layout is prepared again.
        // A channel with no member collection gives an empty list.
        operators.clear();
        operators.addAll(Utilities.replaceIfNull(getChannelOperators(), ArrayList::new));
        // String.compareTo is case-sensitive, so "Zed" sorts before "anna".
        Collections.sort(operators, (firstOperator, secondOperator) -> firstOperator.getDisplayName().compareTo(secondOperator.getDisplayName()));

        ChatChannel channel = getChannel();
        // An early return here, or at the current-operator check below, leaves the buttons without
        // listeners and the list without an adapter.
        if (channel == null) return;

        edSearch.setText(channel.getName());

        // Needs the operators list filled above, since the current operator is found by searching
        // it.
        ChatChannelExpert currentOperator = getCurrentOperator();
        if (currentOperator == null) return;

        // Every click handler holds the fragment only weakly, so a pending listener does not keep
        // it alive. Once it is collected, a click does nothing.
        WeakReference<ExpertChatChannelInfoFragment> weakSelf = new WeakReference<>(this);

        // Adding members is offered only to channel admins. Other users don't see the button at
        // all.
        if (currentOperator.isAdmin()) {
            tvAddOperator.setOnClickListener(v -> {
                ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
                if (strongSelf != null) {
                    strongSelf.presentAddOperatorsFragment();
                }
            });
        }
        else {
            tvAddOperator.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        reloadAdapter();

        tvDelete = view.findViewById(R.id.tvDelete);
        // Deleting the channel is also admin-only, while quitting below is open to every member.
        if (currentOperator.isAdmin()) {
            tvDelete.setOnClickListener(v -> {
                ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
                if (strongSelf != null) {
                    strongSelf.presentDeleteChannelDialog();
                }
            });
        }
        else {
            tvDelete.setVisibility(View.GONE);
        }

        tvQuit = view.findViewById(R.id.tvQuit);
        tvQuit.setOnClickListener(v -> {
            ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
            if (strongSelf != null) {
                strongSelf.presentQuitChannelDialog();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered on each resume, so deletion and kick events arrive only while this screen is
        // in front.
        ExpertCoreManager.getSharedInstance().addObserver(getOperatorCoreManagerObserver());

        ChatChannel channel = getChannel();
        String channelID = (channel == null) ? null : channel.getIdentifier();
        // The channel in the arguments is a snapshot. If the manager no longer knows its ID, for
        // example because it changed while this screen was paused, the user is told and the screen
        // is popped. A missing argument gives a null ID, and the dialog method then returns
        // without doing anything.
        boolean currentChannelMissing = (ExpertCoreManager.getSharedInstance().getChatChannelForID(channelID) == null);
        if (currentChannelMissing) {
            presentDialogAndPopFragmentIfNeeded(channelID, R.string.channel_enter_failed);
        }
    }

    @Override
    public void onPause()
    {
        // Removed before super.onPause so no event is handled after the screen leaves the
        // foreground.
        ExpertCoreManager.getSharedInstance().removeObserver(getOperatorCoreManagerObserver());

        super.onPause();
    }

    private ChatChannel getChannel()
    {
        Bundle arguments = getArguments();
        return (arguments != null) ? arguments.getParcelable("channel") : null;
    }

    private Collection<ChatChannelExpert> getChannelOperators()
    {
        ChatChannel channel = getChannel();
        return (channel != null) ? channel.getOperators() : null;
    }

    /**
     * Finds the member whose email equals the stored default expert's user name and returns the
     * first match. It returns null when no expert is stored or none matches.
     */
    private ChatChannelExpert getCurrentOperator()
    {
        Expert expert = Persistence.getDefaultExpert();

        if (expert == null) return null;

        for (ChatChannelExpert operator : operators) {
            if (operator.getEmail().equals(expert.userName)) {
                return operator;
            }
        }

        return null;
    }

    /**
     * Gives null when the host activity is not an ExpertActivity. Callers then skip the
     * navigation.
     */
    private FragmentStackController getController()
    {
        return Utilities.ifLetAs(getActivity(), ExpertActivity.class, (activity)->activity.fragmentStackController);
    }

    private void pushFragment(Fragment fragment)
    {
        FragmentStackController controller = getController();
        if (controller != null) {
            controller.pushFragment(fragment);
        }
    }

    /**
     * Turns channel-level events from the manager into UI actions on the fragment, switching to
     * the UI thread first. Events for any channel reach it, and
     * presentDialogAndPopFragmentIfNeeded drops those whose ID is not this screen's channel.
     */
    private static class ExpertCoreManagerObserver extends ExpertCoreManager.BaseObserver<ExpertChatChannelInfoFragment>
    {
        public ExpertCoreManagerObserver(ExpertChatChannelInfoFragment lifeCycle) {
            super(lifeCycle);
        }

        @Override
        public void onChatChannelDeleted(ExpertCoreManager manager, final String channelID)
        {
            execute((fragment)->fragment.runOnUiThread(()->{
                fragment.presentDialogAndPopFragmentIfNeeded(channelID, R.string.channel_delete_notification);
            }));
        }

        @Override
        public void onChatChannelKicked(ExpertCoreManager manager, final String channelID)
        {
            execute((fragment)->fragment.runOnUiThread(()->{
                fragment.presentDialogAndPopFragmentIfNeeded(channelID, R.string.channel_kick_notification);
            }));
        }
    }

    /**
     * Asks for confirmation, then asks the server to kick this single member. A response can
     * arrive and still hold a per-email error map. When that map has the member's email, the kick
     * counts as failed and success is not run. success comes from the adapter, and it alone
     * updates the list.
     */
    private void removeOperator(ChatChannelExpert operator, Blocks.Block success)
    {
        ChatChannel channel = getChannel();
        if (channel == null) return;

        Context context = getContext();
        if (context == null) return;

        Dialogs.Button cancel = new Dialogs.Button(context, R.string.general_cancel);
        Dialogs.Button ok = new Dialogs.Button(context, R.string.general_ok, ()->{
            ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
            expertCoreManager.getNetworkInterface()
                    .kickChatChannelOperators(channel, Collections.singletonList(operator), new Blocks.Completion<>((response)-> runOnUiThread(()-> {
                        Map<String, Error> errors = response.getExceptions();
                        if ((errors != null) && errors.containsKey(operator.getEmail())) {
                            Toast.makeText(getContext(), "Kick exception.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        success.execute();
                    }), (error)->{
                        runOnUiThread(()->{
                            Toast.makeText(getContext(), "Kick failed.", Toast.LENGTH_SHORT).show();
                        });
            }));
        });

        Dialogs.presentAlert(context, context.getString(R.string.channel_kick_confirmation), null, ok, null, cancel);
    }

    /**
     * Works out the opposite admin flag before the dialog and sends it with the member's email, so
     * confirming on an admin requests admin=false. The local operator object is flipped only after
     * the server answers with no error for that email, so the list never shows a change that did
     * not happen.
     */
    private void toggleAdmin(ChatChannelExpert operator, Blocks.Block success)
    {
        ChatChannel channel = getChannel();
        if (channel == null) return;

        Context context = getContext();
        if (context == null) return;

        boolean newIsAdmin = !operator.isAdmin();

        ChatChannelInviteOrUpdate chatChannelInviteOrUpdate = new ChatChannelInviteOrUpdate();
        chatChannelInviteOrUpdate.setAdmin(newIsAdmin);
        chatChannelInviteOrUpdate.setOperatorEmail(operator.getEmail());

        Dialogs.Button cancel = new Dialogs.Button(context, R.string.general_cancel);
        Dialogs.Button ok = new Dialogs.Button(context, R.string.general_ok, ()->{
            ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
            expertCoreManager.getNetworkInterface()
                .updateChatChannelOperators(channel, Collections.singletonList(chatChannelInviteOrUpdate),
                        new Blocks.Completion<>((response)-> runOnUiThread(()-> {
                            Map<String, Error> errors = response.getExceptions();
                            if ((errors != null) && errors.containsKey(operator.getEmail())) {
                                Toast.makeText(getContext(), "Toggle admin exception.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            operator.setAdmin(newIsAdmin);
                            success.execute();
                        }), (error)->{
                        runOnUiThread(()->{
                            Toast.makeText(getContext(), "Toggle admin failed.", Toast.LENGTH_SHORT).show();
                        });
                    }));
        });

        Dialogs.presentAlert(context, context.getString(R.string.channel_toggle_admin_confirmation), null, ok, null, cancel);
    }

    /**
     * Starts a support session using the member's customer code. Members without one are ignored.
     * The session's display name falls back to the code itself when the member has no full name.
     */
    private void startAssistance(ChatChannelExpert operator)
    {
        String customerCode = operator.getCustomerCode();
        if (customerCode == null) return;

        OnActyFragmentsListener listener = getListener();
        if (listener == null) return;

        SessionCode sessionCode = new SessionCode();
        sessionCode.setCode(customerCode);
        sessionCode.setDisplayName(Utilities.replaceIfNull(operator.getFullName(), customerCode));

        listener.sendOperatorStartAssistance(sessionCode);
    }

    /**
     * The boolean passed to the selection screen is left as given.
     */
    private void presentAddOperatorsFragment()
    {
        ChatChannel channel = getChannel();
        if (channel != null) {
            pushFragment(ExpertChatChannelExpertSelectionFragment.getInstance(channel, true));
        }
    }

    /**
     * On confirmation, deletes the channel through the manager, not the raw network interface. On
     * success it pops two fragments using the controller captured when OK was pressed. A failure
     * is logged and shown as a toast.
     */
    private void presentDeleteChannelDialog()
    {
        Context context = getContext();
        if (context == null) return;

        WeakReference<ExpertChatChannelInfoFragment> weakSelf = new WeakReference<>(this);

        Dialogs.Button ok = new Dialogs.Button(context, R.string.general_ok, ()->{
            ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
            if (strongSelf == null) return;

            FragmentStackController controller = strongSelf.getController();
            if (controller == null) return;

            ChatChannel channel = strongSelf.getChannel();
            if (channel == null) return;

            ExpertCoreManager
                .getSharedInstance()
                .deleteChatChannel(
                    channel, new Blocks.SimpleCompletion(()->{
                        Logger.logInfo(getLogTag(), "Channel deleted.");
                        runOnUiThread(()-> controller.popFragments(2));
                    }, (error)->{
                        Logger.logError(getLogTag(), "Failed to delete channel.", error);
                        runOnUiThread(()-> Toast.makeText(context, "Failed to delete channel.", Toast.LENGTH_SHORT).show());
                    }));
        });

        Dialogs.Button cancel = new Dialogs.Button(context, R.string.general_cancel);
        Dialogs.presentAlert(context, context.getString(R.string.channel_delete_confirmation), null, ok, null, cancel);
    }

    /**
     * Same flow as deleting, but leaves the channel through the network interface's quit request.
     * It also pops two fragments on success.
     */
    private void presentQuitChannelDialog()
    {
        Context context = getContext();
        if (context == null) return;

        WeakReference<ExpertChatChannelInfoFragment> weakSelf = new WeakReference<>(this);
        Dialogs.Button cancel = new Dialogs.Button(context, R.string.general_cancel);
        Dialogs.Button ok = new Dialogs.Button(context, R.string.general_ok, ()->{

            ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
            if (strongSelf == null) return;

            FragmentStackController controller = strongSelf.getController();
            if (controller == null) return;

            ChatChannel channel = strongSelf.getChannel();
            if (channel == null) return;

            Blocks.Block success = ()->runOnUiThread(()-> controller.popFragments(2));
            Blocks.FailureBlock failure = (error)->runOnUiThread(()-> Toast.makeText(context, "Failed to quit channel.", Toast.LENGTH_SHORT).show());
            ExpertCoreManager.getSharedInstance().getNetworkInterface().quitChatChannel(channel, new Blocks.SimpleCompletion(success, failure));
        });

        Dialogs.presentAlert(context, context.getString(R.string.channel_quit_confirmation), null, ok, null, cancel);
    }

    private void reloadAdapter()
    {
        // Guards against calls before the layout has set up the list view.
        if (recyclerView == null) return;

        ChatChannelExpert currentExpert = getCurrentOperator();

        // Only admins get the adapter's full-edit mode. Without a current member, both this flag
        // and the email are empty.
        boolean isFullEdit = (currentExpert != null) && currentExpert.isAdmin();
        String currentExpertEmail = (currentExpert == null) ? null : currentExpert.getEmail();

        WeakReference<ExpertChatChannelInfoFragment> weakSelf = new WeakReference<>(this);

        // Builds a new adapter each time, over the shared operators list. Each callback reaches
        // this fragment only through the weak reference.
        DeleteExpertAdapter adapter = new DeleteExpertAdapter(
                this.getContext(),
                isFullEdit,
                true,
                currentExpertEmail,
                operators,
                (phylax, success)->{
                    ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
                    if (strongSelf != null) {
                        strongSelf.removeOperator(phylax, success);
                    }
                },
                (phylax, success)->{
                    ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
                    if (strongSelf != null) {
                        strongSelf.toggleAdmin(phylax, success);
                    }
                },
                R.drawable.start_assistance,
                (phylax)->{
                    ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
                    if (strongSelf != null) {
                        strongSelf.startAssistance(phylax);
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shared by the resume check and the observer events. It shows the notice only when the screen
     * is resumed and the event's ID equals this channel's identifier. Pressing OK pops two
     * fragments.
     */
    private void presentDialogAndPopFragmentIfNeeded(String channelID, @StringRes int message)
    {
        // Events that arrive while the screen is not resumed are dropped here. The check in
        // onResume then covers the missing channel on return.
        if (!isResumed()) return;

        ChatChannel currentChannel = getChannel();
        if ((currentChannel == null) || !currentChannel.getIdentifier().equals(channelID)) return;

        Context context = getContext();
        if (context == null) return;

        WeakReference<ExpertChatChannelInfoFragment> weakSelf = new WeakReference<>(this);
        Dialogs.Button ok = new Dialogs.Button(getString(R.string.general_ok), ()->{
            ExpertChatChannelInfoFragment strongSelf = weakSelf.get();
            if (strongSelf != null) {
                strongSelf.popFragments(2);
            }
        });

        Dialogs.presentAlert(context, getString(message), null, ok);
    }

    private void popFragments(int number)
    {
        FragmentStackController controller = getController();
        if (controller != null) {
            controller.popFragments(number);
        }
    }
}
