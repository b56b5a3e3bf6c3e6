/*
 * Shows the expert side of a chat with one customer, reusing the customer chat screen and its
 * message list. The customer code and display name come from the fragment arguments. On resume,
 * and whenever the operator reconnects, it enters the room over the network, records whether the
 * customer is online and downloads the room's messages sorted by date. Sent text and images appear
 * at once as local placeholders, which are then swapped for the server's copy on success or
 * removed on failure. Status updates from the core manager run one at a time on a serial queue and
 * are retried while the target message is not yet in the list.
 */
package com.dorvano.client.layout.fragments.expert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvano.client.R;
import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.layout.OnActyChatMessagesListener;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.dialogs.contents.DialogErrorContent;
import com.dorvano.client.layout.fragments.TranslationPreferenceActivity;
import com.dorvano.client.layout.fragments.customer.CustomerChatRoomFragment;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.Company;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.SessionCode;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclass of the customer chat fragment that keeps its message list and layout handling but
 * replaces sending, entering and leaving the room, and the lifecycle hooks with expert versions.
 */
public class ExpertChatRoomFragment extends CustomerChatRoomFragment {

    /**
     * Seconds to wait before looking again for a message that a status update refers to; it is
     * turned into milliseconds (1 s = 1000 ms) when the retry is scheduled.
     */
    private static final int CHAT_ROOM_MESSAGE_UPDATE_ATTEMPT_TIME_INTERVAL_IN_SECONDS = 1;
    /**
     * Attempts start at 1, and a missing message is retried while the count is at most 5. Attempt
     * 6 aborts, so an update is checked at most 6 times over about 5 seconds.
     */
    private static final int CHAT_ROOM_MESSAGE_UPDATE_MAX_ATTEMPTS = 5;

    /**
     * Assigned in onAttach only when the host is an ExpertActivity that implements the interface;
     * otherwise it stays null.
     */
    private OnActyChatMessagesListener _listener;
    /**
     * Starts false, so the screen shows the customer as offline until the enter-room response or a
     * customer update says otherwise.
     */
    private boolean _customerOnline;
    private ImageButton _startAssistanceButton;

    /**
     * Built lazily with this fragment as its parameter. onStart adds the result of the getter and
     * onStop removes it, so both calls depend on getting the same instance back.
     */
    private ParameterizedLazy<AppGlobalsObserver, ExpertChatRoomFragment> _appGlobalsObserver = ParameterizedLazy.newInstance(AppGlobalsObserver::new);
    public AppGlobalsObserver getAppGlobalsObserver() {
        return _appGlobalsObserver.get(this);
    }

    /**
     * Built the same way as the globals observer and registered with the core manager over the
     * same onStart and onStop span.
     */
    private ParameterizedLazy<ExpertCoreManagerObserver, ExpertChatRoomFragment> _operatorCoreManagerObserver = ParameterizedLazy.newInstance(ExpertCoreManagerObserver::new);
    public ExpertCoreManagerObserver getOperatorCoreManagerObserver() {
        return _operatorCoreManagerObserver.get(this);
    }
    
