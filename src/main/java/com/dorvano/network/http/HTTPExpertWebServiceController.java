/*
 * Wraps the expert web service, whose base address is the given server address plus the segment
 * "wsope", in asynchronous calls: attachment download, screen-recorder track upload, chat room,
 * message, status, operator and translation-language fetches, plan fetch and customer invitations.
 * Each public method builds a relative path, sends it through the inherited get or post with
 * headers from AuthInfo, and parses the ResponseBody into model objects inside the success block.
 * Results and errors reach the caller only through the Blocks.Completion it passed in, and most
 * transport failures are wrapped as REQUEST_FAILED errors. fetchChatRooms chains work: it parses
 * the room list, queues one operator-info fetch per distinct operator id on the background queue,
 * and merges the answers in a final operation that depends on all of them. Two static converters
 * turn single JSON objects into messages or room items and return null for entries the callers
 * must skip.
 */
package com.dorvano.network.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.ExpertChatItem;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.Language;
import com.dorvano.data.MessagesStatus;
import com.dorvano.data.TranslationDirection;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.utilities.URIs;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on HTTPController for get, post, downloadChatImage, getStringFromResponseBody,
 * newRequestBody and getLogTag; it keeps no state of its own beyond what the superclass holds.
 */
public class HTTPExpertWebServiceController extends HTTPController
{

    public HTTPExpertWebServiceController(Uri aServerAddress)
    {
        // The "wsope" segment is appended once here, so the paths built below, such as
        // "messages/status", carry no leading service segment.
        super(URIs.buildURI(aServerAddress, "wsope"));
    }

    // Assistance Image Handling

