/*
 * Maps an operator JSON object (id, image, names, initials) through Jackson and ignores unknown
 * keys. The image arrives as Base64 text, optionally with a data-URL style prefix. setData decodes
 * it, re-encodes it as PNG and keeps those bytes. getImage turns the bytes into a Bitmap on demand
 * and caches it through a weak reference.
 */
package com.dorvano.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.jackfelle.jfkit.data.Strings;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("operator")
public class ExpertChatItem
{
    @JsonGetter("id")
    public String getOperatorID() { return this.mOperatorId; }

    @JsonSetter("id")
    public void setOperatorID(String value) { this.mOperatorId = value; }

    private String mOperatorId;

    @JsonGetter("image")
    public byte[] getData() { return this.mData; }

    @JsonSetter("image")
    public void setData(String value)
    {
        // Null or empty input leaves any earlier image bytes in place.
        if (!Strings.isNullOrEmptyString(value))
        {
            // The greedy pattern strips the leading run up to and including the last comma, e.g.
            // "data:image/jpeg;base64,AAAA" becomes "AAAA"; text with no comma is decoded whole.
            byte[] decoded = Base64.decode(
                value.replaceFirst("^.*,", ""),
                Base64.DEFAULT
            );

            if (decoded != null)
            {
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                    decoded,
                    0,
                    decoded.length
                );

                // Bytes that BitmapFactory cannot decode leave mData unchanged, so only images
                // Android can read are stored.
                if (bitmap != null)
                {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Re-encoding turns every stored image into PNG; PNG is lossless, so the
                    // quality argument of 100 has no effect.
                    bitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        stream
                    );

                    this.mData = stream.toByteArray();
                }
            }
        }
    }

    private byte[] mData;

    public Bitmap getImage()
    {
        // The weak cache lets the garbage collector reclaim the decoded Bitmap, which is then
        // rebuilt from mData on the next call.
        Bitmap result = this._image != null ? this._image.get() : null;

        if (result == null && this.getData() != null)
        {
            byte[] data = this.getData();

            result = BitmapFactory.decodeByteArray(data, 0, data.length);

            // A failed decode is not cached, so it is tried again on each call.
            if (result != null)
            {
                this._image = new WeakReference<>(result);
            }
        }

        return result;
    }

    private WeakReference<Bitmap> _image;

    @JsonGetter("last_name")
    public String getLastName() { return this.mLastName; }

    @JsonSetter("last_name")
    public void setLastName(String value) { this.mLastName = value; }

    private String mLastName;

    @JsonGetter("first_name")
    public String getFirstName() { return this.mFirstName; }

    @JsonSetter("first_name")
    public void setFirstName(String value) { this.mFirstName = value; }

    private String mFirstName;

    @JsonGetter("initials")
    public String getInitials() { return this.mInitials; }

    @JsonSetter("initials")
    public void setInitials(String value) { this.mInitials = value; }

    private String mInitials;
}
