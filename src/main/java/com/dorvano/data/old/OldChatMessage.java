/*
 * Holds one chat message in the legacy form, where the payload is a byte array whose meaning
 * depends on its Type: IMAGE holds PNG bytes, TEXT holds Gson JSON of OldChatMessageTextData,
 * LEGACY_TEXT holds plain UTF-8 text, LEGACY_LINK holds a JSON object with "text", "uri" and
 * "uriRange" keys, and the two workflow types hold JSON decoded by ChatRoomMessage. Jackson
 * setters fill the fields from server JSON, after which fillChatMessage derives sender, recipient
 * and the sent and received flags from the operator and customer objects. Getters decode the
 * payload on demand and cache the results in weak references. Static converters map messages,
 * lists and states to and from ChatRoomMessage.
 */
package com.dorvano.data.old;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.util.PatternsCompat;

import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.ExpertClientsItem;
import com.dorvano.data.Range;
import com.dorvano.data.UriAdapter;
import com.dorvano.logs.Logger;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.JSON;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Chat message in the legacy format, convertible to and from {@link ChatRoomMessage}.
 *
 * <p>Unknown JSON properties are ignored.</p>
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class OldChatMessage implements Cloneable {
	/**
	 * Delivery state whose numeric code does not follow declaration order (SERVER is 1, FAILED is
	 * 2); fromValue matches that code and fromString matches the display name.
	 */
	public static enum State {
		NOT_SENT(0),
		FAILED(2),
		SERVER(1),
		SENT(3),
		VIEWED(4),
		DOUBLE_VIEWED(5);

		private int _value;
		/**
		 * Linear search by code; an unknown code such as 7 returns null.
		 */
		public static State fromValue(int value) {
			for (State state : State.values()) {
				if (state.getValue() == value) {
					return state;
				}
			}
			return null;
		}

		/**
		 * Matches the toString names ignoring case, so "doubleviewed" gives DOUBLE_VIEWED; null or
		 * unknown input gives null because equalsIgnoreCase(null) is false.
		 */
		public static State fromString(String string) {
			for (State state : State.values()) {
				if (state.toString().equalsIgnoreCase(string)) {
					return state;
				}
			}
			return null;
		}

		private State(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		@Override
		public String toString() {
			// These names are what fromString, and so the JSON "state" property, must carry.
			switch (this) {
				case NOT_SENT: return "NotSent";
				case FAILED: return "Failed";
				case SERVER: return "Server";
				case SENT: return "Sent";
				case VIEWED: return "Viewed";
				case DOUBLE_VIEWED: return "DoubleViewed";
				default: return null;
			}
		}
	}

	/**
	 * Payload kind that decides how _data is read; codes and names work as in State.
	 */
	public static enum Type {
		TEXT(4),
		IMAGE(1),
		WORKFLOW(5),
		WORKFLOW_EXECUTION(6),
		LEGACY_LINK(2),
		LEGACY_TEXT(0);

		private int _value;
		public static Type fromValue(int value) {
			for (Type type : Type.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return null;
		}

		/**
		 * Used by setType for the JSON "type" property, so values with spaces and parentheses must
		 * match exactly apart from case, e.g. "text (legacy)".
		 */
		public static Type fromString(String string) {
			for (Type type : Type.values()) {
				if (type.toString().equalsIgnoreCase(string)) {
					return type;
				}
			}
			return null;
		}

		private Type(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}

		@Override
		public String toString() {
			switch (this) {
				case TEXT: return "Text";
				case IMAGE: return "Image";
				case WORKFLOW: return "Workflow";
				case WORKFLOW_EXECUTION: return "Workflow Execution";
				case LEGACY_LINK: return "Link (Legacy)";
				case LEGACY_TEXT: return "Text (Legacy)";
				// Cannot be reached for any declared constant, since each one has a case above.
				default: throw new IllegalStateException("wrong type");
			}
		}
	}

	/**
	 * Encodes and decodes OldChatMessageTextData payloads; the UriAdapter lets the Uri fields of
	 * that class round-trip through JSON.
	 */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Uri.class, new UriAdapter())
			.create();

	/**
	 * Keys read from the JSON object stored in a LEGACY_LINK payload.
	 */
	private static final String LINK_URI_KEY = "uri";

	private static final String LINK_URI_RANGE_KEY = "uriRange";

	private static final String LINK_TEXT_KEY = "text";

	private static final String TRANSLATION_KEY = "translations";

	private static final String LANGUAGE_KEY = "language";

	/**
	 * Filled from JSON and read only by fillChatMessage to work out sender and recipient.
	 */
	private ExpertClientsItem.ExpertMessage _operator;
	private ExpertClientsItem.Customer _customer;

	private boolean _fromOper;
	/**
	 * The one persistent copy of the payload; the weak-reference fields below are caches that
	 * getters rebuild from it.
	 */
	private byte[] _data;
	private Type _dataType;
	private String _typeString;
	private Date _date;
	private String _dateString;
	private String _textString;

	private String _recipient;
	private String _sender;
	/**
	 * True when there is no recipient; isSent likewise means there is no sender, and the
	 * converters treat a sent message as outgoing.
	 */
	private boolean _received;
	private boolean _sent;
	private boolean _sentFromOtherOperator;
	private String _companyCode;

	private boolean _shouldUpdateStateOnServer;

	private State _state;
	private String _uniqueID;
	private String _userCode;

	/**
	 * Each weak cache may be cleared by the garbage collector at any moment, so every getter
	 * checks for null and falls back to decoding _data.
	 */
	private WeakReference<Uri> _contentUri;

	private WeakReference<Uri> _uri;

	private WeakReference<Range> _uriRange;

	private WeakReference<String> _text;

	private WeakReference<OldChatMessageTranslation> _translation;

	private WeakReference<Bitmap> _image;

	public OldChatMessage() {
		// No-argument constructor for Jackson; the user code starts as an empty string, which
		// fillChatMessage keeps when the customer has no display name.
		_userCode = ""; // defaults to empty
	}

	/**
	 * Creates a new unsent image message; the bitmap is stored as PNG data.
	 */
	public static OldChatMessage newChatMessage(String uniqueId, Bitmap bitmap, String recipient, String sender, Date date, String companyCode, String userCode) {
		// PNG is lossless, so the quality argument of 100 has no effect on the bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] bytes = bos.toByteArray();
		OldChatMessage chatMessage = new OldChatMessage(uniqueId, Type.IMAGE, bytes, recipient, sender, date, companyCode, userCode, State.NOT_SENT);
		// Caching the source bitmap spares getImage a PNG decode while it stays reachable.
		chatMessage._image = new WeakReference<>(bitmap);
		return chatMessage;
	}

	/**
	 * Creates a new unsent text message; the first web URL in the text is stored as its link.
	 */
	public static OldChatMessage newChatMessage(String uniqueId, String text, String recipient, String sender, Date date, String companyCode, String userCode, OldChatMessageTranslation translation) throws UnsupportedEncodingException {
		Uri uri = null;
		Range range = null;
		// Only the first URL match becomes the link; a match covering characters 6 to 13 gives
		// start 6 and end 13, stored as Range(6, 7), that is start and length.
		if (!Strings.isEmptyString(text)) {
			Matcher matcher = PatternsCompat.AUTOLINK_WEB_URL.matcher(text);
			if (matcher.find()) {
				uri = Uri.parse(matcher.group());
				int start = matcher.start();
				int end = matcher.end();
				range = new Range(start, end - start);
			}
		}
		OldChatMessageTextData textData = new OldChatMessageTextData();
		textData.setText(text);
		textData.setUri(uri);
		textData.setRange(range);
		textData.setTranslation(translation);
		String textDataJsonString = GSON.toJson(textData);
		// Stored as UTF-8 JSON, the same form loadData parses back.
		byte[] bytes = textDataJsonString.getBytes(UTF_8);
		return new OldChatMessage(uniqueId, Type.TEXT, bytes, recipient, sender, date, companyCode, userCode, State.NOT_SENT);
	}

	/**
	 * Creates an outgoing image message (no sender).
	 */
	public static OldChatMessage newChatMessageWithRecipient(String uniqueId, Bitmap bitmap, String recipient, Date date, String companyCode, String userCode) {
		// A null sender makes the constructor set the sent flag to true.
		return newChatMessage(uniqueId, bitmap, recipient, null, date, companyCode, userCode);
	}

	/**
	 * Creates an outgoing text message (no sender).
	 */
	public static OldChatMessage newChatMessageWithRecipient(String uniqueId, String text, String recipient, Date date, String companyCode, String userCode) throws UnsupportedEncodingException {
		return newChatMessage(uniqueId, text, recipient, null, date, companyCode, userCode, null);
	}

	/**
	 * Creates an incoming image message (no recipient).
	 */
	public static OldChatMessage newChatMessageWithSender(String uniqueId, Bitmap bitmap, String sender, Date date, String companyCode, String userCode, OldChatMessageTranslation translation) {
		// A null recipient makes the constructor set the received flag to true.
		return newChatMessage(uniqueId, bitmap, null, sender, date, companyCode, userCode);
	}

	/**
	 * Creates an incoming text message (no recipient).
	 */
	public static OldChatMessage newChatMessageWithSender(String uniqueId, String text, String sender, Date date, String companyCode, String userCode, OldChatMessageTranslation translation) throws UnsupportedEncodingException {
		return newChatMessage(uniqueId, text, null, sender, date, companyCode, userCode, translation);
	}

	public OldChatMessage(String uniqueId, Type dataType, byte[] data, String recipient, String sender, Date date, String companyCode, String userCode) {
		this(uniqueId, dataType, data, recipient, sender, date, companyCode, userCode, State.NOT_SENT);
	}

	/**
	 * The flags come from emptiness: a null or "" recipient sets received, and a null or "" sender
	 * sets sent.
	 */
	public OldChatMessage(String uniqueId, Type dataType, byte[] data, String recipient, String sender, Date date, String companyCode, String userCode, State state) {
		_companyCode = companyCode;
		_data = data;
		_dataType = dataType;
		_date = date;

		_received = Strings.isNullOrEmptyString(recipient);
		_recipient = recipient;
		_sender = sender;
		_sent = Strings.isNullOrEmptyString(sender);
		_state = state;
		_uniqueID = uniqueId;
		_userCode = userCode;
	}

	/**
	 * Call after Jackson has filled the message; needs a customer and, when from_oper is true, an
	 * operator. For an operator message the recipient is the customer's name and the sender is
	 * cleared when the operator's ID equals the given uniqueId, which makes it outgoing; otherwise
	 * the sender is the operator's name. For a customer message the sender is the customer's name
	 * or "" and the recipient is null.
	 */
	public OldChatMessage fillChatMessage(String uniqueId) {
		if (getFromOper()) {
			_sentFromOtherOperator = true;
			_recipient = getCustomer().getDisplayName();
			if (getOperator().getUniqueID().equals(uniqueId)) {
				_sender = null;
			} else {
				_sender = getOperator().getDisplayName();
			}
		} else {
			_sender = (getCustomer().getDisplayName() == null) ? "" : getCustomer().getDisplayName();
			_userCode = (getCustomer().getDisplayName() == null) ? _userCode : getCustomer().getCode();
			_recipient = null;
		}
		// Unlike the constructor, this tests only for null, so a customer with no display name
		// gets sender "" and therefore sent false and received true.
		_received = !(_recipient != null);
		_sent = !(_sender != null);
		return this;
	}

	public String getCompanyCode() {
		return _companyCode;
	}

	public byte[] getData() {
		return _data;
	}

	/**
	 * The server sends only a base64 thumbnail under "attachment"; it is re-encoded as PNG so
	 * _data has the IMAGE format, and bytes that do not decode to a bitmap leave _data unchanged.
	 */
	@JsonSetter("attachment")
	public void setData(Attachment attachment) {
		String imgString = attachment.getThumbImg();
		if (!Strings.isNullOrEmptyString(imgString)) {
			byte[] decoded = Base64.decode(imgString, Base64.DEFAULT);
			if (decoded != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
				if (bitmap != null) {
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					_data = outputStream.toByteArray();
				}
			}
		}
	}

	public Type getDataType() {
		return _dataType;
	}

	public Date getDate() {
		return _date;
	}

	public boolean isReceived() {
		return _received;
	}

	public String getRecipient() {
		return _recipient;
	}

	public String getSender() {
		return _sender;
	}

	public boolean isSent() {
		return _sent;
	}

	public boolean isSentFromOtherOperator() {
		return _sentFromOtherOperator;
	}

	public void setSentFromOtherOperator(boolean value) {
		_sentFromOtherOperator = value;
	}

	public boolean getShouldUpdateStateOnServer() {
		return _shouldUpdateStateOnServer;
	}

	public void setShouldUpdateStateOnServer(boolean value) {
		_shouldUpdateStateOnServer = value;
	}

	/**
	 * Keeps the raw ISO 8601 string and stores the parsed Date as well.
	 */
	@JsonSetter("date")
	public void setDate(String dateString) {
		_dateString = dateString;
		_date = DateConverter.dateFromISO8601String(dateString);
	}

	@JsonSetter("from_oper")
	public void setFromOper(boolean value) {
		_fromOper = value;
	}

	@JsonGetter("from_oper")
	public boolean getFromOper() {
		return _fromOper;
	}

	@JsonSetter("operator")
	public void setOperator(ExpertClientsItem.ExpertMessage value) {
		_operator = value;
	}

	@JsonGetter("operator")
	public ExpertClientsItem.ExpertMessage getOperator() {
		return _operator;
	}

	@JsonSetter("customer")
	public void setCustomer(ExpertClientsItem.Customer value) {
		_customer  = value;
	}

	@JsonGetter("customer")
	public ExpertClientsItem.Customer getCustomer() {
		return _customer;
	}

	/**
	 * An unrecognised type string leaves _dataType null, so the type-checked getters return null.
	 */
	@JsonSetter("type")
	public void setType(String value) {
		_typeString = value;
		_dataType = Type.fromString(value);
	}

	/**
	 * Unknown or missing names set the state to null.
	 */
	@JsonSetter("state")
	public void setStateJson(String string) {
		_state = State.fromString(string);
	}

	@JsonGetter("state")
	public State getState() {
		return _state;
	}

	public void setState(State value) {
		_state = value;
	}

	@JsonGetter("_id")
	public String getUniqueID() {
		return _uniqueID;
	}

	@JsonSetter("_id")
	public void setUniqueId(String value) {
		_uniqueID = value;
	}

	public String getUserCode() {
		return _userCode;
	}

	public void setUserCode(String value) {
		_userCode = value;
	}

	/**
	 * Returns null for non-image types; otherwise decodes _data again whenever the cached bitmap
	 * has been collected, and caches the result only when decoding succeeds.
	 */
	public Bitmap getImage() {
		Type dataType = getDataType();
		if (dataType != Type.IMAGE) {
			return null;
		}
		Bitmap image = _image != null ? _image.get() : null;
		if (image == null && _data != null) {
			image = BitmapFactory.decodeByteArray(_data, 0, _data.length);
			if (image != null) {
				_image = new WeakReference<>(image);
			}
		}
		return image;
	}

	/**
	 * Read from the TEXT JSON payload; for any other type loadData returns null, and so does this.
	 */
	public Uri getContentUri() {
		Uri contentUri;
		if (Utilities.unwrapObject(_contentUri) == null) {
			OldChatMessageTextData textData = loadData();
			contentUri = textData != null ? textData.getContentUri() : null;
			_contentUri = textData != null ? new WeakReference<>(textData.getContentUri()) : null;
		} else {
			contentUri = _contentUri.get();
		}
		return contentUri;
	}

	/**
	 * Rewrites _data as text-data JSON with the new content URI, starting from an empty
	 * OldChatMessageTextData when the payload is not TEXT.
	 */
	public void setContentUri(Uri value) {
		_contentUri = new WeakReference<>(value);
		OldChatMessageTextData textData = loadData();
		if (textData == null) {
			textData = new OldChatMessageTextData();
		}
		textData.setContentUri(_contentUri.get());
		setTextData(textData);
	}

	/**
	 * TEXT always reads the payload afresh and ignores the cache; the legacy types use the cache,
	 * else decode the raw UTF-8 bytes. For LEGACY_LINK the "text" key is taken, and the whole
	 * payload serves as fallback, also after a logged parse failure. Other types give null.
	 */
	@JsonGetter("text")
	public String getText() {
		Type dataType = getDataType();
		if ((dataType != Type.TEXT) && (dataType != Type.LEGACY_TEXT) && (dataType != Type.LEGACY_LINK)) {
			return null;
		}
		String text = _text != null ? _text.get() : null;
		if ((dataType != Type.LEGACY_LINK) && (dataType != Type.LEGACY_TEXT)) {
			OldChatMessageTextData textData = loadData();
			text = textData != null ? textData.getText() : null;
		} else if (text == null) {
			text = new String(_data, UTF_8);
			if (dataType == Type.LEGACY_LINK) {
				try {
					text = JSON.optString(new JSONObject(text), LINK_TEXT_KEY, text);
				} catch (JSONException ex) {
					Logger.logError(this, String.format(Locale.US, "Failed to parse link info. [string = '%s']", text), ex);
				}
			}
		}
		if (text != null) {
			_text = new WeakReference<>(text);
		}
		return text;
	}

	/**
	 * Stores the text in the cache and then writes it into the JSON payload, keeping the other
	 * fields loadData returns.
	 */
	@JsonSetter("text")
	public void setText(String value) {
		_textString = value;
		_text = new WeakReference<>(_textString);
		OldChatMessageTextData textData = loadData();
		if (textData == null) {
			textData = new OldChatMessageTextData();
		}
		textData.setText(_text.get());
		setTextData(textData);
	}

	/**
	 * Same read-modify-write of the payload as setText, but for the translation.
	 */
	@JsonSetter("translation")
	public void setTranslation(OldChatMessageTranslation value) {
		_translation = new WeakReference<>(value);
		OldChatMessageTextData textData = loadData();
		if (textData == null) {
			textData = new OldChatMessageTextData();
		}
		textData.setTranslation(_translation.get());
		setTextData(textData);
	}

	/**
	 * Replaces _data wholesale, so callers first load the current text data to keep its other
	 * fields.
	 */
	public void setTextData(OldChatMessageTextData value) {
		String textDataJsonString = GSON.toJson(value);
		byte[] bytes = textDataJsonString.getBytes(UTF_8);
		_data = bytes;
	}

	/**
	 * The payload is parsed as JSON on every call; the result is not cached.
	 */
	public ChatRoomMessage.Workflow getWorkflow() {
		if (getDataType() != Type.WORKFLOW) {
			return null;
		}
		return ChatRoomMessage.Workflow.decodeContentData(JSON.jsonObjectFromString(new String(_data, UTF_8)));
	}

	public ChatRoomMessage.WorkflowExecution getWorkflowExecution() {
		if (getDataType() != Type.WORKFLOW_EXECUTION) {
			return null;
		}
		return ChatRoomMessage.WorkflowExecution.decodeContentData(JSON.jsonObjectFromString(new String(_data, UTF_8)));
	}

	/**
	 * LEGACY_LINK uses the cache, else parses the "uri" key, returning null after a logged parse
	 * failure; TEXT always reads the payload.
	 */
	public Uri getUri() {
		Type dataType = getDataType();
		if ((dataType != Type.LEGACY_LINK) && (dataType != Type.TEXT)) {
			return null;
		}
		Uri uri = _uri != null ? _uri.get() : null;
		if (dataType == Type.LEGACY_LINK) {
			if (uri == null) {
				String string = new String(_data, UTF_8);
				try {
					JSONObject json = new JSONObject(string);
					uri = Uri.parse(JSON.optString(json, LINK_URI_KEY));
				} catch (JSONException ex) {
					Logger.logError(this, String.format(Locale.US, "Failed to parse link info. [string = '%s']", string), ex);
				}
			}
		} else {
			OldChatMessageTextData textData = loadData();
			uri = textData != null ? textData.getUri() : null;
		}
		if (uri != null) {
			_uri = new WeakReference<>(uri);
		}
		return uri;
	}

	/**
	 * Only TEXT payloads are parsed, in full on each call; every other type gives null.
	 */
	private OldChatMessageTextData loadData() {
		OldChatMessageTextData data = null;
		if (_dataType == Type.TEXT) {
			String jsonString = new String(_data, UTF_8);
			data = GSON.fromJson(jsonString, OldChatMessageTextData.class);
		}
		return data;
	}

	/**
	 * Both link types try the cache first; LEGACY_LINK builds the range from the string under
	 * "uriRange", and TEXT takes it from the payload.
	 */
	public Range getUriRange() {
		Type dataType = getDataType();
		if ((dataType != Type.LEGACY_LINK) && (dataType != Type.TEXT)) {
			return null;
		}
		Range range = _uriRange != null ? _uriRange.get() : null;
		if (range == null) {
			if (dataType == Type.LEGACY_LINK) {
				String string = new String(_data, UTF_8);
				try {
					JSONObject jsonObject = new JSONObject(string);
					range = new Range(JSON.getString(jsonObject, LINK_URI_RANGE_KEY));
				} catch (JSONException ex) {
					Logger.logError(this, String.format(Locale.US, "Failed to parse link info. [string = '%s']",
							string), ex);
				}
			} else if (dataType == Type.TEXT) {
				OldChatMessageTextData textData = loadData();
				range = textData != null ? textData.getRange() : range;
			}
			if (range != null) {
				_uriRange = new WeakReference<>(range);
			}
		}
		return range;
	}

	/**
	 * A live cached translation wins; otherwise it comes from the payload, and for non-TEXT types
	 * the cache is cleared and null returned.
	 */
	public OldChatMessageTranslation getTranslation() {
		if (Utilities.unwrapObject(_translation) != null) {
			return _translation.get();
		}
		OldChatMessageTextData textData = loadData();
		_translation = textData != null ? new WeakReference<>(textData.getTranslation()) : null;
		return textData != null ? textData.getTranslation() : null;
	}

	/**
	 * Object.clone is shallow, so the copy shares the _data array and the weak-reference caches.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Yields null when the payload decodes to nothing, for example an IMAGE whose bytes are not a
	 * bitmap. The shared fields are copied only once a message exists.
	 */
	public static ChatRoomMessage newChatRoomMessageFromOldChatMessage(OldChatMessage value) {
		if (value == null) {
			return null;
		}
		ChatRoomMutableMessage message = null;
		Type type = value.getDataType();
		switch (type) {
			case IMAGE: {
				Bitmap image = value.getImage();
				if (image != null) {
					message = ChatRoomMutableMessage.newImageMessage(image);
				}
				break;
			}
			case LEGACY_LINK:
			case LEGACY_TEXT:
			case TEXT: {
				String text = value.getText();
				if (text != null) {
					message = ChatRoomMutableMessage.newTextMessage(text);
				}
				if (message != null) {
					// The language strings of the legacy translation become CountryLanguage values
					// for both the source and the translated text.
					OldChatMessageTranslation oldTranslation = value.getTranslation();
					if (oldTranslation != null) {
						CountryLanguage textLanguage = CountryLanguage.newFromCountryLanguageString(oldTranslation.getFrom());
						message.setTextLanguage(textLanguage);
						message.setTranslatedText(oldTranslation.getText());
						CountryLanguage translatedTextLanguage = CountryLanguage.newFromCountryLanguageString(oldTranslation.getTo());
						message.setTranslatedTextLanguage(translatedTextLanguage);
					}
				}
				break;
			}
			case WORKFLOW: {
				message = Utilities.ifLet(value.getWorkflow(), (Utilities.IfLetGetBlock<ChatRoomMessage.Workflow, ChatRoomMutableMessage>) ChatRoomMutableMessage::newWorkflowMessage);
				break;
			}
			case WORKFLOW_EXECUTION: {
				message = Utilities.ifLet(value.getWorkflowExecution(), (Utilities.IfLetGetBlock<ChatRoomMessage.WorkflowExecution, ChatRoomMutableMessage>) ChatRoomMutableMessage::newWorkflowExecutionMessage);
				break;
			}
		}
		if (message != null) {
			message.setDate(value.getDate());
			// No sender means OUTGOING; otherwise the other-operator flag chooses between an
			// expert and a customer as the source.
			ChatRoomMessage.Direction direction = value.isSent() ? ChatRoomMessage.Direction.OUTGOING : (
					value.isSentFromOtherOperator() ? ChatRoomMessage.Direction.INCOMING_FROM_EXPERT :
							ChatRoomMessage.Direction.INCOMING_FROM_CUSTOMER
			);
			message.setDirection(direction);
			message.setNeedsUpdateStatusOnServer(value.getShouldUpdateStateOnServer());
			message.setRecipient(value.getRecipient());
			ChatRoomMessage.RoomID roomID = new ChatRoomMessage.RoomID(value.getCompanyCode(), value.getUserCode());
			message.setRoomID(roomID);
			message.setSender(value.getSender());
			ChatRoomMessage.Status status = OldChatMessage.chatRoomMessageStatusFromOldChatMessageState(value.getState());
			message.setStatus(status);
			message.setUniqueID(value.getUniqueID());
		}
		return message;
	}

	/**
	 * Messages that convert to null are dropped, so the result can be shorter; a null list gives
	 * null.
	 */
	public static List<ChatRoomMessage> newChatRoomMessagesFromOldChatMessages(List<OldChatMessage> value) {
		if (value == null) {
			return null;
		}
		List<ChatRoomMessage> messages = new ArrayList<>(value.size());
		for (OldChatMessage oldChatMessage : value) {
			ChatRoomMessage message = newChatRoomMessageFromOldChatMessage(oldChatMessage);
			if (message != null) {
				messages.add(message);
			}
		}
		return messages;
	}

	/**
	 * Types with no legacy counterpart give null. The room ID must be non-null, since its company
	 * and customer codes are read directly.
	 */
	public static OldChatMessage newOldChatMessageFromChatRoomMessage(ChatRoomMessage value, boolean operatesOperatorList) {
		if (value == null) {
			return null;
		}
		Type type;
		boolean loadTranslation = false;
		switch (value.getType()) {
			case IMAGE: {
				type = Type.IMAGE;
				break;
			}
			case LEGACY_LINK: {
				type = Type.LEGACY_LINK;
				loadTranslation = true;
				break;
			}
			case LEGACY_TEXT: {
				type = Type.LEGACY_TEXT;
				loadTranslation = true;
				break;
			}
			case TEXT: {
				type = Type.TEXT;
				loadTranslation = true;
				break;
			}
			case WORKFLOW: {
				type = Type.WORKFLOW;
				break;
			}
			case WORKFLOW_EXECUTION: {
				type = Type.WORKFLOW_EXECUTION;
				break;
			}
			default: {
				return null;
			}
		}
		ChatRoomMessage.RoomID roomID = value.getRoomID();
		String companyCode = roomID.companyCode;
		byte[] data = newOldChatMessageDataFromChatRoomMessage(value);
		Date date = value.getDate();
		String uniqueID = value.getUniqueID();
		String recipient = value.getRecipient();
		String sender = value.getSender();
		State state = oldChatMessageStateFromChatRoomMessageStatus(value.getStatus());
		String userCode = roomID.customerCode;
		OldChatMessageTranslation translation = null;
		if (loadTranslation) {
			CountryLanguage textLanguage = value.getTextLanguage();
			String translatedText = value.getTranslatedText();
			CountryLanguage translatedTextLanguage = value.getTranslatedTextLanguage();
			// A translation is built only when the source language, the translated text and its
			// language are all present.
			if ((textLanguage != null) && (translatedText != null) && (translatedTextLanguage != null)) {
				translation = new OldChatMessageTranslation(textLanguage.toString(), translatedTextLanguage.toString(), translatedText);
			}
		}
		OldChatMessage message = new OldChatMessage(uniqueID, type, data, recipient, sender, date, companyCode, userCode, state);
		// The expert direction is kept only when the caller works on the operator list; otherwise
		// the message is marked as not from another operator.
		message.setSentFromOtherOperator(
				operatesOperatorList && (value.getDirection() == ChatRoomMessage.Direction.INCOMING_FROM_EXPERT));
		message.setShouldUpdateStateOnServer(value.doesNeedUpdateStatusOnServer());
		// Only TEXT payloads hold JSON with a translation slot; this rewrites _data with the
		// translation added.
		if (loadTranslation && (type == Type.TEXT)) {
			message.setTranslation(translation);
		}
		return message;
	}

	/**
	 * When the message has a link, the payload is rebuilt as text-data JSON with text, range and
	 * URI; otherwise the message's raw content is used as is.
	 */
	private static byte[] newOldChatMessageDataFromChatRoomMessage(ChatRoomMessage message) {
		byte[] oldChatMessageData = null;
		ChatRoomMessage.Link link = message.getLink();
		if (link != null) {
			OldChatMessageTextData textData = new OldChatMessageTextData();
			textData.setText(message.getText());
			textData.setRange(link.range);
			textData.setUri(link.uri);
			String textDataJsonString = GSON.toJson(textData);
			byte[] newTextData = textDataJsonString.getBytes(UTF_8);
			oldChatMessageData = newTextData;
		}
		return oldChatMessageData == null ? message.getContent() : oldChatMessageData;
	}

	/**
	 * Same drop-nulls rule as the reverse list conversion.
	 */
	public static List<OldChatMessage> newOldChatMessagesFromChatRoomMessages(List<ChatRoomMessage> value, boolean operatesOperatorList) {
		if (value == null) {
			return null;
		}
		List<OldChatMessage> messages = new ArrayList<>(value.size());
		for (ChatRoomMessage message : value) {
			OldChatMessage oldMessage = newOldChatMessageFromChatRoomMessage(message, operatesOperatorList);
			if (oldMessage != null) {
				messages.add(oldMessage);
			}
		}
		return messages;
	}

	/**
	 * Every constant maps by name, with NOT_SENT caught by the default; a null state makes the
	 * switch throw NullPointerException.
	 */
	public static ChatRoomMessage.Status chatRoomMessageStatusFromOldChatMessageState(OldChatMessage.State state) {
		switch (state) {
			case DOUBLE_VIEWED: {
				return ChatRoomMessage.Status.DOUBLE_VIEWED;
			}
			case FAILED: {
				return ChatRoomMessage.Status.FAILED;
			}
			case SENT: {
				return ChatRoomMessage.Status.SENT;
			}
			case SERVER: {
				return ChatRoomMessage.Status.SERVER;
			}
			case VIEWED: {
				return ChatRoomMessage.Status.VIEWED;
			}
			default: {
				return ChatRoomMessage.Status.NOT_SENT;
			}
		}
	}

	/**
	 * Mirror of the mapping above; statuses without a case become NOT_SENT, and a null status
	 * throws NullPointerException.
	 */
	public static OldChatMessage.State oldChatMessageStateFromChatRoomMessageStatus(ChatRoomMessage.Status status) {
		switch (status) {
			case DOUBLE_VIEWED: {
				return OldChatMessage.State.DOUBLE_VIEWED;
			}
			case FAILED: {
				return OldChatMessage.State.FAILED;
			}
			case SENT: {
				return OldChatMessage.State.SENT;
			}
			case SERVER: {
				return OldChatMessage.State.SERVER;
			}
			case VIEWED: {
				return OldChatMessage.State.VIEWED;
			}
			default: {
				return OldChatMessage.State.NOT_SENT;
			}
		}
	}

	/**
	 * Jackson holder for the "attachment" object; only "thumb_img", the base64 image read by
	 * setData, is kept.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	private static class Attachment {
		private String _thumb_img;

		@JsonGetter("thumb_img")
		public String getThumbImg() {
			return _thumb_img;
		}

		@JsonSetter("thumb_img")
		public void setThumbImg(String value) {
			_thumb_img = value;
		}
	}
}
