/*
 * Holds one chat message whose raw byte payload is read according to its Type: image bytes are
 * decoded into a Bitmap, LEGACY_TEXT bytes are plain UTF-8 text, and the TEXT, LEGACY_LINK,
 * WORKFLOW and WORKFLOW_EXECUTION payloads are UTF-8 JSON. The getters derive values on demand.
 * The parsed JSON is kept in a soft reference and each derived value in a weak reference, so any
 * of them can be rebuilt after garbage collection. Nested value types and enums carry both the
 * integer used for storage and the string used on the network. The stored fields go to and from a
 * Parcel in one fixed order, and mutableCopy builds its copy through the mutable subclass's
 * creator.
 */
package com.dorvano.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.MutableCopying;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ChatRoomMessage
    extends AppObject
    implements MutableCopying, Parcelable {

    /**
     * Parsed JSON payload shared by every JSON-backed getter through getCache. Being soft, it can
     * be cleared under memory pressure, and the content is then parsed again on the next call.
     */
    private SoftReference<JSONObject> _cache;

    /**
     * Raw payload whose meaning depends on _type. It is written to the parcel and compared in
     * equals, while the derived values below are not.
     */
    protected @NonNull byte[] _content;
    protected @NonNull Date _date;
    protected @NonNull Direction _direction;
    protected boolean _needsUpdateStatusOnServer;
    protected @NonNull String _recipient;
    protected @NonNull RoomID _roomID;
    protected @NonNull String _sender;
    protected @NonNull Status _status;
    protected @NonNull Type _type;
    protected @NonNull String _uniqueID;
    
    /**
     * Weak memo slots for values derived from _content. Each getter fills its slot on first use
     * and re-derives the value once the slot is cleared. None of them is parcelled, hashed or
     * compared.
     */
    protected WeakReference<Bitmap> _image;
    protected WeakReference<Link> _link;
    protected WeakReference<String> _text;
    protected WeakReference<CountryLanguage> _textLanguage;
    protected WeakReference<String> _translatedText;
    protected WeakReference<CountryLanguage> _translatedTextLanguage;
    protected WeakReference<Workflow> _workflow;
    protected WeakReference<ChatRoomMessage.WorkflowExecution> _workflowExecution;
    
    /**
     * Parses the payload only for the types listed here and returns null for IMAGE and WRITING.
     * LEGACY_TEXT is listed, but getText reads LEGACY_TEXT bytes directly and never goes through
     * this cache.
     */
    protected JSONObject getCache() {

        final var type = getType();

        return (type == Type.TEXT ||
            type == Type.LEGACY_TEXT ||
            type == Type.LEGACY_LINK ||
            type == Type.WORKFLOW ||
            type == Type.WORKFLOW_EXECUTION)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(_cache),
                () -> {

                    // Decodes the bytes as UTF-8 before JSON parsing, so the stored JSON must be
                    // UTF-8 encoded.
                    final var cache= JSON.jsonObjectFromString(
                        new String(getContent(), StandardCharsets.UTF_8));
                    _cache = Utilities.softWrapObject(cache);
                    return cache;})
            : null;
    }
    /**
     * Keys of the JSON payload as it is stored in _content. The network encodings in Workflow and
     * WorkflowExecution use different literal keys, such as "_id" and "execution_id".
     */
    protected static final String LINK_RANGE_KEY = "linkRange";
    protected static final String LINK_URI_KEY = "linkURI";
    protected static final String TEXT_KEY = "text";
    protected static final String TEXT_LANGUAGE_KEY = "textLanguage";
    protected static final String TRANSLATED_TEXT_KEY = "translatedText";
    protected static final String TRANSLATED_TEXT_LANGUAGE_KEY = "translatedTextLanguage";
    protected static final String WORKFLOW_EXECUTION_ID_KEY = "workflowExecutionID";
    protected static final String WORKFLOW_EXECUTION_IS_SUBMITTED_KEY = "workflowExecutionIsSubmitted";
    protected static final String WORKFLOW_EXECUTION_WORKFLOW_KEY = "workflowExecutionWorkflow";
    protected static final String WORKFLOW_ID_KEY = "workflowID";
    protected static final String WORKFLOW_NAME_KEY = "workflowName";
    /**
     * Each constant carries an integer for persistence, a string for the server and a readable
     * label for toString. TEXT, LEGACY_LINK and LEGACY_TEXT all share the network value "Text".
     */
    public enum Type {

        IMAGE(1, "Image", "Image"),
        TEXT(4, "Text", "Text"),
        LEGACY_LINK(2, "Text", "Link (Legacy)"),
        LEGACY_TEXT(0, "Text", "Text (Legacy)"),
        WORKFLOW(5, "Workflow", "Workflow"),
        WORKFLOW_EXECUTION(6, "WorkflowExec", "Workflow Execution"),
        WRITING(-1, "Writing", "Writing");
        private final @NonNull String debugString;
        public final @NonNull String networkValue;
        public final int persistenceValue;
        /**
         * Skips both legacy constants so that "Text" always resolves to TEXT and never to a legacy
         * type. For example, get("Workflow") gives WORKFLOW and get(null) gives null.
         */
        public static @Nullable ChatRoomMessage.Type get(final @Nullable String value) {

            return (value == null)
                ? null
                : Utilities.seekEnumValue(
                    ChatRoomMessage.Type.values(),
                    type -> type != ChatRoomMessage.Type.LEGACY_LINK &&
                        type != ChatRoomMessage.Type.LEGACY_TEXT &&
                        type.networkValue.equals(value));
        }
        /**
         * Persistence values are all distinct, so at most one constant matches. For example, 2
         * gives LEGACY_LINK and -1 gives WRITING.
         */
        public static @Nullable ChatRoomMessage.Type get(final int value) {

            return Utilities.seekEnumValue(
                ChatRoomMessage.Type.values(),
                type -> type.persistenceValue == value);
        }
        Type(final int persistenceValue, final @NonNull String networkValue, final @NonNull String debugString) {

            this.debugString = debugString;
            this.networkValue = networkValue;
            this.persistenceValue = persistenceValue;
        }

        /**
         * Returns the debug label, for example "Link (Legacy)". It is neither the enum name nor
         * the network value, so don't use it for encoding.
         */
        @Override
        public @NonNull String toString() {

            return this.debugString;
        }
    }
    /**
     * A URI attached to a Range of the message text. getLink builds it from two string entries in
     * the JSON payload.
     */
    public static class Link extends AppObject {

        public final @NonNull Range range;
        public final @NonNull Uri uri;
        protected Link(final @NonNull Uri uri, final @NonNull Range range) {

            super(false);
            this.range = range;
            this.uri = uri;
        }

        /**
         * Sums the same two fields that equals compares, so equal links always hash equally.
         */
        @Override
        public int hashCode() {

            return Utilities.hashCode(this.range) +
                Utilities.hashCode(this.uri);
        }
        /**
         * The instanceof test comes first, so null or a foreign type returns false before the
         * cast.
         */
        @Override
        public boolean equals(final @Nullable Object object) {

            if (!(object instanceof ChatRoomMessage.Link)) {
                return false;
            }
            if (this == object) {
                return true;
            }

            final var that = (ChatRoomMessage.Link)object;
            if (!Utilities.areObjectsEqual(this.range, that.range)) {
                return false;
            }
            if (!Utilities.areObjectsEqual(this.uri, that.uri)) {
                return false;
            }
            return true;
        }
    }
    /**
     * Declaration order is not persistence order: DOUBLE_VIEWED has ordinal 0 but persistence
     * value 5. Code relying on ordinal() and code relying on persistenceValue will therefore
     * disagree.
     */
    public enum Status {

        DOUBLE_VIEWED(5, "DoubleViewed"),
        NOT_SENT(0, "NotSent"),
        FAILED(2, "Failed"),
        SENT(3, "Sent"),
        SERVER(1, "Server"),
        VIEWED(4, "Viewed");
        public final @NonNull String networkValue;
        public final int persistenceValue;
        /**
         * Matches with String.equals, so the lookup is case-sensitive. "Viewed" gives VIEWED,
         * "viewed" matches no constant, and null gives null.
         */
        public static @Nullable Status get(final @Nullable String value) {

            return (value == null)
                ? null
                : Utilities.seekEnumValue(
                    Status.values(),
                    status -> status.networkValue.equals(value));
        }
        public static @Nullable Status get(final int value) {

            return Utilities.seekEnumValue(
                Status.values(),
                status -> status.persistenceValue == value);
        }
        Status(final int persistenceValue, final @NonNull String networkValue) {

            this.networkValue = networkValue;
            this.persistenceValue = persistenceValue;
        }
    }
    /**
     * An ID and name pair with two JSON forms. The content form uses the workflowID and
     * workflowName keys and lives inside a message payload. The network form uses "_id" and
     * "name".
     */
    public static class Workflow extends AppObject implements Parcelable {

        public final @NonNull String name;
        /**
         * Placeholder used by WorkflowExecution when a parcel or JSON yields no workflow, so its
         * workflow field is never null.
         */
        public static final @NonNull ChatRoomMessage.Workflow EMPTY =
            new ChatRoomMessage.Workflow("", "");
        public final @NonNull String uniqueID;
        public Workflow(final @NonNull String uniqueID, final @NonNull String name) {

            super(false);
            this.name = name;
            this.uniqueID = uniqueID;
        }

        public static final @NonNull Parcelable.Creator<ChatRoomMessage.Workflow> CREATOR =
            new Parcelable.Creator<>() {

                @Override
                public @NonNull ChatRoomMessage.Workflow createFromParcel(final @NonNull Parcel parcel) {

                    return new ChatRoomMessage.Workflow(parcel);
                }

                @Override
                public @NonNull ChatRoomMessage.Workflow[] newArray(final int count) {

                    return new ChatRoomMessage.Workflow[count];
                }
            };
        /**
         * Reads name and then uniqueID, the same order writeToParcel writes them. A null string
         * becomes "".
         */
        public Workflow(final @NonNull Parcel parcel) {

            super(false);
            this.name = Utilities.replaceIfNull(
                parcel.readString(),
                "");
            this.uniqueID = Utilities.replaceIfNull(
                parcel.readString(),
                "");
        }

        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public int hashCode() {

            return Utilities.hashCode(this.name) +
                Utilities.hashCode(this.uniqueID);
        }
        @Override
        public boolean equals(final @Nullable Object object) {

            if (!(object instanceof ChatRoomMessage.Workflow)) {
                return false;
            }
            if (this == object) {
                return true;
            }

            final var that = (ChatRoomMessage.Workflow)object;
            if (!Utilities.areObjectsEqual(this.name, that.name)) {
                return false;
            }
            if (!Utilities.areObjectsEqual(this.uniqueID, that.uniqueID)) {
                return false;
            }
            return true;
        }
        /**
         * Returns null only when data is null. Otherwise it always builds a Workflow from whatever
         * JSON.getString yields for the two content keys.
         */
        public static @Nullable ChatRoomMessage.Workflow decodeContentData(
            final @Nullable JSONObject data) {

            if (data == null) {
                return null;
            }

            final var name = JSON.getString(data, WORKFLOW_NAME_KEY);
            final var uniqueID = JSON.getString(data, WORKFLOW_ID_KEY);
            return new ChatRoomMessage.Workflow(uniqueID, name);
        }
        /**
         * Falls back to an empty JSONObject if JSON.newJSONObject returns null, so the result is
         * never null. The keys match decodeContentData, so the two round-trip.
         */
        public @NonNull JSONObject encodeContentData() {

            return Utilities.replaceIfNull(
                JSON.newJSONObject(json -> {

                    json.put(WORKFLOW_ID_KEY, this.uniqueID);
                    json.put(WORKFLOW_NAME_KEY, this.name);
                }),
                () -> new JSONObject());
        }
        /**
         * Same as decodeContentData but with the network keys "name" and "_id".
         */
        public static @Nullable ChatRoomMessage.Workflow decodeNetworkData(
            final @Nullable JSONObject data) {

            if (data == null) {
                return null;
            }

            final var name = JSON.getString(data, "name");
            final var uniqueID = JSON.getString(data, "_id");
            return new ChatRoomMessage.Workflow(uniqueID, name);
        }
        public @NonNull JSONObject encodeNetworkData() {

            return Utilities.replaceIfNull(
                JSON.newJSONObject(json -> {

                    json.put("_id", this.uniqueID);
                    json.put("name", this.name);
                }),
                () -> new JSONObject());
        }

        /**
         * Must stay in step with the Parcel constructor: name first, then uniqueID.
         */
        @Override
        public void writeToParcel(final @NonNull Parcel parcel, final int flags) {

            parcel.writeString(this.name);
            parcel.writeString(this.uniqueID);
        }
    }
    /**
     * One run of a Workflow plus whether it was submitted. The nested workflow is encoded as a
     * sub-object in whichever JSON form the outer object uses.
     */
    public static class WorkflowExecution extends AppObject implements Parcelable {

        public final boolean isSubmitted;
        public final @NonNull String uniqueID;
        public final @NonNull ChatRoomMessage.Workflow workflow;
        public WorkflowExecution(
            final @NonNull String uniqueID,
            final @NonNull ChatRoomMessage.Workflow workflow,
            final boolean isSubmitted) {

            super(false);
            this.isSubmitted = isSubmitted;
            this.uniqueID = uniqueID;
            this.workflow = workflow;
        }
        public static final @NonNull Parcelable.Creator<ChatRoomMessage.WorkflowExecution> CREATOR =
            new Parcelable.Creator<>() {

                @Override
                public @NonNull ChatRoomMessage.WorkflowExecution createFromParcel(
                    final @NonNull Parcel parcel) {

                    return new ChatRoomMessage.WorkflowExecution(parcel);
                }

                @Override
                public @NonNull ChatRoomMessage.WorkflowExecution[] newArray(final int count) {

                    return new ChatRoomMessage.WorkflowExecution[count];
                }
            };
        /**
         * Reads isSubmitted, uniqueID and workflow in writeToParcel order. A null ID becomes ""
         * and a missing workflow becomes Workflow.EMPTY.
         */
        public WorkflowExecution(final @NonNull Parcel parcel) {

            super(false);
            this.isSubmitted = Utilities.readBooleanFromParcel(parcel);
            this.uniqueID = Utilities.replaceIfNull(
                parcel.readString(),
                "");
            this.workflow = Utilities.readTypedObjectFromParcel(
                parcel,
                ChatRoomMessage.Workflow.CREATOR,
                () -> ChatRoomMessage.Workflow.EMPTY);
        }

        @Override
        public int describeContents() {

            return 0;
        }

        /**
         * Covers the same three fields as equals, so equal executions hash equally.
         */
        @Override
        public int hashCode() {

            return Utilities.hashCode(this.isSubmitted) +
                Utilities.hashCode(this.uniqueID) +
                Utilities.hashCode(this.workflow);
        }
        @Override
        public boolean equals(final @Nullable Object object) {

            if (!(object instanceof ChatRoomMessage.WorkflowExecution)) {
                return false;
            }
            if (this == object) {
                return true;
            }

            final var that = (ChatRoomMessage.WorkflowExecution)object;
            if (this.isSubmitted != that.isSubmitted) {
                return false;
            }
            if (!Utilities.areObjectsEqual(this.uniqueID, that.uniqueID)) {
                return false;
            }
            if (!Utilities.areObjectsEqual(this.workflow, that.workflow)) {
                return false;
            }
            return true;
        }
        /**
         * A missing or undecodable workflow sub-object becomes Workflow.EMPTY, so any non-null
         * data gives an execution with a non-null workflow.
         */
        public static @Nullable ChatRoomMessage.WorkflowExecution decodeContentData(
            final @Nullable JSONObject data) {

            if (data == null) {
                return null;
            }

            final var isSubmitted = JSON.getBoolean(data, WORKFLOW_EXECUTION_IS_SUBMITTED_KEY);
            final var uniqueID = JSON.getString(data, WORKFLOW_EXECUTION_ID_KEY);
            final var workflow = Utilities.replaceIfNull(
                ChatRoomMessage.Workflow.decodeContentData(
                    JSON.getJSONObject(data, WORKFLOW_EXECUTION_WORKFLOW_KEY)),
                () -> ChatRoomMessage.Workflow.EMPTY);
            return new ChatRoomMessage.WorkflowExecution(uniqueID, workflow, isSubmitted);
        }
        /**
         * The nested workflow is written in content form as well. The result therefore looks like
         * {workflowExecutionID, workflowExecutionIsSubmitted, workflowExecutionWorkflow:
         * {workflowID, workflowName}}, which decodeContentData reads back.
         */
        public @NonNull JSONObject encodeContentData() {

            return Utilities.replaceIfNull(
                JSON.newJSONObject(json -> {

                    json.put(WORKFLOW_EXECUTION_ID_KEY, this.uniqueID);
                    json.put(WORKFLOW_EXECUTION_IS_SUBMITTED_KEY, this.isSubmitted);
                    json.put(WORKFLOW_EXECUTION_WORKFLOW_KEY, this.workflow.encodeContentData());
                }),
                () -> new JSONObject());
        }
        /**
         * Network form: "execution_id", "is_submitted" and a "workflow" sub-object that is itself
         * in network form ("_id" and "name").
         */
        public static @Nullable ChatRoomMessage.WorkflowExecution decodeNetworkData(
            final @Nullable JSONObject data) {

            if (data == null) {
                return null;
            }

            final var isSubmitted = JSON.getBoolean(data, "is_submitted");
            final var uniqueID = JSON.getString(data, "execution_id");
            final var workflow = Utilities.replaceIfNull(
                ChatRoomMessage.Workflow.decodeNetworkData(
                    JSON.getJSONObject(data, "workflow")),
                () -> ChatRoomMessage.Workflow.EMPTY);
            return new ChatRoomMessage.WorkflowExecution(uniqueID, workflow, isSubmitted);
        }
        public @NonNull JSONObject encodeNetworkData() {

            return Utilities.replaceIfNull(
                JSON.newJSONObject(json -> {

                    json.put("execution_id", this.uniqueID);
                    json.put("is_submitted", this.isSubmitted);
                    json.put("workflow", this.workflow.encodeNetworkData());
                }),
                () -> new JSONObject());
        }

        /**
         * The order must match the Parcel constructor. The workflow goes through the typed-object
         * helper so the reader can fall back to Workflow.EMPTY.
         */
        @Override
        public void writeToParcel(final @NonNull Parcel parcel, final int flags) {

            Utilities.writeBooleanToParcel(parcel, this.isSubmitted);
            parcel.writeString(this.uniqueID);
            Utilities.writeTypedObjectToParcel(parcel, this.workflow, flags);
        }
    }
    /**
     * Identifies a room by two codes. Two RoomIDs are equal when both codes match.
     */
    public static class RoomID extends AppObject implements Parcelable {

        public final @NonNull String companyCode;
        public final @NonNull String customerCode;
        public RoomID(final @NonNull String companyCode, final @NonNull String customerCode) {

            super(false);
            this.companyCode = companyCode;
            this.customerCode = customerCode;
        }

        public static final @NonNull Parcelable.Creator<ChatRoomMessage.RoomID> CREATOR =
            new Parcelable.Creator<>() {

                @Override
                public @NonNull ChatRoomMessage.RoomID createFromParcel(final @NonNull Parcel parcel) {

                    return new ChatRoomMessage.RoomID(parcel);
                }

                @Override
                public @NonNull ChatRoomMessage.RoomID[] newArray(final int count) {

                    return new ChatRoomMessage.RoomID[count];
                }
            };
        /**
         * Shared default used by new messages and by the parcel reader when no room was written.
         */
        public static final @NonNull ChatRoomMessage.RoomID EMPTY =
            new ChatRoomMessage.RoomID("", "");
        public RoomID(final @NonNull Parcel parcel) {

            super(false);
            this.companyCode = Utilities.replaceIfNull(
                parcel.readString(),
                "");
            this.customerCode = Utilities.replaceIfNull(
                parcel.readString(),
                "");
        }

        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public int hashCode() {

            return Utilities.hashCode(this.companyCode) +
                Utilities.hashCode(this.customerCode);
        }
        @Override
        public boolean equals(final @Nullable Object object) {

            if (!(object instanceof ChatRoomMessage.RoomID)) {
                return false;
            }
            if (this == object) {
                return true;
            }

            final var that = (ChatRoomMessage.RoomID)object;
            if (!Utilities.areObjectsEqual(this.companyCode, that.companyCode)) {
                return false;
            }
            if (!Utilities.areObjectsEqual(this.customerCode, that.customerCode)) {
                return false;
            }
            return true;
        }

        @Override
        public void writeToParcel(final @NonNull Parcel parcel, final int flags) {

            parcel.writeString(this.companyCode);
            parcel.writeString(this.customerCode);
        }
    }
    /**
     * New messages always start as OUTGOING.
     */
    public enum Direction {

        INCOMING_FROM_CUSTOMER,
        INCOMING_FROM_EXPERT,
        OUTGOING;
    }

    /**
     * Returns the stored array itself. Changing its bytes does not clear the memoized derived
     * values, which can then go stale.
     */
    public byte[] getContent() {

        return this._content;
    }

    public Date getDate() {

        return this._date;
    }

    public ChatRoomMessage.Direction getDirection() {

        return this._direction;
    }
    /**
     * Only IMAGE messages have an image; every other type returns null. If BitmapFactory cannot
     * decode the bytes it yields null, that null is returned, and decoding is tried again on the
     * next call.
     */
    public Bitmap getImage() {

        final var type = getType();

        return (type == Type.IMAGE)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._image),
                () -> {

                    final var content = getContent();
                    final var image = BitmapFactory.decodeByteArray(content, 0, content.length);
                    this._image = Utilities.weakWrapObject(image);
                    return image;})
            : null;
    }
    /**
     * Only TEXT and LEGACY_LINK carry a link. The link is built from two string entries of the
     * JSON payload.
     */
    public Link getLink() {

        final var type = getType();

        return (type == Type.TEXT || type == Type.LEGACY_LINK)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._link),
                () -> {

                    var link = (Link)null;

                    final var cache = getCache();
                    if (cache != null) {

                        final var range = JSON.optString(cache, LINK_RANGE_KEY);
                        final var uri = JSON.optString(cache, LINK_URI_KEY);
                        // Both the range and the URI must be present; if either is missing the
                        // result is null rather than a partial Link.
                        if (range != null && uri != null) {
                            link = new Link(Uri.parse(uri), new Range(range));
                        }
                    }

                    // A null result is also wrapped. Unwrapping it gives null again, so the next
                    // call repeats the lookup.
                    this._link = Utilities.weakWrapObject(link);
                    return link;})
            : null;
    }
    public boolean doesNeedUpdateStatusOnServer() {

        return this._needsUpdateStatusOnServer;
    }
    public String getRecipient() {

        return this._recipient;
    }
    public ChatRoomMessage.RoomID getRoomID() {

        return this._roomID;
    }
    public String getSender() {

        return this._sender;
    }
    public ChatRoomMessage.Status getStatus() {

        return this._status;
    }
    /**
     * LEGACY_TEXT takes the whole payload as UTF-8 text. TEXT and LEGACY_LINK read the "text"
     * entry of the JSON payload instead.
     */
    public String getText() {

        final var type = getType();

        return (type == Type.TEXT || type == Type.LEGACY_LINK || type == Type.LEGACY_TEXT)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._text),
                () -> {

                    var text = (String)null;

                    if (type == Type.LEGACY_TEXT) {
                        text = new String(getContent(), StandardCharsets.UTF_8);
                    } else {

                        final var cache = getCache();
                        if (cache != null) {
                            text = JSON.optString(cache, TEXT_KEY);
                        }
                    }

                    this._text = Utilities.weakWrapObject(text);
                    return text;})
            : null;
    }
    /**
     * Only TEXT carries a language. The stored string is passed to
     * CountryLanguage.newFromCountryLanguageString.
     */
    public CountryLanguage getTextLanguage() {

        final var type = getType();

        return (type == Type.TEXT)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._textLanguage),
                () -> {

                    var language = (CountryLanguage)null;

                    final var cache = getCache();
                    if (cache != null) {
                        language = CountryLanguage.newFromCountryLanguageString(
                            JSON.optString(cache, TEXT_LANGUAGE_KEY));
                    }

                    this._textLanguage = Utilities.weakWrapObject(language);
                    return language;})
            : null;
    }
    public ChatRoomMessage.Type getType() {

        return this._type;
    }
    /**
     * Only TEXT carries a translation; LEGACY_TEXT and LEGACY_LINK return null here.
     */
    public String getTranslatedText() {

        return getType() == Type.TEXT
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._translatedText),
                () -> {

                    var text = (String)null;

                    final var cache = getCache();
                    if (cache != null) {
                        text = JSON.optString(cache, TRANSLATED_TEXT_KEY);
                    }

                    this._translatedText = Utilities.weakWrapObject(text);
                    return text;})
            : null;
    }
    public CountryLanguage getTranslatedTextLanguage() {

        final var type = getType();

        return (type == Type.TEXT)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._translatedTextLanguage),
                () -> {

                    var language = (CountryLanguage)null;

                    final var cache = getCache();
                    if (cache != null) {
                        language = CountryLanguage.newFromCountryLanguageString(
                            JSON.optString(cache, TRANSLATED_TEXT_LANGUAGE_KEY));
                    }

                    this._translatedTextLanguage = Utilities.weakWrapObject(language);
                    return language;})
            : null;
    }
    public String getUniqueID() {

        return this._uniqueID;
    }
    /**
     * Decodes the entire JSON payload as a Workflow in content form, so workflow keys sit at the
     * top level. When the payload does not parse, null is returned without touching _workflow.
     */
    public ChatRoomMessage.Workflow getWorkflow() {

        return (getType() == Type.WORKFLOW)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._workflow),
                () -> {

                    final var cache = getCache();
                    if (cache == null) {
                        return null;
                    }

                    final var workflow = ChatRoomMessage.Workflow.decodeContentData(cache);
                    this._workflow = Utilities.weakWrapObject(workflow);
                    return workflow;})
            : null;
    }
    /**
     * Works like getWorkflow: the whole payload is decoded as a WorkflowExecution in content form.
     */
    public ChatRoomMessage.WorkflowExecution getWorkflowExecution() {

        return (getType() == Type.WORKFLOW_EXECUTION)
            ? Utilities.replaceIfNull(
                Utilities.unwrapObject(this._workflowExecution),
                () -> {

                    final var cache = getCache();
                    if (cache == null) {
                        return null;
                    }

                    final var workflowExecution = ChatRoomMessage.WorkflowExecution.decodeContentData(cache);
                    this._workflowExecution = Utilities.weakWrapObject(workflowExecution);
                    return workflowExecution;})
            : null;
    }
    /**
     * Creates an unsent outgoing message with empty sender and recipient and RoomID.EMPTY. The ID
     * is derived from the same Date stored in _date, so the ID's millisecond suffix equals
     * _date.getTime(). _needsUpdateStatusOnServer keeps its default of false.
     */
    protected ChatRoomMessage(final @NonNull byte[] content, final @NonNull Type type) {

        super(false);
        final var date = new Date();
        this._content = content;
        this._date = date;
        this._direction = Direction.OUTGOING;
        this._recipient = "";
        this._roomID = ChatRoomMessage.RoomID.EMPTY;
        this._sender = "";
        this._status = Status.NOT_SENT;
        this._type = type;
        this._uniqueID = newUniqueID(date);
    }

    /**
     * Returns this instance instead of a new object. A separate object comes only from
     * mutableCopy.
     */
    @Override
    public @NonNull ChatRoomMessage copy() {

        return this;
    }

    public static final @NonNull Parcelable.Creator<ChatRoomMessage> CREATOR =
        new Parcelable.Creator<>() {

            @Override
            public @NonNull ChatRoomMessage createFromParcel(final @NonNull Parcel parcel) {

                return new ChatRoomMessage(parcel);
            }

            @Override
            public @NonNull ChatRoomMessage[] newArray(final int count) {

                return new ChatRoomMessage[count];
            }
        };
    /**
     * Reads the fields in writeToParcel order. A missing content array becomes empty bytes,
     * missing strings become "", a missing room becomes RoomID.EMPTY, and a missing ID is
     * regenerated from the date just read.
     */
    public ChatRoomMessage(final @NonNull Parcel parcel) {

        super(false);
        this._content = Utilities.replaceIfNull(parcel.createByteArray(), () -> new byte[0]);
        final var date = this._date = Utilities.readDateFromParcel(parcel);
        this._direction = Utilities.readEnumFromParcel(parcel, Direction.class);
        this._needsUpdateStatusOnServer = Utilities.readBooleanFromParcel(parcel);
        this._recipient = Utilities.replaceIfNull(parcel.readString(), "");
        this._roomID = Utilities.readTypedObjectFromParcel(
            parcel,
            RoomID.CREATOR,
            () -> RoomID.EMPTY);
        this._sender = Utilities.replaceIfNull(parcel.readString(), "");
        this._status = Utilities.readEnumFromParcel(parcel, Status.class);
        this._type = Utilities.readEnumFromParcel(parcel, Type.class);
        this._uniqueID = Utilities.replaceIfNull(
            parcel.readString(),
            () -> newUniqueID(date));
    }

    @Override
    public int describeContents() {

        return 0;
    }

    /**
     * Adds the hashes of the same stored fields that equals compares. Memoized derived values are
     * left out.
     */
    @Override
    public int hashCode() {

        return Utilities.hashCode(this.getContent()) +
            Utilities.hashCode(this.getDate()) +
            Utilities.hashCode(this.getDirection()) +
            Utilities.hashCode(this.doesNeedUpdateStatusOnServer()) +
            Utilities.hashCode(this.getRecipient()) +
            Utilities.hashCode(this.getRoomID()) +
            Utilities.hashCode(this.getSender()) +
            Utilities.hashCode(this.getStatus()) +
            Utilities.hashCode(this.getType()) +
            Utilities.hashCode(this.getUniqueID());
    }
    /**
     * Compares the enum fields by identity first and the content bytes last.
     */
    @Override
    public boolean equals(final @Nullable Object object) {

        if (!(object instanceof ChatRoomMessage)) {
            return false;
        }
        if (this == object) {
            return true;
        }

        final var that = (ChatRoomMessage)object;
        if (this.getDirection() != that.getDirection()) {
            return false;
        }
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        if (this.getType() != that.getType()) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getDate(), that.getDate())) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getRecipient(), that.getRecipient())) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getRoomID(), that.getRoomID())) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getSender(), that.getSender())) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getUniqueID(), that.getUniqueID())) {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.getContent(), that.getContent())) {
            return false;
        }
        return true;
    }
    /**
     * Formats "<app ID>.<milliseconds>". For example, app ID "abc" and a date of 1700000000000 ms
     * give "abc.1700000000000". Two messages created in the same millisecond get the same ID.
     */
    public static String newUniqueID(final @NonNull Date date) {

        return String.format(
            Locale.getDefault(),
            "%s.%d",
            AppRoot.getSharedAppID(),
            date.getTime());
    }

    /**
     * Delegates to Utilities.copy with ChatRoomMutableMessage.CREATOR, so the copy is built by the
     * mutable subclass's creator.
     */
    @Override
    public @NonNull ChatRoomMutableMessage mutableCopy() {

        return Utilities.copy(this, ChatRoomMutableMessage.CREATOR);
    }

    /**
     * The order must match the Parcel constructor: content, date, direction, flag, recipient,
     * room, sender, status, type, then ID. Reordering either side corrupts every later field.
     */
    @Override
    public void writeToParcel(final @NonNull Parcel parcel, final int flags) {

        parcel.writeByteArray(this.getContent());
        Utilities.writeDateToParcel(parcel, this.getDate());
        Utilities.writeEnumToParcel(parcel, this.getDirection());
        Utilities.writeBooleanToParcel(parcel, this.doesNeedUpdateStatusOnServer());
        parcel.writeString(this.getRecipient());
        Utilities.writeTypedObjectToParcel(parcel, this.getRoomID(), flags);
        parcel.writeString(this.getSender());
        Utilities.writeEnumToParcel(parcel, this.getStatus());
        Utilities.writeEnumToParcel(parcel, this.getType());
        parcel.writeString(this.getUniqueID());
    }
}
