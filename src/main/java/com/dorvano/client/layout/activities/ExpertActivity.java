/*
 * Runs the expert's main screen: a bottom navigation with three tab roots (home, chat rooms, chat
 * channels), a side drawer and a fragment stack driven by fragmentStackController, all tied to the
 * shared ExpertCoreManager. onCreate registers this activity as the manager's layout delegate and
 * adds an observer. That observer moves each event onto the UI thread to update badges, queued
 * customers, chat messages and the network warning; onDestroy removes it. Assistance calls are
 * launched from here as a separate activity for result. The AV-session and image-fetch flags keep
 * background sign-out from cutting a call or a chat image fetch. Sign-in, sign-out and
 * reconnection on foreground go through the manager and the AppGlobals connection flags.
 */
package com.dorvano.client.layout.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.AppSkin;
import com.dorvano.client.core.ExpertIncomingChatMessageHandler;
import com.dorvano.client.core.IncomingChatMessageHandler;
import com.dorvano.client.dependencies.webrtc.activities.AssistanceActivity;
import com.dorvano.client.dependencies.webrtc.activities.ExpertAsCustomerAssistanceActivity;
import com.dorvano.client.dependencies.webrtc.activities.ExpertAssistanceActivity;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyChatMessagesListener;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.drawer.DrawerMenuSection;
import com.dorvano.client.layout.fragments.ActivityFragments;
import com.dorvano.client.layout.fragments.ChatO2OPictureFragment;
import com.dorvano.client.layout.fragments.ExpertActivityFragments;
import com.dorvano.client.layout.fragments.ImageViewerFragment;
import com.dorvano.client.layout.fragments.common.AboutFragment;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.client.layout.fragments.common.HelpFragment;
import com.dorvano.client.layout.fragments.common.PrivacyAndTermsFragment;
import com.dorvano.client.layout.fragments.common.SettingsFragment;
import com.dorvano.client.layout.fragments.common.WebViewFragment;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelsFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatRoomFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatRoomsFragment;
import com.dorvano.client.layout.fragments.expert.ExpertCustomerInvitationFragment;
import com.dorvano.client.layout.fragments.expert.ExpertHomeFragment;
import com.dorvano.client.layout.fragments.expert.ExpertHomeHistoryFragment;
import com.dorvano.client.layout.fragments.expert.ExpertHomeKeyboardFragment;
import com.dorvano.client.layout.helpers.BadgeView;
import com.dorvano.client.layout.helpers.BottomNavigationViewHelper;
import com.dorvano.client.layout.helpers.Utils;
import com.dorvano.core.managers.CoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.Assistance;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertAssistanceRecord;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.Peer;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.SessionCode;
import com.dorvano.data.WaitingMessage;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.LogcatMonitor;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.dorvano.utilities.Smartglasses;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Optional;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener and delegate interfaces so that fragments, the core manager and the
 * background monitor all call back into this one activity. Callbacks that touch views are moved
 * onto the UI thread with runOnUiThread before doing so.
 */
