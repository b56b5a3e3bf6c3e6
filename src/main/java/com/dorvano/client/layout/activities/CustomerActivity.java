/*
 * Runs the customer side of the app from launch to assistance. onCreate registers with the shared
 * CustomerCoreManager and the background monitor and shows the welcome screen, whose
 * onWelcomeReady starts up: the service agreement is asked for if needed, the launching link is
 * read through the AppLinks.Delegate methods, and the default or a new guest customer is signed in
 * before home is shown. Screens go on the inherited fragmentStackController. Network callbacks
 * hold the activity weakly and return to the UI thread. mStartingUp keeps a second start-up, and
 * the background sign-out, from running meanwhile.
 */
package com.dorvano.client.layout.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.application.AppLinks;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.AppSkin;
import com.dorvano.client.core.CustomerIncomingChatMessageHandler;
import com.dorvano.client.core.IncomingChatMessageHandler;
import com.dorvano.client.dependencies.webrtc.activities.CustomerAssistanceActivity;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.ScanBarcodeActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.drawer.DrawerMenuSection;
import com.dorvano.client.layout.fragments.ActivityFragments;
import com.dorvano.client.layout.fragments.CustomerActivityFragments;
import com.dorvano.client.layout.fragments.HomeCustomerWebFragment;
import com.dorvano.client.layout.fragments.ImageViewerFragment;
import com.dorvano.client.layout.fragments.common.AboutFragment;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.common.CompanyAgreementFragment;
import com.dorvano.client.layout.fragments.common.HelpFragment;
import com.dorvano.client.layout.fragments.common.PrivacyAndTermsFragment;
import com.dorvano.client.layout.fragments.common.SettingsFragment;
import com.dorvano.client.layout.fragments.common.WebViewFragment;
import com.dorvano.client.layout.fragments.common.WelcomeFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHistoryFragment;
import com.dorvano.client.layout.fragments.customer.CustomerIdentitySelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerIdentitySharingFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInEmailFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignInEmailPasswordRecoveryFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignUpEmailCheckFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignUpEmailValidationFragment;
import com.dorvano.client.layout.fragments.customer.CustomerSignUpFragment;
import com.dorvano.client.layout.fragments.expert.ExpertChatChannelFragment;
import com.dorvano.client.workflows.WorkflowsActivity;
import com.dorvano.core.managers.CoreManager;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceFeedback;
import com.dorvano.data.AssistanceKickedData;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.HistoryRecord;
import com.dorvano.data.Peer;
import com.dorvano.data.SessionCode;
import com.dorvano.data.agreements.Agreement;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.LogcatMonitor;
import com.dorvano.logs.Logger;
import com.dorvano.network.utilities.URIs;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.Smartglasses;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The customer's home and connect activity, and the app's launcher. It signs the customer in,
 * hosts the customer screens on its fragment stack, answers the customer core manager's layout
 * requests (agreement, permissions, assistance screen) and opens the expert area.
 */
