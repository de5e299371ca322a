/*
 * Turns a Serializable into a Base64 string and back, so it can be kept as a string preference.
 * Both directions use NO_WRAP, and the two sides must match.
 */
package com.renrimex.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization as a Base64 string, for SharedPreferences.
 */
public class ObjectSerializer {

    /**
     * Null if the object cannot be written.
     */
    public static String serialize(Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP leaves out line breaks, giving a single-line string.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null for null or empty text and for text that does not read back.
     */
    public static Object deserialize(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            // The result is untyped and callers cast it. Any failure, including a class that
            // cannot be found, comes back as null.
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            return null;
        }
    }
}
