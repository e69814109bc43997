package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxMessages extends MessagesList
{
    private static final long serialVersionUID = 1L;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    public InboxMessages(User owner)
    {
        super(owner);
    }
    
    @Override
    protected long getTimeBetweenUpdates()
    {
        return TEN_MINUTES;
    }
    
    @Override
    protected Consts.Methods getMethod()
    {
        return Consts.Methods.GET_INBOX;
    }
    
    /**
     * The inbox is the received side, so this is true.
     */
    @Override
    public boolean isInbox()
    {
        return true;
    }
    
    /**
     * The server does not say which messages are read, and every parsed message starts as read.
     * The read flags are therefore kept here: a message already in the list keeps its flag, and a
     * message that arrives with a refresh, newer than every message held before, is unread. The
     * very first load of the list marks nothing unread, so old history does not show as new.
     * Older pages loaded by paging stay read.
     */
    @Override
    protected Consts.Errors performUpdate()
    {
        final boolean hadCache = hasCache();
        final ArrayList<Message> previous = getMessages();
        
        Consts.Errors result = super.performUpdate();
        if (result == null && hadCache)
        {
            HashMap<String, Boolean> knownFlags = new HashMap<String, Boolean>();
            long newestKnownDate = Long.MIN_VALUE;
            for (Message message : previous)
            {
                if (message.getId() != null)
                {
                    knownFlags.put(message.getId(), message.isRead());
                }
                newestKnownDate = Math.max(newestKnownDate, message.getDate());
            }
            
            for (Message message : messages)
            {
                if (message.getId() == null)
                {
                    continue;
                }
                Boolean known = knownFlags.get(message.getId());
                if (known != null)
                {
                    message.setRead(known);
                }
                else if (message.getDate() > newestKnownDate)
                {
                    message.setRead(false);
                }
            }
        }
        return result;
    }
    
    /**
     * Number of messages in the list not yet marked read.
     */
    public int getUnreadCount()
    {
        int count = 0;
        for (Message message : getMessages())
        {
            if (!message.isRead())
            {
                count++;
            }
        }
        return count;
    }
}