    /**
     * Serial queue, so status updates are applied one after another. Each operation stays open
     * until its retry chain ends, so a later update waits behind one that is still retrying.
     */
    private OperationQueue _chatRoomMessageUpdateQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".chatRoomMessageUpdateQueue");
    protected OperationQueue getChatRoomMessageUpdateQueue() {
        return _chatRoomMessageUpdateQueue;
    }

    protected boolean isCustomerOnline() {
        return _customerOnline;
    }
    /**
     * Repeated values are ignored. Views are touched only after the view exists; before that,
     * onPrepareLayout later draws the layout from the stored field.
     */
    protected void setCustomerOnline(boolean online) {
        if (_customerOnline == online) return;

        _customerOnline = online;
        if (isViewCreated()) {
            updateLayoutForCustomerState(online);
        }
    }

    /**
     * A null item leaves the bundle empty. The argument getters then return null rather than
     * throwing, because the bundle itself still exists.
     */
    public static ExpertChatRoomFragment newInstance(ExpertClientsItem item) {
        ExpertChatRoomFragment fragment = new ExpertChatRoomFragment();
        Bundle args = new Bundle();
        if (item != null) {
            args.putString("sticky_code", item.getClientNumericID());
            args.putString("client_name", item.getClientDisplayName());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_chat, container, false);
    }

    /**
     * Leaves the room on every pause, which pairs with the entry made in onResume. The network
     * result is only logged.
     */
    @Override
    public void onPause() {
        String roomID = getCustomerCode();
        String logTag = getLogTag();

        String extra = String.format(Locale.US, "roomID = '%s'", roomID);
        Logger.logInfo(logTag, String.format(Locale.US, "Exiting from chat room. [%s]", extra));

        Blocks.FailureBlock failureBlock = (error) -> {
            Logger.logError(logTag, String.format(Locale.US, "Failed to exit from chat room. [%s]", extra));
        };
        Blocks.Block successBlock = () -> {
            Logger.logInfo(logTag, String.format(Locale.US, "Exited from chat room. [%s]", extra));
        };
        ExpertCoreManager.getSharedInstance().getNetworkInterface().exitChatRoom(roomID, new Blocks.SimpleCompletion(successBlock, failureBlock));

        // Clears the action bar title that onResume set to the customer's name.
        Utilities.ifLetAs(getActivity(), ExpertActivity.class, activity -> {
            String title = null;
            activity.setActionBarTitle(title);
        });

        super.onPause();
    }

    @Override
    protected void onPrepareLayout(View view, Bundle savedInstanceState) {
        // The base layout is prepared first, so the buttons looked up below already belong to the
        // inflated view.
        super.onPrepareLayout(view, savedInstanceState);

        // setting up the start assistance button
        _startAssistanceButton = view.findViewById(R.id.start_assistance_button);
        if (_startAssistanceButton != null) {
            _startAssistanceButton.setOnClickListener(v -> startAssistance());
        }

        ImageButton translationButton = view.findViewById(R.id.translation_button);
        if (translationButton != null) {
            translationButton.setOnClickListener(v -> {
                // An empty language list means the languages are not available yet, so a toast is
                // shown instead of opening the translation preferences.
                if (!AppDelegate.getSharedInstance().getLanguages().isEmpty()) {
                    TranslationPreferenceActivity.startActivity(getActivity(), getCustomerCode());
                } else {
                    Toast.makeText(getActivity(), R.string.operator_chat_settings_loading_languages_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Draws whatever online state is stored at the time the view is created.
        updateLayoutForCustomerState();

        // hiding the upload button
        ImageButton uploadButton = view.findViewById(R.id.upload_button);
        if (uploadButton != null) uploadButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // When the operator is not connected yet, entry happens later through AppGlobalsObserver
        // once the connected flag becomes true.
        super.onResume();
        if (AppGlobals.isOperatorConnected()) {
            enterChatRoomWithID(getCustomerCode());
        }
        // Title shows the customer display name from the arguments; onPause clears it again.
        Utilities.ifLetAs(getActivity(), ExpertActivity.class, activity -> {
            String title = getCustomerDisplayName();
            activity.setActionBarTitle(title);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Observers stay registered from start to stop, so connection changes and customer or
        // message updates are seen only while the fragment is started.
        AppGlobals.addObserver(getAppGlobalsObserver());
        ExpertCoreManager.getSharedInstance().addObserver(getOperatorCoreManagerObserver());
    }

    @Override
    public void onStop() {
        AppGlobals.removeObserver(getAppGlobalsObserver());
        ExpertCoreManager.getSharedInstance().removeObserver(getOperatorCoreManagerObserver());
        super.onStop();
    }

    /**
     * Announces the expert in the room, then uses the response to set the online state and start
     * the message download. The callbacks hold the fragment only weakly; if it has been collected,
     * the response is logged and then dropped.
     */
    private void enterChatRoomWithID(String roomID) {
        String logTag = getLogTag();

        String extra = String.format(Locale.US, "roomID = '%s'", roomID);
        Logger.logInfo(logTag, String.format(Locale.US, "Entering in chat room. [%s]", extra));

        WeakReference<ExpertChatRoomFragment> weakThis = new WeakReference<>(this);
        ExpertCoreManager.getSharedInstance().getNetworkInterface().enterChatRoom(roomID, new Blocks.Completion<>((customer) -> {
            Logger.logInfo(logTag, String.format(Locale.US, "Entered in chat room. [%s]", extra));
            ExpertChatRoomFragment that = weakThis.get(); if (that == null) return;

            // the customer code obtained in the response of this network request might differ
            // from the `roomID` argument

            if (Utilities.areObjectsEqual(roomID, customer.getCustomerCode())) {
                // Moved to the UI thread because setCustomerOnline may update views.
                that.runOnUiThread(() -> that.setCustomerOnline(customer.isOnline()));
            }

            // initially downloading chat messages
            that.loadMessages(roomID);
        }, (error) -> {
            Logger.logError(logTag, String.format(Locale.US, "Failed to enter in chat room. [%s]", extra), error);

            // presenting an alert only when the license is invalid
            Error wrapper = Utilities.filterByType(error, Error.class); if (wrapper == null) return;
            Error cause = Utilities.filterByType(wrapper.getCause(), Error.class); if (cause == null) return;
            if (cause.getCode() != ErrorCode.INVALID_LICENSE.getValue()) return;

            ExpertChatRoomFragment that = weakThis.get(); if (that == null) return;
            // The OK button leaves the screen through a simulated back press.
            DialogManager.presentAlert(that.getString(R.string.general_error),
                                       that.getString(R.string.error_chat_nolicense),
                                       null,
                                       new Dialogs.Button(that.getString(R.string.general_ok), () -> {
                                           that.runOnUiThread(that::simulateBackPressed);
                                       }),
                                       null);
        }));
    }

    @Override
    protected void setVisibilityBottomNavigation(boolean visible) {
        // In expert mode every request becomes a hide. Outside expert mode nothing reaches the
        // base class, so the call has no effect.
        if (Persistence.isExpertModeActive()) {
            super.setVisibilityBottomNavigation(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the fragment sits in an ExpertActivity. A context that
        // cannot be cast leaves it null.
        if (Utilities.filterByType(getActivity(), ExpertActivity.class) == null) {
            return;
        }

        try {
            _listener = (OnActyChatMessagesListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the message list after the base class has finished its own teardown.
        resetMessages();
    }

    /**
     * Sets an image and a message on the UI based on the
     * status of the customer.
     */
    private void updateLayoutForCustomerState() {
        updateLayoutForCustomerState(isCustomerOnline());
    }
    /**
     * The start assistance button follows the online flag. The status text and icon are set only
     * while the view exists.
     */
    private void updateLayoutForCustomerState(boolean customerOnline) {
        // enabling the start assistance button only when the customer is online
        _startAssistanceButton.setEnabled(customerOnline);

        View view = getView(); if (view == null) return;

        TextView status = view.findViewById(R.id.txt_user_status);
        Views.setText(status, (customerOnline ? R.string.general_online : R.string.general_offline));

        ImageView customerImage = view.findViewById(R.id.img_user_status);
        Views.setImageResource(customerImage, (customerOnline ? R.drawable.ic_user_online : R.drawable.ic_user_offline));
    }

    /**
     * Loads the Chat Messages.
     */
    public void loadMessages(String roomID) {
        // The request is sent only if there is a display name, an operator with a company, a user
        // name, a web token and a company code. If any is missing, the method returns silently
        // without logging.
        String roomName = getCustomerDisplayName();
        if (Strings.isNullOrEmptyString(roomName)) {
            return;
        }
        ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
        Expert _operator = coreManager.getOperator();
        if (_operator == null) {
            return;
        }
        Company company = _operator.company;
        if (company == null) {
            return;
        }
        String userName = _operator.userName;
        if (Strings.isEmptyString(userName)) {
            return;
        }
        String webToken = _operator.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            return;
        }
        String companyID = company.code;
        if (Strings.isEmptyString(companyID)) {
            return;
        }
        String TAG = getLogTag();

        Logger.logInfo(TAG, "Downloading chat messages.");

        coreManager.getNetworkInterface().fetchChatRoomMessages(userName, webToken, companyID, roomID, roomName, new Blocks.Completion<>((chatRoomMessages) -> {
            // The array is copied into a mutable list and sorted from oldest to newest. For
            // example, messages dated 10:05 and 10:01 become 10:01, 10:05.
            List<ChatRoomMessage> sortedMessages = new ArrayList<>(Arrays.asList(chatRoomMessages));

            Collections.sort(sortedMessages, (lhs, rhs) -> lhs.getDate().compareTo(rhs.getDate()));
            Logger.logInfo(TAG, "Downloaded chat messages.");
            runOnUiThread(() -> {
                final boolean shouldDeleteImages = true;
                // Replaces the whole list with the converted, sorted messages; nothing is merged
                // with what is already shown.
                setMessages(OldChatMessage.newOldChatMessagesFromChatRoomMessages(sortedMessages, shouldDeleteImages));
            });
        }, (error) -> {
            runOnUiThread(() -> {
                Logger.logError(TAG, "Failed to download chat messages.", error);

                // The toast appears only while the fragment is resumed. A failure that arrives
                // after leaving is only logged.
                if (isResumed()) {
                    Toast.makeText(getContext(), R.string.operator_user_chat_download_failed, Toast.LENGTH_LONG).show();
                }
            });
        }));
    }

    /**
     * Builds a session code from the base class's receiver code and display name and passes it to
     * the host listener. Does nothing when there is no listener.
     */
    protected void startAssistance() {
        OnActyFragmentsListener listener = getListener(); if (listener == null) return;

        SessionCode sessionCode = new SessionCode();
        sessionCode.setCode(getReceiver());
        sessionCode.setDisplayName(getReceiverDisplayName());
        listener.sendOperatorStartAssistance(sessionCode);
    }

    @Override
    protected void sendImageMessage(Bitmap image) {
        ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
        Expert operator = coreManager.getOperator(); if (operator == null) return;
        Company company = operator.company; if (company == null) return;
        String userCode = operator.userName;
        if (Strings.isEmptyString(userCode)) return;
        String webToken = operator.webToken;
        if (Strings.isNullOrEmptyString(webToken)) return;

        Bitmap thumbnail;
        try {
            // If building the thumbnail runs out of memory, the whole method is queued again on
            // the picture queue after a garbage collection request. Each new failure queues one
            // more attempt.
            thumbnail = Images.resizeImage(image, THUMBNAIL_MAX_SIZE);
        } catch (OutOfMemoryError e) {
            String TAG = getLogTag();
            Logger.logError(TAG, "Failed to create picture thumbnail.", e);

            // retrying after asking the system to release unused memory

            WeakReference<ExpertChatRoomFragment> weakThis = new WeakReference<>(this);
            getPictureQueue().addOperation(() -> {
                Logger.logInfo(TAG, "Calling garbage collector.");
                System.gc();
                ExpertChatRoomFragment that = weakThis.get();
                if (that != null) that.sendImageMessage(image);
            });
            return;
        }

        // The message ID is derived from the same date that is stored on the message.
        Date date = new Date();
        String messageID = ChatRoomMessage.newUniqueID(date);

        // A missing receiver stops the send before anything is shown or saved.
        String customerCode = getReceiver();
        if (customerCode == null) {
            Logger.logError(getLogTag(), "Failed to create chat message: missing user code.");
            return;
        }

        // The local message holds the thumbnail; the full-size image is saved separately under the
        // same message ID in the chat folder.
        OldChatMessage message = OldChatMessage.newChatMessageWithRecipient(messageID, thumbnail, customerCode, date, company.code, customerCode);

        ChatRoomMessage chatRoomMessage = OldChatMessage.newChatRoomMessageFromOldChatMessage(message);
        if (chatRoomMessage == null) return;

        // The queued work needs a context and is skipped if the fragment has been detached.
        getMessageQueue().addOperation(() -> {
            Context context = getContext(); if (context == null) return;
            try {
                // The image is saved before anything is shown. If saving fails, the retry button
                // calls this method again, which creates a new ID and a new thumbnail.
                ImagesStore.saveImage(context, image, messageID, "chat");
            } catch (Error error) {
                Logger.logError(getLogTag(), "Failed to save chat message image.", error);
                runOnUiThread(() -> {
                    DialogErrorContent content = new DialogErrorContent(error);
                    content.setNegativeButton(new Dialogs.Button(getString(R.string.general_cancel), null));
                    content.setPositiveButton(new Dialogs.Button(getString(R.string.general_retry), () -> sendImageMessage(image)));
                    DialogManager.presentError(content);
                });
                return;
            }
            runOnUiThread(() -> {
                addMessage(message);
            });

            // The third block, given next to success and failure, calls onChatSendMessage(null) on
            // the host listener when one is attached.
            coreManager.getNetworkInterface().sendChatRoomMessageAsExpert(userCode, webToken, chatRoomMessage, new Blocks.Completion<>((returnedMessage) -> {
                OldChatMessage oldMessage = OldChatMessage.newOldChatMessageFromChatRoomMessage(returnedMessage, false);
                runOnUiThread(() -> {
                    List<OldChatMessage> messages = new ArrayList<>(getMessages());
                    // Removing the placeholder object swaps it for the server's copy, which is
                    // appended at the end. If the conversion returns null, the message simply
                    // disappears from the list.
                    messages.remove(message);
                    if (oldMessage != null) messages.add(oldMessage);
                    setMessages(messages);
                });
            }, (error) -> {
                runOnUiThread(() -> {
                    List<OldChatMessage> messages = new ArrayList<>(getMessages());
                    // On failure the placeholder is removed and no error is shown to the user.
                    messages.remove(message);
                    setMessages(messages);
                });
            }, () -> {
                OnActyFragmentsListener listener = getListener(); if (listener != null) listener.onChatSendMessage(null);
            }));
        });
    }

    @Override
    protected void sendTextMessage(String message) {
        // Text is trimmed first, so a message made only of whitespace is never sent.
        message = message.trim();
        if (Strings.isEmptyString(message)) return;

        ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
        Expert operator = coreManager.getOperator(); if (operator == null) return;
        Company company = operator.company; if (company == null) return;
        String userCode = operator.userName;
        if (Strings.isEmptyString(userCode)) return;
        String webToken = operator.webToken;
        if (Strings.isNullOrEmptyString(webToken)) return;

        OldChatMessage oldMessage;
        try {
            String customerCode = getCustomerCode();
            Date date = new Date();
            String messageID = ChatRoomMessage.newUniqueID(date);
            // Recipient and sender are both given the customer code, with the company code between
            // them, the same way the image path builds its message.
            oldMessage = OldChatMessage.newChatMessageWithRecipient(messageID, message, customerCode, date, company.code, customerCode);
        } catch (UnsupportedEncodingException e) {
            Logger.logError(getLogTag(), "Failed to create chat message.", e);
            return;
        }

        ChatRoomMessage messageToSend = OldChatMessage.newChatRoomMessageFromOldChatMessage(oldMessage);
        if (messageToSend == null) return;

        runOnUiThread(() -> {
            addMessage(oldMessage);
        });

        // Same placeholder handling as image messages: the server's copy replaces the local one,
        // or the local one is removed on failure.
        coreManager.getNetworkInterface().sendChatRoomMessageAsExpert(userCode, webToken, messageToSend, new Blocks.Completion<>((returnedMessage) -> {
            OldChatMessage oldReturnedMessage = OldChatMessage.newOldChatMessageFromChatRoomMessage(returnedMessage, false);
            runOnUiThread(() -> {
                List<OldChatMessage> messages = new ArrayList<>(getMessages());
                messages.remove(oldMessage);
                if (oldReturnedMessage != null) messages.add(oldReturnedMessage);
                setMessages(messages);
            });
        }, (error) -> {
            runOnUiThread(() -> {
                List<OldChatMessage> messages = new ArrayList<>(getMessages());
                messages.remove(oldMessage);
                setMessages(messages);
            });
        }, () -> {
            OnActyFragmentsListener listener = getListener(); if (listener != null) listener.onChatSendMessage(null);
        }));
    }

    /**
     * Throws when the arguments are missing. newInstance always sets arguments, but the value
     * inside can be null when it was given a null item.
     */
    private String getCustomerCode() {
        Bundle args = getArguments(); if (args == null) throw new IllegalStateException("args null");
        return args.getString("sticky_code");
    }

    private String getCustomerDisplayName() {
        Bundle args = getArguments(); if (args == null) throw new IllegalStateException("args null");
        return args.getString("client_name");
    }

    /**
     * Does nothing once the fragment is detached from its activity.
     */
    protected void simulateBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    protected void reloadMessages(boolean animated) {

    }

    /**
     * Builds a new list from getMessages and appends the message at the end, without sorting by
     * date, before handing it to setMessages.
     */
    public void addMessage(OldChatMessage message) {
        List<OldChatMessage> messages = new ArrayList<>(getMessages());
        messages.add(message);
        setMessages(messages);
    }

    /**
     * Linear search that returns the first message whose unique ID matches, or null if none does.
     */
    protected OldChatMessage getMessage(String messageID) {
        for (OldChatMessage message : getMessages()) {
            if (!Utilities.areObjectsEqual(message.getUniqueID(), messageID)) continue;
            return message;
        }
        return null;
    }

    /**
     * The hook lets the operation refer to itself from inside its own work block. The work
     * switches to the UI thread and the operation finishes only when the retry chain calls its
     * block; the completion clears the hook so the operation is no longer referenced.
     */
    protected void updateMessage(ChatRoomMessageUpdate update) {
        Hook<AsynchronousBlockOperation> hook = new Hook<>();

        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> runOnUiThread(() -> {
            updateMessage(update, 1, () -> AsynchronousBlockOperation.finishOperation(hook.get()));
        }));
        hook.set(operation);
        operation.setCompletion(() -> hook.set(null));

        getChatRoomMessageUpdateQueue().addOperation(operation);
    }
    /**
     * Each path ends by running the block exactly once, which finishes the queued operation: on a
     * match, on abort, or later through the delayed retry.
     */
    protected void updateMessage(ChatRoomMessageUpdate update, int attemptCount, Blocks.Block block) {
        String identifier = update.getChatMessageID();
        String tag = getLogTag();

        ChatRoomMessage.Status status = update.getStatus();
        String extra = String.format(Locale.US, "[identifier = '%s'; status = '%s']", identifier, status.networkValue);
        Logger.logInfo(tag, String.format(Locale.US, "Updating chat message status. %s", extra));

        OldChatMessage message = getMessage(identifier);
        if (message != null) {
            // The network status is mapped to the matching local state, then only this message's
            // row is reloaded.
            message.setState(OldChatMessage.oldChatMessageStateFromChatRoomMessageStatus(status));
            reloadMessage(message); block.execute();
            return;
        } else if (attemptCount > CHAT_ROOM_MESSAGE_UPDATE_MAX_ATTEMPTS) {
            extra = String.format(Locale.US, "[identifier = '%s']", identifier);
            Logger.logError(tag, String.format(Locale.US, "Failed to update chat message status: message not found; aborting. %s", extra));
            block.execute();
            return;
        } else {
            int delaySeconds = CHAT_ROOM_MESSAGE_UPDATE_ATTEMPT_TIME_INTERVAL_IN_SECONDS;
            extra = String.format(Locale.US, "[identifier = '%s'; delaySeconds = '%s']", identifier, Integer.toString(delaySeconds));
            Logger.logWarning(tag, String.format(Locale.US, "Failed to update chat message status: message not found; retrying after a delay. %s", extra));
            WeakReference<ExpertChatRoomFragment> weakThis = new WeakReference<>(this);
            // Retries after delaySeconds × 1000 = 1000 ms on the UI thread. A collected fragment
            // stops the chain without running the block.
            runOnUiThread(() -> {
                ExpertChatRoomFragment that = weakThis.get();
                if (that != null) {
                    that.updateMessage(update, attemptCount + 1, block);
                }
            }, delaySeconds * 1000);
        }
    }

    /**
     * Store insert notifications do nothing here; this fragment fills its list from loadMessages
     * and the send methods.
     */
    @Override
    public void onChatRoomsStoreMessagesInserted() { }

    /**
     * Store update notifications are ignored as well; status changes arrive through
     * onChatRoomMessageUpdated instead.
     */
    @Override
    public void onChatRoomsStoreMessagesUpdated() { }

    @Override
    protected void openPhotoLibrary() {
        // Tells the expert activity that a chat image is being fetched before the library opens;
        // onActivityResult clears the flag.
        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
        if (activity != null) {
            activity.setFetchingChatImage(true);
        }
        super.openPhotoLibrary();
    }

    @Override
    protected void startPhotoCapture(Context context, Intent takePictureIntent, File output) {
        // Raises the same flag before the camera starts.
        ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
        if (activity != null) {
            activity.setFetchingChatImage(true);
        }
        super.startPhotoCapture(context, takePictureIntent, output);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the OK and cancel result codes clear the flag that the photo library or camera set.
        // Any other result leaves it set.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            ExpertActivity activity = Utilities.filterByType(getActivity(), ExpertActivity.class);
            if (activity != null) {
                activity.setFetchingChatImage(false);
            }
        }
    }

    /**
     * Reacts only when the operator becomes connected, by entering this fragment's room again.
     * Disconnection is ignored.
     */
    private static class AppGlobalsObserver extends BaseObserver<ExpertChatRoomFragment> implements AppGlobals.Observer {

        public AppGlobalsObserver(ExpertChatRoomFragment listener) {
            super(listener);
        }

        @Override
        public void onOperatorConnectedChanged(boolean connected) {
            if (connected) {
                execute((that) -> {
                    that.enterChatRoomWithID(that.getCustomerCode());
                });
            }
        }
    }
    /**
     * Customer updates are applied only when they match this room's code. Every message update is
     * queued whatever its room, so one whose message is not in this list goes through the retry
     * chain before it is dropped.
     */
    private static class ExpertCoreManagerObserver extends ExpertCoreManager.BaseObserver<ExpertChatRoomFragment> {

        public ExpertCoreManagerObserver(ExpertChatRoomFragment listener) {
            super(listener);
        }

        @Override
        public void onChatRoomCustomerUpdated(ExpertCoreManager coreManager, ChatRoomCustomerUpdate update) {
            execute((that) -> {
                if (Utilities.areObjectsEqual(update.getCustomerCode(), that.getCustomerCode())) {
                    that.runOnUiThread(() -> {
                        that.setCustomerOnline(update.isOnline());
                    });
                }
            });
        }

        @Override
        public void onChatRoomMessageUpdated(ExpertCoreManager coreManager, ChatRoomMessageUpdate update) {
            execute((that) -> {
                that.updateMessage(update);
            });
        }
    }
}
