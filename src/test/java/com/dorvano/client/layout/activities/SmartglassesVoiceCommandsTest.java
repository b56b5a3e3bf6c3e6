/*
 * Checks the voice-command labels of CustomerActivity when the build reports glasses. A stored
 * company without a customer opens the service agreement screen. speak() finds the shown view
 * whose content description ends with the command and clicks it: first the agree button, then the
 * home screen's queue button. On the queue choice screen, the first group's row must hold focus,
 * so a select key press enters that group's queue.
 */
package com.dorvano.client.layout.activities;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueFragment;
import com.dorvano.client.layout.fragments.customer.CustomerAssistanceQueueSelectionFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.data.Company;
import com.dorvano.persistence.Persistence;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * X14: on RealWear glasses (WearML) the screens carry voice commands in their content descriptions: saying
 * "Agree" on the pre-ticked service agreement signs a guest in, and the home screen's buttons answer to their titles;
 * the queue choice gives its first group the focus, so the glasses' select key enters that group's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartglassesVoiceCommandsTest {
    @Test
    public void voiceCommandsDriveTheAgreementAndLabelTheHomeScreen() {
        // The manufacturer and model are set before the activity is built, since the content
        // descriptions asserted below depend on them.
        ShadowBuild.setManufacturer("RealWear inc.");
        ShadowBuild.setModel("HMT-1");
        Backend.start();
        // A stored company with no stored customer makes the activity open on the service
        // agreement screen.
        Persistence.setDefaultCompany(new Company("ACME"));
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Await.until("service agreement", 5000, () -> activity.getActiveFragment() instanceof AgreementFragment);

        speak(activity, activity.getString(R.string.general_agree));
        // Home alone is not enough. The wait also needs a persisted default customer, which shows
        // that agreeing signed a guest in.
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                && Persistence.getDefaultCustomer() != null);

        View home = activity.getActiveFragment().requireView();
        // The description is a fixed run of tags followed by the button's title as its last part.
        // That last part is the suffix speak() matches.
        assertEquals("hf_use_description|hf_no_number|hf_persists|hf_show_text|" + activity.getString(R.string.home_button_queue),
                String.valueOf(home.findViewById(R.id.btn_queue).getContentDescription()));
        assertEquals(View.GONE, home.findViewById(R.id.session_code_image_view).getVisibility());

        // Without a touch screen, the queue choice gives its first group the focus, and the glasses' select key picks it.
        speak(activity, activity.getString(R.string.home_button_queue));
        View window = activity.getWindow().getDecorView();
        // Focus must be on a direct child of a RecyclerView, meaning a row, and that row must hold
        // the "Hardware" text from the stub backend's first group.
        Await.until("the first group focused", 8000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueSelectionFragment
                && window.findFocus() != null && window.findFocus().getParent() instanceof RecyclerView
                && Ui.findByText(window.findFocus(), TextView.class, "Hardware") != null);
        // A down event and an up event together make one press of the select key.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Await.until("waiting in the group's queue", 5000, () -> activity.getActiveFragment() instanceof CustomerAssistanceQueueFragment);
    }

    /** What the glasses do on a spoken command: click the shown view whose description ends with it. */
    private static void speak(CustomerActivity activity, String command) {
        // The one-element array carries the found view out of the lambda, which can capture only
        // effectively final locals.
        View[] target = new View[1];
        Await.until("a view answering \"" + command + "\"", 5000,
                () -> (target[0] = voiceCommandView(activity.getWindow().getDecorView(), command)) != null && target[0].isEnabled());
        target[0].performClick();
    }

    private static View voiceCommandView(View view, String command) {
        // A match needs the view shown, the prefix, and "|" plus the command at the end. For
        // example, "…|Disagree" does not end with "|Agree", so saying "Agree" does not hit a
        // longer title that merely ends in those letters.
        CharSequence description = view.getContentDescription();
        if (view.isShown() && description != null && description.toString().startsWith("hf_use_description|")
                && description.toString().endsWith("|" + command)) {
            return view;
        }
        // The search is depth-first and returns the first match in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = voiceCommandView(((ViewGroup) view).getChildAt(i), command);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