    public void downloadAssistanceImage(final AuthInfo aAuthInfo, final String aSessionId, final String aImageId, final boolean isThumbnail, final Blocks.Completion<Image> aCompletion)
    {
        // The scope becomes the last path segment, e.g. session "S1", image "I7" and isThumbnail
        // true give "attachment/S1/I7/thumbnail".
        final String scope;
        if (isThumbnail)
        {
            scope = "thumbnail";
        }
        else
        {
            scope = "original";
        }
        get(String.format(Locale.US, "attachment/%s/%s/%s", aSessionId, aImageId, scope), aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The whole stream is decoded into memory at once; a null bitmap means the body
                // was not a decodable image, and that case is reported as corrupted data rather
                // than as a transport failure.
                final Bitmap bitmap = BitmapFactory.decodeStream(aResult.byteStream());
                if (bitmap == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Downloaded image is corrupted."));
                }
                else
                {

                    // The loader hands back the bitmap decoded above, so whoever asks the Image
                    // for it gets it without a second decode or request.
                    final Image.ImageLoader imageLoader = new Image.ImageLoader()
                    {

                        @Override
                        public Bitmap execute()
                        {
                            return bitmap;
                        }

                    };
                    final Image.ImageLoader thumbnailLoader;
                    final Image.ImageLoader originalLoader;
                    // Only the slot matching the requested scope is filled; an Image built from a
                    // thumbnail request has no original loader, and the reverse holds for an
                    // original request.
                    if (isThumbnail)
                    {
                        originalLoader = null;
                        thumbnailLoader = imageLoader;
                    }
                    else
                    {
                        originalLoader = imageLoader;
                        thumbnailLoader = null;
                    }
                    aCompletion.executeWithResult(new Image(originalLoader, thumbnailLoader));
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                // The underlying error is passed along with the REQUEST_FAILED error so the caller
                // can still see what went wrong in transport.
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to download image.", anError));
            }

        }));
    }

    /**
     * Same attachment path as the image download with the scope fixed to "original", but sent as a
     * post with a null body.
     */
    public void downloadAssistanceVideo(final AuthInfo aAuthInfo, final String aSessionId, final String aVideoId, final Blocks.Completion<InputStream> aCompletion)
    {
        post(String.format(Locale.US, "attachment/%s/%s/original", aSessionId, aVideoId), aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The byte stream is handed over unread, so reading the video and closing the
                // stream are left to the caller.
                aCompletion.executeWithResult(aResult.byteStream());
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to download video.", anError));
            }

        }));
    }

    // Assistance Video Handling

    public void uploadAssistanceScreenRecorderAudioTrack(final AuthInfo aAuthInfo, final String aSessionId, final String aVideoId, final File anAudioTrackFile, final Blocks.Completion<JSONObject> aCompletion)
    {
        // Only the endpoint segment "addaudiomp4" differs from the input-track upload; both share
        // the private helper below, which does the actual streaming.
        uploadAssistanceScreenRecorderAudioTrack(String.format(Locale.US, "assistances/video/addaudiomp4/%s/%s", aSessionId, aVideoId), aAuthInfo, anAudioTrackFile, aCompletion);
    }

    /**
     * Streams the file as the request body to the given path and expects a JSON object in reply;
     * all failures end in aCompletion.
     */
    private void uploadAssistanceScreenRecorderAudioTrack(final String anURI, final AuthInfo aAuthInfo, final File anAudioTrackFile, final Blocks.Completion<JSONObject> aCompletion)
    {
        // When the file cannot be opened, Files.newInputStream reports through this block, which
        // passes the error on unwrapped with the extra true flag; a null return then means the
        // caller was already told, so the method stops without sending anything.
        final FileInputStream inputStream = Files.newInputStream(anAudioTrackFile, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(anError, true);
            }

        });
        if (inputStream == null)
        {
            return;
        }
        // A new map is built so that adding Content-Length does not change the map returned by
        // toHeaders.
        final Map<String, String> headers = new HashMap<>(aAuthInfo.toHeaders());
        // The header carries the file length on disk at call time, e.g. "48000" for a 48000-byte
        // track.
        headers.put("Content-Length", Long.toString(anAudioTrackFile.length()));
        post(anURI, headers, new RequestBody()
        {

            @Override
            public long contentLength() throws IOException
            {
                // For an open FileInputStream that has not been read yet, available() gives an
                // estimate of the bytes still in the file. The body is single-use: writeTo closes
                // the stream, so it cannot be written a second time.
                return inputStream.available();
            }

            @Nullable
            @Override
            public MediaType contentType()
            {
                // A wildcard audio type is sent, since the helper serves both audio endpoints.
                return MediaType.parse("audio/*; charset=utf-8");
            }

            @Override
            public void writeTo(BufferedSink aSink) throws IOException
            {
                // The stream is wrapped as an okio Source and copied to the end by writeAll;
                // closing the source in finally also closes the file stream, even when the copy
                // throws.
                final Source source = Okio.source(inputStream);
                try
                {
                    aSink.writeAll(source);
                }
                finally
                {
                    Util.closeQuietly(source);
                }
            }

        }, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The reply is read as a string and parsed; a reply that is not a JSON object
                // becomes a "corrupted" error, while a parsed object is passed through as is.
                final String jsonString = getStringFromResponseBody(aResult);
                final JSONObject jsonObject = JSON.jsonObjectFromObject(jsonString);
                if (jsonObject == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response of upload screen recorder audio track is corrupted."));
                }
                else
                {
                    aCompletion.executeWithResult(jsonObject);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                // Transport failure is wrapped as REQUEST_FAILED with the original error attached.
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to upload screen recorder audio track.", anError));
            }

        }));
    }

    public void uploadAssistanceScreenRecorderInputAudioTrack(final AuthInfo aAuthInfo, final String aSessionId, final String aVideoId, final File anAudioTrackFile, final Blocks.Completion<JSONObject> aCompletion)
    {
        // Same upload as the audio track, sent to the "addaudioinmp4" endpoint instead.
        uploadAssistanceScreenRecorderAudioTrack(String.format(Locale.US, "assistances/video/addaudioinmp4/%s/%s", aSessionId, aVideoId), aAuthInfo, anAudioTrackFile, aCompletion);
    }

    /**
     * Follows the same steps as the audio helper but inline: open the file, copy the headers, add
     * Content-Length, stream the body and parse a JSON object reply; the path holds only the
     * session id, e.g. "assistances/video/S1".
     */
    public void uploadAssistanceScreenRecorderVideoTrack(final AuthInfo aAuthInfo, final String aSessionId, final File aVideoTrackFile, final Blocks.Completion<JSONObject> aCompletion)
    {
        // A null stream means the open failure was already reported through the block, so nothing
        // is sent.
        final FileInputStream inputStream = Files.newInputStream(aVideoTrackFile, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(anError, true);
            }

        });
        if (inputStream == null)
        {
            return;
        }
        // Copy of the auth headers, so the added length header stays local to this request.
        final Map<String, String> headers = new HashMap<>(aAuthInfo.toHeaders());
        headers.put("Content-Length", Long.toString(aVideoTrackFile.length()));
        post(String.format(Locale.US, "assistances/video/%s", aSessionId), headers, new RequestBody()
        {

            @Override
            public long contentLength() throws IOException
            {
                // Estimate of the bytes left in the unread file stream; the stream is closed after
                // the first write, so the body is single-use.
                return inputStream.available();
            }

            @Nullable
            @Override
            public MediaType contentType()
            {
                // A wildcard video type is sent for the track.
                return MediaType.parse("video/*; charset=utf-8");
            }

            @Override
            public void writeTo(BufferedSink aSink) throws IOException
            {
                // The file stream is closed through the Source in finally, whether or not writeAll
                // completes.
                final Source source = Okio.source(inputStream);
                try
                {
                    aSink.writeAll(source);
                }
                finally
                {
                    Util.closeQuietly(source);
                }
            }

        }, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // A reply that cannot be parsed into a JSON object is reported as corrupted;
                // otherwise the object is returned unchanged.
                final String jsonString = getStringFromResponseBody(aResult);
                final JSONObject jsonObject = JSON.jsonObjectFromObject(jsonString);
                if (jsonObject == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response of upload screen recorder video track is corrupted."));
                }
                else
                {
                    aCompletion.executeWithResult(jsonObject);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to upload screen recorder video track.", anError));
            }

        }));
    }

    // Chat Image Handling

    public void downloadChatChannelImage(final AuthInfo aAuthInfo, final String aChannelId, final String aPhotoId, final Blocks.Completion<Image> aCompletion)
    {
        // Only the path is built here, e.g. "messages/channelphoto/C1/P2"; downloading and
        // decoding are left to the superclass.
        super.downloadChatImage(aAuthInfo, String.format(Locale.US, "messages/channelphoto/%s/%s", aChannelId, aPhotoId), aCompletion);
    }

    public void downloadChatRoomImage(final AuthInfo aAuthInfo, final String aRoomId, final String aPhotoId, final Blocks.Completion<Image> aCompletion)
    {
        // Room photos use "messages/photo/<roomId>/<photoId>" and the same inherited download.
        super.downloadChatImage(aAuthInfo, String.format(Locale.US, "messages/photo/%s/%s", aRoomId, aPhotoId), aCompletion);
    }

    // Chat Info Handling

    public void fetchChatOperatorInfo(final AuthInfo aAuthInfo, final String anOperatorId, final Blocks.Completion<ExpertChatItem> aCompletion)
    {
        get(String.format(Locale.US, "operators/%s", anOperatorId), aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The reply must be a JSON object; each field is then read with optString, and no
                // field is checked for presence before the item is built.
                final JSONObject jsonObject = JSON.jsonObjectFromObject(getStringFromResponseBody(aResult));
                if (jsonObject == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched operator info are corrupted."));
                }
                else
                {
                    final ExpertChatItem operator = new ExpertChatItem();
                    // The "image" value is stored as data; fetchChatRooms later copies it into
                    // each room's operator through getData.
                    operator.setData(JSON.optString(jsonObject, "image"));
                    operator.setFirstName(JSON.optString(jsonObject, "first_name"));
                    operator.setInitials(JSON.optString(jsonObject, "initials"));
                    operator.setLastName(JSON.optString(jsonObject, "last_name"));
                    operator.setOperatorID(JSON.optString(jsonObject, "id"));
                    aCompletion.executeWithResult(operator);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch operator info.", anError));
            }

        }));
    }

    // Chat Handling

    public void fetchChatRoomMessages(final AuthInfo aAuthInfo, final String aRoomOwnerId, final String aRoomId, final String aCustomerId, final String aYourEmail, final Blocks.Completion<ChatRoomMessage[]> aCompletion)
    {
        get(String.format(Locale.US, "messages/%s?pagination=60", aRoomId), aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // Only aRoomId goes into the path, which asks for pagination=60; the owner id,
                // customer id and email are used only to convert each entry.
                final JSONArray jsonArray = JSON.jsonArrayFromObject(getStringFromResponseBody(aResult));
                if (jsonArray == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched chat room messages are corrupted."));
                }
                else
                {
                    final int length = jsonArray.length();
                    final List<ChatRoomMessage> messages = new ArrayList<>(length);
                    for (int i = 0; i < length; ++i)
                    {
                        // Entries that are not objects, or that the converter rejects, are dropped
                        // instead of failing the whole call; e.g. five entries with one unknown
                        // type give four messages.
                        final JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);
                        final ChatRoomMessage message = newChatRoomMessageFromJSONObject(jsonObject, aRoomOwnerId, aCustomerId, aYourEmail);
                        if (message != null)
                        {
                            messages.add(message);
                        }
                    }
                    // The array keeps the server's order, minus the dropped entries.
                    aCompletion.executeWithResult(messages.toArray(new ChatRoomMessage[0]));
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch chat room messages.", anError));
            }

        }));
    }

    public void fetchChatRooms(final AuthInfo aAuthInfo, final Blocks.Completion<ExpertClientsItem[]> aCompletion)
    {
        // Only a weak reference is held in the callbacks so that pending requests do not keep the
        // controller alive; once it is gone, the operator fetches are skipped.
        final WeakReference<HTTPExpertWebServiceController> controllerReference = new WeakReference<>(this);
        get("messages/?pagination=30", aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // Room list request with pagination=30; a body that is not a JSON array fails the
                // whole call.
                final JSONArray jsonArray = JSON.jsonArrayFromObject(getStringFromResponseBody(aResult));
                if (jsonArray == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched chat rooms are corrupted."));
                }
                else
                {
                    final int length = jsonArray.length();
                    final List<ExpertClientsItem> items = new ArrayList<>(length);
                    // Groups rooms by operator id so each distinct operator is fetched once, e.g.
                    // 30 rooms served by 3 operators need 3 info requests.
                    final Map<String, List<ExpertClientsItem>> operators = new HashMap<>(length);
                    for (int i = 0; i < length; ++i)
                    {
                        final JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);
                        final ExpertClientsItem item = newOperatorClientsItemFromJSONObject(jsonObject);
                        if (item != null)
                        {
                            // Collect items per operator id.
                            {
                                final String operatorId = item.getOperatorId();
                                // Rooms with a null or empty operator id are still returned in
                                // items, but they are never grouped and so never enriched.
                                if (!Strings.isNullOrEmptyString(operatorId))
                                {
                                    List<ExpertClientsItem> itemsOfOperator = operators.get(operatorId);
                                    if (itemsOfOperator == null)
                                    {
                                        itemsOfOperator = new ArrayList<>();
                                        operators.put(operatorId, itemsOfOperator);
                                    }
                                    itemsOfOperator.add(item);
                                }
                            }
                            // items keeps the server order; the same objects are reached through
                            // the operator lists, so later changes made through those lists show
                            // in the result.
                            items.add(item);
                        }
                    }
                    // If the controller is already gone, the rooms are delivered as parsed, with
                    // no operator details merged.
                    final HTTPExpertWebServiceController controller = controllerReference.get();
                    if (controller == null)
                    {
                        aCompletion.executeWithResult(items.toArray(new ExpertClientsItem[0]));
                        return;
                    }
                    // The key set is a view of operators, which is no longer changed after the
                    // loop above, so the fetch loop and the merge step see the same ids.
                    final Set<String> operatorIds = operators.keySet();
                    // Filled by the fetch success blocks and read only by completionOperation,
                    // which runs after every fetch operation has finished.
                    final Map<String, ExpertChatItem> operatorInfos = new HashMap<>(operatorIds.size());
                    // Merge step: for each operator whose info arrived, copies the image data and
                    // initials into the operator object of each of that operator's rooms;
                    // operators with failed fetches, or rooms without an operator object, keep
                    // their defaults.
                    final Operation completionOperation = new BlockOperation(new Blocks.Action()
                    {

                        @Override
                        public void execute()
                        {
                            for (final String operatorId : operatorIds)
                            {
                                final ExpertChatItem operatorInfo = operatorInfos.get(operatorId);
                                if (operatorInfo == null)
                                {
                                    continue;
                                }
                                final List<ExpertClientsItem> itemsOfOperator = operators.get(operatorId);
                                if (itemsOfOperator == null)
                                {
                                    continue;
                                }
                                for (final ExpertClientsItem item : itemsOfOperator)
                                {
                                    final ExpertClientsItem.ExpertMessage operator = item.getOperator();
                                    if (operator == null)
                                    {
                                        continue;
                                    }
                                    operator.setBitmap(operatorInfo.getData());
                                    operator.setInitials(operatorInfo.getInitials());
                                }
                            }
                        }

                    });
                    // Runs after the merge block, so the caller receives the rooms with whatever
                    // operator details were fetched.
                    completionOperation.setCompletion(new Blocks.Action()
                    {

                        @Override
                        public void execute()
                        {
                            aCompletion.executeWithResult(items.toArray(new ExpertClientsItem[0]));
                        }

                    });
                    // With no operator ids, the loop adds nothing, completionOperation has no
                    // dependencies and delivers the rooms right away.
                    final OperationQueue operationQueue = OperationQueue.getBackgroundQueue();
                    for (final String operatorId : operatorIds)
                    {
                        // The hook lets the operation's own block reach the operation it runs in
                        // so it can finish it; it is set after construction, before the operation
                        // is queued.
                        final Hook<AsynchronousBlockOperation> hook = new Hook<>();
                        final AsynchronousBlockOperation fetchOperatorInfoOperation = new AsynchronousBlockOperation(new Blocks.Action()
                        {

                            @Override
                            public void execute()
                            {
                                // Checked again because the controller can be released between
                                // queueing and running; finishing the operation right away keeps
                                // completionOperation from waiting on it.
                                final HTTPExpertWebServiceController controller = controllerReference.get();
                                if (controller == null)
                                {
                                    AsynchronousBlockOperation.finishOperation(hook.get());
                                    return;
                                }
                                final String logTag = controller.getLogTag();
                                // The third block finishes this asynchronous operation, while the
                                // success and failure blocks only record or log, so the dependency
                                // is released when the fetch ends.
                                controller.fetchChatOperatorInfo(aAuthInfo, operatorId, new Blocks.Completion<>(new Blocks.SuccessBlock<ExpertChatItem>()
                                {

                                    @Override
                                    public void execute(ExpertChatItem aResult)
                                    {
                                        // Keyed by the operator id from the loop, which matches
                                        // the key used in operators.
                                        operatorInfos.put(operatorId, aResult);
                                    }

                                }, new Blocks.FailureBlock()
                                {

                                    @Override
                                    public void execute(Error anError)
                                    {
                                        // Ignore the error.
                                        // We will just use default values for operator.
                                        Logger.logError(logTag, String.format(Locale.US, "Failed to fetch chat operator info. [operatorID = '%s']", operatorId), anError);
                                    }

                                }, new Blocks.Action()
                                {

                                    @Override
                                    public void execute()
                                    {
                                        AsynchronousBlockOperation.finishOperation(hook.get());
                                    }

                                }));
                            }

                        });
                        fetchOperatorInfoOperation.setCompletion(new Blocks.Action()
                        {

                            @Override
                            public void execute()
                            {
                                // Clears the hook once the operation is done, so the hook no
                                // longer holds the finished operation.
                                hook.set(null);
                            }

                        });
                        // Must happen before the operation is queued, or the block could run and
                        // read an empty hook.
                        hook.set(fetchOperatorInfoOperation);
                        // The dependency is added before either operation is queued, so the merge
                        // cannot start before this fetch has finished.
                        completionOperation.addDependency(fetchOperatorInfoOperation);
                        operationQueue.addOperation(fetchOperatorInfoOperation);
                    }
                    // Queued last; the queue holds it back until every fetch operation it depends
                    // on has finished.
                    operationQueue.addOperation(completionOperation);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch chat rooms.", anError));
            }

        }));
    }

    public void fetchChatRoomsStatus(final AuthInfo aAuthInfo, final Blocks.Completion<MessagesStatus> aCompletion)
    {
        get("messages/status", aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The reply must be a JSON object; the two counters are read with optInteger and
                // set on a new MessagesStatus.
                final JSONObject jsonObject = JSON.jsonObjectFromObject(getStringFromResponseBody(aResult));
                if (jsonObject == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched chat rooms status is corrupted."));
                }
                else
                {
                    final MessagesStatus status = new MessagesStatus();
                    status.setNumMsgs(JSON.optInteger(jsonObject, "num_msgs"));
                    status.setNumUsers(JSON.optInteger(jsonObject, "num_users"));
                    aCompletion.executeWithResult(status);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch chat rooms status.", anError));
            }

        }));
    }

    // Chat Translation Handling

    public void fetchChatTranslationLanguages(final AuthInfo aAuthInfo, final Blocks.Completion<Language[]> aCompletion)
    {
        get("chats/languages-for-translation", aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The body is parsed as a JSON array; a body that does not parse fails the call.
                final JSONArray jsonArray = JSON.jsonArrayFromString(getStringFromResponseBody(aResult));
                if (jsonArray == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched translation languages are corrupted."));
                }
                else
                {
                    final int length = jsonArray.length();
                    final List<Language> languages = new ArrayList<>(length);
                    for (int i = 0; i < length; ++i)
                    {
                        final JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);
                        // Entries that are not objects, or that Language.fromJSON rejects, are
                        // skipped, so the result may be shorter than the array.
                        if (jsonObject != null)
                        {
                            final Language language = Language.fromJSON(jsonObject);
                            if (language != null)
                            {
                                languages.add(language);
                            }
                        }
                    }
                    aCompletion.executeWithResult(languages.toArray(new Language[0]));
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch translation languages.", anError));
            }

        }));
    }

    // Plans Handling

    public void fetchPlans(final AuthInfo aAuthInfo, final Blocks.Completion<JSONObject> aCompletion)
    {
        get("plans.json", aAuthInfo.toHeaders(), null, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
        {

            @Override
            public void execute(ResponseBody aResult)
            {
                // The plans object is returned unchanged, with no fields checked.
                final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(aResult));
                if (jsonObject == null)
                {
                    aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response of fetch plans request is corrupted."));
                }
                else
                {
                    aCompletion.executeWithResult(jsonObject);
                }
            }

        }, new Blocks.FailureBlock()
        {

            @Override
            public void execute(Error anError)
            {
                aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to fetch plans.", anError));
            }

        }));
    }

    // Utilities

    private void inviteCustomer(final AuthInfo aAuthInfo, final JSONObject anInvitation, final String aPlan, final String aDateExpiration, final boolean isVisibilityDetectionEnabled, final Blocks.Completion<ResponseBody> aCompletion)
    {
        // For any plan other than "app", including a null plan, expiration, platform and
        // visibility flag are added to the body; an "app" plan sends only the fields the caller
        // built.
        if (!Utilities.areObjectsEqual(aPlan, "app"))
        {
            JSON.put(anInvitation, "dateExpiration", aDateExpiration);
            JSON.put(anInvitation, "platform", aPlan);
            JSON.put(anInvitation, "visibilityOperator", Boolean.valueOf(isVisibilityDetectionEnabled));
        }
        // Link and SMS invitations both post to "sendsms"; the raw body is handed to the caller's
        // completion, which parses it.
        post("sendsms", aAuthInfo.toHeaders(), newRequestBody(anInvitation), aCompletion);
    }

    public void inviteCustomerByLink(final AuthInfo aAuthInfo, final String aPlan, final String aDateExpiration, final boolean isVisibilityDetectionEnabled, final Blocks.Completion<Uri> aCompletion)
    {
        // The body asks for no SMS and carries an empty phone number; the reply is expected to
        // hold the invitation link.
        final JSONObject invitation = JSON.newJSONObject(aData ->
        {
            aData.put("noSms", true);
            aData.put("phoneNumber", "");
        });
        if (invitation == null)
        {
            // A null object means JSON.newJSONObject could not build the body; the request is
            // never sent, and the error is passed on with the extra true flag.
            aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare JSON object."), true);
        }
        else
        {
            inviteCustomer(aAuthInfo, invitation, aPlan, aDateExpiration, isVisibilityDetectionEnabled, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
            {

                @Override
                public void execute(ResponseBody aResult)
                {
                    final String jsonString = getStringFromResponseBody(aResult);
                    final JSONObject jsonObject = JSON.jsonObjectFromString(jsonString);
                    if (jsonObject == null)
                    {
                        aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Fetched customer invitation link is corrupted."));
                    }
                    else
                    {
                        // A missing or empty "inviteClientLink" is an error; otherwise the string
                        // is parsed into a Uri.
                        final String inviteClientLink = JSON.optString(jsonObject, "inviteClientLink");
                        if (Strings.isNullOrEmptyString(inviteClientLink))
                        {
                            aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing invite client link."));
                        }
                        else
                        {
                            aCompletion.executeWithResult(Uri.parse(inviteClientLink));
                        }
                    }
                }

            }, new Blocks.FailureBlock()
            {

                @Override
                public void execute(Error anError)
                {
                    // Transport errors are passed on unwrapped.
                    aCompletion.executeWithError(anError);
                }

            }));
        }
    }

    public void inviteCustomerBySMS(final AuthInfo aAuthInfo, final String aPhoneNumber, final String aPlan, final String aDateExpiration, final boolean isVisibilityDetectionEnabled, final Blocks.SimpleCompletion aCompletion)
    {
        // The body carries only the phone number before inviteCustomer adds the plan fields.
        final JSONObject invitation = JSON.newJSONObject(aData -> aData.put("phoneNumber", aPhoneNumber));
        if (invitation == null)
        {
            aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare JSON object."), true);
        }
        else
        {
            inviteCustomer(aAuthInfo, invitation, aPlan, aDateExpiration, isVisibilityDetectionEnabled, new Blocks.Completion<>(new Blocks.SuccessBlock<ResponseBody>()
            {

                @Override
                public void execute(ResponseBody aResult)
                {
                    final String jsonString = getStringFromResponseBody(aResult);
                    final JSONObject jsonObject = JSON.jsonObjectFromString(jsonString);
                    if (jsonObject == null)
                    {
                        aCompletion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response of customer invitation SMS is corrupted."));
                    }
                    else
                    {
                        // A non-empty "id" marks success; without it, the reply is turned into an
                        // error built from its "code" and any link.
                        final String eventID = JSON.optString(jsonObject, "id");
                        if (Strings.isNullOrEmptyString(eventID))
                        {
                            final int code;
                            final String codeAsString = JSON.optString(jsonObject, "code");
                            if (Strings.isNullOrEmptyString(codeAsString))
                            {
                                // With no code in the reply, Integer.MAX_VALUE is used, so the
                                // caller still gets an error with a code.
                                code = Integer.MAX_VALUE;
                            }
                            else
                            {
                                // The code string is read as a decimal integer, e.g. "29" gives
                                // 29.
                                code = Integer.parseInt(codeAsString);
                            }
                            final Uri linkURI;
                            {
                                final String inviteClientLink = JSON.optString(jsonObject, "inviteClientLink");
                                if (Strings.isNullOrEmptyString(inviteClientLink))
                                {
                                    linkURI = null;
                                }
                                else
                                {
                                    linkURI = Uri.parse(inviteClientLink);
                                }
                            }
                            // The link goes into the error's user info under "linkURI" only when
                            // the reply had one, so a caller can still use it after the SMS
                            // failed.
                            Map<String, Object> userInfo = null;
                            if (linkURI != null)
                            {
                                userInfo = new HashMap<>();
                                userInfo.put("linkURI", linkURI);
                            }
                            // The error uses ErrorFactory's dedicated domain with the code from
                            // the reply, instead of REQUEST_FAILED.
                            aCompletion.executeWithError(new com.jackfelle.jfkit.data.Error(ErrorFactory.NEXMO_DOMAIN, code, "Failed to invite customer by SMS.", userInfo));
                        }
                        else
                        {
                            // Success carries no value; the simple completion is just executed.
                            aCompletion.execute();
                        }
                    }
                }

            }, new Blocks.FailureBlock()
            {

                @Override
                public void execute(Error anError)
                {
                    aCompletion.executeWithError(anError);
                }

            }));
        }
    }

    /**
     * Returns null to mean "skip this entry"; callers drop nulls, so one malformed message never
     * fails the whole list.
     */
    private static ChatRoomMessage newChatRoomMessageFromJSONObject(final JSONObject aJSONObject, final String aRoomOwnerId, final String aCustomerId, final String aYourEmail)
    {
        if (aJSONObject == null)
        {
            return null;
        }
        // Id, type, state and date are checked in that order; a missing id, an unknown type or
        // state, or a date that does not parse ends conversion with null.
        final String uniqueId = JSON.optString(aJSONObject, "_id");
        if (uniqueId == null)
        {
            return null;
        }
        final ChatRoomMessage.Type type = ChatRoomMessage.Type.get(JSON.optString(aJSONObject, "type"));
        if (type == null)
        {
            return null;
        }
        final ChatRoomMessage.Status status = ChatRoomMessage.Status.get(JSON.optString(aJSONObject, "state"));
        if (status == null)
        {
            return null;
        }
        final Date date = DateConverter.dateFromISO8601String(JSON.optString(aJSONObject, "date"));
        if (date == null)
        {
            return null;
        }
        // The direction defaults to incoming from the customer and switches to incoming from an
        // expert only when an "operator" object is present.
        ChatRoomMessage.Direction direction = ChatRoomMessage.Direction.INCOMING_FROM_CUSTOMER;
        String sender = null;
        {
            final JSONObject json = JSON.optJSONObject(aJSONObject, "operator");
            if (json != null)
            {
                direction = ChatRoomMessage.Direction.INCOMING_FROM_EXPERT;
                final String email = JSON.optString(json, "email");
                // When the operator's email equals aYourEmail, sender stays null; for other
                // experts the email is used first and is replaced by the full name when that is
                // not empty.
                if (Utilities.areObjectsEqual(email, aYourEmail))
                {
                    // Sender is not needed for yourself.
                }
                else
                {
                    sender = email;
                    final String fullName = Strings.newStringFromPersonName(JSON.optString(json, "first_name"), null, JSON.optString(json, "last_name"));
                    // Keep the email as sender when the full name is empty.
                    if (!Strings.isNullOrEmptyString(fullName))
                    {
                        sender = fullName;
                    }
                }
            }
        }
        String roomStickyCode = null;
        String recipient = null;
        {
            // The customer's sticky code identifies the room; it becomes the recipient for expert
            // messages and the sender for customer messages.
            final JSONObject json = JSON.optJSONObject(aJSONObject, "customer");
            if (json != null)
            {
                roomStickyCode = JSON.optString(json, "sticky_code");
                if (direction == ChatRoomMessage.Direction.INCOMING_FROM_EXPERT)
                {
                    recipient = roomStickyCode;
                }
                else
                {
                    sender = roomStickyCode;
                }
            }
        }
        // Sender or recipient should be filled.
        // Room sticky code is mandatory.
        if (roomStickyCode == null || Strings.isNullOrEmptyString(sender) && Strings.isNullOrEmptyString(recipient))
        {
            return null;
        }
        ChatRoomMutableMessage message = null;
        // An image message needs a thumbnail: a missing attachment, missing "thumb_img" or bytes
        // that do not decode into a bitmap leave message null, so the entry is dropped.
        if (type == ChatRoomMessage.Type.IMAGE)
        {
            final JSONObject attachment = JSON.optJSONObject(aJSONObject, "attachment");
            final String thumbnailNetworkData;
            if (attachment == null)
            {
                thumbnailNetworkData = null;
            }
            else
            {
                thumbnailNetworkData = JSON.optString(attachment, "thumb_img");
            }
            final byte[] thumbnailBytes;
            if (thumbnailNetworkData == null)
            {
                thumbnailBytes = null;
            }
            else
            {
                // The thumbnail arrives Base64-encoded inside the JSON and is decoded to raw bytes
                // before bitmap decoding.
                thumbnailBytes = Base64.decode(thumbnailNetworkData, Base64.DEFAULT);
            }
            final Bitmap thumbnail;
            if (thumbnailBytes == null)
            {
                thumbnail = null;
            }
            else
            {
                thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            }
            if (thumbnail != null)
            {
                message = ChatRoomMutableMessage.newImageMessage(thumbnail);
            }
        }
        else if (type == ChatRoomMessage.Type.TEXT)
        {
            // A text message needs non-empty text; translation data is optional and, when present,
            // sets source language, translated text and target language.
            final String text = JSON.optString(aJSONObject, "text");
            // Text is mandatory.
            if (Strings.isNullOrEmptyString(text))
            {
                return null;
            }
            message = ChatRoomMutableMessage.newTextMessage(text);
            final JSONObject translation = JSON.optJSONObject(aJSONObject, "translation");
            if (translation != null)
            {
                message.setTextLanguage(CountryLanguage.newFromCountryLanguageString(JSON.optString(translation, "from")));
                message.setTranslatedText(JSON.optString(translation, "text"));
                message.setTranslatedTextLanguage(CountryLanguage.newFromCountryLanguageString(JSON.optString(translation, "to")));
            }
        }
        else if (type == ChatRoomMessage.Type.WORKFLOW)
        {
            // Workflow and workflow-execution entries decode from different keys but build the
            // same kind of message; a null decode result drops the entry.
            final ChatRoomMessage.Workflow workflow = ChatRoomMessage.Workflow.decodeNetworkData(JSON.optJSONObject(aJSONObject, "workflow"));
            if (workflow != null)
            {
                message = ChatRoomMutableMessage.newWorkflowMessage(workflow);
            }
        }
        else if (type == ChatRoomMessage.Type.WORKFLOW_EXECUTION)
        {
            final ChatRoomMessage.Workflow workflow = ChatRoomMessage.Workflow.decodeNetworkData(JSON.optJSONObject(aJSONObject, "workflow_execution"));
            if (workflow != null)
            {
                message = ChatRoomMutableMessage.newWorkflowMessage(workflow);
            }
        }
        // Common fields are set only when a typed message was built; types other than the four
        // handled above give null.
        if (message != null)
        {
            message.setDate(date);
            message.setDirection(direction);
            // A null sender or recipient is stored as an empty string, so the message never holds
            // null for either.
            message.setRecipient(Utilities.replaceIfNull(recipient, ""));
            // The room id pairs the owner id passed in with the customer's sticky code.
            message.setRoomID(new ChatRoomMessage.RoomID(aRoomOwnerId, roomStickyCode));
            message.setSender(Utilities.replaceIfNull(sender, ""));
            message.setStatus(status);
            message.setUniqueID(uniqueId);
        }
        return message;
    }

    /**
     * Returns null only for a null object; every nested block is optional, so a room item is built
     * even from an empty object.
     */
    private static ExpertClientsItem newOperatorClientsItemFromJSONObject(final JSONObject aJSONObject)
    {
        if (aJSONObject == null)
        {
            return null;
        }
        final ExpertClientsItem expertClientsItem = new ExpertClientsItem();
        // The last message date is parsed from ISO 8601, and the text and unread count are set
        // directly from their keys.
        expertClientsItem.setLastMessageDate(DateConverter.dateFromISO8601String(JSON.optString(aJSONObject, "last_message_date")));
        expertClientsItem.setLastMessageText(JSON.optString(aJSONObject, "last_message_text"));
        expertClientsItem.setUnreadMessagesCount(JSON.getInteger(aJSONObject, "unread_messages"));
        {
            // The company, customer, operator and translation objects are each built only when
            // their key holds a JSON object; otherwise the item keeps its defaults for that part.
            final JSONObject json = JSON.optJSONObject(aJSONObject, "customer_company");
            if (json != null)
            {
                final ExpertClientsItem.Company customerCompany = new ExpertClientsItem.Company();
                customerCompany.setName(JSON.optString(json, "name"));
                expertClientsItem.setCompany(customerCompany);
            }
        }
        {
            final JSONObject json = JSON.optJSONObject(aJSONObject, "customer");
            if (json != null)
            {
                final ExpertClientsItem.Customer customer = new ExpertClientsItem.Customer();
                customer.setCode(JSON.optString(json, "sticky_code"));
                customer.setFirstName(JSON.optString(json, "first_name"));
                customer.setLastName(JSON.optString(json, "last_name"));
                expertClientsItem.setCustomer(customer);
            }
        }
        {
            final JSONObject json = JSON.optJSONObject(aJSONObject, "operator");
            if (json != null)
            {
                json.isNull("");
                // This operator object is the one fetchChatRooms later updates with the fetched
                // image data and initials.
                final ExpertClientsItem.ExpertMessage operator = new ExpertClientsItem.ExpertMessage();
                operator.setEmail(JSON.optString(json, "email"));
                operator.setFirstName(JSON.optString(json, "first_name"));
                operator.setLastName(JSON.optString(json, "last_name"));
                operator.setUniqueID(JSON.optString(json, "operator_id"));
                expertClientsItem.setOperator(operator);
            }
        }
        {
            // The translation pair holds the company and customer language strings as sent.
            final JSONObject json = JSON.optJSONObject(aJSONObject, "translation");
            if (json != null)
            {
                final TranslationDirection translation = new TranslationDirection();
                translation.setCompanyLang(JSON.optString(json, "company_lang"));
                translation.setCustomerLang(JSON.optString(json, "customer_lang"));
                expertClientsItem.setTranslation(translation);
            }
        }
        return expertClientsItem;
    }

}
