/*
 * Converts JSON payloads received over the socket into the app's data objects: bandwidth settings,
 * chat channels and their messages, chat room messages and updates, translation settings,
 * assistance configurations and results, queued customers, companies, errors and images. Every
 * parser takes a JSON object, array or string and returns null when given null. Otherwise it
 * builds a new object field by field through the JSON helper. Array parsers loop over the
 * elements, call the matching single-item parser and drop elements that come back null; nested
 * parsers call downward, as parseBandwidth does through parseBandwidthAnswer into the PCScreen and
 * VideoEnabled parsers. The only shared state is one static date format, used for the pause dates
 * of queued customers.
 */
package com.dorvano.network.socket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceEnterQueueData;
import com.dorvano.data.AssistanceIncomingProtocolMessage;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessage.Direction;
import com.dorvano.data.ChatRoomMessage.RoomID;
import com.dorvano.data.ChatRoomMessage.Status;
import com.dorvano.data.ChatRoomMessage.Workflow;
import com.dorvano.data.ChatRoomMessage.WorkflowExecution;
import com.dorvano.data.ChatRoomMessageReceivedData;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.Company;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.CustomerAssistanceStoppedData;
import com.dorvano.data.ExpertAssistanceStoppedData;
import com.dorvano.data.ICEServer;
import com.dorvano.data.Peer;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.DateFormatFactory;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Dates;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Image.ImageLoader;
import com.jackfelle.jfkit.data.Language;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketReceivedDataConverter extends AppObject {
    /**
     * Shared by every call to parseQueuedCustomerPausedSinceDate. The pattern expects an
     * abbreviated weekday, an abbreviated month name, a two-digit day, a four-digit year and a
     * 24-hour time, then the literal text GMT directly followed by a numeric zone offset.
     */
    private static final DateFormat QUEUED_CUSTOMER_DATE_FORMAT =
            DateFormatFactory.newUnlocalizedDateFormatWithPattern("EEE' 'MMM' 'dd' 'yyyy' 'HH':'mm':'ss' GMT'Z");
    
    /**
     * Each top-level setting is read from its own key, and the nested "answer" object goes to
     * parseBandwidthAnswer, which yields null when that key is absent. The CPU monitoring flag is
     * read from "googCpuOveruseDetection", not from a key named after the setter.
     */
    public static Bandwidth parseBandwidth(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        Bandwidth bandwidth = new Bandwidth();
        bandwidth.setAnswer(parseBandwidthAnswer(JSON.optJSONObject(json, "answer")));
        bandwidth.setAudioBitRate(JSON.getInteger(json, "audioBitRate"));
        bandwidth.setCPUMonitoringEnabled(JSON.getBoolean(json, "googCpuOveruseDetection"));
        bandwidth.setHeight(JSON.getInteger(json, "height"));
        bandwidth.setLevel(JSON.optString(json, "level"));
        bandwidth.setMax(JSON.getInteger(json, "max"));
        bandwidth.setMin(JSON.getInteger(json, "min"));
        bandwidth.setStartBitRate(JSON.getInteger(json, "startBitRate"));
        bandwidth.setVideoBitRate(JSON.getInteger(json, "videoBitRate"));
        bandwidth.setWidth(JSON.getInteger(json, "width"));
        
        // When "bwe" is absent, neither loss-based control nor the override flag is set here, so
        // both keep the values the new Bandwidth already holds.
        JSONObject bwe = json.optJSONObject("bwe");
        
        if (bwe != null) {
            // Loss-based control counts as on unless "bwe" explicitly carries a false
            // "LossBasedControl".
            bandwidth.setBWELossBasedControl(bwe.optBoolean("LossBasedControl", true));
            
            JSONObject bwOverride = bwe.optJSONObject("BwOverride");
            
            // The presence of "BwOverride" alone turns the override on. Each of its three numbers
            // falls back to its own default, so an empty object gives a maximum loss of 15, a
            // bitrate trigger of 280 and a forced minimum bitrate of 600.
            if (bwOverride != null) {
                bandwidth.setBWOverride(true);
                
                bandwidth.setBWOverrideMaxLoss(bwOverride.optInt("max_loss", 15));
                bandwidth.setBWOverrideMaxBWEstimate(bwOverride.optInt("bitrate_trigger", 280));
                bandwidth.setBWOverrideForceMinBitrate(bwOverride.optInt("min_bitrate", 600));
            }
            else {
                bandwidth.setBWOverride(false);
            }
        }
        
        return bandwidth;
    }
    
    /**
     * Both parts are optional. A missing "pcscreen" or "videoEnabled" key leaves that part null,
     * because the nested parsers return null for null input.
     */
    public static Bandwidth.Answer parseBandwidthAnswer(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        Bandwidth.Answer answer = new Bandwidth.Answer();
        answer.setPCScreen(parseBandwidthAnswerPCScreen(JSON.optJSONObject(json, "pcscreen")));
        answer.setVideoEnabled(parseBandwidthAnswerVideoEnabled(JSON.optJSONObject(json, "videoEnabled")));
        return answer;
    }
    
    /**
     * Reads only the "max" and "min" limits used when the answer concerns screen sharing.
     */
    public static Bandwidth.Answer.PCScreen parseBandwidthAnswerPCScreen(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        Bandwidth.Answer.PCScreen pcScreen = new Bandwidth.Answer.PCScreen();
        pcScreen.setMax(JSON.getInteger(json, "max"));
        pcScreen.setMin(JSON.getInteger(json, "min"));
        return pcScreen;
    }
    
    /**
     * Reads only the "max" and "min" limits for the video-enabled case, in the same shape as the
     * PCScreen limits.
     */
    public static Bandwidth.Answer.VideoEnabled parseBandwidthAnswerVideoEnabled(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        Bandwidth.Answer.VideoEnabled videoEnabled = new Bandwidth.Answer.VideoEnabled();
        videoEnabled.setMax(JSON.getInteger(json, "max"));
        videoEnabled.setMin(JSON.getInteger(json, "min"));
        return videoEnabled;
    }
    
    /**
     * The identifier comes from "channelid" and the unread count from "unread". A missing
     * "operators" array leaves the operator set null rather than empty, so readers must tell
     * "unknown" apart from "no operators".
     */
    public static ChatChannel parseChatChannel(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        ChatChannel channel = new ChatChannel();
        channel.setDescription(JSON.optString(json, "description"));
        channel.setIdentifier(JSON.getString(json, "channelid"));
        channel.setName(JSON.optString(json, "channelname"));
        channel.setOperators(parseChatChannelOperators(JSON.optJSONArray(json, "operators")));
        channel.setPublic(JSON.getBoolean(json, "public"));
        channel.setUnreadMessagesCount(JSON.getInteger(json, "unread"));
        return channel;
    }
    
    /**
     * Reached from parseChatChannelMessageTypeAndRelatedData for the AUDIO type; it leaves the
     * message as it is.
     */
    public static void parseChatChannelMessageAudioData(JSONObject json, ChatO2OMessage message) {
        // Audio messages carry no additional data to parse.
    }
    
    public static void parseChatChannelMessageImageData(JSONObject json, ChatO2OMessage message) {
        // The thumbnail goes to parseImage with caching wanted, so a missing or empty "imagethumb"
        // gives a null image and the bitmap is decoded only when the Image's loader runs.
        message.setImage(parseImage(JSON.optString(json, "imagethumb"), true));
    }
    
    public static void parseChatChannelMessageTextData(JSONObject json, ChatO2OMessage message) {
        // The text may be null when "text" is absent; the optional "translation" object is applied
        // afterwards.
        message.setText(JSON.optString(json, "text"));
        parseChatChannelMessageTextTranslationData(JSON.optJSONObject(json, "translation"), message);
    }
    
    /**
     * Does nothing without a translation object. Otherwise it first sets the message's own
     * language from "from", even when that parses to null.
     */
    public static void parseChatChannelMessageTextTranslationData(JSONObject json,
            ChatO2OMessage message) {
        if (json == null) {
            return;
        }
        
        message.setLanguage(parseLanguage(JSON.optJSONObject(json, "from")));
        Language translationLanguage = parseLanguage(JSON.optJSONObject(json, "to"));
        String text = JSON.optString(json, "text");
        
        // A translation is stored only when both the target language and the translated text
        // exist, keyed by the target language; a partial object adds nothing.
        if ((translationLanguage != null) && (text != null)) {
            message.setTranslation(translationLanguage, text);
        }
    }
    
    /**
     * Keeps the array order, so the list can be shorter than the array when an element yields no
     * message. An empty array gives an empty list, and a null array gives null.
     */
    public static List<ChatO2OMessage> parseChatChannelMessages(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        List<ChatO2OMessage> messages = new ArrayList<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            ChatO2OMessage message = parseChatChannelMessage(JSON.optJSONObject(json, i));
            
            if (message != null) {
                messages.add(message);
            }
        }
        
        return messages;
    }
    
    /**
     * The author comes from the nested "sender" object and the identifier from "chatmsgid". After
     * the fixed fields are filled, the type-specific payload is added last.
     */
    public static ChatO2OMessage parseChatChannelMessage(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        ChatO2OMessage message = new ChatO2OMessage();
        message.setAuthor(parseChatChannelMessageAuthor(JSON.optJSONObject(json, "sender")));
        
        // When "date" is missing or does not parse as ISO 8601 to a date, replaceIfNull keeps the
        // date the new ChatO2OMessage already holds.
        Date date = Utilities.replaceIfNull(DateConverter.dateFromISO8601String(
                JSON.optString(json, "date")), message.getDate());
        
        message.setDate(date);
        message.setIdentifier(JSON.getString(json, "chatmsgid"));
        message.setRoomID(JSON.getString(json, "roomid"));
        
        // The state is fixed here and not read from the payload, so every message parsed by this
        // method arrives as DOUBLE_VIEWED.
        message.setState(ChatO2OMessage.State.DOUBLE_VIEWED);
        
        parseChatChannelMessageTypeAndRelatedData(json, message);
        
        return message;
    }
    
    /**
     * Maps "authorid" to the identifier and the "operator" flag to whether the author is an
     * operator; the names may be null.
     */
    public static ChatO2OMessage.Author parseChatChannelMessageAuthor(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        ChatO2OMessage.Author author = new ChatO2OMessage.Author();
        author.setFirstName(JSON.optString(json, "firstname"));
        author.setIdentifier(JSON.optString(json, "authorid"));
        author.setLastName(JSON.optString(json, "lastname"));
        author.setOperator(JSON.getBoolean(json, "operator"));
        return author;
    }
    
    /**
     * Sets the type and fills the matching payload. When the "type" string maps to no known type,
     * the method returns before setting anything, so the message keeps its default type and has no
     * text or image.
     */
    public static void parseChatChannelMessageTypeAndRelatedData(JSONObject json,
            ChatO2OMessage message) {
        ChatO2OMessage.Type type = ChatO2OMessage.Type.getFromNetworkString(JSON.optString(json, "type"));
        
        if (type == null) {
            return;
        }
        
        message.setType(type);
        
        switch (type)
        {
            case AUDIO:
            parseChatChannelMessageAudioData(json, message);
            break;
            
            case IMAGE:
            parseChatChannelMessageImageData(json, message);
            break;
            
            case TEXT:
            parseChatChannelMessageTextData(json, message);
            break;
            
            // Any type other than AUDIO, IMAGE and TEXT gets its type set but no payload.
            default:
            break;
        }
    }
    
    /**
     * Builds a map from e-mail address to server error for each address an operation failed on.
     */
    public static Map<String, Error> parseChatChannelOperationExceptions(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        Map<String, Error> errors = new HashMap<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            JSONObject map = JSON.optJSONObject(json, i);
            
            // An element is skipped when it is not an object, has an empty or missing "email", or
            // has no "error" object. The result may therefore be empty but never holds a null key
            // or value.
            if (map == null) {
                continue;
            }
            
            String email = JSON.optString(map, "email");
            
            if (Strings.isNullOrEmptyString(email)) {
                continue;
            }
            
            Error error = parseError(JSON.optJSONObject(map, "error"));
            
            if (error == null) {
                continue;
            }
            
            // With duplicate addresses the later element wins, because put replaces the earlier
            // entry.
            errors.put(email, error);
        }
        
        return errors;
    }
    
    /**
     * "email" and "admin" come straight from the payload. For the status, OFFLINE is passed to
     * getFromValue as the fallback value.
     */
    public static ChatChannelExpert parseChatChannelOperator(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        ChatChannelExpert expert = new ChatChannelExpert();
        expert.setAdmin(JSON.getBoolean(json, "admin"));
        expert.setCustomerCode(JSON.optString(json, "customercode"));
        expert.setEmail(JSON.getString(json, "email"));
        expert.setFirstName(JSON.optString(json, "firstname"));
        expert.setLastName(JSON.optString(json, "lastname"));
        expert.setStatus(ChatChannelExpert.Status.getFromValue(
                JSON.getInteger(json, "status"), ChatChannelExpert.Status.OFFLINE));
        return expert;
    }
    
    /**
     * A HashSet holds the operators, so any that are equal under ChatChannelExpert's equality
     * collapse into one and the array order is lost.
     */
    public static Set<ChatChannelExpert> parseChatChannelOperators(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        Set<ChatChannelExpert> operators = new HashSet<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            ChatChannelExpert operator = parseChatChannelOperator(JSON.optJSONObject(json, i));
            
            if (operator != null) {
                operators.add(operator);
            }
        }
        
        return operators;
    }
    
    /**
     * Same pattern as the operator set: channels that are equal under ChatChannel's equality
     * collapse into one, and the order is not kept.
     */
    public static Set<ChatChannel> parseChatChannels(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        Set<ChatChannel> channels = new HashSet<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            ChatChannel channel = parseChatChannel(JSON.optJSONObject(json, i));
            
            if (channel != null) {
                channels.add(channel);
            }
        }
        
        return channels;
    }
    
    /**
     * The sticky code, the connection date and the online flag go into the constructor unchecked.
     * The date is whatever DateConverter yields for "last_connection", which can be null.
     */
    public static ChatRoomCustomerUpdate parseChatRoomCustomerUpdate(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String stickyCode = JSON.getString(json, "sticky_code");
        Date lastConnection = DateConverter.dateFromISO8601String(JSON.optString(json, "last_connection"));
        boolean isOnline = JSON.getBoolean(json, "online");
        
        ChatRoomCustomerUpdate customerUpdate = new ChatRoomCustomerUpdate(stickyCode, lastConnection, isOnline);
        return customerUpdate;
    }
    
    /**
     * The outer object is an envelope. The message itself is a JSON string under "msg" that is
     * decoded into a second object. The parts are checked in order: content, sender, type, date,
     * then the identifier for non-Writing types, then the type's payload. The first missing part
     * logs a warning and ends parsing with null.
     */
    public static ChatRoomMessage parseChatRoomMessage(JSONObject json, final boolean forOperator,
            final Hook<Boolean> alert) {
        if (json == null) {
            return null;
        }
        
        JSONObject message = JSON.jsonObjectFromString(JSON.optString(json, "msg"));
        
        if (message == null) {
            Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no content: parsing aborted.");
            return null;
        }
        
        boolean fromOperator = JSON.getBoolean(message, "from_oper");
        JSONObject senderJSON;
        
        // An operator's sender object sits inside the decoded message, while a customer's sender
        // is another JSON string on the envelope that must be decoded separately.
        if (fromOperator) {
            senderJSON = JSON.optJSONObject(message, "operator");
        }
        else {
            senderJSON = JSON.jsonObjectFromString(JSON.optString(json, "sender"));
        }
        
        String sender = parseChatRoomMessageSender(senderJSON);
        
        // When no name can be built from the first and last names, the fallback is the "email" for
        // operator senders and the "username" for customer senders.
        if (sender == null) {
            String senderFallbackKey = fromOperator ? "email" : "username";
            sender = JSON.optString(senderJSON, senderFallbackKey);
        }
        
        if (Strings.isNullOrEmptyString(sender)) {
            Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no sender: parsing aborted.");
            return null;
        }
        
        String type = JSON.optString(message, "type");
        
        if (type == null) {
            Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no type: parsing aborted.");
            return null;
        }
        
        Date date = DateConverter.dateFromISO8601String(JSON.optString(message, "date"));
        
        if (date == null) {
            Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no date: parsing aborted.");
            return null;
        }
        
        String companyCode = JSON.getString(json, "company_code");
        // The direction is INCOMING_FROM_EXPERT whenever the receiver is an operator or the sender
        // is an operator. Only the case with forOperator false and "from_oper" false gives
        // INCOMING_FROM_CUSTOMER.
        Direction direction;
        
        if (forOperator || fromOperator) {
            direction = Direction.INCOMING_FROM_EXPERT;
        }
        else {
            direction = Direction.INCOMING_FROM_CUSTOMER;
        }
        
        // The room ID is keyed by the envelope's company code with an empty second part.
        RoomID roomID = new RoomID(companyCode, "");
        ChatRoomMutableMessage msg;
        
        // A typing notice returns early. It needs no "chatmsgid", gets no status or unique ID, and
        // leaves the alert hook unset, which parseChatRoomMessageReceivedData relies on.
        if (type.equals("Writing")) {
            msg = ChatRoomMutableMessage.newWritingMessage();
            msg.setDate(date);
            msg.setDirection(direction);
            msg.setRoomID(roomID);
            msg.setSender(sender);
            return msg;
        }
        
        String identifier = JSON.optString(json, "chatmsgid");
        
        if (identifier == null) {
            Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no identifier: parsing aborted.");
            return null;
        }
        
        // Each case either assigns msg or returns null, so msg is always set when the switch
        // completes.
        switch (type)
        {
            case "Text":
            String text = JSON.optString(message, "text");
            
            if (text == null) {
                Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no text: parsing aborted.");
                return null;
            }
            
            msg = ChatRoomMutableMessage.newTextMessage(text);
            JSONObject translation = JSON.optJSONObject(message, "translation");
            
            // The translation is optional, and its three values are set independently: an
            // unparsable language code becomes null without rejecting the message.
            if (translation != null) {
                msg.setTextLanguage(CountryLanguage.newFromCountryLanguageString(JSON.optString(translation, "from")));
                msg.setTranslatedText(JSON.optString(translation, "text"));
                msg.setTranslatedTextLanguage(CountryLanguage.newFromCountryLanguageString(JSON.optString(translation, "to")));
            }
            
            break;
            
            case "Image":
            // The thumbnail is decoded to a Bitmap right away, unlike parseImage, so bad bytes are
            // caught here and the message is dropped rather than carrying a broken image.
            Bitmap image = imageFromBase64String(JSON.optString(message, "imagethumb"));
            
            if (image == null) {
                Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with corrupted image bytes: parsing aborted.");
                return null;
            }
            
            msg = ChatRoomMutableMessage.newImageMessage(image);
            break;
            
            case "Workflow":
            // Workflow payloads are decoded by the Workflow type itself from the nested "workflow"
            // object; a null result rejects the message.
            Workflow workflow = Workflow.decodeNetworkData(JSON.optJSONObject(message, "workflow"));
            
            if (workflow == null) {
                Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no workflow: parsing aborted.");
                return null;
            }
            
            msg = ChatRoomMutableMessage.newWorkflowMessage(workflow);
            break;
            
            case "WorkflowExec":
            WorkflowExecution workflowExecution;
            // The execution record is read from "workflow_execution" and decoded by
            // WorkflowExecution in the same way.
            workflowExecution = WorkflowExecution.decodeNetworkData(JSON.optJSONObject(message, "workflow_execution"));
            
            if (workflowExecution == null) {
                Logger.logWarning(SocketReceivedDataConverter.class, "Received a chat room message with no workflow execution: parsing aborted.");
                return null;
            }
            
            msg = ChatRoomMutableMessage.newWorkflowExecutionMessage(workflowExecution);
            break;
            
            // Types outside the five handled here are logged with their name and rejected.
            default:
            Logger.logWarning(
                    SocketReceivedDataConverter.class,
                    String.format(Locale.US, "Received a chat room message with unsupported type: parsing aborted. [type = '%s']", type));
            
            return null;
        }
        
        // The alert flag is reported through the hook only once the message is fully built, so
        // rejected messages leave it unset. The status is fixed to SENT, and the unique ID is the
        // envelope's "chatmsgid".
        alert.set(JSON.optBoolean(json, "alert"));
        msg.setDate(date);
        msg.setDirection(direction);
        msg.setRoomID(roomID);
        msg.setSender(sender);
        msg.setStatus(ChatRoomMessage.Status.SENT);
        msg.setUniqueID(identifier);
        return msg;
    }
    
    /**
     * Parses the message through parseChatRoomMessage and wraps it with the sender's company name
     * and a read flag.
     */
    public static ChatRoomMessageReceivedData parseChatRoomMessageReceivedData(JSONObject json,
            boolean forOperator) {
        if (json == null) {
            return null;
        }
        
        final Hook<Boolean> alert = new Hook<>();
        ChatRoomMessage msg = parseChatRoomMessage(json, forOperator, alert);
        
        if (msg == null) {
            return null;
        }
        
        String remoteCompanyName = JSON.optString(json, "company_name");
        // The read flag is the inverse of the alert, and an unset alert counts as true. A Writing
        // message therefore leaves the hook null and is marked unread, alert true gives unread,
        // and alert false gives read.
        boolean read = !Utilities.replaceIfNull(alert.get(), Boolean.TRUE);
        return new ChatRoomMessageReceivedData(msg, remoteCompanyName, read);
    }
    
    /**
     * Joins "firstname" and "lastname" with no middle name through
     * Strings.newStringFromPersonName. chat room messages try this before the email or username
     * fallback.
     */
    public static String parseChatRoomMessageSender(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        return Strings.newStringFromPersonName(JSON.optString(json, "firstname"), null,
                JSON.optString(json, "lastname"));
    }
    
    /**
     * Both a "chatmsgid" and a "status" string that Status.get recognises are needed; either one
     * missing gives null.
     */
    public static ChatRoomMessageUpdate parseChatRoomMessageUpdatedData(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String chatMessageID = JSON.optString(json, "chatmsgid");
        
        if (chatMessageID == null) {
            return null;
        }
        
        Status status = Status.get(JSON.optString(json, "status"));
        
        return (status != null) ? new ChatRoomMessageUpdate(chatMessageID, status) : null;
    }
    
    /**
     * Translation counts as available only when both language strings parse.
     */
    public static ChatRoomTranslationSettings parseChatRoomTranslationSettings(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        JSONObject translation = JSON.optJSONObject(json, "translation");
        CountryLanguage expertLanguage = null;
        CountryLanguage customerLanguage = null;
        boolean are;
        boolean isEnabled;
        
        if (translation != null) {
            expertLanguage = CountryLanguage.newFromCountryLanguageString(JSON.optString(translation,
                    "company_lang"));
            
            customerLanguage = CountryLanguage.newFromCountryLanguageString(JSON.optString(translation,
                    "customer_lang"));
            
            // The "tts_stt_status" flag is read from the outer object, not from "translation", and
            // only when both languages parsed. If only "company_lang" parses, the expert language
            // is still returned while both flags are false.
            if ((expertLanguage != null) && (customerLanguage != null)) {
                isEnabled = JSON.getBoolean(json, "tts_stt_status");
                are = true;
            }
            else {
                isEnabled = false;
                are = false;
            }
        }
        else {
            isEnabled = false;
            are = false;
        }
        
        return new ChatRoomTranslationSettings(expertLanguage, customerLanguage, are, isEnabled);
    }
    
    /**
     * Builds a customer-side configuration. Company details are read from the same top-level
     * object, the peer's user name comes from the "operator" key, video settings come from
     * "videoParm" and ICE servers from "rtcpeerconfig".
     */
    public static AssistanceConfiguration parseConfigurationForCustomer(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        AssistanceConfiguration configuration = new AssistanceConfiguration();
        configuration.bandwidth = parseBandwidth(JSON.optJSONObject(json, "videoParm"));
        configuration.company = parseConfigurationCompany(json);
        configuration.drawingColor = Utilities.parseColorHexString(JSON.optString(json, "drawcolor"));
        configuration.iceServers = parseConfigurationICEServers(JSON.optJSONObject(json, "rtcpeerconfig"));
        // Customer mode is fixed to on for this variant; the operator variant does not set it.
        configuration.isCustomerModeEnabled = true;
        configuration.isRestartHandshakeCommandSupported = JSON.getBoolean(json, "restartnegotiation");
        configuration.peer = parsePeer(json, "operator");
        configuration.shouldStartUsingBackCamera = JSON.getBoolean(json, "use_back_camera");
        configuration.uniqueID = JSON.getString(json, "assistanceid");
        return configuration;
    }
    
    /**
     * Builds an operator-side configuration. It adds the remote device's app version, model and OS
     * details, and takes the peer's user name from the "username" key. Unlike the customer
     * variant, it does not read company data or the back-camera flag.
     */
    public static AssistanceConfiguration parseConfigurationForOperator(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        AssistanceConfiguration configuration = new AssistanceConfiguration();
        configuration.appVersion = JSON.optString(json, "appversion");
        configuration.bandwidth = parseBandwidth(JSON.optJSONObject(json, "videoParm"));
        configuration.deviceModel = JSON.optString(json, "devicemodel");
        configuration.drawingColor = Utilities.parseColorHexString(JSON.optString(json, "drawcolor"));
        configuration.iceServers = parseConfigurationICEServers(JSON.optJSONObject(json, "rtcpeerconfig"));
        configuration.isMeetingActive = JSON.getBoolean(json, "meeting");
        // The host flag is true only when the role string equals "host", which is also the value
        // passed to getString as the default.
        configuration.isMeetingHost = JSON.getString(json, "role", "host").equals("host");
        // Pause is marked unsupported for every operator configuration, whatever the payload says.
        configuration.isPauseSupported = false;
        configuration.operatingSystemType = JSON.optString(json, "ostype");
        configuration.operatingSystemVersion = JSON.optString(json, "osversion");
        configuration.peer = parsePeer(json, "username");
        configuration.uniqueID = JSON.getString(json, "assistanceid");
        return configuration;
    }
    
    /**
     * Reads the company fields from the top-level configuration object. true is passed as the
     * default for both the chat-allowed and the queue-allowed flags.
     */
    public static AssistanceConfiguration.Company parseConfigurationCompany(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        AssistanceConfiguration.Company company = new AssistanceConfiguration.Company();
        company.code = JSON.getString(json, "company_code");
        company.isChatAllowed = JSON.getBoolean(json, "company_chat_allowed", true);
        company.isQueueAllowed = JSON.getBoolean(json, "company_queue_allowed", true);
        company.name = JSON.getString(json, "company_name");
        return company;
    }
    
    /**
     * "credential" becomes the password, and "url" is turned into a Uri with Uri.parse.
     */
    public static ICEServer parseConfigurationICEServer(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        ICEServer server = new ICEServer();
        server.setPassword(JSON.getString(json, "credential"));
        server.setURI(Uri.parse(JSON.getString(json, "url")));
        server.setUserName(JSON.getString(json, "username"));
        return server;
    }
    
    /**
     * Expects the server list inside the "iceServers" array of the peer configuration object. A
     * missing array gives null rather than an empty list, and elements that yield no server are
     * dropped.
     */
    public static List<ICEServer> parseConfigurationICEServers(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        JSONArray serversJSON = JSON.optJSONArray(json, "iceServers");
        
        if (serversJSON == null) {
            return null;
        }
        
        int serversJSONLength = serversJSON.length();
        List<ICEServer> servers = new ArrayList<>(serversJSONLength);
        
        for (int i = 0; i < serversJSONLength; i++) {
            ICEServer server = parseConfigurationICEServer(JSON.optJSONObject(serversJSON, i));
            
            if (server != null) {
                servers.add(server);
            }
        }
        
        return servers;
    }
    
    /**
     * Pairs the sender string with the decoded "msg" JSON string. The result is null when the
     * sender is missing or "msg" does not decode to an object.
     */
    public static AssistanceIncomingProtocolMessage parseAssistanceProtocolMessage(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String sender = JSON.optString(json, "sender");
        
        if (sender == null) {
            return null;
        }
        
        JSONObject message = JSON.jsonObjectFromString(JSON.optString(json, "msg"));
        return (message != null) ? new AssistanceIncomingProtocolMessage(sender, message) : null;
    }
    
    /**
     * The assistance ID is used as read, with no null check, together with the ICE-disconnected
     * flag.
     */
    public static CustomerAssistanceStoppedData parseAssistanceStopResultForCustomer(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String id = JSON.getString(json, "assistanceid");
        boolean isICEDisconnected = JSON.getBoolean(json, "iceDisconnected");
        return new CustomerAssistanceStoppedData(id, isICEDisconnected);
    }
    
    /**
     * Unlike the customer variant, a missing "assistanceid" gives null; the lost-peer flag is read
     * only when the ID exists.
     */
    public static ExpertAssistanceStoppedData parseAssistanceStopResultForOperator(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String assistanceID = JSON.optString(json, "assistanceid");
        
        return (assistanceID != null)
                ? new ExpertAssistanceStoppedData(assistanceID,
                JSON.getBoolean(json, "lostpeer"))
                : null;
    }
    
    /**
     * The operator count comes from "opersnum" and the company name from "company_name", which may
     * be null.
     */
    public static AssistanceEnterQueueData parseEnterQueueResult(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        int queuedOperators = JSON.getInteger(json, "opersnum");
        String company = JSON.optString(json, "company_name");
        return new AssistanceEnterQueueData(company, queuedOperators);
    }
    
    /**
     * The base64 text is decoded at once, but the Bitmap is decoded only when the returned Image
     * runs its loader. Null or empty input gives null.
     */
    public static Image parseImage(final String base64String, boolean wantsCache) {
        if (Strings.isNullOrEmptyString(base64String)) {
            return null;
        }
        
        final byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
        
        if (imageBytes == null) {
            return null;
        }
        
        // The lambda captures the decoded bytes, so they live as long as the Image.
        // BitmapFactory.decodeByteArray yields null for bytes that are not a decodable image, so a
        // loader can later produce null.
        ImageLoader prefetchClosure = () -> BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        
        ImageLoader lazyClosure;
        
        // The loader goes in the second slot when caching is wanted, in the first otherwise.
        if (wantsCache) {
            lazyClosure = prefetchClosure;
            prefetchClosure = null;
        }
        else {
            lazyClosure = null;
        }
        
        return new Image(prefetchClosure, lazyClosure);
    }
    
    /**
     * Both "language" and "country" must be present; with either one missing the result is null.
     */
    public static Language parseLanguage(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        String languageID = JSON.optString(json, "language");
        String countryID = JSON.optString(json, "country");
        return ((languageID != null) && (countryID != null)) ? new Language(languageID, countryID)
                : null;
    }
    
    /**
     * Returns the "msgid" string, or null when the object is null.
     */
    public static String parseMessageID(JSONObject json) {
        return (json != null) ? JSON.optString(json, "msgid") : null;
    }
    
    /**
     * The caller names the key that holds the user name, because customer and operator payloads
     * store it under different keys. A Peer is returned when at least one of the four values
     * exists, and the others stay null.
     */
    public static Peer parsePeer(JSONObject json, String userNameKey) {
        if (json == null) {
            return null;
        }
        
        String firstName = JSON.optString(json, "firstname");
        String lastName = JSON.optString(json, "lastname");
        String uniqueID = JSON.optString(json, "userid");
        String userName = JSON.optString(json, userNameKey);
        
        if ((firstName == null) &&
                (lastName == null) &&
                (uniqueID == null) &&
                (userName == null)) {
            return null;
        }
        
        Peer peer = new Peer();
        peer.setFirstName(firstName);
        peer.setLastName(lastName);
        peer.setUniqueID(uniqueID);
        peer.setUserName(userName);
        return peer;
    }
    
    public static QueuedCustomer parseQueuedCustomer(JSONObject json) {
        // A non-empty "busy" value excludes the customer entirely, just like a null object.
        if ((json == null) || !Strings.isNullOrEmptyString(JSON.optString(json, "busy"))) {
            return null;
        }
        
        // The username is the constructor argument. The pause date and the name of the pausing
        // operator stay null when the customer is not paused.
        QueuedCustomer customer = new QueuedCustomer(JSON.getString(json, "username"));
        customer.setFirstName(JSON.optString(json, "firstname"));
        customer.setLastName(JSON.optString(json, "lastname"));
        customer.setPausingDate(parseQueuedCustomerPausedSinceDate(JSON.optString(json, "pausedsince")));
        customer.setPausingOperatorName(JSON.optString(json, "pausedby"));
        return customer;
    }
    
    /**
     * Parses with the shared queued-customer format. Null or empty input gives null, and a parse
     * failure is logged with the offending string and also gives null, so callers never see the
     * ParseException.
     */
    public static Date parseQueuedCustomerPausedSinceDate(String string) {
        if (Strings.isNullOrEmptyString(string)) {
            return null;
        }
        
        try {
            return Dates.dateFromString(string, QUEUED_CUSTOMER_DATE_FORMAT);
        }
        catch (ParseException exception) {
            Logger.logError(SocketReceivedDataConverter.class,
                    String.format(Locale.US, "Failed to parse queued customer 'paused since' date string. [string = '%s']", string),
                    exception);
            
            return null;
        }
    }
    
    /**
     * Busy or unparsable entries are dropped, so the array can be shorter than the JSON array, and
     * an empty JSON array gives an empty array.
     */
    public static QueuedCustomer[] parseQueuedCustomers(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        List<QueuedCustomer> customers = new ArrayList<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            QueuedCustomer customer = parseQueuedCustomer(JSON.optJSONObject(json, i));
            
            if (customer != null) {
                customers.add(customer);
            }
        }
        
        return customers.toArray(new QueuedCustomer[0]);
    }
    
    /**
     * Each element is decoded by Company itself; elements that give null are left out of the
     * returned array.
     */
    public static Company[] parseSearchCompanyResult(JSONArray json) {
        if (json == null) {
            return null;
        }
        
        int jsonLength = json.length();
        List<Company> companies = new ArrayList<>(jsonLength);
        
        for (int i = 0; i < jsonLength; i++) {
            Company company = Company.decodeNetworkData(JSON.optJSONObject(json, i));
            
            if (company != null) {
                companies.add(company);
            }
        }
        
        return companies.toArray(new Company[0]);
    }
    
    /**
     * Every parsed error is placed in the server error domain, with the code from "code" and the
     * message from "text".
     */
    public static Error parseError(JSONObject json) {
        if (json == null) {
            return null;
        }
        
        int code = JSON.getInteger(json, "code");
        String message = JSON.optString(json, "text");
        Error error = new Error(ErrorFactory.SERVER_DOMAIN, code, message);
        return error;
    }
    
    /**
     * Decodes straight to a Bitmap. Null input gives null, and so do bytes that BitmapFactory
     * cannot decode. Unlike parseImage, an empty string is not rejected before decoding.
     */
    public static Bitmap imageFromBase64String(String string) {
        if (string == null) {
            return null;
        }
        
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        return (bytes != null) ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }
}
