/*
 * Base fragment that links each screen to its host activity, to the shared LayoutResourcesFactory
 * and to voice commands. onAttach caches the host as listener objects, and onDetach clears them
 * again. onCreate starts observing skin changes and onDestroy stops. When the skin changes, a
 * layout refresh is posted to the UI thread. onPrepareLayout looks up the activity indicator view
 * and shows the bottom navigation. onResume marks this fragment as the drawer's active fragment
 * and applies the stored indicator visibility.
 */
package com.dorvano.client.layout.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.OnActyLoginFragmentsListener;
import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.iristick.Iristick;
import com.dorvano.roots.AppFragment;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class Fragment extends AppFragment implements LayoutResourcesFactory.Observer {

    //region Variables
    // Activity indicator view.
    private ActivityIndicatorView _activityIndicatorView = null;
    /**
     * Starts hidden. The flag is kept apart from the view so it can be changed before the view
     * exists or while the fragment is not visible; onResume applies it later.
     */
    private boolean _activityIndicatorViewHidden = true;

    // Parent activity listeners.
    private OnActyFragmentsListener _listener;
    private OnActyLoginFragmentsListener _loginListener = null;
    //endregion

    //region Voice commands
    @Override
    protected void onPrepareVoiceCommands(Context context, Iristick.VoiceHandler voiceHandler)
    {
        super.onPrepareVoiceCommands(context, voiceHandler);

        // The command holds only a weak reference, so it does not keep the fragment alive; once
        // the fragment is collected, the command does nothing.
        WeakReference<Fragment> weakSelf = new WeakReference<>(this);

        // Register generic navigation commands.
        Runnable goBack = () ->
        {
            Utilities.ifLet(weakSelf.get(), fragment ->
            {
                // The back press is skipped when the fragment has no activity, for example after
                // detach.
                Utilities.ifLet(fragment.getActivity(), ComponentActivity::onBackPressed);
            });
        };
        voiceHandler.registerCommand(context, context.getString(R.string.general_back), goBack);
    }
    //endregion

    //region Parent activity listener accessors
    protected ActivityIndicatorView getActivityIndicatorView()
    {
        return _activityIndicatorView;
    }

    public boolean isActivityIndicatorViewHidden() {
        return _activityIndicatorViewHidden;
    }
    /**
     * A repeated value returns early. When the fragment is not visible, only the flag changes and
     * the view catches up in onResume.
     */
    public void setActivityIndicatorViewHidden(boolean activityIndicatorViewHidden) {
        // Check if nothing changes.
        if (_activityIndicatorViewHidden == activityIndicatorViewHidden)
        {
            return;
        }

        // Update.
        this._activityIndicatorViewHidden = activityIndicatorViewHidden;

        // Check if needs update.
        if (isVisible())
        {
            updateActivityIndicatorViewVisibility();
        }
    }

    protected OnActyFragmentsListener getListener()
    {
        return _listener;
    }
    protected OnActyLoginFragmentsListener getLoginListener()
    {
        return _loginListener;
    }
    //endregion

    //region Lifecycle
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Save parent activity listener.
        FragmentActivity parentActivity = getActivity();
        // Each listener is set only when the host matches; otherwise it stays null, as left by
        // onDetach, so callers of the getters must check for null.
        if (parentActivity instanceof OnActyFragmentsListener) {
            _listener = (OnActyFragmentsListener)parentActivity;
        }
        // The login listener is taken only from an ExpertSignInActivity host, even if other
        // activities implement the interface.
        if (parentActivity instanceof ExpertSignInActivity) {
            _loginListener = (OnActyLoginFragmentsListener)parentActivity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Observe layout changes.
        LayoutResourcesFactory.getSharedInstance().addObserver(this);
    }
    @Override
    public void onDestroy()
    {
        // Stop observing layout changes.
        LayoutResourcesFactory.getSharedInstance().removeObserver(this);

        // Parent.
        super.onDestroy();
    }

    /**
     * Clearing both listeners makes getListener and getLoginListener return null once the fragment
     * has left its activity.
     */
    @Override
    public void onDetach()
    {
        // Reset parent.
        _listener = null;
        _loginListener = null;

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Keep track of current active view.
        Utilities.ifLetAs(getActivity(), DrawerActivity.class, drawerActivity ->
        {
            // Repeated on every resume, so the drawer always points at the most recently resumed
            // fragment.
            drawerActivity.setActiveFragment(this);
        });

        // Applies any hidden-state change that was made while the fragment was not visible.
        updateActivityIndicatorViewVisibility();
    }
    //endregion

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState)
    {
        // Parent.
        super.onPrepareLayout(view, savedInstanceState);

        // Store important views.
        _activityIndicatorView = view.findViewById(R.id.activity_indicator_view);

        // Show the bottom navigation by default.
        setVisibilityBottomNavigation(true);
    }

    //region Activity indicator view
    protected void updateActivityIndicatorViewVisibility()
    {
        Views.setViewVisibility(getActivityIndicatorView(), isActivityIndicatorViewHidden() ? View.GONE : View.VISIBLE);
    }
    //endregion

    //region Layout resources observer implementation
    @Override
    public void onAppSkinAppliedChanged(LayoutResourcesFactory sender, boolean appSkinApplied)
    {
        // Force update the layout.
        runOnUiThread(this::setNeedsUpdateLayout);
    }
    /**
     * Like the skin-applied callback, this posts setNeedsUpdateLayout to the UI thread, because
     * Android views may only be changed there.
     */
    @Override
    public void onAppSkinChanged(LayoutResourcesFactory sender)
    {
       // Force update the layout.
        runOnUiThread(this::setNeedsUpdateLayout);
    }
    //endregion

    protected void setVisibilityBottomNavigation (boolean isVisible)
    {
        Activity mActivity = getActivity();
        // Does nothing while the fragment has no activity.
        if(mActivity != null)
        {
            // The navigation view is looked up in the activity's view hierarchy, not the
            // fragment's.
            View bottomNavigationView = mActivity.findViewById(R.id.navigation);
            Views.setViewVisibility(bottomNavigationView, isVisible ? View.VISIBLE : View.GONE);
        }
    }

}
