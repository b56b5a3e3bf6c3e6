package com.dorvano.data.old;

import com.dorvano.data.QueuedCustomer;
import com.dorvano.logs.Logger;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Legacy form of a queued customer, converted to and from QueuedCustomer and serialized to a
 * JSONObject with the keys firstName, lastName, pausedByOperator, pausedSinceDate and userName.
 */
public class OldQueuedCustomer {

    private String _firstName = null;

    private String _lastName = null;

    private String _pausedByOperator = null;

    private Date _pausedSinceDate = null;

    /**
     * Starts as an empty string so getUserName and getDisplayName do not return null on a
     * default-constructed instance.
     */
    private String _userName = "";


    public OldQueuedCustomer() {
    }

    /**
     * Reads the keys that getInfo writes; a null info leaves every field at its default.
     */
    public OldQueuedCustomer(JSONObject info) {

        if(info != null) {

            // The key is checked first because the date is optional, while getInfo writes it only
            // when a date is set.
            if(info.has("pausedSinceDate")) {

                Long time = JSON.getLong(info, "pausedSinceDate");

                // The stored value is epoch milliseconds, as written by getInfo via
                // Date.getTime(), e.g. 1000 becomes one second after the epoch.
                _pausedSinceDate = new Date(time.longValue());
            }

            _firstName = JSON.optString(info, "firstName");
            _lastName = JSON.optString(info, "lastName");
            _pausedByOperator = JSON.optString(info, "pausedByOperator");
            // userName is read with getString, not optString, so it is treated as required, unlike
            // the name fields.
            _userName = JSON.getString(info, "userName");

        }
    }

    /**
     * Gets the display name.
     *
     * @return The display name. Never <code>null</code>.
     */
    public String getDisplayName() {

        // Falls back to the user name only when both first and last name are null or blank after
        // trimming.
        String fullName = getFullName();

        if (!Strings.isNullOrEmptyString(fullName)) {

            return fullName;
        }

        return this.getUserName();
    }

    /**
     * Gets the first name.
     *
     * @return The first name or <code>null</code> if it hasn't been set.
     */
    public String getFirstName() {

        return _firstName;
    }

    /**
     * Sets the first name.
     *
     * @param firstName
     *         The first name or <code>null</code> to not set any first name.
     */
    public void setFirstName(String firstName) {

        _firstName = firstName;
    }

    /**
     * Gets the full name in the format "<FIRST_NAME> <LAST_NAME>".
     *
     * @return A <code>String</code> instance or <code>null</code> if both, the first and
     * the last name are <code>null</code> or empty.
     */
    public String getFullName() {

        String firstName = this.getFirstName();
        String lastName = this.getLastName();

        // Trimming first means a name of only spaces counts as absent, e.g. first "  " and last
        // "Doe" gives "Doe" with no leading space.
        firstName = (firstName != null) ? firstName.trim() : null;
        lastName = (lastName != null) ? lastName.trim() : null;

        boolean hasFirstName = !Strings.isNullOrEmptyString(firstName);
        boolean hasLastName = !Strings.isNullOrEmptyString(lastName);

        if (!hasFirstName && !hasLastName) {

            return null;
        }

        StringBuilder fullName = new StringBuilder();

        if (hasFirstName) {

            fullName.append(firstName);

            // The separator is added only when both parts exist, so e.g. "Ann" and "Lee" give "Ann
            // Lee" while "Ann" alone gives "Ann".
            if (hasLastName) {

                fullName.append(" ");
            }
        }

        if (hasLastName) {

            fullName.append(lastName);
        }

        return fullName.toString();
    }

