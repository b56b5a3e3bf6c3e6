/*
 * Drives the expert sign-in flow: the sign-in fragment reports input through the listener methods,
 * and the activity checks it. It blocks a second attempt with the global connecting flag and
 * passes the credentials to the shared ExpertCoreManager. Results arrive in completion callbacks
 * that hold the activity only weakly and post their work to the UI thread. On success the activity
 * stores the expert, sets the connection flags, sets up push notifications and opens
 * ExpertActivity for result; on failure it maps the error chain to an alert. The recovery fragment
 * is pushed onto the same fragment stack and popped once the request completes, and the persisted
 * expert mode flag is set on creation and cleared on every way out.
 */
package com.dorvano.client.layout.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.OnActyLoginFragmentsListener;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.expert.ExpertSignInFragment;
import com.dorvano.client.layout.fragments.expert.ExpertSignInPasswordRecoveryFragment;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * The expert's entry: it signs the expert in and then starts ExpertActivity for result. When
 * ExpertActivity ends with RESULT_OK the expert is signed out, expert mode is left and this
 * activity ends with RESULT_OK too, handing the app back to the customer role.
 */
public class ExpertSignInActivity extends BaseActivity implements OnActyLoginFragmentsListener {
    /**
     * Request code checked in onActivityResult so only the ExpertActivity launch from onSignedIn
     * triggers the sign-out path.
     */
    protected static final int REQUEST_CODE_EXPERT_ACTIVITY = 200;
    /**
     * Created once and reused, so the indicator calls in onSignedIn and onFailedToSignIn reach the
     * same instance that onCreate placed on the stack.
     */
    private ExpertSignInFragment mSignInFragment = null;
    /**
     * Created once on first use; onSendRecoverPassword compares this instance with the top
     * fragment to decide whether to pop.
     */
    private ExpertSignInPasswordRecoveryFragment mPasswordRecoveryFragment = null;

    /*
    Drawer.
     */

    @Override
    protected DrawerActivity.RootViewInstaller getRootViewInstaller() {
        return DrawerActivity.RootViewInstaller.newWithResID(R.layout.expert_sign_in_activity);
    }

    @Override
    protected void onPrepareLayout() {
        super.onPrepareLayout();
        // There is no drawer menu here; the home button only goes back.
        setDrawerLocked(true);
        setActionBarHomeButtonHidden(false);
    }

    @Override
    protected boolean isExpertModeActive() {
        // Reports expert mode as active for this screen without reading the persisted flag.
        return true;
    }

    /*
    Fragments.
     */

    private ExpertSignInFragment getSignInFragment() {
        if (this.mSignInFragment == null) {
            this.mSignInFragment = ExpertSignInFragment.newInstance();
        }
        return this.mSignInFragment;
    }

    private ExpertSignInPasswordRecoveryFragment getPasswordRecoveryFragment() {
        if (this.mPasswordRecoveryFragment == null) {
            this.mPasswordRecoveryFragment = ExpertSignInPasswordRecoveryFragment.newInstance();
        }
        return this.mPasswordRecoveryFragment;
    }

    /*
    Activity lifecycle.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The role-neutral code reads this flag, so it is set for as long as the expert area is
        // open, also when the app is restarted from here.
        Persistence.setExpertModeActive(true);

        // Replaces anything on the stack, so the sign-in fragment is the bottom entry that
        // onBackPressed never pops.
        this.fragmentStackController.replaceFragments(this.getSignInFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes get only the base class handling above.
        if (requestCode != REQUEST_CODE_EXPERT_ACTIVITY) {
            return;
        }

        // ExpertActivity finishes with RESULT_OK to leave the expert area. Any other result (for
        // instance the system ending it) keeps the sign-in screen.
        if (resultCode == Activity.RESULT_OK) {
            // Sign-out is only started here and its completion is not awaited, so the mode flag is
            // cleared and the activity finishes while the request may still be running.
            this.signOut();
            Persistence.setExpertModeActive(false);
            this.setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        FragmentStackController controller = this.fragmentStackController;
        // A stack deeper than one means a pushed fragment such as the recovery screen is on top;
        // back then only pops it and the activity stays open.
        if (controller.getFragmentStack().length > 1) {
            controller.popFragment();
            return;
        }

        // Leaving the sign-in screen leaves the expert role as well.
        Persistence.setExpertModeActive(false);
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button reuses the back logic, so it can finish the activity; the keyboard
            // is hidden after that.
            onBackPressed();
            AppDelegate.hideKeyboard(this);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
    Signing in and out.
     */

    private void signOut() {
        // Sign-out failures are only logged; the expert area is left in any case.
        final ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        // Push notifications are torn down before the sign-out request is made.
        ins.tearDownPushNotifications();

        // The connected flag is cleared at once, before the sign-out completes.
        AppGlobals.setOperatorConnected(false);

        // Copied to a local so the completion lambda holds only the string and not the activity.
        final String logTag = this.getLogTag();
        ins.signOut(true, new Blocks.SimpleCompletion(
                (error) -> Logger.logWarning(logTag, "Failed to sign out properly.", error)
        ));
    }

