/*
 * Sends commands over a socket controller by wrapping each one in an operation, which runs on a
 * per-command queue. The queues are suspended and resumed as the socket opens, closes or
 * reconnects, and as the user connects or disconnects. Each operation gets an integer ID from a
 * static table shared by every emitter, and the payload carries it as "SE-<id>". Incoming acks and
 * events are matched back through that table, or through the first executing operation in the
 * command's queue when the ID is unknown. When an operation ends, its ID is released and its state
 * becomes an error or a result for the caller's completion.
 */
package com.dorvano.network.socket;

import android.os.Build;
import android.util.SparseArray;

import androidx.core.util.Pair;

import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomSendTextMessageResult;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.Device;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocketEmitter extends AppObject implements SocketController.Observer, SocketReceiver.Observer {

    /**
     * Maps each retained message ID to the command and operation that own it. It is shared by all
     * emitters in the process and is guarded by synchronizing on itself. retainNextMessageID adds
     * an entry before an operation is queued, and the operation's completion removes it.
     */
    private static final SparseArray<Pair<SocketCommand, SocketEmitterOperation<?>>> RETAINED_MESSAGE_IDS = new SparseArray<>();
    private static final String MESSAGE_ID_PREFIX = "SE-";

    /**
     * Next candidate message ID. It is only read and written inside retainNextMessageID while the
     * RETAINED_MESSAGE_IDS lock is held.
     */
    private static int _messageID;

    /**
     * Fills the JSON payload when the operation runs, not when emit is called. The first argument
     * is the prefixed ID string, for example "SE-7" for ID 7.
     */
    protected interface ArgumentsProcessingBlock {

        void processArguments(String messageID, JSONObject arguments) throws JSONException;

    }

    /**
     * Produces the payload passed to emitEvent from the raw integer message ID. Throwing an Error
     * fails the operation without sending anything.
     */
    protected interface ContentGetter<C> {

        C getContent(int messageID) throws com.jackfelle.jfkit.data.Error;

    }

    protected interface OperationBlock {

        void execute(SocketEmitterOperation<?> operation);

    }

    /**
     * Held weakly, so getSocketController can return null, and every caller checks for that.
     */
    private final WeakReference<SocketController<?, ?>> _socketController;
    /**
     * Guarded by this object's monitor through the synchronized accessors. It decides whether
     * user-dependent command queues may run.
     */
    private boolean _userConnected;
    /**
     * One queue per command, created lazily by getQueueForCommand. Every access to the map
     * synchronizes on the map itself.
     */
    private final Map<SocketCommand, OperationQueue> _queues = new HashMap<>();

    private static int getMessageID() {
        return _messageID;
    }

    private static void setMessageID(int messageID) {
        _messageID = messageID;
    }

    private Map<SocketCommand, OperationQueue> getQueues() {
        return _queues;
    }

    public SocketController<?, ?> getSocketController() {
        return Utilities.unwrapObject(_socketController);
    }

    public synchronized boolean isUserConnected() {
        return _userConnected;
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls do not resume or suspend the
     * queues again. Connecting only resumes queues if the socket is also open and not
     * reconnecting. Disconnecting suspends at least the user-dependent queues.
     */
    public synchronized void setUserConnected(boolean isConnected) {
        if (_userConnected == isConnected) {
            return;
        }

        _userConnected = isConnected;

        Logger.logInfo(getLogTag(), String.format(Locale.US, "User connection state changed. [isConnected = '%s']", isConnected));

        if (isConnected) {
            resumeQueuesIfNeeded();
        }
        else {
            suspendQueuesIfNeeded();
        }
    }

    /**
     * Registers as an observer of both socket state changes and reconnection changes. finalize
     * removes that registration.
     */
    public SocketEmitter(SocketController<?, ?> socketController) {
        _socketController = Utilities.weakWrapObject(socketController);

        socketController.addObserver(this);
    }

    /**
     * Unregisters first so no state change can resume queues during teardown. Then it cancels
     * every operation and resumes every queue, user-dependent ones included, before blocking until
     * all queues drain.
     */
    @Override
    protected void finalize() throws Throwable {
        final SocketController<?, ?> socketController = getSocketController();
        if (socketController != null) {
            socketController.removeObserver(this);
        }

        cancelAllOperations();
        resumeQueues(false);
        waitUntilAllOperationsAreFinished();

        super.finalize();
    }

    /**
     * Turns the operation's final state into one completion call. Canceled becomes
     * SOCKET_EMITTER_OPERATION_CANCELED, and any other failure becomes
     * SOCKET_EMITTER_OPERATION_FAILED wrapping the operation's error. A null result is accepted
     * only for the FakeObject result type. For example, a keep-alive finished with no result is
     * handed the shared FakeObject instance and reaches the caller as success.
     */
    private static void executeCommandCompletion(SocketEmitterOperation<?> operation,
            Blocks.Completion<?> completion) {
        if (operation == null || completion == null) {
            return;
        }

        if (operation.isCanceled()) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.SOCKET_EMITTER_OPERATION_CANCELED));

            return;
        }

        if (!operation.isSucceeded()) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.SOCKET_EMITTER_OPERATION_FAILED, operation.getError()));

            return;
        }

        Object result = operation.getResult();
        if (result == null) {
            final Class<?> resultType = operation.getResultType();
            // Commands whose callers expect no value use FakeObject as their result type, so a
            // missing result is replaced rather than reported.
            if (resultType == FakeObject.class) {
                result = Utilities.filterByType(FakeObject.getSharedInstance(), resultType);
            }

            // Reached when a typed command, such as a chat send, finished without a result. The
            // caller then gets an error instead of a null value.
            if (result == null) {
                completion.executeWithError(ErrorFactory.newError(ErrorCode.SOCKET_EMITTER_OPERATION_ERROR, "Missing result."));

                return;
            }
        }

        //noinspection unchecked
        final Blocks.Completion<Object> uncheckedCompletion = (Blocks.Completion<Object>)completion;
        // The cast drops T. The result comes from an operation built with the same cls that fixed
        // the completion's type in emit, or it is the FakeObject instance.
        uncheckedCompletion.executeWithResult(result);
    }

    /**
     * The single block is called the same way on success and on error, so the caller cannot tell
     * them apart.
     */
    protected void emit(SocketCommand command,
            ArgumentsProcessingBlock argumentsProcessingBlock,
            Blocks.Block completionBlock) {
        final Blocks.Completion<FakeObject> completion = (completionBlock == null
                ? null : new Blocks.Completion<>((value, result, error) -> completionBlock.execute()));

        emit(command, argumentsProcessingBlock, FakeObject.class, null, completion);
    }

    /**
     * Success calls execute() and drops the FakeObject value, while errors go to executeWithError.
     */
    protected void emit(SocketCommand command,
            ArgumentsProcessingBlock argumentsProcessingBlock,
            Blocks.SimpleCompletion completion) {
        final Blocks.Completion<FakeObject> wrappedCompletion = (completion == null ? null
                : new Blocks.Completion<>(result -> completion.execute(), completion::executeWithError));

        emit(command, argumentsProcessingBlock, FakeObject.class, null, wrappedCompletion);
    }

    /**
     * Builds the payload lazily inside the operation: a fresh JSONObject that the block fills with
     * the "SE-" prefixed ID. A JSONException is rethrown as JSON_CONVERSION_ERROR, which the
     * execution block catches to fail the operation.
     */
    protected <T> void emit(SocketCommand command,
            ArgumentsProcessingBlock argumentsProcessingBlock,
            Class<T> cls,
            SocketEmitterOperation.ResultProcessingBlock<T> resultProcessingBlock,
            Blocks.Completion<T> completion) {
        emit(command, (id) -> {
            try {
                final JSONObject object = new JSONObject();

                if (argumentsProcessingBlock != null) {
                    argumentsProcessingBlock.processArguments(String.format(Locale.US, "%s%d", MESSAGE_ID_PREFIX, id), object);
                }

                return object;
            }
            catch (JSONException e) {
                throw ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, e);
            }
        }, cls, resultProcessingBlock, completion);
    }

    /**
     * The given arguments are sent unchanged and no message ID is inserted. Responses to such
     * commands can therefore only be matched through the command's executing operation.
     */
    protected void emit(SocketCommand command, Object arguments, Blocks.Block completionBlock) {
        final Blocks.Completion<FakeObject> completion = (completionBlock == null
                ? null : new Blocks.Completion<>((value, result, error) -> completionBlock.execute()));

        emit(command, arguments, FakeObject.class, null, completion);
    }

    protected void emit(SocketCommand command,
            Object arguments,
            Blocks.SimpleCompletion completion) {
        final Blocks.Completion<FakeObject> wrappedCompletion = (completion == null ? null
                : new Blocks.Completion<>(result -> completion.execute(), completion::executeWithError));

        emit(command, arguments, FakeObject.class, null, wrappedCompletion);
    }

    /**
     * The ContentGetter ignores the generated ID and returns the same arguments object whenever it
     * runs.
     */
    protected <T> void emit(SocketCommand command, Object arguments, Class<T> cls,
            SocketEmitterOperation.ResultProcessingBlock<T> resultProcessingBlock,
            Blocks.Completion<T> completion) {
        emit(command, (id) -> arguments, cls, resultProcessingBlock, completion);
    }

    /**
     * Core path that every other emit overload reaches. The message ID is retained, the operation
     * gets an execution block and a completion, and then it is queued. The execution block sends
     * the payload. Commands without responses finish at once, while others stay executing until
     * handleAck or onDataReceived finishes them.
     */
    protected <T, C> void emit(SocketCommand command,
            ContentGetter<C> contentGetter,
            Class<T> cls,
            SocketEmitterOperation.ResultProcessingBlock<T> resultProcessingBlock,
            Blocks.Completion<T> completion) {
        // Lets the operation's own blocks reach the operation. The completion clears it, which
        // breaks the cycle between the operation and the closures it holds.
        final Hook<SocketEmitterOperation<T>> operationHook = new Hook<>();
        final SocketEmitterOperation<T> operation = new SocketEmitterOperation<>(
                command.getTimeout(), cls, resultProcessingBlock);
        // Held weakly so a queued operation does not keep the emitter alive. A collected emitter
        // fails the operation with INSTANCE_FINALIZED.
        final WeakReference<SocketEmitter> selfReference = new WeakReference<>(this);

        // Retained before queuing so the ID is registered before the payload carrying it is sent,
        // and so any response can be matched.
        final int messageID = retainNextMessageID(command, operation);
        
        operation.addExecutionBlock(() -> {
            final SocketEmitter self = selfReference.get();
            if (self == null) {
                finishOperationWithError(operationHook.get(),
                        ErrorFactory.newError(ErrorCode.INSTANCE_FINALIZED));

                return;
            }

            final SocketController<?, ?> socketController = self.getSocketController();
            if (socketController == null) {
                finishOperationWithError(operationHook.get(),
                        ErrorFactory.newError(ErrorCode.SOCKET_MISSING));

                return;
            }

            final Object content;
            try {
                // Payload errors end the operation before anything reaches the socket.
                content = contentGetter.getContent(messageID);
            }
            catch (com.jackfelle.jfkit.data.Error e) {
                finishOperationWithError(operationHook.get(), e);

                return;
            }

            socketController.emitEvent(command.getString(), content);

            // Without this branch, commands that never receive a reply would stay executing and
            // block a serial queue.
            if (!command.hasResponses()) {
                finishOperation(operationHook.get());
            }
        });

        // The ID is released before the caller's completion runs, so the slot is free for reuse
        // even if the completion emits again.
        operation.setCompletion(() -> {
            releaseMessageID(messageID);

            executeCommandCompletion(operationHook.get(), completion);

            operationHook.set(null);
        });

        // Set before queuing so the hook is filled before the execution block can run.
        operationHook.set(operation);

        enqueueOperation(command, operation);
    }

    /**
     * Echoes the ID of a received message rather than this operation's own generated ID, which is
     * ignored.
     */
    public void emitAck(String messageID, Blocks.Block completionBlock) {
        emit(SocketCommand.SEND_ACK, (ignored, object) -> {
            insertMessageID(object, messageID);
        }, completionBlock);
    }

    public void emitKeepAlive(Blocks.SimpleCompletion completion) {
        emit(SocketCommand.KEEP_ALIVE, null, completion);
    }

    public void emitAssistanceAccepted(String operatorName, CompanyAgreement companyAgreement,
            Blocks.Block completionBlock) {
        emit(SocketCommand.ASSISTANCE_NOTIFY_START_ACCEPTED, (ignored, object) -> {
            object.putOpt("operatorName", operatorName);
            object.putOpt("privacy_options", CompanyAgreement.encodeNetworkData(companyAgreement));
        }, completionBlock);
    }

    public void emitAssistanceDenied(String operatorName, Blocks.Block completionBlock) {
        emit(SocketCommand.ASSISTANCE_NOTIFY_START_DENIED, (ignored, object) -> {
            object.putOpt("operatorName", operatorName);
        }, completionBlock);
    }

    public void emitAssistanceSendMessage(AssistanceOutgoingProtocolMessage message,
            Blocks.Block completionBlock) {
        // Uses this operation's own ID, so a later ack with the same msgid can be matched back to
        // it.
        emit(SocketCommand.ASSISTANCE_SEND_MESSAGE, (messageID, object) -> {
            insertMessageID(object, messageID);
            object.putOpt("receiver", message.recipient);
            object.putOpt("msg", message.content.toString());
        }, completionBlock);
    }

    public void emitAssistanceStop(boolean iceDisconnected, Blocks.SimpleCompletion completion) {
        emit(SocketCommand.ASSISTANCE_STOP, (ignored, object) -> {
            object.putOpt("iceDisconnected", iceDisconnected);
        }, completion);
    }

    /**
     * The inner message is serialized eagerly, so a JSON failure reaches the completion at once
     * without queuing anything. The caller supplies the outer key name, chatRoomKey, with
     * operatorKey as its value. The JSON text is nested under "msg" as a string. The typed result
     * is built by handleChatRoomSendMessageAck from the ack.
     */
    protected void emitChatRoomSendTextMessage(String chatRoomKey, String operatorKey, String text,
            Date date, Blocks.Completion<ChatRoomSendTextMessageResult> completion) {
        final String json;
        try {
            final JSONObject object = new JSONObject();
            object.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
            object.put("text", text);
            object.put("type", "Text");

            json = object.toString();
        }
        catch (JSONException e) {
            Blocks.executeCompletion(completion, ErrorFactory.newError(
                    ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare the JSON string.", e), true);

            return;
        }

        final ArgumentsProcessingBlock argumentsProcessingBlock = (msgid, object) -> {
            insertMessageID(object, msgid);
            object.put(chatRoomKey, operatorKey);
            object.put("msg", json);
        };

        emit(SocketCommand.CHAT_ROOM_SEND_MESSAGE, argumentsProcessingBlock,
                ChatRoomSendTextMessageResult.class, null, completion);
    }

    /**
     * Same shape as the text message, but the inner object carries the encoded workflow execution
     * instead of text.
     */
    protected void emitChatRoomSendWorkflowExecutionMessage(String chatRoomKey, String operatorKey,
            ChatRoomMessage.WorkflowExecution workflowExecution, Date date,
            Blocks.Completion<ChatRoomSendTextMessageResult> completion) {
        final String json;
        try {
            final JSONObject object = new JSONObject();
            object.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
            object.put("type", "WorkflowExec");
            object.put("workflow_execution", workflowExecution.encodeNetworkData());

            json = object.toString();
        }
        catch (JSONException e) {
            Blocks.executeCompletion(completion, ErrorFactory.newError(
                    ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare the JSON string.", e), true);

            return;
        }

        final ArgumentsProcessingBlock argumentsProcessingBlock = (msgid, object) -> {
            insertMessageID(object, msgid);
            object.put(chatRoomKey, operatorKey);
            object.put("msg", json);
        };

        emit(SocketCommand.CHAT_ROOM_SEND_MESSAGE, argumentsProcessingBlock,
                ChatRoomSendTextMessageResult.class, null, completion);
    }

    /**
     * Only the chat message ID and the status's network value are sent, together with this
     * operation's own msgid.
     */
    public void emitChatRoomUpdateMessage(String chatMessageID, ChatRoomMessage.Status status,
            Blocks.SimpleCompletion completion) {
        emit(SocketCommand.CHAT_ROOM_UPDATE_MESSAGE, (msgid, object) -> {
            insertMessageID(object, msgid);
            object.put("chatmsgid", chatMessageID);
            object.put("status", status.networkValue);
        }, completion);
    }

    /**
     * The date is taken when this method is called, not when the operation runs. The completion is
     * wrapped so the ChatRoomSendTextMessageResult parsed from the ack is discarded.
     */
    protected void emitChatRoomWritingMessage(String chatRoomKey, String operatorKey,
            Blocks.SimpleCompletion completion) {
        final String json;
        try {
            final JSONObject object = new JSONObject();
            object.put("date", DateConverter.localizedISO8601StringFromDate(new Date(), true));
            object.put("type", "Writing");

            json = object.toString();
        }
        catch (JSONException e) {
            Blocks.executeCompletion(completion, ErrorFactory.newError(
                    ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare the JSON string.", e), true);

            return;
        }

        final ArgumentsProcessingBlock argumentsProcessingBlock = (msgid, object) -> {
            insertMessageID(object, msgid);
            object.put(chatRoomKey, operatorKey);
            object.put("msg", json);
        };

        final Blocks.Completion<ChatRoomSendTextMessageResult> wrappedCompletion = (completion == null ? null
                : new Blocks.Completion<>(result -> completion.execute(), completion::executeWithError));

        emit(SocketCommand.CHAT_ROOM_SEND_MESSAGE, argumentsProcessingBlock,
                ChatRoomSendTextMessageResult.class, null, wrappedCompletion);
    }

    /**
     * The email is sent with the app ID and the device's default country and language.
     */
    public void emitRecoverPassword(String email, Blocks.Block completionBlock) {
        emit(SocketCommand.RECOVER_PASSWORD, (ignored, object) -> {
            prepareCommonLocaleData(object);
            object.put("email", email);
        }, completionBlock);
    }

    public void emitRegisterPushToken(String pushToken, Blocks.Block completionBlock) {
        emit(SocketCommand.REGISTER_PUSH_TOKEN, (ignored, object) -> {
            object.put("appid", AppRoot.getSharedAppID());
            object.put("platform", "android");
            object.put("pushtoken", pushToken);
        }, completionBlock);
    }

    /**
     * The flag is sent under the key "mobile".
     */
    public void emitSignOut(boolean logout, Blocks.SimpleCompletion completion) {
        emit(SocketCommand.SIGN_OUT, (ignored, object) -> {
            object.put("mobile", logout);
        }, completion);
    }

    public void emitSmartglassesStateChanged(boolean isConnected, Blocks.Block completionBlock) {
        emit(SocketCommand.SMARTGLASSES_STATE_CHANGED, (messageID, object) -> {
            insertMessageID(object, messageID);
            object.put("connected", isConnected);
        }, completionBlock);
    }

    /**
     * Ignores IDs that lack the "SE-" prefix or are no longer retained, for example after the
     * operation's completion released them. Only commands marked complete-on-ack are finished
     * here; others wait for their own events in onDataReceived.
     */
    private void handleAck(String messageID, JSONObject object) {
        final Pair<SocketCommand, SocketEmitterOperation<?>> pair =
                getCommandAndOperationForMessageID(messageID);
        if (pair == null) {
            return;
        }

        final SocketCommand command = pair.first;
        final SocketEmitterOperation<?> operation = pair.second;
        if (command != null && operation != null && command.isCompletedOnAck()) {
            handleAck(command, operation, object);
        }
    }

    /**
     * Chat sends get a parsed result, while every other ack finishes with no result. That only
     * succeeds for commands whose result type is FakeObject.
     */
    protected void handleAck(SocketCommand command, SocketEmitterOperation<?> operation, JSONObject object) {
        if (command == SocketCommand.CHAT_ROOM_SEND_MESSAGE) {
            handleChatRoomSendMessageAck(operation, object);

            return;
        }

        finishOperation(operation);
    }

    /**
     * A missing body or chatmsgid finishes with no result. Because the result type is
     * ChatRoomSendTextMessageResult, executeCommandCompletion then reports "Missing result." The
     * translation block is optional: when it is absent, the source language, text and destination
     * language are all null.
     */
    private void handleChatRoomSendMessageAck(SocketEmitterOperation<?> operation, JSONObject object) {
        if (object == null) {
            finishOperation(operation);

            return;
        }

        final String chatMessageID = JSON.optString(object, "chatmsgid");
        if (chatMessageID == null) {
            finishOperation(operation);

            return;
        }

        final JSONObject translationObject = JSON.optJSONObject(object, "translation");
        final CountryLanguage sourceLanguage;
        final String text;
        final CountryLanguage destinationLanguage;

        if (translationObject != null) {
            sourceLanguage = CountryLanguage.newFromCountryLanguageString(JSON.optString(translationObject, "from"));
            text = JSON.optString(translationObject, "text");
            destinationLanguage = CountryLanguage.newFromCountryLanguageString(JSON.optString(translationObject, "to"));
        }
        else {
            sourceLanguage = null;
            text = null;
            destinationLanguage = null;
        }

        finishOperationWithResult(operation, new ChatRoomSendTextMessageResult(chatMessageID, sourceLanguage, text, destinationLanguage));
    }

    private static SocketCommand getCommandForMessageID(int messageID) {
        synchronized (RETAINED_MESSAGE_IDS) {
            final Pair<SocketCommand, SocketEmitterOperation<?>> pair =
                    RETAINED_MESSAGE_IDS.get(messageID);

            return (pair == null ? null : pair.first);
        }
    }

    private static SocketCommand getCommandForMessageID(String messageID) {
        final Integer id = getMessageIDFromString(messageID);

        return (id == null ? null : getCommandForMessageID(id));
    }

    /**
     * Returns a copy of the pair so the caller can use it after the lock is released.
     */
    private static Pair<SocketCommand, SocketEmitterOperation<?>> getCommandAndOperationForMessageID(int messageID) {
        synchronized (RETAINED_MESSAGE_IDS) {
            final Pair<SocketCommand, SocketEmitterOperation<?>> pair =
                    RETAINED_MESSAGE_IDS.get(messageID);

            return (pair == null ? null : new Pair<>(pair.first, pair.second));
        }
    }

    private static Pair<SocketCommand, SocketEmitterOperation<?>> getCommandAndOperationForMessageID(String messageID) {
        final Integer id = getMessageIDFromString(messageID);

        return (id == null ? null : getCommandAndOperationForMessageID(id));
    }

    /**
     * Parsing examples: "SE-42" gives 42, "42" gives null because the prefix is missing, and
     * "SE-x" logs the corrupt string and gives null.
     */
    private static Integer getMessageIDFromString(String messageID) {
        if (Strings.isNullOrEmptyString(messageID)) {
            return null;
        }

        if (!messageID.startsWith(MESSAGE_ID_PREFIX)) {
            return null;
        }

        try {
            return Integer.parseInt(messageID.replaceFirst(MESSAGE_ID_PREFIX, ""));
        }
        catch (NumberFormatException e) {
            Logger.logError(SocketEmitter.class, String.format(Locale.US,
                    "Received corrupted message ID string. [string = '%s']", messageID), e);

            return null;
        }
    }

    /**
     * Lookup by integer ID only. It returns null once the operation's completion has released the
     * ID.
     */
    private static SocketEmitterOperation<?> getOperationForMessageID(int messageID) {
        synchronized (RETAINED_MESSAGE_IDS) {
            final Pair<SocketCommand, SocketEmitterOperation<?>> pair =
                    RETAINED_MESSAGE_IDS.get(messageID);

            return (pair == null ? null : pair.second);
        }
    }

    private static SocketEmitterOperation<?> getOperationForMessageID(String messageID) {
        final Integer id = getMessageIDFromString(messageID);

        return (id == null ? null : getOperationForMessageID(id));
    }

    private static void releaseMessageID(int messageID) {
        synchronized (RETAINED_MESSAGE_IDS) {
            RETAINED_MESSAGE_IDS.remove(messageID);
        }
    }

    /**
     * Starts at the shared counter, skips IDs still in use, stores the pair, and moves the counter
     * one past the chosen ID. For example, with the counter at 5 and IDs 5 and 6 retained, it
     * returns 7 and leaves the counter at 8. IDs are unique across every emitter in the process.
     */
    private static int retainNextMessageID(SocketCommand command, SocketEmitterOperation<?> operation) {
        synchronized (RETAINED_MESSAGE_IDS) {
            int id = getMessageID();

            while (RETAINED_MESSAGE_IDS.get(id) != null) {
                id++;
            }

            RETAINED_MESSAGE_IDS.put(id, new Pair<>(command, operation));

            setMessageID(id + 1);

            return id;
        }
    }

    /**
     * An operation that is already executing is also finished, so its completion runs now instead
     * of it waiting for a response.
     */
    private static void cancelOperation(SocketEmitterOperation<?> operation) {
        if (operation == null) {
            return;
        }

        operation.cancel();

        if (operation.isExecuting()) {
            operation.finish();
        }
    }

    protected static void finishOperation(SocketEmitterOperation<?> operation) {
        finishOperationWithResult(operation, null);
    }

    /**
     * Operations that are not executing, such as ones still pending in a queue, are canceled
     * rather than finished. The caller then sees the canceled error.
     */
    protected static void finishOperationWithError(SocketEmitterOperation<?> operation, Throwable error) {
        if (operation == null) {
            return;
        }

        if (!operation.isExecuting()) {
            cancelOperation(operation);

            return;
        }

        operation.finishWithError(error);
    }

    /**
     * A null result finishes the operation plainly, leaving executeCommandCompletion to supply
     * FakeObject or report the missing result. A non-null result goes through the operation's type
     * check against its result type.
     */
    protected static void finishOperationWithResult(SocketEmitterOperation<?> operation, Object result) {
        if (operation == null) {
            return;
        }

        if (!operation.isExecuting()) {
            cancelOperation(operation);

            return;
        }

        if (result == null) {
            operation.finish();

            return;
        }

        operation.checkTypeAndFinishWithResult(result);
    }

    /**
     * Copies the map under the lock and cancels outside it, so completions triggered by canceling
     * do not run while the map is locked.
     */
    private void cancelAllOperations() {
        final Map<SocketCommand, OperationQueue> queues = getQueues();
        final Map<SocketCommand, OperationQueue> queuesMap;

        synchronized (queues) {
            queuesMap = new HashMap<>(queues);
        }

        for (OperationQueue queue : queuesMap.values()) {
            cancelAllOperations(queue);
        }
    }

    /**
     * Operations that are not SocketEmitterOperation are filtered to null, which cancelOperation
     * ignores.
     */
    private void cancelAllOperations(OperationQueue queue) {
        if (queue == null) {
            return;
        }

        for (Operation operation : queue.getOperations()) {
            cancelOperation(Utilities.filterByType(operation, SocketEmitterOperation.class));
        }
    }

    private void enqueueOperation(SocketCommand command, SocketEmitterOperation<?> operation) {
        final OperationQueue queue = getQueueForCommand(command);

        // For such commands, every earlier operation in the same queue, pending or executing, is
        // canceled before the new one is added.
        if (command.shouldCancelPreviousOperations()) {
            cancelAllOperations(queue);
        }

        queue.addOperation(operation);
    }

    protected void finishExecutingOperation(SocketCommand command, String messageID, Throwable error) {
        finishOperationWithError(getExecutingOperation(command, messageID), error);
    }

    protected void finishExecutingOperation(EnumSet<SocketCommand> commands, String messageID, Throwable error) {
        for (SocketCommand command : commands) {
            finishOperationWithError(getExecutingOperation(command, messageID), error);
        }
    }

    protected void finishExecutingOperation(SocketCommand command, String messageID) {
        // The cast picks the Object overload, so the operation finishes without a result. A plain
        // null would bind to the more specific Throwable overload and finish it with a null error
        // instead.
        finishExecutingOperation(command, messageID, (Object)null);
    }

    protected void finishExecutingOperation(EnumSet<SocketCommand> commands, String messageID) {
        finishExecutingOperation(commands, messageID, (Object)null);
    }

    protected void finishExecutingOperation(SocketCommand command, String messageID, Object result) {
        finishOperationWithResult(getExecutingOperation(command, messageID), result);
    }

    protected void finishExecutingOperation(EnumSet<SocketCommand> commands, String messageID, Object result) {
        for (SocketCommand command : commands) {
            finishOperationWithResult(getExecutingOperation(command, messageID), result);
        }
    }

    /**
     * Prefers the operation registered under the message ID, whatever its command. Without a
     * match, it falls back to the command's queue.
     */
    private SocketEmitterOperation<?> getExecutingOperation(SocketCommand command, String messageID) {
        final SocketEmitterOperation<?> operation = getOperationForMessageID(messageID);

        return (operation == null ? getExecutingOperationForCommand(command) : operation);
    }

    /**
     * Returns the first executing operation. A serial queue runs at most one operation at a time,
     * so there is at most one candidate. Calling this creates the queue if it does not exist yet.
     */
    private SocketEmitterOperation<?> getExecutingOperationForCommand(SocketCommand command) {
        final OperationQueue queue = getQueueForCommand(command);

        for (Operation operation : queue.getOperations()) {
            if (operation.isExecuting() && operation instanceof SocketEmitterOperation) {
                return ((SocketEmitterOperation<?>)operation);
            }
        }

        return null;
    }

    /**
     * The user state is read before the map lock is taken. A new queue is serial unless the
     * command is concurrent. It starts suspended if the command is user-dependent and the user is
     * not connected, or if the controller exists and is closed or reconnecting. A missing
     * controller never suspends a queue by itself.
     */
    private OperationQueue getQueueForCommand(SocketCommand command) {
        final boolean isConnected = isUserConnected();
        final Map<SocketCommand, OperationQueue> queues = getQueues();
        OperationQueue queue;

        synchronized (queues) {
            queue = queues.get(command);
            if (queue == null) {
                final SocketController<?, ?> socketController = getSocketController();

                //noinspection ConstantConditions
                queue = OperationQueue.newQueue(command.getString(),
                        command.isConcurrent() ? Integer.MAX_VALUE : 1);
                queue.setSuspended((command.isUserDependent() && !isConnected) ||
                        (socketController != null && (!socketController.isOpen() || socketController.isReconnecting())));

                queues.put(command, queue);
            }
        }

        return queue;
    }

    /**
     * Passing true leaves user-dependent queues suspended; passing false resumes every queue.
     */
    private void resumeQueues(boolean skipUserDependentCommands) {
        final Map<SocketCommand, OperationQueue> queues = getQueues();

        synchronized (queues) {
            for (SocketCommand command : queues.keySet()) {
                if (skipUserDependentCommands && command.isUserDependent()) {
                    continue;
                }

                final OperationQueue operationQueue = queues.get(command);
                if (operationQueue == null) {
                    continue;
                }

                operationQueue.setSuspended(false);
            }
        }
    }

    /**
     * Resumes only when the socket is usable, or when the controller is gone so operations can
     * fail with SOCKET_MISSING. If the user is not connected, user-dependent queues stay
     * suspended.
     */
    private void resumeQueuesIfNeeded() {
        final SocketController<?, ?> socketController = getSocketController();

        if (socketController == null || (socketController.isOpen() && !socketController.isReconnecting())) {
            resumeQueues(!isUserConnected());
        }
    }

    private void suspendQueues(boolean skipNonUserDependentCommands) {
        final Map<SocketCommand, OperationQueue> queues = getQueues();

        synchronized (queues) {
            for (SocketCommand command : queues.keySet()) {
                if (skipNonUserDependentCommands && !command.isUserDependent()) {
                    continue;
                }

                final OperationQueue operationQueue = queues.get(command);
                if (operationQueue == null) {
                    continue;
                }

                operationQueue.setSuspended(true);
            }
        }
    }

    /**
     * A closed or reconnecting socket suspends every queue. With a working socket, only a
     * disconnected user suspends the user-dependent queues.
     */
    private void suspendQueuesIfNeeded() {
        final SocketController<?, ?> socketController = getSocketController();

        if (socketController != null && (!socketController.isOpen() || socketController.isReconnecting())) {
            suspendQueues(false);
        }
        else if (!isUserConnected()) {
            suspendQueues(true);
        }
    }

    /**
     * Blocks the calling thread until each queue drains. The map is copied so the lock is not held
     * while waiting.
     */
    private void waitUntilAllOperationsAreFinished() {
        final Map<SocketCommand, OperationQueue> queues = getQueues();
        final Map<SocketCommand, OperationQueue> queuesMap;

        synchronized (queues) {
            queuesMap = new HashMap<>(queues);
        }

        for (OperationQueue queue : queuesMap.values()) {
            queue.waitUntilAllOperationsAreFinished();
        }
    }

    protected static void insertMessageID(JSONObject object, String messageID) throws JSONException {
        object.put("msgid", messageID);
    }

    /**
     * Country and language come from the device's default locale; for example, en_US gives country
     * "US" and language "en".
     */
    protected static void prepareCommonLocaleData(JSONObject object) throws JSONException {
        final Locale locale = Locale.getDefault();

        object.put("appid", AppRoot.getSharedAppID());
        object.put("country", locale.getCountry());
        object.put("language", locale.getLanguage());
    }

    /**
     * Fills the device and app fields sent with a sign-in payload, with "android" as the OS type.
     */
    protected static void prepareCommonSignInData(JSONObject object) throws JSONException {
        object.put("appversion", AppRoot.getSharedAppVersion());
        object.put("devicemodel", Device.NAME);
        object.put("glasses", AppRoot.isSharedSmartglasses());
        object.put("ostype", "android");
        object.put("osversion", Build.VERSION.RELEASE);
    }

    @Override
    public void onReconnectingChanged(SocketController<?, ?> socketController, boolean reconnecting) {
        if (reconnecting) {
            suspendQueuesIfNeeded();

            return;
        }

        resumeQueuesIfNeeded();
    }

    @Override
    public void onStateChanged(SocketController<?, ?> socketController, boolean open) {
        if (open) {
            resumeQueuesIfNeeded();

            return;
        }

        suspendQueuesIfNeeded();
    }

    /**
     * Each event names the set of commands it can finish, and the message ID is tried first for
     * each of them. The meeting-started and assistance-started events pass the raw received
     * content as the result. A failed stop finishes with an error, and the other listed events
     * finish without a result. Events not listed are ignored.
     */
    @Override
    public void onDataReceived(SocketReceiver receiver, SocketEvent event, SocketReceivedData data) {
        final EnumSet<SocketCommand> commands = event.getCommands();
        final String messageID = data.getMessageID();

        switch (event) {
            case ACK: {
                // Content that is not a JSONObject is filtered to null, which the chat-send ack
                // handler treats as having no body.
                handleAck(messageID, data.getFilteredContent(JSONObject.class));

                break;
            }

            case ASSISTANCE_MEETING_STARTED: {
                finishExecutingOperation(commands, messageID, data.getContent());

                break;
            }

            case ASSISTANCE_STARTED:
            {
                finishExecutingOperation(commands, messageID, data.getContent());

                break;
            }

            case ASSISTANCE_MEETING_STOPPED: {
                finishExecutingOperation(commands, messageID);

                break;
            }

            case ASSISTANCE_STOP_FAILED:
            {
                finishExecutingOperation(commands, messageID, ErrorFactory.newError(
                        ErrorCode.ASSISTANCE_STOP_FAILED, "Failed to stop assistance."));

                break;
            }

            case ASSISTANCE_STOP_OK:
            case KEEP_ALIVE:
            case SIGN_OUT_DONE:
            {
                finishExecutingOperation(commands, messageID);

                break;
            }
        }
    }

    /**
     * Marker result type for commands whose callers expect no value. Its single lazily created,
     * synchronized instance is substituted when such an operation finishes without a result.
     */
    private static final class FakeObject {

        private static final Lazy<FakeObject> SHARED_INSTANCE = Lazy.newSynchronizedInstance(FakeObject::new);

        public static FakeObject getSharedInstance() {
            return SHARED_INSTANCE.get();
        }

    }

}
