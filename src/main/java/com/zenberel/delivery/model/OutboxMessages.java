/*
 * Message list for the outbox: it uses the outbox server method, reports itself as not the inbox,
 * and sets one hour as its interval between updates.
 */
package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;

public class OutboxMessages extends MessagesList
{
    private static final long serialVersionUID = 1L;
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    public OutboxMessages(User owner)
    {
        super(owner);
    }
    
    @Override
    protected long getTimeBetweenUpdates()
    {
        return HOUR;
    }
    
    @Override
    protected Consts.Methods getMethod()
    {
        return Consts.Methods.GET_OUTBOX;
    }
    
    @Override
    public boolean isInbox()
    {
        return false;
    }
}