public class ExpertActivity extends BaseActivity
        implements OnActyFragmentsListener, OnActyChatMessagesListener, ActivityFragments.Delegate,
        AgreementFragment.Delegate, BackgroundStateMonitor.Observer, CoreManager.LayoutDelegate<ExpertCoreManager>,
        ExpertChatRoomsFragment.OnListFragmentInteractionListener, IncomingChatMessageHandler.ImageViewerPresenter {
    public static final int DRAWER_GROUP_0 = 0;
    public static final int DRAWER_GROUP_1 = 1;
    /**
     * Request code for the assistance activity started in startAssistance. onActivityResult
     * matches it to clear the AV-session flag and pause the logcat writer that was resumed at
     * launch.
     */
    protected static final int REQUEST_CODE_CALL_ACTIVITY = 100;
    /**
     * Request code under which a file chooser result is routed back to uploadMessage in
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 500;
    /**
     * Boolean intent extra; when it is true at creation, the users tab opens instead of the start
     * tab.
     */
    protected static final String PUSH_EXTRA_OPERATOR = "push_extra_operator";
    /**
     * Pending file chooser callback. onActivityResult hands it the parsed result once and then
     * sets it to null, so it is never called twice for one choice.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * The fragment fields below are created by their getters on first use and then reused, so each
     * tab root and screen keeps a single instance across tab switches.
     */
    private ChatO2OPictureFragment mChatO2OPictureFragment = null;
    private ExpertHomeFragment mHomeOperatorFragment = null;
    private PrivacyAndTermsFragment mPrivacyFragment = null;
    private SettingsFragment mSettingsFragment = null;
    private PrivacyAndTermsFragment mTermsFragment = null;
    private ExpertChatRoomsFragment mUserFragment = null;
    private ExpertChatChannelsFragment mChannelsFragment = null;
    /**
     * True from a first launch until the install intent arrives or the 5 second wait runs out.
     * While it is set, hideWhiteScreen leaves the overlay up.
     */
    private boolean mWaitingForInstallIntent = false;
    /**
     * Continuation that ends the install-intent wait. It is read and cleared under the activity's
     * monitor by whichever path finishes the wait first, so it runs at most once.
     */
    private Runnable mWaitingForInstallIntentCompletion = null;
    /**
     * Set while the assistance activity is running. The background and foreground handlers skip
     * sign-out and sign-in while it is true.
     */
    private boolean mAVSessionActive = false;
    /**
     * Like the AV flag, this stops the background handler from signing out while a chat image is
     * being fetched. It is changed only through its public setter.
     */
    private boolean _fetchingChatImage = false;
    /**
     * Mirrors the core manager's reconnecting state. It drives the action bar alert and clears the
     * home tab's queued customers whenever it actually changes.
     */
    private boolean _havingNetworkIssues = false;
    /**
     * Last orientation seen by onConfigurationChanged. It starts at 0, so the first change to a
     * real portrait or landscape value reloads the top fragment.
     */
    private int mLastOrientation = 0;
    private BottomNavigationView mNavigation;
    /**
     * Built on the first get(this). It is then shared by every chat room fragment prepared in
     * onPrepareFragment, serving as both its chat rooms delegate and its image delegate.
     */
    private final ParameterizedLazy<ChatRoomFragmentDelegate, ExpertActivity>
            chatRoomFragmentDelegate = ParameterizedLazy.newInstance(ChatRoomFragmentDelegate::new);

    /**
     * Set when backgrounding sent a sign-out, so the next foreground event knows a sign-in is
     * owed. It is cleared as soon as that sign-in starts.
     */
    private boolean mShouldReconnectOnApplicationWillEnterForeground = false;
    /**
     * The invitation screen is produced from its factory through this holder and pushed by
     * presentCustomerInvitationScreen.
     */
    private final Optional<ExpertCustomerInvitationFragment> _customerInvitationFragment = Optional
            .newInstance(ExpertCustomerInvitationFragment::newInstance);
    /**
     * Sender of the last writing notice received. It is cleared when the peer writing indicator
     * switches off. setChatPeer forwards each change to the current chat room fragment.
     */
    protected String chatPeer = null;
    private boolean chatPeerWriting = false;
    /**
     * Timer that switches the peer writing indicator off after the writing interval. It is
     * cancelled and replaced on every writing notice.
     */
    private Timer chatPeerWritingTimer = null;
    private boolean chatUserWriting = false;
    /**
     * While true, the next local typing start sends a writing notification. It goes false after
     * sending and back to true when the timer fires or a message is sent, so notices are limited
     * to one per interval.
     */
    protected boolean chatUserWritingNotificationEnabled = true;
    private Timer chatUserWritingTimer = null;
    /**
     * Guards against more than one network-wait sign-in retry loop at a time. It is read and
     * written only through the synchronized accessors further down.
     */
    private boolean _waitingToRetrySignInAfterNetworkIssuesAreSolved;
    /**
     * Measured in seconds. It is multiplied by 1000 for the Timer delays, giving 10000 ms for both
     * the peer and the user writing timeouts.
     */
    private final long CHAT_WRITING_TIME_INTERVAL = 10;
    /**
     * Unread chat room message count from the last rooms-status fetch. It is shown as the users
     * tab badge.
     */
    private int numMsgs = 0;
    private ExpertHomeKeyboardFragment mHomeOperatorSessionCodeFragment = null;
    private ExpertHomeHistoryFragment mHomeOperatorRecentSessionCodesFragment = null;
    private ExpertChatRoomFragment mUserChatFragment = null;
    /**
     * Set by showWhiteScreen and cleared by hideWhiteScreen. The hide block checks it again when
     * it runs, so a later show call wins.
     */
    private boolean mShouldShowWhiteScreen = false;
    /**
     * Latest waiting-messages event. handleMessagesWaiting keeps it here and reads its updated
     * chat and message count from it.
     */
    private WaitingMessage waitingMessage = null;
    /**
     * Captured in onCreateOptionsMenu. It stays null until the menu exists, so
     * setRecentSessionButtonHidden does nothing before then.
     */
    private Menu mOptionsMenu = null;
    /**
     * Tab taps go to displayView. That method returns true for every id, so the tapped item is
     * always shown as selected.
     */
    private final BottomNavigationView.OnNavigationItemSelectedListener
            mOnNavigationItemSelectedListener = item -> displayView(item.getItemId());
    /**
     * Built on the first get(this), with this activity set as its delegate, and reused after that.
     */
    private final ParameterizedLazy<ExpertActivityFragments, ExpertActivity>
            _fragments = ParameterizedLazy.newInstance(activity -> {
        ExpertActivityFragments result = new ExpertActivityFragments();
        result.setDelegate(activity);
        return result;
    });
    /**
     * Created on first access and reused, so the instance added in onCreate is the same one
     * removed in removeAllListeners. A fresh instance would not match the registered observer.
     */
    private final ParameterizedLazy<ExpertCoreManagerObserver, ExpertActivity>
            _operatorCoreManagerObserver = ParameterizedLazy.newInstance(ExpertCoreManagerObserver::new);

    /*
    Drawer.
     */

    @Override
    protected DrawerActivity.RootViewInstaller getRootViewInstaller() {
        // The expert layout must supply the navigation, white screen and session keyboard views
        // that later code looks up by id.
        return DrawerActivity.RootViewInstaller.newWithResID(R.layout.expert_activity);
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        // Keeps the action bar home button visible. onOptionsItemSelected treats a tap on it as a
        // back press.
        setActionBarHomeButtonHidden(false);
    }

    @Nullable
    @Override
    protected DrawerMenuSection newDrawerMenuBottomSection() {
        // Returning null leaves this section out of the drawer while
        // Smartglasses.IS_FOCUSABLE_MODE_ACTIVE is set.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            return null;
        }

        // The bottom section's header has no icon, only the drawer background color.
        final Integer color = AppResources.getColor(this, R.color.drawer_background);
        final DrawerMenuSection.Header header = new DrawerMenuSection.Header(null, color);

        final List<DrawerMenuSection.Item> items = new ArrayList<>();
        // The item actions capture only a weak reference, so the lambdas kept by the drawer do not
        // hold a finished activity. ifLet skips the action once the activity is gone.
        final WeakReference<ExpertActivity> reference = new WeakReference<>(this);
        items.add(newDrawerMenuItem(getString(R.string.menu_button_options), getString(R.string.menu_button_options), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, ExpertActivity::onActionSettings);
        }));
        items.add(newDrawerMenuItem(getString(R.string.general_help), getString(R.string.general_help), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, ExpertActivity::onActionHelp);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_about), getString(R.string.voice_command_menu_about), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, ExpertActivity::onActionAbout);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_privacy), getString(R.string.menu_button_privacy), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, ExpertActivity::onActionPrivacy);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_terms_and_conditions), getString(R.string.voice_command_menu_terms), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, ExpertActivity::onActionTerms);
        }));
        // The extra about entry is added only when the support check returns true at the moment
        // the section is built.
        if (Iristick.isSupportActive()) {
            items.add(newDrawerMenuItem(getString(R.string.menu_button_iristick_about), getString(R.string.voice_command_menu_iristick), () -> {
                ExpertActivity activity = reference.get();
                Utilities.ifLet(activity, Iristick::showAbout);
            }));
        }
        return new DrawerMenuSection(header, items);
    }

    @Nullable
    @Override
    protected DrawerMenuSection newDrawerMenuTopSection() {
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            return null;
        }

        // The top header shows the shared logo and, when the factory provides one, the top bar
        // background color.
        final LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        final Drawable icon = layoutResourcesFactory.getLogo(this);
        final Integer color = layoutResourcesFactory.tryGetTopBarBackgroundColor(this);
        final DrawerMenuSection.Header header = new DrawerMenuSection.Header(icon, color);

        final List<DrawerMenuSection.Item> items = new ArrayList<>();
        final WeakReference<ExpertActivity> reference = new WeakReference<>(this);
        // This item only finishes the activity with RESULT_OK. The lambda itself sends no sign-out
        // request.
        items.add(newDrawerMenuItem(getString(R.string.menu_button_operator_logout),
                                                           getString(R.string.voice_command_menu_operator_sign_out), () -> {
            ExpertActivity activity = reference.get();
            Utilities.ifLet(activity, (it) -> {
                it.setResult(Activity.RESULT_OK);
                it.finish();
            });
        }));
        return new DrawerMenuSection(header, items);
    }

    @Override
    public void onActiveFragmentChanged(Fragment fragment) {
        super.onActiveFragmentChanged(fragment);
        // The drawer opens only while one of the three tab root fragments is active. Any screen
        // pushed on top of them locks it.
        setDrawerLocked(!isDisplayingHomeFragment());
    }

    /*
    ActivityFragments.
     */

    private Optional<ExpertCustomerInvitationFragment> getCustomerInvitationFragment() {
        return _customerInvitationFragment;
    }

    protected ExpertActivityFragments getFragments() {
        return _fragments.get(this);
    }

    /*
    ExpertCoreManager.Observer.
     */

    public ExpertActivity.ExpertCoreManagerObserver getOperatorCoreManagerObserver() {
        return _operatorCoreManagerObserver.get(this);
    }

    public int getNumMsgs() {
        return numMsgs;
    }

    public void setNumMsgs(int numMsgs) {
        this.numMsgs = numMsgs;
    }

    private String getChatPeer() {
        return this.chatPeer;
    }

    /**
     * Repeated values are ignored, so the chat fragment hears only real changes. The null lookup
     * returns the cached chat room fragment, or creates one if none exists yet.
     */
    protected void setChatPeer(String peer) {
        if (Utilities.areObjectsEqual(this.chatPeer, peer)) {
            return;
        }
        this.chatPeer = peer;
        final ExpertChatRoomFragment userChatFragment = getChatRoomFragment(null);
        if (userChatFragment != null) {
            userChatFragment.setPeer(peer);
        }
    }

    private boolean isChatPeerWriting() {
        return this.chatPeerWriting;
    }

    protected void setPeerWritingLabelHidden(boolean hidden) {
        final ExpertChatRoomFragment mUserChatFragment = getChatRoomFragment(null);
        if (mUserChatFragment != null) {
            mUserChatFragment.setPeerWritingLabelHidden(!hidden);
        }
    }

    /**
     * Turns the peer writing indicator on or off and restarts its auto-off timer; switching it off
     * also clears chatPeer. Each true call cancels any pending timer and schedules a new one, so
     * the indicator goes off 10000 ms after the last writing notice. The Timer fires on its own
     * thread, and its task goes back through runOnUiThread before calling this method with false.
     */
    protected void setChatPeerWriting(boolean chatPeerWriting) {
        if (this.chatPeerWriting != chatPeerWriting) {
            this.chatPeerWriting = chatPeerWriting;
            this.setPeerWritingLabelHidden(chatPeerWriting);
        }

        if (!chatPeerWriting) {
            setChatPeer(null);
        }

        // The timer is swapped inside a main-queue operation, so chatPeerWritingTimer is read and
        // replaced from that queue only.
        OperationQueue.getMainQueue().addOperation(() -> {
            Timer timer = this.chatPeerWritingTimer;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (chatPeerWriting) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        final Runnable runnable = () -> {
                            setChatPeerWriting(false);
                        };
                        runOnUiThread(runnable);
                    }
                }, 1000 * CHAT_WRITING_TIME_INTERVAL);
            }

            this.chatPeerWritingTimer = timer;
        });
    }

    /**
     * Sends at most one writing notification per interval for the given customer code. The first
     * start sends it and disables further notices; after 10000 ms the timer enables them again and
     * resets the writing state to false. A call with an unchanged state returns early, and a false
     * call only records the new state.
     */
    protected void setChatUserWriting(boolean chatUserWriting, final String customerCode) {
        if (this.chatUserWriting == chatUserWriting) {
            return;
        }

        this.chatUserWriting = chatUserWriting;
        if (chatUserWriting) {
            OperationQueue.getMainQueue().addOperation(() -> {
                if (this.chatUserWritingNotificationEnabled) {
                    final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
                    ins.getNetworkInterface().sendChatRoomWritingMessageNotification(
                            customerCode, new Blocks.SimpleCompletion(
                                    () -> Logger.logDebug(getLogTag(), "Chat room writing message notification sent."),
                                    e -> Logger.logWarning(getLogTag(), "Failed to send chat room writing message notification.", e))
                    );
                    // Notices stay off until the timer or onChatSendMessage turns them back on;
                    // this is what limits how often they are sent.
                    this.chatUserWritingNotificationEnabled = false;

                    Timer timer = this.chatUserWritingTimer;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            final Runnable runnable = () -> {
                                chatUserWritingNotificationEnabled = true;
                                setChatUserWriting(false, customerCode);
                                chatUserWritingTimer = null;
                            };
                            runOnUiThread(runnable);
                        }
                    }, 1000 * CHAT_WRITING_TIME_INTERVAL);
                    this.chatUserWritingTimer = timer;
                }
            });
        }
    }

    /*
    AV session.
     */

    protected boolean isAVSessionActive() {
        return this.mAVSessionActive;
    }
    protected void setAVSessionActive(boolean avSessionActive) {
        this.mAVSessionActive = avSessionActive;
    }

    /*
    Chat image fetching and network state.
     */

    public boolean isFetchingChatImage() {
        return this._fetchingChatImage;
    }
    public void setFetchingChatImage(boolean fetchingChatImage) {
        this._fetchingChatImage = fetchingChatImage;
    }

    public boolean isHavingNetworkIssues() {
        return this._havingNetworkIssues;
    }
    protected void setHavingNetworkIssues(boolean havingNetworkIssues) {
        // Returns early when nothing changed, so the queued list is cleared only on a real change,
        // in either direction.
        if (this._havingNetworkIssues == havingNetworkIssues) { return; }

        this._havingNetworkIssues = havingNetworkIssues;
        // Clears the queued customers.
        ExpertHomeFragment homeFragment = getHomeOperatorFragment();
        homeFragment.setQueuedCustomers(null);

        Runnable runnable = this::updateNetworkReachabilityWarningVisibility;
        this.runOnUiThread(runnable);
    }

    protected int getLastOrientation() {
        return this.mLastOrientation;
    }

    protected void setLastOrientation(int lastOrientation) {
        this.mLastOrientation = lastOrientation;
    }

    @NonNull
    private ChatO2OPictureFragment getChatO2OPictureFragment() {
        if (this.mChatO2OPictureFragment == null) {
            this.mChatO2OPictureFragment = new ChatO2OPictureFragment();
        }
        return this.mChatO2OPictureFragment;
    }

    /**
     * True when the active fragment is one of the three tab roots; this decides whether the drawer
     * is locked. The getters create any missing fragment, so calling this may build them.
     */
    protected boolean isDisplayingHomeFragment() {
        Fragment fragment = getActiveFragment();
        return (fragment == getHomeOperatorFragment() ||
                fragment == getUserFragment() ||
                fragment == getOperatorsFrament());
    }

    @NonNull
    protected ExpertHomeFragment getHomeOperatorFragment() {
        if (this.mHomeOperatorFragment == null) {
            this.mHomeOperatorFragment = ExpertHomeFragment.newInstance();
        }
        return this.mHomeOperatorFragment;
    }

    @NonNull
    protected ExpertChatRoomsFragment getUserFragment() {
        if (this.mUserFragment == null) {
            this.mUserFragment = ExpertChatRoomsFragment.newInstance();
        }
        return this.mUserFragment;
    }

    @NonNull
    protected ExpertChatChannelsFragment getOperatorsFrament() {
        if (this.mChannelsFragment == null) {
            this.mChannelsFragment = ExpertChatChannelsFragment.getInstance();
        }
        return this.mChannelsFragment;
    }

    @NonNull
    private PrivacyAndTermsFragment getPrivacyFragment() {
        // The privacy text is read from a raw resource only once, on the first request; the terms
        // getter below does the same with its own resource.
        if (this.mPrivacyFragment == null) {
            final String content = AppResources.getRawString(this, R.raw.privacy);
            this.mPrivacyFragment = PrivacyAndTermsFragment.newInstance(content, R.string.menu_button_privacy);
        }
        return this.mPrivacyFragment;
    }

    @NonNull
    protected SettingsFragment getSettingsFragment() {
        if (this.mSettingsFragment == null) {
            this.mSettingsFragment = new SettingsFragment();
        }
        return this.mSettingsFragment;
    }

    @NonNull
    private PrivacyAndTermsFragment getTermsFragment() {
        if (this.mTermsFragment == null) {
            final String content = AppResources.getRawString(this, R.raw.license);
            this.mTermsFragment = PrivacyAndTermsFragment.newInstance(content, R.string.menu_button_terms_and_conditions);
        }
        return this.mTermsFragment;
    }

    /*
    Activity lifecycle.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are passed on to Permissions as well, so requests made through that helper get
        // their answers.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles three kinds of result. The assistance result ends the AV session and pauses the log
     * writer. The file chooser result goes to uploadMessage, unless no callback is pending, in
     * which case the method returns at once. A 1001 result with RESULT_OK reads the edited bitmap
     * and its O2Otype flag from ImageEditorActivity.DataHolder. Every other combination, including
     * the first two kinds, clears that holder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CALL_ACTIVITY) {
            setAVSessionActive(false);
            Logger.logDebug(getLogTag(), "CustomerAssistanceActivity resultCode = " + resultCode);
            LogcatMonitor.getSharedInstance().pauseWriter();
        }
        else if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            uploadMessage = null;
        }
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = (Bitmap) ImageEditorActivity.DataHolder.getData("bitmap", Bitmap.class);
            Boolean o2oMessage = (Boolean) ImageEditorActivity.DataHolder.getData("O2Otype", Boolean.class);
            // The holder is cleared before the null check, so a partial result is never left
            // behind for a later read.
            ImageEditorActivity.DataHolder.clear();
            if (bitmap == null || o2oMessage == null) {
                return;
            }

            // A false flag sends the image to the chat room fragment, created if none is cached. A
            // true flag sends it to the active chat channel fragment.
            if (!o2oMessage) {
                final ExpertChatRoomFragment fragment = this.getChatRoomFragment(null);
                fragment.sendImage(bitmap);
            } else {
                // filterByType yields null unless the active fragment is a chat channel fragment;
                // in that case the picture is dropped.
                final ExpertChatChannelFragment currentFragment = Utilities.filterByType(getActiveFragment(), ExpertChatChannelFragment.class);
                if (currentFragment != null) {
                    currentFragment.sendPicture(bitmap, 0);
                }
            }
        }
        else {
            ImageEditorActivity.DataHolder.clear();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logDebug(getLogTag(), "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        // Only a real orientation change reloads the top fragment; other configuration changes
        // leave it as it is. Starting from 0, the first change to portrait or landscape triggers a
        // reload.
        if (orientation != getLastOrientation()) {
            setLastOrientation(orientation);
            this.fragmentStackController.reloadTopFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering as layout delegate and observer lets the manager reach this activity.
        // removeAllListeners undoes the observer part in onDestroy.
        final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.setLayoutDelegate(this);
        ins.addObserver(this.getOperatorCoreManagerObserver());
        // Seeds the network-issue flag from the manager's current reconnecting state, so the
        // warning is right before any change event arrives.
        setHavingNetworkIssues(ins.isReconnecting());

        this.onCreateInternal();

        mNavigation = (BottomNavigationView) findViewById(R.id.navigation);
        BottomNavigationViewHelper.initializeBadges(mNavigation);

        BottomNavigationViewHelper.disableShiftMode(mNavigation);
        mNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Intent intent = getIntent();
        // When the push extra asks for the users tab, it is both displayed and selected, and
        // AppDelegate.shouldPresentChatOperatorFragmentAsSoonAsPossible is cleared.
        final boolean openOperatorsTab = intent.getBooleanExtra(PUSH_EXTRA_OPERATOR, false);
        if (openOperatorsTab) {
            this.displayView(R.id.users_tab_button);
            mNavigation.setSelectedItemId(R.id.users_tab_button);
            AppDelegate.shouldPresentChatOperatorFragmentAsSoonAsPossible = false;
        }
        else {
            this.displayView(R.id.start_tab_button);
        }

        // First fill of the badges and the queued list. Later updates arrive through the observer.
        fetchChatRoomsStatus();

        updateChatChannels();
        updateQueuedCustomers();
        updateOperatorsTabBadge();

        // Translation languages are fetched only when an operator with a web token is present;
        // otherwise onCreate ends here without logging.
        final Expert operator = ins.getOperator();
        if (operator == null) {
            return;
        }

        final String webToken = operator.webToken;
        if (webToken == null) {
            return;
        }

        final String logTag = getLogTag();
        Logger.logInfo(logTag, "Fetching chat translation languages.");

        ins.getNetworkInterface().fetchChatTranslationLanguages(
                operator.userName,
                webToken,
                new Blocks.Completion<>(
                        languages -> {
                            Logger.logInfo(logTag, "Chat translation languages fetched.");
                            AppDelegate.getSharedInstance().setLanguages(Arrays.asList(languages));
                        },
                        e -> Logger.logError(logTag, "Failed to fetch chat translation languages.", e)
                )
        );


    }

    /**
     * Waits for an install intent on a first launch. The stored continuation runs once, from
     * whichever comes first: readIntent getting an intent whose installIntent extra is true, or
     * the main-handler post after 1000 * 5 = 5000 ms. Both paths take the continuation out under
     * the activity's lock before running it, so the other path finds null. On later launches the
     * continuation runs at once and only acts if the waiting flag is set.
     */
    private void onCreateInternal() {
        BackgroundStateMonitor.getSharedInstance().addObserver(this);

        this.updateNetworkReachabilityWarningVisibility();

        Intent intent = this.getIntent();
        this.readIntent(intent);

        Runnable continuation = () -> {
            if (this.mWaitingForInstallIntent) {
                Logger.logDebug(this, "The install intent has not been received in time.");
                this.mWaitingForInstallIntent = false;
            }
        };

        boolean isFirstInstall = Persistence.isFirstLaunch();
        if (isFirstInstall) {
            Logger.logDebug(this.getLogTag(), "Waiting for the install intent.");

            Persistence.setLastLaunchAppVersion("7.0.9 (397)");

            this.mWaitingForInstallIntent = true;
            synchronized (this) {
                this.mWaitingForInstallIntentCompletion = continuation;
            }
            Runnable postedContinuation = () -> {
                Runnable stored;
                synchronized (this) {
                    stored = this.mWaitingForInstallIntentCompletion;
                    this.mWaitingForInstallIntentCompletion = null;
                }
                if (stored != null) {
                    stored.run();
                }
            };
            Handlers.postOnMainHandler(postedContinuation, 1000 * 5);
        }
        else {
            continuation.run();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeAllListeners();
    }

    /**
     * Removes both observers added during creation. It uses the same lazily created manager
     * observer, so the removal matches the registration.
     */
    protected void removeAllListeners() {
        BackgroundStateMonitor.getSharedInstance().removeObserver(this);
        ExpertCoreManager.getSharedInstance().removeObserver(this.getOperatorCoreManagerObserver());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        Logger.logDebug(this.getLogTag(), "onNewIntent");

        super.onNewIntent(intent);

        // Replacing the stored intent lets onResume's push extraction and handleMessagesWaiting
        // see the new extras.
        setIntent(intent);
        this.readIntent(intent);
    }

    /**
     * Acts only when a title extra is present. The three extras are removed before handling, so a
     * later resume with the same intent does not handle the notification again. The handler is
     * marked as handling a push before AppDelegate gets the title, body and url.
     */
    private void extractPushNotificationFromIntentOnResume(@NonNull Intent intent) {
        String title = intent.getStringExtra("title");
        if (title == null) {
            return;
        }
        String body = intent.getStringExtra("body");
        String url = intent.getStringExtra("url");
        intent.removeExtra("body");
        intent.removeExtra("title");
        intent.removeExtra("url");
        ExpertIncomingChatMessageHandler.getSharedInstance().setHandlingPushNotification(true);
        AppDelegate.getSharedInstance().handlePushNotification(title, body, url);
    }

    /**
     * Always returns true; onResume ignores the result.
     */
    private boolean readIntentOnResume() {
        Intent intent = this.getIntent();
        if (intent != null) {
            this.extractPushNotificationFromIntentOnResume(intent);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.readIntentOnResume();
        // After resuming, makes the session code keyboard view, when the layout has it, refresh
        // its drawable state and lay out again.
        ViewGroup fragment = findViewById(R.id.homeOperatorSessionCodeKeyboard);
        if (fragment != null) {
            fragment.refreshDrawableState();
            fragment.requestLayout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        Logger.logDebug(this.getLogTag(), "onSaveInstanceState");

        super.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.logDebug(this.getLogTag(), "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.logDebug(this.getLogTag(), "onWindowFocusChanged: " + hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Reacts only to the installIntent extra. A null intent, or one without that extra, changes
     * nothing.
     */
    private void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        boolean isInstallIntent = intent.getBooleanExtra("installIntent", false);
        if (isInstallIntent) {
            Logger.logDebug(this.getLogTag(), "Received the install intent.");

            this.mWaitingForInstallIntent = false;
            Runnable stored;
            synchronized (this) {
                stored = this.mWaitingForInstallIntentCompletion;
                this.mWaitingForInstallIntentCompletion = null;
            }
            if (stored != null) {
                stored.run();
            }
        }
    }

    /*
    BaseActivity.
     */

    @Override
    protected boolean isExpertModeActive() {
        return true;
    }

    /*
    User agreement.
     */

    @Override
    public void onAccept(@NonNull AgreementFragment fragment) {
        // Only the assistance company agreement screen is handled here. opt() gives null if that
        // screen was never created, so any other agreement fragment is ignored.
        CompanyAgreementFragment assistanceFragment = getFragments().assistanceCompanyAgreement.opt();
        if (fragment != assistanceFragment) { return; }

        // The agreement must be a CompanyAgreement, because requireNonNull throws if filterByType
        // finds another type. The screen is popped whether or not an accept block was set.
        if (assistanceFragment.acceptBlock != null) {
            CompanyAgreement agreement = Objects.requireNonNull(Utilities.filterByType(
                    assistanceFragment.getAgreement(),
                    CompanyAgreement.class));
            assistanceFragment.acceptBlock.execute(agreement);
        }
        this.fragmentStackController.popFragment();
    }

    @Override
    public void onRefuse(@NonNull AgreementFragment fragment) {
        CompanyAgreementFragment assistanceFragment = this.getFragments().assistanceCompanyAgreement.opt();
        if (fragment != assistanceFragment) { return; }

        if (assistanceFragment.refuseBlock != null) {
            assistanceFragment.refuseBlock.execute();
        }
        this.fragmentStackController.popFragment();
    }

    @Override
    public void onTapOnLink(AgreementFragment fragment, String link) {
        if (!link.contains("://")) {
            link = "http://" + link;
        }

        final WebViewFragment webViewFragment = WebViewFragment.newInstance(link);
        this.fragmentStackController.pushFragment(webViewFragment);
    }

    /*
    Activity actions.
     */

    @Override
    public void sendOperatorStartAssistance(SessionCode sessionCode) {
        // Asks the server to start assistance for this code with a high bandwidth profile. On
        // success, a history record is saved and startAssistance runs on the UI thread. On
        // failure, an error dialog is shown; its message is chosen from the error code, and a null
        // code is passed as the message when the code is unknown. A code of null in the session
        // code stops the call before any request.
        final String code = sessionCode.getCode();
        if (code == null) { return; }

        WeakReference<ExpertActivity> reference = new WeakReference<>(this);
        ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.getNetworkInterface().startAssistance(
                code,
                Bandwidth.newHighBandwidth(),
                new Blocks.Completion<>(
                        configuration -> {
                            // The record is saved before the activity check, so the recent codes
                            // list gets the code even when the screen has been closed.
                            ExpertAssistanceRecord record = new ExpertAssistanceRecord(code, new Date(), sessionCode.getDisplayName());
                            Persistence.addExpertAssistanceRecord(record);

                            ExpertActivity activity = reference.get();
                            if (activity == null) { return; }
                            Runnable runnable = () -> {
                                activity.startAssistance(configuration);
                            };
                            activity.runOnUiThread(runnable);
                        },
                        e -> {
                            ExpertActivity activity = reference.get();
                            if (activity == null) { return; }
                            // The server code sits in the cause of the outer Error. If either
                            // level is not a library Error, the failure is dropped with no dialog.
                            com.jackfelle.jfkit.data.Error error = Utilities.filterByType(
                                    e,
                                    com.jackfelle.jfkit.data.Error.class);
                            if (error == null) { return; }
                            error = Utilities.filterByType(error.getCause(),
                                    com.jackfelle.jfkit.data.Error.class);
                            if (error == null) { return; }
                            com.jackfelle.jfkit.data.Error finalError = error;
                            Runnable runnable = () -> {
                                String reason;
                                final ErrorCode errorCode = ErrorCode.get(finalError.getCode());

                                if (errorCode == null) {
                                    reason = null;
                                }
                                else {
                                    // Five codes map to specific reasons; any other code leaves
                                    // the reason null, and the dialog then shows only its title.
                                    switch (errorCode) {
                                        case ASSISTANCE_DENIED:
                                            reason = activity.getString(R.string.error_acd_start_session_failure_reason_denied);
                                            break;
                                        case CUSTOMER_BANNED:
                                            reason = activity.getString(R.string.error_acd_start_session_failure_reason_user_banned);
                                            break;
                                        case CUSTOMER_BUSY:
                                            reason = activity.getString(R.string.error_acd_start_session_failure_reason_user_busy);
                                            break;
                                        case INVALID_CUSTOMER:
                                            reason = activity.getString(R.string.error_acd_start_session_failure_reason_no_user);
                                            break;
                                        case INVALID_LICENSE:
                                            reason = activity.getString(R.string.error_acd_start_session_failure_reason_nolicense);
                                            break;
                                        default:
                                            reason = null;
                                    }
                                }

                                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.error_acd_start_session_description);
                                builder.setMessage(reason);
                                builder.setPositiveButton(R.string.general_ok, null);
                                final AlertDialog dialog = builder.create();
                                dialog.show();
                            };
                            activity.runOnUiThread(runnable);
                        }
                )
        );
    }

    /**
     * Starts the assistance activity described by the given configuration.
     */
    public void startAssistance(@NonNull AssistanceConfiguration configuration) {
        // Does nothing unless the activity is resumed, so a late success callback cannot launch
        // the call screen while this screen is in the background.
        if (!isActivityResumed()) { return; }

        final Class<?> cls;
        Bandwidth bandwidth = configuration.bandwidth;
        final Intent intent;
        final boolean isCustomerModeEnabled = configuration.isCustomerModeEnabled;
        // Customer mode launches the customer-style assistance activity with a medium bandwidth
        // default. It passes on the back-camera choice, the peer's names, and a company taken from
        // the configuration or, failing that, the persisted default company.
        if (isCustomerModeEnabled) {
            cls = ExpertAsCustomerAssistanceActivity.class;
            intent = new Intent(this, cls);

            if (bandwidth == null) {
                bandwidth = Bandwidth.newMediumBandwidth();
            }

            intent.putExtra("com.dorvano.client.useBackCamera", configuration.shouldStartUsingBackCamera);

            final Peer peer = configuration.peer;
            final String peerUserID = peer != null ? peer.getUserName() : null;
            final String peerFirstName = peer != null ? peer.getFirstName() : null;
            final String peerLastName = peer != null ? peer.getLastName() : null;

            final Company persistedCompany = Persistence.getDefaultCompany();

            final String companyCode;
            final String companyName;
            final AssistanceConfiguration.Company configuredCompany = configuration.company;
            // When the configuration carries a company whose code differs from the persisted
            // default, a new default company is saved with its chat and queue flags. Equal codes
            // leave persistence untouched.
            if (configuredCompany != null) {
                companyCode = configuredCompany.code;
                companyName = configuredCompany.name;

                String currentCompanyCode = persistedCompany == null ? null : persistedCompany.code;
                boolean differentCompanyCode = !Utilities.areObjectsEqual(companyCode, currentCompanyCode);
                if (differentCompanyCode) {
                    Company company = new Company(companyCode);
                    company.isChatAllowed = configuredCompany.isChatAllowed;
                    company.name = companyName;
                    company.isQueueAllowed = configuredCompany.isQueueAllowed;
                    Persistence.setDefaultCompany(company);
                }
            }
            else if (persistedCompany != null) {
                companyCode = persistedCompany.code;
                companyName = persistedCompany.name;
            }
            else {
                companyCode = null;
                companyName = null;
            }

            // Null or empty values are left out of the intent rather than sent as empty extras.
            if (!Strings.isNullOrEmptyString(peerUserID)) {
                intent.putExtra("com.dorvano.client.operator", peerUserID);
            }
            if (!Strings.isNullOrEmptyString(peerFirstName)) {
                intent.putExtra("com.dorvano.client.firstName", peerFirstName);
            }
            if (!Strings.isNullOrEmptyString(peerLastName)) {
                intent.putExtra("com.dorvano.client.lastName", peerLastName);
            }

            if (!Strings.isNullOrEmptyString(companyCode)) {
                intent.putExtra("com.dorvano.client.companyCode", companyCode);
            }
            if (!Strings.isNullOrEmptyString(companyName)) {
                intent.putExtra("com.dorvano.client.companyName", companyName);
            }
        }
        else {
            // Expert mode needs a persisted default expert. Without one, the server-side
            // assistance is stopped with an empty completion and no activity starts.
            Expert operator = Persistence.getDefaultExpert();
            if (operator == null) {
                String logTag = getLogTag();
                Logger.logError(logTag, "Failed to start assistance: missing expert.");

                ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
                Blocks.SimpleCompletion block = new Blocks.SimpleCompletion((succeeded, error) -> {});
                ins.getNetworkInterface().stopAssistance( false, block);
                return;
            }

            cls = ExpertAssistanceActivity.class;
            intent = new Intent(this, cls);

            if (bandwidth == null) {
                bandwidth = Bandwidth.newLowBandwidth();
            }

            // The configuration's company is overwritten with the expert's own company. A null
            // name becomes an empty string here, which the emptiness check below then keeps out of
            // the extras.
            final Company persistedCompany = operator.company;
            String companyCode = persistedCompany.code;
            String companyName = Utilities.replaceIfNull(persistedCompany.name, "");

            AssistanceConfiguration.Company company = new AssistanceConfiguration.Company();
            company.code = companyCode;
            company.isChatAllowed = persistedCompany.isChatAllowed;
            company.isQueueAllowed = persistedCompany.isQueueAllowed;
            company.name = companyName;
            configuration.company = company;

            // Builds the assistance description that is passed to the call screen as JSON text.
            // The meeting flags become the strings true/false and host/lurker.
            Assistance information = new Assistance();
            information.appVersion = configuration.appVersion;
            information.deviceModel = configuration.deviceModel;
            information.drawColor = configuration.drawingColor;

            Peer peer = configuration.peer;
            if (peer != null) {
                information.firstName = peer.getFirstName();
                information.lastName = peer.getLastName();
                information.userID = peer.getUserName();
            }

            information.meeting = configuration.isMeetingActive ? "true" : "false";
            information.meetingRole = configuration.isMeetingHost ? "host" : "lurker";
            information.operatingSystemType = configuration.operatingSystemType;
            information.operatingSystemVersion = configuration.operatingSystemVersion;
            information.uniqueID = configuration.uniqueID;
            String mInfo = null;
            // A JSON failure leaves mInfo null, so that extra is skipped instead of stopping the
            // launch.
            try {
                mInfo = information.getInfo().toString();
            } catch (JSONException ignored) {}
            if (!Strings.isNullOrEmptyString(mInfo)) {
                intent.putExtra("com.dorvano.client.assistanceOperator", mInfo);
                // The same JSON is also stored on this activity's own intent, so it can still be
                // read from here after the launch.
                getIntent().putExtra("com.dorvano.client.assistanceOperator", mInfo);
            }

            if (!Strings.isNullOrEmptyString(companyCode)) {
                intent.putExtra("com.dorvano.client.companyCode", companyCode);
            }
            if (!Strings.isNullOrEmptyString(companyName)) {
                intent.putExtra("com.dorvano.client.companyName", companyName);
            }

            intent.putExtra("com.dorvano.client.operator", operator.uniqueID);

            if (!Strings.isNullOrEmptyString(operator.firstName)) {
                intent.putExtra("com.dorvano.client.firstName", operator.firstName);
            }
            if (!Strings.isNullOrEmptyString(operator.lastName)) {
                intent.putExtra("com.dorvano.client.lastName", operator.lastName);
            }
        }
        // Everything below is common to both modes. Putting the configuration into the intent
        // requires its class to be Parcelable or Serializable.
        intent.putExtra("com.dorvano.client.configuration", configuration);

        String room = "https://webChromeClient.example/";
        intent.setData(Uri.parse(room));

        // Video size and bitrates come from the chosen bandwidth, which is never null here because
        // both branches fill in a default.
        int videoWidth = bandwidth.getWidth();
        intent.putExtra("com.dorvano.client.videoWidth", videoWidth);

        int videoHeight = bandwidth.getHeight();
        intent.putExtra("com.dorvano.client.videoHeight", videoHeight);

        int videoBitRate = bandwidth.getVideoBitRate();
        intent.putExtra("com.dorvano.client.videoBitrate", videoBitRate);

        int audioBitRate = bandwidth.getAudioBitRate();
        intent.putExtra("com.dorvano.client.audioBitrate", audioBitRate);

        boolean useCPUMonitoring = bandwidth.isCPUMonitoringEnabled();
        intent.putExtra("com.dorvano.client.googCPUOveruseDetectionEnabled", useCPUMonitoring);

        boolean loopback = false;
        intent.putExtra("com.dorvano.client.loopback", loopback);

        boolean videoCallEnabled = true;
        intent.putExtra("com.dorvano.client.videoCall", videoCallEnabled);

        // The remaining media options are fixed: 15 fps, VP8 video and OPUS audio with hardware
        // codecs on; loopback, tracing, the HUD and the audio debug options are off, and the run
        // time is 0.
        int videoFps = 15;
        intent.putExtra("com.dorvano.client.videoFPS", videoFps);

        String videoCodec = "VP8";
        intent.putExtra("com.dorvano.client.videoCodec", videoCodec);

        boolean hwCodecEnabled = true;
        intent.putExtra("com.dorvano.client.hwCodecEnabled", hwCodecEnabled);

        boolean captureToTextureEnabled = false;
        intent.putExtra("com.dorvano.client.captureToTextureEnabled", captureToTextureEnabled);

        boolean noAudioProcessing = false;
        intent.putExtra("com.dorvano.client.noAudioProcessingEnabled", noAudioProcessing);

        boolean aecDump = false;
        intent.putExtra("com.dorvano.client.aecDumpEnabled", aecDump);

        boolean useOpenSLES = false;
        intent.putExtra("com.dorvano.client.openSLESEnabled", useOpenSLES);

        String audioCodec = "OPUS";
        intent.putExtra("com.dorvano.client.audioCodec", audioCodec);

        boolean displayHUD = false;
        intent.putExtra("com.dorvano.client.displayHUD", displayHUD);

        boolean tracing = false;
        intent.putExtra("com.dorvano.client.tracing", tracing);

        boolean commandLineRun = false;
        intent.putExtra("com.dorvano.client.cmdLine", commandLineRun);

        int runTimeMs = 0;
        intent.putExtra("com.dorvano.client.runtime", runTimeMs);

        // The launch waits for the assistance permissions. The completion resumes the logcat
        // writer, shows a toast and sets the AV flag so backgrounding no longer signs out. It then
        // starts the activity for result under REQUEST_CODE_CALL_ACTIVITY, which onActivityResult
        // undoes.
        Intent assistanceIntent = intent;
        Blocks.SimpleCompletion block = new Blocks.SimpleCompletion(() -> {
            LogcatMonitor.getSharedInstance().resumeWriter();
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.connection_in_progress, Toast.LENGTH_LONG).show();
            });
            setAVSessionActive(true);
            startActivityForResult(assistanceIntent, REQUEST_CODE_CALL_ACTIVITY);
        });
        requestAssistancePermissions(block);
    }

    @Override
    public void onBackPressed() {
        // With fewer than two fragments in the stack, back leaves the activity with RESULT_OK.
        // While connecting or reconnecting, back only pops. A company agreement on top counts as a
        // refusal, which runs its refuse block and pops it.
        FragmentStackController controller = this.fragmentStackController;
        if (controller.getFragmentStack().length < 2) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        if (AppGlobals.isOperatorReconnecting() || AppGlobals.isOperatorConnecting()) {
            controller.popFragment();
            return;
        }

        CompanyAgreementFragment assistanceFragment = getFragments().assistanceCompanyAgreement.opt();
        if (assistanceFragment != null && controller.getTopFragment() == assistanceFragment) {
            this.onRefuse(assistanceFragment);
        }
        else {
            controller.popFragment();
        }
    }

    private void sendDisconnect() {
        // Both overloads end in signOut; the form without arguments asks for reconnection.
        this.sendDisconnect(true);
    }
    private void sendDisconnect(boolean shouldReconnect) {
        this.signOut(shouldReconnect);
    }

    @Override
    public void onSettingsSave(String serverHost, boolean isMediaPrivacyAllowed, boolean isARCoreEnabled) {
        SettingsFragment fragment = this.getSettingsFragment();
        Persistence.setSettingsARCoreEnabled(isARCoreEnabled);
        Persistence.setSettingsMediaPrivacyAllowed(isMediaPrivacyAllowed);

        String serverHostToCompare = Persistence.getSettingsServerHost();
        if (serverHostToCompare == null) {
            serverHostToCompare = "";
        }
        else {
            int index = serverHostToCompare.indexOf("://");
            if (index > -1) { serverHostToCompare = serverHostToCompare.substring(index + 3); }
        }
        if (serverHost.equals(serverHostToCompare)) {
            this.fragmentStackController.popFragment();
            return;
        }

        fragment.setActivityIndicatorViewHidden(false);
        // The operator is captured before the switch, so the success path can sign in again with
        // the same account.
        Expert toBePersistedDefaultOperator = ExpertCoreManager.getSharedInstance().getOperator();

        // After a successful switch, the default company and skin are dropped, the start tab is
        // shown and selected, and sign-in runs again with the captured operator. A null operator
        // makes signIn finish the activity.
        Blocks.Block successContinuation = () -> {
            this.runOnUiThread(() -> {
                Persistence.setDefaultCompany(null);
                AppSkin.removeSkin(null);

                this.displayView(R.id.start_tab_button);
                this.mNavigation.setSelectedItemId(R.id.start_tab_button);

                this.signIn(toBePersistedDefaultOperator);
            });
        };

        Blocks.ErrorBlock errorContinuation = (error) -> {
            this.runOnUiThread(() -> {
                String message = this.getString(R.string.error_network_server_host_failure_reason_not_validated);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.general_error);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.general_ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            });
        };

        // The third block hides the spinner again on the UI thread.
        Blocks.Block completionContinuation = () -> {
            Runnable runnable = () -> {
                fragment.setActivityIndicatorViewHidden(true);
            };
            this.runOnUiThread(runnable);
        };

        Blocks.SimpleCompletion completion = new Blocks.SimpleCompletion(
                successContinuation,
                errorContinuation,
                completionContinuation
        );
        ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.changeServerHost(serverHost, completion);
    }

    @Override
    public void onSettingsSave() {
        // Reads the values back from the settings fragment and hands them to the full form above.
        final SettingsFragment fragment = this.getSettingsFragment();
        this.onSettingsSave(fragment.getServerHost(), fragment.isPrivacyAllowed(), fragment.isARCoreEnabled());
    }

    @Override
    public void onChatSendMessage(OldChatMessage message) {
        // Sending a message turns writing notifications back on at once, so the next typing start
        // is announced without waiting for the timer.
        this.runOnUiThread(() -> {
            this.chatUserWritingNotificationEnabled = true;
        });
    }

    @Override
    public void onChatWritingChanged(CustomerChatRoomFragment sender, boolean writing) {
        // Typing changes without a recipient are ignored, since a writing notice needs a customer
        // code.
        final String recipient = sender.getReceiver();
        if (Strings.isNullOrEmptyString(recipient)) {
            return;
        }

        this.runOnUiThread(() -> {
            this.setChatUserWriting(writing, recipient);
        });
    }

    /*
    Options, settings, menu.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the item first. Otherwise the home button acts as back and
        // hides the keyboard.
        if (this.notifyDrawerToggleOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home){
            onBackPressed();
            AppDelegate.hideKeyboard(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onActionSettings() {
        // Loads the current persisted privacy and server host values into the settings screen
        // before pushing it.
        SettingsFragment fragment = this.getSettingsFragment();

        final boolean isMediaPrivacyAllowed = Persistence.isSettingsMediaPrivacyAllowed();
        fragment.setPrivacyAllowed(isMediaPrivacyAllowed);

        final String serverHost = Persistence.getSettingsServerHost();
        fragment.setServerHost(serverHost);

        FragmentStackController controller = this.fragmentStackController;
        controller.pushFragment(fragment);
        controller.reloadTopFragment();
    }

    private void onActionAbout() {
        final AboutFragment fragment = this.getFragments().about.get();
        FragmentStackController controller = this.fragmentStackController;
        // About and Help are pushed only if they are not already in the stack. Settings, terms and
        // privacy are pushed every time they are chosen.
        final boolean isInStack = controller.isFragmentInStack(fragment);
        if (!isInStack) { controller.pushFragment(fragment); }
        controller.reloadTopFragment();
    }

    private void onActionTerms() {
        final Fragment fragment = this.getTermsFragment();
        FragmentStackController controller = this.fragmentStackController;
        controller.pushFragment(fragment);
        controller.reloadTopFragment();
    }

    private void onActionHelp() {
        final HelpFragment fragment = this.getFragments().help.get();
        FragmentStackController controller = this.fragmentStackController;
        final boolean isInStack = controller.isFragmentInStack(fragment);
        if (!isInStack) { controller.pushFragment(fragment); }
        controller.reloadTopFragment();
    }

    private void onActionPrivacy() {
        final Fragment fragment = this.getPrivacyFragment();
        FragmentStackController controller = this.fragmentStackController;
        controller.pushFragment(fragment);
        controller.reloadTopFragment();
    }

    /*
    Network.
     */

    private void updateNetworkReachabilityWarningVisibility() {
        boolean hidden = !this.isHavingNetworkIssues();
        this.setActionBarAlertHidden(hidden);
    }

    /*
    App lifecycle.
     */

    @Override
    public void onApplicationDidEnterBackground(@NonNull BackgroundStateMonitor monitor) {
        // Backgrounding signs out, with reconnection requested, unless a call or a chat image
        // fetch is in progress. It also records that a foreground sign-in is owed.
        if (!this.isAVSessionActive() &&
                !this.isFetchingChatImage()) {
            this.mShouldReconnectOnApplicationWillEnterForeground = true;
            this.sendDisconnect();
        }
    }

    @Override
    public void onApplicationDidEnterForeground(@NonNull BackgroundStateMonitor monitor) {
        // Signs in again only if the background handler signed out, no call is active and no
        // connection attempt is already running. Reconnecting is flagged first, so back presses
        // meanwhile only pop. A missing persisted expert makes signIn clear that flag and finish.
        if (!this.isAVSessionActive() &&
                this.mShouldReconnectOnApplicationWillEnterForeground &&
                !AppGlobals.isOperatorConnecting()) {
            this.mShouldReconnectOnApplicationWillEnterForeground = false;

            AppGlobals.setOperatorReconnecting(true);
            this.signIn(Persistence.getDefaultExpert());
        }
    }

    /**
     * Turns a send response into the server-side message. It returns null when the send failed,
     * the response is null or of an unknown type, the JSON lacks chatmsgid, or an image reply has
     * no thumbnail. A JSON reply builds a new message with the server id, the original type,
     * parties, date and codes, state SERVER and any translation. An OldChatMessage reply is used
     * as it is. Outside expert mode, the local message is then swapped for the new one in the chat
     * rooms store.
     */
    private static OldChatMessage responseChatMessage(final OldChatMessage chatMessage,
                                                final boolean result,
                                                final Object response,
                                                final Throwable error) {
        OldChatMessage sentMessage;
        if (!result) {
            Logger.logError(AppRoot.getSharedContext(), "Failed to send chat message.", error);

            sentMessage = null;
        }
        else if (response == null) {
            sentMessage = null;
        }
        else if (response instanceof JSONObject) {
            final JSONObject json = (JSONObject)response;

            String UID = JSON.optString(json, "chatmsgid");
            if (Strings.isNullOrEmptyString(UID)) {
                sentMessage = null;
            }
            else {
                final byte[] data;
                if (chatMessage.getDataType() == OldChatMessage.Type.IMAGE) {
                    final String encodedImage = JSON.optString(json, "thumbnail");
                    if (Strings.isNullOrEmptyString(encodedImage)) {
                        data = null;
                    }
                    else {
                        // The Base64 thumbnail becomes the message data. The full image stored
                        // under the local id is renamed to the server id within the chat location.
                        data = Base64.decode(encodedImage, Base64.DEFAULT);

                        final String location = "chat";
                        final String fromUID = chatMessage.getUniqueID();
                        // Retry trace: remainingAttempts goes 5, 4, 3, 2, 1, 0, so up to six moves
                        // are tried. A 1000 ms sleep follows each of the first five failures, and
                        // the sixth failure breaks out. The sleeps block the calling thread for up
                        // to five seconds in all, and the thumbnail is kept even if every move
                        // fails.
                        final int retryCount = 5;
                        int remainingAttempts = retryCount;
                        while (true) {
                            try {
                                ImagesStore.moveImage(AppRoot.getSharedContext(), fromUID, location, UID, location);

                                break;
                            }
                            catch (com.jackfelle.jfkit.data.Error e) {
                                String message = String.format(Locale.US,"Failed to rename chat message stored image due to error '%s'.", e);
                                Logger.logError(AppRoot.getSharedContext(), message);
                                if (remainingAttempts > 0) {
                                    try {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException retryError) {
                                        message = String.format(Locale.US,"Interrupted thread while waiting before attempting to move chat message image again due to error '%s'.", retryError);
                                        Logger.logWarning(AppRoot.getSharedContext(), message);
                                    }
                                }
                                else {
                                    break;
                                }
                            }

                            --remainingAttempts;
                        }
                    }
                }
                else {
                    data = chatMessage.getData();
                }
                // Only an image message without a thumbnail is discarded.
                if (data == null && chatMessage.getDataType() == OldChatMessage.Type.IMAGE) {
                    sentMessage = null;
                }
                else {
                    OldChatMessageTranslation messageTranslation;
                    try {
                        // A missing translation leaves it null. A malformed one is logged and the
                        // message is kept without a translation.
                        if (json.has("translation")) {
                            messageTranslation = OldChatMessageTranslation.fromJson(JSON.getJSONObject(json, "translation"));
                        } else {
                            messageTranslation = null;
                        }
                    } catch (JSONException e) {
                        messageTranslation = null;
                        Logger.logError(ExpertActivity.class, "onAck Failed to parse chat translation JSON.", e);
                    }

                    sentMessage = new OldChatMessage(
                            UID,
                            chatMessage.getDataType(),
                            data,
                            chatMessage.getRecipient(),
                            chatMessage.getSender(),
                            chatMessage.getDate(),
                            chatMessage.getCompanyCode(),
                            chatMessage.getUserCode(),
                            OldChatMessage.State.SERVER);
                    sentMessage.setTranslation(messageTranslation);
                }
            }
        }
        else if (response instanceof OldChatMessage) {
            sentMessage = (OldChatMessage)response;
        }
        else {
            sentMessage = null;
        }

        if (sentMessage == null) { return null; }

        if (!Persistence.isExpertModeActive()) {
            ChatRoomsStore.removeMessage(chatMessage);
            ChatRoomsStore.insertMessage(sentMessage);
        }
        return sentMessage;
    }

    @Override
    public OldChatMessage responseSendChatMessage(final OldChatMessage chatMessage,
                                               final boolean result,
                                               final Object response,
                                               final Throwable error) {
        return responseChatMessage(chatMessage, result, response, error);
    }

    /**
     * Uses the text as both the clip label and the content. If the clipboard service is
     * unavailable, nothing is copied and no toast appears.
     */
    public void copyTextToClipboard(String myText) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(myText, myText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Copied to the clipboard.",Toast.LENGTH_SHORT).show();
        }
    }

    private void updateChatChannels() {
        final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        // On success the operators badge is recomputed from the manager's current channels; a
        // failure is only logged.
        ins.updateChatChannels(
                new Blocks.SimpleCompletion(
                this::updateOperatorsTabBadge,
                e -> Logger.logError(getLogTag(), "Failed to update chat channels.", e)
        ));
    }

    public void updateOperatorsTabBadge() {
        ExpertCoreManager operatorCoreManager = ExpertCoreManager.getSharedInstance();
        List<ChatChannel> chatChannels = operatorCoreManager.getChatChannels();

        int counter = this.getCountUnreadedMessages(chatChannels);
        updateOperatorsTabBadge(counter);
    }

    /**
     * Rebuilds the badge on the operators tab. Existing BadgeView children are removed, and a new
     * one is added only for a positive count, so 5 shows 5 and 0 leaves no badge. Does nothing
     * until mNavigation is set in onCreate.
     */
    public void updateOperatorsTabBadge(int counter) {
        if (mNavigation != null){
            ExpertActivity.this.runOnUiThread(() -> {
                BottomNavigationItemView itemView = (BottomNavigationItemView) mNavigation.findViewById(R.id.operators_tab_button);

                for (int i = 0; i < itemView.getChildCount(); ++i) {
                    View v = itemView.getChildAt(i);

                    if (v instanceof BadgeView) {
                        itemView.removeView(v);
                    }
                }

                if (counter > 0) {
                    BadgeView mBage = new BadgeView(ExpertActivity.this);
                    mBage.setText(String.valueOf(counter));
                    mBage.refreshDrawableState();
                    mBage.setBadgePosition(2);
                    mBage.setBadgeMargin(105, 15);
                    mBage.show();
                    itemView.addView(mBage);
                }
            });
        }

    }

    /*
    BottomNavigationView.
     */

    private ExpertHomeKeyboardFragment getHomeOperatorSessionCodeFragment() {
        if (this.mHomeOperatorSessionCodeFragment == null) {
            this.mHomeOperatorSessionCodeFragment = ExpertHomeKeyboardFragment.newInstance();
        }
        return this.mHomeOperatorSessionCodeFragment;
    }

    private ExpertHomeHistoryFragment getHomeOperatorRecentSessionCodesFragment() {
        if (this.mHomeOperatorRecentSessionCodesFragment == null) {
            this.mHomeOperatorRecentSessionCodesFragment = ExpertHomeHistoryFragment.newInstance();
        }
        return this.mHomeOperatorRecentSessionCodesFragment;
    }

    /**
     * A null argument returns the cached chat room fragment when there is one. A non-null item, or
     * null with nothing cached, creates a new fragment, replaces the cache and wires its delegates
     * through onPrepareFragment. Callers in this class pass null to reach the current chat.
     */
    public ExpertChatRoomFragment getChatRoomFragment(ExpertClientsItem chatWeb) {
        if (chatWeb == null && this.mUserChatFragment != null) {
            return this.mUserChatFragment;
        }

        this.mUserChatFragment = ExpertChatRoomFragment.newInstance(chatWeb);
        this.onPrepareFragment(this.getFragments(), this.mUserChatFragment);
        return this.mUserChatFragment;
    }

    /**
     * Replaces the whole stack with the tab's root fragment. The start and operators tabs also ask
     * for the white screen to be hidden. An unknown id changes nothing but still returns true.
     */
    private boolean displayView(int viewId) {
        FragmentStackController controller = this.fragmentStackController;
        if (viewId == R.id.start_tab_button) {
            hideWhiteScreen();
            controller.replaceFragments(getHomeOperatorFragment());
        }
        else if (viewId == R.id.users_tab_button) {
            controller.replaceFragments(getUserFragment());
        }
        else if (viewId == R.id.operators_tab_button) {
            hideWhiteScreen();
            controller.replaceFragments(getOperatorsFrament());
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        mOptionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /*
    HomeOperatorFragment.
     */

    public void presentCustomerInvitationScreen() {
        Fragment fragment = this.getCustomerInvitationFragment().get();
        this.fragmentStackController.pushFragment(fragment);
    }

    public void presentHomeOperatorSessionCodeFragment() {
        final ExpertHomeKeyboardFragment fragment = this.getHomeOperatorSessionCodeFragment();
        this.fragmentStackController.pushFragment(fragment);
    }

    public void presentHomeOperatorRecentSessionCodesFragment() {
        final ExpertHomeHistoryFragment fragment = this.getHomeOperatorRecentSessionCodesFragment();
        this.fragmentStackController.pushFragment(fragment);
    }

    /*
    Chat rooms.
     */

    public void presentUserChatFragment(final ExpertClientsItem chatWeb) {
        // The chat screen is pushed once the permission request answers, whether or not permission
        // was granted.
        String manifestPermission = "android.permission.READ_EXTERNAL_STORAGE";
        Permissions.requestPermissionIfNotGrantedYet(this, null, manifestPermission, (granted) -> {
            this.runOnUiThread(() -> {
                ExpertChatRoomFragment fragment = this.getChatRoomFragment(chatWeb);
                this.fragmentStackController.pushFragment(fragment);
            });
        });
    }

    /*
    Users.
     */

    @Override
    public void onListFragmentInteraction(ExpertClientsItem item) {
        // Browsing is refused when the item's numeric client id equals the expert's own customer
        // code. Without a persisted expert or customer code, every item opens.
        boolean canBrowseChat = true;
        final Expert operator = Persistence.getDefaultExpert();
        final String operatorCustomerCode = operator != null ? operator.customerCode : null;
        if (operatorCustomerCode != null) {
            boolean internallyDisabled = operatorCustomerCode.equals(item.getClientNumericID());
            if (internallyDisabled) {
                canBrowseChat = false;
            }
        }

        if (canBrowseChat) {
            this.presentUserChatFragment(item);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.cannot_browse_chat_alert_title);
            builder.setMessage(R.string.cannot_browse_chat_alert_message);
            builder.setPositiveButton(R.string.general_ok, (dialog, which) -> {
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    public void setRecentSessionButtonHidden(final boolean hidden) {
        // Toggles the other_actions menu item. Nothing happens before the menu exists or when the
        // item is absent.
        if (mOptionsMenu == null) return;
        MenuItem item = mOptionsMenu.findItem(R.id.other_actions);
        if (item != null) {
            item.setVisible(!hidden);
        }
    }

    /**
     * Clears the show flag at once. The block passed to runOnUiThread checks both flags again when
     * it runs, and restores the navigation, the menu item and the hidden overlay only if no later
     * showWhiteScreen set the flag and no install intent is awaited.
     */
    public void hideWhiteScreen() {
        this.mShouldShowWhiteScreen = false;
        this.runOnUiThread(() -> {
            if (!mShouldShowWhiteScreen && !mWaitingForInstallIntent) {
                mNavigation.setVisibility(View.VISIBLE);
                setRecentSessionButtonHidden(false);
                View bgview = this.findViewById(R.id.white_screen_operator);
                if (bgview != null) {
                    bgview.setVisibility(View.GONE);
                }
            }

        }, 1000);
    }

    /**
     * Light mode uses a translucent white overlay with dark text and the plain wait message;
     * otherwise the colors are swapped and the server wait message is shown. The overlay's first
     * child must be a group whose second child is the TextView.
     */
    public void showWhiteScreen(boolean light) {
        final ViewGroup bgview = findViewById(R.id.white_screen_operator);
        final ViewGroup subview = (ViewGroup) bgview.getChildAt(0);
        final TextView v = (TextView) subview.getChildAt(1);

        if (light) {
            bgview.setBackgroundColor(this.getResources().getColor(R.color.ActyWhiteAlfa40));
            subview.setBackgroundColor(this.getResources().getColor(R.color.ActyWhiteAlfa40));
            v.setTextColor(this.getResources().getColor(R.color.ActyBlackOperator));
            v.setText(R.string.general_please_wait);
        } else {
            bgview.setBackgroundColor(this.getResources().getColor(R.color.ActyBlackOperator));
            subview.setBackgroundColor(this.getResources().getColor(R.color.ActyBlackOperator));
            v.setTextColor(this.getResources().getColor(R.color.ActyWhiteAlfa40));
            v.setText(R.string.general_please_wait_server);
        }

        this.mShouldShowWhiteScreen = true;

        mNavigation.setVisibility(View.GONE);
        this.setRecentSessionButtonHidden(true);
        bgview.setVisibility(View.VISIBLE);
    }

    /*
    Chat.
     */

    protected void fetchChatRoomsStatus() {
        // Needs a signed-in operator with a non-empty web token; otherwise it logs and returns.
        // The result's message count is stored and shown as the users tab badge on the UI thread.
        final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();

        Expert operator = ins.getOperator();
        if (operator == null) {
            Logger.logError(this.getLogTag(), "Failed to fetch chat rooms status: missing operator.");
            return;
        }

        String webToken = operator.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(this.getLogTag(), "Failed to fetch chat rooms status: missing webToken.");
            return;
        }

        ins.getNetworkInterface().fetchChatRoomsStatus(
                operator.userName,
                webToken,
                new Blocks.Completion<>(
                    info -> {
                        this.runOnUiThread (() -> {
                            this.setNumMsgs(info.getNumMsgs());
                            BottomNavigationItemView itemView = (BottomNavigationItemView) mNavigation.findViewById(R.id.users_tab_button);
                            Utils.setBadgeCount(AppRoot.getSharedContext(), itemView, this.getNumMsgs());
                        });
                    },
                    e -> Logger.logError(this.getLogTag(), "Failed to fetch chat rooms status.", e)
                )
        );
    }

    /**
     * Sums unread counts over all channels; null gives 0. For example, channels with 2, 0 and 3
     * unread give 5.
     */
    private int getCountUnreadedMessages(List<ChatChannel> chatChannels) {
        int counter = 0;
        if (chatChannels != null) {
            for(ChatChannel item: chatChannels){
                counter += item.getUnreadMessagesCount();
            }

        }
        return counter;
    }

    private void updateQueuedCustomers() {
        final ExpertCoreManager insance = ExpertCoreManager.getSharedInstance();
        List<QueuedCustomer> queuedCustomers = insance.getQueuedCustomers();
        this.updateQueuedCustomers(queuedCustomers);
    }

    /**
     * Gives the list to the home fragment, then badges the start tab with its size, so 3 queued
     * customers show 3. Before mNavigation exists, only the fragment is updated.
     */
    private void updateQueuedCustomers(List<QueuedCustomer> queuedCustomers) {
        final ExpertHomeFragment fragment = this.getHomeOperatorFragment();
        fragment.setQueuedCustomers(queuedCustomers);

        final BottomNavigationView navigation = this.mNavigation;
        if (navigation == null) { return; }
        final BottomNavigationItemView itemView = (BottomNavigationItemView)navigation.findViewById(R.id.start_tab_button);
        if (itemView != null) {
            Utils.setBadgeCount(this, itemView, queuedCustomers.size());
        }
    }

    /**
     * A null expert ends the session: reconnecting is cleared and the activity finishes with
     * RESULT_OK. Otherwise the connecting flag stays raised until onSignedIn or onFailedToSignIn
     * clears it.
     */
    private void signIn(final Expert expert) {
        if (expert == null) {
            AppGlobals.setOperatorReconnecting(false);
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        AppGlobals.setOperatorConnecting(true);

        final ExpertCoreManager operatorCoreManager = ExpertCoreManager.getSharedInstance();
        operatorCoreManager.signIn(expert,
            new Blocks.Completion<>(
                    this::onSignedIn,
                    (error) -> this.onFailedToSignIn(error, expert)
            )
        );
    }

    /**
     * Saves the expert that signed in, moves the global flags to connected, then sets up push
     * notifications with this activity.
     */
    private void onSignedIn(final Expert expert) {
        Persistence.setDefaultExpert(expert);

        AppGlobals.setOperatorConnected(true);
        AppGlobals.setOperatorConnecting(false);
        AppGlobals.setOperatorReconnecting(false);

        ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.setUpPushNotifications(this);
    }

    private synchronized boolean isWaitingToRetrySignInAfterNetworkIssuesAreSolved() {
        return this._waitingToRetrySignInAfterNetworkIssuesAreSolved;
    }
    private synchronized void setWaitingToRetrySignInAfterNetworkIssuesAreSolved(boolean waiting) {
        this._waitingToRetrySignInAfterNetworkIssuesAreSolved = waiting;
    }
    /**
     * Checks once per second on the main handler until network issues clear, then drops the wait
     * flag and signs in. The activity is held weakly, so the loop stops once the activity is gone.
     */
    private void signInAfterNetworkIssuesAreSolved(final Expert expert) {
        if (!this.isHavingNetworkIssues()) {
            this.setWaitingToRetrySignInAfterNetworkIssuesAreSolved(false);
            this.signIn(expert);
            return;
        }

        WeakReference<ExpertActivity> reference = new WeakReference<>(this);
        Runnable runnable = () -> {
            ExpertActivity activity = reference.get();
            if (activity != null) {
                activity.signInAfterNetworkIssuesAreSolved(expert);
            }
        };
        Handlers.runOnMainHandler(runnable, 1000);
    }

    /**
     * Tears down push and clears all connection flags, then walks the error chain. If the
     * second-level cause has SOCKET_OPEN_FAILED, one network-wait retry loop starts after 1000 ms,
     * and the wait flag blocks a second loop. Otherwise the reason comes from the fourth-level
     * cause: six codes map to messages, and any other code gives none. A chain that ends before a
     * needed level stops here with no dialog.
     */
    private void onFailedToSignIn(Throwable error, final Expert expert) {
        ExpertCoreManager operatorCoreManager = ExpertCoreManager.getSharedInstance();
        operatorCoreManager.tearDownPushNotifications();

        AppGlobals.setOperatorConnected(false);
        AppGlobals.setOperatorConnecting(false);
        AppGlobals.setOperatorReconnecting(false);

        com.jackfelle.jfkit.data.Error innerError = Utilities.filterByType(error, com.jackfelle.jfkit.data.Error.class);
        if (innerError == null) { return; }
        innerError = Utilities.filterByType(innerError.getCause(), com.jackfelle.jfkit.data.Error.class);
        if (innerError == null) { return; }
        if (innerError.getCode() == ErrorCode.SOCKET_OPEN_FAILED.getValue()) {
            Handlers.runOnMainHandler(() -> {
                if (!this.isWaitingToRetrySignInAfterNetworkIssuesAreSolved()) {
                    this.setWaitingToRetrySignInAfterNetworkIssuesAreSolved(true);
                    this.signInAfterNetworkIssuesAreSolved(expert);
                }
            }, 1000);
            return;
        }

        innerError = Utilities.filterByType(innerError.getCause(), com.jackfelle.jfkit.data.Error.class);
        if (innerError == null) { return; }
        innerError = Utilities.filterByType(innerError.getCause(), com.jackfelle.jfkit.data.Error.class);
        if (innerError == null) { return; }

        com.jackfelle.jfkit.data.Error finalInnerError = innerError;
        Throwable finalError = error;
        this.runOnUiThread(() -> {
            String reason;
            if (finalError instanceof com.jackfelle.jfkit.data.Error) {
                final ErrorCode errorCode = ErrorCode.get(finalInnerError.getCode());
                if (errorCode == null) {
                    reason = null;
                }
                else {
                    switch (errorCode) {
                        case WRONG_DEVICE_LICENSE:
                            reason = this.getString(R.string.error_login_operator_failure_reason_wrong_pc_license);
                            break;
                        case WRONG_PASSWORD:
                            reason = this.getString(R.string.error_login_operator_failure_reason_wrong_password);
                            break;
                        case LICENSE_EXPIRED:
                            reason = this.getString(R.string.error_login_operator_failure_reason_license_expired);
                            break;
                        case ALREADY_SIGNED_IN:
                            reason = this.getString(R.string.error_login_operator_failure_reason_already_logged);
                            break;
                        case INVALID_LICENSE:
                            reason = this.getString(R.string.error_login_operator_failure_reason_no_license);
                            break;
                        case WAITING_VALIDATION:
                            reason = this.getString(R.string.error_login_operator_failure_reason_waiting_validation);
                            break;
                        default:
                            reason = null;
                    }
                }
            }
            else {
                reason = null;
            }

            // Dismissing the login error always finishes the activity with RESULT_OK.
            final Dialogs.Button defaultButton = new Dialogs.Button(this.getString(R.string.general_ok), () -> {
                setResult(Activity.RESULT_OK);
                finish();
            });
            DialogManager.presentAlert(this.getString(R.string.error_login_operator_description), reason, null, defaultButton, null, 0, DialogManager.DEFAULT_ERROR_PRIORITY);
        });
    }

    /**
     * A WRITING message only sets the peer and turns the indicator on. Other messages are
     * converted, and one that cannot be converted is dropped. The indicator is then switched off,
     * which also clears chatPeer. The message goes to the shared handler with a company built from
     * the room's code and the given name, and is appended to the chat fragment, which is created
     * if none is cached.
     */
    private void handleChatRoomMessageReceived(@NonNull ChatRoomMessage chatRoomMessage, @NonNull String companyName, boolean filteredWeb) {
        if (chatRoomMessage.getType() == ChatRoomMessage.Type.WRITING) {
            this.setChatPeer(chatRoomMessage.getSender());
            this.setChatPeerWriting(true);
            return;
        }

        OldChatMessage chatMessage = OldChatMessage.newOldChatMessageFromChatRoomMessage(chatRoomMessage, false);
        if (chatMessage == null) {
            return;
        }

        this.setChatPeerWriting(false);

        final Company company = new Company(chatRoomMessage.getRoomID().companyCode);
        company.name = companyName;
        final ExpertIncomingChatMessageHandler chatMessageHandler = ExpertIncomingChatMessageHandler.getSharedInstance();
        chatMessageHandler.handleIncomingChatMessage(chatMessage, true, company);

        final ExpertChatRoomFragment fragment = this.getChatRoomFragment(null);
        if (fragment != null) {
            fragment.addMessage(chatMessage);
        }
    }

    /**
     * Appends the updated chat id, when it is non-empty, to the updatedChats list kept on this
     * activity's intent, so ids pile up across events. The users tab badge is then set to the
     * event's message count, and the users list is told which chat changed.
     */
    private void handleMessagesWaiting(WaitingMessage waitingMessage) {
        this.waitingMessage = waitingMessage;
        ArrayList<String> updatedChats = this.getIntent().getStringArrayListExtra("updatedChats");
        if (updatedChats == null)
            updatedChats = new ArrayList<>();

        if (this.waitingMessage != null && this.waitingMessage.getUpdatedChat() != null && !TextUtils.isEmpty(this.waitingMessage.getUpdatedChat().getId())) {
            updatedChats.add(this.waitingMessage.getUpdatedChat().getId());
            this.getIntent().removeExtra("updatedChats");
            this.getIntent().putStringArrayListExtra("updatedChats", updatedChats);
        }

        WaitingMessage.UpdatedChat updatedChat = waitingMessage.getUpdatedChat();
        BottomNavigationItemView itemView = (BottomNavigationItemView) mNavigation.findViewById(R.id.users_tab_button);
        Utils.setBadgeCount(AppRoot.getSharedContext(), itemView, this.waitingMessage.getNumMsgs());
        if (updatedChat != null && this.getUserFragment() != null) {
            this.getUserFragment().refreshListViewAfterWaitingMessage(updatedChat);
        }
    }

    /*
    CoreManager.LayoutDelegate.
     */

    @Override
    public void onCheckAssistancePermissions(ExpertCoreManager manager, Blocks.SimpleCompletion completion) {
        this.requestAssistancePermissions(completion);
    }

    @Override
    public void onPresentAssistanceScreen(ExpertCoreManager manager, AssistanceConfiguration configuration) {
        // Presentation requests from the manager are moved onto the UI thread before they touch
        // fragments or start activities.
        this.runOnUiThread(() -> {
            this.startAssistance(configuration);
        });
    }

    @Override
    public void onPresentCompanyAgreementScreen(ExpertCoreManager manager, CompanyAgreement agreement, Blocks.SuccessBlock<CompanyAgreement> acceptBlock, Blocks.Block refuseBlock) {
        this.runOnUiThread(() -> {
            this.presentCompanyAgreementFragment(agreement, acceptBlock, refuseBlock);
        });
    }

    @Override
    public void onPresentWelcomeScreen(ExpertCoreManager manager) {
        // The manager's welcome request is handled by finishing with RESULT_OK.
        this.runOnUiThread(() -> {
            this.setResult(Activity.RESULT_OK);
            this.finish();
        });
    }

    /**
     * Reuses the single agreement fragment, resetting its buttons, title, blocks and agreement
     * each time. It is pushed if absent, or the stack is popped back to it if it is buried. If it
     * is already on top, only its data changes.
     */
    public void presentCompanyAgreementFragment(
            @NonNull CompanyAgreement agreement,
            Blocks.SuccessBlock<CompanyAgreement> acceptBlock,
            Blocks.Block refuseBlock) {
        final CompanyAgreementFragment fragment = this.getFragments().assistanceCompanyAgreement.get();
        fragment.setAcceptButtonTitle(R.string.general_continue);
        fragment.setRefuseButtonTitle(R.string.general_cancel);
        String title = this.getString(R.string.privacy_title);
        fragment.setTitle(title);
        fragment.acceptBlock = acceptBlock;
        fragment.refuseBlock = refuseBlock;
        fragment.resetData(agreement);

        FragmentStackController controller = this.fragmentStackController;
        final boolean isInStack = controller.isFragmentInStack(fragment);
        if (!isInStack) {
            controller.pushFragment(fragment);
        }
        else if (controller.getTopFragment() != fragment) {
            controller.popUpToFragment(fragment);
        }
    }

    /*
    onPrepareFragment.
     */

    @Override
    public void onPrepareFragment(ActivityFragments ignored, com.dorvano.client.layout.fragments.Fragment fragment) {
        // Only agreement fragments and expert chat room fragments are wired here, and every chat
        // room fragment gets the same shared delegate object.
        if (fragment instanceof AgreementFragment) {
            AgreementFragment cast = (AgreementFragment) fragment;
            cast.setDelegate(this);
        }
        else if (fragment instanceof ExpertChatRoomFragment) {
            ExpertChatRoomFragment cast = (ExpertChatRoomFragment) fragment;
            ParameterizedLazy<ChatRoomFragmentDelegate, ExpertActivity> lazy = this.chatRoomFragmentDelegate;
            ChatRoomFragmentDelegate delegate = lazy.get(this);
            cast.setChatRoomsDelegate(delegate);
            cast.setImageDelegate(delegate);
        }
    }

    /*
    Signing out.
     */

    private void signOut(boolean shouldReconnect) {
        // Push is torn down and the connected flag cleared before the request, which receives
        // shouldReconnect unchanged. A failure is only logged.
        final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.tearDownPushNotifications();

        AppGlobals.setOperatorConnected(false);

        ins.signOut(shouldReconnect, new Blocks.SimpleCompletion(
                (error) -> Logger.logWarning(this.getLogTag(), "Failed to sign out properly.", error)
        ));
    }

    /*
    Images.
     */

    private void presentImageEditor(Bitmap image) {
        ExpertActivity context = this;
        ImageEditorActivity.startActivityForResult(context, image, false);
    }

    private void presentImageEditor(final ChatRoomMessage message) {
        Activity context = this;
        // requireNonNull throws if the conversion gives null, unlike the viewer path below, which
        // skips a null result.
        OldChatMessage value = OldChatMessage.newOldChatMessageFromChatRoomMessage(message, true);
        ImageEditorActivity.updatePicture(context, Objects.requireNonNull(value));
    }

    private void presentImageViewer(final ChatRoomMessage message) {
        OldChatMessage result = OldChatMessage.newOldChatMessageFromChatRoomMessage(message, true);
        Utilities.ifLet(result, this::presentImageViewer);
    }

    @Override
    public void presentImageViewer(OldChatMessage message) {
        // Reuses the single image viewer: it shows the new message and is popped back to if
        // already stacked, otherwise pushed.
        final ImageViewerFragment fragment = this.getFragments().imageViewer.get();
        fragment.setMessage(message);

        final FragmentStackController controller = this.fragmentStackController;
        if (controller.isFragmentInStack(fragment)) {
            controller.popUpToFragment(fragment);
        }
        else {
            controller.pushFragment(fragment);
        }
    }

    private void presentChatPictureEditFragmentForMessage(ChatO2OMessage message) {
        Activity context = this;
        ImageEditorActivity.updatePicture(context, message);
    }

    /**
     * When an assistance call screen is in front, the picture is shown as a dialog on that
     * activity's fragment manager so it appears over the call. Otherwise it goes into this
     * activity's stack the same way as the image viewer.
     */
    private void presentChatPictureFragmentForMessage(ChatO2OMessage message) {
        ChatO2OPictureFragment fragment = this.getChatO2OPictureFragment();
        fragment.setMessage(message);

        Activity activity = AppDelegate.getSharedInstance().getActiveActivity();
        if (activity instanceof AssistanceActivity) {
            AssistanceActivity assistanceActivity = (AssistanceActivity)activity;
            fragment.setShowsDialog(true);
            FragmentManager fragmentManager = assistanceActivity.getSupportFragmentManager();
            fragment.setShowsDialog(true);
            fragment.show(fragmentManager, "dialog");
        }
        else {
            fragment.setShowsDialog(false);
            FragmentStackController controller = this.fragmentStackController;
            if (controller.isFragmentInStack(fragment)) {
                controller.popUpToFragment(fragment);
            }
            else {
                controller.pushFragment(fragment);
            }
        }
    }

    @Override
    public void presentPictureFragmentForMessage(final ExpertChatChannelFragment sender, final ChatO2OMessage message) {
        // The choice dialog is attached to the active activity when there is one, otherwise to
        // this one. Item 0 opens the picture, and any other item opens the editor.
        Activity aux = AppDelegate.getSharedInstance().getActiveActivity() != null ? AppDelegate.getSharedInstance().getActiveActivity() : this;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(aux);

        builder.setTitle(R.string.chat_dialog_edit_image_title);

        String[] lista = {this.getString(R.string.chat_dialog_image_open), this.getString(R.string.chat_dialog_image_edit_and_send)};
        builder.setItems(lista, (dialog, which) -> {
            if (which == 0) {
                presentChatPictureFragmentForMessage(message);
            } else {
                presentChatPictureEditFragmentForMessage(message);
            }
        });

        builder.create().show();
    }

    /*
    Other.
     */

    @Override
    public void onChatRoomTranslationSettingsUpdated(ExpertCoreManager manager, ChatRoomTranslationSettings settings) {}

    @Override
    public void onCheckEmail(String result) {}

    @Override
    public void onLoginRecoverPassword() {}

    @Override
    public void onConnectionEnd(int id) {}

    @Override
    public void onRegisterEmail() {}

    @Override
    public void onRegisterGoogle() {}

    @Override
    public void onHistoryGetList() {}

    @Override
    public void onLogin(String user, String pass) {}

    @Override
    public void onRegisterSMSCode(String countryCode) {}

    @Override
    public void onGetGPS() {}

    @Override
    public void onHomeChat(String company, String user) {}

    @Override
    public void onAccountGetList() {}

    @Override
    public void onHomeCompany() {}

    @Override
    public void onWelcomeReady() {}

    @Override
    public void onValidate() {}

    @Override
    public void onValidateCheckEmail() {}

    @Override
    public void onRegistration(String user, String pass) {}

    @Override
    public void onAccountUserSelected(Customer customer) {}

    @Override
    public void onAccountDeleteUser(Customer customer) {}

    @Override
    public void onAccountAddUser() {}

    @Override
    public void onSelectCompanyInvite() {}

    @Override
    public void onSelectCompanyGetList(String text) {}

    @Override
    public void onHomeAccounts() {}

    @Override
    public void onHomeQueue(String company, String user) {}

    @Override
    public void onHomeQueue(String company) {
    }

    @Override
    public void onHomeChat() {}

    @Override
    public void onHomeWorkflowsButtonVisibilityChanged(boolean visible) {}

    @Override
    public void sendCheckSessionCode(String sessionCode) {}

    @Override
    public void onSelectCompanySelected(Company _company) {}

    /*
    Delegates and observers.
     */

    private static class ChatRoomFragmentDelegate extends
            BaseObserver<ExpertActivity> implements
            CustomerChatRoomFragment.ChatRoomsDelegate,
            CustomerChatRoomFragment.ImageDelegate {
        public ChatRoomFragmentDelegate(ExpertActivity observed) {
            super(observed);
        }

        @Override
        public void presentImageEditor(final CustomerChatRoomFragment sender, final Bitmap image) {
            this.execute((observed) -> ((ExpertActivity)observed).presentImageEditor(image));
        }
        @Override
        public void presentImageEditor(final CustomerChatRoomFragment sender, final ChatRoomMessage message) {
            this.execute((observed) -> ((ExpertActivity)observed).presentImageEditor(message));
        }

        @Override
        public void presentImageViewer(CustomerChatRoomFragment sender, ChatRoomMessage message) {
            this.execute((observed) -> ((ExpertActivity)observed).presentImageViewer(message));
        }
    }

    /**
     * Receives core manager events and forwards each one through execute to the activity, moving
     * the work onto the UI thread. Channel events recompute the operators badge, message events go
     * to the chat handlers, queue events go to the home tab, and reconnecting changes go to the
     * network warning.
     */
    private static class ExpertCoreManagerObserver extends ExpertCoreManager.BaseObserver<ExpertActivity> {
        public ExpertCoreManagerObserver(@NonNull ExpertActivity observed) {
            super(observed);
        }

        @Override
        public void onChatChannelsChanged(final ExpertCoreManager manager, final List<ChatChannel> chatChannels, List<ChatChannel> previousChatChannels) {
            this.execute(observed -> {
                ExpertActivity activity = (ExpertActivity)observed;
                activity.runOnUiThread(() -> activity.updateOperatorsTabBadge(activity.getCountUnreadedMessages(chatChannels)));
            });
        }

        @Override
        public void onChatChannelUpdated(final ExpertCoreManager manager, final ChatChannel chatChannel) {
            this.execute(observed -> {
                ExpertActivity activity = (ExpertActivity)observed;
                // Only one channel changed, so the total is recomputed from the manager's full
                // channel list rather than from the event.
                activity.runOnUiThread(() -> activity.updateOperatorsTabBadge(activity.getCountUnreadedMessages(manager.getChatChannels())));
            });
        }

        @Override
        public void onChatRoomMessageReceived(final ExpertCoreManager manager, final ChatRoomMessage chatRoomMessage, final String companyName, final boolean filteredWeb) {
            this.execute(observed -> {
                ExpertActivity activity = (ExpertActivity)observed;
                Runnable callback = () -> activity.handleChatRoomMessageReceived(chatRoomMessage, companyName, filteredWeb);
                activity.runOnUiThread(callback);
            });
        }

        @Override
        public void onChatRoomMessagesWaiting(final ExpertCoreManager manager, final WaitingMessage waitingMessage) {
            this.execute(observed -> {
                ExpertActivity activity = (ExpertActivity)observed;
                Runnable callback = () -> activity.handleMessagesWaiting(waitingMessage);
                activity.runOnUiThread(callback);
            });
        }

        @Override
        public void onQueuedCustomersUpdated(final ExpertCoreManager manager, final List<QueuedCustomer> queuedCustomers, final List<QueuedCustomer> pastQueuedCustomers) {
            this.execute(observed -> {
                ExpertActivity activity = (ExpertActivity)observed;
                activity.runOnUiThread(() -> activity.updateQueuedCustomers(queuedCustomers));
            });
        }

        @Override
        public void onReconnectingChanged(ExpertCoreManager manager, boolean isReconnecting) {
            this.execute((observed) -> {
                ExpertActivity activity = (ExpertActivity)observed;
                activity.runOnUiThread(() -> activity.setHavingNetworkIssues(isReconnecting));
            });
        }
    }
}
