/*
 * Holds a Range as two plain ints that the setters change in place. Nothing here checks that start
 * stays at or below end, so callers keep that order themselves.
 */
package com.zenberel.delivery.currency.view;

/**
 * A span of characters: start inclusive, end exclusive.
 */
public class LinearRange implements Range {
    private int start;
    private int end;

    public LinearRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public void setEnd(int end) {
        this.end = end;
    }
}
