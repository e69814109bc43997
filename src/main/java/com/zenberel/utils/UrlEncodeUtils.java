/*
 * Percent-encodes a single value for a URL query or form body, using its UTF-8 bytes.
 */
package com.zenberel.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncodeUtils {

    /**
     * application/x-www-form-urlencoded in UTF-8.
     */
    public static String encode(String value) {
        try {
            // A space becomes '+', not %20.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
