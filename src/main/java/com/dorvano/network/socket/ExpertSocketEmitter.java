/*
 * Builds the expert-side socket commands for assistance sessions, chat channels, chat rooms and
 * sign-in, and turns the server's replies into completion results or errors. Each emit method
 * hands the inherited emit a command and a lambda that fills the outgoing JSON from a message id.
 * Some calls also pass a class the reply is parsed into, a function that adjusts the parsed value,
 * and the caller's completion. Replies arrive through handleAck, which singles out the channel
 * send-message acknowledgement, and through onDataReceived, which maps each event to finishing the
 * pending operation with content, with nothing, or with a typed error. Static helpers turn
 * Bandwidth and invite objects into JSON and leave out null parts.
 */
package com.dorvano.network.socket;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelCreatedData;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.ChatChannelInvitedOrKickedOrUpdatedData;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomSendTextMessageResult;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Expert;
import com.dorvano.network.errors.ErrorCode;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Blocks.SimpleCompletion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Strings;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dorvano.network.errors.ErrorFactory.newError;
import static com.dorvano.network.socket.SocketCommand.*;
import static com.dorvano.network.socket.SocketReceivedDataConverter.parseError;
import static com.dorvano.utilities.DateConverter.localizedISO8601StringFromDate;
import static com.dorvano.utilities.Device.UNIQUE_ID;
import static com.dorvano.utilities.JSON.newJSONObject;
import static com.dorvano.utilities.JSON.optJSONObject;
import static com.dorvano.utilities.JSON.optString;
import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static com.jackfelle.jfkit.utilities.Utilities.replaceIfNull;

/**
 * Final subclass of SocketEmitter. Every request goes out through an inherited emit overload.
 * Responses come back through the handleAck and onDataReceived overrides at the end of the class,
 * so a new command usually needs an emit method here and a matching case in onDataReceived.
 */
public final class ExpertSocketEmitter extends SocketEmitter {

    public ExpertSocketEmitter(SocketController<?, ?> controller) {
        super(controller);
    }

    /**
     * Sends only the operator username. Unlike the channel commands, no message id is inserted
     * into the payload, and the completion is a plain Block with no typed result.
     */
    public final void emitAssistanceKick(String operatorUsername,
                                         Block completion) {
        this.emit(EXPERT_ASSISTANCE_KICK,
                (id, data) -> data.put("username", operatorUsername),
                completion);
    }

    /**
     * Passes null as the payload filler, so the command carries no expert-specific fields.
     */
    public final void emitAssistancePause(Block completion) {
        this.emit(EXPERT_ASSISTANCE_PAUSE, null, completion);
    }

    /**
     * The payload carries the username and the video parameters. When bandwidth is null the helper
     * returns null, and org.json's put with a null value removes the key, so "videoParm" is simply
     * absent. The reply is parsed into AssistanceConfiguration and not post-processed.
     */
    public final void emitAssistanceStart(String operatorUsername, Bandwidth bandwidth, Completion<AssistanceConfiguration> completion) {
        this.emit(EXPERT_ASSISTANCE_START, (id, data) -> {
            data.put("username", operatorUsername);
            data.put("videoParm", newJSONObjectFromBandwidth(bandwidth));
        }, AssistanceConfiguration.class, null, completion);
    }

    /**
     * The bit rate is sent as a plain int under "bitrate", and the reply is parsed as a String
     * with no post-processing.
     */
    public final void emitAssistanceStartMeeting(int bitRate,
                                                 Completion<String> completion) {
        this.emit(EXPERT_ASSISTANCE_MEETING_START,
                (id, data) -> data.put("bitrate", bitRate),
                String.class, null, completion);
    }

    public final void emitAssistanceStopMeeting(SimpleCompletion completion) {
        this.emit(EXPERT_ASSISTANCE_MEETING_STOP, null, completion);
    }

    /**
     * Shared by delete, enter, exit, join and quit, which differ only in the command. The payload
     * holds just the message id and the "channelid", and the completion receives no typed result.
     */
    private void emitChatChannelCommand(SocketCommand command,
                                        String roomID,
                                        SimpleCompletion completion) {
        this.emit(command,
                (id, data) -> prepareCommonChatChannelData(data, id, roomID),
                completion);
    }

