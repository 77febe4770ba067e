package de.bralevel.dashface.helper;

import java.io.IOException;

/**
 * Base64 helpers over android.util.Base64. Encoded strings are one line; invalid input is reported
 * as an IOException.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        return decode(s, android.util.Base64.DEFAULT);
    }

    /**
     * @param flags the android.util.Base64 flags, e.g. 0 (DEFAULT)
     */
    public static byte[] decode(String s, int flags) throws IOException {
        try {
            return android.util.Base64.decode(s, flags);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
