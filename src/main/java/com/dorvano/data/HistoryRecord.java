/*
 * Holds one immutable history entry (date plus customer, company and expert names) and converts
 * lists of them to and from org.json for persistence. Arrays decode element by element through the
 * object decoder, and elements that yield null are dropped. The V5 decoders read an older layout
 * that names fields differently, stores the date as a number and allows a missing customer name.
 * Encoding always writes the current layout with an ISO 8601 date, which only
 * decodePersistenceData reads back. Equality and hashing cover all four fields.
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

public class HistoryRecord extends AppObject implements Copying
{
    public final String companyName;
    public final String customerName;
    public final Date date;
    public final String expertName;

    /**
     * The parameter order (date, customer, company, expert) differs from the field declaration
     * order; the decoders pass values in this order.
     */
    public HistoryRecord(Date date, String customerName, String companyName, String expertName)
    {
        this.companyName = companyName;
        this.customerName = customerName;
        this.date = date;
        this.expertName = expertName;
    }

    @Override
    public int hashCode()
    {
        // Adds up the four field hashes, matching the fields that equals compares.
        return Utilities.hashCode(this.companyName) + Utilities.hashCode(this.customerName) + Utilities.hashCode(this.date) + Utilities.hashCode(this.expertName);
    }

    @Override
    public boolean equals(Object obj)
    {
        // The instanceof test also rejects null before the cast.
        if (!(obj instanceof HistoryRecord))
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        HistoryRecord o = (HistoryRecord)obj;

        if (!Utilities.areObjectsEqual(this.companyName, o.companyName))
        {
            return false;
        }

        if (!Utilities.areObjectsEqual(this.customerName, o.customerName))
        {
            return false;
        }

        if (!Utilities.areObjectsEqual(this.expertName, o.expertName))
        {
            return false;
        }

        return Utilities.areObjectsEqual(this.date, o.date);

    }

    public static List<HistoryRecord> decodePersistenceData(JSONArray jsonArray)
    {
        // A null array gives null; an array with no decodable entries gives an empty list.
        if (jsonArray == null) { return null; }

        int count = jsonArray.length();

        List<HistoryRecord> decodedData = new ArrayList<>(count);

        for (int i = 0; i < count; ++i)
        {
            JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);

            HistoryRecord record = decodePersistenceData(jsonObject);

            // Entries that decode to null are skipped, so one bad element does not drop the rest.
            if (record != null)
            {
                decodedData.add(record);
            }
        }

        return decodedData;
    }

    public static HistoryRecord decodePersistenceData(JSONObject jsonObject)
    {
        if (jsonObject == null) { return null; }

        String companyName = JSON.optString(jsonObject, PersistenceKeys.COMPANY_NAME);

        // All four values are required in this layout; the first one missing makes the whole
        // result null.
        if (companyName == null) { return null; }

        String customerName = JSON.optString(jsonObject, PersistenceKeys.CUSTOMER_NAME);

        if (customerName == null) { return null; }

        // The date must be ISO 8601 text, the form encodePersistenceData writes.
        Date dateValue = DateConverter.dateFromISO8601String(JSON.optString(jsonObject, PersistenceKeys.DATE));

        if (dateValue == null) { return null; }

        String expertName = JSON.optString(jsonObject, PersistenceKeys.EXPERT_NAME);

        if (expertName == null) { return null; }

        return new HistoryRecord(dateValue, customerName, companyName, expertName);
    }

    public static List<HistoryRecord> decodePersistenceDataV5(JSONArray jsonArray)
    {
        if (jsonArray == null) { return null; }

        int count = jsonArray.length();

        List<HistoryRecord> decodedData = new ArrayList<>(count);

        for (int i = 0; i < count; ++i)
        {
            JSONObject jsonObject = JSON.optJSONObject(jsonArray, i);

            HistoryRecord record = decodePersistenceDataV5(jsonObject);

            if (record != null)
            {
                decodedData.add(record);
            }
        }

        return decodedData;
    }

    public static HistoryRecord decodePersistenceDataV5(JSONObject jsonObject)
    {
        if (jsonObject == null) { return null; }

        String companyName = JSON.optString(jsonObject, PersistenceKeys.V5.COMPANY_NAME);

        if (companyName == null) { return null; }

        // V5 shares the current date key but stores a number, which new Date(long) below takes as
        // milliseconds since the epoch; a null Long rejects the record.
        Long dateValue = JSON.optLong(jsonObject, PersistenceKeys.DATE);

        if (dateValue == null) { return null; }

        String expertName = JSON.optString(jsonObject, PersistenceKeys.V5.EXPERT_NAME);

        if (expertName == null) { return null; }

        // Only the customer name is optional in V5, with an empty-string fallback through
        // replaceIfNull; the current layout instead rejects a record without it.
        String customerName = Utilities.replaceIfNull(JSON.optString(jsonObject, PersistenceKeys.V5.CUSTOMER_NAME), "");

        // The Long is unboxed here only after the null check above.
        return new HistoryRecord(new Date(dateValue), customerName, companyName, expertName);
    }

    public static JSONArray encodePersistenceData(List<HistoryRecord> data)
    {
        if (data == null) { return null; }

        JSONArray jsonArray = new JSONArray();

        // Each element is dereferenced, so the list must not contain null.
        for (HistoryRecord item : data)
        {
            jsonArray.put(item.encodePersistenceData());
        }

        return jsonArray;
    }

    public static JSONObject encodePersistenceData(HistoryRecord record)
    {
        return record == null ? null : record.encodePersistenceData();
    }

    public JSONObject encodePersistenceData()
    {
        return Utilities.replaceIfNull(
            JSON.newJSONObject(
                (instance) ->
                {
                    instance.put(PersistenceKeys.COMPANY_NAME, this.companyName);
                    instance.put(PersistenceKeys.CUSTOMER_NAME, this.customerName);
                    // The date is written as ISO 8601 text, so saved records are not readable by
                    // decodePersistenceDataV5, which expects a number.
                    instance.put(PersistenceKeys.DATE, DateConverter.localizedISO8601StringFromDate(this.date));
                    instance.put(PersistenceKeys.EXPERT_NAME, this.expertName);
                }
            ),
            JSONObject::new
        );
    }

    @Override
    public HistoryRecord copy()
    {
        // Returns the same instance rather than a new one; all fields are final references.
        return this;
    }

    private static abstract class PersistenceKeys
    {
        public static final String COMPANY_NAME = "company_name";
        public static final String CUSTOMER_NAME = "customer_name";
        public static final String DATE = "date";
        public static final String EXPERT_NAME = "expert_name";

        /**
         * Older key names; the V5 decoder takes its date from the outer DATE key.
         */
        public static abstract class V5
        {
            public static final String COMPANY_NAME = "companyName";
            public static final String CUSTOMER_NAME = "userName";
            public static final String EXPERT_NAME = "operatorName";
        }
    }
}
