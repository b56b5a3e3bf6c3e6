/*
 * Serves as the base fragment for the app's screens: it logs each lifecycle callback, manages an
 * optional loading indicator found by id in the fragment's view, and controls the activity's
 * bottom navigation. It registers with the shared LayoutResourcesFactory in onCreate and
 * unregisters in onDestroy, and reruns updateLayout on the main handler when the app skin changes.
 * On resume it reports itself as the active fragment to a DrawerActivity host. Subclasses override
 * updateLayout and may hide the bottom navigation after calling onViewCreated.
 */
package com.dorvano.client.layout.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.logs.Logger;
import com.dorvano.utilities.Handlers;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jackfelle.jfkit.utilities.Utilities;

public class DialogFragment extends androidx.fragment.app.DialogFragment implements LayoutResourcesFactory.Observer {

    /* Fragment properties */
    private ActivityIndicatorView mActivityIndicatorView = null;
    /**
     * Starts hidden, so the indicator stays gone until a subclass asks for it.
     */
    private boolean mActivityIndicatorViewHidden = true;

    @Nullable
    protected ActivityIndicatorView getActivityIndicatorView() {
        return mActivityIndicatorView;
    }

    public boolean isActivityIndicatorViewHidden() {
      return mActivityIndicatorViewHidden;
    }

    /**
     * When the fragment is not visible only the flag changes; onStart applies it to the view
     * later.
     */
    public void setActivityIndicatorViewHidden(boolean activityIndicatorViewHidden) {
      if (mActivityIndicatorViewHidden == activityIndicatorViewHidden) {
        return;
      }

      mActivityIndicatorViewHidden = activityIndicatorViewHidden;

      if (isVisible()) {
        updateActivityIndicatorViewVisibility();
      }
    }

    private BottomNavigationView mNavigation;

    @Override
    public void onActivityCreated(@Nullable Bundle state) {
        Logger.logDebug(this, "onActivityCreated");

        super.onActivityCreated(state);
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(this, "onAttach");

        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        Logger.logDebug(this, "onCreate");

        super.onCreate(state);

        // Paired with removal in onDestroy, so skin callbacks arrive only while the fragment
        // exists.
        LayoutResourcesFactory.getSharedInstance().addObserver(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.logDebug(this, "onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(this, "onDestroy");

        LayoutResourcesFactory.getSharedInstance().removeObserver(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.logDebug(this, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.logDebug(this, "onDetach");

        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.logDebug(this, "onPause");

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logDebug(this, "onResume");

        super.onResume();

        // Only a DrawerActivity host is told; other activities are left alone.
        Utilities.ifLetAs(getActivity(), DrawerActivity.class, activity -> {
            activity.setActiveFragment(this);
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.logDebug(this, "onSaveInstanceState");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.logDebug(this, "onStart");

        super.onStart();

        updateActivityIndicatorViewVisibility();
    }

    @Override
    public void onStop() {
        Logger.logDebug(this, "onStop");

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        Logger.logDebug(this, "onViewCreated");

        super.onViewCreated(view, state);

        // Null when the subclass layout has no view with that id, in which case indicator updates
        // do nothing.
        mActivityIndicatorView = view.findViewById(R.id.activity_indicator_view);

        // Visible by default; subclasses that want it hidden call this with false after this
        // method returns.
        setVisibilityBottomNavigation(true);

        // Runs after the indicator lookup, so subclass layout code can already use it.
        updateLayout();
    }

    protected void runOnUIThread(Runnable actions) {
        Handlers.runOnMainHandler(actions);
    }

    /**
     * Empty hook that subclasses override; it is called from onViewCreated and after skin changes.
     */
    protected void updateLayout() {
    }

    protected void updateActivityIndicatorViewVisibility() {
      ActivityIndicatorView activityIndicatorView = getActivityIndicatorView();

      if (activityIndicatorView == null) {
        return;
      }

      // Posted to the activity's UI thread so it may be called from any thread; the flag is read
      // when the post runs, not when it is queued.
      getActivity().runOnUiThread(() -> {
        int visibility = isActivityIndicatorViewHidden() ? View.GONE : View.VISIBLE;
        activityIndicatorView.setVisibility(visibility);
      });
    }

    @Override
    public void onAppSkinAppliedChanged(LayoutResourcesFactory sender, boolean appSkinApplied) {
      // Posted to the main handler so updateLayout runs on the main thread after the current work.
      Handlers.postOnMainHandler(DialogFragment.this::updateLayout);
    }

    /**
     * Updates the layout to reflect changes in the app skin.
     * @param sender The layout resources factory being observed.
     */
    @Override
    public void onAppSkinChanged(LayoutResourcesFactory sender) {
      Handlers.postOnMainHandler(DialogFragment.this::updateLayout);
    }

    protected void setVisibilityBottomNavigation(boolean visibility) {
      final Activity activity = getActivity();

      if (activity == null) {
        return;
      }

      // Looked up in the host activity on each call; if the activity has no navigation view
      // nothing changes.
      mNavigation = activity.findViewById(R.id.navigation);

      if (mNavigation == null) {
        return;
      }

      if (visibility) {
        mNavigation.setVisibility(View.VISIBLE);
      } else {
        mNavigation.setVisibility(View.GONE);
      }
    }

}
