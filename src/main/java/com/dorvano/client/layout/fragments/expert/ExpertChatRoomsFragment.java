package com.dorvano.client.layout.fragments.expert;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.adapters.UserRecyclerViewAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.WaitingMessage;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ExpertChatRoomsFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the column count that onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Default of one column applies when the fragment is created without arguments.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private UserRecyclerViewAdapter userAdapter;
    private Context mContext;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ExpertChatRoomsFragment() {
    }

    /**
     * Always stores a column count of 1, so the list built from these arguments is linear, never a
     * grid.
     */
    @SuppressWarnings("unused")
    public static ExpertChatRoomsFragment newInstance() {
        ExpertChatRoomsFragment fragment = new ExpertChatRoomsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // getInt returns 0 when the key is missing; onCreateView treats any value up to 1 as a
            // single-column list.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // Kept so the layout managers use the inflated view's context.
            mContext = view.getContext();

            RecyclerView recyclerView = (RecyclerView) view;
            // A count of 0, 1 or a negative value picks a linear list; only counts above 1 use a
            // grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(mContext, mColumnCount));
            }

            // The adapter starts with no data and receives mListener, which onAttach has already
            // set because attach precedes view creation.
            recyclerView.setAdapter(userAdapter = new UserRecyclerViewAdapter(null, mListener));
            // Fetching starts only when the inflated root is a RecyclerView; with any other root
            // the list stays empty and no loading screen is shown.
            loadMessages();
        }
        return view;
    }

    private void loadMessages() {
        // Returns null when the host is not an ExpertActivity, in which case nothing is fetched
        // and no loading screen is shown.
        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
        if (activity == null) {
            return;
        }

        // Hide window and show a loading indicator.
        activity.showWhiteScreen(true);

        // Grab consultant's user name
        Expert operator = ExpertCoreManager.getSharedInstance().getOperator();
        // These early returns hide the white loading screen themselves, since hideWhiteScreen is
        // otherwise reached only through the fetch completion callback.
        if (operator == null) {
            activity.hideWhiteScreen();
            return;
        }
        String userName = operator.userName;
        if (Strings.isEmptyString(userName)) {
            activity.hideWhiteScreen();
            return;
        }

        String webToken = operator.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            activity.hideWhiteScreen();
            return;
        }

        // Start downloading the list of chat rooms.
        ExpertCoreManager.getSharedInstance().getNetworkInterface().fetchChatRooms(userName, webToken, new Blocks.Completion<>(clientsItems -> {
            // Sort items by date from most recent to earliest.
            List<ExpertClientsItem> sortedItems = new ArrayList<>(Arrays.asList(clientsItems));
            // Comparing next against first sorts newest first; a null last-message date would
            // throw here.
            Collections.sort(sortedItems, (first, next) -> next.getLastMessageDate().compareTo(first.getLastMessageDate()));

            // The callback may arrive off the main thread, so the adapter is updated on the UI
            // thread.
            runOnUiThread(() -> userAdapter.updateData(sortedItems));
        }, error -> runOnUiThread(() -> {
            Logger.logError(getLogTag(), "Failed to download chat messages.", error);

            // Skips the toast when the fragment is no longer visible.
            if (isVisible()) {
                Toast.makeText(activity, getString(R.string.operator_user_chat_summary_download_failed), Toast.LENGTH_LONG).show();
            }
        }), () -> activity.runOnUiThread(() -> {
            // The loading screen is hidden whether or not the fragment is still visible.
            activity.hideWhiteScreen();
        })));
    }

    public void refreshListViewAfterWaitingMessage(WaitingMessage.UpdatedChat updatedChat){
        // Null until onCreateView has built the adapter, so an update arriving earlier is dropped.
        if(userAdapter != null) {
            userAdapter.refreshListView(updatedChat);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Fails fast on attach, so the host must implement the listener.
            throw new RuntimeException(context
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the detached activity; the adapter
        // keeps the listener it was given.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ExpertClientsItem item);
    }
}
