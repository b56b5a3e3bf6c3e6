package com.dorvano.client.layout.fragments.expert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.dorvano.client.R;
import com.dorvano.client.databinding.ExpertSignInPasswordRecoveryFragmentBinding;
import com.dorvano.client.layout.fragments.Fragment;

/**
 * Password recovery screen for experts; its actions are handled by the login listener.
 */
public class ExpertSignInPasswordRecoveryFragment extends Fragment
{

    // The binding of this fragment, or null before the view is created
    private ExpertSignInPasswordRecoveryFragmentBinding mBinding = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ExpertSignInPasswordRecoveryFragment.
     */
    public static ExpertSignInPasswordRecoveryFragment newInstance() {
        return new ExpertSignInPasswordRecoveryFragment();
    }

    /**
     * Required empty public constructor
     */
    public ExpertSignInPasswordRecoveryFragment()
    {
    }

    /**
     * Keeps the binding so onPrepareLayout can attach the listener to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Save the binding
        mBinding = DataBindingUtil.inflate(inflater, R.layout.expert_sign_in_password_recovery_fragment, container, false);

        // Return the binding
        return mBinding.getRoot();
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        // Relies on onCreateView having set the binding, since it is used here without a null
        // check.
        super.onPrepareLayout(view, savedInstanceState);

        // Set the listener
        mBinding.setListener(getLoginListener());
    }
}
