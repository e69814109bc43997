package com.zenberel.delivery.model;

/**
 * Anything shown as a message in the message lists and the order feed: server messages and
 * stored order notifications. The natural order puts newer messages first.
 */
public interface DisplayableMessage extends Comparable<DisplayableMessage> {
    String getMessage();

    long getDate();

    boolean isInbox();

    String getReciever();

    String getSender();

    boolean isRead();

    Long getMessageTopicId();

    boolean isAnonymous();
}
