/*
 * Models one entry of an expert's client list as Jackson deserialises it: the customer, their
 * company, the assigned operator, the translation direction, the last message and an unread count,
 * with unknown keys ignored. The nested Customer, Company and ExpertMessage types hold the
 * sub-objects. The outer getters reach into them and return null when a sub-object is absent. Name
 * getters trim the first and last names and join the non-empty ones with a single space. Display
 * names fall back to an ID when no name is present, except the operator display name, which falls
 * back to null.
 */
package com.dorvano.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.jackfelle.jfkit.data.Strings;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpertClientsItem
{
    public String getClientDisplayName()
    {
        String fullName = this.getClientFullName();
        // Falls back to the customer's sticky code when no name remains after trimming; for
        // example, names " " and null give the code.
        return !Strings.isNullOrEmptyString(fullName) ? fullName : this.getClientNumericID();
    }

    public String getClientFirstName()
    {
        return this._customer == null ? null : this._customer.getFirstName();
    }

    /**
     * Trims both parts and joins only the non-empty ones: " Ann " and "Lee" give "Ann Lee", "Ann"
     * and "" give "Ann", and two blank parts give null rather than an empty string.
     */
    public String getClientFullName()
    {
        String firstName = this.getClientFirstName();
        String lastName = this.getClientLastName();
        firstName = firstName == null ? null : firstName.trim();
        lastName = lastName == null ? null : lastName.trim();
        // The triple negation works as a single negation: true when the trimmed name has
        // characters.
        boolean hasFirstName = !!!Strings.isNullOrEmptyString(firstName);
        boolean hasLastName = !!!Strings.isNullOrEmptyString(lastName);

        if (!hasFirstName && !hasLastName)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        if (hasFirstName)
        {
            builder.append(firstName);

            // The space is added only when a last name follows, so the result never has a leading
            // or trailing space.
            if (hasLastName) { builder.append(" "); }
        }

        if (hasLastName)
        {
            builder.append(lastName);
        }

        return builder.toString();
    }

    public String getClientLastName()
    {
        return this._customer == null ? null : this._customer.getLastName();
    }

    public String getClientNumericID()
    {
        return this._customer == null ? null : this._customer.getCode();
    }

    public String getCompanyName()
    {
        return this._company == null ? null : this._company.getName();
    }

    public TranslationDirection getTranslation()
    {
        return this._translation;
    }

    private TranslationDirection _translation;

    @JsonSetter("translation")
    public void setTranslation(TranslationDirection value)
    {
        this._translation = value;
    }

    @JsonGetter("last_message_date")
    public Date getLastMessageDate()
    {
        return this._lastMessageDate;
    }

    @JsonSetter("last_message_date")
    public void setLastMessageDate(Date value)
    {
        this._lastMessageDate = value;
    }

    private Date _lastMessageDate;

    @JsonGetter("last_message_text")
    public String getLastMessageText()
    {
        return this._lastMessageText;
    }

    @JsonSetter("last_message_text")
    public void setLastMessageText(String value)
    {
        this._lastMessageText = value;
    }

    private String _lastMessageText;

    @JsonGetter("operator")
    public ExpertMessage getOperator()
    {
        return this._operator;
    }

    @JsonSetter("operator")
    public void setOperator(ExpertMessage operator)
    {
        this._operator = operator;
    }

    private ExpertMessage _operator;

    @JsonGetter("customer_company")
    public Company getCompany()
    {
        return this._company;
    }

    @JsonSetter("customer_company")
    public void setCompany(Company company)
    {
        this._company = company;
    }

    private Company _company;

    @JsonGetter("customer")
    public Customer getCustomer()
    {
        return this._customer;
    }

    @JsonSetter("customer")
    public void setCustomer(Customer customer)
    {
        this._customer = customer;
    }

    private Customer _customer;

    /**
     * Unlike the client display name, this does not fall back to an ID and returns null when the
     * operator has no usable name; the isEmpty check only catches that null, since
     * getOperatorFullName never returns an empty string.
     */
    public String getOperatorDisplayName()
    {
        String fullName = this.getOperatorFullName();
        return !TextUtils.isEmpty(fullName) ? fullName : null;
    }

    public String getOperatorFirstName()
    {
        return this._operator == null ? null : this._operator.getFirstName();
    }

    /**
     * Applies the same trim-and-join rule as getClientFullName to the operator's names.
     */
    public String getOperatorFullName()
    {
        String firstName = this.getOperatorFirstName();
        String lastName = this.getOperatorLastName();
        firstName = firstName == null ? null : firstName.trim();
        lastName = lastName == null ? null : lastName.trim();
        boolean hasFirstName = !!!Strings.isNullOrEmptyString(firstName);
        boolean hasLastName = !!!Strings.isNullOrEmptyString(lastName);

        if (!hasFirstName && !hasLastName)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        if (hasFirstName)
        {
            builder.append(firstName);

            if (hasLastName) { builder.append(" "); }
        }

        if (hasLastName)
        {
            builder.append(lastName);
        }

        return builder.toString();
    }

    public String getOperatorId()
    {
        // Reads the value the nested object maps from operator_id.
        return this._operator == null ? null : this._operator.getUniqueID();
    }

    public String getOperatorLastName()
    {
        return this._operator == null ? null : this._operator.getLastName();
    }

    public String getOperatorUsername()
    {
        // The username is the operator's email address.
        return this._operator == null ? null : this._operator.getEmail();
    }

    @JsonGetter("unread_messages")
    public int getUnreadMessagesCount()
    {
        return this._unreadMessagesCount;
    }

    @JsonSetter("unread_messages")
    public void setUnreadMessagesCount(int value)
    {
        this._unreadMessagesCount = value;
    }

    /**
     * Stays 0 when the JSON has no unread_messages key, since the setter is then never called.
     */
    private int _unreadMessagesCount;

    /**
     * Operator sub-object; its id, email and names carry explicit JSON names through the
     * annotations.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonRootName("operator")
    public static class ExpertMessage
    {
        @JsonGetter("operator_id")
        public String getUniqueID()
        {
            return this.mOperatorId;
        }

        @JsonSetter("operator_id")
        public void setUniqueID(String value)
        {
            this.mOperatorId = value;
        }

        private String mOperatorId;

        @JsonGetter("email")
        public String getEmail()
        {
            return this.mEmail;
        }

        @JsonSetter("email")
        public void setEmail(String value)
        {
            this.mEmail = value;
        }

        private String mEmail;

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

        public String getDisplayName()
        {
            String fullName = this.getFullName();
            // Falls back to the operator_id value when no name is usable.
            return !Strings.isNullOrEmptyString(fullName) ? fullName : this.getUniqueID();
        }

        public String getFullName()
        {
            String firstName = this.getFirstName();
            String lastName = this.getLastName();
            firstName = firstName == null ? null : firstName.trim();
            lastName = lastName == null ? null : lastName.trim();
            boolean hasFirstName = !!!Strings.isNullOrEmptyString(firstName);
            boolean hasLastName = !!!Strings.isNullOrEmptyString(lastName);

            if (!hasFirstName && !hasLastName)
            {
                return null;
            }

            StringBuilder builder = new StringBuilder();

            if (hasFirstName)
            {
                builder.append(firstName);

                if (hasLastName) { builder.append(" "); }
            }

            if (hasLastName)
            {
                builder.append(lastName);
            }

            return builder.toString();
        }

        public String getInitials() { return this.mInitials; }

        public void setInitials(String value) { this.mInitials = value; }

        private String mInitials;

        public Bitmap getBitmap() { return this._image; }

        /**
         * A null array clears the bitmap; otherwise the bytes are decoded at once and the result
         * is held strongly, null if BitmapFactory cannot decode them.
         */
        public void setBitmap(byte[] data)
        {
            if (data == null)
            {
                this._image = null;
                return;
            }

            this._image = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        private Bitmap _image;
    }

    /**
     * Customer sub-object; its code comes from the sticky_code key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonRootName("customer")
    public static class Customer
    {
        @JsonGetter("last_name")
        public String getLastName() { return this.mLastName; }

        @JsonSetter("last_name")
        public void setLastName(String value) { this.mLastName = value; }

        private String mLastName;

        @JsonGetter("sticky_code")
        public String getCode() { return this.mCode; }

        @JsonSetter("sticky_code")
        public void setCode(String value) { this.mCode = value; }

        private String mCode;

        @JsonGetter("first_name")
        public String getFirstName() { return this.mFirstName; }

        @JsonSetter("first_name")
        public void setFirstName(String value) { this.mFirstName = value; }

        private String mFirstName;

        public String getDisplayName()
        {
            String fullName = this.getFullName();
            // Falls back to the sticky code, as getClientDisplayName does on the outer class.
            return !Strings.isNullOrEmptyString(fullName) ? fullName : this.getCode();
        }

        /**
         * Same trim-and-join rule as the outer name getters.
         */
        public String getFullName()
        {
            String firstName = this.getFirstName();
            String lastName = this.getLastName();
            firstName = firstName == null ? null : firstName.trim();
            lastName = lastName == null ? null : lastName.trim();
            boolean hasFirstName = !!!Strings.isNullOrEmptyString(firstName);
            boolean hasLastName = !!!Strings.isNullOrEmptyString(lastName);

            if (!hasFirstName && !hasLastName)
            {
                return null;
            }

            StringBuilder builder = new StringBuilder();

            if (hasFirstName)
            {
                builder.append(firstName);

                if (hasLastName) { builder.append(" "); }
            }

            if (hasLastName)
            {
                builder.append(lastName);
            }

            return builder.toString();
        }
    }

    /**
     * Only the company name is read; other keys are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonRootName("company")
    public static class Company
    {
        @JsonGetter("name")
        public String getName()
        {
            return this.mName;
        }

        @JsonSetter("name")
        public void setName(String name)
        {
            this.mName = name;
        }

        private String mName;
    }
}