    /**
     * Null and empty strings are omitted, so a round trip through the JSON constructor leaves such
     * fields as whatever the reader yields for missing keys.
     */
    public JSONObject getInfo() throws JSONException {

        /*
         * Get properties of the customer to serialize:
         */
        String firstName = this.getFirstName();
        String lastName = this.getLastName();
        String pausedByOperator = this.getPausedByOperator();
        Date pausedSinceDate = this.getPausedSinceDate();
        String userName = this.getUserName();

        /*
         * Create a new JSON object representing this object and write the
         * properties to be serialized:
         */
        JSONObject info = new JSONObject();

        if (!Strings.isNullOrEmptyString(firstName)) {
            info.put("firstName", firstName);
        }

        if (!Strings.isNullOrEmptyString(lastName)) {
            info.put("lastName", lastName);
        }

        if (!Strings.isNullOrEmptyString(pausedByOperator)) {
            info.put("pausedByOperator", pausedByOperator);
        }

        if (pausedSinceDate != null) {
            // Stored as epoch milliseconds to match the constructor, which rebuilds the Date from
            // a long.
            info.put("pausedSinceDate", pausedSinceDate.getTime());
        }

        if (!Strings.isNullOrEmptyString(userName)) {
            info.put("userName", userName);
        }

        return info;
    }

    /**
     * Variant of getInfo that logs a JSONException and returns null instead of throwing.
     */
    public JSONObject optInfo() {

        JSONObject info = null;

        try {

            info = this.getInfo();

        }
        catch (JSONException e) {

            Logger.logError(this,"Failed to get user info.", e);
        }

        return info;
    }

    /**
     * Gets the last name.
     *
     * @return The last name or <code>null</code> if it hasn't been set.
     */
    public String getLastName() {

        return _lastName;
    }

    /**
     * Sets the last name.
     *
     * @param lastName
     *         The last name or <code>null</code> to not set any last name.
     */
    public void setLastName(String lastName) {

        _lastName = lastName;
    }

    /**
     * Gets the time, since when the customer was paused by an operator.
     *
     * @return The time or <code>null</code> if the customer hasn't been paused by an
     * operator at all.
     */
    public Date getPausedSinceDate() {

        return _pausedSinceDate;
    }

    /**
     * Sets the time since when the customer was paused by an operator.
     *
     * @param time
     *         The time or <code>null</code> to not have a time set.
     */
    public void setPausedSinceDate(Date time) {

        _pausedSinceDate = time;
    }

    /**
     * Gets the user name of the operator who put the customer into queue.
     *
     * @return The user name or <code>null</code> if the customer hasn't been paused at all
     * or if the user name has not been set.
     */
    public String getPausedByOperator() {

        return _pausedByOperator;
    }

    /**
     * Sets the user name of the operator who put the customer into queue.
     *
     * @param userName
     *         The user name or <code>null</code> to not set any.
     */
    public void setPausedByOperator(String userName) {

        _pausedByOperator = userName;
    }

    /**
     * Gets the user name for this customer.
     *
     * @return The user name. Never <code>null</code>.
     */
    public String getUserName() {

        return _userName;
    }

    /**
     * Sets the user name.
     *
     * @param userName
     *         The user name. Must be not <code>null</code>.
     */
    public void setUserName(String userName) {

        _userName = userName;
    }

    /**
     * Creates an {@link OldQueuedCustomer} instance from an {@link QueuedCustomer} instance.
     *
     * @param queuedCustomer
     *         {@link QueuedCustomer} instance to create an {@link OldQueuedCustomer} for.
     * @return An {@link OldQueuedCustomer} instance for the passed user.
     */
    public static OldQueuedCustomer newOldQueuedCustomerFromQueuedCustomer(QueuedCustomer queuedCustomer) {

        // A null input yields null; the list converter relies on this to skip null entries.
        if (queuedCustomer == null) {

            return null;
        }

        OldQueuedCustomer oldQueuedCustomer = new OldQueuedCustomer();

        oldQueuedCustomer.setFirstName(queuedCustomer.getFirstName());
        oldQueuedCustomer.setLastName(queuedCustomer.getLastName());
        oldQueuedCustomer.setPausedByOperator(queuedCustomer.getPausingOperatorName());
        oldQueuedCustomer.setPausedSinceDate(queuedCustomer.getPausingDate());
        // Overwrites the empty-string default, so a null user name here makes getUserName return
        // null.
        oldQueuedCustomer.setUserName(queuedCustomer.getUserName());

        return oldQueuedCustomer;
    }

