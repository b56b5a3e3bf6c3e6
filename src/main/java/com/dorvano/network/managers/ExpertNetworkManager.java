/*
 * Connects an expert client to the server: app calls become socket emits or HTTP requests, and
 * incoming socket events become Delegate callbacks. Most outgoing requests share one shape: check
 * the required fields and fail the completion at once if they are missing, log the attempt, then
 * queue the call on the executor with the completion's error path as the executor's failure
 * callback. Chat channel, chat room, assistance control and sign-in calls go through the expert
 * socket emitter. Media, recording, speech, plan and invitation calls go through one of three HTTP
 * controllers, each given an AuthInfo built from company and expert codes. Incoming events enter
 * through onDataReceived, are filtered into typed payloads and are forwarded to the delegate on
 * the executor.
 */
package com.dorvano.network.managers;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelCreatedData;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.ChatChannelInvitedOrKickedOrUpdatedData;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertAssistanceStoppedData;
import com.dorvano.data.ExpertChatItem;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.Language;
import com.dorvano.data.MessagesStatus;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.data.TextToSpeechData;
import com.dorvano.data.WaitingMessage;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.http.HTTPController;
import com.dorvano.network.http.HTTPCustomerFrontEndController;
import com.dorvano.network.http.HTTPExpertFrontEndController;
import com.dorvano.network.http.HTTPExpertWebServiceController;
import com.dorvano.network.managers.interfaces.ExpertNetworkInterface;
import com.dorvano.network.socket.ExpertSocketController;
import com.dorvano.network.socket.ExpertSocketEmitter;
import com.dorvano.network.socket.SocketEvent;
import com.dorvano.network.socket.SocketReceivedData;
import com.dorvano.network.socket.SocketReceiver;
import com.dorvano.utilities.DateConverter;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fixes the generic manager to expert types: this Delegate, the expert front-end HTTP controller,
 * itself as the executor subject, and the expert socket controller and emitter. On top of the base
 * class it holds two more HTTP controllers: a customer-side front-end controller, used to post
 * chat-room images as a customer, and a web-service controller for downloads, recording uploads,
 * chat fetches, plans and invitations.
 */
