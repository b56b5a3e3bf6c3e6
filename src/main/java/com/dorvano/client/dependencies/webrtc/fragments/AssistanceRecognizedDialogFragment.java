/*
 * Shows a recognized speech message in a popup dialog and sends or closes it automatically after a
 * delay that grows with the message length. A sender sees an editable copy with edit and send
 * buttons; a receiver sees read-only text holding the original and its translation, plus a replay
 * button. newInstance writes the message data into the arguments bundle, onCreate reads it back,
 * and onCreateView builds the view and starts the countdown. send() passes the edited text to the
 * weakly held delegate and dismisses the dialog, and onDestroy always ends the speaking state and
 * the pending chat-message operation.
 */
package com.dorvano.client.dependencies.webrtc.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.core.CustomerIncomingChatMessageHandler;
import com.dorvano.client.core.ExpertIncomingChatMessageHandler;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The SpeechAssistance dialog fragment manages the UI elements
 * for replying to a chat message.
 */
public class AssistanceRecognizedDialogFragment extends DialogFragment {

    /**
     * Callbacks to the host; each one receives this fragment, so one delegate can serve several
     * dialogs.
     */
    public interface Delegate {
        void onSendSpeaking(AssistanceRecognizedDialogFragment fragment, boolean isSpeaking);
        void onSendChatMessage(AssistanceRecognizedDialogFragment fragment, String message);
        void onReplyButtonTapped(AssistanceRecognizedDialogFragment fragment, String message);
    }

    // MARK: - PROPERTY ACCESS
    protected Delegate getDelegate() {
        return Utilities.unwrapObject(_delegate);
    }

    protected void setDelegate(Delegate value) {
        _delegate = Utilities.weakWrapObject(value);
    }

    /**
     * Held weakly, so the caller must keep the delegate alive. It is set only in newInstance and
     * is not part of the arguments, so an instance rebuilt through the empty constructor has no
     * delegate and its callbacks are skipped.
     */
    private WeakReference<Delegate> _delegate;


    private String title;
    private String message;
    private OldChatMessageTranslation translation;
    private boolean isSender;
    private EditText editText;

    /**
     * The pending auto-dismiss timer; startDismissTimer replaces it and onDismiss cancels it.
     */
    private Timer timer;

    /**
     * The auto-dismiss delay, in milliseconds, is MIN plus one MUL for each full STEP characters
     * of the message.
     */
    private final long AUTO_DISMISS_TIME_MIN = 5000;
    private final long AUTO_DISMISS_TIME_MUL = 1000;
    private final long AUTO_DISMISS_TIME_STEP = 16; // characters per second


    // MARK: - INSTANTIATION

    public static AssistanceRecognizedDialogFragment newInstance(
            final Delegate del,
            final String title,
            final String message,
            final OldChatMessageTranslation translation,
            final boolean isSender
    ) {
        AssistanceRecognizedDialogFragment ret = new AssistanceRecognizedDialogFragment();
        ret.setDelegate(del);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putSerializable("translation", translation);
        args.putBoolean("isSender", isSender);
        ret.setArguments(args);
        return ret;
    }


    // MARK: - CREATION / DESTRUCTION

