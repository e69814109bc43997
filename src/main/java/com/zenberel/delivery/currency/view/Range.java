/*
 * Span within a string, given by its start and end indices.
 */
package com.zenberel.delivery.currency.view;

public interface Range {
    public int getStart();

    public void setStart(int start);

    public int getEnd();

    public void setEnd(int end);
}
