/*
 * Shows a non-cancelable, undimmed dialog made of an indeterminate spinner and a text label, built
 * in code without a layout file. onCreate turns off cancelling. onCreateDialog removes the title
 * and dimming and lets outside touches pass through. onCreateView takes the label text from
 * getMessage.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorvano.client.R;
import com.jackfelle.jfkit.data.Strings;

/**
 * Small progress dialog showing the "message" argument (translating, the other side speaking...).
 * Touches outside it still reach the assistance screen, so the speech button stays usable; the
 * host dismisses it.
 */
public class AssistanceTextDialogFragment extends DialogFragment {

    public static final String ARGUMENT_MESSAGE = "message";

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back presses no longer dismiss the dialog; it closes only when dismissed in code.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // 16 dp converted to pixels for the current display, for example 32 px at density 2.0;
        // used for the outer padding and the gap before the label.
        final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));

        final LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Color.WHITE);

        final ProgressBar progressBar = new ProgressBar(inflater.getContext());
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView messageLabel = new TextView(inflater.getContext());
        messageLabel.setTextColor(Color.BLACK);
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageLabel.setPadding(padding, 0, 0, 0);
        // Read once when the view is built, so a later change to the arguments does not update the
        // label.
        messageLabel.setText(getMessage());
        layout.addView(messageLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);

        final Window window = dialog.getWindow();
        if (window != null) {
            // Requested while the dialog is being created, before the fragment's view is set as
            // its content, which requestFeature requires.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // With FLAG_NOT_TOUCH_MODAL, touches outside the dialog bounds go to the window behind
            // instead of being swallowed.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Clearing the dim keeps the screen behind fully visible while the dialog shows.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    /**
     * The "message" argument, or the translating text when there is none.
     */
    protected String getMessage() {
        final Bundle arguments = getArguments();
        final String message = (arguments == null) ? null : arguments.getString(ARGUMENT_MESSAGE);

        // An empty string counts as missing too, so it also shows the R.string.stt_translating
        // text.
        return Strings.isNullOrEmptyString(message) ? getString(R.string.stt_translating) : message;
    }
}
