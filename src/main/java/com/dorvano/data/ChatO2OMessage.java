/*
 * Models one message of a one-to-one chat: its author, delivery state, kind, date, room and
 * identifier, plus content that depends on the kind, such as an image, or text with its language,
 * translations and a detected web link. Setting the text runs link detection again, so the stored
 * URI and its range follow the text without a separate call. The nested State and Type enums each
 * carry a string used on the network and an integer used for persistence, and their lookups turn
 * either form back into a value. Copying builds a separate message, duplicating the author and
 * link range and carrying over only the fields that fit the message type.
 */
package com.dorvano.data;

import android.net.Uri;

import androidx.core.util.PatternsCompat;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Language;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class ChatO2OMessage
    extends AppObject
    implements Copying
{
    //
    // Author
    //

    public static class Author
        extends AppObject
        implements Copying
    {
        //
        // Properties
        //

        private String _firstName;
        public String getFirstName() { return _firstName; }
        public void setFirstName(String value) { _firstName = value; }

        private String _identifier;
        public String getIdentifier() { return _identifier; }
        public void setIdentifier(String value) { _identifier = value; }

        private String _lastName;
        public String getLastName() { return _lastName; }
        public void setLastName(String value) { _lastName = value; }

        private boolean _operator;
        public boolean isOperator() { return _operator; }
        public void setOperator(boolean value) { _operator = value; }

        //
        // Derived
        //

        public String getDisplayName()
        {
            // Falls back to the identifier only when the name helper yields null, so an author
            // without a first or last name can still be labelled.
            String fullName = getFullName();
            return ((fullName != null) ? fullName : getIdentifier());
        }

        public String getFullName()
        {
            // The middle name slot is passed as null, so only the first and last names feed the
            // result.
            return Strings.newStringFromPersonName(getFirstName(), null, getLastName());
        }

        //
        // Construction
        //

        public Author()
        {
            super(false);
        }

        //
        // Copying
        //

        public Author copy()
        {
            // All four fields are strings or a primitive, so the copy shares no mutable state with
            // the original.
            Author result = new Author();
            result._firstName = _firstName;
            result._identifier = _identifier;
            result._lastName = _lastName;
            result._operator = _operator;
            return result;
        }
    }

    //
    // State
    //

    public enum State
    {
        //
        // Values
        //

        NOT_SENT("NotSent", 0),
        /**
         * Declaration order differs from the persistence values (FAILED is 2, SERVER is 1), so
         * stored integers must be mapped through getFromPersistenceValue and not through
         * ordinal().
         */
        FAILED("Failed", 2),
        SERVER("Server", 1),
        SENT("Sent", 3),
        VIEWED("Viewed", 4),
        DOUBLE_VIEWED("DoubleViewed", 5);

        private String _networkString;
        public String getNetworkString() { return _networkString; }

        private int _persistenceValue;
        public int getPersistenceValue() { return _persistenceValue; }

        //
        // Convenience
        //

        public static State getFromNetworkString(String value)
        {
            // Null or empty input returns null without scanning, and an unknown non-empty string
            // also ends at null.
            if (!Strings.isNullOrEmptyString(value))
            {
                for (State state : values())
                    if (state.getNetworkString().equals(value))
                        return state;
            }

            return null;
        }

        public static State getFromPersistenceValue(int value)
        {
            // A linear scan over all six values; an integer that no value carries, such as 6,
            // yields null.
            for (State state : values())
                if (state.getPersistenceValue() == value)
                    return state;

            return null;
        }

        //
        // Construction
        //

        State(String networkString, int persistenceValue)
        {
            _networkString = networkString;
            _persistenceValue = persistenceValue;
        }
    }

    //
    // Type
    //

    public enum Type
    {
        //
        // Values
        //

        AUDIO("Audio", 3),
        IMAGE("Image", 1),
        /**
         * Three values share the network string "Text", so only their persistence values 2, 0 and
         * 4 tell stored text messages apart.
         */
        LEGACY_LINK("Text", 2),
        LEGACY_TEXT("Text", 0),
        TEXT("Text", 4),
        WRITING("Writing", -1);

        private String _networkString;
        public String getNetworkString() { return _networkString; }

        private int _persistenceValue;
        public int getPersistenceValue() { return _persistenceValue; }

        //
        // Convenience
        //

        public static Type getFromNetworkString(String value)
        {
            if (!Strings.isNullOrEmptyString(value))
            {
                for (Type type : values())
                {
                    // The scan runs in declaration order, so "Text" first matches LEGACY_LINK, and
                    // the switch then turns it into TEXT; a message read from the network never
                    // gets a legacy type.
                    if (type.getNetworkString().equals(value))
                    {
                        switch (type)
                        {
                            case LEGACY_LINK:
                            case LEGACY_TEXT:
                                return TEXT;

                            case IMAGE:
                            case TEXT:
                                break;
                        }

                        // AUDIO and WRITING are not listed in the switch and, like IMAGE, are
                        // returned as matched.
                        return type;
                    }
                }
            }

            return null;
        }

        public static Type getFromPersistenceValue(int value)
        {
            // Unlike the network lookup, this keeps the legacy types: 0 gives LEGACY_TEXT and 2
            // gives LEGACY_LINK.
            for (Type type : values())
                if (type.getPersistenceValue() == value)
                    return type;

            return null;
        }

        //
        // Construction
        //

        Type(String networkString, int persistenceValue)
        {
            _networkString = networkString;
            _persistenceValue = persistenceValue;
        }
    }

    //
    // Properties
    //

    private Author _author;
    public Author getAuthor() { return _author; }
    public void setAuthor(Author value) { _author = value; }

    /**
     * A new message is dated at construction and starts with an empty identifier and room, state
     * NOT_SENT and type TEXT.
     */
    private Date _date = new Date();
    public Date getDate() { return _date; }
    public void setDate(Date value) { _date = value; }

    private String _identifier = "";
    public String getIdentifier() { return _identifier; }
    public void setIdentifier(String value) { _identifier = value; }

    private String _roomID = "";
    public String getRoomID() { return _roomID; }
    public void setRoomID(String value) { _roomID = value; }

    private State _state = State.NOT_SENT;
    public State getState() { return _state; }
    public void setState(State value) { _state = value; }

    private Type _type = Type.TEXT;
    public Type getType() { return _type; }
    public void setType(Type value) { _type = value; }

    //

    private Image _image;
    public Image getImage() { return _image; }
    public void setImage(Image value) { _image = value; }

    //

    private Language _language;
    public Language getLanguage() { return _language; }
    public void setLanguage(Language value) { _language = value; }

    private String _text;
    public String getText() { return _text; }

    public void setText(String value)
    {
        // Setting the same text again, null to null included, returns early, so link detection
        // runs only when the text changes.
        if (Utilities.areObjectsEqual(_text, value))
            return;

        _text = value;
        parseText();
    }

    private Map<Language, String> _translations = new HashMap<>();
    protected Map<Language, String> getTranslations() { return _translations; }

    private Uri _uri;
    public Uri getURI() { return _uri; }
    /**
     * These private setters are used only by parseText; copy assigns the fields directly.
     */
    private void setURI(Uri value) { _uri = value; }

    private Range _uriRange;
    public Range getURIRange() { return _uriRange; }
    private void setURIRange(Range value) { _uriRange = value; }

    //
    // Operations
    //

    private void parseText()
    {
        //region Validate Parameters

        String text = getText();

        // Null or empty text leaves any earlier URI and range as they were.
        if (Strings.isNullOrEmptyString(text))
            return;

        //endregion

        //region Discover URI

        Matcher matcher = PatternsCompat.AUTOLINK_WEB_URL.matcher(text);
        // Only the first web URL in the text is recorded; any later ones are ignored.
        if (!matcher.find())
            return;

        int start = matcher.start();
        int end = matcher.end();

        setURI(Uri.parse(matcher.group()));
        // Range holds the start index and a length, not the end index: a match from index 4 to 19
        // becomes Range(4, 15).
        setURIRange(new Range(start, (end - start)));

        //endregion
    }

    //
    // Construction
    //

    public ChatO2OMessage()
    {
        super(false);
    }

    //
    // Copying
    //

    public ChatO2OMessage copy()
    {
        //region Establish Old Message Data

        // Pool Data

        Author oldAuthor = _author;
        // Type-dependent fields are copied according to the type; image data is copied only for
        // IMAGE, and text, translations and link data only for TEXT and the legacy text types.
        Type oldType = _type;

        //endregion

        //region Create New Message

        ChatO2OMessage result = new ChatO2OMessage();

        //endregion

        //region Populate To-Type Independent Data

        // Pool Data

        Author newAuthor = ((oldAuthor != null) ? oldAuthor.copy() : null);

        // Update Properties

        result._author = newAuthor;
        // Date, state and type are assigned by reference, while the author above was duplicated,
        // so edits to the copy's author do not reach the original.
        result._date = _date;
        result._identifier = _identifier;
        result._roomID = _roomID;
        result._state = _state;
        result._type = _type;

        //endregion

        //region Populate To-Type Dependent Data

        if (oldType == Type.IMAGE)
        {
            // Update Properties

            result._image = _image;
        }
        else if ((oldType == Type.TEXT) || (oldType == Type.LEGACY_TEXT) || (oldType == Type.LEGACY_LINK))
        {
            // Pool Data

            Range newURIRange = ((_uriRange != null) ? _uriRange.copy() : null);

            // Update Properties

            result._language = _language;
            // Fields are set directly, not through setText, so the copy keeps the original URI and
            // range without parsing again.
            result._text = _text;
            // The entries go into the new message's own map, so later translation edits on either
            // message stay separate.
            result.importTranslations(_translations);
            result._uri = _uri;
            result._uriRange = newURIRange;
        }

        //endregion

        //region Finish Up

        return result;

        //endregion
    }

    public void clearTranslations()
    {
        getTranslations().clear();
    }

    public Map<Language, String> exportTranslations()
    {
        // Returns a snapshot, so changing the returned map does not affect the message.
        return new HashMap<>(getTranslations());
    }

    public Set<Language> getAvailableTranslationLanguages()
    {
        // This is the map's live key set: it reflects later changes, and removing a key from it
        // also removes that translation.
        return getTranslations().keySet();
    }

    public String getTranslation(Language language)
    {
        return getTranslations().get(language);
    }

    public void importTranslations(Map<Language, String> translations)
    {
        getTranslations().putAll(translations);
    }

    public void setTranslation(Language language, String translated)
    {
        Map<Language, String> translations = getTranslations();

        // Null removes the language instead of storing a null value, so a cleared translation
        // drops out of the available languages.
        if (translated == null)
            translations.remove(language);
        else
            translations.put(language, translated);
    }
}
