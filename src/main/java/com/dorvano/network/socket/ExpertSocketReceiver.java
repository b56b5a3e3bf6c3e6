/*
 * Turns raw socket payloads received during an expert's session into typed SocketReceivedData
 * values. The receiver reports the expert event set and builds one ExpertEventHandler per event.
 * The handler's parseData switches on that event: the listed chat-channel failure events go to the
 * inherited failed-request parser, each expert success or push event goes to a private parser
 * here, and any other event is left to the base class. Each parser reads fields from a JSONObject,
 * mostly through SocketReceivedDataConverter, and pairs the result with either the payload's
 * message ID or null. Three base parsers, for assistance start, assistance stop and chat-room
 * messages, are overridden with expert-side behaviour.
 */
package com.dorvano.network.socket;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelCreatedData;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInvitedOrKickedOrUpdatedData;
import com.dorvano.data.ChatChannelRenamedData;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.Company;
import com.dorvano.data.Expert;
import com.dorvano.data.WaitingMessage;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Error;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ExpertSocketReceiver extends SocketReceiver
{
    /**
     * The event set comes from SocketEvent.getExpertEvents(), so only events that set contains are
     * reported by this receiver.
     */
    @Override
    protected SocketEvent[] getEvents()
    {
        return SocketEvent.getExpertEvents();
    }

    public ExpertSocketReceiver(SocketController<?, ?> controller) { super(controller); }

    /**
     * Each event gets its own ExpertEventHandler bound to this receiver and that event.
     */
    @Override
    protected EventHandler newEventHandler(SocketEvent event)
    {
        return new ExpertEventHandler(this, event);
    }

    private static class ExpertEventHandler extends EventHandler
    {
        public ExpertEventHandler(SocketReceiver receiver, SocketEvent event)
        {
            super(receiver, event);
        }

        @Override
        protected SocketReceivedData parseData(Object data)
        {
            // Every case first converts the raw data with jsonObjectFromData. Paired events share
            // a parser because their payloads share a shape: joined-channels and search results
            // both carry a "channels" array, and invite and kick results both carry "channelid"
            // and "exceptions".
            switch(getEvent())
            {
                // All fifteen failure events share the inherited failed-request parser, so another
                // chat-channel failure event needs only one more case label here.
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
                    return parseFailedRequest(jsonObjectFromData(data));

                case EXPERT_CHAT_CHANNEL_CREATE_OK: return parseChatChannelCreateOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_DELETE_OK: return parseChatChannelDeleteOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_FETCH_COMPANY_EXPERTS_OK: return parseChatChannelFetchCompanyOperatorsOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_FETCH_INFO_OK: return parseChatChannelFetchInfoOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_FETCH_JOINED_CHANNELS_OK:
                case EXPERT_CHAT_CHANNEL_SEARCH_OK: return parseChatChannelFetchJoinedChannelsOrSearchOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_FETCH_MESSAGES_OK: return parseChatChannelFetchMessagesOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_INVITE_OK:
                case EXPERT_CHAT_CHANNEL_KICK_OK: return parseChatChannelInviteOrKickOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_MESSAGE_AVAILABLE: return parseChatChannelMessageAvailable(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_MESSAGE_RECEIVED: return parseChatChannelMessageReceived(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_RENAME_OK: return parseChatChannelRenameOk(jsonObjectFromData(data));
                case EXPERT_CHAT_CHANNEL_UPDATE_OK: return parseChatChannelUpdateOk(jsonObjectFromData(data));
                case EXPERT_CHAT_ROOM_CUSTOMER_UPDATED: return parseChatRoomCustomerUpdated(jsonObjectFromData(data));
                case EXPERT_CHAT_ROOM_MESSAGES_WAITING: return parseChatRoomMessagesWaiting(jsonObjectFromData(data));
                case EXPERT_CUSTOMER_QUEUE_UPDATED: return parseCustomerQueueUpdated(jsonObjectFromData(data));
                case EXPERT_SIGN_IN_OK: return parseSignInOk(jsonObjectFromData(data));

                // Any event without a case above is parsed by the base implementation.
                default: return super.parseData(data);
            }
        }

        @Override
        protected SocketReceivedData parseAssistanceStarted(JSONObject json)
        {
            //Returns a customer configuration object when the expert acts as customer
            AssistanceConfiguration configuration;

            // The "customer" flag picks the converter: true parses a customer configuration, false
            // parses an operator configuration.
            if(JSON.getBoolean(json, "customer"))
            {
                configuration = SocketReceivedDataConverter.parseConfigurationForCustomer(json);

                // Only a non-null configuration is marked as the expert acting as customer; a null
                // result is passed on unchanged as the data.
                if(configuration != null) configuration.isExpertAsCustomer = true;
            }
            else
            {
                configuration = SocketReceivedDataConverter.parseConfigurationForOperator(json);
            }

            // No message ID is attached to either kind of configuration.
            return new SocketReceivedData(null, configuration);
        }

        @Override
        protected SocketReceivedData parseAssistanceStopped(JSONObject json)
        {
            // The operator variant of the stop-result converter is used, with no message ID
            // attached.
            return new SocketReceivedData(null, SocketReceivedDataConverter.parseAssistanceStopResultForOperator(json));
        }

        /**
         * The converter gets false as its second argument, and the message ID is taken from the
         * payload.
         */
        @Override
        protected SocketReceivedData parseChatRoomMessageReceived(JSONObject json)
        {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          SocketReceivedDataConverter.parseChatRoomMessageReceivedData(json, false));
        }

        /**
         * The returned channel holds only the identifier from "channelid". Entries under
         * "exceptions" become a map of errors keyed by string, carried next to the channel in
         * ChatChannelCreatedData, so a successful create can still report errors.
         */
        private SocketReceivedData parseChatChannelCreateOk(JSONObject json)
        {
            ChatChannel channel = new ChatChannel();
            channel.setIdentifier(JSON.getString(json, "channelid"));

            Map<String, Error> errors = SocketReceivedDataConverter.parseChatChannelOperationExceptions(JSON.optJSONArray(json, "exceptions"));

            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          new ChatChannelCreatedData(channel, errors));
        }

        private SocketReceivedData parseChatChannelDeleteOk(JSONObject json)
        {
            // The data is only the deleted channel's ID string.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          JSON.optString(json, "channelid"));
        }

        private SocketReceivedData parseChatChannelFetchCompanyOperatorsOk(JSONObject json)
        {
            Set<ChatChannelExpert> opearators = SocketReceivedDataConverter.parseChatChannelOperators(JSON.optJSONArray(json, "operators"));

            // A null set from the converter becomes null data rather than an empty array, so
            // consumers see either null or an array sized to the set.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json), opearators == null ? null : opearators.toArray(new ChatChannelExpert[0]));
        }

        private SocketReceivedData parseChatChannelFetchInfoOk(JSONObject json)
        {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          SocketReceivedDataConverter.parseChatChannel(json));
        }

        private SocketReceivedData parseChatChannelFetchJoinedChannelsOrSearchOk(JSONObject json)
        {
            Set<ChatChannel> channels = SocketReceivedDataConverter.parseChatChannels(JSON.optJSONArray(json, "channels"));

            // Joined-channel and search results both end up as a ChatChannel array, or null when
            // the converter returns null.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json), channels == null ? null : channels.toArray(new ChatChannel[0]));
        }

        private SocketReceivedData parseChatChannelFetchMessagesOk(JSONObject json)
        {
            List<ChatO2OMessage> messages = SocketReceivedDataConverter.parseChatChannelMessages(JSON.optJSONArray(json, "messages"));

            // The array follows the list's order; a null list becomes null data.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json), messages == null ? null : messages.toArray(new ChatO2OMessage[0]));
        }

        /**
         * Invite and kick both yield ChatChannelInvitedOrKickedOrUpdatedData holding the channel
         * ID and any per-key errors from "exceptions".
         */
        private SocketReceivedData parseChatChannelInviteOrKickOk(JSONObject json)
        {
            String id = JSON.optString(json, "channelid");
            Map<String, Error> errors = SocketReceivedDataConverter.parseChatChannelOperationExceptions(JSON.optJSONArray(json, "exceptions"));

            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          new ChatChannelInvitedOrKickedOrUpdatedData(id, errors));
        }

        private SocketReceivedData parseChatChannelMessageAvailable(JSONObject json)
        {
            // The notification becomes a ChatChannel carrying only an identifier and a name.
            ChatChannel channel = new ChatChannel();
            channel.setIdentifier(JSON.getString(json, "channelid"));
            channel.setName(JSON.optString(json, "name"));

            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json), channel);
        }

        private SocketReceivedData parseChatChannelMessageReceived(JSONObject json)
        {
            // The message itself is parsed from the nested "msg" object, while the message ID
            // still comes from the top-level payload.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          SocketReceivedDataConverter.parseChatChannelMessage(JSON.optJSONObject(json, "msg")));


        }

        private SocketReceivedData parseChatChannelRenameOk(JSONObject json)
        {
            // All three fields use the get variant, unlike the opt reads used for "channelid" in
            // the delete and invite/kick parsers.
            String id = JSON.getString(json, "channelid");
            String newName = JSON.getString(json, "newname");
            String oldName = JSON.getString(json, "oldname");

            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          new ChatChannelRenamedData(id, newName, oldName));
        }

        private SocketReceivedData parseChatChannelUpdateOk(JSONObject json)
        {
            Map<String, Error> errors = SocketReceivedDataConverter.parseChatChannelOperationExceptions(JSON.optJSONArray(json, "exceptions"));

            // The update payload is not read for a channel ID, so the shared data type receives
            // null for it and only the errors.
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          new ChatChannelInvitedOrKickedOrUpdatedData(null, errors));
        }

        private SocketReceivedData parseChatRoomCustomerUpdated(JSONObject json)
        {
            return new SocketReceivedData(SocketReceivedDataConverter.parseMessageID(json),
                                          SocketReceivedDataConverter.parseChatRoomCustomerUpdate(json));
        }

        /**
         * Decoding is left entirely to WaitingMessage, and no message ID is attached.
         */
        private SocketReceivedData parseChatRoomMessagesWaiting(JSONObject json) { return new SocketReceivedData(null, WaitingMessage.decodeNetworkData(json)); }

        private SocketReceivedData parseCustomerQueueUpdated(JSONObject json)
        {
            // The queued customers come from the "userslist" array; no message ID is attached.
            return new SocketReceivedData(null, SocketReceivedDataConverter.parseQueuedCustomers(JSON.optJSONArray(json, "userslist")));
        }

        /**
         * The company code goes into the Company constructor, while the other company fields are
         * assigned afterwards; the company is then attached to a new Expert filled from the same
         * payload.
         */
        private SocketReceivedData parseSignInOk(JSONObject json)
        {
            Company company = new Company(JSON.getString(json, "company_code"));
            // Boolean.TRUE is passed as the default value for this key.
            company.isChatAllowed = JSON.getBoolean(json, "company_chat_allowed", Boolean.TRUE);
            company.name = JSON.optString(json, "company_name");
            company.uniqueID = JSON.optString(json, "company_id");

            Expert expert = new Expert();
            expert.company = company;
            // The customer code is read from the "numeriqid" key.
            expert.customerCode = JSON.optString(json, "numeriqid");
            expert.customerWebToken = JSON.optString(json, "customer_webtoken");
            expert.firstName = JSON.optString(json, "first_name");
            expert.lastName = JSON.optString(json, "last_name");
            expert.license = JSON.optString(json, "license_type");
            expert.uniqueID = JSON.optString(json, "operator_id");
            expert.webToken = JSON.optString(json, "webtoken");

            // The signed-in expert is returned with no message ID.
            return new SocketReceivedData(null, expert);
        }
    }
}
