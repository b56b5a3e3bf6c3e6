/*
 * Customer-side client whose paths all sit under the "fecli" segment of the given endpoint. The
 * chat image and attachment methods build a small JSON object holding the company code and a
 * localized ISO 8601 date, then hand it to the inherited upload methods. The other methods call
 * fixed paths, parse the JSON reply and report every failure through the completion as a
 * Network-domain error, mostly REQUEST_FAILED. sendLogs packs log files into one JSON body, with
 * gzip files Base64-encoded and other files sent as text.
 */
package com.dorvano.network.http;

import static com.dorvano.network.errors.ErrorFactory.SERVER_DOMAIN;
import static com.dorvano.network.errors.ErrorFactory.newError;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.dorvano.data.ChatRoomUploadMessageAttachmentResult;
import com.dorvano.data.ChatSendImageMessageResult;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.utilities.URIs;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Blocks.FailureBlock;
import com.jackfelle.jfkit.data.Blocks.SimpleCompletion;
import com.jackfelle.jfkit.data.Blocks.SuccessBlock;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Image;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HTTPCustomerFrontEndController extends HTTPFrontEndController
{
    public HTTPCustomerFrontEndController(Uri endpointURI)
    {
        super(URIs.buildURI(endpointURI, "fecli"));
    }

    public void downloadChatRoomImage(AuthInfo authInfo, String accountId, String stickyCode, Completion<Image> completion)
    {
        // For account "acme" and sticky code "X1" this gives "chatphoto/download/acme/X1".
        String path = String.format(Locale.US, "chatphoto/download/%s/%s", accountId, stickyCode);

        super.downloadChatImage(authInfo, path, completion);
    }

    public void sendChatRoomImageMessage(AuthInfo authInfo, String accountId, Bitmap image, Date date, Completion<ChatSendImageMessageResult> completion)
    {
        JSONObject message = JSON.newJSONObject((object) ->
        {
            object.put("company_code", accountId);
            object.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
        });
        // newJSONObject returns null when filling the object fails, and that is reported as a
        // conversion error before any request is made.
        if (message == null)
        {
            completion.executeWithError(newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to convert image message to JSON object."), true);
            return;
        }

        super.sendChatRoomImageMessage(authInfo, message, image, completion);
    }

    public void uploadChatRoomAttachment(AuthInfo authInfo, String accountId, File attachmentFile, String attachmentFileName, Date date, Completion<ChatRoomUploadMessageAttachmentResult> completion)
    {
        JSONObject message = JSON.newJSONObject((object) ->
        {
            object.put("company_code", accountId);
            object.put("date", DateConverter.localizedISO8601StringFromDate(date, true));
        });
        if (message == null)
        {
            completion.executeWithError(newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare attachment JSON object."), true);
            return;
        }

        super.uploadChatRoomMessageAttachment(authInfo, message, attachmentFile, attachmentFileName, completion);
    }

    public void sendLogs(AuthInfo authInfo, List<File> files, SimpleCompletion completion)
    {
        // An empty list is rejected before any file is read.
        if (files.size() == 0)
        {
            completion.executeWithError(newError(ErrorCode.MISSING_DATA, "The list of files is empty."), true);
            return;
        }

        JSONObject json = JSON.newJSONObject((object) ->
        {
            // The two counters are separate: files a.log, b.gz and c.log produce keys "log",
            // "loggz" and "log1", then "log1gz", "log2gz" and so on for more gzip files.
            int gzCount = 0;
            int logCount = 0;
            for (File file : files)
            {
                String fileName = file.getName();
                // The suffix test has no dot, so any name ending in "gz", such as "x.tgz", is sent
                // as binary.
                if (fileName.endsWith("gz"))
                {
                    String keyName = gzCount == 0 ? "loggz" : String.format(Locale.US, "log%sgz", gzCount);
                    byte[] contents = Files.readFile(file, null);
                    if (contents != null)
                    {
                        String contentsBase64 = Base64.encodeToString(contents, Base64.DEFAULT);
                        object.putOpt(keyName, contentsBase64);
                    }
                    // Runs even when the file could not be read, so a skipped gzip file leaves a
                    // gap in the key numbers.
                    gzCount += 1;
                }
                else
                {
                    String keyName = logCount == 0 ? "log" : String.format(Locale.US, "log%s", logCount);
                    String contents = Files.readTextFile(file, null);
                    // putOpt adds nothing when the key or value is null, so an unreadable text
                    // file is left out, yet its counter still advances.
                    object.putOpt(keyName, contents);
                    logCount += 1;
                }
            }
        });
        // An empty object means every file failed to read, which is treated the same as a failed
        // conversion.
        if (json == null || json.length() == 0)
        {
            completion.executeWithError(newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare JSON object."), true);
            return;
        }

        RequestBody body = newRequestBody(json);
        Map<String, String> headers = authInfo.toHeaders();

        post("report/bug", headers, body, new Completion<>((data) ->
        {
            // The reply body is ignored; a successful HTTP status is enough.
            completion.execute();
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to send logs.", ex));
                }));
    }

    public void checkSkinUpdates(String accountId, Completion<Date> completion)
    {
        // This request and downloadSkinUpdates send no auth headers.
        String path = String.format(Locale.US, "company/%s/personalization", accountId);

        get(path, null, null, new Completion<>((data) ->
        {
            String string = getStringFromResponseBody(data);
            JSONObject json = JSON.jsonObjectFromString(string);
            if (json == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
                return;
            }

            // The JSON "code" field must equal 200 even when the HTTP status was 2xx; any other
            // value is returned as REQUEST_FAILED with a Server-domain cause carrying that code.
            int statusCode = JSON.getInteger(json, "code");
            if (statusCode != 200)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, String.format(Locale.US, "Server error '%d'.", statusCode), new Error(SERVER_DOMAIN, statusCode)));
                return;
            }

            String date = JSON.optString(json, "lastModifiedDate");
            // The date must parse as ISO 8601; a missing or malformed value is reported as an
            // error.
            Date lastChangeDate = DateConverter.dateFromISO8601String(date);
            if (lastChangeDate == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Missing last modified date."));
                return;
            }

            completion.executeWithResult(lastChangeDate);
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to check skin updates.", ex));
                }));
    }

    public void downloadSkinUpdates(String accountId, Completion<JSONObject> completion)
    {
        String path = String.format(Locale.US, "company/%s/assets/android", accountId);

        get(path, null, null, new Completion<>((data) ->
        {
            String string = getStringFromResponseBody(data);
            JSONObject json = JSON.jsonObjectFromString(string);
            if (json == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
                return;
            }

            // The parsed object is returned as-is, with no fields checked.
            completion.executeWithResult(json);
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to download skin updates.", ex));
                }));
    }

    public void notifySkinInstalled(AuthInfo authInfo, String accountId, SimpleCompletion completion)
    {
        SuccessBlock<ResponseBody> success = (data) ->
        {
            completion.execute();
        };
        FailureBlock failure = (ex) ->
        {
            completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to notify skin installed.", ex));
        };

        String path = String.format(Locale.US, "company/%s/skinapp", accountId);
        Map<String, String> headers = authInfo.toHeaders();

        // A null body makes the base request send "{}" as the POST body.
        post(path, headers, null, new Completion<>(success, failure));
    }

    public void fetchWorkflowsJWTToken(AuthInfo authInfo, String accountId, Completion<String> completion)
    {
        // The account ID goes into the query string, for example "getjwttoken?company=acme".
        String path = String.format(Locale.US, "getjwttoken?company=%s", accountId);
        Map<String, String> headers = authInfo.toHeaders();

        get(path, headers, null, new Completion<>((data) ->
        {
            String string = getStringFromResponseBody(data);
            JSONObject json = JSON.jsonObjectFromString(string);
            if (json == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
                return;
            }

            String token = JSON.optString(json, "token");
            // A reply without a token is an error, even if the request itself succeeded.
            if (token == null)
            {
                completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Missing field 'token'."));
                return;
            }

            completion.executeWithResult(token);
        },
                (ex) ->
                {
                    completion.executeWithError(newError(ErrorCode.REQUEST_FAILED, "Failed to fetch JWT token.", ex));
                }));
    }
}
