/*
 * Mutable holder for one text chat message: its text, a Range, an optional translation and a
 * content Uri, each read and written through plain accessors that check nothing.
 */
package com.dorvano.data.old;

import android.net.Uri;

import com.dorvano.data.Range;

/**
 * Old data structure for a textual chat message.
 */
public class OldChatMessageTextData {

  private Range range;

  private String text;

  private OldChatMessageTranslation translation;

  /**
   * Backs both the getContentUri/setContentUri and getUri/setUri pairs, so either setter
   * overwrites what the other stored.
   */
  private Uri uri;

  public Uri getContentUri() {
    return uri;
  }

  public void setContentUri(Uri contentUri) {
    uri = contentUri;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTranslation(OldChatMessageTranslation translation) {
    this.translation = translation;
  }

  public String getText() {
    return text;
  }

  public OldChatMessageTranslation getTranslation() {
    return translation;
  }

  public Uri getUri() {
    return uri;
  }

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public Range getRange() {
    return range;
  }

  public void setRange(Range range) {
    this.range = range;
  }
}
