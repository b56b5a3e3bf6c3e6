/*
 * Reads an attached file's MIME type, size, original file name and attachments_todel value from a
 * JSON object once, in the constructor. It exposes them through getters and has no setters.
 */
package com.dorvano.data;

import com.dorvano.utilities.JSON;

import org.json.JSONObject;

/**
 * A representation of an attached file.
 */
public class Attachment {
    ////////////
    // Fields //
    ////////////
    private final String mime_type;
    private final long size;
    private final String fileNameOriginal;
    private final String attachments_todel;

    //////////////////
    // Constructors //
    //////////////////

    public Attachment(JSONObject json) {
        mime_type = JSON.optString(json, "mime_type");
        // Size is the only non-string field and is read with getLong rather than an optional
        // getter.
        size = JSON.getLong(json, "size");
        fileNameOriginal = JSON.optString(json, "file_name_original");
        attachments_todel = JSON.optString(json, "attachments_todel");
    }

    ///////////////
    // Accessors //
    ///////////////

    public String getMime_type() {
        return mime_type;
    }

    public long getSize() {
        return size;
    }

    public String getFileNameOriginal() {
        return fileNameOriginal;
    }

    public String getAttachments_todel() {
        return attachments_todel;
    }
}
