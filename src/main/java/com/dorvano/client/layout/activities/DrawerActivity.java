/*
 * Provides an abstract base activity that places subclass content inside a layout with a
 * navigation drawer, a custom action bar and a full-screen overlay. It also keeps the status bar,
 * system navigation bar and window flags in step with a set of properties. Each setter stores its
 * value only on change and pushes it to the views or window through a matching sync or update
 * method. Window-level syncs run at once only while the activity is resumed, and onResume
 * reapplies all of them. Most methods read the binding inflated in onCreate, which is null before
 * onCreate and again after onDestroy. Observers on Iristick and LayoutResourcesFactory forward
 * their events onto the UI thread. While an Iristick headset is connected, the activity also asks
 * for screen capture permission and, once granted, hands the headset display surface to
 * MediaProjectionService.
 */
package com.dorvano.client.layout.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.WearML;
import com.dorvano.client.databinding.ActionBarBinding;
import com.dorvano.client.databinding.DrawerActivityBinding;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.drawer.DrawerMenuAdapter;
import com.dorvano.client.layout.drawer.DrawerMenuSection;
import com.dorvano.core.services.MediaProjectionService;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppActivity;
import com.dorvano.utilities.Colors;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must implement isExpertModeActive, which selects the colors and icons taken from
 * LayoutResourcesFactory. They may also override getRootViewInstaller and the two drawer section
 * factories; each of these returns null by default.
 */
public abstract class DrawerActivity extends AppActivity
{
    /*-*******************************-*/
    /*- Public Types                  -*/
    /*-*******************************-*/
    @SuppressWarnings("WeakerAccess")
    public static abstract class RootViewInstaller
    {
        /*-***************************-*/
        /*- Constructors & Factories  -*/
        /*-***************************-*/
        protected RootViewInstaller()
        {
        }

        /**
         * Returns an installer that inflates the given layout resource straight into the
         * container, with attachToRoot set to true.
         */
        public static RootViewInstaller newWithResID(int resID)
        {
            return new RootViewInstallerWithResID(resID);
        }

        /**
         * Returns an installer that adds one prebuilt view. The view must not already have a
         * parent, or ViewGroup.addView throws.
         */
        public static RootViewInstaller newWithView(View view)
        {
            return new RootViewInstallerWithView(view);
        }

        /**
         * Returns an installer that adds each view of the list, in list order. As with a single
         * view, none of them may already have a parent.
         */
        public static RootViewInstaller newWithViews(List<View> views)
        {
            return new RootViewInstallerWithViews(views);
        }

        /*-***************************-*/
        /*- Action Methods            -*/
        /*-***************************-*/
        public abstract void installRootViewInContainer(ViewGroup container, LayoutInflater inflater);
    }

    /*-*******************************-*/
    /*- Types                         -*/
    /*-*******************************-*/
    private static class IristickDisplayObserver implements Iristick.Observer
    {
        /*- IristickDisplayObserver: Variables -*/
        //region
        private MediaProjectionService.SurfaceAdapter surfaceAdapter;
        /**
         * Holds the texture the current adapter was built on, compared by reference so a repeat
         * report of the same texture does not rebuild the adapter. It is set and cleared together
         * with surfaceAdapter.
         */
        private SurfaceTexture surfaceTexture;
        //endregion

        /*- IristickDisplayObserver: Iristick.Observer Methods -*/
        //region
        @Override
        public void onIristickDisplaySurfaceTextureAvailable(SurfaceTexture surfaceTexture, Size size)
        {
            Logger.logDebug(this, String.format(Locale.US, "onIristickDisplaySurfaceAvailable [surfaceTexture = '%s'; size = '%s']", Logger.tagForObject(surfaceTexture), size));
            // Builds and registers an adapter for the new texture, replacing any adapter built on
            // a different one.
            createAdapterIfNeeded(surfaceTexture, size);
        }

        @Override
        public void onIristickDisplaySurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
        {
            Logger.logDebug(this, String.format(Locale.US, "onIristickDisplaySurfaceDestroyed [surfaceTexture = '%s']", Logger.tagForObject(surfaceTexture)));
            // Unregisters the adapter whatever texture is passed in, because this observer only
            // ever tracks one texture at a time.
            tearDownAdapterIfNeeded();
        }

        @Override
        public void onIristickDisplaySurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, Size size)
        {
            Logger.logDebug(this, String.format(Locale.US, "onIristickDisplaySurfaceSizeChanged [surfaceTexture = '%s'; size = '%s']", Logger.tagForObject(surfaceTexture), size));
            // A size change only resizes the existing adapter. If no adapter exists yet, nothing
            // is stored, and a later createAdapterIfNeeded reads the size fresh from Iristick.
            Utilities.ifLet(this.surfaceAdapter, adapter ->
            {
                adapter.setSurfaceSize(size);
            });
        }
        //endregion

        /*- IristickDisplayObserver: Action Methods -*/
        //region
        public void createAdapterIfNeeded()
        {
            // Pulls the texture and size directly from Iristick, without waiting for a callback.
            // This covers a texture that already existed before this observer was added, which the
            // availability callback would never report.
            Utilities.ifLet(Iristick.getDisplaySurfaceTexture(), surfaceTexture ->
            {
                Utilities.ifLet(Iristick.getDisplaySurfaceTextureSize(), size ->
                {
                    createAdapterIfNeeded(surfaceTexture, size);
                });
            });
        }

        private void createAdapterIfNeeded(SurfaceTexture surfaceTexture, Size size)
        {
            // Reference comparison: for example, if texture A is reported twice, the second call
            // returns here and keeps the registered adapter. If texture B arrives instead, the
            // code goes on to replace the adapter.
            if (this.surfaceTexture == surfaceTexture)
            {
                return;
            }

            // The previous adapter is unregistered first, so MediaProjectionService never holds
            // two adapters from this observer.
            tearDownAdapterIfNeeded();

            // The adapter is tagged with the texture's log tag and writes into a new Surface
            // wrapping the texture.
            MediaProjectionService.SurfaceAdapter adapter = new MediaProjectionService.SurfaceAdapter(
                  Logger.tagForObject(surfaceTexture),
                  new Surface(surfaceTexture));
            // Density and size are set before registerSurfaceAdapter, so the service receives a
            // fully configured adapter.
            adapter.setSurfaceDensityDPI(Iristick.getDisplayDensityDPI());
            adapter.setSurfaceSize(size);
            this.surfaceAdapter = adapter;
            this.surfaceTexture = surfaceTexture;

            MediaProjectionService.registerSurfaceAdapter(adapter);
        }

