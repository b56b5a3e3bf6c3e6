/*
 * Jackson data holder for a message-count status that maps the JSON keys num_msgs and num_users
 * onto two fields and ignores unknown keys instead of failing.
 */
package com.dorvano.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesStatus {
    /**
     * Boxed, so a key missing from the JSON leaves the value null instead of 0.
     */
    private Integer _numMsgs;
    private Integer _numUsers;

    @JsonGetter("num_msgs")
    public Integer getNumMsgs() {
        return _numMsgs;
    }

    @JsonSetter("num_msgs")
    public void setNumMsgs(Integer numMsgs) {
        _numMsgs = numMsgs;
    }

    @JsonGetter("num_users")
    public Integer getNumUsers() {
        return _numUsers;
    }

    @JsonSetter("num_users")
    public void setNumUsers(Integer numUsers) {
        _numUsers = numUsers;
    }
}
