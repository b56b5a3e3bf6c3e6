/*
 * Declares the network operations of the customer side: chat room messaging, images and
 * attachments, skin update checks, company search and queue lookups, speech and text conversion,
 * logs, suggestions, feedback and account deletion. Because it extends NetworkInterface, an
 * implementer must also provide the shared push-token, protocol-message, chat-update,
 * assistance-stop and smartglasses operations. Every method returns void and reports back through
 * the callback passed as its last argument. That callback is a typed Blocks.Completion when a
 * value comes back, a SimpleCompletion when none does, or a plain Blocks.Block.
 */
package com.dorvano.network.managers.interfaces;

import android.location.Location;

import com.dorvano.data.AssistanceFeedback;
import com.dorvano.data.AssistanceQueueListsData;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomUploadMessageAttachmentResult;
import com.dorvano.data.Company;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.data.TextToSpeechData;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public interface CustomerNetworkInterface extends NetworkInterface {

    void downloadChatRoomImage(String expertAppKey, String chatChannelMessageId, String attachmentId, String customerToken, Blocks.Completion<Image> completion);

    void downloadSkinUpdates(String customerId, Blocks.Completion<JSONObject> completion);

    void checkSessionCode(String customerId, String sessionCode, Blocks.SimpleCompletion completion);

    void checkSkinUpdates(String customerId, Blocks.Completion<Date> completion);

    void fetchCompanyQueueLists(String customerApplicationKey, String companyId, String locale, Blocks.Completion<AssistanceQueueListsData> completion);

    void notifySkinInstalled(String sessionCode, String authenticationToken, String lastUpdate, Blocks.SimpleCompletion completion);

    void requestSpeechToTextConversion(String customerId, String authenticationToken, SpeechToTextData speechToTextData, Blocks.Completion<String> completion);

    /**
     * Unlike requestSpeechToTextConversion, whose completion yields a String, this one takes a
     * destination File alongside the request data, and its completion yields no value.
     */
    void requestTextToSpeechConversion(String expertId, String customerAuthenticationToken, TextToSpeechData textToSpeechData, File audioCacheFile, Blocks.SimpleCompletion completion);

    void sendChatRoomMessage(String expertAppKey, String customerToken, ChatRoomMessage chatRoomMessage, Blocks.Completion<ChatRoomMessage> completion);

    void sendChatRoomWritingMessageNotification(String senderToken, Blocks.SimpleCompletion completion);

    void sendLogs(String customerToken, String subfolder, List<File> files, Blocks.SimpleCompletion completion);

    void sendSuggestion(String customerId, String suggestion, Blocks.Block completion);

    void sendAssistanceFeedback(AssistanceFeedback feedback, Blocks.Block completion);

    /**
     * The image bytes are passed as a Utilities.Getter rather than as an array, and the completion
     * yields a String; ExpertNetworkInterface declares the same signature.
     */
    void uploadAssistanceImage(String expertAppKey, String customerToken, String authenticationToken, Utilities.Getter<byte[]> imageGetter, Date timestamp, Location coordinate, Blocks.Completion<String> completion);

    /**
     * localMediaURI is typed as a File, not a URI, and the MIME type and file name are passed
     * separately from it.
     */
    void uploadChatRoomAttachment(String expertAppKey, String customerToken, File localMediaURI, String mimetype, Date timestamp, String fileName, Blocks.Completion<ChatRoomUploadMessageAttachmentResult> completion);

    void deleteCustomer(String customerEmail, String sessionCode, Blocks.Block completion);

    void getCompany(String companyId, String locale, Blocks.Completion<Company> completion);

    void searchCompanies(String query, Blocks.Completion<Company[]> completion);

    void validateCompanyQueuePIN(String queueUniqueId, String enterPin, Blocks.SimpleCompletion completion);

}
