/*
 * Lets the user name a new private chat channel and invites a given list of operators to it. The
 * operators arrive through the fragment arguments, shown in a list where each row can be removed,
 * and the Create button is enabled only while the trimmed name is non-empty. On Create, one
 * non-admin invite per distinct operator email is sent with the channel through ExpertCoreManager.
 * On success the operators whose invites came back as exceptions are dropped, the stack is popped
 * twice and the new channel's screen is pushed; on failure an error is logged and shown.
 */
package com.dorvano.client.layout.fragments.expert;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.DeleteExpertAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.logs.Logger;
import com.google.android.material.snackbar.Snackbar;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExpertChatChannelCreateFragment extends Fragment {

    private EditText edChannel;
    private RecyclerView recyclerView;
    private TextView tvCreate;
    private DeleteExpertAdapter adapter;
    /**
     * Set when a create request starts so repeated taps send only one request; only the failure
     * path clears it, so after success further taps stay ignored.
     */
    private boolean isCreating;

    /**
     * The set is copied into an ArrayList because the Bundle stores parcelable lists, not sets;
     * list order is whatever order the set iterates in.
     */
    public static ExpertChatChannelCreateFragment getInstance(Set<ChatChannelExpert> operators) {

        final ExpertChatChannelCreateFragment instance = new ExpertChatChannelCreateFragment();
        final Bundle bundle = new Bundle();
        final ArrayList<ChatChannelExpert> arrayList =
                new ArrayList<>(operators);
        bundle.putParcelableArrayList("operators", arrayList);
        instance.setArguments(bundle);

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView (
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {

        return inflater.inflate(R.layout.expert_chat_channel_create_fragment, container, false);
    }

    @Override
    protected void onPrepareLayout (
            @NonNull final View view,
            @Nullable final Bundle savedInstanceState
    ) {

        super.onPrepareLayout(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        recyclerView = view.findViewById(R.id.recycler_view);

        tvCreate = view.findViewById(R.id.tvCreate);
        tvCreate.setOnClickListener(view1 -> createChannel());

        edChannel = view.findViewById(R.id.et_my_channel);
        // The Done action only hides the keyboard and consumes the event; any other action returns
        // false so the default handling still runs.
        edChannel.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AppDelegate.hideKeyboard(getActivity());
                return true;
            }
            return false;
        });
        edChannel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-evaluates the Create button, so its colour and enabled state
                // follow the text as it is typed.
                updateButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // With no arguments the adapter receives a null list instead of the operators.
        final Bundle bundle = getArguments();
        final ArrayList<ChatChannelExpert> arrayList;
        if (bundle == null) {

            arrayList = null;
        }
        else {

            arrayList = bundle.getParcelableArrayList("operators");
        }

        // The removal callback runs the supplied remove block at once, so a row is removed on the
        // first request with no confirmation step.
        adapter = new DeleteExpertAdapter (
                getContext(),
                true,
                false,
                null,
                arrayList,
                (operator, removeBlock) -> removeBlock.execute(),
                null,
                null,
                null
        );

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration (
                new DividerItemDecoration(
                        recyclerView.getContext(),
                        DividerItemDecoration.VERTICAL
                )
        );
        recyclerView.setAdapter (
                adapter
        );
    }

    private String getEdChannelText() {

        // Trimming makes a whitespace-only name count as empty, both for enabling the button and
        // for the name sent to the server.
        return edChannel.getText().toString().trim();
    }

    private void updateButtonState() {

        // For example, "  " trims to "", so the button turns the light gray colour and is
        // disabled; " Sales " trims to "Sales" and enables it.
        final boolean enabled = !TextUtils.isEmpty(getEdChannelText());

        tvCreate.setBackgroundColor (
                ResourcesCompat.getColor (
                        getResources(),
                        enabled ? R.color.ActyYellowButton : R.color.ActyLightGray,
                        null
                )
        );

        tvCreate.setEnabled(enabled);
    }

    private void createChannel() {

        if (isCreating) {

            return;
        }
        isCreating = true;

        // The new channel is always private; its operators are set locally only after the server
        // replies.
        final ChatChannel channel = new ChatChannel();
        channel.setName(getEdChannelText());
        channel.setPublic(false);

        // Keyed by email, so two list entries with the same email produce a single invite, and the
        // same map later lets failed emails be removed.
        final Map<String, ChatChannelExpert> operators = Utilities.getAsMap (
                adapter.items,
                ChatChannelExpert::getEmail
        );

        final List<ChatChannelInviteOrUpdate> invites = new ArrayList<>();
        for (final ChatChannelExpert operator : operators.values()) {

            invites.add(newInviteForOperator(operator));
        }

        final ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();

        coreManager.createChatChannel(channel, invites,
                new Blocks.Completion<>(
                        data -> {

                            final ChatChannel chatChannel = data.getChannel();
                            // A null exceptions map is replaced with an empty one, so the loop
                            // below runs zero times and every invited operator is kept.
                            final Map<String, ?> exceptions = Utilities.replaceIfNull (
                                    data.getExceptions(),
                                    HashMap::new
                            );
                            // Operators whose invitation failed are not part of the new channel.
                            for (final String exception : exceptions.keySet()) {

                                // Exception keys are matched against the email keys, e.g. if "b@x"
                                // failed out of "a@x" and "b@x", only "a@x" is set on the channel.
                                operators.remove(exception);
                            }
                            chatChannel.setOperators(new HashSet<>(operators.values()));

                            // The two pops remove this screen and the one beneath it, which in the
                            // flow from ExpertChatChannelExpertSelectionFragment is the operator
                            // picker, before the new channel screen is pushed.
                            popFragment();
                            popFragment();

                            pushFragment(
                                    ExpertChatChannelFragment.getInstance(chatChannel)
                            );
                        },
                        e -> {

                            final String message = "Failed to create chat channel.";
                            Logger.logError(getLogTag(), message, e);
                            // The flag is cleared on the UI thread so the user can tap Create
                            // again; if the view is already gone, only the log entry remains.
                            runOnUiThread(() -> {

                                isCreating = false;
                                final View view = getView();
                                if (view == null) {

                                    return;
                                }

                                Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
                            });
                        }
                ));
    }

    /**
     * Every invite made here is non-admin and identifies the operator by email only.
     */
    private ChatChannelInviteOrUpdate newInviteForOperator(final ChatChannelExpert operator) {

        final ChatChannelInviteOrUpdate result = new ChatChannelInviteOrUpdate();
        result.setAdmin(false);
        result.setOperatorEmail(operator.getEmail());

        return result;
    }

    /**
     * Resolves the stack controller through the hosting ExpertActivity; a null result makes the
     * pop and push helpers below do nothing.
     */
    @Nullable
    private FragmentStackController getController() {

        return Utilities.ifLetAs (
                getActivity(),
                ExpertActivity.class,
                activity -> activity.fragmentStackController
        );
    }

    private void popFragment() {

        final FragmentStackController controller = getController();
        if (controller == null) {

            return;
        }
        controller.popFragment();
    }

    private void pushFragment(final Fragment fragment) {

        final FragmentStackController controller = getController();
        if (controller == null) {

            return;
        }
        controller.pushFragment(fragment);
    }
}
