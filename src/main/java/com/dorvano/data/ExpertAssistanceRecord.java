/*
 * Holds one immutable assistance entry (customer code, date, text) and converts lists of them to
 * and from org.json structures for persistence. Decoding runs from the array to the per-object
 * decoder and drops any element that yields no record. The V5 decoders read an older key set that
 * has no date. Encoding goes through the instance encodePersistenceData and writes the current
 * keys, so saved data is read back with decodePersistenceData, not the V5 variants. Equality and
 * hashing cover all three fields.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpertAssistanceRecord extends AppObject implements Copying
{
    public final String customerCode;
    public final Date date;
    public final String text;

    public ExpertAssistanceRecord(String customerCode, Date date, String text)
    {
        this.customerCode = customerCode;
        this.date = date;
        this.text = text;
    }

    @Override
    public int hashCode()
    {
        // Adds up the hash of each field, so it agrees with equals, which compares the same three
        // fields; the order of the terms does not change the result.
        return Utilities.hashCode(this.customerCode) + Utilities.hashCode(this.date) + Utilities.hashCode(this.text);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test also rejects null before the cast below.
        if (!(obj instanceof ExpertAssistanceRecord))
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        ExpertAssistanceRecord o = (ExpertAssistanceRecord)obj;

        if (!Utilities.areObjectsEqual(this.customerCode, o.customerCode))
        {
            return false;
        }

        if (!Utilities.areObjectsEqual(this.date, o.date))
        {
            return false;
        }

        return Utilities.areObjectsEqual(this.text, o.text);
    }

    public static List<ExpertAssistanceRecord> decodePersistenceData(JSONArray jsonArray)
    {
        // A null array gives null, not an empty list; an array whose entries all fail to decode
        // gives an empty list.
        if (jsonArray == null) { return null; }

        int count = jsonArray.length();

        // The input count is only an upper bound; entries that are skipped leave the list shorter.
        List<ExpertAssistanceRecord> decodedData = new ArrayList<>(count);

        for (int i = 0; i < count; ++i)
        {
            JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);

            ExpertAssistanceRecord record = decodePersistenceData(jsonObject);

            // Entries that decode to null are skipped, so one bad element does not fail the whole
            // list.
            if (record != null)
            {
                decodedData.add(record);
            }
        }

        return decodedData;
    }

    public static ExpertAssistanceRecord decodePersistenceData(JSONObject jsonObject)
    {
        if (jsonObject == null) { return null; }

        String customerCode = JSON.optString(jsonObject, PersistenceKeys.CUSTOMER_CODE);

        // A record without a customer code is rejected outright.
        if (customerCode == null) { return null; }

        // The date must be stored as ISO 8601 text, the same form encodePersistenceData writes; a
        // date that does not convert rejects the record.
        Date dateValue = DateConverter.dateFromISO8601String(JSON.optString(jsonObject, PersistenceKeys.DATE));

        if (dateValue == null) { return null; }

        // Text is optional and may be null in the result.
        String text = JSON.optString(jsonObject, PersistenceKeys.TEXT);

        return new ExpertAssistanceRecord(customerCode, dateValue, text);
    }

    public static List<ExpertAssistanceRecord> decodePersistenceDataV5(JSONArray jsonArray)
    {
        if (jsonArray == null) { return null; }

        int count = jsonArray.length();

        List<ExpertAssistanceRecord> decodedData = new ArrayList<>(count);

        for (int i = 0; i < count; ++i)
        {
            JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);

            ExpertAssistanceRecord record = decodePersistenceDataV5(jsonObject);

            if (record != null)
            {
                decodedData.add(record);
            }
        }

        return decodedData;
    }

    public static ExpertAssistanceRecord decodePersistenceDataV5(JSONObject jsonObject)
    {
        if (jsonObject == null) { return null; }

        // The V5 layout stores the code under a different key and the text under displayName.
        String customerCode = JSON.optString(jsonObject, PersistenceKeys.V5.CUSTOMER_CODE);

        if (customerCode == null) { return null; }

        String text = JSON.optString(jsonObject, PersistenceKeys.V5.TEXT);

        // V5 data carries no date, so the record is stamped with the time of decoding; decoding
        // the same data twice gives records whose dates differ, so they are not equal.
        return new ExpertAssistanceRecord(customerCode, new Date(), text);
    }

    public static JSONArray encodePersistenceData(List<ExpertAssistanceRecord> data)
    {
        if (data == null) { return null; }

        JSONArray jsonArray = new JSONArray();

        // Each element is dereferenced, so the list must not contain null.
        for (ExpertAssistanceRecord item : data)
        {
            jsonArray.put(item.encodePersistenceData());
        }

        return jsonArray;
    }

    public static JSONObject encodePersistenceData(ExpertAssistanceRecord record)
    {
        return record == null ? null : record.encodePersistenceData();
    }

    public JSONObject encodePersistenceData()
    {
        // Builds the object through JSON.newJSONObject, with JSONObject::new as the fallback
        // supplier for a null result.
        return Utilities.replaceIfNull(
            JSON.newJSONObject(
                (instance) ->
                {
                    instance.put(PersistenceKeys.CUSTOMER_CODE, this.customerCode);
                    // The date is written as ISO 8601 text, which decodePersistenceData parses
                    // back.
                    instance.put(PersistenceKeys.DATE, DateConverter.localizedISO8601StringFromDate(this.date));
                    instance.put(PersistenceKeys.TEXT, this.text);
                }
            ),
            JSONObject::new
        );
    }

    @Override
    public ExpertAssistanceRecord copy()
    {
        // Returns this instance rather than a new one; all fields are final references.
        return this;
    }

    private static abstract class PersistenceKeys
    {
        public static final String CUSTOMER_CODE = "customer_code";
        public static final String DATE = "date";
        public static final String TEXT = "text";

        /**
         * Older key names; this layout has no date key.
         */
        public static abstract class V5
        {
            public static final String CUSTOMER_CODE = "code";
            public static final String TEXT = "displayName";
        }
    }
}
