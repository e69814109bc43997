/*
 * Stateless static helpers. toByteArray and fromBytes work as a pair: bytes given to fromBytes
 * must come from Java serialization of classes that are still on the classpath.
 */
package com.zenberel.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Utils {

    public static boolean arrayContains(int[] array, int value) {
        // A linear scan; an empty array gives false.
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as the connectivity receiver uses.
     */
    public static boolean isInternetAvailable(Context context) {
        return InternetConnection.isConnectionActive(context);
    }

    /**
     * Java serialization of the object, for storing it as a blob.
     */
    public static byte[] toByteArray(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            try {
                out.writeObject(object);
            } finally {
                // Closing flushes the stream's buffered data into bytes, so the array is complete
                // only after this.
                out.close();
            }
        } catch (IOException e) {
            // Any write failure, such as a field that is not serializable, becomes an unchecked
            // exception.
            throw new IllegalArgumentException("Cannot serialize " + object, e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reverse of toByteArray.
     */
    public static Object fromBytes(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                // The caller casts the result to the type it stored.
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Corrupt data and a class that no longer exists both surface as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Cannot deserialize object", e);
        }
    }
}
