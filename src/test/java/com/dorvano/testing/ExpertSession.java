/*
 * Drives the expert app through Robolectric. signIn fills in and submits the sign-in screen, waits
 * for the ExpertActivity intent it starts, and builds that activity from the intent. The other
 * helpers search the view tree depth first for an exact text, either to tap it or to spot and
 * answer the latest dialog.
 */
package com.dorvano.testing;

import android.Manifest;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.activities.ExpertSignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The expert's way in, as the app joins it: ExpertSignInActivity signs in and starts ExpertActivity. */
public final class ExpertSession {
    /** The sign-in screen of the last signIn, stopped behind ExpertActivity. */
    public static ActivityController<ExpertSignInActivity> signInController;

    private ExpertSession() {
    }

    /** Signs in from the sign-in screen and opens the ExpertActivity it starts. */
    public static ActivityController<ExpertActivity> signIn(String email, String password) {
        return signIn(email, password, true);
    }

    /** The same, with the app's permissions granted beforehand or else left for the app to ask for. */
    public static ActivityController<ExpertActivity> signIn(String email, String password, boolean permissionsGranted) {
        if (permissionsGranted) {
            // Granted on the shadow application, so the app's permission checks pass without
            // prompts.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        }
        // setup takes the screen through create, start and resume, as a launch would.
        signInController = Robolectric.buildActivity(ExpertSignInActivity.class).setup();
        ExpertSignInActivity signIn = signInController.get();
        ((EditText) signIn.findViewById(R.id.email_field)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_field)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Built from the very intent the sign-in screen started, so ExpertActivity gets whatever
        // extras it carries; this fails after 8 s if none is started.
        ActivityController<ExpertActivity> expert = Robolectric.buildActivity(ExpertActivity.class,
                Await.started(signIn, ExpertActivity.class, 8000)).setup();
        // The sign-in screen is paused and stopped only after ExpertActivity is up, as when one
        // screen covers another.
        signInController.pause().stop();
        return expert;
    }

    /** Taps the view showing this text (or its nearest clickable parent) under root; false when none shows it. */
    public static boolean tapText(android.view.View root, String text) {
        // Matches the whole text, not part of it; from a match it climbs to the first ancestor
        // that has a click listener.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (android.view.View v = root; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) {
                // Returns the click's result. A matching view with no clickable ancestor falls
                // through, and the search goes on in the remaining views.
                if (v.hasOnClickListeners()) return v.performClick();
            }
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            // Children are searched in order, so the first match in depth-first order is the one
            // tapped.
            for (int i = 0; i < group.getChildCount(); i++) if (tapText(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits for an alert whose title or message shows this text, then taps its first button. */
    public static void dismissAlertShowing(String text) {
        Await.until("alert " + text, 8000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog must be showing, and some text view anywhere in its decor view
            // must match the text exactly.
            return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Buttons are tried as positive, negative, then neutral, and only the first visible one is
        // clicked; the dialog must be an androidx AlertDialog.
        for (int which : new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
            android.widget.Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE) {
                button.performClick();
                break;
            }
        }
        // A short idle lets the click's effects run before returning.
        Await.idleFor(100);
    }

    private static boolean shows(android.view.View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Waits for an alert with this message, then taps its positive button. */
    public static void dismissAlert(int messageResID) {
        String expected = RuntimeEnvironment.getApplication().getString(messageResID);
        Await.until("alert " + expected, 8000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return false;
            // Unlike dismissAlertShowing, only the standard message view is compared, against the
            // string resolved from the resource ID.
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null && expected.contentEquals(message.getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is clicked without a visibility check.
        Await.idleFor(100);
    }
}