    public AssistanceRecognizedDialogFragment() { }


    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // Reads the four values written by newInstance. The fragment must be created through it,
        // since getArguments() is null otherwise.
        title = getArguments().getString("title");
        message = getArguments().getString("message");
        translation = (OldChatMessageTranslation) getArguments().getSerializable("translation");
        isSender = getArguments().getBoolean("isSender");
    }

    @Override
    public void onDestroy() {
        // Tells the delegate that speaking has ended, however the dialog was closed.
        Delegate del = getDelegate();
        if (del != null) {
            del.onSendSpeaking(this, false);
        }

        // Releases the pending operation on the handler that matches the current mode, expert or
        // customer.
        if (Persistence.isExpertModeActive()) {
            ExpertIncomingChatMessageHandler.getSharedInstance().finishPendingAsyncOperation();
        }
        else {
            CustomerIncomingChatMessageHandler.getSharedInstance().finishPendingAsyncOperation();
        }

        super.onDestroy();
    }


    // MARK: - BASIC METHODS

    @Override
    public void onResume() {
        super.onResume();

        // Sizes the dialog window to the fixed popup dimensions each time the dialog resumes.
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height =  getResources().getDimensionPixelSize(R.dimen.popup_height);

        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touching outside the dialog dismisses it, which goes through onDismiss and stops the
        // timer.
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.recognized_dialog_layout, container, false);

        editText = (EditText) view.findViewById(R.id.edText);
        if(!isSender) editText.setEnabled(false);
        // For a receiver the text has two lines, "(from) message" and "(to) translated text",
        // built from the translation's from and to values; this requires a non-null translation. A
        // sender sees only the message.
        editText.setText(!isSender ? ("(" + translation.getFrom() + ") " + message + "\n(" + translation.getTo() + ") " +  translation.getText()) : message);

        final View tvEdit = view.findViewById(R.id.tvEdit);
        tvEdit.setOnClickListener(v -> {
                // requestFocus fires the focus listener, which starts a new timer. The cancel must
                // therefore come last, so that editing has no deadline.
                editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.requestFocus();
                editText.setSelection(editText.getText().toString().length());
                timer.cancel();
        });
        tvEdit.setVisibility(isSender ? View.VISIBLE: View.INVISIBLE);

        // Listeners reach the fragment through a weak reference, so the views do not keep it
        // alive.
        final WeakReference<AssistanceRecognizedDialogFragment> reference = new WeakReference<>(this);
        final View tvSend = view.findViewById(R.id.tvSend);
        tvSend.setOnClickListener(v -> {
            AssistanceRecognizedDialogFragment self = reference.get();
            if (self != null) {
                self.send();
            }
        });
        tvSend.setVisibility(isSender ? View.VISIBLE: View.INVISIBLE);
        // Any focus change, whether focus is gained or lost, restarts the countdown with the full
        // delay.
        editText.setOnFocusChangeListener((v, hasFocus) -> startDismissTimer());

        final View btnPlay = view.findViewById(R.id.tvPlay);
        btnPlay.setVisibility(isSender ? View.INVISIBLE: View.VISIBLE);
        btnPlay.setOnClickListener(v -> {
            AssistanceRecognizedDialogFragment self = reference.get();
            if (self == null) {
                return;
            }

            // Replaying restarts the countdown, so the full delay counts from the tap.
            self.startDismissTimer();

            final Delegate del = self.getDelegate();
            if (del != null) {
                del.onReplyButtonTapped(self, self.message);
            }
        });

        final View btnClose = view.findViewById(R.id.tvClose);
        btnClose.setOnClickListener(v -> dismissAllowingStateLoss());

        // On WearML-ready glasses, spoken phrases are mapped to the four buttons.
        if(Smartglasses.IS_WEARML_READY) {
            WearML.registerVoiceCommand(btnClose, getString(R.string.general_cancel));
            WearML.registerVoiceCommand(tvEdit, getString(R.string.assistance_translate_change));
            WearML.registerVoiceCommand(btnPlay, getString(R.string.assistance_translate_replay));
            WearML.registerVoiceCommand(tvSend, getString(R.string.general_send));
        }

        // The countdown starts as soon as the view exists.
        startDismissTimer();

        ((TextView) view.findViewById(R.id.tvTitle)).setText(title);

        return view;
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void startDismissTimer() {
        // Integer division drops the remainder. A 40-character message gives 40 / 16 = 2, so the
        // delay is 2 * 1000 + 5000 = 7000 ms; an empty or null message gives the 5000 ms minimum.
        long dismissTime = ((((String) Utilities.replaceIfNull(message, "")).length() / AUTO_DISMISS_TIME_STEP) * AUTO_DISMISS_TIME_MUL) + AUTO_DISMISS_TIME_MIN;

        // Only one timer runs at a time, because the previous one is cancelled before the new one
        // is made.
        cancelTimer();

        timer = new Timer();
        // When the timer fires it runs on the Timer thread and hands the work to the UI thread. It repeats every
        // dismissTime, but the task cancels its timer after the first run, so in effect it fires
        // once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // On expiry a sender's text is sent as if Send had been tapped, while a
                    // receiver's dialog just closes.
                    if(isSender) send();
                    else dismissAllowingStateLoss();
                });
                timer.cancel();
            }
        }, dismissTime, dismissTime);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops any pending expiry, so a dialog that is already dismissed is not sent or dismissed
        // again.
        timer.cancel();

        super.onDismiss(dialog);
    }

    private void send() {
        // Reads the edit field rather than the original message, so the user's changes are what
        // gets sent.
        final String message = editText.getText().toString();
        final Delegate del = getDelegate();

        // Nothing is sent when the text is empty or there is no delegate, but the dialog still
        // closes.
        if (del != null && !Strings.isNullOrEmptyString(message)) {
            del.onSendChatMessage(this, message);
        }

        dismissAllowingStateLoss();
    }
}
