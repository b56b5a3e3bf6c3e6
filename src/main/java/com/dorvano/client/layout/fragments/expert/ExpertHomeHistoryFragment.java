package com.dorvano.client.layout.fragments.expert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.databinding.ExpertHomeHistoryFragmentBinding;
import com.dorvano.client.databinding.ExpertNumpadHeaderBinding;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.adapters.RecentSessionCodeRecyclerViewAdapter;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.data.ExpertAssistanceRecord;
import com.dorvano.data.SessionCode;
import com.dorvano.persistence.Persistence;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only session code header above a list of recent codes built from stored assistance records.
 */
public class ExpertHomeHistoryFragment extends Fragment implements ExpertHomeKeyboardFragment.OnListFragmentInteractionListener {

    // The View reference for the RecyclerView of the history of session codes
    private RecyclerView recyclerView;
    private ExpertHomeHistoryFragmentBinding mBinding = null;
    private ExpertNumpadHeaderBinding mBindingHeader = null;
    private RecyclerView _recyclerView = null;
    private RecentSessionCodeRecyclerViewAdapter sessionCodeAdapter;

    @NonNull
    public static ExpertHomeHistoryFragment newInstance() {
        ExpertHomeHistoryFragment fragment = new ExpertHomeHistoryFragment();
        return fragment;
    }

    // Called on the launch, to create the view for the fragment
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Use DataBindingUtil to inflate the view and to bind the layout and the controller.
        mBinding = DataBindingUtil.inflate(inflater, R.layout.expert_home_history_fragment, container, false);
        // The header is an included layout and is reached through the parent binding.
        mBindingHeader = mBinding.headerStartNewAssistance;
        // Set the empty title for the session code to be entered
        mBindingHeader.setStringTypeSessionCode(getResources().getString(R.string.operator_session_code_field_empty_title));
        // Set the hint of the left value, within the header
        mBindingHeader.setValueViewSessionCode(getResources().getString(R.string.operator_session_code_list_field_title));

        // Disable the edit text, since it is used only for display purposes
        mBinding.headerStartNewAssistance.editTextHomeOperatorSessioncode.setEnabled(false);

        recyclerView = mBinding.listRecentSessionCodes;


        View view = mBinding.getRoot();

        // Create the adapter to contain the list of session codes from the stored assistance records
        List<SessionCode> codes = new ArrayList<>();
        // The list is read once when the view is created, so records saved later appear only after
        // the view is recreated.
        List<ExpertAssistanceRecord> records = Persistence.getExpertAssistanceRecords();

        // Assumes Persistence returns a non-null list; an empty one yields an empty recycler.
        for(ExpertAssistanceRecord record : records) {
            SessionCode code = new SessionCode();
            // The customer code becomes the selectable code and the record text its label.
            code.setCode(record.customerCode);
            code.setDisplayName(record.text);

            codes.add(code);
        }

        // Initialize the RecyclerView adapter.
        sessionCodeAdapter = new RecentSessionCodeRecyclerViewAdapter(codes, this);
        recyclerView.setAdapter(sessionCodeAdapter);

        return view;
    }

    @Override
    protected void setVisibilityBottomNavigation(boolean isBottomNavigationVisible) {
        // The requested value is ignored and the bottom navigation is always hidden on this
        // screen.
        super.setVisibilityBottomNavigation(false);
    }

    /***************************** ListFragmentInteraction Methods *************************/

    /**
     * A session code has been chosen from the list
     *
     * @param session The session that was selected
     */
    @Override
    public void onListFragmentInteraction(SessionCode session) {
        // Grab the fragments listener and send the status that the operator is starting a session
        OnActyFragmentsListener listener = getListener();
        // No listener means no host to notify, so the selection is dropped.
        if (listener != null) {
            listener.sendOperatorStartAssistance(session);
        }
    }

}
