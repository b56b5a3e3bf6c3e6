/*
 * Acts as the Android Application object. At startup it sets up logging, crash reporting, device
 * and network monitors. It tracks which activity is started, resumed, or is a CustomerActivity, so
 * that dialogs have a window to attach to, and it serves as the delegate that turns chat syncer
 * requests into network calls. A weak static reference, set in the constructor, lets other code
 * reach the instance through getSharedInstance. Chat messages arrive as OldChatMessage, are
 * converted to ChatRoomMessage, sent with the customer's or the expert's stored credentials
 * depending on Persistence.isExpertModeActive, and the reply is converted back before the
 * completion runs.
 */
package com.dorvano.client.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.workflows.WorkflowsHost;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.Language;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.LogcatMonitor;
import com.dorvano.logs.Logger;
import com.dorvano.network.utilities.NetworkReachabilityMonitor;
import com.dorvano.persistence.ChatChannelsSyncer;
import com.dorvano.persistence.ChatRoomsSyncer;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Device;
import com.dorvano.utilities.Smartglasses;
import com.dorvano.video.InputManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Lifecycle callback registration and both chat syncer delegate assignments happen in onCreate,
 * not in the constructor.
 */
public class AppDelegate extends AppRoot implements
    Application.ActivityLifecycleCallbacks,
    ChatRoomsSyncer.Delegate,
    ChatChannelsSyncer.Delegate,
        ReactApplication {

    /**
     * Weak so that the static field alone does not keep the instance reachable; it is assigned in
     * the constructor, which the platform runs when it creates the Application for the process.
     */
    private static WeakReference<AppDelegate> _sharedInstance;
    public static boolean shouldPresentChatOperatorFragmentAsSoonAsPossible;

    private CountDownTimer _countDownTimer;
    private final long AUTO_CLOSE_TIME = 10000L;

    @Override
    public Icon getAppIcon() {
        // requireNonNull makes a missing launcher icon fail at once with NullPointerException
        // instead of returning null.
        return Objects.requireNonNull(AppResources.getIcon(this,R.mipmap.ic_launcher));
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public String getMediaProjectionServiceNotificationText(){
        return getString(R.string.media_projection_service_notification_text);
    }

    @Override
    public boolean isCloneApp() {
        return AppFlavor.get().isCloneApp();
    }

    @Override
    public boolean isSmartglasses() {
        // True when smartglasses support is statically active or an Iristick headset is connected
        // right now, so the answer can change at runtime as a headset connects or disconnects.
        return Smartglasses.IS_SUPPORT_ACTIVE || Iristick.isHeadsetConnected();
    }

    @Override
    public boolean isWebSocketSupportEnabled() {
        return AppFlavor.get().isWebSocketSupportEnabled();
    }

    /**
     * Throws RuntimeException if the constructor never ran or the instance was collected, so
     * callers never receive null.
     */
    public static synchronized AppDelegate getSharedInstance() {
        AppDelegate weakSharedInstance = Utilities.unwrapObject(_sharedInstance);

        if (weakSharedInstance == null) {
            throw new RuntimeException("Missing the shared application instance.");
        }
        return weakSharedInstance;
    }

    public AppDelegate() {
        super();

        _sharedInstance = new WeakReference<>(this);
    }

    /* Methods */

    public void callPhoneNumber(String phoneNumber, Blocks.SimpleCompletion completion) {
        callPhoneNumber(Intent.ACTION_CALL, phoneNumber, completion);
    }

    /**
     * Shared by callPhoneNumber and dialPhoneNumber, which differ only in the action: ACTION_CALL
     * places the call directly, while ACTION_DIAL opens the dialer with the number filled in. On
     * success the completion runs on the main queue. If no activity handles the intent, the
     * completion instead gets a Telephony-domain error with TELEPHONY_CALLS_NOT_AVAILABLE,
     * localized message and reason, and the caught exception as underlyingError.
     */
    private void callPhoneNumber(String intentAction, String phoneNumber, Blocks.SimpleCompletion completion) {
        try {
            // Uri.fromParts encodes the number as an opaque scheme-specific part, so characters
            // such as '#' are escaped rather than parsed as a fragment.
            Intent intent = new Intent(intentAction, Uri.fromParts("tel", phoneNumber, null));
            // Needed because startActivity is called on the application context, not on an
            // Activity; without the flag Android refuses to launch it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            Logger.logInfo(getLogTag(), String.format(Locale.US, "Phone number called. [phoneNumber = '%s']", phoneNumber));

            if (completion != null) {
                completion.execute(OperationQueue.getMainQueue());
            }
        } catch (ActivityNotFoundException e) {
            Logger.logError(getLogTag(), String.format(Locale.US, "Failed to call phone number. [phoneNumber = '%s']", phoneNumber), e);

            if (completion != null) {
                Map<String, Object> errorUserInfo = new HashMap<>();
                errorUserInfo.put("localizedMessage", getString(R.string.general_error));
                errorUserInfo.put("localizedFailureReason", getString(R.string.av_queue_call_not_available_error_dialog_text));
                errorUserInfo.put("underlyingError", e);

                com.jackfelle.jfkit.data.Error error = new com.jackfelle.jfkit.data.Error("Telephony", ErrorCode.TELEPHONY_CALLS_NOT_AVAILABLE.getValue(), null, errorUserInfo);

                completion.executeWithError(error, OperationQueue.getMainQueue());
            }
        }
    }

    public void dialPhoneNumber(String phoneNumber, Blocks.SimpleCompletion completion) {
        callPhoneNumber(Intent.ACTION_DIAL, phoneNumber, completion);
    }

    /* ReactApplication */

    @Override
    public ReactNativeHost getReactNativeHost() {
        return WorkflowsHost.getSharedInstance(this);
    }

    /* Properties */

    private Activity mActiveActivity = null;

    /**
     * The last activity that was started or resumed and has not been stopped since; null when none
     * is in the foreground. Dialog code tries it first.
     */
    public Activity getActiveActivity() {
        return mActiveActivity;
    }

    protected void setActiveActivity(Activity activity) {
        Logger.logDebug(getLogTag(), "setActiveActivity: " + (activity == null ? "null" : Logger.tagForObject(activity)));

        mActiveActivity = activity;
    }

    private CustomerActivity mConnectActivity = null;

    /**
     * The CustomerActivity most recently created; dialog code falls back to it when there is no
     * active activity.
     */
    public CustomerActivity getConnectActivity() {
        return mConnectActivity;
    }

    public void setConnectActivity(CustomerActivity connectActivity) {
        // The identity check skips redundant debug logging when the same reference is set again.
        if (mConnectActivity == connectActivity) {
            return;
        }

        Logger.logDebug(getLogTag(), "setConnectActivity: " + (connectActivity == null ? "null" : Logger.tagForObject(connectActivity)));

        mConnectActivity = connectActivity;
    }

    /**
     * Narrower than the active activity: it is set only on resume and cleared on pause, while the
     * active one stays set from start to stop.
     */
    private Activity mVisibleActivity = null;

    public Activity getVisibleActivity() {
        return mVisibleActivity;
    }

    protected void setVisibleActivity(Activity activity) {
        if (mVisibleActivity == activity) {
            return;
        }

        Logger.logDebug(getLogTag(), "setVisibleActivity: " + (activity == null ? "null" : Logger.tagForObject(activity)));

        mVisibleActivity = activity;
    }

    /* Lifecycle */

    @Override
    public void onCreate() {
        // Order matters: Logger gets its context before the first log line, and Crashlytics
        // collection and the log adapter are in place before the startup message, so that message
        // also reaches crash reports.
        super.onCreate();

        Context context = getApplicationContext();

        Logger.setContext(context);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Every logged value is forwarded as a Crashlytics log entry; the error argument is
        // dropped.
        Logger.setCrashlyticsAdapter((value, error) -> FirebaseCrashlytics.getInstance().log(value));

        String logTag = getLogTag();
        String appVersion = "7.0.9 (397)";
        String osVersion = Build.VERSION.RELEASE;

        Logger.logInfo(logTag, String.format(Locale.US, "Application started. [appVersion = '%s'; device = '%s'; osVersion = '%s']", appVersion, Device.NAME, osVersion));

        LogcatMonitor.getSharedInstance().start(context);

        // Stores the same version string that was just logged as the last launch version.
        Persistence.setLastLaunchAppVersion(appVersion);

        Iristick.init(this);

        // Both syncers get this instance as delegate, which routes their send requests into the
        // callback methods further down.
        ChatRoomsSyncer.setDelegate(this);
        ChatChannelsSyncer.setDelegate(this);

        if (Iristick.isSupportActive()) {
            Iristick.startMonitor();
        }

        // Backend 0 is always enabled; backend 1 follows the flavor's isUSBCameraSupportEnabled
        // flag.
        InputManager.enableBackend(0, true);
        InputManager.enableBackend(1, AppFlavor.get().isUSBCameraSupportEnabled());

        NetworkReachabilityMonitor reachabilityMonitor = NetworkReachabilityMonitor.sharedInstance();

        // The receiver is registered first, then reachability is checked once, so the current
        // state is known without waiting for a connectivity broadcast.
        reachabilityMonitor.registerBroadcastReceiver(this);
        reachabilityMonitor.checkReachability(this);

        // ProviderInstaller updates the Play services security provider; a failure is only logged
        // as a warning, and startup continues with the existing provider.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            Logger.logWarning(logTag, "Failed to update the security provider.", e);
        }

        // Cancel all notifications

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears notifications left over from an earlier run of the process; getSystemService may
        // return null, hence the check.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // Activity tracking begins only after all setup above, and BackgroundStateMonitor starts
        // last.
        registerActivityLifecycleCallbacks(this);

        BackgroundStateMonitor.getSharedInstance().start();
    }

    @Override
    public void onLowMemory() {
        Logger.logDebug(getLogTag(), "onLowMemory");

        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Undoes the onCreate registrations; the Iristick monitor is stopped under the same
        // isSupportActive condition that started it.
        Logger.logDebug(getLogTag(), "onTerminate");

        if (Iristick.isSupportActive()) {
            Iristick.stopMonitor();
        }

        NetworkReachabilityMonitor.sharedInstance().unregisterBroadcastReceiver(this);

        unregisterActivityLifecycleCallbacks(this);

        BackgroundStateMonitor.getSharedInstance().stop();

        LogcatMonitor.getSharedInstance().stop();

        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.logDebug(getLogTag(), " " + "onTrimMemory" + " (" + "level = '" + level + "'" + ")");

        super.onTrimMemory(level);
    }

    /**
     * Shows an alert on the active activity, or on the CustomerActivity when none is active. When
     * neither exists it returns at once, and completion never runs. With no URI there is a single
     * OK button; with one, Cancel runs completion, and the open button first passes the URI to
     * handleOpenURLString and then runs completion.
     */
    public void presentChatMessageDialog(String title, String message, Uri uri, Blocks.Block completion) {
        Activity activity = getActiveActivity();

        if (activity == null) {
            activity = getConnectActivity();

            if (activity == null) {
                return;
            }
        }

        Activity finalActivity = activity;

        // runOnUiThread lets callers use this from any thread, because the dialog must be built
        // and shown on the UI thread.
        activity.runOnUiThread(
                () -> {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(finalActivity);

                    if (title != null) {
                        dialogBuilder.setTitle(title);
                    }

                    if (message != null) {
                        dialogBuilder.setMessage(message);
                    }

                    DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                        if (completion != null) {
                            completion.execute();
                        }
                    };

                    if (uri == null) {
                        dialogBuilder.setPositiveButton(R.string.general_ok, onClickListener);
                    } else {
                        dialogBuilder.setNegativeButton(R.string.general_cancel, onClickListener);
                        dialogBuilder.setPositiveButton(
                                R.string.push_notification_button_open_url,
                                (dialog, which) -> {
                                    handleOpenURLString(uri.toString());

                                    if (completion != null) {
                                        completion.execute();
                                    }
                                });
                    }

                    dialogBuilder.create().show();
                });
    }

    /**
     * Only logs the notification; no UI is shown and no URL is opened here.
     */
    public void handlePushNotification(String title, String message, String notificationURLString) {
        Logger.logDebug(getLogTag(), String.format(Locale.US, "Notification received. [title = '%s'; message = '%s'; url = '%s']", title, message, notificationURLString));
    }

    /**
     * Replaces the ACTY_SESSIONID placeholder with the web token of the expert operator in expert
     * mode, or of the customer otherwise. It then parses the string, adds an http scheme when none
     * is present, and opens it with ACTION_VIEW. A null string or a URI no app can view ends in an
     * error dialog on the active or CustomerActivity window; with neither present, the error is
     * dropped silently.
     */
    public void handleOpenURLString(String URLString) {
        // Kept without the session token so that it can be logged safely.
        String originalURLString = URLString;
        String errorDescription = null;

        if (URLString == null) {
            errorDescription = getString(R.string.error_push_notification_url_failure_reason_missing);
        }

        Uri URL = null;

        if (errorDescription == null) {
            String sessionID = null;

            if (Persistence.isExpertModeActive()) {
                Expert expert = ExpertCoreManager.getSharedInstance().getOperator();

                if (expert != null) {
                    sessionID = expert.webToken;
                }
            } else {
                Customer customer = CustomerCoreManager.getSharedInstance().getCustomer();

                if (customer != null) {
                    sessionID = customer.webToken;
                }
            }

            // Without a token the placeholder is left in the URL unchanged.
            if (sessionID != null) {
                URLString = URLString.replace("ACTY_SESSIONID", sessionID);
            }

            URL = Uri.parse(URLString);

            if (URL == null) {
                errorDescription = getString(R.string.error_push_notification_url_failure_reason_malformed);
            }
        }

        if (errorDescription == null) {
            if (Strings.isNullOrEmptyString(URL.getScheme())) {
                URL = Uri.parse("http://" + URLString);
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, URL);
                // setFlags replaces all intent flags with NEW_TASK, which is required when
                // starting from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logError(getLogTag(), String.format(Locale.US, "Failed to start activity for URL '%s'.", originalURLString), e);
                errorDescription = String.format(getString(R.string.error_push_notification_url_failure_reason), URLString);
            }
        }

        // Uses the same window fallback as presentChatMessageDialog.
        if (errorDescription != null) {
            Activity activity = getActiveActivity();

            if (activity == null) {
                activity = getConnectActivity();

                if (activity == null) {
                    return;
                }
            }

            Activity finalActivity = activity;
            String finalErrorDescription = errorDescription;

            activity.runOnUiThread(
                    () -> {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(finalActivity);
                        dialogBuilder.setTitle(R.string.error_push_notification_url_description);
                        dialogBuilder.setMessage(finalErrorDescription);
                        dialogBuilder.setPositiveButton(R.string.general_ok, null);

                        dialogBuilder.create().show();
                    });
        }
    }

    /**
     * Starts as an empty list; setLanguages stores the caller's reference directly, so later
     * changes the caller makes to that list show up here, and passing null makes the getter return
     * null.
     */
    private List<Language> languages = new ArrayList<>();

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    /**
     * Returns quietly when there is no activity, no input method service or no focused view.
     * HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager == null) {
            return;
        }

        View view = activity.getCurrentFocus();

        if (view == null) {
            return;
        }

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /* ActivityLifecycleCallbacks */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each newly created CustomerActivity replaces the stored one.
        if (activity instanceof CustomerActivity) {
            setConnectActivity((CustomerActivity)activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying any CustomerActivity clears the field, even when a different instance was
        // stored later. For example, if A is created and then B, destroying A leaves no connect
        // activity.
        if (activity instanceof CustomerActivity) {
            setConnectActivity(null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is still the stored one, so a late pause of an old
        // activity cannot wipe a newer one that has already resumed.
        if (getVisibleActivity() == activity) {
            setVisibleActivity(null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setActiveActivity(activity);

        setVisibleActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Set on start as well as on resume, so an activity counts as active for its whole started
        // span.
        setActiveActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only if the stopped activity is still the stored one; during a transition the
        // next activity has usually already been started and stored by this point.
        if(getActiveActivity() == activity){
            setActiveActivity(null);
        }
    }

    // ChatRoomsSyncer.Delegate

    @Override
    public void onChatRoomsSyncerSendChatMessage(
            String chatRoomID, OldChatMessage chatMessage, Blocks.Completion<OldChatMessage> completion) {
        // Converts the syncer's OldChatMessage before sending; a failed conversion ends the call
        // with CONVERSION_ERROR and nothing is sent. The role branch is chosen from
        // Persistence.isExpertModeActive at call time.
        ChatRoomMessage chatRoomMessage
                = OldChatMessage.newChatRoomMessageFromOldChatMessage(chatMessage);

        if (chatRoomMessage == null) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.CONVERSION_ERROR, "Failed to upgrade chat room message."), true);

            return;
        }

        if (Persistence.isExpertModeActive()) {
            onChatRoomsSyncerSendChatMessageForExpert(chatRoomID, chatRoomMessage, completion);
        } else {
            onChatRoomsSyncerSendChatMessageForCustomer(chatRoomID, chatRoomMessage, completion);
        }
    }

    /**
     * Sends with the logged-in customer's own code and web token. A missing customer, code or
     * token each ends with MISSING_DATA before any network call.
     */
    private void onChatRoomsSyncerSendChatMessageForCustomer(
            String chatRoomID, ChatRoomMessage chatRoomMessage,
            Blocks.Completion<OldChatMessage> completion) {
        Customer customer = CustomerCoreManager.getSharedInstance().getCustomer();

        if (customer == null) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing customer."), true);

            return;
        }

        String customerCode = customer.code;

        if (Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing customer code."), true);

            return;
        }

        String customerWebToken = customer.webToken;

        if (Strings.isNullOrEmptyString(customerWebToken)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing webToken."), true);

            return;
        }

        // On success the server's ChatRoomMessage is converted back to OldChatMessage for the
        // syncer, and a failed conversion yields CONVERSION_ERROR instead of a result. Network
        // errors go straight to completion::executeWithError.
        CustomerCoreManager.getSharedInstance().getNetworkInterface().sendChatRoomMessage(
                customerCode, customerWebToken, chatRoomMessage,
                new Blocks.Completion<>(
                        (responseChatRoomMessage) -> {
                            OldChatMessage responseChatMessage
                                    = OldChatMessage.newOldChatMessageFromChatRoomMessage(responseChatRoomMessage, false);

                            if (responseChatMessage == null) {
                                completion.executeWithError(ErrorFactory.newError(
                                        ErrorCode.CONVERSION_ERROR, "Failed to downgrade chat room message."));

                                return;
                            }

                            completion.executeWithResult(responseChatMessage);
                        },
                        completion::executeWithError));
    }

    /**
     * Expert-mode counterpart. It sends as the customer through the expert network interface,
     * using the customerCode and customerWebToken carried on the expert object rather than the
     * expert's own token.
     */
    private void onChatRoomsSyncerSendChatMessageForExpert(
            String chatRoomID, ChatRoomMessage chatRoomMessage,
            Blocks.Completion<OldChatMessage> completion) {
        Expert expert = ExpertCoreManager.getSharedInstance().getOperator();

        if (expert == null) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing expert."), true);

            return;
        }

        String customerCode = expert.customerCode;

        if (Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing customer code."), true);

            return;
        }

        String customerWebToken = expert.customerWebToken;

        if (Strings.isNullOrEmptyString(customerWebToken)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing customer webToken."), true);

            return;
        }

        ExpertCoreManager.getSharedInstance().getNetworkInterface().sendChatRoomMessageAsCustomer(
                customerCode, customerWebToken, chatRoomMessage,
                new Blocks.Completion<>(
                        (responseChatRoomMessage) -> {
                            OldChatMessage responseChatMessage
                                    = OldChatMessage.newOldChatMessageFromChatRoomMessage(responseChatRoomMessage, false);

                            if (responseChatMessage == null) {
                                completion.executeWithError(ErrorFactory.newError(
                                        ErrorCode.CONVERSION_ERROR, "Failed to downgrade chat room message."));

                                return;
                            }

                            completion.executeWithResult(responseChatMessage);
                        },
                        completion::executeWithError));
    }

    @Override
    public void onChatRoomsSyncerSendChatMessageState(
            OldChatMessage chatMessage, Blocks.SimpleCompletion completion) {
        // Converts the message and forwards the state update through the customer network
        // interface in either mode; the completion is handed over unchanged.
        ChatRoomMessage chatRoomMessage
                = OldChatMessage.newChatRoomMessageFromOldChatMessage(chatMessage);

        if (chatRoomMessage == null) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.CONVERSION_ERROR, "Failed to upgrade chat room message."), true);

            return;
        }

        CustomerCoreManager.getSharedInstance().getNetworkInterface().sendChatRoomMessageUpdate(chatRoomMessage, completion);
    }

    @Override
    public void onChatChannelsSyncerSendChatChannelMessage(
            ChatO2OMessage chatMessage, Blocks.Completion<ChatO2OMessage> completion) {
        // Channel messages use only the expert operator's userName and web token. Each missing
        // value ends with MISSING_DATA; otherwise the completion goes to the network call
        // unchanged.
        Expert expert = ExpertCoreManager.getSharedInstance().getOperator();

        if (expert == null) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing expert."), true);

            return;
        }

        String expertName = expert.userName;

        if (Strings.isEmptyString(expertName)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing expert name."), true);

            return;
        }

        String expertWebToken = expert.webToken;

        if (Strings.isNullOrEmptyString(expertWebToken)) {
            completion.executeWithError(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA, "Missing webToken."), true);

            return;
        }

        ExpertCoreManager.getSharedInstance().getNetworkInterface().sendChatChannelMessage(
                expertName, expertWebToken, chatMessage, completion);
    }

    @Override
    public String getAppID() {
        // A hard-coded string, not read from the build or the package name.
        return "com.tootor.acty.client";
    }

    @Override
    public String getAppVersion() {
        // Returns the same literal that onCreate logs and stores through
        // Persistence.setLastLaunchAppVersion; the two must be changed together to stay in step.
        return "7.0.9 (397)";
    }
}
