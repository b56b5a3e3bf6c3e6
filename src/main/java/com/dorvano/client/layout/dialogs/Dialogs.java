/*
 * Builds Android dialogs from plain button descriptions and shows them through one shared path.
 * Alerts and error alerts use an AlertDialog with up to three buttons. Forms add one single-line
 * text field per configurator and give the fields to the tapped button's action. Sheets are
 * BottomSheetDialogs with one tappable row per button. Every variant ends in show, which locks a
 * dialog that has buttons, runs onDismiss however the dialog closes, and runs an optional
 * main-thread timeout that closes the dialog and calls onTimeout.
 */
package com.dorvano.client.layout.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.dorvano.client.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.List;
import java.util.Map;

/**
 * Builds and shows the app's alerts, error alerts, forms and sheets. Each button runs its action
 * once and closes the dialog. A dialog with buttons can only be closed through them (or its
 * timeout); a dialog without buttons can be dismissed.
 */
public final class Dialogs {

    /* Nested Types */

    public static class Button {
        /**
         * The text shown on the button, or on the row in a sheet.
         */
        public final String title;
        /**
         * When null, tapping the button only closes the dialog, because executeAction skips a
         * missing action.
         */
        @Nullable
        public final Blocks.Block action;

        public Button(String title) {
            this(title, null);
        }

        public Button(String title, @Nullable Blocks.Block action) {
            this.title = title;
            this.action = action;
        }

        /**
         * The string is resolved now, so the title uses the context's resources as they are at
         * construction time.
         */
        public Button(@NonNull Context context, @StringRes int titleResID) {
            this(context.getString(titleResID), null);
        }

        public Button(@NonNull Context context, @StringRes int titleResID, @Nullable Blocks.Block action) {
            this(context.getString(titleResID), action);
        }
    }

    /**
     * Prepares one text field of a form; the form has as many fields as configurators.
     */
    public interface FormFieldConfigurator {
        /**
         * Runs once per field, after setSingleLine(true) and before the field is added to the
         * layout, so it can override single-line mode and set a hint, input type or starting text.
         */
        void configure(@NonNull EditText textField);
    }

    public static class FormButton {

        /**
         * Receives the form's text fields, in the order of their configurators.
         */
        public interface Action {
            /**
             * Every button of a form receives the same array, and each field still holds the text
             * the user typed when the button was tapped.
             */
            void execute(@NonNull EditText[] textFields);
        }

        public final String title;
        @Nullable
        public final Action action;

        public FormButton(String title) {
            this(title, null);
        }

        public FormButton(String title, @Nullable Action action) {
            this.title = title;
            this.action = action;
        }

        public FormButton(@NonNull Context context, @StringRes int titleResID, @Nullable Action action) {
            this(context.getString(titleResID), action);
        }
    }

    private Dialogs() {
    }

    /* Timeout */

    /**
     * Timeouts are in milliseconds; zero or less means no timeout.
     */
    public static boolean isTimeoutEnabled(int timeout) {
        // For example, 3000 enables a three-second timeout, while 0 or -1 makes show post no
        // timeout callback.
        return timeout > 0;
    }

    /* Alerts */

    public static void presentAlert(@NonNull Context context, @StringRes int titleResID, @StringRes int messageResID, @Nullable Button positiveButton) {
        // Both strings are resolved at once, and the alert has only a positive button, no dismiss
        // callback and no timeout.
        presentAlert(context, context.getString(titleResID), context.getString(messageResID), positiveButton);
    }

    public static void presentAlert(@NonNull Context context, @Nullable String title, @Nullable String message, @Nullable Button positiveButton) {
        presentAlert(context, title, message, positiveButton, null, null);
    }

    public static void presentAlert(@NonNull Context context, @Nullable String title, @Nullable String message, @Nullable Button positiveButton, @Nullable Button neutralButton, @Nullable Button negativeButton) {
        // A timeout of 0 disables the timeout, so onTimeout is never needed here.
        presentAlert(context, title, message, positiveButton, neutralButton, negativeButton, null, 0, null);
    }

    public static void presentAlert(
            @NonNull Context context,
            @Nullable String title,
            @Nullable String message,
            @Nullable Button positiveButton,
            @Nullable Button neutralButton,
            @Nullable Button negativeButton,
            @Nullable Blocks.Block onDismiss,
            int timeout,
            @Nullable Blocks.Block onTimeout
    ) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // AlertDialog closes itself after any of these buttons' listeners runs, so the action
        // executes with the dialog already on its way out.
        setButtons(builder, positiveButton, neutralButton, negativeButton);