    /**
     * Creates a list of {@link OldQueuedCustomer} instances from a list of {@link QueuedCustomer}  instances.
     *
     * @param queuedCustomers
     *         {@link List} of {@link QueuedCustomer} instances to create {@link OldQueuedCustomer} for.
     * @return A {@link List} of {@link OldQueuedCustomer} instances for the passed queued customers.
     */
    public static List<OldQueuedCustomer> newOldQueuedCustomersFromQueuedCustomers(List<QueuedCustomer> queuedCustomers) {

        if (queuedCustomers == null) {

            return null;
        }

        // Sized to the input, but null elements are dropped, so the result may be shorter than the
        // input.
        List<OldQueuedCustomer> oldQueuedCustomers = new ArrayList<>(queuedCustomers.size());

        for (QueuedCustomer queuedCustomer : queuedCustomers) {

            OldQueuedCustomer oldQueuedCustomer = OldQueuedCustomer.newOldQueuedCustomerFromQueuedCustomer(queuedCustomer);

            if (oldQueuedCustomer != null) {

                oldQueuedCustomers.add(oldQueuedCustomer);
            }
        }

        return oldQueuedCustomers;
    }

    /**
     * Creates an {@link QueuedCustomer} instance from an {@link OldQueuedCustomer} instance.
     *
     * @param oldQueuedCustomer
     *         {@link OldQueuedCustomer} instance to create an {@link QueuedCustomer} for.
     * @return An {@link QueuedCustomer} instance for the passed old queued customer.
     */
    public static QueuedCustomer newQueuedCustomerFromOldQueuedCustomer(OldQueuedCustomer oldQueuedCustomer) {

        if (oldQueuedCustomer == null) {

        	return null;
        }

        // The user name goes through the constructor; the other fields are copied with setters
        // afterwards.
        QueuedCustomer queuedCustomer = new QueuedCustomer(oldQueuedCustomer.getUserName());

        queuedCustomer.setFirstName(oldQueuedCustomer.getFirstName());
        queuedCustomer.setLastName(oldQueuedCustomer.getLastName());
        queuedCustomer.setPausingDate(oldQueuedCustomer.getPausedSinceDate());
        queuedCustomer.setPausingOperatorName(oldQueuedCustomer.getPausedByOperator());

        return queuedCustomer;
    }

    /**
     * Creates a list of {@link QueuedCustomer} instances from a list of {@link OldQueuedCustomer}  instances.
     *
     * @param oldQueuedCustomers
     *         {@link List} of {@link OldQueuedCustomer} instances to create {@link QueuedCustomer} for.
     * @return A {@link List} of {@link QueuedCustomer} instances for the passed old queued customers.
     */
    public static List<QueuedCustomer> newQueuedCustomersFromOldQueuedCustomers(List<OldQueuedCustomer> oldQueuedCustomers) {

        if (oldQueuedCustomers == null) {

            return null;
        }

        // Null elements are skipped, so the output can be shorter than the input list; a null list
        // yields null, not an empty list.
        List<QueuedCustomer> queuedCustomers = new ArrayList<>(oldQueuedCustomers.size());

        for (OldQueuedCustomer oldQueuedCustomer : oldQueuedCustomers) {

            QueuedCustomer queuedCustomer = OldQueuedCustomer.newQueuedCustomerFromOldQueuedCustomer(oldQueuedCustomer);

            if (queuedCustomer != null) {

                queuedCustomers.add(queuedCustomer);
            }
        }

        return queuedCustomers;
    }
}
