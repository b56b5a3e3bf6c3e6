/*
 * A mutable pair of an operator e-mail and an admin flag; the constructor leaves the e-mail null
 * and the flag false until the setters are called.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;

public class ChatChannelInviteOrUpdate extends AppObject {

    // Instance variables

    private boolean _admin;
    private String _operatorEmail;

    // Public interface

    public boolean isAdmin() {
        return _admin;
    }

    public void setAdmin(boolean admin) {
        _admin = admin;
    }

    public String getOperatorEmail() {
        return _operatorEmail;
    }

    public void setOperatorEmail(String operatorEmail) {
        _operatorEmail = operatorEmail;
    }

    // "Constructors"

    public ChatChannelInviteOrUpdate() {
        super(false);
    }

}
