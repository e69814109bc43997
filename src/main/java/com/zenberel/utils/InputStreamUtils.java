/*
 * Drains input streams into byte arrays and UTF-8 strings; the string form reuses the byte reader,
 * so both close the stream.
 */
package com.zenberel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end and closes it.
 */
public class InputStreamUtils {

    public static byte[] toByteArray(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Only the count actually read is copied, since a read may fill just part of the
            // buffer.
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            // Closing happens even when a read throws.
            stream.close();
        }
    }

    /**
     * The content decoded as UTF-8.
     */
    public static String toString(InputStream stream) throws IOException {
        return new String(toByteArray(stream), "UTF-8");
    }
}