        private void tearDownAdapterIfNeeded()
        {
            // Both fields are cleared. A later createAdapterIfNeeded with any texture, even the
            // previous one, then builds a fresh adapter.
            Utilities.ifLet(this.surfaceAdapter, adapter ->
            {
                MediaProjectionService.unregisterSurfaceAdapter(adapter);
                this.surfaceAdapter = null;
                this.surfaceTexture = null;
            });
        }
        //endregion
    }

    /**
     * Caches the headset's sync state and progress, read from Iristick when the observer is
     * constructed, and redraws the overlay when they change. Through execute, it reaches the
     * activity that constructed it.
     */
    private static class IristickObserver extends BaseObserver<DrawerActivity> implements Iristick.Observer
    {
        /*- IristickObserver: Variables -*/
        //region
        private boolean isSyncingFramework = Iristick.isFirmwareSyncInProgress();
        /**
         * Used only in the overlay text, and only while isSyncingFramework is true.
         */
        private int frameworkSyncProgress = Iristick.getFrameworkSyncProgressPercentage();
        //endregion

        /*- IristickObserver: Properties -*/
        //region
        public boolean isSyncingFramework() { return this.isSyncingFramework; }
        /**
         * Notifies only on a real change. The overlay stays visible during a sync even when the
         * activity has hidden it, so visibility must be recomputed here.
         */
        private void setSyncingFramework(boolean isSyncingFramework)
        {
            if (this.isSyncingFramework != isSyncingFramework)
            {
                this.isSyncingFramework = isSyncingFramework;
                execute(activity -> activity.syncOverlayVisibility());
            }
        }

        public int getFrameworkSyncProgress() { return this.frameworkSyncProgress; }
        /**
         * A new percentage only rewrites the overlay text. Whether the overlay is shown depends on
         * isSyncingFramework, not on this value.
         */
        private void setFrameworkSyncProgress(int frameworkSyncProgress)
        {
            if (this.frameworkSyncProgress != frameworkSyncProgress)
            {
                this.frameworkSyncProgress = frameworkSyncProgress;
                execute(activity -> activity.syncOverlayText());
            }
        }
        //endregion

        /*- IristickObserver: Constructors -*/
        //region
        public IristickObserver(DrawerActivity activity)
        {
            super(activity);
        }
        //endregion

        /*- IristickObserver: Iristick.Observer Methods -*/
        //region
        @Override
        public void onIristickFirmwareSyncProgressChanged(int value)
        {
            // Whatever thread the callback comes on, the state change and the resulting view
            // update run on the UI thread, through runOnUiThread.
            execute(activity -> activity.runOnUiThread(() -> setFrameworkSyncProgress(value)));
        }

        @Override
        public void onIristickFirmwareSyncProgressFinished()
        {
            execute(activity -> activity.runOnUiThread(() -> setSyncingFramework(false)));
        }

        @Override
        public void onIristickFirmwareSyncProgressStarted()
        {
            execute(activity -> activity.runOnUiThread(() -> setSyncingFramework(true)));
        }

        @Override
        public void onIristickHeadsetConnected(String serialNumber)
        {
            // A connected headset changes three things: the required orientation
            // (getSupportedInterfaceOrientations forces landscape), the keep-screen-on decision,
            // and whether screen capture must be requested. Window and permission work waits for
            // the resumed state, because onResume redoes it anyway.
            execute(activity -> activity.runOnUiThread(() ->
            {
                if (activity.isActivityCreated())
                {
                    activity.updateRequestedInterfaceOrientation();
                }

                if (activity.isActivityResumed())
                {
                    activity.syncWindowKeepScreenOnModeState();
                    activity.launchMediaProjectionCaptureScreenRequestIfNeeded();
                }
            }));
        }

        @Override
        public void onIristickHeadsetDisconnected(String serialNumber)
        {
            // Mirrors the connect case, except that no capture request is made.
            // launchMediaProjectionCaptureScreenRequestIfNeeded would exit early without a headset
            // anyway.
            execute(activity -> activity.runOnUiThread(() ->
            {
                if (activity.isActivityCreated())
                {
                    activity.updateRequestedInterfaceOrientation();
                }

                if (activity.isActivityResumed())
                {
                    activity.syncWindowKeepScreenOnModeState();
                }
            }));
        }
        //endregion
    }

    /**
     * Turns skin changes from LayoutResourcesFactory into setNeedsUpdateLayout on the UI thread.
     * The activity only registers it between onStart and onStop.
     */
    private static class LayoutResourcesFactoryObserver extends BaseObserver<DrawerActivity> implements LayoutResourcesFactory.Observer
    {
        /*- LayoutResourcesFactoryObserver: Constructors -*/
        //region
        public LayoutResourcesFactoryObserver(DrawerActivity activity)
        {
            super(activity);
        }
        //endregion

        /*- LayoutResourcesFactoryObserver: LayoutResourcesFactory.Observer Methods -*/
        //region
        @Override
        public void onAppSkinAppliedChanged(LayoutResourcesFactory manager, boolean skinApplied)
        {
            this.execute(activity -> activity.runOnUiThread(activity::setNeedsUpdateLayout));
        }

        @Override
        public void onAppSkinChanged(LayoutResourcesFactory manager)
        {
            this.execute(activity -> activity.runOnUiThread(activity::setNeedsUpdateLayout));
        }
        //endregion
    }

    private static class RootViewInstallerWithResID extends RootViewInstaller
    {
        /*- RootViewInstallerWithResID: Variables -*/
        //region
        private final int resID;
        //endregion

        /*- RootViewInstallerWithResID: Constructors -*/
        //region
        public RootViewInstallerWithResID(int resID)
        {
            this.resID = resID;
        }
        //endregion

        /*- RootViewInstallerWithResID: RootViewInstaller Methods -*/
        //region
        @Override
        public void installRootViewInContainer(ViewGroup container, LayoutInflater inflater)
        {
            // The third argument, attachToRoot true, makes the inflated views children of the
            // container directly.
            inflater.inflate(this.resID, container, true);
        }
        //endregion
    }

    private static class RootViewInstallerWithView extends RootViewInstaller
    {
        /*- RootViewInstallerWithView: Variables -*/
        //region
        private final View view;
        //endregion

        /*- RootViewInstallerWithView: Constructors -*/
        //region
        public RootViewInstallerWithView(View view)
        {
            this.view = view;
        }
        //endregion

        /*- RootViewInstallerWithView: RootViewInstaller Methods -*/
        //region
        @Override
        public void installRootViewInContainer(ViewGroup container, LayoutInflater inflater)
        {
            // The same View instance is added on each call, so the installer can be used only once
            // per container.
            container.addView(this.view);
        }
        //endregion
    }

    private static class RootViewInstallerWithViews extends RootViewInstaller
    {
        /*- RootViewInstallerWithViews: Variables -*/
        //region
        private final List<View> views;
        //endregion

        /*- RootViewInstallerWithViews: Constructors -*/
        //region
        public RootViewInstallerWithViews(List<View> views)
        {
            this.views = views;
        }
        //endregion

        /*- RootViewInstallerWithViews: RootViewInstaller Methods -*/
        //region
        @Override
        public void installRootViewInContainer(ViewGroup container, LayoutInflater inflater)
        {
            // Views are appended in list order, so the first element ends up at the bottom of the
            // container's z-order.
            for (View view : this.views)
            {
                container.addView(view);
            }
        }
        //endregion
    }

    /*-*******************************-*/
    /*- Non-Public Static Variables   -*/
    /*-*******************************-*/
    //region
    private static final IristickDisplayObserver iristickDisplayObserver = Iristick.isSupportActive() ? new IristickDisplayObserver() : null;
    /**
     * Static, so one permission request at a time is allowed across every DrawerActivity instance.
     * It is set by compareAndSet when a request starts and reset on every exit path and in the
     * result callback.
     */
    private static final AtomicBoolean isRequestingMediaProjectionCaptureScreenPermission = new AtomicBoolean(false);
    //endregion

    /*-*******************************-*/
    /*- Non-Public Variables          -*/
    /*-*******************************-*/
    //region
    private String actionBarAlertText;
    private String actionBarHomeButtonContentDescription;
    private Drawable actionBarHomeButtonImage;
    private String actionBarLeftButtonContentDescription;
    private String actionBarLeftButtonTitle;
    private String actionBarRightButtonContentDescription;
    private String actionBarRightButtonTitle;
    private String actionBarTitle;
    /**
     * The fragment last passed to setActiveFragment. Changing it triggers onActiveFragmentChanged.
     */
    private Fragment activeFragment;
    /**
     * Null before onCreate and after onDestroy. Every view sync goes through an ifLet guard on
     * this field.
     */
    private DrawerActivityBinding binding;
    private DrawerMenuAdapter drawerMenuAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private IristickObserver iristickObserver;
    /**
     * Alert, home, left and right buttons and the overlay all start hidden. The action bar, status
     * bar and navigation bar start shown.
     */
    private boolean isActionBarAlertHidden = true;
    private boolean isActionBarHidden;
    private boolean isActionBarHomeButtonHidden = true;
    private boolean isActionBarLeftButtonHidden = true;
    private boolean isActionBarRightButtonHidden = true;
    private boolean isDrawerLocked;
    private boolean isOverlayHidden = true;
    /**
     * Records whether DialogManager currently holds this activity, so register and unregister each
     * happen once per resume and pause.
     */
    private boolean isRegisteredAsPresentingActivity;
    private boolean isStatusBarHidden;
    private boolean isSystemNavigationBarHidden;
    private boolean isWindowKeepScreenOnModeActive;
    private boolean isWindowShowWhenLockedModeActive;
    private LayoutResourcesFactory.Observer layoutResourcesFactoryObserver;
    /**
     * Null selects the activity_indicator_view_background color resource in
     * syncOverlayBackgroundColor.
     */
    private Integer overlayBackgroundColor;
    private String overlayText;
    /**
     * Null lets syncStatusBarBackgroundColor fall back to the factory's color, then to black.
     */
    private Integer statusBarBackgroundColor;
    //endregion

    /*-*******************************-*/
    /*- Properties                    -*/
    /*-*******************************-*/
    //region
    protected boolean isActionBarAlertHidden() { return this.isActionBarAlertHidden; }
    /**
     * Every setter in this region keeps one rule: it stores and syncs only when the new value
     * differs from the stored one. Booleans are compared with != and objects with
     * Utilities.areObjectsEqual, so repeated calls with the same value cost nothing.
     */
    protected void setActionBarAlertHidden(boolean isActionBarAlertHidden)
    {
        if (this.isActionBarAlertHidden != isActionBarAlertHidden)
        {
            this.isActionBarAlertHidden = isActionBarAlertHidden;
            this.syncActionBarAlertVisibility(isActionBarAlertHidden);
        }
    }

    protected boolean isActionBarHidden() { return this.isActionBarHidden; }
    protected void setActionBarHidden(boolean isActionBarHidden)
    {
        if (this.isActionBarHidden != isActionBarHidden)
        {
            this.isActionBarHidden = isActionBarHidden;
            this.syncActionBarVisibility(isActionBarHidden);
        }
    }

    protected String getActionBarHomeButtonContentDescription() { return this.actionBarHomeButtonContentDescription; }
    /**
     * Null means updateActionBarHomeButtonContentDescription computes a default from the fragment
     * stack depth and the drawer state.
     */
    protected void setActionBarHomeButtonContentDescription(String actionBarHomeButtonContentDescription)
    {
        if (!Utilities.areObjectsEqual(this.actionBarHomeButtonContentDescription, actionBarHomeButtonContentDescription))
        {
            this.actionBarHomeButtonContentDescription = actionBarHomeButtonContentDescription;
            this.updateActionBarHomeButtonContentDescription();
        }
    }

    protected boolean isActionBarHomeButtonHidden() { return this.isActionBarHomeButtonHidden; }
    protected void setActionBarHomeButtonHidden(boolean isActionBarHomeButtonHidden)
    {
        if (this.isActionBarHomeButtonHidden != isActionBarHomeButtonHidden)
        {
            this.isActionBarHomeButtonHidden = isActionBarHomeButtonHidden;
            this.syncActionBarHomeButtonVisibility(isActionBarHomeButtonHidden);
        }
    }

    protected String getActionBarAlertText() { return this.actionBarAlertText; }
    /**
     * Null restores the default network_connection_issues message, with the app name formatted in.
     */
    protected void setActionBarAlertText(String actionBarAlertText)
    {
        if (!Utilities.areObjectsEqual(this.actionBarAlertText, actionBarAlertText))
        {
            this.actionBarAlertText = actionBarAlertText;
            this.syncActionBarAlertText(actionBarAlertText);
        }
    }

    protected Drawable getActionBarHomeButtonImage() { return this.actionBarHomeButtonImage; }
    /**
     * Null restores the default icon, which updateActionBarHomeButtonImage picks from the fragment
     * stack depth.
     */
    protected void setActionBarHomeButtonImage(Drawable actionBarHomeButtonImage)
    {
        if (!Utilities.areObjectsEqual(this.actionBarHomeButtonImage, actionBarHomeButtonImage))
        {
            this.actionBarHomeButtonImage = actionBarHomeButtonImage;
            this.updateActionBarHomeButtonImage();
        }
    }

    protected String getActionBarLeftButtonContentDescription() { return this.actionBarLeftButtonContentDescription; }
    protected void setActionBarLeftButtonContentDescription(String actionBarLeftButtonContentDescription)
    {
        if (!Utilities.areObjectsEqual(this.actionBarLeftButtonContentDescription, actionBarLeftButtonContentDescription))
        {
            this.actionBarLeftButtonContentDescription = actionBarLeftButtonContentDescription;
            // Title and content description of a button are always written together by one update
            // method, so changing either refreshes both.
            this.updateActionBarLeftButton();
        }
    }

    protected boolean isActionBarLeftButtonHidden() { return this.isActionBarLeftButtonHidden; }
    protected void setActionBarLeftButtonHidden(boolean isActionBarLeftButtonHidden)
    {
        if (this.isActionBarLeftButtonHidden != isActionBarLeftButtonHidden)
        {
            this.isActionBarLeftButtonHidden = isActionBarLeftButtonHidden;
            this.syncActionBarLeftButtonVisibility(isActionBarLeftButtonHidden);
        }
    }

    protected String getActionBarLeftButtonTitle() { return this.actionBarLeftButtonTitle; }
    protected void setActionBarLeftButtonTitle(String actionBarLeftButtonTitle)
    {
        if (!Utilities.areObjectsEqual(this.actionBarLeftButtonTitle, actionBarLeftButtonTitle))
        {
            this.actionBarLeftButtonTitle = actionBarLeftButtonTitle;
            this.updateActionBarLeftButton();
        }
    }

    protected String getActionBarRightButtonContentDescription() { return this.actionBarRightButtonContentDescription; }
    protected void setActionBarRightButtonContentDescription(String actionBarRightButtonContentDescription)
    {
        if (!Utilities.areObjectsEqual(this.actionBarRightButtonContentDescription, actionBarRightButtonContentDescription))
        {
            this.actionBarRightButtonContentDescription = actionBarRightButtonContentDescription;
            this.updateActionBarRightButton();
        }
    }

    protected boolean isActionBarRightButtonHidden() { return this.isActionBarRightButtonHidden; }
    protected void setActionBarRightButtonHidden(boolean isActionBarRightButtonHidden)
    {
        if (this.isActionBarRightButtonHidden != isActionBarRightButtonHidden)
        {
            this.isActionBarRightButtonHidden = isActionBarRightButtonHidden;
            this.syncActionBarRightButtonVisibility(isActionBarRightButtonHidden);
        }
    }

    protected String getActionBarRightButtonTitle() { return this.actionBarRightButtonTitle; }
    protected void setActionBarRightButtonTitle(String actionBarRightButtonTitle)
    {
        if (!Utilities.areObjectsEqual(this.actionBarRightButtonTitle, actionBarRightButtonTitle))
        {
            this.actionBarRightButtonTitle = actionBarRightButtonTitle;
            this.updateActionBarRightButton();
        }
    }

    public String getActionBarTitle() { return this.actionBarTitle; }
    public void setActionBarTitle(String actionBarTitle)
    {
        // A null or empty title hides the text and shows the logo instead, as decided in
        // syncActionBarTitle.
        if (!Utilities.areObjectsEqual(this.actionBarTitle, actionBarTitle))
        {
            this.actionBarTitle = actionBarTitle;
            this.syncActionBarTitle();
        }
    }

    public Fragment getActiveFragment() { return this.activeFragment; }
    public void setActiveFragment(Fragment activeFragment)
    {
        // The callback runs only on a real change. Setting the same fragment again does not
        // invalidate the options menu.
        if (!Utilities.areObjectsEqual(this.activeFragment, activeFragment))
        {
            this.activeFragment = activeFragment;
            this.onActiveFragmentChanged(activeFragment);
        }
    }

    protected boolean isDrawerLocked() { return this.isDrawerLocked; }
    protected void setDrawerLocked(boolean isDrawerLocked)
    {
        // The lock is stored even when no view exists yet. setUpDrawer later reapplies it once the
        // binding is present.
        if (this.isDrawerLocked != isDrawerLocked)
        {
            this.isDrawerLocked = isDrawerLocked;

            if (isDrawerLocked)
            {
                this.lockDrawer();
            }
            else
            {
                this.unlockDrawer();
            }
        }
    }

    /**
     * Reports false when there is no binding, so callers such as the content description logic
     * treat a missing drawer as closed.
     */
    protected boolean isDrawerOpen()
    {
        DrawerLayout drawerLayout = Utilities.ifLet(this.binding, binding -> binding.drawerLayout);
        return (drawerLayout != null && drawerLayout.isOpen());
    }

    protected Integer getOverlayBackgroundColor() { return this.overlayBackgroundColor; }
    /**
     * Takes effect at once if the binding exists. Otherwise setUpOverlay applies it during layout
     * preparation.
     */
    protected void setOverlayBackgroundColor(Integer overlayBackgroundColor)
    {
        if (!Utilities.areObjectsEqual(this.overlayBackgroundColor, overlayBackgroundColor))
        {
            this.overlayBackgroundColor = overlayBackgroundColor;
            this.syncOverlayBackgroundColor();
        }
    }

    protected String getOverlayText() { return this.overlayText; }
    protected void setOverlayText(String overlayText)
    {
        if (!Utilities.areObjectsEqual(this.overlayText, overlayText))
        {
            this.overlayText = overlayText;
            this.syncOverlayText();
        }
    }

    protected boolean isOverlayHidden() { return this.isOverlayHidden; }
    protected void setOverlayHidden(boolean isOverlayHidden)
    {
        if (this.isOverlayHidden != isOverlayHidden)
        {
            this.isOverlayHidden = isOverlayHidden;
            this.syncOverlayVisibility(isOverlayHidden);

            if (this.isActivityResumed())
            {
                // The status bar color depends on the overlay visibility.
                this.syncStatusBarBackgroundColor();
            }
        }
    }

    protected Integer getStatusBarBackgroundColor() { return this.statusBarBackgroundColor; }
    protected void setStatusBarBackgroundColor(Integer statusBarBackgroundColor)
    {
        if (!Utilities.areObjectsEqual(this.statusBarBackgroundColor, statusBarBackgroundColor))
        {
            this.statusBarBackgroundColor = statusBarBackgroundColor;

            // Here and in the following window setters, a change made while not resumed is only
            // stored. onResume applies it through the no-argument sync methods.
            if (this.isActivityResumed())
            {
                this.syncStatusBarBackgroundColor(statusBarBackgroundColor);
            }
        }
    }

    protected boolean isStatusBarHidden() { return this.isStatusBarHidden; }
    protected void setStatusBarHidden(boolean isStatusBarHidden)
    {
        if (this.isStatusBarHidden != isStatusBarHidden)
        {
            this.isStatusBarHidden = isStatusBarHidden;

            if (this.isActivityResumed())
            {
                this.syncStatusBarVisibility(isStatusBarHidden);
            }
        }
    }

    protected boolean isSystemNavigationBarHidden() { return this.isSystemNavigationBarHidden; }
    protected void setSystemNavigationBarHidden(boolean isSystemNavigationBarHidden)
    {
        if (this.isSystemNavigationBarHidden != isSystemNavigationBarHidden)
        {
            this.isSystemNavigationBarHidden = isSystemNavigationBarHidden;

            if (this.isActivityResumed())
            {
                this.syncSystemNavigationBarVisibility(isSystemNavigationBarHidden);
            }
        }
    }

    protected boolean isWindowKeepScreenOnModeActive() { return this.isWindowKeepScreenOnModeActive; }
    /**
     * The stored flag is only half of the decision: syncWindowKeepScreenOnModeState also keeps the
     * screen on while an Iristick headset is connected, even when this is false.
     */
    protected void setWindowKeepScreenOnModeActive(boolean isWindowKeepScreenOnModeActive)
    {
        if (this.isWindowKeepScreenOnModeActive != isWindowKeepScreenOnModeActive)
        {
            this.isWindowKeepScreenOnModeActive = isWindowKeepScreenOnModeActive;

            if (this.isActivityResumed())
            {
                this.syncWindowKeepScreenOnModeState();
            }
        }
    }

    protected boolean isWindowShowWhenLockedModeActive() { return this.isWindowShowWhenLockedModeActive; }
    protected void setWindowShowWhenLockedModeActive(boolean isWindowShowWhenLockedModeActive)
    {
        if (this.isWindowShowWhenLockedModeActive != isWindowShowWhenLockedModeActive)
        {
            this.isWindowShowWhenLockedModeActive = isWindowShowWhenLockedModeActive;

            if (this.isActivityResumed())
            {
                this.syncWindowShowWhenLockedModeState();
            }
        }
    }
    //endregion

    /*-*******************************-*/
    /*- Action Methods                -*/
    /*-*******************************-*/
    //region
    private void setUpIristickObserver()
    {
        // Without Iristick support, iristickObserver stays null, and the overlay code then treats
        // the headset as not syncing.
        if (Iristick.isSupportActive())
        {
            this.iristickObserver = new IristickObserver(this);
            Iristick.addObserver(this.iristickObserver);
        }
    }

    private void tearDownIristickObserver()
    {
        // Removed in onDestroy and set to null, so the overlay code stops reading sync state from
        // it.
        Utilities.ifLet(this.iristickObserver, iristickObserver ->
        {
            Iristick.removeObserver(iristickObserver);
            this.iristickObserver = null;
        });
    }

    /*- Action Methods: Layout Preparation -*/
    //region
    @CallSuper
    @Override
    protected void onPrepareLayout()
    {
        // Subclass content goes into rootViewContainer first. Action bar, drawer and overlay are
        // then synced from the stored properties, so values set before the layout existed are not
        // lost.
        super.onPrepareLayout();

        Utilities.ifLet(this.binding, binding ->
        {
            Utilities.ifLet(getRootViewInstaller(), rootViewInstaller ->
            {
                rootViewInstaller.installRootViewInContainer(binding.rootViewContainer, getLayoutInflater());
            });
        });

        // setUpActionBar must run before setUpDrawer: the drawer's lock step refreshes the home
        // button image through getSupportActionBar, which only exists after setSupportActionBar.
        this.setUpActionBar();
        this.setUpDrawer();
        this.setUpOverlay();
    }

    @CallSuper
    @Override
    protected void onUpdateLayout()
    {
        super.onUpdateLayout();

        // Reapplies factory-derived colors, logo and icons, for example after the skin observer
        // requested a layout update.
        this.updateActionBar();

        if (this.isActivityResumed())
        {
            // The default status bar background color comes from the layout resources factory.
            this.syncStatusBarBackgroundColor();
        }
    }
    //endregion

    /*- Action Methods: Dialog Handling -*/
    //region
    private void registerAsDialogPresentingActivityIfNeeded()
    {
        // onResume calls this on every resume. The flag stops a second registration, and
        // subclasses can opt out through shouldRegisterAsDialogPresentingActivity.
        if (this.shouldRegisterAsDialogPresentingActivity() && !this.isRegisteredAsPresentingActivity)
        {
            this.isRegisteredAsPresentingActivity = true;
            DialogManager.registerPresentingActivity(this);
        }
    }
    //endregion

    /*- Action Methods: Layout Resources Factory -*/
    //region
    private void setUpLayoutResourcesFactoryObserver()
    {
        // Registered in onStart and removed in onStop, so skin changes reach only a started
        // activity.
        this.layoutResourcesFactoryObserver = new LayoutResourcesFactoryObserver(this);
        LayoutResourcesFactory.getSharedInstance().addObserver(this.layoutResourcesFactoryObserver);
    }

    private void tearDownLayoutResourcesFactoryObserver()
    {
        Utilities.ifLet(this.layoutResourcesFactoryObserver, layoutResourcesFactoryObserver ->
        {
            LayoutResourcesFactory.getSharedInstance().removeObserver(layoutResourcesFactoryObserver);
            this.layoutResourcesFactoryObserver = null;
        });
    }
    //endregion

    /*- Action Methods: Deregister as Dialog Presenting Activity -*/
    //region
    private void unregisterAsDialogPresentingActivityIfNeeded()
    {
        // Called from onPause, before super.onPause, so DialogManager no longer presents dialogs
        // on an activity that is leaving the foreground.
        if (this.isRegisteredAsPresentingActivity)
        {
            DialogManager.unregisterPresentingActivity(this);
            this.isRegisteredAsPresentingActivity = false;
        }
    }
    //endregion

    /*- Action Methods: Action Bar Handling -*/
    //region
    private void setUpActionBar()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            ActionBarBinding actionBarBinding = binding.actionBarContainer;

            // Must come before the syncs below: syncActionBarHomeButtonVisibility and the final
            // block read getSupportActionBar, which is only set from here on.
            this.setSupportActionBar(actionBarBinding.actionBar);

            this.syncActionBarAlertText();
            this.syncActionBarAlertVisibility();
            this.syncActionBarHomeButtonVisibility();
            this.syncActionBarLeftButtonVisibility();
            this.syncActionBarRightButtonVisibility();
            this.syncActionBarTitle();
            this.syncActionBarVisibility();

            // The two click listeners capture this weak reference instead of the activity itself.
            WeakReference<DrawerActivity> weakThis = new WeakReference<>(this);

            Button actionBarButtonLeft = actionBarBinding.actionBarButtonLeft;
            this.updateActionBarLeftButton(actionBarButtonLeft);
            actionBarButtonLeft.setOnClickListener(v ->
            {
                Utilities.ifLet(weakThis.get(), DrawerActivity::onActionBarLeftButtonPressed);
            });

            Button actionBarButtonRight = actionBarBinding.actionBarButtonRight;
            this.updateActionBarRightButton(actionBarButtonRight);
            actionBarButtonRight.setOnClickListener(v ->
            {
                Utilities.ifLet(weakThis.get(), DrawerActivity::onActionBarRightButtonPressed);
            });

            Utilities.ifLet(this.getSupportActionBar(), supportActionBar ->
            {
                // The built-in title and logo are switched off because the title and logo are
                // shown in the binding's own actionbarText and actionbarLogo views. Home stays
                // enabled to carry the drawer or back indicator.
                supportActionBar.setDisplayShowCustomEnabled(false);
                supportActionBar.setDisplayShowHomeEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(false);
                supportActionBar.setDisplayUseLogoEnabled(false);

                this.updateActionBar(supportActionBar, binding);
            });
        });
    }

    protected void syncActionBarAlertText()
    {
        this.syncActionBarAlertText(this.getActionBarAlertText());
    }

    protected void syncActionBarAlertText(String text)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            // With null text the default string is built on each call, so it follows the current
            // locale resources.
            Views.setText(binding.actionBarAlertText, Utilities.replaceIfNull(text, () -> this.getString(R.string.network_connection_issues, getString(R.string.app_name))));
        });
    }

    private void syncActionBarAlertVisibility()
    {
        this.syncActionBarAlertVisibility(this.isActionBarAlertHidden());
    }

    private void syncActionBarAlertVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            // GONE rather than INVISIBLE, so a hidden alert takes no space in the layout.
            Views.setViewVisibility(binding.actionBarAlert, (isHidden ? View.GONE : View.VISIBLE));
        });
    }

    private void syncActionBarHomeButtonVisibility()
    {
        this.syncActionBarHomeButtonVisibility(this.isActionBarHomeButtonHidden());
    }

    private void syncActionBarHomeButtonVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.getSupportActionBar(), supportActionBar ->
        {
            // The home button is not a binding view, so it is hidden by turning off the action
            // bar's home-as-up display instead.
            supportActionBar.setDisplayHomeAsUpEnabled(!isHidden);
        });
    }

    private void syncActionBarLeftButtonVisibility()
    {
        this.syncActionBarLeftButtonVisibility(this.isActionBarLeftButtonHidden());
    }

    private void syncActionBarLeftButtonVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            Views.setViewVisibility(binding.actionBarContainer.actionBarButtonLeft, (isHidden ? View.GONE : View.VISIBLE));
        });
    }

    private void syncActionBarRightButtonVisibility()
    {
        this.syncActionBarRightButtonVisibility(this.isActionBarRightButtonHidden());
    }

    private void syncActionBarRightButtonVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            Views.setViewVisibility(binding.actionBarContainer.actionBarButtonRight, (isHidden ? View.GONE : View.VISIBLE));
        });
    }

    private void syncActionBarTitle()
    {
        this.syncActionBarTitle(this.getActionBarTitle());
    }

    private void syncActionBarTitle(String actionBarTitle)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            ActionBarBinding actionBarBinding = binding.actionBarContainer;

            // Example: a title of "" or null shows the logo. A title of "Settings" hides the logo
            // and shows the text.
            if (Strings.isNullOrEmptyString(actionBarTitle))
            {
                // No title
                Views.setViewVisibility(actionBarBinding.actionbarLogo, View.VISIBLE);
                Views.setViewVisibility(actionBarBinding.actionbarText, View.GONE);
            }
            else
            {
                // Title
                Views.setViewVisibility(actionBarBinding.actionbarLogo, View.GONE);

                TextView actionbarText = actionBarBinding.actionbarText;
                actionbarText.setText(actionBarTitle);
                Views.setViewVisibility(actionbarText, View.VISIBLE);
            }
        });
    }

    private void syncActionBarVisibility()
    {
        this.syncActionBarVisibility(this.isActionBarHidden());
    }

    private void syncActionBarVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            Views.setViewVisibility(binding.actionBarContainer.getRoot(), (isHidden ? View.GONE : View.VISIBLE));
        });
    }

    protected void updateActionBar()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            Utilities.ifLet(this.getSupportActionBar(), supportActionBar ->
            {
                this.updateActionBar(supportActionBar, binding);
            });
        });
    }

    private void updateActionBar(ActionBar supportActionBar, DrawerActivityBinding binding)
    {
        ActionBarBinding actionBarBinding = binding.actionBarContainer;
        // Expert mode selects between the two sets of top bar colors and logos from
        // LayoutResourcesFactory.
        boolean isExpertModeActive = this.isExpertModeActive();

        LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        Views.setViewBackground(actionBarBinding.actionBar, layoutResourcesFactory.tryGetTopBarBackgroundColor(this, isExpertModeActive));
        Views.setImageDrawable(actionBarBinding.actionbarLogo, layoutResourcesFactory.getLogo(this, isExpertModeActive));

        // The same tint colors both text buttons. A null tint is passed on to Views.setTextColor
        // unchanged.
        Integer tintColor = layoutResourcesFactory.tryGetTopBarTintColor(this, this.isExpertModeActive());
        Views.setTextColor(actionBarBinding.actionBarButtonLeft, tintColor);
        Views.setTextColor(actionBarBinding.actionBarButtonRight, tintColor);

        this.updateActionBarHomeButtonImage(supportActionBar);
    }

    protected void updateActionBarHomeButtonContentDescription()
    {
        Utilities.ifLet(this.getSupportActionBar(), supportActionBar ->
        {
            this.updateActionBarHomeButtonContentDescription(supportActionBar);
        });
    }

    private void updateActionBarHomeButtonContentDescription(ActionBar supportActionBar)
    {
        String actionBarHomeButtonContentDescription = this.getActionBarHomeButtonContentDescription();

        if (actionBarHomeButtonContentDescription == null)
        {
            // Default description example: with 3 fragments on the stack, it is general_back. With
            // 1 fragment and the drawer open, it is drawer_close; with the drawer shut,
            // drawer_open.
            actionBarHomeButtonContentDescription = (this.fragmentStackController.getFragments().size() > 1 ?
                  this.getString(R.string.general_back) :
                  this.getString(this.isDrawerOpen() ?
                        R.string.drawer_close :
                        R.string.drawer_open));
        }

        // Custom and default descriptions alike pass through WearML.prepareVoiceCommand when
        // Smartglasses.IS_WEARML_READY is true, so the spoken command matches the label.
        actionBarHomeButtonContentDescription = (actionBarHomeButtonContentDescription != null && Smartglasses.IS_WEARML_READY ?
              WearML.prepareVoiceCommand(actionBarHomeButtonContentDescription) :
              actionBarHomeButtonContentDescription);

        supportActionBar.setHomeActionContentDescription(actionBarHomeButtonContentDescription);
    }

    protected void updateActionBarHomeButtonImage()
    {
        Utilities.ifLet(this.getSupportActionBar(), supportActionBar ->
        {
            this.updateActionBarHomeButtonImage(supportActionBar);
        });
    }

    private void updateActionBarHomeButtonImage(ActionBar supportActionBar)
    {
        // A custom image set through setActionBarHomeButtonImage takes precedence. Otherwise the
        // fallback block below picks an icon from the factory.
        Utilities.ifLet(this.getActionBarHomeButtonImage(), (Utilities.IfLetBlock<Drawable>) supportActionBar::setHomeAsUpIndicator, () ->
        {
            // Default icon
            boolean isExpertModeActive = this.isExpertModeActive();
            LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();

            // Only a stack of exactly one fragment shows the menu icon. Example: with 2 fragments,
            // the back icon is used.
            if (this.fragmentStackController.getFragments().size() == 1)
            {
                // Navigation menu icon
                supportActionBar.setHomeAsUpIndicator(layoutResourcesFactory.getNavigationMenuIcon(this, isExpertModeActive));
            }
            else
            {
                // Back navigation icon
                supportActionBar.setHomeAsUpIndicator(layoutResourcesFactory.getNavigationBackIcon(this, isExpertModeActive));
            }
        });

        // The description is refreshed on every image update, because both depend on stack depth
        // and drawer state.
        this.updateActionBarHomeButtonContentDescription(supportActionBar);
    }

    private void updateActionBarLeftButton()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            this.updateActionBarLeftButton(binding.actionBarContainer.actionBarButtonLeft);
        });
    }

    private void updateActionBarLeftButton(Button button)
    {
        String contentDescription = this.getActionBarLeftButtonContentDescription();
        // Same voice command preparation as for the home button, applied only to a non-null
        // description.
        Views.setContentDescription(button, (contentDescription != null && Smartglasses.IS_WEARML_READY ? WearML.prepareVoiceCommand(contentDescription) : contentDescription));
        Views.setText(button, this.getActionBarLeftButtonTitle());
    }

    private void updateActionBarRightButton()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            this.updateActionBarRightButton(binding.actionBarContainer.actionBarButtonRight);
        });
    }

    private void updateActionBarRightButton(Button button)
    {
        String contentDescription = this.getActionBarRightButtonContentDescription();
        Views.setContentDescription(button, (contentDescription != null && Smartglasses.IS_WEARML_READY ? WearML.prepareVoiceCommand(contentDescription) : contentDescription));
        Views.setText(button, this.getActionBarRightButtonTitle());
    }
    //endregion

    /*- Action Methods: System Navigation -*/
    //region
    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. Only when nothing was closed does the default back
        // handling run.
        if (!this.closeDrawer())
        {
            super.onBackPressed();
        }
    }
    //endregion

    /*- Action Methods: Content View Setup -*/
    //region
    private View setUpBinding()
    {
        // Kept in a field so the sync methods can reach the views. The root it returns becomes the
        // content view in onCreate.
        this.binding = DrawerActivityBinding.inflate(this.getLayoutInflater());
        return this.binding.getRoot();
    }

    private void tearDownBinding()
    {
        this.binding = null;
    }
    //endregion

    /*- Action Methods: Drawer Handling -*/
    //region
    private boolean closeDrawer()
    {
        // Returns true only when it actually closed an open drawer. With no binding, or a closed
        // drawer, it returns false.
        DrawerLayout drawerLayout = Utilities.ifLet(this.binding, binding -> binding.drawerLayout);

        if (drawerLayout != null && drawerLayout.isOpen())
        {
            drawerLayout.close();
            return true;
        }

        return false;
    }

    private void lockDrawer()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            // LOCKED_CLOSED keeps the drawer shut and stops the user from swiping it open.
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        });

        Utilities.ifLet(this.drawerToggle, drawerToggle ->
        {
            // With the drawer indicator off, the toggle leaves the action bar's home-as-up
            // indicator visible, so that icon is refreshed right after.
            drawerToggle.setDrawerIndicatorEnabled(false);
            this.updateActionBarHomeButtonImage();
        });
    }

    protected DrawerMenuSection.Item newDrawerMenuItem(String title, String description, Blocks.Block action)
    {
        WeakReference<DrawerActivity> weakThis = new WeakReference<>(this);

        // The wrapped action first closes the drawer, if the activity is still reachable, and then
        // runs the subclass action.
        return new DrawerMenuSection.Item(title, description, () ->
        {
            Utilities.ifLet(weakThis.get(), drawerActivity -> drawerActivity.closeDrawer());
            action.execute();
        });
    }

    private ActionBarDrawerToggle newDrawerToggle(DrawerLayout drawerLayout)
    {
        WeakReference<DrawerActivity> weakThis = new WeakReference<>(this);

        // The two string resources serve as the toggle's accessibility descriptions for opening
        // and closing the drawer.
        return new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close)
        {
            /*- ActionBarDrawerToggle(anonymous): DrawerLayout.DrawerListener Methods -*/
            //region
            @Override
            public void onDrawerClosed(View drawerView)
            {
                // super runs first so the toggle updates its own state, and then the activity hook
                // is called.
                super.onDrawerClosed(drawerView);
                Utilities.ifLet(weakThis.get(), drawerActivity -> drawerActivity.onDrawerClosed(drawerView));
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                Utilities.ifLet(weakThis.get(), drawerActivity -> drawerActivity.onDrawerOpened(drawerView));
            }
            //endregion
        };
    }

    private void notifyDrawerToggleConfigurationChanged(Configuration configuration)
    {
        // Needed so the toggle adapts its indicator to configuration changes such as rotation.
        Utilities.ifLet(this.drawerToggle, drawerToggle -> drawerToggle.onConfigurationChanged(configuration));
    }

    protected boolean notifyDrawerToggleOptionsItemSelected(MenuItem item)
    {
        ActionBarDrawerToggle drawerToggle = this.drawerToggle;
        // Subclasses call this from onOptionsItemSelected. It returns true when the toggle
        // consumed the home tap, and false when there is no toggle.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item));
    }

    @MainThread
    protected void onDrawerClosed(View view)
    {
        Logger.logDebug(this, "onDrawerClosed");
        // The home description toggles between drawer_open and drawer_close, so it is recomputed
        // on every open and close.
        this.updateActionBarHomeButtonContentDescription();
    }

    @MainThread
    protected void onDrawerOpened(View view)
    {
        Logger.logDebug(this, "onDrawerOpened");
        this.updateActionBarHomeButtonContentDescription();
    }

    private void setUpDrawer()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            this.setUpDrawerMenu(binding.drawerMenu);
            this.setUpDrawerToggle(binding.drawerLayout);

            // Reapplies the stored lock state, which may have been set before the drawer views
            // existed.
            if (this.isDrawerLocked())
            {
                this.lockDrawer();
            }
            else
            {
                this.unlockDrawer();
            }
        });
    }

    private void setUpDrawerMenu(RecyclerView drawerMenu)
    {
        // setHasFixedSize lets RecyclerView skip relayout of its own size when the adapter content
        // changes.
        drawerMenu.setHasFixedSize(true);
        drawerMenu.setLayoutManager(new LinearLayoutManager(this));

        this.drawerMenuAdapter = new DrawerMenuAdapter();
        drawerMenu.setAdapter(this.drawerMenuAdapter);

        // Fills the new adapter right away from the subclass section factories.
        this.updateDrawerMenu();
    }

    private void setUpDrawerToggle(DrawerLayout drawerLayout)
    {
        ActionBarDrawerToggle drawerToggle = this.newDrawerToggle(drawerLayout);
        // Turning off the slide animation keeps the indicator icon from morphing while the drawer
        // moves.
        drawerToggle.setDrawerSlideAnimationEnabled(false);
        this.drawerToggle = drawerToggle;

        // The toggle becomes the drawer listener, so its onDrawerOpened and onDrawerClosed
        // overrides fire.
        drawerLayout.addDrawerListener(this.drawerToggle);
    }

    private void syncDrawerToggleState()
    {
        // Called from onPostCreate, after creation has finished, to match the toggle's indicator
        // to the drawer's current open state.
        Utilities.ifLet(this.drawerToggle, ActionBarDrawerToggle::syncState);
    }

    /**
     * Only drops the references. The views themselves go away with the binding, which is cleared
     * next in onDestroy.
     */
    private void tearDownDrawer()
    {
        this.drawerMenuAdapter = null;
        this.drawerToggle = null;
    }

    private void unlockDrawer()
    {
        Utilities.ifLet(this.binding, binding ->
        {
            binding.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        });

        Utilities.ifLet(this.drawerToggle, drawerToggle ->
        {
            drawerToggle.setDrawerIndicatorEnabled(true);
            this.updateActionBarHomeButtonImage();
        });
    }

    protected void updateDrawerMenu()
    {
        Utilities.ifLet(this.drawerMenuAdapter, drawerMenuAdapter ->
        {
            // Both sections come from overridable factories that return null by default.
            // Subclasses call this again whenever the menu content changes.
            drawerMenuAdapter.updateRows(this.newDrawerMenuTopSection(), this.newDrawerMenuBottomSection());
        });
    }
    //endregion

    /*- Action Methods: Fragment Handling -*/
    //region
    @CallSuper
    public void onActiveFragmentChanged(Fragment activeFragment)
    {
        Logger.logDebug(this, String.format(Locale.US, "Active fragment changed. [fragment = '%s']", (activeFragment == null ? null : Logger.tagForObject(activeFragment))));
        // Forces the options menu to be rebuilt so it can reflect the new fragment.
        this.invalidateOptionsMenu();
    }
    //endregion

    /*- Action Methods: Activity Lifecycle -*/
    //region
    @CallSuper
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered before the content view exists. Its callbacks reach views only through the
        // binding guards.
        this.setUpIristickObserver();

        // The display metrics are changed before setContentView, so inflation of the layout
        // already uses the forced density.
        if (Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC
              || Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC_V1
              || Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC_V2)
        {
            // Force update density for Arc
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            metrics.density = 2.5f;
            metrics.scaledDensity = 2.5f;
        }
        else if (Smartglasses.CURRENT_DEVICE == Smartglasses.VUZIX_BLADE2)
        {
            // Force update density for Vuzix
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            metrics.density = 1.0f;
            metrics.scaledDensity = 1.0f;
        }

        // The binding is inflated here. Layout preparation, which installs the subclass content,
        // uses it afterwards.
        this.setContentView(this.setUpBinding());
    }

    @CallSuper
    @Override
    protected void onDestroy()
    {
        // Drawer references and binding are cleared before super.onDestroy, and the Iristick
        // observer is removed so it no longer reaches this activity.
        this.tearDownDrawer();
        this.tearDownBinding();
        this.tearDownIristickObserver();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Unregisters before super.onPause, the reverse order of onResume, where registration
        // follows super.onResume.
        this.unregisterAsDialogPresentingActivityIfNeeded();

        super.onPause();
    }

    @CallSuper
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after creation has finished so the toggle reflects the drawer's real state.
        this.syncDrawerToggleState();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every window-level setter skips its work while not resumed, so all of them are reapplied
        // here. The capture request is retried on each resume.
        this.registerAsDialogPresentingActivityIfNeeded();
        this.syncStatusBarBackgroundColor();
        this.syncStatusBarVisibility();
        this.syncSystemNavigationBarVisibility();
        this.syncWindowKeepScreenOnModeState();
        this.syncWindowShowWhenLockedModeState();
        this.updateActionBarHomeButtonImage();
        this.launchMediaProjectionCaptureScreenRequestIfNeeded();
    }

    @Override
    protected void onStart()
    {
        // Added before super.onStart and removed after super.onStop, so the observer covers the
        // whole started period.
        this.setUpLayoutResourcesFactoryObserver();
        super.onStart();
    }

    @MainThread
    @Override
    protected void onStop()
    {
        super.onStop();
        this.tearDownLayoutResourcesFactoryObserver();
    }
    //endregion

    /*- Action Methods: Interface Orientation -*/
    //region
    @Override
    protected int getSupportedInterfaceOrientations()
    {
        // Example: with Smartglasses support active and portrait mode off, or with an Iristick
        // headset connected, this returns USER_LANDSCAPE. Otherwise the superclass decides.
        boolean isLandscapeRequired = (Smartglasses.IS_SUPPORT_ACTIVE && !Smartglasses.IS_PORTRAIT_MODE_ACTIVE) || (Iristick.isSupportActive() && Iristick.isHeadsetConnected());

        return (isLandscapeRequired ?
              ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
              super.getSupportedInterfaceOrientations());
    }
    //endregion

    /*- Action Methods: Configuration Changes -*/
    //region
    @CallSuper
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The platform updates the activity first, then the drawer toggle is told.
        this.notifyDrawerToggleConfigurationChanged(newConfig);
    }
    //endregion

    /*- Action Methods: Overlay Handling -*/
    //region
    private void setUpOverlay()
    {
        // All three overlay properties are applied together, so values set before the binding
        // existed show up.
        this.syncOverlayBackgroundColor();
        this.syncOverlayText();
        this.syncOverlayVisibility();
    }

    private void syncOverlayBackgroundColor()
    {
        this.syncOverlayBackgroundColor(this.getOverlayBackgroundColor());
    }

    private void syncOverlayBackgroundColor(Integer color)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            // Null falls back to the activity_indicator_view_background color resource.
            Views.setViewBackground(binding.overlay, Utilities.tryToReplaceIfNull(color, () -> AppResources.getColor(this, R.color.activity_indicator_view_background)));
        });
    }

    private void syncOverlayText()
    {
        this.syncOverlayText(this.getOverlayText());
    }

    private void syncOverlayText(String text)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            // Text priority: the explicit overlayText, then the sync message while the headset is
            // syncing (for example, progress 40 gives iristick_sync_in_progress with "40"), then
            // general_please_wait.
            binding.overlay.setText(Utilities.replaceIfNull(text, () ->
            {
                // Use the default text otherwise.
                IristickObserver iristickObserver = this.iristickObserver;

                if (iristickObserver != null && iristickObserver.isSyncingFramework())
                {
                    return this.getString(R.string.iristick_sync_in_progress, Integer.toString(iristickObserver.getFrameworkSyncProgress()));
                }

                return this.getString(R.string.general_please_wait);
            }));
        });
    }

    private void syncOverlayVisibility()
    {
        this.syncOverlayVisibility(this.isOverlayHidden());
    }

    private void syncOverlayVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.binding, binding ->
        {
            IristickObserver iristickObserver = this.iristickObserver;
            boolean isSyncingFramework = (iristickObserver != null && iristickObserver.isSyncingFramework());
            // Example: if isHidden is true but a sync is running, the overlay stays VISIBLE. It is
            // GONE only when hidden and not syncing.
            Views.setViewVisibility(binding.overlay, (isHidden && !isSyncingFramework ? View.GONE : View.VISIBLE));
        });
    }
    //endregion

    /*- Action Methods: Status Bar Handling -*/
    //region
    private void syncStatusBarBackgroundColor()
    {
        this.syncStatusBarBackgroundColor(this.getStatusBarBackgroundColor());
    }

    private void syncStatusBarBackgroundColor(Integer customStatusBarBackgroundColor)
    {
        Utilities.ifLet(this.getWindow(), window ->
        {
            boolean isOverlayHidden = this.isOverlayHidden();
            // Example: with the overlay hidden and no custom color, the factory color is used.
            // With the overlay shown, this is null, and the status bar becomes black.
            Integer defaultStatusBarBackgroundColor = (isOverlayHidden ?
                  Utilities.tryToReplaceIfNull(customStatusBarBackgroundColor, () ->
                  {
                      Integer statusBarBackgroundColor = LayoutResourcesFactory.getSharedInstance().tryGetStatusBarBackgroundColor(this, this.isExpertModeActive());

                      // Before API 23 the status bar icons cannot be switched to dark, so a light
                      // factory color is darkened by 0.5f to keep the white icons readable.
                      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && statusBarBackgroundColor != null && Colors.isLightColor(statusBarBackgroundColor))
                      {
                          statusBarBackgroundColor = Colors.makeDarker(statusBarBackgroundColor, 0.5f);
                      }

                      return statusBarBackgroundColor;
                  }) :
                  null);

            // Black while the overlay is shown or when no color is available.
            int statusBarBackgroundColor = Utilities.replaceIfNull(defaultStatusBarBackgroundColor, Color.BLACK);
            // The light-icon decision below uses this final color, black included, so it always
            // matches what is shown.
            window.setStatusBarColor(statusBarBackgroundColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                boolean isLightColor = Colors.isLightColor(statusBarBackgroundColor);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    // The mask limits the change to APPEARANCE_LIGHT_STATUS_BARS and leaves every
                    // other appearance bit untouched.
                    window.getInsetsController().setSystemBarsAppearance((isLightColor ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0), WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
                else
                {
                    // 23-29: Light/Dark flags
                    View decorView = window.getDecorView();
                    int systemUiVisibilityFlags = decorView.getSystemUiVisibility();
                    // Only the LIGHT_STATUS_BAR bit is set or cleared. The other system UI flags,
                    // including the navigation bar flags, are kept.
                    decorView.setSystemUiVisibility((isLightColor ? systemUiVisibilityFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : systemUiVisibilityFlags & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)));
                }
            }
        });
    }

    private void syncStatusBarVisibility()
    {
        this.syncStatusBarVisibility(this.isStatusBarHidden());
    }

    private void syncStatusBarVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.getWindow(), window ->
        {
            // API 30 and later hide bars through WindowInsetsController. Older versions use window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController insetsController = window.getInsetsController();
                int types = WindowInsets.Type.statusBars();

                if (isHidden)
                {
                    insetsController.hide(types);
                }
                else
                {
                    insetsController.show(types);
                }
            }
            else
            {
                // Before 30: FLAG_FULLSCREEN
                if (isHidden)
                {
                    // FLAG_FULLSCREEN hides the status bar on these older versions.
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                else
                {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
    }
    //endregion

    /*- Action Methods: System Navigation Bar Handling -*/
    //region
    private void syncSystemNavigationBarVisibility()
    {
        this.syncSystemNavigationBarVisibility(this.isSystemNavigationBarHidden());
    }

    private void syncSystemNavigationBarVisibility(boolean isHidden)
    {
        Utilities.ifLet(this.getWindow(), window ->
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowInsetsController insetsController = window.getInsetsController();
                int types = WindowInsets.Type.navigationBars();

                if (isHidden)
                {
                    insetsController.hide(types);
                }
                else
                {
                    insetsController.show(types);
                }
            }
            else
            {
                // Before 30: SYSTEM_UI_FLAG_HIDE_NAVIGATION with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                View decorView = window.getDecorView();
                int systemUiVisibilityFlags = decorView.getSystemUiVisibility();

                if (isHidden)
                {
                    // Adding IMMERSIVE_STICKY with HIDE_NAVIGATION keeps the bar hidden after the
                    // user swipes it in, instead of clearing the hide flag.
                    systemUiVisibilityFlags |= (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                else
                {
                    systemUiVisibilityFlags &= (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    systemUiVisibilityFlags &= (~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                decorView.setSystemUiVisibility(systemUiVisibilityFlags);
            }
        });
    }
    //endregion

    /*- Action Methods: Window Handling -*/
    //region
    private void syncWindowKeepScreenOnModeState()
    {
        this.syncWindowKeepScreenOnModeState(this.isWindowKeepScreenOnModeActive());
    }

    private void syncWindowKeepScreenOnModeState(boolean isActive)
    {
        Utilities.ifLet(this.getWindow(), window ->
        {
            // Example: if isActive is false but an Iristick headset is connected, the screen is
            // still kept on.
            boolean shouldKeepScreenOn = (isActive || Iristick.isHeadsetConnected());

            if (shouldKeepScreenOn)
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // On API 27 and later, setTurnScreenOn replaces the FLAG_TURN_SCREEN_ON flag. Either
            // way it follows the same keep-on decision.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                this.setTurnScreenOn(shouldKeepScreenOn);
            }
            else if (shouldKeepScreenOn)
            {
                //noinspection deprecation
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            else
            {
                //noinspection deprecation
                window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        });
    }

    private void syncWindowShowWhenLockedModeState()
    {
        this.syncWindowShowWhenLockedModeState(this.isWindowShowWhenLockedModeActive());
    }

    @SuppressWarnings("deprecation")
    private void syncWindowShowWhenLockedModeState(boolean isActive)
    {
        Utilities.ifLet(this.getWindow(), window ->
        {
            // API 27 and later use setShowWhenLocked. Older versions set FLAG_SHOW_WHEN_LOCKED,
            // and before API 26 also FLAG_DISMISS_KEYGUARD.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                this.setShowWhenLocked(isActive);
            }
            else
            {
                if (isActive)
                {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
                else
                {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                {
                    if (isActive)
                    {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    else
                    {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                }
            }
        });
    }
    //endregion

    /*- Action Methods: Iristick Display Mirroring -*/
    //region
    private void launchMediaProjectionCaptureScreenRequestIfNeeded()
    {
        // compareAndSet lets only one caller proceed. Every later return below resets the flag, so
        // a failed check does not block future requests.
        if (!isRequestingMediaProjectionCaptureScreenPermission.compareAndSet(false, true))
        {
            return;
        }

        if (!Iristick.isSupportActive() || !Iristick.isHeadsetConnected())
        {
            // Only request screen capture while an Iristick headset is connected.
            isRequestingMediaProjectionCaptureScreenPermission.set(false);
            return;
        }

        // A stored result means permission was already granted, so no new request is made.
        if (MediaProjectionService.getCaptureScreenRequestResultData() != null)
        {
            isRequestingMediaProjectionCaptureScreenPermission.set(false);
            return;
        }

        // A null intent also resets the flag. A launched request leaves it set until the result
        // callback runs.
        Utilities.ifLet(MediaProjectionService.newScreenCaptureIntent(), (Utilities.IfLetBlock<Intent>) this.mediaProjectionCaptureScreenRequestLauncher::launch, () ->
        {
            isRequestingMediaProjectionCaptureScreenPermission.set(false);
        });
    }
    //endregion
    //endregion

    /*-*******************************-*/
    /*- Activity Result Launchers     -*/
    /*-*******************************-*/
    //region
    @SuppressWarnings("FieldCanBeLocal")
    private final ActivityResultLauncher<Intent> mediaProjectionCaptureScreenRequestLauncher = this.registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          activityResult ->
          {
              // The launcher is registered in a field initializer, during construction, which
              // meets the AndroidX rule that registration happen before the activity starts. Any
              // result code other than RESULT_OK only resets the request flag.
              if (activityResult.getResultCode() == Activity.RESULT_OK)
              {
                  // The granted result data is stored in MediaProjectionService, so later calls
                  // skip the permission request.
                  Utilities.ifLet(activityResult.getData(), MediaProjectionService::setCaptureScreenRequestResultData);

                  // The static display observer is null without Iristick support. Otherwise it is
                  // added, and it builds its adapter from a texture that may already exist.
                  Utilities.ifLet(iristickDisplayObserver, iristickDisplayObserver ->
                  {
                      Iristick.addObserver(iristickDisplayObserver);
                      iristickDisplayObserver.createAdapterIfNeeded();
                  });
              }
              // Reset on every result, granted or not, so a later resume can try again.
              isRequestingMediaProjectionCaptureScreenPermission.set(false);
          }
    );
    //endregion

    /*-*******************************-*/
    /*- Fragments                     -*/
    /*-*******************************-*/
    //region
    public final FragmentStackController fragmentStackController = new FragmentStackController(this.getSupportFragmentManager());
    //endregion

    /*-*******************************-*/
    /*- Abstract Methods              -*/
    /*-*******************************-*/
    //region
    protected abstract boolean isExpertModeActive();

    /**
     * Returning null installs no subclass content into rootViewContainer.
     */
    @Nullable
    protected RootViewInstaller getRootViewInstaller()
    {
        return null;
    }

    /**
     * A null section is passed unchanged to DrawerMenuAdapter.updateRows.
     */
    @Nullable
    protected DrawerMenuSection newDrawerMenuBottomSection()
    {
        return null;
    }

    @Nullable
    protected DrawerMenuSection newDrawerMenuTopSection()
    {
        return null;
    }
    //endregion

    /*-*******************************-*/
    /*- Callback Methods              -*/
    /*-*******************************-*/
    //region
    protected boolean shouldRegisterAsDialogPresentingActivity()
    {
        // Subclasses return false to keep this activity from being registered with DialogManager
        // on resume.
        return true;
    }

    /**
     * Runs on the main thread for a left button tap. Overrides must call super.
     */
    @CallSuper
    @MainThread
    protected void onActionBarLeftButtonPressed()
    {
    }

    /**
     * Runs on the main thread for a right button tap. Overrides must call super.
     */
    @CallSuper
    @MainThread
    protected void onActionBarRightButtonPressed()
    {
    }
    //endregion
}
