/*
 * Decodes the queue lists a server sends (experts, groups and phone numbers) from one JSON object
 * into unmodifiable lists. decodeFromNetworkData pulls three arrays and hands each to a list
 * decoder. The expert and group decoders drop entries that lack their key value or a known status.
 * Any list that comes back null is replaced with an empty one, and the constructor copies all
 * three. Expert and Group are value types whose equals and hashCode cover every public field.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistanceQueueListsData extends AppObject {
    //////////////////
    // Subtypes //
    //////////////////
    
    public enum Status {
        /**
         * Known status values; any other network string matches no constant.
         */
        BUSY	("busy"),
        OFFLINE	("offline"),
        ONLINE	("online");
        
        ///////////
        // State //
        ///////////
        
        public final String networkValue;
        
        Status(String networkValue) {
            this.networkValue = networkValue;
        }
        
        ////////////
        // Seekers //
        ////////////
        
        public static Status getFromNetworkValue(String networkValue) {
            // A null input returns null at once, without searching.
            if (networkValue == null) {
                return null;
            }
            
            // The comparison is case-sensitive, so "Online" matches no constant.
            return Utilities.seekEnumValue(Status.values(), (value) ->
                value.networkValue.equals(networkValue));
        }
    }
    
    /**
     * Value type for one expert in the queue lists; its public fields are final and set once.
     */
    public static class Expert extends AppObject {
        ////////////
        // Fields //
        ////////////

        public final String email;
        public final String firstName;
        public final String lastName;
        public final Status status;

        /**
         * Both name forms are computed through ParameterizedLazy from the expert passed to get,
         * which is the object itself.
         */
        private final ParameterizedLazy<String, Expert> fullName;

        private final ParameterizedLazy<String, Expert> fullNameByLastName;

        public String getFullName() {
            // Passes this, so the lambda reads the finished object's fields.
            return fullName.get(this);
        }

        public String getFullNameByLastName() {
            return fullNameByLastName.get(this);
        }

        /////////////////////////////
        // Specialized Constructor //
        /////////////////////////////

        public Expert(String email, String firstName, String lastName, Status status) {
            super(false);

            ///////////
            // State //
            ///////////

            this.email = email;
            this.firstName = firstName;
            // The lambdas read fields from their expert argument at call time, so it does not
            // matter that lastName is assigned after them.
            this.fullName = ParameterizedLazy.newInstance((expert) ->
                    Expert.composeFullName(expert.firstName, expert.lastName));
            this.fullNameByLastName = ParameterizedLazy.newInstance((expert) ->
                    Expert.composeFullNameByLastName(expert.firstName, expert.lastName));
            this.lastName = lastName;
            this.status = status;
        }

        ///////////////
        // Overrides //
        ///////////////

        @Override
        public int hashCode() {
            // Sums the hashes of the four fields that equals compares.
            return Utilities.hashCode(email)+Utilities.hashCode(firstName)+
                    Utilities.hashCode(lastName)+Utilities.hashCode(status);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Expert)) {
                return false;
            }

            if (this == object) {
                return true;
            }

            Expert other = (Expert)object;

            // Status is an enum, so reference comparison is enough.
            if (status != other.status) {
                return false;
            }

            if (!Utilities.areObjectsEqual(email, other.email)) {
                return false;
            }

            if (!Utilities.areObjectsEqual(firstName, other.firstName)) {
                return false;
            }

            return Utilities.areObjectsEqual(lastName, other.lastName);
        }

        //////////////////////////
        // Protected Accessors //
        //////////////////////////

        protected static String composeFullName(String firstName, String lastName) {
            // Builds the name with no middle name and returns an empty string rather than null.
            return Utilities.replaceIfNull(
                    Strings.newStringFromPersonName(firstName, null, lastName), "");
        }

        protected static String composeFullNameByLastName(String firstName, String lastName) {
            // With no first name, the last name is returned as is, even if it is null or empty.
            if (Strings.isNullOrEmptyString(firstName)) {
                return lastName;
            }

            // With both parts present, firstName "Alex" and lastName "Doe" give "Doe, Alex". With
            // only the first name, the result is "Alex" alone.
            return (!Strings.isNullOrEmptyString(lastName)) ? (String.format(Locale.getDefault(),
                    "%s, %s", lastName, firstName)) : (firstName);
        }

        ////////////
        // Parser //
        ////////////

        private static Expert decodeFromNetworkData(JSONObject networkData) {
            // Returns null for a null object, a null or empty email, or a missing or unknown
            // status; the list decoder skips these entries.
            if (networkData == null) {
                return null;
            }

            String email = JSON.optString(networkData, "operator_email");

            if (Strings.isNullOrEmptyString(email)) {
                return null;
            }

            Status status = Status.getFromNetworkValue(JSON.optString(networkData, "status"));

            if (status == null) {
                return null;
            }

            String firstName = JSON.getString(networkData, "operator_name");

            String lastName = JSON.getString(networkData, "operator_lastname");

            return new Expert(email, firstName, lastName, status);
        }

        /**
         * A null array gives a null list; the caller turns that into an empty list.
         */
        private static List<Expert> decodeListFromNetworkData(JSONArray networkData) {
            if (networkData == null) {
                return null;
            }

            // The list is sized for every entry, though skipped entries leave it shorter. Array
            // order is kept.
            int expertCount = networkData.length();

            List<Expert> experts = new ArrayList<>(expertCount);

            for (int i = 0; i < expertCount; i++) {
                // Each element is fetched with optJSONObject, and any element the decoder returns
                // null for is dropped rather than failing the whole list.
                Expert expert = Expert.decodeFromNetworkData(JSON.optJSONObject(networkData, i));

                if (expert != null) {
                    experts.add(expert);
                }
            }

            return experts;
        }
    }

    /**
     * Value type for a queue group, equal to another when identifier, name, info text and status
     * all match.
     */
    public static class Group extends AppObject {
        ////////////
        // Fields //
        ////////////

        public final String identifier;
        public final String infoText;
        public final String name;
        public final Status status;

        /////////////////////////////
        // Specialized Constructor //
        /////////////////////////////

        public Group(String identifier, String name, String infoText, Status status) {
            super(false);

            ///////////
            // State //
            ///////////

            this.identifier = identifier;
            this.infoText = infoText;
            this.name = name;
            this.status = status;
        }

        ///////////////
        // Overrides //
        ///////////////

        @Override
        public int hashCode() {
            return Utilities.hashCode(identifier)+Utilities.hashCode(infoText)+
                    Utilities.hashCode(name)+Utilities.hashCode(status);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Group)) {
                return false;
            }

            if (this == object) {
                return true;
            }

            Group other = (Group)object;

            if (status != other.status) {
                return false;
            }

            if (!Utilities.areObjectsEqual(identifier, other.identifier)) {
                return false;
            }

            if (!Utilities.areObjectsEqual(infoText, other.infoText)) {
                return false;
            }

            return Utilities.areObjectsEqual(name, other.name);
        }

        ////////////
        // Parser //
        ////////////

        private static Group decodeFromNetworkData(JSONObject networkData) {
            // Same filtering as Expert: a group needs a non-empty group_id and a known status, or
            // it is skipped.
            if (networkData == null) {
                return null;
            }

            String identifier = JSON.optString(networkData, "group_id");

            if (Strings.isNullOrEmptyString(identifier)) {
                return null;
            }

            Status status = Status.getFromNetworkValue(JSON.optString(networkData, "status"));

            if (status == null) {
                return null;
            }

            // The info text is optional and never causes a group to be rejected.
            String infoText = JSON.optString(networkData, "info");

            String name = JSON.getString(networkData, "group_name");

            return new Group(identifier, name, infoText, status);
        }

        private static List<Group> decodeListFromNetworkData(JSONArray networkData) {
            if (networkData == null) {
                return null;
            }

            int groupCount = networkData.length();

            List<Group> groups = new ArrayList<>(groupCount);

            // Keeps array order and drops entries the decoder returns null for.
            for (int i = 0; i < groupCount; i++) {
                Group group = Group.decodeFromNetworkData(JSON.optJSONObject(networkData, i));

                if (group != null) {
                    groups.add(group);
                }
            }

            return groups;
        }
    }
    
    ////////////
    // Fields //
    ////////////
    
    public final List<Expert> experts;
    public final List<Group> groups;
    /**
     * Holds the strings taken from each phones entry's "phone" key.
     */
    public final List<String> phones;

    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////

    public AssistanceQueueListsData(
        List<Group> groups, List<Expert> experts, List<String> phones
    ) {
        // Copies each list into a new unmodifiable one, so later changes to the caller's lists do
        // not show here. A null list throws a NullPointerException from the ArrayList copy.
        super(false);
        
        ///////////
        // State //
        ///////////
        
        this.experts = Collections.unmodifiableList(new ArrayList<>(experts));
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.phones = Collections.unmodifiableList(new ArrayList<>(phones));
    }
    
    ////////////
    // Parser //
    ////////////
    
    public static AssistanceQueueListsData decodeFromNetworkData(JSONObject networkData) {
        if (networkData == null) {
            return null;
        }
        
        // A null array from optJSONArray makes the decoder return null, which is replaced by an
        // empty list, so the constructor never receives null.
        List<Expert> experts = Utilities.replaceIfNull(
            Expert.decodeListFromNetworkData(JSON.optJSONArray(networkData, "operators")),
            Collections.emptyList()
        );

        List<Group> groups = Utilities.replaceIfNull(
            Group.decodeListFromNetworkData(JSON.optJSONArray(networkData, "groups")),
            Collections.emptyList()
        );

        List<String> phones = Utilities.replaceIfNull(
            decodeListFromNetworkDataPhones(JSON.optJSONArray(networkData, "phones")),
            Collections.emptyList()
        );
        
        // The argument order is groups, experts, phones, not the order decoded above.
        return new AssistanceQueueListsData(groups, experts, phones);
    }
    
    /**
     * Each array element is an object, and its "phone" value is kept when non-null; empty strings
     * are kept too.
     */
    private static List<String> decodeListFromNetworkDataPhones(JSONArray networkData) {
        if (networkData == null) {
            return null;
        }
        
        int count = networkData.length();
        
        List<String> phones = new ArrayList<>(count);
        
        for (int i = 0; i < count; i++) {
            String phone = JSON.optString(JSON.optJSONObject(networkData, i), "phone");
            
            if (phone != null) {
                phones.add(phone);
            }
        }
        
        return phones;
    }
}
