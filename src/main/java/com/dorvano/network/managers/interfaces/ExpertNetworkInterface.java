/*
 * Declares the network operations of the expert side: chat room and chat channel messaging, and
 * inviting, kicking and updating channel operators. It also covers customer invitations,
 * assistance and meeting control, media downloads, translation and speech services, plans, and
 * uploads of assistance images and screen-recorder tracks. It extends NetworkInterface, so the
 * shared push-token, protocol-message, chat-update, assistance-stop and smartglasses operations
 * come with it. Every method returns void and delivers its outcome through the callback given
 * last, typed when a value comes back. Several signatures repeat the customer side's, such as
 * downloadChatRoomImage, uploadAssistanceImage and both speech conversions.
 */
package com.dorvano.network.managers.interfaces;

import android.location.Location;
import android.net.Uri;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.Bandwidth;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelExpert;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.ChatChannelInvitedOrKickedOrUpdatedData;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.ExpertChatItem;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.Language;
import com.dorvano.data.MessagesStatus;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.data.TextToSpeechData;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public interface ExpertNetworkInterface extends NetworkInterface {

    void loadChatRoomTranslationSettings(String chatRoomId, Blocks.Completion<ChatRoomTranslationSettings> completion);

    void saveChatRoomTranslationSettings(String chatRoomId, CountryLanguage sourceLanguage, CountryLanguage targetLanguage, Blocks.Completion<ChatRoomTranslationSettings> completion);

    void fetchChatChannelInfo(ChatChannel chatChannel, Blocks.Completion<ChatChannel> completion);

    void fetchChatOperatorInfo(String expertAppKey, String chatChannelId, String chatOperatorId, Blocks.Completion<ExpertChatItem> completion);

    /**
     * The older-messages date, the loaded count and the maximum count are all passed as Strings
     * rather than as Date or int values; the completion yields an array of messages.
     */
    void fetchChatRoomMessages(String expertAppKey, String customerToken, String olderMessagesDateString, String oldersLoadedString, String maxCount, Blocks.Completion<ChatRoomMessage[]> completion);

    /**
     * Unlike downloadAssistanceVideo below, which yields an InputStream, this yields an Image, and
     * it alone takes the forFullScreen flag.
     */
    void downloadAssistanceImage(String assistanceToken, String authenticationToken, String messageId, String attachmentID, boolean forFullScreen, Blocks.Completion<Image> completion);

    void downloadAssistanceVideo(String assistanceToken, String authenticationToken, String messageId, String attachmentID, Blocks.Completion<InputStream> completion);

    void downloadChatChannelImage(String expertAppKey, String chatChannelMessageId, String attachmentId, String customerToken, Blocks.Completion<Image> completion);

    /**
     * Same parameters as downloadChatChannelImage above and as the customer interface's
     * downloadChatRoomImage; only the method name tells chat room images from chat channel images.
     */
    void downloadChatRoomImage(String expertAppKey, String chatChannelMessageId, String attachmentId, String customerToken, Blocks.Completion<Image> completion);

    void enterChatRoom(String chatChannelId, Blocks.Completion<ChatRoomCustomerUpdate> completion);

    void exitChatRoom(String chatChannelId, Blocks.SimpleCompletion completion);

    void fetchChatRoomsStatus(String expertId, String expertAuthenticationToken, Blocks.Completion<MessagesStatus> completion);

    void fetchChatRooms(String expertId, String expertAuthenticationToken, Blocks.Completion<ExpertClientsItem[]> completion);

    void fetchChatTranslationLanguages(String expertAppKey, String senderAppKey, Blocks.Completion<Language[]> completion);

    void fetchPlans(String expertAuthenticationToken, String token, Blocks.Completion<JSONObject> completion);

    /**
     * Invite, kick and update of channel operators all complete with
     * ChatChannelInvitedOrKickedOrUpdatedData; invitations are accepted as any Collection here,
     * updates only as a List.
     */
    void inviteChatChannelOperators(ChatChannel chatChannel, Collection<ChatChannelInviteOrUpdate> invitations, Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion);

    /**
     * The link variant completes with a Uri, while the SMS variant below completes with no value;
     * each also takes a boolean for sending the email or SMS.
     */
    void inviteCustomerByLink(String expertId, String authenticationToken, String customerEmail, String customerName, boolean sendEmail, Blocks.Completion<Uri> completion);

    void inviteCustomerBySMS(String expertId, String authenticationToken, String country, String phoneNumber, String customerName, boolean sendSMS, Blocks.SimpleCompletion completion);

    void joinChatChannel(ChatChannel chatChannel, Blocks.SimpleCompletion completion);

    void kickChatChannelOperators(ChatChannel chatChannel, Collection<ChatChannelExpert> operators, Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> completion);

    void kickQueuedCustomer(String customerId, Blocks.Block completion);

    void pauseAssistance(Blocks.SimpleCompletion completion);

    void quitChatChannel(ChatChannel chatChannel, Blocks.SimpleCompletion completion);

    void requestSpeechToTextConversion(String expertId, String expertAuthenticationToken, SpeechToTextData speechToTextData, Blocks.Completion<String> completion);

    void requestTextToSpeechConversion(String expertId, String expertAuthenticationToken, TextToSpeechData textToSpeechData, File audioCacheFile, Blocks.SimpleCompletion completion);

    void searchChatChannelOperators(String query, Blocks.Completion<ChatChannelExpert[]> completion);

    void searchChatChannels(String query, boolean includeSelf, Blocks.Completion<ChatChannel[]> completion);

    void sendChatChannelMessage(String expertAppKey, String chatChannelId, ChatO2OMessage chatChannelMessage, Blocks.Completion<ChatO2OMessage> completion);

    /**
     * This and sendChatRoomMessageAsExpert share a shape: the second argument is a customer token
     * here and an expert mobile number there, and both complete with a ChatRoomMessage.
     */
    void sendChatRoomMessageAsCustomer(String expertAppKey, String customerToken, ChatRoomMessage chatRoomMessage, Blocks.Completion<ChatRoomMessage> completion);

    void sendChatRoomMessageAsExpert(String expertAppKey, String expertMobileNumber, ChatRoomMessage chatRoomMessage, Blocks.Completion<ChatRoomMessage> completion);

    void sendChatRoomWritingMessageNotification(String expertToken, Blocks.SimpleCompletion completion);

    /**
     * Takes the measured Bandwidth and completes with an AssistanceConfiguration, whereas
     * pauseAssistance and stopAssistanceMeeting take only a callback; stopAssistance itself is
     * inherited from NetworkInterface.
     */
    void startAssistance(String expertId, Bandwidth measuredBandwidth, Blocks.Completion<AssistanceConfiguration> completion);

    /**
     * The meeting server is identified by an int, and the completion yields a String.
     */
    void startAssistanceMeeting(int meetingServerId, Blocks.Completion<String> completion);

    void stopAssistanceMeeting(Blocks.SimpleCompletion completion);

    /**
     * The callback parameter is named block but is a typed Completion, like those of the invite
     * and kick variants.
     */
    void updateChatChannelOperators(ChatChannel chatChannel, List<ChatChannelInviteOrUpdate> updates, Blocks.Completion<ChatChannelInvitedOrKickedOrUpdatedData> block);

    void uploadAssistanceImage(String expertAppKey, String customerToken, String authenticationToken, Utilities.Getter<byte[]> imageGetter, Date timestamp, Location coordinate, Blocks.Completion<String> completion);

    /**
     * The two audio-track uploads take a slotId and the video-track upload does not; all three
     * complete with a raw JSONObject.
     */
    void uploadAssistanceScreenRecorderAudioTrack(String expertUserToken, String customerToken, String authenticationToken, String slotId, File audioFile, Blocks.Completion<JSONObject> completion);

    void uploadAssistanceScreenRecorderInputAudioTrack(String expertUserToken, String customerToken, String authenticationToken, String slotId, File audioFile, Blocks.Completion<JSONObject> completion);

    void uploadAssistanceScreenRecorderVideoTrack(String expertUserToken, String customerToken, String authenticationToken, File videoFile, Blocks.Completion<JSONObject> completion);

}
