/*
 * Decodes a list of privacy options from a network JSON object into a flat agreement and encodes
 * the user's choices back. Each decoded option becomes an entry with no children, and its type
 * decides whether it is mandatory: privacy options are, multimedia options are not. Acceptance
 * therefore needs every privacy option ticked, while areMultimediaPrivacyAccepted checks the
 * optional multimedia ones separately. Encoding sends back each option's identifier plus a status
 * flag read from the tick set.
 */
package com.dorvano.data.agreements;

import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyAgreement extends Agreement {
    /**
     * An option read from the network; it never has children, so the ancestor walks in Agreement
     * find no parent for it.
     */
    public static class Entry extends Agreement.Entry {
        private static final String NETWORK_IDENTIFIER = "id";
        private static final String NETWORK_TEXT = "text";
        private static final String NETWORK_TYPE = "type";
        private static final String NETWORK_TYPE_MULTIMEDIA = "media";
        private static final String NETWORK_TYPE_PRIVACY = "privacy";

        public enum Type {
            MULTIMEDIA,
            PRIVACY
        }

        public final String identifier;

        public final Type type;

        public Entry(final String identifier, final String text, final Type type) {
            // Only PRIVACY options are mandatory.
            super(text, (type == Type.PRIVACY), Collections.emptyList());

            this.identifier = identifier;

            this.type = type;
        }

        @Override
        public int hashCode() {
            // Adds identifier and type to the base hash, matching the extra fields equals checks,
            // so options with equal text but different identifiers stay distinct in the tick set.
            return super.hashCode() + Utilities.hashCode(identifier) + Utilities.hashCode(type);
        }

        @SuppressWarnings({"SimplifiableIfStatement", "ConstantConditions"})
        @Override
        public boolean equals(final Object object) {
            final Entry instance = Utilities.filterByType(object, Entry.class);

            if (instance == null) {
                return false;
            }

            if (this == object) {
                return true;
            }

            if (type != instance.type) {
                return false;
            }

            if (!Utilities.areObjectsEqual(identifier, instance.identifier)) {
                return false;
            }

            // The original object is passed on so the base class also compares text, flag and
            // children.
            return super.equals(object);
        }

        public static Entry decodeNetworkData(final JSONObject object) {
            if (object == null) {
                return null;
            }

            final String identifier = JSON.optString(object, NETWORK_IDENTIFIER);
            final String text = JSON.optString(object, NETWORK_TEXT);

            // Options without an identifier or text are rejected here and then dropped from the
            // decoded list.
            if (Strings.isNullOrEmptyString(identifier) || Strings.isNullOrEmptyString(text)) {
                return null;
            }

            final Type type;

            // Any type value other than the multimedia one, including a missing value, falls back
            // to PRIVACY and so makes the option mandatory.
            if (Utilities.areObjectsEqual(JSON.optString(object, NETWORK_TYPE), NETWORK_TYPE_MULTIMEDIA)) {
                type = Type.MULTIMEDIA;
            } else {
                type = Type.PRIVACY;
            }

            return new Entry(identifier, text, type);
        }

        public static JSONObject encodeNetworkData(final Entry entry) {
            if (entry == null) {
                return null;
            }

            return entry.encodeNetworkData();
        }

        public JSONObject encodeNetworkData() {
            final JSONObject object = new JSONObject();

            // Only the identifier is written; the status is added by the agreement, which owns the
            // ticks.
            JSON.put(object, NETWORK_IDENTIFIER, identifier);

            return object;
        }
    }

    private static final String NETWORK_ENTRIES = "privacy_options";
    private static final String NETWORK_ENTRY_STATUS = "status";

    public CompanyAgreement(final List<Entry> entries) {
        super(entries);
    }

    public boolean areMultimediaPrivacyAccepted() {
        for (Agreement.Entry entry : entries) {
            final Entry casted = Utilities.filterByType(entry, Entry.class);

            // Entries of any other class are skipped, and with no multimedia entries at all the
            // result is true.
            if ((casted != null) && (casted.type == Entry.Type.MULTIMEDIA) && !isEntryTicked(casted)) {
                return false;
            }
        }

        return true;
    }

    public boolean isAccepted() {
        // Because only privacy options are mandatory and none have children, this is true exactly
        // when every privacy option is ticked.
        return isAcceptable();
    }

    public static CompanyAgreement decodeNetworkData(final JSONObject object) {
        if (object == null) {
            return null;
        }

        final List<Entry> entries = decodeNetworkDataEntries(JSON.optJSONArray(object, NETWORK_ENTRIES));

        // A missing or empty array, or one whose options all fail to decode, yields no agreement
        // at all rather than an empty one.
        return ((entries == null) || (entries.size() == 0)) ? null : new CompanyAgreement(entries);
    }

    private static List<Entry> decodeNetworkDataEntries(final JSONArray array) {
        final int length = ((array == null) ? 0 : array.length());

        if (length == 0) {
            return null;
        }

        final List<Entry> entries = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            // Elements that decode to null are skipped, so the list can be shorter than the array.
            final Entry entry = Entry.decodeNetworkData(JSON.optJSONObject(array, i));

            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    public static JSONArray encodeNetworkData(final CompanyAgreement agreement) {
        if (agreement == null) {
            return null;
        }

        return agreement.encodeNetworkData();
    }

    public JSONArray encodeNetworkData() {
        final JSONArray array = new JSONArray();

        for (Agreement.Entry entry : entries) {
            // Entries that are not options of this class encode to null and are left out.
            final JSONObject object = Entry.encodeNetworkData(Utilities.filterByType(entry, Entry.class));

            if (object == null) {
                continue;
            }

            // An option with identifier "a" that is ticked becomes {"id":"a","status":true}.
            JSON.put(object, NETWORK_ENTRY_STATUS, isEntryTicked(entry));

            array.put(object);
        }

        return array;
    }
}