public class ExpertNetworkManager
        extends NetworkManager<ExpertNetworkManager.Delegate, HTTPExpertFrontEndController, ExpertNetworkManager, ExpertSocketController, ExpertSocketEmitter>
        implements ExpertNetworkInterface {
    /**
     * Callbacks for events pushed by the server, called from the notifyDelegate helpers with this
     * manager as the first argument. A payload is never null when it is delivered, because every
     * helper drops a null payload before scheduling the call.
     */
    public interface Delegate extends NetworkManager.Delegate<ExpertNetworkManager> {
        void onAssistanceStopped(ExpertNetworkManager networkManager, ExpertAssistanceStoppedData data);
        void onChatChannelDeleted(ExpertNetworkManager networkManager, String channelID);
        void onChatChannelExited(ExpertNetworkManager networkManager, String channelID);
        void onChatChannelKicked(ExpertNetworkManager networkManager, String channelID);
        /**
         * ack is a block the receiver calls to acknowledge the message. It queues sendAck with the
         * socket message ID on the executor, and it does nothing when that ID was null or empty.
         */
        void onChatChannelMessageReceived(ExpertNetworkManager networkManager, ChatO2OMessage message, Blocks.Block ack);
        void onChatRoomCustomerUpdated(ExpertNetworkManager networkManager, ChatRoomCustomerUpdate customerUpdate);
        void onChatRoomMessagesWaiting(ExpertNetworkManager networkManager, WaitingMessage waitingMessage);
        /**
         * queue is a fixed-size list view over the received array, so the delegate can read it but
         * add or remove throws UnsupportedOperationException.
         */
        void onCustomerQueueUpdated(ExpertNetworkManager networkManager, List<QueuedCustomer> queue);
    }

    /**
     * Customer-side front-end controller. In this class only sendChatRoomImageMessageAsCustomer
     * uses it, so an expert can post a chat-room image through the customer flow. It is final and
     * is set once in the constructor from the host URI.
     */
    private final HTTPCustomerFrontEndController _httpFrontEndControllerForExpertAsCustomer;
    /**
     * Web-service controller behind the assistance media downloads, the screen-recorder uploads,
     * the chat room and operator fetches, fetchPlans and both customer invitations. It is final
     * and is built from the same host URI as the manager.
     */
    private final HTTPExpertWebServiceController _httpWebServiceController;

    /**
     * Protected getters, because the queued lambdas receive the manager as their parameter and
     * reach the controllers through these accessors rather than through the fields.
     */
    protected HTTPCustomerFrontEndController getHTTPFrontEndControllerForExpertAsCustomer() {
        return _httpFrontEndControllerForExpertAsCustomer; }
    protected HTTPExpertWebServiceController getHTTPWebServiceController() { return _httpWebServiceController; }
    /**
     * The emitter is not cached here. Every call asks the current socket controller for it, so
     * queued tasks use whatever emitter the controller holds when they run.
     */
    @Override protected ExpertSocketEmitter getSocketEmitter() { return getSocketController().getEmitter(); }

    //region INITIALIZATION

    public ExpertNetworkManager(Uri hostURI, Delegate delegate) {
        // Java runs the base constructor first, so the two extra controllers below are assigned
        // only after it returns and are still null while super's own work runs.
        super(hostURI, delegate);

        // Both extra controllers point at the same host URI that the manager itself was given.
        _httpFrontEndControllerForExpertAsCustomer = new HTTPCustomerFrontEndController(hostURI);

        _httpWebServiceController = new HTTPExpertWebServiceController(hostURI);
    }

    //endregion

    //region HELPER

    private void notifyDelegateAssistanceStopped(ExpertAssistanceStoppedData data) {
        // A null payload, such as content that getFilteredContent could not produce, is dropped
        // silently. Otherwise the delegate call is queued on the executor rather than made inline
        // from the receiving call.
        if(data != null) {
            // The lambda parameter named executor is the manager that the executor hands to the
            // task. It is passed to the delegate as the sender, matching the Delegate signatures.
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onAssistanceStopped(executor, data)));
        }
    }

    private void notifyDelegateChatChannelDeleted(String channelID) {
        if(channelID != null) {
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onChatChannelDeleted(executor, channelID)));
        }
    }

    private void notifyDelegateChatChannelExited(String channelID) {
        if(channelID != null) {
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onChatChannelExited(executor, channelID)));
        }
    }

    private void notifyDelegateChatChannelKicked(ChatChannelInvitedOrKickedOrUpdatedData data) {
        // Only the channel ID is forwarded; the rest of the kick data is discarded. Example: data
        // present but with a null channel ID means no callback at all.
        String channelID = data == null ? null : data.getChannelID();
        if(channelID != null) {
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onChatChannelKicked(executor, channelID)));
        }
    }

    private void notifyDelegateChatChannelMessageReceived(String messageID, ChatO2OMessage message) {
        // The message must be present. The message ID is checked later, only when the delegate
        // calls the ack block, so a message without an ID is still delivered.
        if(message == null) { return; }
        // The executor is kept in a local so the ack block can queue the acknowledgement through
        // the same executor, even when delegate code calls the block later.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute((e) -> e.notifyDelegate((delegate) -> delegate.onChatChannelMessageReceived(e, message, () -> {
            // Example: messageID "m1" leads to sendAck("m1", null) being queued. Null or "" skips
            // the ack, and calling the block then does nothing.
            boolean shouldSendAck = !Strings.isNullOrEmptyString(messageID);
            if(shouldSendAck) {
                executor.execute((it) -> it.sendAck(messageID, null));
            }
        })));
    }

    private void notifyDelegateChatRoomCustomerUpdated(ChatRoomCustomerUpdate customerUpdate) {
        if(customerUpdate != null) {
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onChatRoomCustomerUpdated(executor, customerUpdate)));
        }
    }

    private void notifyDelegateChatRoomMessagesWaiting(WaitingMessage waitingMessage) {
        if(waitingMessage != null) {
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onChatRoomMessagesWaiting(executor, waitingMessage)));
        }
    }

    private void notifyDelegateCustomerQueueUpdated(QueuedCustomer[] queue) {
        if(queue != null) {
            // Arrays.asList wraps the array without copying, so the delegate sees the same
            // QueuedCustomer objects that getFilteredContent produced.
            getExecutor().execute((executor) -> executor.notifyDelegate((delegate) -> delegate.onCustomerQueueUpdated(executor, Arrays.asList(queue))));
        }
    }

    //endregion

    // region ExpertNetworkInterface

    @Override
    public void downloadAssistanceImage(
            String companyCode,
            String expertCode,
            String imageUuid,
            String imageName,
            boolean hq,
            Blocks.Completion<Image> completion
    ) {
        // AuthInfo is built from the company and expert codes inside the queued task. The
        // web-service controller passes the Image or an error to the completion, and the
        // completion's error path is also the executor's failure callback.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController()
                        .downloadAssistanceImage(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                imageUuid, imageName, hq, completion),
                completion::executeWithError
        );
    }

    @Override
    public void downloadAssistanceVideo(
            String companyCode,
            String expertCode,
            String requestUuid,
            String recordingUuid,
            Blocks.Completion<InputStream> completion
    ) {
        // Same pattern as the image download, through the video endpoint, keyed by request and
        // recording UUIDs, with an InputStream as the result. Nothing is validated locally.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController()
                        .downloadAssistanceVideo(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                requestUuid, recordingUuid, completion),
                completion::executeWithError
        );
    }

    @Override
    public void kickQueuedCustomer(String customerCode, Blocks.Block completion) {
        // The completion here is a plain Block and has no error method, so
        // Blocks.wrapInFailureBlock adapts it to be the executor's failure callback. The emitter
        // receives it unwrapped and is passed the customer code as given.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitAssistanceKick(
                        customerCode,
                        completion
                ),
                Blocks.wrapInFailureBlock(completion)
        );
    }

    @Override
    public void pauseAssistance(Blocks.SimpleCompletion completion) {
        // The emitter is given completion::execute as a plain success block, and the same
        // SimpleCompletion's error path serves as the executor's failure callback.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitAssistancePause(completion::execute),
                completion::executeWithError
        );
    }

    @Override
    public void startAssistance(
            String requestUuid,
            Bandwidth bandwidth,
            Blocks.Completion<AssistanceConfiguration> completion
    ) {
        // The assistance start is emitted over the socket. The AssistanceConfiguration reaches the
        // completion from the emitter, and requestUuid and bandwidth are not checked here.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitAssistanceStart(requestUuid, bandwidth, completion),
                completion::executeWithError
        );
    }

    @Override
    public void startAssistanceMeeting(int meetingID, Blocks.Completion<String> completion) {
        // meetingID is passed through unchecked, and the String result comes back from the emitter
        // unchanged.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitAssistanceStartMeeting(meetingID, completion),
                completion::executeWithError
        );
    }

    @Override
    public void stopAssistanceMeeting(
            Blocks.SimpleCompletion completion
    ) {
        // Socket-only request with no arguments besides the completion, which the emitter receives
        // directly with no logging wrapper.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitAssistanceStopMeeting(completion),
                completion::executeWithError
        );
    }

    @Override
    public void uploadAssistanceImage(
            String companyCode,
            String expertCode,
            String requestUuid,
            Utilities.Getter<byte[]> dataProvider,
            Date captureDate,
            Location captureLocation,
            Blocks.Completion<String> completion
    ) {
        // This upload goes through the expert front-end controller, not the web-service
        // controller. dataProvider is a getter rather than a byte array, so producing the bytes is
        // left to the controller. captureDate and captureLocation are forwarded as given, and the
        // String result comes from that controller.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPFrontEndController()
                        .uploadAssistanceImage(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                requestUuid,
                                dataProvider,
                                captureDate,
                                captureLocation,
                                completion
                        ),
                completion::executeWithError
        );
    }

    @Override
    public void uploadAssistanceScreenRecorderAudioTrack(
            String companyCode,
            String expertCode,
            String requestUuid,
            String recordingUuid,
            File file,
            Blocks.Completion<JSONObject> completion
    ) {
        // Uploads a screen recording's audio track, keyed by request and recording UUIDs. The
        // JSONObject result comes straight from the web-service controller, with no local parsing.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController()
                        .uploadAssistanceScreenRecorderAudioTrack(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                requestUuid,
                                recordingUuid,
                                file,
                                completion
                        ),
                completion::executeWithError
        );
    }

    @Override
    public void uploadAssistanceScreenRecorderInputAudioTrack(
            String companyCode,
            String expertCode,
            String requestUuid,
            String recordingUuid,
            File file,
            Blocks.Completion<JSONObject> completion
    ) {
        // Same as the audio-track upload above, sent to the input-audio-track endpoint of the
        // web-service controller.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController()
                        .uploadAssistanceScreenRecorderInputAudioTrack(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                requestUuid,
                                recordingUuid,
                                file,
                                completion
                        ),
                completion::executeWithError
        );
    }

    @Override
    public void uploadAssistanceScreenRecorderVideoTrack(
            String companyCode,
            String expertCode,
            String recordingUuid,
            File file,
            Blocks.Completion<JSONObject> completion
    ) {
        // The video-track upload takes only the recording UUID and no request UUID, unlike the two
        // audio-track uploads; the file and the auth codes are forwarded as given.
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController()
                        .uploadAssistanceScreenRecorderVideoTrack(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                recordingUuid,
                                file,
                                completion
                        ),
                completion::executeWithError
        );
    }

    /**
     * Not declared as an override. The channel must be non-null because its name is read directly.
     * An empty or null name fails the completion before anything is logged or queued. The invites
     * list is passed to the emitter as given, with no size check.
     */
    public void createChatChannel(
            ChatChannel channel,
            List<ChatChannelInviteOrUpdate> invites,
            Blocks.Completion<ChatChannelCreatedData> completion
    ) {
        String name = channel.getName();
        if(Strings.isNullOrEmptyString(name)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing name."), true);
            return;
        }
        // isPublic is read here to build the log description. The emit call below reads
        // channel.isPublic() again when the task runs.
        boolean isPublic = channel.isPublic();

        // Example: name "Ops" and isPublic true give "name = 'Ops'; isPublic = 'true'". The same
        // text is reused in the start, success and failure log lines.
        String logDescription = String.format(
                Locale.US,
                "name = '%s'; isPublic = '%s'",
                name, isPublic
        );
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Creating chat channel. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelCreate(
                        name,
                        channel.isPublic(),
                        invites,
                        new Blocks.Completion<>(
                                (data) -> {
                                    // The success log reads data.getChannel().getIdentifier(), so
                                    // the emitter's reply must carry a channel before the result
                                    // can reach the caller's completion.
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat channel created. [identifier = '%s'; %s]",
                                                    data.getChannel().getIdentifier(),
                                                    logDescription
                                            )
                                    );
                                    completion.executeWithResult(data);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to create chat channel. [%s]", logDescription),
                                            error
                                    );
                                    // The error is forwarded unchanged after logging, unlike
                                    // signIn and the writing notification, which wrap it in a new
                                    // error code.
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Requires a non-null channel, whose identifier is read directly. An empty identifier fails
     * the completion at once with MISSING_DATA. The emitter then gets a wrapping SimpleCompletion
     * that logs success or failure and then forwards to the caller's completion.
     */
    public void deleteChatChannel(ChatChannel channel, Blocks.SimpleCompletion completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        // Example: channel "c1" gives "channelID = 'c1'", which is shared by the start, success
        // and failure lines.
        String logDescription = String.format(Locale.US, "channelID = '%s'", channelID);
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Deleting chat channel. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelDelete(
                        channelID,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(Locale.US, "Chat channel deleted. [%s]", logDescription)
                                    );
                                    completion.execute();
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to delete chat channel. [%s]", logDescription),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * roomID and imageUuid are not validated here. The web-service controller receives them with
     * an AuthInfo and passes the Image or an error to the completion.
     */
    @Override
    public void downloadChatChannelImage(
            String companyCode,
            String expertCode,
            String roomID,
            String imageUuid,
            Blocks.Completion<Image> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                it -> it.getHTTPWebServiceController().downloadChatChannelImage(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        roomID,
                        imageUuid,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Same as the channel image download, sent to the chat-room image endpoint with the same
     * arguments and result type.
     */
    @Override
    public void downloadChatRoomImage(
            String companyCode,
            String expertCode,
            String roomID,
            String imageUuid,
            Blocks.Completion<Image> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                it -> it.getHTTPWebServiceController().downloadChatRoomImage(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        roomID,
                        imageUuid,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Follows the deleteChatChannel pattern with the enter emit: an empty channel ID fails at
     * once, otherwise the outcome of the socket emit is logged and forwarded.
     */
    public void enterChatChannel(ChatChannel channel, Blocks.SimpleCompletion completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        String logDescription = String.format(Locale.US, "channelID = '%s'", channelID);
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Entering in chat channel. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelEnter(
                        channelID,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(Locale.US, "Entered in chat channel. [%s]", logDescription)
                                    );
                                    completion.execute();
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to enter in chat channel. [%s]", logDescription),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * An empty room ID fails the completion at once. The ChatRoomCustomerUpdate given to the
     * completion is the emitter's reply, the same type the delegate receives later through
     * onChatRoomCustomerUpdated.
     */
    @Override
    public void enterChatRoom(String roomID, Blocks.Completion<ChatRoomCustomerUpdate> completion) {
        if(Strings.isEmptyString(roomID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing room identifier."), true);
            return;
        }

        String logDescription = String.format(Locale.US, "roomID = '%s'", roomID);
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Entering in chat room. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomEnter(
                        roomID,
                        new Blocks.Completion<>(
                                (customerUpdate) -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(Locale.US, "Entered in chat room. [%s]", logDescription)
                                    );
                                    completion.executeWithResult(customerUpdate);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to enter in chat room. [%s]", logDescription),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Mirrors enterChatChannel with the exit emit. The channel must be non-null, and an empty
     * identifier fails before anything is queued.
     */
    public void exitChatChannel(ChatChannel channel, Blocks.SimpleCompletion completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        String logDescription = String.format(Locale.US, "channelID = '%s'", channelID);
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Exiting from chat channel. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelExit(
                        channelID,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(Locale.US, "Exited from chat channel. [%s]", logDescription)
                                    );
                                    completion.execute();
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to exit from chat channel. [%s]", logDescription),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * An empty room ID fails at once. The emitter is given only a success block, so this method
     * writes a success log but no failure log.
     */
    @Override
    public void exitChatRoom(String roomID, Blocks.SimpleCompletion completion) {
        if(Strings.isEmptyString(roomID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing room identifier."), true);
            return;
        }

        String logDescription = String.format(Locale.US, "roomID = '%s'", roomID);
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Exiting from chat room. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomExit(
                        roomID,
                        () -> {
                            Logger.logInfo(
                                    logTag,
                                    String.format(Locale.US, "Exited from chat room. [%s]", logDescription)
                            );
                            completion.execute();
                        }
                ),
                completion::executeWithError
        );
    }

    /**
     * The log lines embed the channel ID directly instead of a shared description string. The
     * fetched ChatChannel is forwarded unchanged.
     */
    @Override
    public void fetchChatChannelInfo(ChatChannel channel, Blocks.Completion<ChatChannel> completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Fetching chat channel info. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelFetchInfo(
                        channelID,
                        new Blocks.Completion<>(
                                (result) -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(Locale.US, "Chat channel info fetched. [channelID = '%s']", channelID)
                                    );
                                    completion.executeWithResult(result);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to fetch chat channel info. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Not declared as an override. beforeDate and count go to the emitter unchanged, and count is
     * not range-checked here. An empty channel ID fails at once with MISSING_DATA.
     */
    public void fetchChatChannelMessages(ChatChannel channel, Date beforeDate, int count, Blocks.Completion<ChatO2OMessage[]> completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        // Example: channel "c1" with count 20 gives "channelID = 'c1'; beforeDate = <ISO 8601
        // text>; count = '20'". The success line then appends the length of the fetched array.
        String logDescription = String.format(
                Locale.US,
                "channelID = '%s'; beforeDate = '%s'; count = '%s'",
                channelID, DateConverter.unlocalizedISO8601StringFromDate(beforeDate), count
        );
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Fetching chat channel messages. [%s]", logDescription));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelFetchMessages(
                        channelID,
                        beforeDate,
                        count,
                        new Blocks.Completion<>(
                                (messages) -> {
                                    // The log reads messages.length, so the emitter has to deliver
                                    // a non-null array before the result reaches the completion.
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat channel messages fetched. [%s; fetched = '%s']",
                                                    logDescription,
                                                    messages.length
                                            )
                                    );
                                    completion.executeWithResult(messages);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to fetch chat channel messages. [%s]", logDescription),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * HTTP lookup of one operator by ID. The ExpertChatItem result comes from the web-service
     * controller, and the operator ID is not checked here.
     */
    @Override
    public void fetchChatOperatorInfo(
            String companyCode,
            String expertCode,
            String operatorID,
            Blocks.Completion<ExpertChatItem> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchChatOperatorInfo(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        operatorID,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Not declared as an override. It asks the socket for the channels the expert has joined.
     * There is nothing to validate, so it always logs and queues, and the success log reads the
     * array length.
     */
    public void fetchChatChannels(Blocks.Completion<ChatChannel[]> completion) {
        String logTag = getLogTag();
        Logger.logInfo(logTag, "Fetching list of chat channels.");
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelFetchJoinedChannels(
                        new Blocks.Completion<>(
                                (channels) -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "List of chat channels fetched. [fetched = '%s']", channels.length));
                                    completion.executeWithResult(channels);
                                },
                                (error) -> {
                                    Logger.logError(logTag, "Failed to fetch list of chat channels.", error);
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * beforeDate and afterDate are strings passed through without parsing. companyCode is sent
     * inside the AuthInfo and again as a separate argument after the dates.
     */
    @Override
    public void fetchChatRoomMessages(
            String companyCode,
            String expertCode,
            String customerCode,
            String beforeDate,
            String afterDate,
            Blocks.Completion<ChatRoomMessage[]> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchChatRoomMessages(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        customerCode,
                        beforeDate,
                        afterDate,
                        companyCode,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Fetches the expert's chat rooms as ExpertClientsItem entries through the web-service
     * controller, with only the auth codes as input.
     */
    @Override
    public void fetchChatRooms(
            String companyCode,
            String expertCode,
            Blocks.Completion<ExpertClientsItem[]> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchChatRooms(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Fetches a MessagesStatus for the expert's chat rooms, with the same auth-only pattern as
     * fetchChatRooms.
     */
    @Override
    public void fetchChatRoomsStatus(
            String companyCode,
            String expertCode,
            Blocks.Completion<MessagesStatus> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchChatRoomsStatus(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Fetches the languages offered for chat translation. The result is the Language array
     * returned by the web-service controller.
     */
    @Override
    public void fetchChatTranslationLanguages(
            String companyCode,
            String expertCode,
            Blocks.Completion<Language[]> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchChatTranslationLanguages(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Two checks run in order: an empty channel ID, then an empty invites collection, and either
     * fails the completion at once with MISSING_DATA. Example: a valid channel with zero invites
     * never reaches the socket.
     */
    @Override
    public void inviteChatChannelOperators(
            ChatChannel channel,
            Collection<ChatChannelInviteOrUpdate> invites,
            Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion
    ) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }
        if(invites.size() == 0) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing invites."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Inviting chat channel operators. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelInvite(
                        channelID,
                        invites,
                        new Blocks.Completion<>(
                                (data) -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat channel operators invited. [channelID = '%s']", channelID));
                                    completion.executeWithResult(data);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to invite chat channel operators. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Joins an existing channel. It mirrors enterChatChannel, with its own log wording and the
     * join emit.
     */
    @Override
    public void joinChatChannel(ChatChannel channel, Blocks.SimpleCompletion completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Joining chat channel. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelJoin(
                        channelID,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Joined chat channel. [channelID = '%s']", channelID));
                                    completion.execute();
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to join chat channel. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Kicks operators from a channel. The server receives only their e-mail addresses, not the
     * ChatChannelExpert objects.
     */
    @Override
    public void kickChatChannelOperators(
            ChatChannel channel,
            Collection<ChatChannelExpert> operators,
            Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion
    ) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        // A HashSet sized from the collection gathers the e-mails, so duplicates collapse.
        // Example: three operators sharing two distinct e-mails send two names.
        HashSet<String> operatorNames = new HashSet<>(operators.size());
        for(ChatChannelExpert operator : operators) {
            operatorNames.add(operator.getEmail());
        }
        // Each operator adds one entry, and HashSet accepts a null e-mail as well, so the set is
        // empty only when operators was empty.
        if(operatorNames.size() == 0) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing operator names."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Kicking chat channel operators. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelKick(
                        channelID,
                        operatorNames,
                        new Blocks.Completion<>(
                                (data) -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat channel operators kicked. [channelID = '%s']", channelID));
                                    completion.executeWithResult(data);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to kick chat channel operators. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Passes roomID and the caller's completion straight to the emitter, with no local check and
     * no logging wrapper.
     */
    @Override
    public void loadChatRoomTranslationSettings(String roomID, Blocks.Completion<ChatRoomTranslationSettings> completion) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomLoadTranslationSettings(
                        roomID,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Leaves a channel the expert belongs to. It mirrors joinChatChannel with the quit emit: an
     * empty identifier fails at once, otherwise the outcome is logged and forwarded.
     */
    @Override
    public void quitChatChannel(ChatChannel channel, Blocks.SimpleCompletion completion) {
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Quitting chat channel. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelQuit(
                        channelID,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Quitted chat channel. [channelID = '%s']", channelID));
                                    completion.execute();
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to quit chat channel. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Speech-to-text goes through the expert front-end controller with an AuthInfo. The String
     * result is whatever that controller returns for the data.
     */
    @Override
    public void requestSpeechToTextConversion(
            String companyCode,
            String expertCode,
            SpeechToTextData data,
            Blocks.Completion<String> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPFrontEndController()
                        .requestSpeechToTextConversion(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                data,
                                completion
                        ),
                completion::executeWithError
        );
    }

    /**
     * toBeStored is forwarded to the front-end controller together with the data. The
     * SimpleCompletion reports only success or an error, with no value.
     */
    @Override
    public void requestTextToSpeechConversion(
            String companyCode,
            String expertCode,
            TextToSpeechData data,
            File toBeStored,
            Blocks.SimpleCompletion completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPFrontEndController()
                        .requestTextToSpeechConversion(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                data,
                                toBeStored,
                                completion
                        ),
                completion::executeWithError
        );
    }

    /**
     * Only roomID is validated. Both languages are forwarded unchecked, and the
     * ChatRoomTranslationSettings returned by the emitter reach the completion after a success
     * log.
     */
    @Override
    public void saveChatRoomTranslationSettings(
            String roomID,
            CountryLanguage customerLanguage,
            CountryLanguage expertLanguage,
            Blocks.Completion<ChatRoomTranslationSettings> completion
    ) {
        if(Strings.isEmptyString(roomID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing roomID."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Saving chat room translation settings. [roomID = '%s']", roomID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomSaveTranslationSettings(
                        roomID,
                        customerLanguage,
                        expertLanguage,
                        new Blocks.Completion<>(
                                (settings) -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat room translation settings saved. [roomID = '%s']", roomID));
                                    completion.executeWithResult(settings);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to save chat room translation settings. [roomID = '%s']", roomID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * searchText is not validated and is logged verbatim as the pattern. The success log reads the
     * result array's length, so the emitter has to deliver a non-null array.
     */
    @Override
    public void searchChatChannelOperators(
            String searchText,
            Blocks.Completion<ChatChannelExpert[]> completion
    ) {
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Searching for chat channel operators. [pattern = '%s']", searchText));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelFetchCompanyOperators(
                        searchText,
                        new Blocks.Completion<>(
                                (experts) -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat channel operators fetched. [pattern = '%s'; fetched = '%s']",
                                                    searchText,
                                                    experts.length
                                            )
                                    );
                                    completion.executeWithResult(experts);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to fetch chat channel operators. [pattern = '%s']", searchText),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * joinable is passed to the emitter together with the search text but does not appear in the
     * logs. The result array's length is logged on success.
     */
    @Override
    public void searchChatChannels(
            String searchText,
            boolean joinable,
            Blocks.Completion<ChatChannel[]> completion
    ) {
        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Searching for chat channels. [pattern = '%s']", searchText));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelSearch(
                        searchText,
                        joinable,
                        new Blocks.Completion<>(
                                (channels) -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat channels fetched. [pattern = '%s'; fetched = '%s']",
                                                    searchText,
                                                    channels.length
                                            )
                                    );
                                    completion.executeWithResult(channels);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to fetch chat channels. [pattern = '%s']", searchText),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Routes by message type. IMAGE goes over HTTP using the auth codes, TEXT goes over the socket
     * without them, and any other type fails with WRONG_TYPE. Example: for a TEXT message,
     * companyCode and expertCode are ignored.
     */
    @Override
    public void sendChatChannelMessage(
            String companyCode,
            String expertCode,
            ChatO2OMessage message,
            Blocks.Completion<ChatO2OMessage> completion
    ) {
        ChatO2OMessage.Type messageType = message.getType();
        if(messageType == ChatO2OMessage.Type.IMAGE) {
            sendChatChannelImageMessage(companyCode, expertCode, message, completion); }
        else if(messageType == ChatO2OMessage.Type.TEXT) {
            sendChatChannelTextMessage(message, completion); }
        else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.WRONG_TYPE, "Unsupported chat channel message type."), true); }
    }

    private void sendChatChannelImageMessage(
            String companyCode,
            String expertCode,
            ChatO2OMessage message,
            Blocks.Completion<ChatO2OMessage> completion
    ) {
        // Rechecks the type and fails with UNEXPECTED_ERROR, calling executeWithError without the
        // second argument that the MISSING_DATA failures below pass.
        if(message.getType() != ChatO2OMessage.Type.IMAGE) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat channel message type."));
            return;
        }

        String roomID = message.getRoomID();
        if(Strings.isEmptyString(roomID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing room ID."), true);
            return;
        }

        // The bitmap comes from the message's Image wrapper. A missing wrapper and a missing
        // bitmap both count as a missing image, so oldImage is non-null inside the success block.
        Image oldImage = message.getImage();
        Bitmap image = oldImage == null ? null : oldImage.getImage();
        if(image == null) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing image."), true);
            return;
        }
        String logTag = getLogTag();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPFrontEndController()
                        .sendChatChannelImageMessage(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                roomID,
                                image,
                                message.getDate(),
                                new Blocks.Completion<>(
                                        (result) -> {
                                            String newMessageID = result.getChatMessageID();
                                            Logger.logInfo(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Chat channel image message sent. [roomID = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                            roomID, newMessageID, message.getIdentifier()
                                                    )
                                            );
                                            // The setters act on a copy rather than on the
                                            // caller's message. The copy gets the server-assigned
                                            // ID and SERVER state, and both old and new IDs appear
                                            // in the log.
                                            ChatO2OMessage newMessage = message.copy();
                                            newMessage.setIdentifier(newMessageID);
                                            newMessage.setState(ChatO2OMessage.State.SERVER);
                                            Bitmap thumbnail = result.getThumbnail();
                                            // When the reply has a thumbnail, the copy's image is
                                            // replaced by one that reuses the old image loader and
                                            // supplies the thumbnail bitmap. Otherwise the copy
                                            // keeps the image that copy() carried over.
                                            if(thumbnail != null) {
                                                newMessage.setImage(new Image(oldImage.getImageLoader(), () -> thumbnail));
                                            }
                                            completion.executeWithResult(newMessage);
                                        },
                                        (error) -> {
                                            Logger.logError(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Failed to send chat channel image message. [roomID = '%s'; identifier = '%s']",
                                                            roomID, message.getIdentifier()
                                                    ),
                                                    error
                                            );
                                            completion.executeWithError(error);
                                        }
                                )
                        ),
                completion::executeWithError
        );
    }

    private void sendChatChannelTextMessage(
            ChatO2OMessage message,
            Blocks.Completion<ChatO2OMessage> completion
    ) {
        // Same type recheck as the image path, failing with UNEXPECTED_ERROR.
        if(message.getType() != ChatO2OMessage.Type.TEXT) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat channel message type."));
            return;
        }

        String roomID = message.getRoomID();
        if(Strings.isEmptyString(roomID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing room ID."), true);
            return;
        }

        // The text must be non-null and non-empty, while the room ID is checked with
        // isEmptyString.
        String text = message.getText();
        if(Strings.isNullOrEmptyString(text)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing text."), true);
            return;
        }

        String logTag = getLogTag();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelSendMessage(
                        roomID,
                        text,
                        message.getDate(),
                        new Blocks.Completion<>(
                                (newMessageID) -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat channel text message sent. [roomID = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                    roomID, newMessageID, message.getIdentifier()
                                            )
                                    );
                                    // The emitter reports only the new ID as a String. The copy
                                    // gets that ID and SERVER state, and every other field comes
                                    // from message.copy().
                                    ChatO2OMessage newMessage = message.copy();
                                    newMessage.setIdentifier(newMessageID);
                                    newMessage.setState(ChatO2OMessage.State.SERVER);
                                    completion.executeWithResult(newMessage);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Failed to send chat channel text message. [roomID = '%s'; identifier = '%s']",
                                                    roomID, message.getIdentifier()
                                            ),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Same dispatch as sendChatChannelMessage for chat-room messages. Only the image branch uses
     * the auth codes, and it goes through the customer-side HTTP path.
     */
    @Override
    public void sendChatRoomMessageAsCustomer(
            String companyCode,
            String expertCode,
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        ChatRoomMessage.Type messageType = message.getType();
        if(messageType == ChatRoomMessage.Type.IMAGE) {
            sendChatRoomImageMessageAsCustomer(companyCode, expertCode, message, completion); }
        else if(messageType == ChatRoomMessage.Type.TEXT) {
            sendChatRoomTextMessageAsCustomer(message, completion); }
        else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.WRONG_TYPE, "Unsupported chat room message type."), true); }
    }

    /**
     * Expert-side twin of sendChatRoomMessageAsCustomer. The image branch uses the expert
     * front-end controller, and the text branch uses the expert socket emit.
     */
    @Override
    public void sendChatRoomMessageAsExpert(
            String companyCode,
            String expertCode,
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        ChatRoomMessage.Type messageType = message.getType();
        if(messageType == ChatRoomMessage.Type.IMAGE) {
            sendChatRoomImageMessageAsExpert(companyCode, expertCode, message, completion); }
        else if(messageType == ChatRoomMessage.Type.TEXT) {
            sendChatRoomTextMessageAsExpert(message, completion); }
        else {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.WRONG_TYPE, "Unsupported chat room message type."), true); }
    }

    private void sendChatRoomImageMessageAsCustomer(
            String companyCode,
            String expertCode,
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        if(message.getType() != ChatRoomMessage.Type.IMAGE) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
            return;
        }

        // The code to send is read from the room ID's companyCode field and passed as customerCode
        // to the customer front-end controller. An empty value fails at once with MISSING_DATA.
        String customerCode = message.getRoomID().companyCode;
        if(Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
            return;
        }

        Bitmap image = message.getImage();
        if(image == null) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing image."), true);
            return;
        }

        // The date and the old unique ID are read before queuing, and the success and error blocks
        // log and reuse these captured values.
        Date date = message.getDate();
        String logTag = getLogTag();
        String oldMessageID = message.getUniqueID();
        Executor<ExpertNetworkManager> executor = getExecutor();
        // This is the only call in the class that uses the customer front-end controller; the
        // expert variant below uses the expert front-end controller.
        executor.execute(
                (it) -> it.getHTTPFrontEndControllerForExpertAsCustomer()
                        .sendChatRoomImageMessage(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                customerCode,
                                image,
                                date,
                                new Blocks.Completion<>(
                                        (result) -> {
                                            String newMessageID = result.getChatMessageID();
                                            Logger.logInfo(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Chat room image message sent. [companyCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                            customerCode, newMessageID, oldMessageID
                                                    )
                                            );
                                            Bitmap thumbnail = result.getThumbnail();
                                            ChatRoomMutableMessage mutableMessage;
                                            // Without a thumbnail the whole message is copied.
                                            // With one, a new image message is built from the
                                            // thumbnail, and only date, direction, the
                                            // status-update flag, recipient, room ID and sender
                                            // are carried over before the status and ID below are
                                            // set.
                                            if(thumbnail == null) {
                                                mutableMessage = message.mutableCopy();
                                            } else {
                                                mutableMessage = ChatRoomMutableMessage.newImageMessage(thumbnail);
                                                mutableMessage.setDate(date);
                                                mutableMessage.setDirection(message.getDirection());
                                                mutableMessage.setNeedsUpdateStatusOnServer(message.doesNeedUpdateStatusOnServer());
                                                mutableMessage.setRecipient(message.getRecipient());
                                                mutableMessage.setRoomID(message.getRoomID());
                                                mutableMessage.setSender(message.getSender());
                                            }
                                            // Both branches end with SERVER status and the
                                            // server-assigned unique ID, so the result differs
                                            // from the caller's message in those two fields at
                                            // least.
                                            mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                            mutableMessage.setUniqueID(newMessageID);
                                            completion.executeWithResult(mutableMessage);
                                        },
                                        (error) -> {
                                            Logger.logError(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Failed to send chat room image message. [companyCode = '%s'; identifier = '%s']",
                                                            customerCode, oldMessageID
                                                    ),
                                                    error
                                            );
                                            completion.executeWithError(error);
                                        }
                                )
                        ),
                completion::executeWithError
        );
    }

    private void sendChatRoomImageMessageAsExpert(
            String companyCode,
            String expertCode,
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        if(message.getType() != ChatRoomMessage.Type.IMAGE) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
            return;
        }

        // The expert path reads customerCode from the room ID. An empty value fails at once with
        // MISSING_DATA.
        String customerCode = message.getRoomID().customerCode;
        if(Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer code."), true);
            return;
        }

        Bitmap image = message.getImage();
        if(image == null) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing image."), true);
            return;
        }

        Date date = message.getDate();
        String logTag = getLogTag();
        String oldMessageID = message.getUniqueID();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPFrontEndController()
                        .sendChatRoomImageMessage(
                                new HTTPController.AuthInfo(companyCode, expertCode),
                                customerCode,
                                image,
                                date,
                                new Blocks.Completion<>(
                                        (result) -> {
                                            String newMessageID = result.getChatMessageID();
                                            Logger.logInfo(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Chat room image message sent. [customerCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                            customerCode, newMessageID, oldMessageID
                                                    )
                                            );
                                            // Same thumbnail rule as the customer image path: copy
                                            // the message as-is, or rebuild it around the returned
                                            // thumbnail with the six carried-over fields.
                                            Bitmap thumbnail = result.getThumbnail();
                                            ChatRoomMutableMessage mutableMessage;
                                            if(thumbnail == null) {
                                                mutableMessage = message.mutableCopy();
                                            } else {
                                                mutableMessage = ChatRoomMutableMessage.newImageMessage(thumbnail);
                                                mutableMessage.setDate(date);
                                                mutableMessage.setDirection(message.getDirection());
                                                mutableMessage.setNeedsUpdateStatusOnServer(message.doesNeedUpdateStatusOnServer());
                                                mutableMessage.setRecipient(message.getRecipient());
                                                mutableMessage.setRoomID(message.getRoomID());
                                                mutableMessage.setSender(message.getSender());
                                            }
                                            mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                            mutableMessage.setUniqueID(newMessageID);
                                            completion.executeWithResult(mutableMessage);
                                        },
                                        (error) -> {
                                            Logger.logError(
                                                    logTag,
                                                    String.format(
                                                            Locale.US,
                                                            "Failed to send chat room image message. [customerCode = '%s'; identifier = '%s']",
                                                            customerCode, oldMessageID
                                                    ),
                                                    error
                                            );
                                            completion.executeWithError(error);
                                        }
                                )
                        ),
                completion::executeWithError
        );
    }

    private void sendChatRoomTextMessageAsCustomer(
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        if(message.getType() != ChatRoomMessage.Type.TEXT) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
            return;
        }

        // The customer text path uses the room ID's companyCode as the target passed to
        // emitChatRoomSendTextMessageAsCustomer.
        String companyCode = message.getRoomID().companyCode;
        if(Strings.isEmptyString(companyCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing company code."), true);
            return;
        }

        String text = message.getText();
        if(Strings.isNullOrEmptyString(text)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing text."), true);
            return;
        }

        Date date = message.getDate();
        String logTag = getLogTag();
        String oldMessageID = message.getUniqueID();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomSendTextMessageAsCustomer(
                        companyCode,
                        text,
                        date,
                        new Blocks.Completion<>(
                                (result) -> {
                                    String newMessageID = result.getChatMessageID();
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat room text message sent. [companyCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                    companyCode, newMessageID, oldMessageID
                                            )
                                    );
                                    // Text sends also copy the text language, the translated text
                                    // and the translated language from the reply, which the image
                                    // sends do not.
                                    ChatRoomMutableMessage mutableMessage = message.mutableCopy();
                                    mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                    mutableMessage.setTextLanguage(result.getTextLanguage());
                                    mutableMessage.setTranslatedText(result.getTranslatedText());
                                    mutableMessage.setTranslatedTextLanguage(result.getTranslatedTextLanguage());
                                    mutableMessage.setUniqueID(newMessageID);
                                    completion.executeWithResult(mutableMessage);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Failed to send chat room text message. [companyCode = '%s'; identifier = '%s']",
                                                    companyCode, oldMessageID
                                            ),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    private void sendChatRoomTextMessageAsExpert(
            ChatRoomMessage message,
            Blocks.Completion<ChatRoomMessage> completion
    ) {
        if(message.getType() != ChatRoomMessage.Type.TEXT) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Wrong chat room message type."));
            return;
        }

        // The expert text path addresses the message by the room ID's customerCode. Empty fails at
        // once, and null or empty text fails next.
        String customerCode = message.getRoomID().customerCode;
        if(Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer code."), true);
            return;
        }

        String text = message.getText();
        if(Strings.isNullOrEmptyString(text)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing text."), true);
            return;
        }

        Date date = message.getDate();
        String logTag = getLogTag();
        String oldMessageID = message.getUniqueID();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomSendTextMessageAsExpert(
                        customerCode,
                        text,
                        date,
                        new Blocks.Completion<>(
                                (result) -> {
                                    String newMessageID = result.getChatMessageID();
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat room text message sent. [customerCode = '%s'; newIdentifier = '%s'; oldIdentifier = '%s']",
                                                    customerCode, newMessageID, oldMessageID
                                            )
                                    );
                                    // Same result handling as the customer text send: status,
                                    // translation fields and the new unique ID are set on a
                                    // mutable copy.
                                    ChatRoomMutableMessage mutableMessage = message.mutableCopy();
                                    mutableMessage.setStatus(ChatRoomMessage.Status.SERVER);
                                    mutableMessage.setTextLanguage(result.getTextLanguage());
                                    mutableMessage.setTranslatedText(result.getTranslatedText());
                                    mutableMessage.setTranslatedTextLanguage(result.getTranslatedTextLanguage());
                                    mutableMessage.setUniqueID(newMessageID);
                                    completion.executeWithResult(mutableMessage);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Failed to send chat room text message. [customerCode = '%s'; identifier = '%s']",
                                                    customerCode, oldMessageID
                                            ),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    @Override
    public void sendChatRoomWritingMessageNotification(String customerCode, Blocks.SimpleCompletion completion) {
        // An empty customer code fails at once. On success there is only a log and a plain
        // completion, with no result value.
        if (Strings.isEmptyString(customerCode)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer code."), true);
            return;
        }

        String logTag = getLogTag();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatRoomWritingMessage(
                        customerCode,
                        new Blocks.SimpleCompletion(
                                () -> {
                                    Logger.logInfo(
                                            logTag,
                                            String.format(
                                                    Locale.US,
                                                    "Chat room writing message notification sent. [customerCode = '%s']",
                                                    customerCode
                                            )
                                    );
                                    completion.execute();
                                },
                                (e) -> {
                                    String message = String.format(
                                            Locale.US,
                                            "Failed to send chat room writing message notification. [customerCode = '%s']",
                                            customerCode
                                    );
                                    Logger.logError(logTag, message, e);
                                    // Errors are logged, then handed on as a new REQUEST_FAILED
                                    // error carrying the same message text together with the
                                    // original error.
                                    completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, message, e));
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    @Override
    public void updateChatChannelOperators(
            ChatChannel channel,
            List<ChatChannelInviteOrUpdate> updates,
            Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion
    ) {
        // Same two checks as inviteChatChannelOperators: an empty channel ID first, then an empty
        // updates list, each failing at once with MISSING_DATA.
        String channelID = channel.getIdentifier();
        if(Strings.isEmptyString(channelID)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing channelID."), true);
            return;
        }
        if(updates.size() == 0) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing updates."), true);
            return;
        }

        String logTag = getLogTag();
        Logger.logInfo(logTag, String.format(Locale.US, "Updating chat channel operators. [channelID = '%s']", channelID));
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitChatChannelUpdate(
                        channelID,
                        updates,
                        new Blocks.Completion<>(
                                (data) -> {
                                    Logger.logInfo(logTag, String.format(Locale.US, "Chat channel operators updated. [channelID = '%s']", channelID));
                                    completion.executeWithResult(data);
                                },
                                (error) -> {
                                    Logger.logError(
                                            logTag,
                                            String.format(Locale.US, "Failed to update chat channel operators. [channelID = '%s']", channelID),
                                            error
                                    );
                                    completion.executeWithError(error);
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    /**
     * Fetches plans as a raw JSONObject from the web-service controller. Only the auth codes are
     * needed.
     */
    @Override
    public void fetchPlans(
            String companyCode,
            String expertCode,
            Blocks.Completion<JSONObject> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().fetchPlans(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * customer, notes and somethingWeSuppose are forwarded untouched. The resulting Uri comes from
     * the web-service controller.
     */
    @Override
    public void inviteCustomerByLink(
            String companyCode,
            String expertCode,
            String customer,
            String notes,
            boolean somethingWeSuppose,
            Blocks.Completion<Uri> completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().inviteCustomerByLink(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        customer,
                        notes,
                        somethingWeSuppose,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Same as the link invitation plus a phone number, and it reports only success or an error,
     * with no Uri.
     */
    @Override
    public void inviteCustomerBySMS(
            String companyCode,
            String expertCode,
            String customer,
            String phoneNumber,
            String notes,
            boolean somethingWeSuppose,
            Blocks.SimpleCompletion completion
    ) {
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getHTTPWebServiceController().inviteCustomerBySMS(
                        new HTTPController.AuthInfo(companyCode, expertCode),
                        customer,
                        phoneNumber,
                        notes,
                        somethingWeSuppose,
                        completion
                ),
                completion::executeWithError
        );
    }

    /**
     * Reads the userName and password fields directly from the Expert. The user name is checked
     * with isEmptyString and the password with isNullOrEmptyString, and either fails with
     * MISSING_DATA. The logs include the user name but never the password.
     */
    public void signIn(Expert expert, Blocks.Completion<Expert> completion) {
        String userName = expert.userName;
        if(Strings.isEmptyString(userName)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing user name."), true);
            return;
        }
        String password = expert.password;
        if(Strings.isNullOrEmptyString(password)) {
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing password."), true);
            return;
        }

        String logTag = getLogTag();
        Executor<ExpertNetworkManager> executor = getExecutor();
        executor.execute(
                (it) -> it.getSocketEmitter().emitSignIn(
                        userName,
                        password,
                        new Blocks.Completion<>(
                                (result) -> {
                                    // The success log uses result.userName, the name in the Expert
                                    // returned by the emitter, and that returned Expert is what
                                    // the completion receives.
                                    Logger.logInfo(logTag, String.format(Locale.US, "Signed in. [userName = '%s']", result.userName));
                                    completion.executeWithResult(result);
                                },
                                (error) -> {
                                    String message = String.format(Locale.US, "Failed to sign in. [userName = '%s']", userName);
                                    Logger.logError(logTag, message, error);
                                    // Emitter errors are wrapped as SIGN_IN_FAILED together with
                                    // the original error, so callers see one error code for a
                                    // failed sign-in.
                                    completion.executeWithError(ErrorFactory.newError(ErrorCode.SIGN_IN_FAILED, message, error));
                                }
                        )
                ),
                completion::executeWithError
        );
    }

    //endregion

    protected @Override Executor<ExpertNetworkManager> newExecutor() { return new Executor<>(this); }

    /**
     * Factory for the front-end controller held by the base class. It makes that controller the
     * expert variant returned by getHTTPFrontEndController.
     */
    protected @Override HTTPExpertFrontEndController newHTTPFrontEndController(Uri frontEndBaseURI) {
        return new HTTPExpertFrontEndController(frontEndBaseURI);
    }

    /**
     * Factory for the expert socket controller; getSocketEmitter reads its emitter.
     */
    protected @Override ExpertSocketController newSocketController(Uri host) {
        return new ExpertSocketController(host);
    }

    /**
     * Checks the event against eight expert events in turn and extracts a typed payload with
     * getFilteredContent, and the notify helpers drop null results. Any other event falls through
     * to the base class handler.
     */
    @Override
    public void onDataReceived(SocketReceiver socketReceiver, SocketEvent event, SocketReceivedData receivedData) {
        if(event == SocketEvent.ASSISTANCE_STOPPED) {
            notifyDelegateAssistanceStopped(receivedData.getFilteredContent(ExpertAssistanceStoppedData.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_CHANNEL_DELETE_OK) {
            // Delete and exit events carry only the channel ID as a String.
            notifyDelegateChatChannelDeleted(receivedData.getFilteredContent(String.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_CHANNEL_EXIT_OK) {
            notifyDelegateChatChannelExited(receivedData.getFilteredContent(String.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_CHANNEL_KICK_OK) {
            notifyDelegateChatChannelKicked(receivedData.getFilteredContent(ChatChannelInvitedOrKickedOrUpdatedData.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_CHANNEL_MESSAGE_RECEIVED) {
            // Only the message event also passes the socket message ID, which the ack block later
            // uses for sendAck.
            notifyDelegateChatChannelMessageReceived(receivedData.getMessageID(), receivedData.getFilteredContent(ChatO2OMessage.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_ROOM_CUSTOMER_UPDATED) {
            notifyDelegateChatRoomCustomerUpdated(receivedData.getFilteredContent(ChatRoomCustomerUpdate.class)); }
        else if(event == SocketEvent.EXPERT_CHAT_ROOM_MESSAGES_WAITING) {
            notifyDelegateChatRoomMessagesWaiting(receivedData.getFilteredContent(WaitingMessage.class)); }
        else if(event == SocketEvent.EXPERT_CUSTOMER_QUEUE_UPDATED) {
            // The queue arrives as an array, and notifyDelegateCustomerQueueUpdated turns it into
            // a list view.
            notifyDelegateCustomerQueueUpdated(receivedData.getFilteredContent(QueuedCustomer[].class)); }
        else {
            super.onDataReceived(socketReceiver, event, receivedData); }
    }
}
