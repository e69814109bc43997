/*
 * A Serializable pair of an issue id and a Joda DateTime, set once in the constructor and read
 * through getters.
 */
package com.zenberel.delivery.model.findelivery;

import java.io.Serializable;

import org.joda.time.DateTime;

public class IssueActionData implements Serializable{
    private String issueId;
    private DateTime dateTime;

    public IssueActionData(String issueId, DateTime dateTime) {
        this.issueId = issueId;
        this.dateTime = dateTime;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public String getIssueId() {
        return issueId;
    }
}
