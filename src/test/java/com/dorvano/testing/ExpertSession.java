package com.dorvano.testing;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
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
    private ExpertSession() {
    }

    /** Signs in from the sign-in screen and opens the ExpertActivity it starts. */
    public static ActivityController<ExpertActivity> signIn(String email, String password) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ExpertSignInActivity signIn = Robolectric.buildActivity(ExpertSignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.email_field)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_field)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        Intent[] started = new Intent[1];
        Await.until("ExpertActivity started", 8000, () -> {
            Intent next = Shadows.shadowOf(signIn).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && ExpertActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(ExpertActivity.class, started[0]).setup();
    }

    /** Waits for an alert with this message, then taps its positive button. */
    public static void dismissAlert(int messageResID) {
        String expected = RuntimeEnvironment.getApplication().getString(messageResID);
        Await.until("alert " + expected, 8000, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return false;
            TextView message = dialog.findViewById(android.R.id.message);
            return message != null && expected.contentEquals(message.getText());
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Await.idleFor(100);
    }
}