public class CustomerActivity extends BaseActivity
        implements OnActyFragmentsListener, ActivityFragments.Delegate, AgreementFragment.Delegate,
        AppLinks.Delegate, BackgroundStateMonitor.Observer, CoreManager.LayoutDelegate<CustomerCoreManager>,
        CustomerAssistanceQueueFragment.Delegate, CustomerAssistanceQueueSelectionFragment.Delegate,
        IncomingChatMessageHandler.ImageViewerPresenter {
    /**
     * Request codes that route each started activity's result in onActivityResult. They must stay
     * distinct from each other and from ImageEditorActivity.EDIT_IMAGE_REQUEST.
     */
    protected static final int REQUEST_CODE_CALL_ACTIVITY = 100;
    protected static final int REQUEST_CODE_EXPERT_SIGN_IN = 300;
    protected static final int REQUEST_CODE_SCAN_IDENTITY = 400;
    protected static final int REQUEST_CODE_SCAN_COMPANY = 500;
    protected static final int REQUEST_CODE_GOOGLE_SIGN_IN = 600;
    /**
     * In seconds. setPeerWriting multiplies it by 1000, so the peer's writing label lasts 10000 ms
     * after the last notification.
     */
    private static final long CHAT_WRITING_TIME_INTERVAL = 10;
    /**
     * Screens created on first use and kept, so presenting one again finds the same instance, with
     * its state, and presentFragment can pop back to it when it is still stacked.
     */
    private CustomerHistoryFragment mHistoryFragment = null;
    private CustomerIdentitySelectionFragment mIdentitySelectionFragment = null;
    private CustomerSignInEmailFragment mSignInEmailFragment = null;
    private CustomerSignInEmailPasswordRecoveryFragment mPasswordRecoveryFragment = null;
    private CustomerSignUpFragment mSignUpFragment = null;
    private CustomerSignUpEmailCheckFragment mSignUpEmailCheckFragment = null;
    private CustomerSignUpEmailValidationFragment mSignUpEmailValidationFragment = null;
    private PrivacyAndTermsFragment mPrivacyFragment = null;
    private PrivacyAndTermsFragment mTermsFragment = null;
    /**
     * The member being signed up, carried from the names screen through the e-mail and validation
     * screens; onValidate signs it in, and it is also kept when sign-in waits for validation.
     */
    private Customer mSignUpCustomer = null;
    /**
     * An assistance that arrived while this activity was not resumed. onResume clears it and
     * starts it then.
     */
    private AssistanceConfiguration mPendingAssistanceConfiguration = null;
    /**
     * True from the start of the assistance screen until its result comes back. While it is true,
     * going to the background keeps the connection.
     */
    private boolean mAVSessionActive = false;
    private boolean mFetchingChatFile = false;
    private boolean mHavingNetworkIssues = false;
    /**
     * True from the start-up until a sign-in succeeds or the server asks for the welcome screen.
     * It stops a second start-up, keeps the connection in the background, and makes
     * changeDefaultCustomer only store the identity.
     */
    private boolean mStartingUp = false;
    /**
     * Set when the chat was asked for while the activity was not resumed; onResume presents it
     * once and clears it.
     */
    private boolean mShouldPresentChatFragment = false;
    /**
     * Both are set from link flags in handleAdditionalFlags. The first enters the queue after the
     * next sign-in; the second finishes the activity once an assistance is rated.
     */
    private boolean mShouldEnterQueueAfterSignIn = false;
    private boolean mSingleAssistanceModeEnabled = false;
    /**
     * Set only when going to the background signed the customer out, so coming back signs in
     * again.
     */
    private boolean mShouldSignInOnApplicationWillEnterForeground = false;
    private boolean mWorkflowsButtonVisible = false;
    /**
     * The pending runnable that hides the peer's writing label, kept so that a newer notification
     * can cancel it.
     */
    private Runnable mPeerWritingTimeout = null;
    private final ParameterizedLazy<CustomerActivityFragments, CustomerActivity>
            _fragments = ParameterizedLazy.newInstance(activity -> {
        CustomerActivityFragments result = new CustomerActivityFragments();
        result.setDelegate(activity);
        return result;
    });
    private final ParameterizedLazy<ChatRoomFragmentDelegate, CustomerActivity>
            chatRoomFragmentDelegate = ParameterizedLazy.newInstance(ChatRoomFragmentDelegate::new);
    private final ParameterizedLazy<CustomerCoreManagerObserver, CustomerActivity>
            _customerCoreManagerObserver = ParameterizedLazy.newInstance(CustomerCoreManagerObserver::new);

    /*
    Drawer.
     */

    @Override
    protected DrawerActivity.RootViewInstaller getRootViewInstaller() {
        return DrawerActivity.RootViewInstaller.newWithResID(R.layout.customer_activity);
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        setActionBarHomeButtonHidden(false);
        // The action bar's right button is the workflows button. onActionBarRightButtonPressed
        // opens the workflows screen, and updateWorkflowsButtonVisibility decides when the button
        // shows.
        setActionBarRightButtonTitle(getString(R.string.menu_button_workflows));
        setActionBarRightButtonContentDescription(getString(R.string.menu_button_workflows));
    }

    @Nullable
    @Override
    protected DrawerMenuSection newDrawerMenuBottomSection() {
        // In the focusable mode, neither drawer section is built.
        if (Smartglasses.IS_FOCUSABLE_MODE_ACTIVE) {
            return null;
        }

        final Integer color = AppResources.getColor(this, R.color.drawer_background);
        final DrawerMenuSection.Header header = new DrawerMenuSection.Header(null, color);

        final List<DrawerMenuSection.Item> items = new ArrayList<>();
        // The menu actions hold the activity weakly, so the drawer items do not keep a finished
        // activity alive.
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        items.add(newDrawerMenuItem(getString(R.string.menu_button_options), getString(R.string.menu_button_options), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionSettings);
        }));
        items.add(newDrawerMenuItem(getString(R.string.general_help), getString(R.string.general_help), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionHelp);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_about), getString(R.string.voice_command_menu_about), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionAbout);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_privacy), getString(R.string.menu_button_privacy), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionPrivacy);
        }));
        items.add(newDrawerMenuItem(getString(R.string.menu_button_terms_and_conditions), getString(R.string.voice_command_menu_terms), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionTerms);
        }));
        if (Iristick.isSupportActive()) {
            items.add(newDrawerMenuItem(getString(R.string.menu_button_iristick_about), getString(R.string.voice_command_menu_iristick), () -> {
                Utilities.ifLet(reference.get(), Iristick::showAbout);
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

        final LayoutResourcesFactory layoutResourcesFactory = LayoutResourcesFactory.getSharedInstance();
        final Drawable icon = layoutResourcesFactory.getLogo(this);
        final Integer color = layoutResourcesFactory.tryGetTopBarBackgroundColor(this);
        final DrawerMenuSection.Header header = new DrawerMenuSection.Header(icon, color);

        final List<DrawerMenuSection.Item> items = new ArrayList<>();
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        // The identities item is offered only when the flavor enables identity sign-up.
        if (AppFlavor.get().isIdentitySignUpEnabled()) {
            items.add(newDrawerMenuItem(getString(R.string.menu_button_identities), getString(R.string.menu_button_identities), () -> {
                Utilities.ifLet(reference.get(), CustomerActivity::onHomeAccounts);
            }));
        }
        items.add(newDrawerMenuItem(getString(R.string.menu_button_history), getString(R.string.menu_button_history), () -> {
            Utilities.ifLet(reference.get(), CustomerActivity::onActionHistory);
        }));
        // The native expert area is offered only when the flavor enables it.
        if (AppFlavor.get().isNativeExpertModeEnabled()) {
            items.add(newDrawerMenuItem(getString(R.string.menu_button_expert_area), getString(R.string.menu_button_expert_area), () -> {
                Utilities.ifLet(reference.get(), CustomerActivity::presentExpertSignInScreen);
            }));
        }
        return new DrawerMenuSection(header, items);
    }

    @Override
    public void onActiveFragmentChanged(Fragment fragment) {
        super.onActiveFragmentChanged(fragment);
        // The drawer can be opened only on the home screen. The workflows button depends on the
        // same check, so it is re-evaluated here too.
        setDrawerLocked(!isDisplayingHomeFragment());
        updateWorkflowsButtonVisibility();

        // A full-screen web home hides the action bar while it is shown.
        AppFlavor.WebConfiguration configuration = AppFlavor.get().getWebConfiguration();
        setActionBarHidden((fragment instanceof HomeCustomerWebFragment) && (configuration != null) && configuration.isFullScreen());
    }

    @Override
    protected void onActionBarRightButtonPressed() {
        super.onActionBarRightButtonPressed();
        // Neither a workflow nor an execution is given, so the workflows screen opens without a
        // chosen one.
        presentWorkInstructions(null, null);
    }

    /*
    Fragments.
     */

    protected CustomerActivityFragments getFragments() {
        return _fragments.get(this);
    }

    protected boolean isDisplayingHomeFragment() {
        Fragment fragment = getActiveFragment();
        // Home counts only when the active fragment is the very home instance for the current
        // type.
        return (fragment != null) && (fragment == getFragments().getHomeForCurrentType().opt());
    }

    @NonNull
    private CustomerHistoryFragment getHistoryFragment() {
        if (this.mHistoryFragment == null) {
            this.mHistoryFragment = CustomerHistoryFragment.newInstance();
        }
        return this.mHistoryFragment;
    }

    @NonNull
    private CustomerIdentitySelectionFragment getIdentitySelectionFragment() {
        if (this.mIdentitySelectionFragment == null) {
            this.mIdentitySelectionFragment = CustomerIdentitySelectionFragment.newInstance();
        }
        return this.mIdentitySelectionFragment;
    }

    @NonNull
    private CustomerSignInEmailFragment getSignInEmailFragment() {
        if (this.mSignInEmailFragment == null) {
            this.mSignInEmailFragment = new CustomerSignInEmailFragment();
        }
        return this.mSignInEmailFragment;
    }

    @NonNull
    private CustomerSignInEmailPasswordRecoveryFragment getPasswordRecoveryFragment() {
        if (this.mPasswordRecoveryFragment == null) {
            this.mPasswordRecoveryFragment = CustomerSignInEmailPasswordRecoveryFragment.newInstance();
        }
        return this.mPasswordRecoveryFragment;
    }

    @NonNull
    private CustomerSignUpFragment getSignUpFragment() {
        if (this.mSignUpFragment == null) {
            this.mSignUpFragment = CustomerSignUpFragment.newInstance();
        }
        return this.mSignUpFragment;
    }

    @NonNull
    private CustomerSignUpEmailCheckFragment getSignUpEmailCheckFragment() {
        if (this.mSignUpEmailCheckFragment == null) {
            this.mSignUpEmailCheckFragment = CustomerSignUpEmailCheckFragment.newInstance();
        }
        return this.mSignUpEmailCheckFragment;
    }

    @NonNull
    private CustomerSignUpEmailValidationFragment getSignUpEmailValidationFragment() {
        if (this.mSignUpEmailValidationFragment == null) {
            this.mSignUpEmailValidationFragment = CustomerSignUpEmailValidationFragment.newInstance();
        }
        return this.mSignUpEmailValidationFragment;
    }

    @NonNull
    private PrivacyAndTermsFragment getPrivacyFragment() {
        if (this.mPrivacyFragment == null) {
            // The privacy and terms texts are read from raw resources once, when their fragment is
            // first created.
            final String content = AppResources.getRawString(this, R.raw.privacy);
            this.mPrivacyFragment = PrivacyAndTermsFragment.newInstance(content, R.string.menu_button_privacy);
        }
        return this.mPrivacyFragment;
    }

    @NonNull
    private PrivacyAndTermsFragment getTermsFragment() {
        if (this.mTermsFragment == null) {
            final String content = AppResources.getRawString(this, R.raw.license);
            this.mTermsFragment = PrivacyAndTermsFragment.newInstance(content, R.string.menu_button_terms_and_conditions);
        }
        return this.mTermsFragment;
    }

    /**
     * Pushes the fragment, or pops back to it when it is already in the stack.
     */
    private void presentFragment(@NonNull Fragment fragment) {
        // Example: with [home, history, about], presenting history pops about, while presenting
        // help pushes help on top.
        FragmentStackController controller = this.fragmentStackController;
        if (controller.isFragmentInStack(fragment)) {
            controller.popUpToFragment(fragment);
        }
        else {
            controller.pushFragment(fragment);
        }
    }

    private void presentHomeFragment() {
        // Home becomes the only fragment, so Back from it leaves the app.
        this.fragmentStackController.replaceFragments(getFragments().getHomeForCurrentType().get());
    }

    private void popUpToHomeFragment() {
        Fragment home = getFragments().getHomeForCurrentType().opt();
        FragmentStackController controller = this.fragmentStackController;
        // Nothing happens when home is not in the stack, for example while the welcome or the
        // agreement screen is the root.
        if (home != null && controller.isFragmentInStack(home)) {
            controller.popUpToFragment(home);
        }
    }

    @Override
    public void onPrepareFragment(ActivityFragments ignored, com.dorvano.client.layout.fragments.Fragment fragment) {
        // Fragments are wired when prepared. Agreements and queue screens report to this activity,
        // and the chat room shares one lazily made delegate.
        if (fragment instanceof AgreementFragment) {
            ((AgreementFragment) fragment).setDelegate(this);
        }
        else if (fragment instanceof CustomerChatRoomFragment) {
            CustomerChatRoomFragment cast = (CustomerChatRoomFragment) fragment;
            // One delegate serves the chat room's room, image and workflow requests.
            ChatRoomFragmentDelegate delegate = this.chatRoomFragmentDelegate.get(this);
            cast.setChatRoomsDelegate(delegate);
            cast.setImageDelegate(delegate);
            cast.setWorkInstructionsDelegate(delegate);
        }
        else if (fragment instanceof CustomerAssistanceQueueFragment) {
            ((CustomerAssistanceQueueFragment) fragment).setDelegate(this);
        }
        else if (fragment instanceof CustomerAssistanceQueueSelectionFragment) {
            ((CustomerAssistanceQueueSelectionFragment) fragment).setDelegate(this);
        }
    }

    /*
    State.
     */

    @Override
    protected boolean isExpertModeActive() {
        // This activity is always the customer role; the expert area runs in ExpertSignInActivity.
        return false;
    }

    public boolean isFetchingChatFile() {
        return this.mFetchingChatFile;
    }

    /**
     * Set by the chat room while the camera or a file picker is in front, so that leaving the app
     * for them does not sign the customer out.
     */
    public void setFetchingChatFile(boolean fetchingChatFile) {
        this.mFetchingChatFile = fetchingChatFile;
    }

    private boolean isHavingNetworkIssues() {
        return this.mHavingNetworkIssues;
    }

    private void setHavingNetworkIssues(boolean havingNetworkIssues) {
        this.mHavingNetworkIssues = havingNetworkIssues;
        // Callers include the core manager observer, which may run on other threads, so the alert
        // is updated on the UI thread.
        this.runOnUiThread(() -> this.setActionBarAlertHidden(!this.isHavingNetworkIssues()));
    }

    private void updateWorkflowsButtonVisibility() {
        // The button shows only when home has asked for it and home is on screen.
        setActionBarRightButtonHidden(!(this.mWorkflowsButtonVisible && isDisplayingHomeFragment()));
    }

    /*
    Service agreement.
     */

    @NonNull
    private ServiceAgreement newServiceAgreement() {
        // These four strings identify the stored agreement. isMarketingAccepted and onAccept pass
        // the same four, so all three places must change together.
        return new ServiceAgreement(getString(R.string.service_agreement_terms), getString(R.string.service_agreement_marketing), getString(R.string.service_agreement_terms_detail), getString(R.string.service_agreement_marketing_detail));
    }

    private boolean isMarketingAccepted() {
        ServiceAgreement agreement = Persistence.getServiceAgreement(getString(R.string.service_agreement_terms), getString(R.string.service_agreement_marketing), getString(R.string.service_agreement_terms_detail), getString(R.string.service_agreement_marketing_detail));
        // With no stored agreement, marketing counts as refused.
        return (agreement != null) && agreement.isMarketingAccepted();
    }

    private void presentServiceAgreementFragment() {
        final AgreementFragment fragment = this.getFragments().serviceAgreement.get();
        fragment.setTitle(getString(R.string.service_agreement_title));
        fragment.setAcceptButtonTitle(R.string.general_agree);
        fragment.setRefuseButtonTitle(R.string.general_disagree);
        // The marketing entry's sub-entries (the mandatory terms detail among them) get rows of their own, so the
        // terms can be accepted without the news.
        final ServiceAgreement agreement = newServiceAgreement();
        // The agreement must have at least two entries, since the sub-entries of the entry at
        // index 1 are appended after the top-level entries.
        final List<Agreement.Entry> entries = new ArrayList<>(agreement.entries);
        entries.addAll(agreement.entries.get(1).subEntries);
        fragment.resetData(entries, agreement);
        // The agreement becomes the root, so Back leaves the app until the agreement is answered.
        this.fragmentStackController.replaceFragments(fragment);
    }

    /*
    Activity lifecycle.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CustomerCoreManager ins = CustomerCoreManager.getSharedInstance();
        // Set first, so the core manager's layout requests reach this activity from the start.
        ins.setLayoutDelegate(this);
        ins.addObserver(this.getCustomerCoreManagerObserver());
        // The observer only reports changes, so the current reconnecting state is applied once
        // here.
        setHavingNetworkIssues(ins.isReconnecting());

        BackgroundStateMonitor.getSharedInstance().addObserver(this);

        // The welcome screen starts the customer session once it is shown (onWelcomeReady).
        WelcomeFragment welcomeFragment = this.getFragments().welcome.get();
        welcomeFragment.setMessage(getString(R.string.general_please_wait_server));
        this.fragmentStackController.replaceFragments(welcomeFragment);

        // An expert area left open when the app was last closed is opened again.
        if (Persistence.isExpertModeActive()) {
            // The expert activity is started on top. onWelcomeReady sees the persisted flag and
            // does not start the customer session.
            this.startExpertSignInActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same lazily made observer instance that onCreate added.
        BackgroundStateMonitor.getSharedInstance().removeObserver(this);
        CustomerCoreManager.getSharedInstance().removeObserver(this.getCustomerCoreManagerObserver());
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);

        // Stored so that later getIntent calls, in onResume and in the start-up, see this intent
        // and its push extras.
        setIntent(intent);

        // A new link is read at once when the customer is already signed in; otherwise the
        // start-up reads it.
        if (!this.mStartingUp && !Persistence.isExpertModeActive()) {
            AppLinks.checkIntent(this, intent, this, () -> this.runOnUiThread(() -> {
                // The link is cleared before the queue may be entered, so the same intent is never
                // read twice.
                clearAppLink(intent);
                this.enterQueueAfterSignInIfNeeded();
            }));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = this.getIntent();
        if (intent != null) {
            this.extractPushNotificationFromIntentOnResume(intent);
        }

        // Cleared before starting. startAssistance may store it again if the activity is somehow
        // not resumed, and in any case each configuration starts once.
        AssistanceConfiguration configuration = this.mPendingAssistanceConfiguration;
        if (configuration != null) {
            this.mPendingAssistanceConfiguration = null;
            this.startAssistance(configuration);
        }

        if (this.mShouldPresentChatFragment) {
            this.mShouldPresentChatFragment = false;
            this.presentChatFragment();
        }
    }

    /**
     * Push extras are removed once read, so a later resume does not handle the same notification
     * twice. An intent without a title is ignored.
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
        // The handler is told that a push is being handled before the app delegate receives the
        // notification.
        CustomerIncomingChatMessageHandler.getSharedInstance().setHandlingPushNotification(true);
        AppDelegate.getSharedInstance().handlePushNotification(title, body, url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so that the Permissions helper can complete the request it started, such as
        // the one made for an assistance.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CALL_ACTIVITY) {
            // The session is over whatever the result. The log writer resumed in startAssistance
            // is paused again.
            setAVSessionActive(false);
            LogcatMonitor.getSharedInstance().pauseWriter();
            Logger.logDebug(getLogTag(), "CustomerAssistanceActivity resultCode = " + resultCode);

            // Only an OK result with data says how the session ended; anything else shows nothing
            // more.
            if (resultCode == Activity.RESULT_OK && data != null) {
                this.onAssistanceFinished(data);
            }
        }
        else if (requestCode == REQUEST_CODE_EXPERT_SIGN_IN) {
            // Whatever the way out of the expert area, the app is back in the customer role and
            // the customer session starts again.
            Persistence.setExpertModeActive(false);
            this.mStartingUp = true;
            this.startUp();
        }
        else if (requestCode == REQUEST_CODE_SCAN_IDENTITY && resultCode == Activity.RESULT_OK && data != null) {
            // A scanned identity is signed in, which adds it to this device and makes it the default.
            Customer customer = Customer.decodeQRCodeData(data.getStringExtra(ScanBarcodeActivity.EXTRA_BARCODE));
            // When decoding gives null, nothing is signed in. Passing false means a failure offers
            // no sign-up.
            Utilities.ifLet(customer, value -> this.signIn(value, false));
        }
        else if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // Every result, a cancelled one included, goes there; a missing token ends in an
            // alert.
            this.onGoogleSignInResult(data);
        }
        else if (requestCode == REQUEST_CODE_SCAN_COMPANY && resultCode == Activity.RESULT_OK && data != null) {
            // The scanned company is chosen as if picked from the list; the home screen then fetches
            // it with the QR code and opens its queue.
            String companyCode = data.getStringExtra(BarcodeScannerActivity.EXTRA_COMPANYCODE);
            this.onSelectCompanySelected(new Company(companyCode));
            getFragments().getHome().get().setScannedValues(companyCode, data.getStringExtra(BarcodeScannerActivity.EXTRA_QRCODE));
        }
        // The image editor result comes back through a static holder, cleared right after
        // reading.
        if (requestCode == ImageEditorActivity.EDIT_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = ImageEditorActivity.DataHolder.getData(ImageEditorActivity.BITMAP_KEY, Bitmap.class);
            ImageEditorActivity.DataHolder.clear();
            if (bitmap == null) {
                return;
            }

            // The edited image is sent only if the chat fragment exists.
            Utilities.ifLet(getFragments().getChat().opt(), fragment -> fragment.sendImage(bitmap));
        }
        else {
            // Any other result clears the holder as well, so no stale image is left for a later
            // edit.
            ImageEditorActivity.DataHolder.clear();
        }
    }

    /**
     * A paused session sends the customer back to the queue screen, a session that will be
     * restarted shows nothing, and any other end asks for feedback.
     */
    private void onAssistanceFinished(@NonNull Intent data) {
        if (data.getBooleanExtra(CustomerAssistanceActivity.EXTRA_PAUSED, false)) {
            CustomerAssistanceQueueFragment fragment = getFragments().getAssistanceQueue().get();
            // The queue screen is marked paused before it is pushed or popped back to, since
            // presentFragment may find it already in the stack.
            fragment.setPaused(true);
            presentFragment(fragment);
            return;
        }

        if (data.getBooleanExtra(CustomerAssistanceActivity.EXTRA_RECONNECT, false)) {
            return;
        }

        // Popping to home first leaves the stack as home then feedback, whatever was above home
        // before.
        popUpToHomeFragment();
        presentFragment(getFragments().getAssistanceFeedback().get());
    }

    @Override
    public void onBackPressed() {
        // With fewer than two fragments in the stack, Back leaves the app.
        FragmentStackController controller = this.fragmentStackController;
        if (controller.getFragmentStack().length < 2) {
            super.onBackPressed();
            return;
        }

        // Back on the company agreement counts as refusing it.
        CompanyAgreementFragment assistanceFragment = getFragments().assistanceCompanyAgreement.opt();
        if (assistanceFragment != null && controller.getTopFragment() == assistanceFragment) {
            this.onRefuse(assistanceFragment);
            return;
        }

        // Back on the queue screen leaves the queue.
        CustomerAssistanceQueueFragment queueFragment = getFragments().getAssistanceQueue().opt();
        if (queueFragment != null && controller.getTopFragment() == queueFragment) {
            this.onExitQueue(queueFragment);
            return;
        }

        // Any other top fragment is simply popped.
        controller.popFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first.
        if (this.notifyDrawerToggleOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            // The Up arrow behaves like Back, and then the keyboard is hidden.
            onBackPressed();
            AppDelegate.hideKeyboard(this);

            return true;
        }

        if (item.getItemId() == R.id.action_add_account) {
            this.onAccountAddUser();

            return true;
        }

        if (item.getItemId() == R.id.action_link_device) {
            // Shows the identity in use as a QR code, for another device to scan.
            CustomerIdentitySharingFragment fragment = CustomerIdentitySharingFragment.newInstance();
            Customer customer = Persistence.getDefaultCustomer();
            // Without a default customer, the fragment gets a null QR string.
            fragment.setQRCodeString(customer == null ? null : customer.encodeQRCodeData());
            presentFragment(fragment);
            return true;
        }

        if (item.getItemId() == R.id.action_scan_identity) {
            // Both scanners report back in onActivityResult under their own request code.
            this.startActivityForResult(new Intent(this, ScanBarcodeActivity.class), REQUEST_CODE_SCAN_IDENTITY);
            return true;
        }

        if (item.getItemId() == R.id.action_scan_company) {
            this.startActivityForResult(new Intent(this, BarcodeScannerActivity.class), REQUEST_CODE_SCAN_COMPANY);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    Start-up and signing in.
     */

    /**
     * Reads the launching intent (app links, invitations) and then signs the customer in. The
     * service agreement must have been accepted first.
     */
    private void startUp() {
        // Without the agreement, the start-up stops here; accepting it in onAccept calls startUp
        // again.
        if (!Persistence.isServiceAgreementAccepted()) {
            this.presentServiceAgreementFragment();
            return;
        }

        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        final Intent intent = this.getIntent();
        // This activity is passed as the AppLinks delegate, so the link's skin, company, identity
        // and flags are applied through the methods below. Then, through the weak reference, the
        // link is cleared and the sign-in runs on the UI thread.
        AppLinks.checkIntent(this, intent, this, () -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
            clearAppLink(intent);
            activity.signIn();
        })));
    }

    /**
     * A link is handled once: a later start-up (after a kick or the expert area) does not read it
     * again.
     */
    private static void clearAppLink(@Nullable Intent intent) {
        if (intent != null) {
            // Only the action and data are cleared; extras are kept for the push check in
            // onResume.
            intent.setAction(null);
            intent.setData(null);
        }
    }

    /**
     * Signs the default customer in, or a new guest when there is none yet.
     */
    private void signIn() {
        // The stored marketing consent goes along with every sign-in.
        final boolean isMarketingAccepted = this.isMarketingAccepted();
        final Customer customer = Persistence.getDefaultCustomer();

        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        // Both outcomes hold the activity weakly and switch to the UI thread before touching the
        // screen.
        Blocks.Completion<Customer> completion = new Blocks.Completion<>(
                result -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> activity.onSignedIn(result))),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> activity.onFailedToSignIn(error)))
        );

        CustomerCoreManager ins = CustomerCoreManager.getSharedInstance();
        if (customer == null) {
            ins.signInAsNewGuest(isMarketingAccepted, completion);
        }
        else {
            ins.signIn(customer, isMarketingAccepted, completion);
        }
    }

    private void onSignedIn(final Customer customer) {
        // Stored so that the next start-up signs this same identity in.
        Persistence.setDefaultCustomer(customer);

        // Hides the overlay that a sign-in from a sign-in screen showed.
        this.setOverlayHidden(true);
        // Push notifications are set up again after every successful sign-in.
        CustomerCoreManager.getSharedInstance().setUpPushNotifications(this);

        // The start-up ends on the home screen; a later sign-in (another identity) also goes back
        // to it.
        this.mStartingUp = false;
        this.presentHomeFragment();
        // Chat messages held back during the start-up are handled from now on.
        CustomerIncomingChatMessageHandler.getSharedInstance().setChatMessageHandlingEnabled(true);
        this.enterQueueAfterSignInIfNeeded();
    }

    private void onFailedToSignIn(Throwable error) {
        Logger.logError(getLogTag(), "Failed to sign in.", error);

        // The alert's only button retries the same sign-in; the screen behind it stays unchanged
        // until a sign-in succeeds.
        this.setOverlayHidden(true);
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        final Dialogs.Button retryButton = new Dialogs.Button(this.getString(R.string.general_retry), () -> {
            Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(activity::signIn));
        });
        // The message names the app through its app_name string.
        DialogManager.presentAlert(this.getString(R.string.error_general_description), this.getString(R.string.network_connection_issues, this.getString(R.string.app_name)), retryButton, null, null);
    }

    /**
     * Signs an identity in from one of the sign-in screens; success makes it the default
     * customer and shows the home screen. When asked, a failure offers to sign up with the same
     * e-mail and password instead.
     */
    private void signIn(final Customer customer, final boolean offersSignUp) {
        // The overlay stays until the result comes back; each outcome hides it.
        this.setOverlayHidden(false);

        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        CustomerCoreManager.getSharedInstance().signIn(customer, this.isMarketingAccepted(), new Blocks.Completion<>(
                result -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // An account still waiting for e-mail validation is not signed in; the
                    // validation screen is shown instead.
                    if (result.isValidating) {
                        activity.onSignInWaitingValidation(customer);
                    }
                    else {
                        activity.onSignedIn(result);
                    }
                })),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Failed to sign in.", error);
                    activity.setOverlayHidden(true);
                    // The sign-up button appears only when offersSignUp is true, as from onLogin,
                    // and starts sign-up with the same credentials.
                    Dialogs.Button signUpButton = offersSignUp ? new Dialogs.Button(activity.getString(R.string.label_sign_up), () -> activity.runOnUiThread(() -> activity.presentSignUpFragment(customer))) : null;
                    DialogManager.presentAlert(activity.getString(R.string.email_alert_title), activity.getString(R.string.email_alert_message_password), new Dialogs.Button(activity.getString(R.string.general_ok)), signUpButton, null);
                }))
        ));
    }

    /**
     * A member whose e-mail is not validated yet is not signed in: the validation screen stays (or is shown) with
     * the waiting-for-validation message, and validating signs the same identity in again.
     */
    private void onSignInWaitingValidation(@NonNull Customer customer) {
        // Kept so that onValidate signs the same identity in again.
        this.mSignUpCustomer = customer;
        this.setOverlayHidden(true);
        presentFragment(this.getSignUpEmailValidationFragment());
        DialogManager.presentAlert(getString(R.string.email_alert_title), getString(R.string.error_login_operator_failure_reason_waiting_validation), new Dialogs.Button(getString(R.string.general_ok)), null, null);
    }

    /**
     * Starts the sign-up screens (names, then e-mail, then validation) for a new member.
     */
    private void presentSignUpFragment(@NonNull Customer customer) {
        // A fresh customer carries only the typed e-mail and password, so nothing else from the
        // failed attempt is reused.
        Customer newCustomer = new Customer();
        newCustomer.userName = customer.userName;
        newCustomer.password = customer.password;
        this.mSignUpCustomer = newCustomer;

        // The names screen gets this same object, and onRegistration fills it in further.
        this.getSignUpFragment().setCustomer(newCustomer);
        presentFragment(this.getSignUpFragment());
    }

    /**
     * Shared by the Google and SMS sign-ups; a failure hides the overlay those flows showed.
     */
    private Blocks.Completion<Customer> newSignUpCompletion() {
        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        return new Blocks.Completion<>(
                // The new member is signed in, so the session follows the identity shown.
                result -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> activity.signIn(result, false))),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Failed to sign up.", error);
                    activity.setOverlayHidden(true);
                    DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        );
    }

    private void enterQueueAfterSignInIfNeeded() {
        // Cleared before acting, so the queue is entered once per link.
        if (this.mShouldEnterQueueAfterSignIn) {
            this.mShouldEnterQueueAfterSignIn = false;
            // onHomeQueue does not read its argument; it queues with the stored default company.
            this.onHomeQueue(null);
        }
    }

    /*
    Expert role.
     */

    private void presentExpertSignInScreen() {
        // The customer is signed out while the expert area is open, and signed in again when it
        // closes.
        CustomerCoreManager.getSharedInstance().signOut(false, new Blocks.SimpleCompletion(
                (error) -> Logger.logWarning(getLogTag(), "Failed to sign out properly.", error)
        ));
        // The expert area opens at once, without waiting for the sign-out to finish.
        this.startExpertSignInActivity();
    }

    private void startExpertSignInActivity() {
        // Persisted before starting, so a restart reopens the expert area, and the customer
        // start-up and background handling skip their work.
        Persistence.setExpertModeActive(true);
        this.startActivityForResult(new Intent(this, ExpertSignInActivity.class), REQUEST_CODE_EXPERT_SIGN_IN);
    }

    /*
    AppLinks.Delegate.
     */

    @Override
    public void applyAppSkin(String companyCode, boolean shouldRegisterPushToken, Blocks.Block completion) {
        // The push token is registered after the sign-in that follows.
        AppSkin.applySkin(companyCode, new Blocks.Completion<>(
                company -> completion.execute(),
                error -> {
                    // A failure is only logged. The completion still runs, so reading the link
                    // goes on.
                    Logger.logError(getLogTag(), "Failed to apply the app skin.", error);
                    completion.execute();
                }
        ));
    }

    @Override
    public void changeDefaultCompany(String companyCode, Blocks.BlockWithBoolean completion) {
        // Only the code is known here; its details are fetched at once, as the home screen does
        // at its start, so the home shows them.
        if (Persistence.isDefaultCompany(companyCode)) {
            // false reports that nothing changed because the company already is the default.
            completion.execute(false);
            return;
        }

        Persistence.setDefaultCompany(new Company(companyCode));
        CustomerCoreManager.getSharedInstance().getNetworkInterface().getCompany(companyCode, null, new Blocks.Completion<>(
                Persistence::updateDefaultCompany,
                error -> Logger.logError(getLogTag(), "Failed to fetch the company.", error)
        ));
        // The change is reported at once; the fetched details update the stored company later.
        completion.execute(true);
    }

    @Override
    public void changeDefaultCustomer(String companyCode, String identityCode, Blocks.Block completion) {
        // Only an identity already stored on this device can be switched to. The start-up signs
        // the default one in; while the app runs, it is signed in as on the identities screen.
        for (Customer customer : Persistence.getCustomers()) {
            // Identities are matched by their code.
            if (Utilities.areObjectsEqual(customer.code, identityCode)) {
                if (this.mStartingUp) {
                    Persistence.setDefaultCustomer(customer);
                } else if (!Persistence.isDefaultCustomer(customer.code)) {
                    this.runOnUiThread(() -> this.signIn(customer, false));
                }
                break;
            }
        }
        // The completion runs whether or not the identity was found.
        completion.execute();
    }

    @Override
    public void handleAdditionalFlags(boolean shouldEnterQueue, boolean isSingleAssistanceEnabled) {
        // Stored for later: enterQueueAfterSignInIfNeeded and onConnectionEnd read them.
        this.mShouldEnterQueueAfterSignIn = shouldEnterQueue;
        this.mSingleAssistanceModeEnabled = isSingleAssistanceEnabled;
    }

    /*
    CoreManager.LayoutDelegate.
     */

    @Override
    public void onChatRoomTranslationSettingsUpdated(CustomerCoreManager manager, ChatRoomTranslationSettings settings) {}

    @Override
    public void onCheckAssistancePermissions(CustomerCoreManager manager, Blocks.SimpleCompletion completion) {
        // The manager's completion is handed to the same permission request that startAssistance
        // uses.
        this.requestAssistancePermissions(completion);
    }

    @Override
    public void onPresentAssistanceScreen(CustomerCoreManager manager, AssistanceConfiguration configuration) {
        // The manager may call from another thread, so the screen is started on the UI thread.
        this.runOnUiThread(() -> {
            this.startAssistance(configuration);
        });
    }

    @Override
    public void onPresentCompanyAgreementScreen(CustomerCoreManager manager, CompanyAgreement agreement, Blocks.SuccessBlock<CompanyAgreement> acceptBlock, Blocks.Block refuseBlock) {
        this.runOnUiThread(() -> {
            this.presentCompanyAgreementFragment(agreement, acceptBlock, refuseBlock);
        });
    }

    @Override
    public void onPresentWelcomeScreen(CustomerCoreManager manager) {
        // Kicked by the server: the welcome screen signs the customer in again.
        this.runOnUiThread(() -> {
            // Reset so that onWelcomeReady can start up again after the kick.
            this.mStartingUp = false;
            WelcomeFragment fragment = this.getFragments().welcome.get();
            this.fragmentStackController.replaceFragments(fragment);
            // A welcome screen already in front reports no new resume.
            if (fragment.isResumed()) {
                this.onWelcomeReady();
            }
        });
    }

    public void presentCompanyAgreementFragment(
            @NonNull CompanyAgreement agreement,
            Blocks.SuccessBlock<CompanyAgreement> acceptBlock,
            Blocks.Block refuseBlock) {
        final CompanyAgreementFragment fragment = this.getFragments().assistanceCompanyAgreement.get();
        fragment.setAcceptButtonTitle(R.string.general_continue);
        fragment.setRefuseButtonTitle(R.string.general_cancel);
        fragment.setTitle(this.getString(R.string.privacy_title));
        // The blocks are kept on the fragment and run by onAccept or onRefuse, just before the
        // agreement is popped.
        fragment.acceptBlock = acceptBlock;
        fragment.refuseBlock = refuseBlock;
        fragment.resetData(agreement);

        // If the agreement screen is already in the stack, presentFragment pops back to it.
        presentFragment(fragment);
    }

    /*
    Assistance.
     */

    protected boolean isAVSessionActive() {
        return this.mAVSessionActive;
    }

    protected void setAVSessionActive(boolean avSessionActive) {
        this.mAVSessionActive = avSessionActive;
    }

    /**
     * Starts the customer assistance screen described by the configuration. A configuration that
     * arrives while this activity is not in front is kept until it resumes.
     */
    public void startAssistance(@NonNull AssistanceConfiguration configuration) {
        if (!isActivityResumed()) {
            this.mPendingAssistanceConfiguration = configuration;
            return;
        }

        final Intent intent = new Intent(this, CustomerAssistanceActivity.class);
        Bandwidth bandwidth = configuration.bandwidth;
        // A configuration without bandwidth uses the medium preset.
        if (bandwidth == null) {
            bandwidth = Bandwidth.newMediumBandwidth();
        }

        intent.putExtra(CustomerAssistanceActivity.EXTRA_USE_BACK_CAMERA, configuration.shouldStartUsingBackCamera);

        // Each peer field is null when there is no peer, and null or empty fields are left out of
        // the intent below.
        final Peer peer = configuration.peer;
        final String peerUserID = peer != null ? peer.getUserName() : null;
        final String peerFirstName = peer != null ? peer.getFirstName() : null;
        final String peerLastName = peer != null ? peer.getLastName() : null;

        final Company persistedCompany = Persistence.getDefaultCompany();
        final AssistanceConfiguration.Company configuredCompany = configuration.company;
        final String companyCode;
        final String companyName;
        // The configured company wins, then the stored default company; otherwise there is no
        // company.
        if (configuredCompany != null) {
            companyCode = configuredCompany.code;
            companyName = configuredCompany.name;
        }
        else if (persistedCompany != null) {
            companyCode = persistedCompany.code;
            companyName = persistedCompany.name;
        }
        else {
            companyCode = null;
            companyName = null;
        }

        // Only non-empty values are put in the intent.
        if (!Strings.isNullOrEmptyString(peerUserID)) {
            intent.putExtra(CustomerAssistanceActivity.EXTRA_OPERATOR, peerUserID);
        }
        if (!Strings.isNullOrEmptyString(peerFirstName)) {
            intent.putExtra(CustomerAssistanceActivity.EXTRA_FIRSTNAME, peerFirstName);
        }
        if (!Strings.isNullOrEmptyString(peerLastName)) {
            intent.putExtra(CustomerAssistanceActivity.EXTRA_LASTNAME, peerLastName);
        }
        if (!Strings.isNullOrEmptyString(companyCode)) {
            intent.putExtra(CustomerAssistanceActivity.EXTRA_COMPANYCODE, companyCode);
        }
        if (!Strings.isNullOrEmptyString(companyName)) {
            intent.putExtra(CustomerAssistanceActivity.EXTRA_COMPANYNAME, companyName);
        }
        // The whole configuration is passed as well, next to the separate fields.
        intent.putExtra(CustomerAssistanceActivity.EXTRA_CONFIGURATION, configuration);

        // Only the size and bit rates come from the bandwidth. The remaining extras are fixed call
        // settings, for example 15 fps, the VP8 video codec and the OPUS audio codec.
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_WIDTH, bandwidth.getWidth());
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_HEIGHT, bandwidth.getHeight());
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_BITRATE, bandwidth.getVideoBitRate());
        intent.putExtra(CustomerAssistanceActivity.EXTRA_AUDIO_BITRATE, bandwidth.getAudioBitRate());
        intent.putExtra(CustomerAssistanceActivity.EXTRA_GOOG_CPU_OVERUSE_DETECTION_ENABLED, bandwidth.isCPUMonitoringEnabled());
        intent.putExtra(CustomerAssistanceActivity.EXTRA_LOOPBACK, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_CALL, true);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_FPS, 15);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_VIDEO_CODEC, "VP8");
        intent.putExtra(CustomerAssistanceActivity.EXTRA_HWCODEC_ENABLED, true);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_CAPTURE_TO_TEXTURE_ENABLED, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_NO_AUDIO_PROCESSING_ENABLED, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_AECDUMP_ENABLED, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_OPENSLES_ENABLED, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_AUDIO_CODEC, "OPUS");
        intent.putExtra(CustomerAssistanceActivity.EXTRA_DISPLAY_HUD, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_TRACING, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_CMDLINE, false);
        intent.putExtra(CustomerAssistanceActivity.EXTRA_RUNTIME, 0);

        // The assistance is recorded in the customer's history when it starts.
        final Customer customer = Persistence.getDefaultCustomer();
        // With neither name, the user ID is used. Otherwise the names are joined and trimmed, so a
        // first name A with no last name gives A.
        final String expertName = Strings.isNullOrEmptyString(peerFirstName) && Strings.isNullOrEmptyString(peerLastName) ?
                peerUserID :
                String.format(Locale.getDefault(), "%s %s", Utilities.replaceIfNull(peerFirstName, ""), Utilities.replaceIfNull(peerLastName, "")).trim();
        Persistence.addHistoryRecord(new HistoryRecord(new Date(), customer == null ? null : customer.getDisplayName(), companyName, expertName));

        // The queue screen is left: the session replaces it.
        Utilities.ifLet(getFragments().getAssistanceQueue().opt(), fragment -> {
            if (this.fragmentStackController.isFragmentInStack(fragment)) {
                popUpToHomeFragment();
            }
        });

        // Runs once permissions are granted. The log writer is resumed, and the session is marked
        // active before the call screen starts, so going to the background meanwhile keeps the
        // connection.
        Blocks.SimpleCompletion block = new Blocks.SimpleCompletion(() -> {
            LogcatMonitor.getSharedInstance().resumeWriter();
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.connection_in_progress, Toast.LENGTH_LONG).show();
            });
            setAVSessionActive(true);
            startActivityForResult(intent, REQUEST_CODE_CALL_ACTIVITY);
        });
        // Nothing starts until the permission request completes the block.
        requestAssistancePermissions(block);
    }

    /*
    User agreement.
     */

    @Override
    public void onAccept(@NonNull AgreementFragment fragment) {
        if (fragment == getFragments().serviceAgreement.opt()) {
            // Stored under the same four strings used elsewhere. The welcome screen then becomes
            // the root, and the start-up runs.
            Persistence.setServiceAgreement(Objects.requireNonNull(Utilities.filterByType(fragment.getAgreement(), ServiceAgreement.class)), getString(R.string.service_agreement_terms), getString(R.string.service_agreement_marketing), getString(R.string.service_agreement_terms_detail), getString(R.string.service_agreement_marketing_detail));
            this.fragmentStackController.replaceFragments(this.getFragments().welcome.get());
            this.startUp();
            return;
        }

        CompanyAgreementFragment assistanceFragment = getFragments().assistanceCompanyAgreement.opt();
        // Agreement screens other than these two are ignored.
        if (fragment != assistanceFragment) { return; }

        // The accept block gets the agreement as the fragment holds it.
        if (assistanceFragment.acceptBlock != null) {
            CompanyAgreement agreement = Objects.requireNonNull(Utilities.filterByType(
                    assistanceFragment.getAgreement(),
                    CompanyAgreement.class));
            assistanceFragment.acceptBlock.execute(agreement);
        }
        // The agreement screen is closed after its block has run; onRefuse does the same.
        this.fragmentStackController.popFragment();
    }

    @Override
    public void onRefuse(@NonNull AgreementFragment fragment) {
        // The app cannot be used without the service agreement.
        if (fragment == getFragments().serviceAgreement.opt()) {
            this.finish();
            return;
        }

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
        // Pushed directly, so each tapped link adds a new web view on top.
        this.fragmentStackController.pushFragment(webViewFragment);
    }

    /*
    Sign-in, sign-up and validation.
     */

    @Override
    public void onWelcomeReady() {
        // The welcome screen reports every resume; only the first one starts the session.
        if (this.mStartingUp || Persistence.isExpertModeActive()) {
            return;
        }
        // Set before the start-up, so a resume while it runs does nothing.
        this.mStartingUp = true;
        this.startUp();
    }

    @Override
    public void onLogin(String user, String pass) {
        // If either field is missing, an alert is shown and nothing is sent.
        if (Strings.isNullOrEmptyString(user) || Strings.isNullOrEmptyString(pass)) {
            DialogManager.presentAlert(getString(R.string.email_alert_title), getString(R.string.error_general_failure_reason_missing_data), new Dialogs.Button(getString(R.string.general_ok)), null, null);
            return;
        }

        final Customer customer = new Customer();
        customer.userName = user;
        customer.password = pass;
        // true lets a failed sign-in offer sign-up with the same credentials.
        this.signIn(customer, true);
    }

    @Override
    public void onLoginRecoverPassword() {
        presentFragment(this.getPasswordRecoveryFragment());
    }

    @Override
    public void onRegisterEmail() {
        presentFragment(this.getSignInEmailFragment());
    }

    @Override
    public void onRegisterGoogle() {
        // Google's sign-in screen answers in onActivityResult with the chosen account and its ID token.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        // The ID token is requested for the server's client id, together with the e-mail address.
        this.startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    /**
     * The Google account's ID token signs a new member up (or finds the one made before), who is then signed in.
     */
    private void onGoogleSignInResult(@Nullable Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // A failed task or a missing token ends here with an alert; getResult is read only after a
        // success.
        String token = task.isSuccessful() ? task.getResult().getIdToken() : null;
        if (token == null) {
            Logger.logError(getLogTag(), "Failed to sign in with Google.", task.getException());
            DialogManager.presentAlert(getString(R.string.error_general_description), getString(R.string.sign_in_google_not_available), new Dialogs.Button(getString(R.string.general_ok)), null, null);
            return;
        }
        // The overlay stays until the sign-in started by newSignUpCompletion reports back.
        this.setOverlayHidden(false);
        CustomerCoreManager.getSharedInstance().signUpWithSocial(token, this.isMarketingAccepted(), this.newSignUpCompletion());
    }

    @Override
    public void onRegisterSMSCode(String smsCode) {
        this.setOverlayHidden(false);
        // No first argument is given; only the code is sent.
        CustomerCoreManager.getSharedInstance().signUpWithSMSCode(null, smsCode, this.isMarketingAccepted(), this.newSignUpCompletion());
    }

    @Override
    public void onRegistration(String firstName, String lastName) {
        if (Strings.isNullOrEmptyString(firstName) || Strings.isNullOrEmptyString(lastName)) {
            DialogManager.presentAlert(getString(R.string.error_general_description), getString(R.string.error_general_failure_reason_missing_data), new Dialogs.Button(getString(R.string.general_ok)), null, null);
            return;
        }

        // Reuses the member that presentSignUpFragment started, keeping its credentials, or begins
        // a new one.
        Customer customer = Utilities.replaceIfNull(this.mSignUpCustomer, Customer::new);
        customer.isGuest = false;
        customer.firstName = firstName;
        customer.lastName = lastName;
        this.mSignUpCustomer = customer;

        this.getSignUpEmailCheckFragment().setCustomer(customer);
        presentFragment(this.getSignUpEmailCheckFragment());
    }

    @Override
    public void onCheckEmail(String email) {
        final Customer customer = this.mSignUpCustomer;
        // The names step must have come first. Without it, or without an e-mail, only an alert is
        // shown.
        if (customer == null || Strings.isNullOrEmptyString(email)) {
            DialogManager.presentAlert(getString(R.string.error_general_description), getString(R.string.error_general_failure_reason_missing_data), new Dialogs.Button(getString(R.string.general_ok)), null, null);
            return;
        }
        // The e-mail address becomes the user name.
        customer.userName = email;

        this.setOverlayHidden(false);
        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        CustomerCoreManager.getSharedInstance().signUpWithEmail(customer.firstName, customer.lastName, email, customer.password, this.isMarketingAccepted(), new Blocks.Completion<>(
                result -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // The new member is kept, with the password it was created with, while the
                    // e-mail is validated.
                    result.password = Utilities.replaceIfNull(result.password, customer.password);
                    Persistence.saveCustomer(result);
                    activity.mSignUpCustomer = result;
                    activity.setOverlayHidden(true);
                    // The validation screen follows; its onValidate signs the saved member in.
                    activity.presentFragment(activity.getSignUpEmailValidationFragment());
                })),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Failed to sign up.", error);
                    activity.setOverlayHidden(true);
                    DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        ));
    }

    @Override
    public void onValidate() {
        // Once the link in the e-mail is opened, the new member can sign in.
        Utilities.ifLet(this.mSignUpCustomer, customer -> this.signIn(customer, false));
    }

    @Override
    public void onValidateCheckEmail() {
        try {
            // Opens the main screen of an e-mail app in its own task, where the validation message
            // can be read.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Logger.logWarning(getLogTag(), "No e-mail app found.", e);
        }
    }

    /*
    Identities.
     */

    @Override
    public void onHomeAccounts() {
        presentFragment(this.getIdentitySelectionFragment());
    }

    @Override
    public void onAccountAddUser() {
        presentFragment(this.getFragments().getSignInModeSelection().get());
    }

    @Override
    public void onAccountDeleteUser(Customer customer) {
        // Read before the deletion, since afterwards the identity is gone.
        final boolean wasDefault = Persistence.isDefaultCustomer(customer.code);

        // The server deletion is not waited for; the local copy is removed at once.
        CustomerCoreManager.getSharedInstance().getNetworkInterface().deleteCustomer(customer.code, customer.password,
                () -> Logger.logInfo(getLogTag(), "Customer deletion sent."));
        Persistence.deleteCustomer(customer.code);

        // Deleting the identity in use leaves the app with a new guest identity.
        if (wasDefault) {
            // With no default, signIn() creates a new guest.
            Persistence.setDefaultCustomer(null);
            this.signIn();
        }
        // The list is refreshed whether or not the default changed.
        this.onAccountGetList();
    }

    @Override
    public void onAccountGetList() {
        this.getIdentitySelectionFragment().onCoreIndList(Persistence.getCustomers());
    }

    @Override
    public void onAccountUserSelected(Customer customer) {
        // Picking the identity already in use just closes the list.
        if (Persistence.isDefaultCustomer(customer.code)) {
            this.fragmentStackController.popFragment();
            return;
        }
        this.signIn(customer, false);
    }

    /*
    Company selection.
     */

    @Override
    public void onHomeCompany() {
        presentFragment(this.getFragments().getCompanySelection().get());
    }

    @Override
    public void onSelectCompanyGetList(String text) {
        WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        CustomerCoreManager.getSharedInstance().getNetworkInterface().searchCompanies(text, new Blocks.Completion<>(
                companies -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // A null answer shows an empty list.
                    List<Company> result = companies == null ? Collections.emptyList() : Arrays.asList(companies);
                    // The selection screen may be gone by the time the answer comes.
                    Utilities.ifLet(activity.getFragments().getCompanySelection().opt(), fragment -> fragment.setCompanies(result));
                })),
                error -> Logger.logError(getLogTag(), "Failed to search companies.", error)
        ));
    }

    @Override
    public void onSelectCompanyInvite() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.invite_company_text_format, this.getString(R.string.app_name)));
        shareIntent.setType("text/plain");
        // The chooser has no title.
        this.startActivity(Intent.createChooser(shareIntent, null));
    }

    @Override
    public void onSelectCompanySelected(Company company) {
        // Stored at once. The skin is applied in the background, and a failure is only logged.
        Persistence.setDefaultCompany(company);
        AppSkin.applySkin(company.code, new Blocks.Completion<>(
                (Blocks.FailureBlock) error -> Logger.logError(getLogTag(), "Failed to apply the app skin.", error)
        ));
        popUpToHomeFragment();
    }

    /*
    Home.
     */

    @Override
    public void onGetGPS() {}

    @Override
    public void onHistoryGetList() {
        this.getHistoryFragment().onCoreIndList(Persistence.getHistoryRecords());
    }

    @Override
    public void onHomeChat() {
        this.presentChatFragment();
    }

    @Override
    public void onHomeChat(String company, String user) {}

    @Override
    public void onHomeQueue(String qrCode) {
        final Company company = Persistence.getDefaultCompany();
        // Without a default company, the company selection is shown instead.
        if (company == null) {
            this.onHomeCompany();
            return;
        }

        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        // Companies with group selection pick a group or an expert first; the others enter the
        // company queue directly.
        final Blocks.Block proceed = () -> Utilities.ifLet(reference.get(), activity -> {
            if (company.isQueueGroupSelectionEnabled) {
                activity.presentQueueSelectionFragment(company);
            }
            else {
                activity.enterQueue(company, null, null);
            }
        });

        // A PIN, when needed, is checked before either step.
        if (company.isQueuePINNeeded) {
            this.requestQueuePIN(company, proceed);
        }
        else {
            proceed.execute();
        }
    }

    @Override
    public void onHomeQueue(String company, String user) {}

    @Override
    public void onHomeWorkflowsButtonVisibilityChanged(boolean visible) {
        this.mWorkflowsButtonVisible = visible;
        this.updateWorkflowsButtonVisibility();
    }

    /*
    Queue.
     */

    private void requestQueuePIN(@NonNull Company company, @NonNull Blocks.Block completion) {
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        DialogManager.presentForm(
                getString(R.string.av_queue_pin_title),
                null,
                Collections.singletonList((Dialogs.FormFieldConfigurator) textField -> {
                }),
                new Dialogs.FormButton(getString(R.string.general_ok), textFields -> {
                    // The text of the form's only field, trimmed.
                    final String pin = textFields[0].getText().toString().trim();
                    // The server checks the PIN. Success goes on with proceed on the UI thread, a
                    // refusal shows an alert, and Cancel does nothing.
                    CustomerCoreManager.getSharedInstance().getNetworkInterface().validateCompanyQueuePIN(company.code, pin, new Blocks.SimpleCompletion(
                            () -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(completion::execute)),
                            error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                                DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                            }))
                    ));
                }),
                null,
                new Dialogs.FormButton(getString(R.string.general_cancel))
        );
    }

    private void presentQueueSelectionFragment(@NonNull Company company) {
        final CustomerAssistanceQueueSelectionFragment fragment = getFragments().getAssistanceQueueSelection().get();
        fragment.setCompany(company);
        // Old lists are cleared and the spinner is shown until the fetch answers.
        fragment.setQueueLists(null);
        fragment.setActivityIndicatorViewHidden(false);
        presentFragment(fragment);

        final Customer customer = Persistence.getDefaultCustomer();
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        // Without a default customer, a null customer code is sent.
        CustomerCoreManager.getSharedInstance().getNetworkInterface().fetchCompanyQueueLists(customer == null ? null : customer.code, null, company.code, new Blocks.Completion<>(
                (AssistanceQueueListsData lists) -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    fragment.setActivityIndicatorViewHidden(true);
                    fragment.setQueueLists(lists);
                })),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Failed to fetch the queue lists.", error);
                    fragment.setActivityIndicatorViewHidden(true);
                    // On failure, the selection screen, which is expected to be on top, is popped.
                    activity.fragmentStackController.popFragment();
                    DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        ));
    }

    /**
     * Enters the company queue, the queue of a group, or the queue of an expert, and shows the
     * waiting screen once the server confirms.
     */
    private void enterQueue(@NonNull Company company, @Nullable AssistanceQueueListsData.Group group, @Nullable AssistanceQueueListsData.Expert expert) {
        this.setOverlayHidden(false);

        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        final Blocks.Completion<com.dorvano.data.AssistanceEnterQueueData> completion = new Blocks.Completion<>(
                result -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    activity.setOverlayHidden(true);

                    CustomerAssistanceQueueFragment fragment = activity.getFragments().getAssistanceQueue().get();
                    fragment.setCompany(company);
                    fragment.setGroup(group);
                    fragment.setExpert(expert);
                    // A fresh entry is never paused; only a paused assistance sets the flag.
                    fragment.setPaused(false);
                    // Popping to home first leaves home then queue, whichever screen asked.
                    activity.popUpToHomeFragment();
                    activity.presentFragment(fragment);
                })),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Failed to enter the queue.", error);
                    activity.setOverlayHidden(true);
                    DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        );

        CustomerCoreManager ins = CustomerCoreManager.getSharedInstance();
        // A group takes precedence over an expert; with neither, the company queue is entered.
        if (group != null) {
            ins.enterCompanyGroupQueue(company.code, group.identifier, null, completion);
        }
        else if (expert != null) {
            ins.enterCompanyExpertQueue(company.code, expert.email, null, completion);
        }
        else {
            ins.enterCompanyQueue(company.code, null, completion);
        }
    }

    @Override
    public void onExpertSelected(CustomerAssistanceQueueSelectionFragment fragment, AssistanceQueueListsData.Expert expert) {
        // Without a company on the fragment, no queue is entered.
        Utilities.ifLet(fragment.getCompany(), company -> this.enterQueue(company, null, expert));
    }

    @Override
    public void onGroupSelected(CustomerAssistanceQueueSelectionFragment fragment, AssistanceQueueListsData.Group group) {
        Utilities.ifLet(fragment.getCompany(), company -> this.enterQueue(company, group, null));
    }

    @Override
    public void onCallPhoneNumber(CustomerAssistanceQueueFragment fragment, String phoneNumber) {
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        // Only a failure is handled, with an alert.
        AppDelegate.getSharedInstance().callPhoneNumber(phoneNumber, new Blocks.SimpleCompletion(
                (Blocks.FailureBlock) error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    DialogManager.presentAlert(activity.getString(R.string.error_general_description), activity.getString(R.string.av_queue_call_not_available_error_dialog_text), new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        ));
    }

    @Override
    public void onComposeChatMessage(CustomerAssistanceQueueFragment fragment, String companyName, String expertName) {
        this.presentChatFragment();
    }

    @Override
    public void onExitQueue(CustomerAssistanceQueueFragment fragment) {
        // The server exit is not waited for; the screen closes at once.
        CustomerCoreManager.getSharedInstance().exitCompanyQueue(() -> Logger.logInfo(getLogTag(), "Queue exited."));
        if (this.fragmentStackController.isFragmentInStack(fragment)) {
            popUpToHomeFragment();
        }
    }

    /*
    Assistance.
     */

    @Override
    public void onConnectionEnd(int rating) {
        // A skipped rating (0) sends nothing.
        AssistanceFeedback feedback = AssistanceFeedback.get(rating);
        if (feedback != null) {
            CustomerCoreManager.getSharedInstance().getNetworkInterface().sendAssistanceFeedback(feedback,
                    () -> Logger.logInfo(getLogTag(), "Assistance feedback sent."));
        }

        // A single assistance ends the app once it is rated.
        if (this.mSingleAssistanceModeEnabled) {
            this.finish();
            return;
        }
        popUpToHomeFragment();
    }

    @Override
    public void sendCheckSessionCode(String sessionCode) {
        // The stored default company code is used, or else the flavor's company code.
        final String companyCode = Utilities.replaceIfNull(Persistence.getDefaultCompanyCode(), AppFlavor.get().getCompanyCode());

        this.setOverlayHidden(false);
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        CustomerCoreManager.getSharedInstance().getNetworkInterface().checkSessionCode(sessionCode, companyCode, new Blocks.SimpleCompletion(
                () -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // The expert starts the session once the code is accepted.
                    Persistence.setCustomerLastValidatedSessionCode(sessionCode);
                    activity.setOverlayHidden(true);
                    Toast.makeText(activity, R.string.connection_in_progress, Toast.LENGTH_LONG).show();
                })),
                error -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    Logger.logError(activity.getLogTag(), "Session code refused.", error);
                    activity.setOverlayHidden(true);
                    DialogManager.presentAlert(activity.getString(R.string.customer_home_session_code_header), activity.getString(R.string.error_acd_start_session_description), new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                }))
        ));
    }

    @Override
    public void sendOperatorStartAssistance(SessionCode sessionCode) {}

    /*
    Chat.
     */

    /**
     * Presents the chat now if this activity is in front, otherwise as soon as it resumes.
     */
    public void presentChatFragmentAsSoonAsPossible() {
        if (this.isActivityResumed()) {
            // Posted to the UI thread, since callers may run elsewhere.
            this.runOnUiThread(this::presentChatFragment);
        }
        else {
            this.mShouldPresentChatFragment = true;
        }
    }

    /**
     * The chat fragment finishes the incoming message handler's pending operation when it
     * resumes; when it will not resume (no company, or already in front) it is finished here, so
     * the handler's queue goes on.
     */
    public void presentChatFragment() {
        if (Persistence.getDefaultCompany() == null) {
            CustomerIncomingChatMessageHandler.getSharedInstance().finishPendingAsyncOperation();
            return;
        }

        CustomerChatRoomFragment fragment = getFragments().getChat().get();
        // If the chat is already in the stack, presentFragment pops back to it.
        presentFragment(fragment);
        if (fragment.isResumed()) {
            CustomerIncomingChatMessageHandler.getSharedInstance().finishPendingAsyncOperation();
        }
    }

    @Override
    public void onChatSendMessage(OldChatMessage message) {
        // Stored as not sent; ChatRoomsSyncer sends it when the customer is online.
        ChatRoomsStore.insertMessage(message);
    }

    @Override
    public void onChatWritingChanged(CustomerChatRoomFragment sender, boolean writing) {
        // Only the start of writing is sent to the company.
        final String companyCode = Persistence.getDefaultCompanyCode();
        if (!writing || Strings.isNullOrEmptyString(companyCode)) {
            return;
        }

        CustomerCoreManager.getSharedInstance().getNetworkInterface().sendChatRoomWritingMessageNotification(companyCode, new Blocks.SimpleCompletion(
                (Blocks.FailureBlock) e -> Logger.logWarning(getLogTag(), "Failed to send chat room writing message notification.", e)
        ));
    }

    @Override
    public void presentPictureFragmentForMessage(ExpertChatChannelFragment sender, ChatO2OMessage message) {}

    /**
     * The peer's writing label is shown for ten seconds after each writing notification, and
     * hidden as soon as a message comes.
     */
    private void setPeerWriting(String peer, boolean writing) {
        // The previous timeout is cancelled, so each notification restarts the 10 s count.
        Utilities.ifLet(this.mPeerWritingTimeout, Handlers::removeCallbackFromMainHandler);
        this.mPeerWritingTimeout = null;

        final CustomerChatRoomFragment fragment = getFragments().getChat().opt();
        if (fragment == null) {
            return;
        }

        // When not writing, the peer is cleared and the label hidden.
        fragment.setPeer(writing ? peer : null);
        fragment.setPeerWritingLabelHidden(!writing);

        if (writing) {
            WeakReference<CustomerActivity> reference = new WeakReference<>(this);
            // The timeout hides the label by calling this method with false, which also clears the
            // stored runnable.
            this.mPeerWritingTimeout = () -> Utilities.ifLet(reference.get(), activity -> activity.setPeerWriting(null, false));
            Handlers.postOnMainHandler(this.mPeerWritingTimeout, 1000 * CHAT_WRITING_TIME_INTERVAL);
        }
    }

    private void handleChatRoomMessageReceived(@NonNull ChatRoomMessage chatRoomMessage, String companyName, boolean sentAsNotification) {
        // Writing notifications only show the label; they never reach the message handler.
        if (chatRoomMessage.getType() == ChatRoomMessage.Type.WRITING) {
            this.setPeerWriting(chatRoomMessage.getSender(), true);
            return;
        }

        OldChatMessage chatMessage = OldChatMessage.newOldChatMessageFromChatRoomMessage(chatRoomMessage, false);
        // Messages that cannot be converted are dropped.
        if (chatMessage == null) {
            return;
        }

        // A real message hides the writing label at once.
        this.setPeerWriting(null, false);

        // The company is built from the room's company code and the name sent with the event.
        final Company company = new Company(chatRoomMessage.getRoomID().companyCode);
        company.name = companyName;
        CustomerIncomingChatMessageHandler.getSharedInstance().handleIncomingChatMessage(chatMessage, sentAsNotification, company);
    }

    /*
    Images.
     */

    private void presentImageEditor(Bitmap image) {
        ImageEditorActivity.startActivityForResult(this, image, false);
    }

    private void presentImageEditor(final ChatRoomMessage message) {
        OldChatMessage value = OldChatMessage.newOldChatMessageFromChatRoomMessage(message, true);
        // requireNonNull throws a NullPointerException if the message cannot be converted.
        ImageEditorActivity.updatePicture(this, Objects.requireNonNull(value));
    }

    private void presentImageViewer(final ChatRoomMessage message) {
        OldChatMessage result = OldChatMessage.newOldChatMessageFromChatRoomMessage(message, true);
        // A message that cannot be converted opens nothing.
        Utilities.ifLet(result, this::presentImageViewer);
    }

    @Override
    public void presentImageViewer(OldChatMessage message) {
        final ImageViewerFragment fragment = this.getFragments().imageViewer.get();
        fragment.setMessage(message);
        presentFragment(fragment);
    }

    /*
    Workflows.
     */

    /**
     * A workflow or execution card of the chat opens the workflows screen only while the server
     * still has it (the execution when given, else the workflow).
     */
    private void presentCheckedWorkInstructions(@NonNull String workflowID, @Nullable String workflowExecutionID) {
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        Blocks.Completion<Boolean> completion = new Blocks.Completion<>(
                exists -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // Anything but true, null included, shows an alert; an error is only logged.
                    if (Boolean.TRUE.equals(exists)) {
                        activity.presentWorkInstructions(workflowID, workflowExecutionID);
                    } else {
                        DialogManager.presentAlert(activity.getString(R.string.error_general_description), null, new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
                    }
                })),
                error -> Logger.logError(getLogTag(), "Failed to check the workflow.", error));
        if (workflowExecutionID != null) {
            CustomerCoreManager.getSharedInstance().checkWorkflowExecutionExistence(workflowExecutionID, completion);
        } else {
            CustomerCoreManager.getSharedInstance().checkWorkflowExistence(workflowID, completion);
        }
    }

    /**
     * Opens the workflows screen, on the given workflow or execution if any. The workflows token
     * is refreshed first.
     */
    private void presentWorkInstructions(@Nullable String workflowID, @Nullable String workflowExecutionID) {
        final WeakReference<CustomerActivity> reference = new WeakReference<>(this);
        CustomerCoreManager.getSharedInstance().updateWorkflowsJWTToken(new Blocks.Completion<>(
                token -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
                    // Without a token, the workflows screen is not opened.
                    if (Strings.isNullOrEmptyString(token)) {
                        Logger.logError(activity.getLogTag(), "Failed to open the workflows: missing token.");
                        return;
                    }

                    LayoutResourcesFactory factory = LayoutResourcesFactory.getSharedInstance();
                    // The alpha byte is masked off and six hex digits are kept, so 0xFF1E88E5
                    // becomes #1E88E5. A missing top bar colour gives #000000, and a missing
                    // button text colour gives #FFFFFF.
                    String primaryColor = String.format(Locale.US, "#%06X", 0xFFFFFF & Utilities.replaceIfNull(factory.tryGetTopBarBackgroundColor(activity), 0));
                    String secondaryColor = String.format(Locale.US, "#%06X", 0xFFFFFF & Utilities.replaceIfNull(LayoutResourcesFactory.Helper.getButtonTextColor(activity), 0xFFFFFF));
                    WorkflowsActivity.Parameters parameters = new WorkflowsActivity.Parameters(
                            URIs.getServerURI(),
                            Locale.getDefault().getLanguage(),
                            token,
                            workflowID,
                            workflowExecutionID,
                            new WorkflowsActivity.Parameters.Theme(primaryColor, secondaryColor));
                    activity.startActivity(WorkflowsActivity.newIntent(activity, parameters));
                })),
                error -> Logger.logError(getLogTag(), "Failed to update the workflows token.", error)
        ));
    }

    /*
    Options, settings, menu.
     */

    @Override
    public void onSettingsSave(String serverHost, boolean isMediaPrivacyAllowed, boolean isARCoreEnabled) {
        SettingsFragment fragment = this.getFragments().settings.get();
        // These two flags are saved whether or not the host changes.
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
        // An unchanged host only closes the screen.
        if (serverHost.equals(serverHostToCompare)) {
            this.fragmentStackController.popFragment();
            return;
        }

        // The spinner stays until the host change has an outcome.
        fragment.setActivityIndicatorViewHidden(false);

        Blocks.Block successContinuation = () -> this.runOnUiThread(() -> {
            // The company and its skin belong to the old server; the customer signs in again on
            // the new one.
            Persistence.setDefaultCompany(null);
            AppSkin.removeSkin(null);

            // Home replaces the whole stack before the customer signs in on the new host.
            this.presentHomeFragment();
            this.signIn();
        });

        Blocks.ErrorBlock errorContinuation = (error) -> this.runOnUiThread(() -> {
            // A host that cannot be validated shows an alert; the settings screen stays open.
            DialogManager.presentAlert(this.getString(R.string.general_error), this.getString(R.string.error_network_server_host_failure_reason_not_validated), new Dialogs.Button(this.getString(R.string.general_ok)), null, null);
        });

        // Passed as the third block to changeServerHost, so the spinner is hidden whichever way
        // the change ends.
        Blocks.Block completionContinuation = () -> this.runOnUiThread(() -> fragment.setActivityIndicatorViewHidden(true));

        CustomerCoreManager.getSharedInstance().changeServerHost(serverHost, new Blocks.SimpleCompletion(
                successContinuation,
                errorContinuation,
                completionContinuation
        ));
    }

    @Override
    public void onSettingsSave() {
        final SettingsFragment fragment = this.getFragments().settings.get();
        // Reads the values back from the settings screen.
        this.onSettingsSave(fragment.getServerHost(), fragment.isPrivacyAllowed(), fragment.isARCoreEnabled());
    }

    private void onActionSettings() {
        SettingsFragment fragment = this.getFragments().settings.get();
        // The stored values are put on the screen before it is shown.
        fragment.setPrivacyAllowed(Persistence.isSettingsMediaPrivacyAllowed());
        fragment.setServerHost(Persistence.getSettingsServerHost());

        presentFragment(fragment);
        // Reloading rebuilds the view, so it shows these values even when the fragment was already
        // on top.
        this.fragmentStackController.reloadTopFragment();
    }

    private void onActionAbout() {
        final AboutFragment fragment = this.getFragments().about.get();
        presentFragment(fragment);
    }

    private void onActionHelp() {
        final HelpFragment fragment = this.getFragments().help.get();
        presentFragment(fragment);
    }

    private void onActionHistory() {
        presentFragment(this.getHistoryFragment());
    }

    private void onActionPrivacy() {
        presentFragment(this.getPrivacyFragment());
    }

    private void onActionTerms() {
        presentFragment(this.getTermsFragment());
    }

    /*
    App lifecycle.
     */

    @Override
    public void onApplicationDidEnterBackground(@NonNull BackgroundStateMonitor monitor) {
        // The connection is kept while a session runs, a chat file is being picked, the customer
        // waits in a queue, or the expert area is open.
        CustomerAssistanceQueueFragment queueFragment = getFragments().getAssistanceQueue().opt();
        // The customer counts as queued while the queue screen is in the stack.
        boolean isQueued = queueFragment != null && this.fragmentStackController.isFragmentInStack(queueFragment);
        if (this.isAVSessionActive() || this.isFetchingChatFile() || isQueued || this.mStartingUp || Persistence.isExpertModeActive()) {
            return;
        }

        // Remembered so that coming back to the foreground signs in again.
        this.mShouldSignInOnApplicationWillEnterForeground = true;
        CustomerCoreManager.getSharedInstance().signOut(true, new Blocks.SimpleCompletion(
                (error) -> Logger.logWarning(getLogTag(), "Failed to sign out properly.", error)
        ));
    }

    @Override
    public void onApplicationDidEnterForeground(@NonNull BackgroundStateMonitor monitor) {
        // Only a background sign-out, outside the expert area, leads to a sign-in here.
        if (!this.mShouldSignInOnApplicationWillEnterForeground || Persistence.isExpertModeActive()) {
            return;
        }
        // Cleared first, so the sign-in runs once per return.
        this.mShouldSignInOnApplicationWillEnterForeground = false;

        Customer customer = Persistence.getDefaultCustomer();
        if (customer == null) {
            // Without a default customer, nothing is signed in.
            return;
        }
        CustomerCoreManager.getSharedInstance().signIn(customer, this.isMarketingAccepted(), new Blocks.Completion<>(
                (Blocks.FailureBlock) error -> Logger.logError(getLogTag(), "Failed to sign in again.", error)
        ));
    }

    /*
    Delegates and observers.
     */

    private CustomerCoreManagerObserver getCustomerCoreManagerObserver() {
        // Always the same instance, which removeObserver in onDestroy relies on.
        return _customerCoreManagerObserver.get(this);
    }

    /**
     * Passes the chat room's image, viewer and workflow requests on to the activity's private
     * methods through execute.
     */
    private static class ChatRoomFragmentDelegate extends
            BaseObserver<CustomerActivity> implements
            CustomerChatRoomFragment.ChatRoomsDelegate,
            CustomerChatRoomFragment.ImageDelegate,
            CustomerChatRoomFragment.WorkInstructionsDelegate {
        public ChatRoomFragmentDelegate(CustomerActivity observed) {
            super(observed);
        }

        @Override
        public void presentImageEditor(final CustomerChatRoomFragment sender, final Bitmap image) {
            this.execute((observed) -> observed.presentImageEditor(image));
        }

        @Override
        public void presentImageEditor(final CustomerChatRoomFragment sender, final ChatRoomMessage message) {
            this.execute((observed) -> observed.presentImageEditor(message));
        }

        @Override
        public void presentImageViewer(CustomerChatRoomFragment sender, ChatRoomMessage message) {
            this.execute((observed) -> observed.presentImageViewer(message));
        }

        @Override
        public void presentWorkInstructions(CustomerChatRoomFragment sender, ChatRoomMessage.Workflow workflow) {
            // A workflow card has no execution, so the workflow itself is checked.
            this.execute((observed) -> observed.presentCheckedWorkInstructions(workflow.uniqueID, null));
        }

        @Override
        public void presentWorkInstructions(CustomerChatRoomFragment sender, ChatRoomMessage.WorkflowExecution workflowExecution) {
            this.execute((observed) -> observed.presentCheckedWorkInstructions(workflowExecution.workflow.uniqueID, workflowExecution.uniqueID));
        }
    }

    /**
     * Relays core manager events to the activity. UI work is posted to the UI thread, since these
     * callbacks may arrive on other threads.
     */
    private static class CustomerCoreManagerObserver extends BaseObserver<CustomerActivity> implements CustomerCoreManager.Observer {
        public CustomerCoreManagerObserver(@NonNull CustomerActivity observed) {
            super(observed);
        }

        @Override
        public void onAssistanceKicked(CustomerCoreManager manager, AssistanceKickedData data) {
            // Removed from the queue by the expert: the waiting screen is closed.
            this.execute(activity -> activity.runOnUiThread(() -> {
                CustomerAssistanceQueueFragment fragment = activity.getFragments().getAssistanceQueue().opt();
                // Only when the queue screen is still in the stack is the customer sent back to
                // home.
                if (fragment != null && activity.fragmentStackController.isFragmentInStack(fragment)) {
                    activity.popUpToHomeFragment();
                }
            }));
        }

        @Override
        public void onChatRoomMessageReceived(CustomerCoreManager manager, ChatRoomMessage chatRoomMessage, String companyName, boolean sentAsNotification) {
            // Customer chat messages are handled only in the customer role.
            if (Persistence.isExpertModeActive()) {
                return;
            }
            this.execute(activity -> activity.runOnUiThread(() -> activity.handleChatRoomMessageReceived(chatRoomMessage, companyName, sentAsNotification)));
        }

        @Override
        public void onReconnectingChanged(CustomerCoreManager manager, boolean isReconnecting) {
            // setHavingNetworkIssues switches to the UI thread itself.
            this.execute(activity -> activity.setHavingNetworkIssues(isReconnecting));
        }
    }
}
