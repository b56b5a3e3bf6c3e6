/*
 * Expert-side client whose paths all sit under the "feope" segment of the given endpoint. A
 * chat-channel image is posted directly as a multipart form holding a JPEG and a JSON message, and
 * the reply is parsed for the new message ID and an optional Base64 thumbnail. A chat-room image
 * instead builds a JSON message with the date and sticky code and delegates to the inherited
 * sendChatRoomImageMessage.
 */
package com.dorvano.network.http;

import static com.dorvano.network.errors.ErrorFactory.newError;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.dorvano.data.ChatSendImageMessageResult;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.utilities.URIs;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;

import java.util.Date;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class HTTPExpertFrontEndController extends HTTPFrontEndController
{
    public HTTPExpertFrontEndController(Uri endpointURI)
    {
        super(URIs.buildURI(endpointURI, "feope"));
    }

    public void sendChatChannelImageMessage(AuthInfo authInfo, String sessionId, Bitmap image, Date date, Completion<ChatSendImageMessageResult> completion)
    {
        JSONObject message = JSON.newJSONObject((json) ->
        {
            json.put("channelid", sessionId);
            json.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
        });
        if (message == null)
        {
            completion.executeWithError(newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to convert image message to JSON object."), true);
            return;
        }
        // Uses the compression quality constant inherited from the parent controller.
        byte[] imageData = Images.newJPEGRepresentationOfImage(image, JPEG_COMPRESSION_QUALITY_PERCENTAGE);

        MultipartBody.Builder body = new MultipartBody.Builder();

        // The form has two parts: "file", holding the JPEG with file name "Photo" and type
        // image/jpeg, and "msg", holding the JSON text.
        body.setType(MultipartBody.FORM);
        body.addFormDataPart("file", "Photo", RequestBody.create(MediaType.parse("image/jpeg"), imageData));
        body.addFormDataPart("msg", message.toString());

        Map<String, String> headers = authInfo.toHeaders();

        post("channelchatphoto", headers, body.build(), new Completion<>((data) ->
        {
            String body1 = getStringFromResponseBody(data);
            JSONObject response = JSON.jsonObjectFromString(body1);
            if (response == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
                return;
            }

            String messageId = JSON.optString(response, "chatmsgid");
            // A missing or empty chatmsgid is treated as a failed request, because the result has
            // no message ID to return.
            if (Strings.isNullOrEmptyString(messageId) == true)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Missing chat message ID in response."));
                return;
            }

            Bitmap thumbnail = null;
            String thumbnailString = JSON.optString(response, "thumbnail");
            // The thumbnail is optional; if the decoded bytes are not an image, decodeByteArray
            // returns null and the result carries no thumbnail.
            if (thumbnailString != null)
            {
                byte[] thumbnailData = Base64.decode(thumbnailString, Base64.DEFAULT);
                thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
            }

            completion.executeWithResult(new ChatSendImageMessageResult(messageId, thumbnail));
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to send chat channel image message.", ex));
                }));
    }

    public void sendChatRoomImageMessage(AuthInfo authInfo, String uuid, Bitmap image, Date date, Completion<ChatSendImageMessageResult> completion)
    {
        JSONObject message = JSON.newJSONObject((json) ->
        {
            json.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
            // In the room variant the uuid is sent as "sticky_code" instead of a channel ID.
            json.put("sticky_code", uuid);
        });
        if (message == null)
        {
            completion.executeWithError(newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to convert image message to JSON object."), true);
            return;
        }

        super.sendChatRoomImageMessage(authInfo, message, image, completion);
    }
}
