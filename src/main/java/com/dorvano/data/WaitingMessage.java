/*
 * Decodes a waiting-messages update: message and user counts plus an optional chat record whose
 * JSON arrives embedded as a string. decodeNetworkData turns the org.json input into text and
 * reads it as a Jackson tree. It copies the two counts by hand, then parses the embedded chat text
 * a second time into UpdatedChat. UpdatedChat maps the chat's keys, including _id and __v, onto
 * fields, with nested company, customer and operator objects typed by ExpertClientsItem. Both
 * classes ignore unknown keys, and the count keys match those of MessagesStatus.
 */
package com.dorvano.data;

import com.dorvano.logs.Logger;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WaitingMessage {

    /**
     * Built by the second parse in decodeNetworkData from the chat's own JSON text; since unknown
     * keys are ignored, only the nine mapped keys are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonRootName("updatedChat")
    public static class UpdatedChat {
        private Integer _v;
        private String _id;
        /**
         * Stored as a primitive int although the accessors use Integer; the getter boxes it and so
         * never returns null.
         */
        private int _unread_messages;
        private boolean _fromOper;
        private String _last_message_text;
        private Date _last_message_date;
        private ExpertClientsItem.Company _customer_company;
        private ExpertClientsItem.Customer _customer;
        private ExpertClientsItem.ExpertMessage _operator;


        @JsonGetter("_id")
        public String getId() {
            return _id;
        }

        @JsonSetter("_id")
        public void setId(String id) {
            this._id = id;
        }

        @JsonGetter("unread_messages")
        public Integer getUnreadMessages() {
            return _unread_messages;
        }

        @JsonSetter("unread_messages")
        public void setUnreadMessages(Integer unreadMessages) {
            this._unread_messages = unreadMessages;
        }

        @JsonGetter("from_oper")
        public boolean getFromOper() {
            return _fromOper;
        }

        @JsonSetter("from_oper")
        public void setFromOper(boolean fromOper) {
            this._fromOper = fromOper;
        }

        @JsonGetter("last_message_text")
        public String getLastMessageText() {
            return _last_message_text;
        }

        @JsonSetter("last_message_text")
        public void setLastMessageText(String text) {
            this._last_message_text = text;
        }

        @JsonGetter("last_message_date")
        public Date getLastMessageDate() {
            return _last_message_date;
        }

        /**
         * Jackson converts the JSON value to a Date with its default handling, which accepts epoch
         * milliseconds as well as ISO-8601 style strings.
         */
        @JsonSetter("last_message_date")
        public void setLastMessageDate(Date date) {
            this._last_message_date = date;
        }

        /**
         * The key __v, with two underscores, maps here; the field is boxed, so a missing key
         * leaves it null.
         */
        @JsonGetter("__v")
        public Integer getVersion() {
            return _v;
        }

        @JsonSetter("__v")
        public void setVersion(Integer v) {
            this._v = v;
        }

        @JsonGetter("operator")
        public ExpertClientsItem.ExpertMessage getOperator() {
            return _operator;
        }

        @JsonSetter("operator")
        public void setOperator(ExpertClientsItem.ExpertMessage operator) {
            this._operator = operator;
        }

        @JsonGetter("customer_company")
        public ExpertClientsItem.Company getCompany() {
            return _customer_company;
        }

        @JsonSetter("customer_company")
        public void setCompany(ExpertClientsItem.Company company) {
            this._customer_company = company;
        }

        @JsonGetter("customer")
        public ExpertClientsItem.Customer getCustomer() {
            return _customer;
        }

        @JsonSetter("customer")
        public void setCustomer(ExpertClientsItem.Customer customer) {
            this._customer = customer;
        }


    }


    /**
     * decodeNetworkData sets these fields by hand rather than through Jackson binding; the
     * annotated accessors supply the key names for any direct Jackson use.
     */
    private Integer _numMsgs;
    private Integer _numUsers;
    private UpdatedChat _updatedChat;


    @JsonGetter("num_msgs")
    public Integer getNumMsgs() {
        return _numMsgs;
    }

    @JsonSetter("num_msgs")
    public void setNumMsgs(Integer numMsgs) {
        this._numMsgs = numMsgs;
    }

    @JsonGetter("num_users")
    public Integer getNumUsers() {
        return _numUsers;
    }

    @JsonSetter("num_users")
    public void setNumUsers(Integer numUsers) {
        this._numUsers = numUsers;
    }

    @JsonGetter("updatedChat")
    public UpdatedChat getUpdatedChat() {
        return _updatedChat;
    }

    @JsonSetter("updatedChat")
    public void setUpdatedChat(UpdatedChat updatedChat) {
        this._updatedChat = updatedChat;
    }


    /**
     * Returns null when data is null or cannot be parsed. Missing keys are not all handled alike.
     * A missing "num_msgs" or "num_users" throws a NullPointerException, which this catch does not
     * handle. A missing "updatedChat" leaves the updated chat null.
     */
    public static WaitingMessage decodeNetworkData(JSONObject data) {
        WaitingMessage waitingMessage = null;
        if (data != null) {
            try {
                // readerFor names WaitingMessage, but readTree returns a generic tree, so this
                // class's annotations play no part in this step.
                JsonNode rootNode = new ObjectMapper().readerFor(WaitingMessage.class)
                                                      .readTree(data.toString());

                waitingMessage = new WaitingMessage();
                // intValue gives 0 for a node that is present but not numeric, such as "3" sent as
                // text, so such a count is stored as 0 rather than rejected.
                waitingMessage.setNumMsgs(rootNode.get("num_msgs").intValue());
                waitingMessage.setNumUsers(rootNode.get("num_users").intValue());
                // The chat arrives as a JSON string nested inside the payload; without it the
                // updated chat stays null.
                String updatedChatText = rootNode.path("updatedChat").textValue();
                // path never returns null, and textValue is null for anything that is not a text
                // node, so an updatedChat sent as a JSON object instead of a string is skipped
                // too.
                if (updatedChatText != null) {
                    // A failure in this second parse lands in the same catch, which logs it and
                    // discards the whole message even though both counts were already set.
                    waitingMessage.setUpdatedChat(new ObjectMapper()
                                                          .readerFor(UpdatedChat.class)
                                                          .readValue(updatedChatText));
                }
            } catch (IOException exception) {
                Logger.logError(WaitingMessage.class, "Failed to parse waiting message content.", exception);
                waitingMessage = null;
            }
        }
        return waitingMessage;
    }

}