        // A single non-null button is enough to make show block the back key and outside taps.
        final boolean hasButtons = positiveButton != null || neutralButton != null || negativeButton != null;
        show(builder.create(), hasButtons, onDismiss, timeout, onTimeout);
    }

    /* Errors */

    /**
     * The title and message come from the error's "localizedMessage" and
     * "localizedFailureReason" user info when present, otherwise a generic title and the error's
     * message.
     */
    public static void presentError(
            @NonNull Context context,
            @Nullable Throwable error,
            @Nullable Button positiveButton,
            @Nullable Button neutralButton,
            @Nullable Button negativeButton,
            @Nullable Blocks.Block onDismiss,
            int timeout,
            @Nullable Blocks.Block onTimeout
    ) {
        String title = null;
        String message = null;

        // An error that is not a jfkit Error has no user info, so only the fallbacks below apply.
        final Error jfError = Utilities.filterByType(error, Error.class);
        final Map<String, ?> userInfo = (jfError == null) ? null : jfError.getUserInfo();
        if (userInfo != null) {
            // A value stored under either key that is not a String is dropped and treated like a
            // missing one.
            title = Utilities.filterByType(userInfo.get("localizedMessage"), String.class);
            message = Utilities.filterByType(userInfo.get("localizedFailureReason"), String.class);
        }

        // An empty string counts as missing too, so the generic title is always present.
        if (Strings.isNullOrEmptyString(title)) {
            title = context.getString(R.string.general_error);
        }
        // When error is null and no user-info text was found, the alert shows the generic title
        // and no message.
        if (Strings.isNullOrEmptyString(message) && error != null) {
            message = error.getLocalizedMessage();
        }

        presentAlert(context, title, message, positiveButton, neutralButton, negativeButton, onDismiss, timeout, onTimeout);
    }

    /* Forms */

    public static void presentForm(
            @NonNull Context context,
            @Nullable String title,
            @Nullable String message,
            @Nullable List<FormFieldConfigurator> fields,
            @Nullable FormButton positiveButton,
            @Nullable FormButton neutralButton,
            @Nullable FormButton negativeButton,
            @Nullable Blocks.Block onDismiss,
            int timeout,
            @Nullable Blocks.Block onTimeout
    ) {
        // Converts with the screen density: at density 2.0, 20 dp gives 40 px, so the top padding
        // below is 20 px.
        final int padding = dp2px(context, 20);

        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // There is no bottom padding, because the dialog's buttons sit directly below the fields.
        contentView.setPadding(padding, padding / 2, padding, 0);

        final int fieldCount = (fields == null) ? 0 : fields.size();
        // Index i of the array matches configurator i, and a null list gives an empty array, so
        // the form shows only its title and message.
        final EditText[] textFields = new EditText[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            final EditText textField = new EditText(context);
            textField.setSingleLine(true);
            final FormFieldConfigurator configurator = fields.get(i);
            // A null configurator still adds a plain field, which keeps the array indices aligned
            // with the list.
            if (configurator != null) {
                configurator.configure(textField);
            }
            contentView.addView(textField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textFields[i] = textField;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(contentView);

        if (positiveButton != null) {
            // Each lambda captures the same textFields array, which is how the action reads what
            // was typed.
            builder.setPositiveButton(positiveButton.title, (dialog, which) -> executeFormAction(positiveButton, textFields));
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton.title, (dialog, which) -> executeFormAction(neutralButton, textFields));
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton.title, (dialog, which) -> executeFormAction(negativeButton, textFields));
        }

        final boolean hasButtons = positiveButton != null || neutralButton != null || negativeButton != null;
        show(builder.create(), hasButtons, onDismiss, timeout, onTimeout);
    }

    /* Sheets */

    /**
     * A bottom sheet listing the other buttons, then the destructive one (in red), then cancel.
     */
    public static void presentSheet(
            @NonNull Context context,
            @Nullable String title,
            @Nullable Button cancelButton,
            @Nullable Button destructiveButton,
            @Nullable List<Button> otherButtons,
            @Nullable Blocks.Block onDismiss,
            int timeout,
            @Nullable Blocks.Block onTimeout
    ) {
        // The dialog is created before its rows, because each row's click listener has to dismiss
        // it.
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        final int padding = dp2px(context, 16);

        final LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        // Only vertical padding is set here, because each row brings its own horizontal padding.
        contentView.setPadding(0, padding / 2, 0, padding / 2);

        if (!Strings.isNullOrEmptyString(title)) {
            final TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            titleView.setPadding(padding, padding, padding, padding);
            contentView.addView(titleView);
        }

        // Null entries are skipped, leaving no gap in the list.
        if (otherButtons != null) {
            for (Button button : otherButtons) {
                if (button != null) {
                    contentView.addView(newSheetButtonView(context, dialog, button, null));
                }
            }
        }
        if (destructiveButton != null) {
            contentView.addView(newSheetButtonView(context, dialog, destructiveButton, Color.RED));
        }
        if (cancelButton != null) {
            contentView.addView(newSheetButtonView(context, dialog, cancelButton, null));
        }

        dialog.setContentView(contentView);

        // A sheet with any button is locked like an alert, so it closes through a row or its
        // timeout.
        final boolean hasButtons = cancelButton != null || destructiveButton != null || (otherButtons != null && !otherButtons.isEmpty());
        show(dialog, hasButtons, onDismiss, timeout, onTimeout);
    }

    /* Private Helpers */

    private static void setButtons(@NonNull AlertDialog.Builder builder, @Nullable Button positiveButton, @Nullable Button neutralButton, @Nullable Button negativeButton) {
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton.title, (dialog, which) -> executeAction(positiveButton));
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton.title, (dialog, which) -> executeAction(neutralButton));
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton.title, (dialog, which) -> executeAction(negativeButton));
        }
    }

    /**
     * The caller closes the dialog, either AlertDialog itself or the sheet row's listener, so this
     * only runs the optional action.
     */
    private static void executeAction(@NonNull Button button) {
        if (button.action != null) {
            button.action.execute();
        }
    }

    private static void executeFormAction(@NonNull FormButton button, @NonNull EditText[] textFields) {
        if (button.action != null) {
            button.action.execute(textFields);
        }
    }

    @NonNull
    private static View newSheetButtonView(@NonNull Context context, @NonNull AppCompatDialog dialog, @NonNull Button button, @Nullable Integer textColor) {
        final int padding = dp2px(context, 16);

        final TextView view = new TextView(context);
        view.setText(button.title);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setPadding(padding, padding, padding, padding);
        view.setClickable(true);
        view.setFocusable(true);
        if (textColor != null) {
            view.setTextColor(textColor);
        }

        final TypedValue outValue = new TypedValue();
        // When the theme does not define selectableItemBackground, the row gets no pressed-state
        // background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            view.setBackgroundResource(outValue.resourceId);
        }

        view.setOnClickListener(v -> {
            // The sheet is dismissed before the action runs, so its dismiss listener also fires
            // for row taps.
            dialog.dismiss();
            executeAction(button);
        });

        return view;
    }

    /**
     * A dialog with buttons is closed only through them or its timeout; one without can be
     * dismissed freely. The timeout closes the dialog if it is still showing and then runs
     * onTimeout.
     */
    private static void show(@NonNull AppCompatDialog dialog, boolean hasButtons, @Nullable Blocks.Block onDismiss, int timeout, @Nullable Blocks.Block onTimeout) {
        // Both the back key and a tap outside are disabled whenever there are buttons.
        dialog.setCancelable(!hasButtons);
        dialog.setCanceledOnTouchOutside(!hasButtons);

        // Posting to the main looper runs the timeout on the UI thread, where the dialog can be
        // dismissed.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeoutRunnable = () -> {
            // Skips a dialog that has already closed, so a late run never dismisses it twice or
            // fires onTimeout.
            if (!dialog.isShowing()) {
                return;
            }
            dialog.dismiss();
            if (onTimeout != null) {
                onTimeout.execute();
            }
        };

        // Fires for every way of closing: a button, a row, the back key, an outside tap or the
        // timeout. Removing the callback cancels a pending timeout, so onTimeout runs only if the
        // time ran out while the dialog was showing.
        dialog.setOnDismissListener(dialogInterface -> {
            handler.removeCallbacks(timeoutRunnable);
            if (onDismiss != null) {
                onDismiss.execute();
            }
        });

        dialog.show();

        if (isTimeoutEnabled(timeout)) {
            // For example, a timeout of 5000 closes a still-visible dialog five seconds after it
            // is shown.
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    private static int dp2px(@NonNull Context context, int dp) {
        // applyDimension scales by the display density and the result is rounded, so at density
        // 1.5, 20 dp gives 30 px and 16 dp gives 24 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
