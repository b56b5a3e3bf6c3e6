// Stand-in for the outside library libcommon (com.serenegiant, not served): a dialog that explains why
// permissions are asked for and reports the user's answer (OK or not) with the request code and the
// permissions to its activity, which implements MessageDialogListener.
package com.serenegiant.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onMessageDialogResult(MessageDialogFragment dialog, int requestCode, String[] permissions, boolean result);
    }

    private static final String ARGUMENT_REQUEST_CODE = "requestCode";
    private static final String ARGUMENT_TITLE = "title";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_PERMISSIONS = "permissions";

    public static MessageDialogFragment showDialog(Activity parent, int requestCode, int titleId, int messageId, String[] permissions) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_REQUEST_CODE, requestCode);
        arguments.putInt(ARGUMENT_TITLE, titleId);
        arguments.putInt(ARGUMENT_MESSAGE, messageId);
        arguments.putStringArray(ARGUMENT_PERMISSIONS, permissions != null ? permissions : new String[0]);
        dialog.setArguments(arguments);
        dialog.show(parent.getFragmentManager(), MessageDialogFragment.class.getSimpleName());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getInt(ARGUMENT_TITLE))
                .setMessage(arguments.getInt(ARGUMENT_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> report(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> report(false))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(false);
    }

    private void report(boolean result) {
        Activity activity = getActivity();
        if (activity instanceof MessageDialogListener) {
            Bundle arguments = getArguments();
            ((MessageDialogListener) activity).onMessageDialogResult(this, arguments.getInt(ARGUMENT_REQUEST_CODE),
                                                                     arguments.getStringArray(ARGUMENT_PERMISSIONS), result);
        }
    }
}
