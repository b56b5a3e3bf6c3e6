/*
 * Wraps the backend's front-end endpoints, which handle photo uploads, speech-to-text,
 * text-to-speech, chat image and file messages and server host validation, on top of the inherited
 * HTTPController request helpers. Each method builds either a multipart form or a JSON body, posts
 * it to a relative path with the caller's auth headers, and adapts the ResponseBody into a typed
 * result on the given completion. Every transport failure is wrapped in a REQUEST_FAILED error
 * that carries the cause. Request-side encoding failures are reported before any request is sent.
 */
package com.dorvano.network.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import com.dorvano.data.ChatRoomUploadMessageAttachmentResult;
import com.dorvano.data.ChatSendImageMessageResult;
import com.dorvano.data.SpeechToTextData;
import com.dorvano.data.TextToSpeechData;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.utilities.URIs;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.DateFormatFactory;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public abstract class HTTPFrontEndController extends HTTPController
{
	/**
	 * Quality passed to the JPEG encoder for chat images; assistance images arrive already encoded
	 * through the getter, so this value does not apply to them.
	 */
	public static final int JPEG_COMPRESSION_QUALITY_PERCENTAGE = 85;

	/**
	 * Parses the day-only "validUntil" value in validateServerHost as four-digit year, two-digit
	 * month and two-digit day, with no time part.
	 */
	private static final DateFormat SERVER_HOST_VALIDATION_DATE_FORMAT = DateFormatFactory.newUnlocalizedDateFormatWithPattern("yyyy'-'MM'-'dd");

	public HTTPFrontEndController(Uri baseURI)
	{
		super(baseURI);
	}

	/**
	 * Posts one photo as a multipart form to "photo" and completes with the photo ID, which the
	 * server returns as the raw response text rather than as JSON.
	 */
	public void uploadAssistanceImage(AuthInfo authInfo, String assistanceId, Utilities.Getter<byte[]> imageGetter, Date date, Location location, Blocks.Completion<String> completion)
	{
		final MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("assistanceid", assistanceId);
		builder.addFormDataPart("date", DateConverter.localizedISO8601StringFromDate(date, true));
		// The getter is invoked here, on the calling thread, while the form is built, so any JPEG
		// encoding it does happens before the request is queued.
		builder.addFormDataPart("file", "Photo", RequestBody.create(MediaType.parse("image/jpeg"), imageGetter.get()));
		// Coordinates are optional parts; without a location the form carries only the ID, date
		// and file.
		if (location != null)
		{
			builder.addFormDataPart("latitude", String.valueOf(location.getLatitude()));
			builder.addFormDataPart("longitude", String.valueOf(location.getLongitude()));
		}

		post("photo", authInfo.toHeaders(), builder.build(), new Blocks.Completion<ResponseBody>(body -> {
			final String photoId = getStringFromResponseBody(body);
			if (photoId == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			completion.executeWithResult(photoId);
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to upload image.", e))));
	}

	/**
	 * Posts the encoded audio request as JSON to "stt" and completes with the recognized text from
	 * the response's "text" field.
	 */
	public void requestSpeechToTextConversion(AuthInfo authInfo, SpeechToTextData speechToTextData, Blocks.Completion<String> completion)
	{
		final JSONObject jsonObject = speechToTextData.encodeNetworkData();
		// A null encoding fails immediately without contacting the server.
		if (jsonObject == null)
		{
			completion.executeWithError(ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare JSON object."), true);
			return;
		}
		post("stt", authInfo.toHeaders(), newRequestBody(jsonObject), new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject responseJSONObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (responseJSONObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, "Response body corrupted."));
				return;
			}
			final String text = JSON.optString(responseJSONObject, "text");
			// Only a missing field is rejected here, so an empty transcription is still delivered
			// as a successful result.
			if (text == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing text."));
				return;
			}
			completion.executeWithResult(text);
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to request speech to text conversion.", e))));
	}

	/**
	 * Posts the JSON request to "tts" and streams the raw audio body straight into outputFile; the
	 * completion carries no value, so callers read the result from that file.
	 */
	public void requestTextToSpeechConversion(AuthInfo authInfo, TextToSpeechData textToSpeechData, File outputFile, Blocks.SimpleCompletion completion)
	{
		final JSONObject jsonObject = textToSpeechData.encodeNetworkData();
		if (jsonObject == null)
		{
			completion.executeWithError(ErrorFactory.newError(ErrorCode.JSON_CONVERSION_ERROR, "Failed to prepare JSON object."), true);
			return;
		}
		post("tts", authInfo.toHeaders(), newRequestBody(jsonObject), new Blocks.Completion<ResponseBody>(body -> {
			// A failed write is reported as FILE_WRITE_ERROR rather than as a request failure,
			// even though the HTTP call itself succeeded.
			if (Files.writeStream(body.byteStream(), outputFile))
				completion.execute();
			else
				completion.executeWithError(ErrorFactory.newError(ErrorCode.FILE_WRITE_ERROR, "Failed to write to the output file."));
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to request text to speech conversion.", e))));
	}

	/**
	 * Encodes the bitmap as JPEG and posts it with the message JSON under "msg" to "chatphoto".
	 * The server must return a non-empty "chatmsgid".
	 */
	protected void sendChatRoomImageMessage(AuthInfo authInfo, JSONObject messageJSONObject, Bitmap bitmap, Blocks.Completion<ChatSendImageMessageResult> completion)
	{
		final byte[] jpegRepresentation = Images.newJPEGRepresentationOfImage(bitmap, JPEG_COMPRESSION_QUALITY_PERCENTAGE);
		final MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("file", "Photo", RequestBody.create(MediaType.parse("image/jpeg"), jpegRepresentation));
		builder.addFormDataPart("msg", messageJSONObject.toString());

		post("chatphoto", authInfo.toHeaders(), builder.build(), new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			final String messageId = JSON.optString(jsonObject, "chatmsgid");
			if (Strings.isNullOrEmptyString(messageId))
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing chat message ID in response."));
				return;
			}
			// The server may send back a Base64-encoded thumbnail of the uploaded image.
			Bitmap resizedBitmap = null;
			final String resizedImageString = JSON.optString(jsonObject, "thumbnail");
			// With no thumbnail the result carries a null bitmap; undecodable image bytes also
			// give null, because BitmapFactory returns null for them.
			if (resizedImageString != null)
			{
				final byte[] resizedImageBytes = Base64.decode(resizedImageString, Base64.DEFAULT);
				resizedBitmap = BitmapFactory.decodeByteArray(resizedImageBytes, 0, resizedImageBytes.length);
			}
			completion.executeWithResult(new ChatSendImageMessageResult(messageId, resizedBitmap));
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to send chat room image message.", e))));
	}

	/**
	 * Posts an arbitrary file with the message JSON to "chatfile" and completes with the new
	 * message ID and the server-generated text.
	 */
	protected void uploadChatRoomMessageAttachment(AuthInfo authInfo, JSONObject messageJSONObject, File attachment, String fileName, Blocks.Completion<ChatRoomUploadMessageAttachmentResult> completion)
	{
		// Checked up front so a missing file fails at once instead of surfacing as a request error
		// after the body is built.
		if (!attachment.exists())
		{
			completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing attachment."), true);
			return;
		}

		final MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		// The server sees the caller-supplied fileName, not the attachment's name on disk.
		builder.addFormDataPart("file", fileName, RequestBody.create(attachment, MediaType.parse("multipart/form-data")));
		builder.addFormDataPart("msg", messageJSONObject.toString());

		post("chatfile", authInfo.toHeaders(), builder.build(), new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			final String messageId = JSON.optString(jsonObject, "chatmsgid");
			if (Strings.isNullOrEmptyString(messageId))
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing chat message ID in response."));
				return;
			}
			// Both "chatmsgid" and this field must be non-empty, otherwise the upload is reported
			// as failed even though the server accepted it.
			final String messageText = JSON.optString(jsonObject, "text_genereted");
			if (Strings.isNullOrEmptyString(messageText))
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing chat message text in response."));
				return;
			}
			completion.executeWithResult(new ChatRoomUploadMessageAttachmentResult(messageId, messageText));
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to send chat room image message.", e))));
	}

	/**
	 * Static, so it ignores any instance base URI and always queries the default production server
	 * at "fecli/server/<host>". It completes with the host's expiration date only when the host is
	 * enabled.
	 */
	public static void validateServerHost(String serverHost, Blocks.Completion<Date> completion)
	{
		HTTPController.get(URIs.buildURI(URIs.URI_DEFAULT_SERVER_PRODUCTION, "fecli", String.format(Locale.US, "server/%s", serverHost)), null, null, new Blocks.Completion<ResponseBody>(body -> {
			final JSONObject jsonObject = JSON.jsonObjectFromString(getStringFromResponseBody(body));
			if (jsonObject == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Response body corrupted."));
				return;
			}
			// A disabled host gets its own INVALID_SERVER_HOST code, so callers can tell a
			// rejected host from a transport or parsing failure.
			if (!JSON.getBoolean(jsonObject, "enabled"))
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.INVALID_SERVER_HOST, "Server host not validated."));
				return;
			}
			// A missing or unparseable "validUntil" is treated the same way: both yield null and
			// fail the validation.
			final Date expirationDate = DateConverter.dateFromString(JSON.optString(jsonObject, "validUntil"), SERVER_HOST_VALIDATION_DATE_FORMAT);
			if (expirationDate == null)
			{
				completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Missing server host expiration date."));
				return;
			}
			completion.executeWithResult(expirationDate);
		}, e -> completion.executeWithError(ErrorFactory.newError(ErrorCode.REQUEST_FAILED, "Failed to validated server host.", e))));
	}
}
