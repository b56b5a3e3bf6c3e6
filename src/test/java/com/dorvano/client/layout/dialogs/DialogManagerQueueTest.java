/*
 * Drives the app's dialog queue through Robolectric by queuing three requests at once and then
 * answering whatever dialog is on screen with answer. answer waits for the expected message,
 * records the dialog's title and clicks its positive button, which lets the queue move on.
 * Answering the first alert, then the error, then the second alert proves the error overtook the
 * alert still waiting. A timed alert with only a cancel button is then left unanswered while the
 * main looper runs past its timeout. Calls to answer must follow the order the dialogs are
 * expected in, because each call only looks at the latest dialog.
 */
package com.dorvano.client.layout.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.ExpertSignInActivity;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The dialog queue every alert of the app goes through: one dialog at a time, the next shown only
 * once the one on screen is answered (or closed by its timeout), and an error jumps ahead of the
 * alerts still waiting, shown with the error's own message.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogManagerQueueTest {
    @Test
    public void dialogsShowOneAtATimeErrorsJumpAheadAndATimedAlertClosesItself() {
        Backend.start();
        ExpertSignInActivity activity = Robolectric.buildActivity(ExpertSignInActivity.class).setup().get();

        DialogManager.presentAlert("First", "one", new Dialogs.Button("OK"), null, null);
        DialogManager.presentAlert("Second", "two", new Dialogs.Button("OK"), null, null);
        // Queued after both alerts, yet answered second, so it must be shown ahead of the second
        // alert, which is still waiting.
        DialogManager.presentError(ErrorFactory.newError(ErrorCode.WRONG_PASSWORD, "Wrong credential."),
                new Dialogs.Button("OK"), null, null);

        answer("one");
        answer("Wrong credential.");
        // The error dialog's title is the app's generic error string, not text carried by the
        // error.
        assertEquals(activity.getString(R.string.general_error), lastTitleShown);
        answer("two");

        // As the invitation screen does: a cancel button and a 4 s timeout.
        DialogManager.presentAlert("Sent", "invitation sent", null, new Dialogs.Button("Cancel"), null, 4000);
        DialogManager.presentAlert("Next", "next", new Dialogs.Button("OK"), null, null);
        // This alert has only a cancel button, so answer, which clicks the positive button, cannot
        // close it. The wait only checks that it reached the screen.
        Await.until("timed alert", 5000, () -> isShowing("invitation sent"));
        Dialog timed = ShadowDialog.getLatestDialog();

        // Advancing the main looper by exactly the 4000 ms timeout must be enough for the alert to
        // dismiss itself without a tap.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(timed.isShowing());
        // The alert queued behind the timed one only appears after the timeout closed it, so a
        // timeout releases the queue just as an answer does.
        answer("next");
    }

    private static boolean isShowing(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is null before any dialog has been shown, and a dismissed latest
        // dialog counts as not showing.
        if (dialog == null || !dialog.isShowing()) return false;
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null && message.contentEquals(text.getText());
    }

    private String lastTitleShown;

    private void answer(String message) {
        Await.until("dialog " + message, 5000, () -> isShowing(message));
        // The short idle gives any dialog that was queued wrongly a chance to appear, so the
        // message check below would catch it.
        Await.idleFor(200);
        // Nothing else is shown over it while it waits for an answer.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Null when the dialog has no title view. The title is stored so the caller can assert on
        // it after the click.
        lastTitleShown = title == null ? null : title.getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
