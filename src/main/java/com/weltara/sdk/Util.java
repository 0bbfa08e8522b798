/*
 * Computes MD5 digests as lower-case hex text; the string form encodes UTF-8 and hands the bytes
 * to the byte form, which formats through Utile.toHexString.
 */
package com.weltara.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Util {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes; null for a null text.
     */
    public static String md5(String text) {
        if (text == null)
            return null;
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            return Utile.toHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            // Any exception in the digest step becomes a null result instead of reaching the
            // caller.
            return null;
        }
    }
}
