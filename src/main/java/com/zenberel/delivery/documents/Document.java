/*
 * Named document that can be found at a path.
 */
package com.zenberel.delivery.documents;

public interface Document {
    public String getName();
    public String getPath();
}
