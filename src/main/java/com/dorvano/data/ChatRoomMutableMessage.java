/*
 * Builds and edits chat messages of several kinds. Factories encode a bitmap, text, workflow or
 * workflow execution into the byte content passed to the base class, and keep the source object
 * alongside. Text content is a JSON object holding the text and, when a web URL is found in it,
 * that URL's range and URI. The language and translation setters rewrite that JSON and re-encode
 * it into the content before updating the matching field. The remaining setters assign fields
 * directly. Copying and parceling go through the base class's parcel support.
 */
package com.dorvano.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.PatternsCompat;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomMutableMessage extends ChatRoomMessage {


    // MARK: - Set
    //
    // region

    public void setTextLanguage(CountryLanguage text) {
        // Only text messages carry language data, and an unchanged value is skipped so the content
        // is not re-encoded needlessly. The field changes only after the JSON write succeeds,
        // which keeps field and content in step.
        if (getType() == Type.TEXT && !Utilities.areObjectsEqual(getTextLanguage(), text)) {
            if (updateContent("textLanguage", text, "Failed to set text language.")) {
                _textLanguage = Utilities.weakWrapObject(text);
            }
        }
    }

    public void setTranslatedText(String text) {
        if (getType() == Type.TEXT && !Utilities.areObjectsEqual(getTranslatedText(), text)) {
            if (updateContent("translatedText", text, "Failed to set translated text.")) {
                _translatedText = Utilities.weakWrapObject(text);
            }
        }
    }

    public void setTranslatedTextLanguage(CountryLanguage language) {
        if (getType() == Type.TEXT && !Utilities.areObjectsEqual(getTranslatedTextLanguage(), language)) {
            if (updateContent("translatedTextLanguage", language, "Failed to set translated text language.")) {
                _translatedTextLanguage = Utilities.weakWrapObject(language);
            }
        }
    }

    /**
     * Unlike the text setters, these plain setters change fields only and never touch the encoded
     * content.
     */
    public void setDate(Date date) {
        _date = date;
    }

    public void setDirection(Direction direction) {
        _direction = direction;
    }

    public void setNeedsUpdateStatusOnServer(boolean updateStatus) {
        _needsUpdateStatusOnServer = updateStatus;
    }

    public void setRecipient(String recipient) {
        _recipient = recipient;
    }

    public void setRoomID(RoomID roomID) {
        _roomID = roomID;
    }

    public void setSender(String sender) {
        _sender = sender;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    public void setUniqueID(String uniqueID) {
        _uniqueID = uniqueID;
    }

    // endregion // Set



    // MARK: - Construct
    //
    // region

    public static ChatRoomMutableMessage newImageMessage(Bitmap image) {
        return new ChatRoomMutableMessage(image);
    }

    public static ChatRoomMutableMessage newTextMessage(String text) {
        return new ChatRoomMutableMessage(text);
    }

    public static ChatRoomMutableMessage newWorkflowMessage(Workflow workflow) {
        return new ChatRoomMutableMessage(workflow);
    }

    public static ChatRoomMutableMessage newWorkflowExecutionMessage(WorkflowExecution workflowExecution) {
        return new ChatRoomMutableMessage(workflowExecution);
    }

    public static ChatRoomMutableMessage newWritingMessage() {
        return new ChatRoomMutableMessage();
    }

    /**
     * A writing message has no payload, so it starts with empty content.
     */
    protected ChatRoomMutableMessage() {
        super(new byte[] { }, Type.WRITING);
    }

    protected ChatRoomMutableMessage(Bitmap image) {
        super(newContent(image), Type.IMAGE);
        _image = Utilities.weakWrapObject(image);
    }

    protected ChatRoomMutableMessage(String text) {
        super(newContent(text), Type.TEXT);
        _text = Utilities.weakWrapObject(text);
    }

    protected ChatRoomMutableMessage(Workflow workflow) {
        super(newContent(workflow), Type.WORKFLOW);
        _workflow = Utilities.weakWrapObject(workflow);
    }

    protected ChatRoomMutableMessage(WorkflowExecution workflowExecution) {
        super(newContent(workflowExecution), Type.WORKFLOW_EXECUTION);
        _workflowExecution = Utilities.weakWrapObject(workflowExecution);
    }

    public static final Parcelable.Creator<ChatRoomMutableMessage> CREATOR = new Parcelable.Creator<ChatRoomMutableMessage>() {

        @Override public ChatRoomMutableMessage createFromParcel(Parcel source) {
            return new ChatRoomMutableMessage(source);
        }

        @Override public ChatRoomMutableMessage[] newArray(int size) {
            return new ChatRoomMutableMessage[size];
        }

    };

    /**
     * Used by CREATOR; all state is read by the base class's parcel constructor.
     */
    public ChatRoomMutableMessage(Parcel source) {
        super(source);
    }

    // endregion // Construct



    // MARK: - Equatable
    //
    // region

    @Override public boolean equals(Object o) {
        // Requires the other object to be this mutable class as well, so a plain ChatRoomMessage
        // with equal data is not equal when compared from this side.
        return o instanceof ChatRoomMutableMessage && super.equals(o);
    }

    // endregion // Equatable



    // MARK: - Modify
    //
    // region

    private boolean updateContent(String key, CountryLanguage value, String errorMessage) {
        // A null language is passed on as null, which removes the key rather than storing a
        // string.
        return updateContent(key, value == null ? null : value.toString(), errorMessage);
    }

    private boolean updateContent(String key, String value, String errorMessage) {
        // Edits the cached JSON in place; if there is none, nothing changes and the caller keeps
        // its old field value.
        JSONObject json = getCache();
        if (json == null) return false;

        if (value == null) {
            // Null means clear: the key is dropped so the re-encoded content no longer has it.
            json.remove(key);
        }
        else {
            try { json.put(key, value); }
            catch(JSONException e) {
                Logger.logError(getLogTag(), errorMessage, e);
                return false;
            }
        }

        // Re-encode the edited object as UTF-8 JSON so the stored content matches the changed key.
        _content = newContent(json);

        return true;
    }

    // endregion // Modify



    // MARK: - Content
    //
    // region

    private static byte[] newContent(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored by the compressor.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    private static byte[] newContent(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] newContent(String text) {
        byte[] content;
        try {
            JSONObject json = new JSONObject();
            json.put("text", text);

            // Only the first URL match is recorded. For example, text whose URL starts at index 4
            // and ends before index 15 stores a range of offset 4, length 11.
            Link link = newLink(text);
            if (link != null) {
                json.put("linkRange", link.range.toString());
                json.put("linkURI", link.uri.toString());
            }

            content = newContent(json);
        } catch (JSONException e) {
            Logger.logError(ChatRoomMutableMessage.class, "Failed to create text content.", e);
            // On a JSON failure the message gets empty content instead of throwing.
            content = new byte[] { };
        }
        return content;
    }

    private static byte[] newContent(Workflow workflow) {
        // A null encoding falls back to an empty array, so the base constructor gets empty content
        // rather than null.
        return Utilities.replaceIfNull(newContent(workflow.encodeContentData()), () -> new byte[]{});
    }

    private static byte[] newContent(WorkflowExecution workflowExecution) {
        return Utilities.replaceIfNull(newContent(workflowExecution.encodeContentData()), () -> new byte[]{});
    }

    private static Link newLink(String messageText) {
        // Empty text gives no link, so no link keys are written.
        if (Strings.isEmptyString(messageText)) return null;
        Matcher matcher = PatternsCompat.AUTOLINK_WEB_URL.matcher(messageText);
        if (!matcher.find()) return null;
        int offset = matcher.start();
        // The range is stored as start offset and length, not start and end.
        int length = matcher.end() - offset;
        return new Link(Uri.parse(matcher.group()), new Range(offset, length));
    }

    // endregion // Content



    // MARK: - Copying
    //
    // region

    @Override
    public ChatRoomMessage copy() {
        // Copies through the base class's CREATOR, so the result is built by ChatRoomMessage's
        // parcel path rather than this class's CREATOR.
        return Utilities.copy(this, ChatRoomMessage.CREATOR);
    }

    // endregion // Copying



}
