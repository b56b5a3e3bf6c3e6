/*
 * Read-only holder for the result of sending a text message: the message ID plus the detected
 * language, translated text and its language. These are the same three values that
 * ChatRoomMutableMessage's text setters take. All values are set once in the constructor and only
 * read afterwards.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;

public class ChatRoomSendTextMessageResult extends AppObject {

    private String _chatMessageID;
    public String getChatMessageID() {
        return _chatMessageID;
    }

    private CountryLanguage _textLanguage;
    public CountryLanguage getTextLanguage() {
        return _textLanguage;
    }

    private String _translatedText;
    public String getTranslatedText() {
        return _translatedText;
    }

    private CountryLanguage _translatedTextLanguage;
    public CountryLanguage getTranslatedTextLanguage() {
        return _translatedTextLanguage;
    }

    public ChatRoomSendTextMessageResult(String chatMessageID, CountryLanguage textLanguage, String translatedText, CountryLanguage translatedTextLanguage) {
        super(false);

        _chatMessageID = chatMessageID;
        _textLanguage = textLanguage;
        _translatedText = translatedText;
        _translatedTextLanguage = translatedTextLanguage;
    }

}
