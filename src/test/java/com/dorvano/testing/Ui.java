/*
 * Helpers that act on the app's screens as a user would: views are found by their exact text in
 * the view tree, screens and rows are awaited with Await.until, and taps go through the view's
 * click handling.
 */
package com.dorvano.testing;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvano.client.R;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;

/** What a user does on the screens the tests pass through. */
public final class Ui {
    private Ui() {
    }

    /** On a new install's first screen: ticks the terms and the terms detail (not the news), agrees, and waits for the signed-in home screen. */
    public static void acceptServiceAgreement(CustomerActivity activity) {
        Await.until("service agreement", 5000, () -> activity.getActiveFragment() instanceof AgreementFragment);
        View root = activity.getActiveFragment().requireView();
        tickAgreementRow(root, activity.getString(R.string.service_agreement_terms));
        tickAgreementRow(root, activity.getString(R.string.service_agreement_terms_detail));
        tap(findByText(root, View.class, activity.getString(R.string.general_agree)));
        Await.until("home", 8000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment);
    }

    /** Ticks the checkbox of the agreement row showing the text, once the list shows the row. */
    public static void tickAgreementRow(View root, String text) {
        // A one-slot array lets the polling lambda hand the found checkbox out.
        CheckBox[] checkBox = new CheckBox[1];
        Await.until("the row " + text, 5000, () -> {
            TextView label = findByText(root, TextView.class, text);
            // The checkbox is searched among the label's siblings with empty text; a CheckBox is a
            // TextView, so findByText matches it only when its own text is empty.
            return label != null && (checkBox[0] = findByText((View) label.getParent(), CheckBox.class, "")) != null;
        });
        tap(checkBox[0]);
    }

    /** Taps the view as a user can: only while it is shown and enabled (performClick checks neither). */
    public static void tap(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("Not shown and enabled: " + view);
        }
        view.performClick();
    }

    /** Taps the drawer menu item with the title, as a user who opened the drawer would. */
    public static void tapDrawerItem(DrawerActivity activity, String title) {
        View item = findByText(activity.getWindow().getDecorView(), TextView.class, title);
        // Climbs from the title to the first ancestor with a click listener; the title must be on
        // screen, and unlike tap there is no shown or enabled check.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /** The first view of the type showing exactly the text, or null. */
    public static <T extends View> T findByText(View view, Class<T> type, String text) {
        // contentEquals compares characters only, so styled text matches its plain string; the
        // search is depth-first in child order.
        if (type.isInstance(view) && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findByText(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
