/*
 * Kinds of registration value: TEXT takes a String, IMAGE a Bitmap.
 */
package com.zenberel.delivery.model.registration;

public enum ParamType {
    TEXT,
    IMAGE
}