    /**
     * A null operator list becomes an empty JSON array through replaceIfNull, so "operators" is
     * always present. Invites whose operator email is null or empty are dropped by the conversion
     * helper.
     */
    public final void emitChatChannelCreate(String name,
                                            boolean isPublic,
                                            List<ChatChannelInviteOrUpdate> operatorsInOrUpdates,
                                            Completion<ChatChannelCreatedData> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_CREATE,
                (id, data) -> {
                    insertMessageID(data, id);
                    data.put("name", name);
                    data.put("operators", replaceIfNull(newJSONArrayFromChatChannelInvitesOrUpdates(operatorsInOrUpdates), JSONArray::new));
                    data.put("public", isPublic);
                },
                ChatChannelCreatedData.class,
                createdData -> {
                    // The parsed channel's name and visibility are overwritten with the values
                    // sent. The completion therefore sees the requested name and public flag
                    // whatever the reply carried for them.
                    ChatChannel channel = createdData.getChannel();

                    channel.setName(name);
                    channel.setPublic(isPublic);

                    return createdData;
                },
                completion);
    }

    public final void emitChatChannelDelete(String roomID,
                                            SimpleCompletion completion) {
        this.emitChatChannelCommand(EXPERT_CHAT_CHANNEL_DELETE, roomID, completion);
    }

    public final void emitChatChannelEnter(String roomID,
                                           SimpleCompletion completion) {
        this.emitChatChannelCommand(EXPERT_CHAT_CHANNEL_ENTER, roomID, completion);
    }

    public final void emitChatChannelExit(String roomID,
                                          SimpleCompletion completion) {
        this.emitChatChannelCommand(EXPERT_CHAT_CHANNEL_EXIT, roomID, completion);
    }

    /**
     * Searches by the given pattern, with the message id included. The reply is parsed into an
     * array of ChatChannelExpert.
     */
    public final void emitChatChannelFetchCompanyOperators(String pattern,
                                                           Completion<ChatChannelExpert[]> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS,
                (id, data) -> {
                    insertMessageID(data, id);
                    data.put("pattern", pattern);
                },
                ChatChannelExpert[].class,
                null,
                completion);
    }

    /**
     * Uses the common channel payload (message id plus "channelid") and parses the reply into a
     * single ChatChannel.
     */
    public final void emitChatChannelFetchInfo(String channelID,
                                               Completion<ChatChannel> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_FETCH_INFO,
                (id, data) -> prepareCommonChatChannelData(data, id, channelID),
                ChatChannel.class,
                null,
                completion);
    }

    /**
     * Sends only the message id. Every joined channel comes back parsed as a ChatChannel array.
     */
    public final void emitChatChannelFetchJoinedChannels(Completion<ChatChannel[]> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS,
                (id, data) -> insertMessageID(data, id),
                ChatChannel[].class,
                null,
                completion);
    }

    /**
     * Pages messages backwards from beforeDate, with number as the page size.
     */
    public final void emitChatChannelFetchMessages(String channelID,
                                                   Date beforeDate,
                                                   int number,
                                                   Completion<ChatO2OMessage[]> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_FETCH_MESSAGES,
                (id, data) -> {
                    prepareCommonChatChannelData(data, id, channelID);
                    // If the date conversion yields null, an empty string is sent, so
                    // "before_date" is always present in the payload.
                    data.put("before_date", replaceIfNull(localizedISO8601StringFromDate(beforeDate), ""));
                    data.put("number", number);
                },
                ChatO2OMessage[].class,
                null,
                completion);
    }

    /**
     * Same invite list handling as create: null becomes an empty array and invites without an
     * email are skipped.
     */
    public final void emitChatChannelInvite(String channelID,
                                            Collection<ChatChannelInviteOrUpdate> operators,
                                            Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_INVITE,
                (id, data) -> {
                    prepareCommonChatChannelData(data, id, channelID);
                    data.put("operators", replaceIfNull(newJSONArrayFromChatChannelInvitesOrUpdates(operators), JSONArray::new));
                },
                ChatChannelInvitedOrKickedOrUpdatedData.class,
                invitedData -> invitedData.getChannelID() == null ?
                        new ChatChannelInvitedOrKickedOrUpdatedData(channelID, invitedData.getExceptions()) :
                        invitedData,
                completion);
    }

    public final void emitChatChannelJoin(String roomID,
                                          SimpleCompletion completion) {
        this.emitChatChannelCommand(EXPERT_CHAT_CHANNEL_JOIN, roomID, completion);
    }

    /**
     * Operators are identified by email strings rather than invite objects, and a null set becomes
     * an empty array. The post-processing matches invite: the requested channel id is filled in
     * only when the reply has none.
     */
    public final void emitChatChannelKick(String channelID,
                                          Set<String> operatorEmails,
                                          Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_KICK,
                (id, data) -> {
                    prepareCommonChatChannelData(data, id, channelID);
                    data.put("operators", replaceIfNull(newJSONArrayFromStrings(operatorEmails), JSONArray::new));
                },
                ChatChannelInvitedOrKickedOrUpdatedData.class,
                invitedData -> invitedData.getChannelID() == null ?
                        new ChatChannelInvitedOrKickedOrUpdatedData(channelID, invitedData.getExceptions()) :
                        invitedData,
                completion);
    }

    public final void emitChatChannelQuit(String roomID,
                                          SimpleCompletion completion) {
        this.emitChatChannelCommand(EXPERT_CHAT_CHANNEL_QUIT, roomID, completion);
    }

    /**
     * Both the new and the old name go into the payload under "newname" and "oldname", alongside
     * the common channel fields.
     */
    public final void emitChatChannelRename(String channelID,
                                            String newName,
                                            String oldName,
                                            SimpleCompletion completion) {
        this.emit(EXPERT_CHAT_CHANNEL_RENAME,
                (id, data) -> {
                    prepareCommonChatChannelData(data, id, channelID);
                    data.put("newname", newName);
                    data.put("oldname", oldName);
                },
                completion);
    }

    /**
     * The pattern and the public flag are sent together with the message id. Matching channels
     * come back as a ChatChannel array.
     */
    public final void emitChatChannelSearch(String pattern,
                                            boolean isPublic,
                                            Completion<ChatChannel[]> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_SEARCH,
                (id, data) -> {
                    insertMessageID(data, id);
                    data.put("pattern", pattern);
                    data.put("public", isPublic);
                },
                ChatChannel[].class,
                null,
                completion);
    }

    /**
     * The text is wrapped in a nested "msg" object of type "Text" that carries the channel under
     * "roomid". The acknowledgement for this command is routed to handleChatChannelSendMessageAck,
     * which finishes the operation with the "chatmsgid" string as its result.
     */
    public final void emitChatChannelSendMessage(String channelID,
                                                 String text,
                                                 Date date,
                                                 Completion<String> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_SEND_MESSAGE,
                (id, data) -> {
                    insertMessageID(data, id);
                    data.put("msg", newJSONObject(msgJSON -> {
                        msgJSON.put("date", localizedISO8601StringFromDate(date));
                        msgJSON.put("roomid", channelID);
                        msgJSON.put("text", text);
                        msgJSON.put("type", "Text");
                    }));
                },
                String.class,
                null,
                completion);
    }

    /**
     * Unlike invite and kick, the post-processing always rebuilds the result with the requested
     * channelID, so any channel id in the reply is discarded and only its exceptions are kept.
     */
    public final void emitChatChannelUpdate(String channelID,
                                            List<ChatChannelInviteOrUpdate> operatorsInOrUpdates,
                                            Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion) {
        this.emit(EXPERT_CHAT_CHANNEL_UPDATE,
                (id, data) -> {
                    prepareCommonChatChannelData(data, id, channelID);
                    data.put("operators", replaceIfNull(newJSONArrayFromChatChannelInvitesOrUpdates(operatorsInOrUpdates), JSONArray::new));
                },
                ChatChannelInvitedOrKickedOrUpdatedData.class,
                invitedData -> new ChatChannelInvitedOrKickedOrUpdatedData(channelID, invitedData.getExceptions()),
                completion);
    }

    /**
     * Uses the same SEND_MESSAGE command as text messages, with type "Writing" and no text field.
     * Its acknowledgement therefore also goes through handleChatChannelSendMessageAck.
     */
    public final void emitChatChannelWritingMessage(String channelID,
                                                    Date date,
                                                    SimpleCompletion completion) {
        this.emit(EXPERT_CHAT_CHANNEL_SEND_MESSAGE,
                (id, data) -> {
                    insertMessageID(data, id);
                    data.put("msg", newJSONObject(msgJSON -> {
                        msgJSON.put("date", localizedISO8601StringFromDate(date));
                        msgJSON.put("roomid", channelID);
                        msgJSON.put("type", "Writing");
                    }));
                },
                completion);
    }

    /**
     * Passes roomID directly instead of a payload lambda, which selects a different emit overload.
     * The reply is parsed into ChatRoomCustomerUpdate.
     */
    public final void emitChatRoomEnter(String roomID,
                                        Completion<ChatRoomCustomerUpdate> completion) {
        this.emit(EXPERT_CHAT_ROOM_ENTER,
                roomID,
                ChatRoomCustomerUpdate.class,
                null,
                completion);
    }

    /**
     * Uses the same roomID-only overload as enter, but with a Block completion and no reply
     * parsing.
     */
    public final void emitChatRoomExit(String roomID,
                                       Block completion) {
        this.emit(EXPERT_CHAT_ROOM_EXIT, roomID, completion);
    }

    /**
     * The room id is sent under "numeriqid" and no message id is inserted. The reply is parsed as
     * ChatRoomTranslationSettings.
     */
    public final void emitChatRoomLoadTranslationSettings(String roomID,
                                                          Completion<ChatRoomTranslationSettings> completion) {
        this.emit(EXPERT_CHAT_ROOM_LOAD_TRANSLATION_SETTINGS,
                (id, data) -> data.put("numeriqid", roomID),
                ChatRoomTranslationSettings.class,
                null,
                completion);
    }

    public final void emitChatRoomSaveTranslationSettings(String roomID,
                                                          CountryLanguage companyLanguage,
                                                          CountryLanguage customerLanguage,
                                                          Completion<ChatRoomTranslationSettings> completion) {
        this.emit(EXPERT_CHAT_ROOM_SAVE_TRANSLATION_SETTINGS,
                (id, data) -> {
                    // putOpt skips null values, so a null language leaves its key out of the
                    // payload entirely instead of sending a null. A language that is present is
                    // sent in its toString form.
                    data.putOpt("company_lang", companyLanguage == null ? null : companyLanguage.toString());
                    data.putOpt("customer_lang", customerLanguage == null ? null : customerLanguage.toString());
                    data.put("numeriqid", roomID);
                },
                ChatRoomTranslationSettings.class,
                null,
                completion);
    }

    /**
     * Differs from the expert variant only in the first string handed to the inherited
     * emitChatRoomSendTextMessage: "company_code" here, "receiver" there.
     */
    public final void emitChatRoomSendTextMessageAsCustomer(String roomID,
                                                            String text,
                                                            Date date,
                                                            Completion<ChatRoomSendTextMessageResult> completion) {
        super.emitChatRoomSendTextMessage("company_code", roomID, text, date, completion);
    }

    public final void emitChatRoomSendTextMessageAsExpert(String roomID,
                                                          String text,
                                                          Date date,
                                                          Completion<ChatRoomSendTextMessageResult> completion) {
        super.emitChatRoomSendTextMessage("receiver", roomID, text, date, completion);
    }

    /**
     * Delegates to the inherited helper with "receiver", the same first argument the expert
     * text-message variant uses.
     */
    public final void emitChatRoomWritingMessage(String roomID,
                                                 SimpleCompletion completion) {
        super.emitChatRoomWritingMessage("receiver", roomID, completion);
    }

    public final void emitSignIn(String operatorUsername,
                                 String operatorPassword,
                                 Completion<Expert> completion) {
        // prepareCommonSignInData runs first, so any key it sets with the same name as a later put
        // is replaced by the value written here.
        this.emit(EXPERT_SIGN_IN, (id, data) -> {
            prepareCommonSignInData(data);
            data.put("customer", true);
            data.put("force_logon", true);
            data.put("macaddresses", UNIQUE_ID);
            data.put("mobile", true);
            data.put("password", operatorPassword);
            data.put("username", operatorUsername);
        }, Expert.class, expert -> {
            // The parsed Expert gets the username and password from the call's arguments, not from
            // the reply, before it reaches the completion.
            expert.password = operatorPassword;
            expert.userName = operatorUsername;
            return expert;
        }, completion);
    }

    /**
     * Only the channel send-message command gets custom acknowledgement handling. Every other
     * command's ack goes to the base class unchanged.
     */
    @Override
    protected final void handleAck(SocketCommand command, SocketEmitterOperation<?> operation, JSONObject data) {
        if (command == EXPERT_CHAT_CHANNEL_SEND_MESSAGE) {
            handleChatChannelSendMessageAck(operation, data);
        } else {
            super.handleAck(command, operation, data);
        }
    }

    // The ack carries either the id of the sent chat message or an error.
    private void handleChatChannelSendMessageAck(SocketEmitterOperation<?> operation,
                                                 JSONObject data) {
        // A missing ack body finishes the operation with neither a result nor an error.
        if (data == null) {
            finishOperation(operation);
            return;
        }

        // A present "chatmsgid" wins. The operation then finishes with that id as its result, and
        // any "error" field in the same ack is not examined.
        String messageID = optString(data, "chatmsgid");
        if (messageID != null) {
            finishOperationWithResult(operation, messageID);
            return;
        }

        // With no message id, an "error" object is parsed. If it parses to an Error, the operation
        // fails with it; otherwise it finishes plainly. For example, an ack of {} ends with no
        // result and no error.
        Error error = parseError(optJSONObject(data, "error"));
        if (error != null) {
            finishOperationWithError(operation, error);
        } else {
            finishOperation(operation);
        }
    }

    /**
     * Returns null for a null collection, and the callers replace that null with an empty array.
     * Entries that convert to null, meaning null invites or those without an email, are left out,
     * so the output can be shorter than the input.
     */
    private static JSONArray newJSONArrayFromChatChannelInvitesOrUpdates(Collection<ChatChannelInviteOrUpdate> invitesOrUpdates) throws JSONException {
        if (invitesOrUpdates == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (ChatChannelInviteOrUpdate invite : invitesOrUpdates) {
            JSONObject jsonObject = newJSONObjectFromChatChannelInvite(invite);
            if (jsonObject != null) {
                jsonArray.put(jsonObject);
            }
        }

        return jsonArray;
    }

    /**
     * Copies the strings in the collection's iteration order with no filtering, and returns null
     * for a null collection.
     */
    private static JSONArray newJSONArrayFromStrings(Collection<String> strings) {
        if (strings == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();

        for (String string : strings) {
            jsonArray.put(string);
        }

        return jsonArray;
    }

    /**
     * Maps a Bandwidth into the "videoParm" object. Only "answer" and "level" use putOpt and may
     * be absent; every other field is always written. The CPU monitoring flag is sent under
     * "googCpuOveruseDetection".
     */
    private static JSONObject newJSONObjectFromBandwidth(Bandwidth bandwidth) throws JSONException {
        if (bandwidth == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.putOpt("answer", newJSONObjectFromBandwidthAnswer(bandwidth.getAnswer()));
        jsonObject.put("audioBitRate", bandwidth.getAudioBitRate());
        jsonObject.put("googCpuOveruseDetection", bandwidth.isCPUMonitoringEnabled());
        jsonObject.put("height", bandwidth.getHeight());
        jsonObject.putOpt("level", bandwidth.getLevel());
        jsonObject.put("max", bandwidth.getMax());
        jsonObject.put("min", bandwidth.getMin());
        jsonObject.put("startBitRate", bandwidth.getStartBitRate());
        jsonObject.put("videoBitRate", bandwidth.getVideoBitRate());
        jsonObject.put("width", bandwidth.getWidth());

        return jsonObject;
    }

    /**
     * Both children are optional. If both are null, an empty object is still returned and included
     * under "answer".
     */
    private static JSONObject newJSONObjectFromBandwidthAnswer(Bandwidth.Answer answer) throws JSONException {
        if (answer == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.putOpt("pcscreen", newJSONObjectFromBandwidthAnswerPCScreen(answer.getPCScreen()));
        jsonObject.putOpt("videoEnabled", newJSONObjectFromBandwidthAnswerVideoEnabled(answer.getVideoEnabled()));

        return jsonObject;
    }

    /**
     * Writes the max and min values with no validation, and returns null only when pcScreen itself
     * is null.
     */
    private static JSONObject newJSONObjectFromBandwidthAnswerPCScreen(Bandwidth.Answer.PCScreen pcScreen) throws JSONException {
        if (pcScreen == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("max", pcScreen.getMax());
        jsonObject.put("min", pcScreen.getMin());

        return jsonObject;
    }

    /**
     * Same shape as the PC screen helper: max and min are copied directly, and null input yields
     * null.
     */
    private static JSONObject newJSONObjectFromBandwidthAnswerVideoEnabled(Bandwidth.Answer.VideoEnabled videoEnabled) throws JSONException {
        if (videoEnabled == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("max", videoEnabled.getMax());
        jsonObject.put("min", videoEnabled.getMin());

        return jsonObject;
    }

    /**
     * An invite is serialized only if it exists and has a non-empty operator email. Otherwise null
     * is returned and the array builders skip it. At the putOpt call the email is therefore never
     * null.
     */
    private static JSONObject newJSONObjectFromChatChannelInvite(ChatChannelInviteOrUpdate invite) throws JSONException {
        if (invite == null) {
            return null;
        }

        String operatorEmail = invite.getOperatorEmail();
        if (Strings.isNullOrEmptyString(operatorEmail)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.putOpt("email", operatorEmail);
        jsonObject.put("admin", invite.isAdmin());

        return jsonObject;
    }

    /**
     * Every channel command that targets one channel builds its payload through this helper, so
     * the message id and "channelid" are always written first and the caller's puts are added
     * after them.
     */
    private static void prepareCommonChatChannelData(JSONObject data,
                                                     String messageID,
                                                     String channelID) throws JSONException {
        insertMessageID(data, messageID);
        data.put("channelid", channelID);
    }

    /**
     * Routes received events to the operation waiting for them. Each operation is located by the
     * event's command set and the message id, and unmatched events fall through to the base class.
     */
    @Override
    public final void onDataReceived(SocketReceiver receiver, SocketEvent event, SocketReceivedData data) {
        EnumSet<SocketCommand> commands = event.getCommands();
        // The result of filterByType on the content is passed as the underlying cause of every
        // failure error built below.
        Error error = filterByType(data.getContent(), Error.class);
        String messageID = data.getMessageID();

        switch (event) {

            // Success events whose content carries a payload. The raw content is handed on, and
            // the emit call's result class and post-processing turn it into the typed result.
            case CHAT_ROOM_TRANSLATION_SETTINGS_UPDATED:
            case EXPERT_CHAT_CHANNEL_CREATE_OK:
            case EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS_OK:
            case EXPERT_CHAT_CHANNEL_FETCH_INFO_OK:
            case EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS_OK:
            case EXPERT_CHAT_CHANNEL_FETCH_MESSAGES_OK:
            case EXPERT_CHAT_CHANNEL_INVITE_OK:
            case EXPERT_CHAT_CHANNEL_KICK_OK:
            case EXPERT_CHAT_CHANNEL_SEARCH_OK:
            case EXPERT_CHAT_CHANNEL_UPDATE_OK:
            case EXPERT_CHAT_ROOM_CUSTOMER_UPDATED:
            case EXPERT_CHAT_ROOM_EXIT_DONE:
            case EXPERT_SIGN_IN_OK:
                this.finishExecutingOperation(commands, messageID, data.getContent());
                break;

            // Generic failures all map to REQUEST_FAILED with the same message. Only the
            // underlying error distinguishes one failed command from another.
            case EXPERT_ASSISTANCE_MEETING_ERROR:
            case EXPERT_CHAT_CHANNEL_CREATE_FAILED:
            case EXPERT_CHAT_CHANNEL_DELETE_FAILED:
            case EXPERT_CHAT_CHANNEL_ENTER_FAILED:
            case EXPERT_CHAT_CHANNEL_EXIT_FAILED:
            case EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS_FAILED:
            case EXPERT_CHAT_CHANNEL_FETCH_INFO_FAILED:
            case EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS_FAILED:
            case EXPERT_CHAT_CHANNEL_FETCH_MESSAGES_FAILED:
            case EXPERT_CHAT_CHANNEL_INVITE_FAILED:
            case EXPERT_CHAT_CHANNEL_JOIN_FAILED:
            case EXPERT_CHAT_CHANNEL_KICK_FAILED:
            case EXPERT_CHAT_CHANNEL_QUIT_FAILED:
            case EXPERT_CHAT_CHANNEL_RENAME_FAILED:
            case EXPERT_CHAT_CHANNEL_SEARCH_FAILED:
            case EXPERT_CHAT_CHANNEL_UPDATE_FAILED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.REQUEST_FAILED, "Server error.", error));
                break;

            // Each assistance-start failure reason gets its own ErrorCode, so callers can tell a
            // banned, busy, refusing or invalid customer apart from a license problem.
            case EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_BANNED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.CUSTOMER_BANNED, "Customer banned.", error));
                break;

            case EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_BUSY:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.CUSTOMER_BUSY, "Customer busy.", error));
                break;

            case EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_DENIED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.ASSISTANCE_DENIED, "Assistance denied.", error));
                break;

            case EXPERT_ASSISTANCE_START_FAILED_CUSTOMER_INVALID:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.INVALID_CUSTOMER, "Customer invalid.", error));
                break;

            case EXPERT_ASSISTANCE_START_FAILED_LICENSE_INVALID:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.INVALID_LICENSE, "No license for assistance.", error));
                break;

            // Success events that carry no payload, which finish the operation without a result.
            case EXPERT_CHAT_CHANNEL_DELETE_OK:
            case EXPERT_CHAT_CHANNEL_ENTER_OK:
            case EXPERT_CHAT_CHANNEL_EXIT_OK:
            case EXPERT_CHAT_CHANNEL_JOIN_OK:
            case EXPERT_CHAT_CHANNEL_RENAME_OK:
            case EXPERT_CHAT_CHANNEL_QUIT_OK:
                this.finishExecutingOperation(commands, messageID);
                break;

            // A chat room enter failure is reported with the same INVALID_LICENSE code and message
            // as a sign-in license failure.
            case EXPERT_CHAT_ROOM_ENTER_FAILED:
            case EXPERT_SIGN_IN_FAILED_LICENSE_INVALID:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.INVALID_LICENSE, "License is not valid.", error));
                break;

            // The remaining sign-in failures each map to a distinct ErrorCode and message, from an
            // existing session through to wrong credentials.
            case EXPERT_SIGN_IN_FAILED_ALREADY_SIGNED_IN:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.ALREADY_SIGNED_IN, "Operator already signed in.", error));
                break;

            case EXPERT_SIGN_IN_FAILED_LICENSE_EXPIRED:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.LICENSE_EXPIRED, "License has expired.", error));
                break;

            case EXPERT_SIGN_IN_FAILED_WAITING_VALIDATION:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WAITING_VALIDATION, "Waiting validation.", error));
                break;

            case EXPERT_SIGN_IN_FAILED_WRONG_DEVICE_LICENSE:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WRONG_DEVICE_LICENSE, "License is not associated with this device.", error));
                break;

            case EXPERT_SIGN_IN_FAILED_WRONG_PASSWORD:
                this.finishExecutingOperation(commands, messageID,
                        newError(ErrorCode.WRONG_PASSWORD, "Wrong credential.", error));
                break;

            // Any event not listed above, including ones shared with other emitters, is left to
            // SocketEmitter.
            default:
                super.onDataReceived(receiver, event, data);
                break;

        }
    }

}
