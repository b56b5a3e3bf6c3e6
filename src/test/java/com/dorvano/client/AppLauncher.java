/*
 * Drives a full app launch on the host and records what the user would see: it starts the backend,
 * builds the activity named by the package's launch intent, waits for the first screen and
 * captures it. If that screen is the service agreement, it ticks both agreement rows, taps agree
 * and captures the home screen once a support code is shown. show prints the screen's texts
 * through printTexts and renders the window's decor view into a numbered PNG; find locates a tap
 * target by its text.
 */
package com.dorvano.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvano.client.layout.activities.DrawerActivity;
import com.dorvano.client.layout.fragments.common.AgreementFragment;
import com.dorvano.client.layout.fragments.customer.CustomerHomeFragment;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would, on this host (not a test: run it with
 * {@code mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}).
 * Starts the server stand-in, points the app at it, launches the manifest's MAIN/LAUNCHER activity, lets the
 * main looper run, prints the visible screen's texts and writes it to target/app-start-1.png; then accepts the
 * service agreement as a user would (the terms and the terms detail ticked) and does the same for the home screen
 * (target/app-start-2.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Runs as a JUnit test only so that Robolectric sets up the application, resources and looper;
     * it asserts nothing and fails only when a wait times out or a lookup throws.
     */
    @Test
    public void run() throws IOException, ClassNotFoundException {
        // The backend must be running before the activity is built, because the first screen
        // already talks to the server.
        String server = Backend.start().getServerHost();
        System.out.println("Server stand-in: https://" + server);

        // Resolves the launcher the way the system does, so the class comes from the manifest and
        // not from this code; a package without a launcher activity makes launch null and the next
        // line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName()
                + "; launcher: " + launch.getComponent().getClassName());
        // Loads the class with this test's class loader and initializes it; asSubclass throws
        // ClassCastException if the manifest names something that is not an Activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName(),
                true, AppLauncher.class.getClassLoader()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible; the cast requires
        // the launcher to be a DrawerActivity, because the waits below read getActiveFragment.
        DrawerActivity activity = (DrawerActivity) Robolectric.buildActivity(type, launch).setup().get();

        // Either screen counts as the first one, since a device where the agreement is already
        // accepted goes straight home.
        Await.until("the first screen", 10000, () -> activity.getActiveFragment() instanceof AgreementFragment
                || activity.getActiveFragment() instanceof CustomerHomeFragment);
        // Lets the main looper run for another 500 so that pending layout and drawing finish
        // before the screen is captured.
        Await.idleFor(500);
        show(activity, 1);

        // The second capture happens only after the agreement flow; a launch that lands on home
        // produces just the first picture.
        if (activity.getActiveFragment() instanceof AgreementFragment) {
            View root = activity.getActiveFragment().requireView();
            // Both rows must be ticked before the agree text is tapped.
            Ui.tickAgreementRow(root, activity.getString(R.string.service_agreement_terms));
            Ui.tickAgreementRow(root, activity.getString(R.string.service_agreement_terms_detail));
            Ui.tap(find(root, TextView.class, activity.getString(R.string.general_agree)));
            System.out.println("(agreement accepted)");
            // Waits for a non-empty session_code as well as the home fragment, so the second
            // picture shows the support code and not an empty placeholder.
            Await.until("the home screen", 10000, () -> activity.getActiveFragment() instanceof CustomerHomeFragment
                    && ((TextView) activity.findViewById(R.id.session_code)).length() > 0);
            Await.idleFor(500);
            show(activity, 2);
        }
    }

    /**
     * Prints the active fragment's simple name and the visible texts, then writes
     * target/app-start-<number>.png relative to the working directory, overwriting any earlier
     * file; createBitmap throws if the decor has not been laid out and its width or height is
     * still zero.
     */
    private static void show(Activity activity, int number) throws IOException {
        View decor = activity.getWindow().getDecorView();
        System.out.println("---- screen " + number + ": " + ((DrawerActivity) activity).getActiveFragment().getClass().getSimpleName());
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/app-start-" + number + ".png");
        // try-with-resources closes the stream even when compress fails; PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Walks the view tree depth-first in child order and prints one line for each non-empty
     * TextView.
     */
    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a whole hidden subtree
        // is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Buttons are TextViews too and are marked in brackets: a button reading OK prints as
            // [OK].
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText().toString()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Depth-first search that returns the first view of the given type whose text equals text
     * exactly, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The TextView cast assumes that type is TextView or a subclass of it; isInstance is
        // checked first, so other views never reach the cast.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