    private void onSignedIn(final Expert expert) {
        // The signed-in expert is stored as the default expert before the flags change.
        Persistence.setDefaultExpert(expert);

        // Clearing connecting lets a later onLoginOperator call start a new attempt.
        AppGlobals.setOperatorConnected(true);
        AppGlobals.setOperatorConnecting(false);
        AppGlobals.setOperatorReconnecting(false);

        this.getSignInFragment().setActivityIndicatorViewHidden(true);

        ExpertCoreManager ins = ExpertCoreManager.getSharedInstance();
        ins.setUpPushNotifications(this);

        // This launch's result returns to onActivityResult under REQUEST_CODE_EXPERT_ACTIVITY.
        this.startActivityForResult(new Intent(this, ExpertActivity.class), REQUEST_CODE_EXPERT_ACTIVITY);
    }

    /**
     * The failure reason is the first known error code found along the chain of causes; an
     * unknown chain shows the alert without a reason.
     */
    private void onFailedToSignIn(Throwable error) {
        // Clearing connecting reopens sign-in for another attempt; the reconnecting flag is left
        // as it is here.
        AppGlobals.setOperatorConnected(false);
        AppGlobals.setOperatorConnecting(false);

        this.getSignInFragment().setActivityIndicatorViewHidden(true);

        String reason = null;
        Throwable cause = error;
        // Stops at the first mapped code. For example, a wrapper exception whose cause carries
        // WRONG_PASSWORD yields the wrong-password text, while a code outside the switch leaves
        // reason null and the walk moves on to the next cause.
        while (cause != null && reason == null) {
            com.jackfelle.jfkit.data.Error jfError = Utilities.filterByType(cause, com.jackfelle.jfkit.data.Error.class);
            // A null code, whether no Error was found or the lookup gave none, skips the switch
            // and goes on to the next cause.
            ErrorCode errorCode = (jfError == null) ? null : ErrorCode.get(jfError.getCode());
            if (errorCode != null) {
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
                        break;
                }
            }
            cause = cause.getCause();
        }

        DialogManager.presentAlert(this.getString(R.string.error_login_operator_description), reason, new Dialogs.Button(this.getString(R.string.general_ok)), null, null);
    }

    /*
    OnActyLoginFragmentsListener.
     */

    @Override
    public void onLoginOperator(final String operator, final String pin) {
        // Empty credentials are refused here, before any connection is made.
        if (Strings.isNullOrEmptyString(operator) || Strings.isNullOrEmptyString(pin)) {
            DialogManager.presentAlert(this.getString(R.string.error_login_operator_description), this.getString(R.string.error_general_failure_reason_missing_data), new Dialogs.Button(this.getString(R.string.general_ok)), null, null);
            return;
        }

        // While a sign-in is in flight further calls do nothing; because the flag is global, any
        // other code that sets it also blocks this path.
        if (AppGlobals.isOperatorConnecting()) {
            return;
        }
        AppGlobals.setOperatorConnecting(true);
        this.getSignInFragment().setActivityIndicatorViewHidden(false);

        // The pin is sent as the expert's password.
        final Expert expert = new Expert(operator);
        expert.password = pin;

        // Held weakly so that a pending sign-in does not keep a finished activity alive.
        WeakReference<ExpertSignInActivity> reference = new WeakReference<>(this);
        ExpertCoreManager.getSharedInstance().signIn(expert, new Blocks.Completion<>(
                result -> {
                    ExpertSignInActivity activity = reference.get();
                    // With the activity gone, connecting is still cleared, since otherwise the
                    // check above would refuse every later sign-in; the other connection flags
                    // stay unchanged.
                    if (activity == null) {
                        AppGlobals.setOperatorConnecting(false);
                        return;
                    }
                    // The indicator update, the dialogs and the ExpertActivity launch all run on
                    // the UI thread.
                    activity.runOnUiThread(() -> activity.onSignedIn(result));
                },
                e -> {
                    ExpertSignInActivity activity = reference.get();
                    if (activity == null) {
                        AppGlobals.setOperatorConnecting(false);
                        return;
                    }
                    activity.runOnUiThread(() -> activity.onFailedToSignIn(e));
                }
        ));
    }

    @Override
    public void onRecoverPassword() {
        // Pushed above the sign-in fragment, so back or home pops it first.
        this.fragmentStackController.pushFragment(this.getPasswordRecoveryFragment());
    }

    @Override
    public void onSendRecoverPassword(String email, boolean isUuid) {
        if (Strings.isNullOrEmptyString(email)) {
            DialogManager.presentAlert(this.getString(R.string.error_general_description), this.getString(R.string.error_general_failure_reason_missing_data), new Dialogs.Button(this.getString(R.string.general_ok)), null, null);
            return;
        }

        // The recovery request travels on the expert connection's socket, opened first; once sent,
        // only the recovery screen is closed.
        WeakReference<ExpertSignInActivity> reference = new WeakReference<>(this);
        // The email is trimmed before sending; the completion acts only if the activity still
        // exists, and no failure branch is handled here.
        ExpertCoreManager.getSharedInstance().requestPasswordRecovery(email.trim(), () -> Utilities.ifLet(reference.get(), activity -> activity.runOnUiThread(() -> {
            DialogManager.presentAlert(activity.getString(R.string.email_alert_title), activity.getString(R.string.email_alert_message_password), new Dialogs.Button(activity.getString(R.string.general_ok)), null, null);
            // Popped only if the recovery screen is still on top, so a user who has already gone
            // back does not lose the sign-in screen.
            if (activity.fragmentStackController.getTopFragment() == activity.mPasswordRecoveryFragment) {
                activity.fragmentStackController.popFragment();
            }
        })));
    }
}
