/*
 * Pins the output length of AES.encrypt and checks that AES.decrypt gives the input back, using
 * one fixed ASCII key.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AESTest {
    /**
     * Sixteen ASCII bytes, which makes a 128-bit key.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void partialBlocksAreZeroPaddedAndComeBackWhole() {
        byte[] block = "exactly 16 bytes".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = AES.encrypt(block, KEY);
        assertEquals(16, sealed.length);
        assertArrayEquals(block, AES.decrypt(sealed, KEY));

        byte[] message = "hello, player".getBytes(StandardCharsets.US_ASCII);
        sealed = AES.encrypt(message, KEY);
        // A 13-byte message gives one 16-byte block plus one extra byte. That byte is 3, which
        // equals 16 − 13, the zero bytes that filled the block. A full 16-byte input gets no extra
        // byte.
        assertEquals(17, sealed.length);
        assertEquals(3, sealed[16]);
        assertArrayEquals(message, AES.decrypt(sealed, KEY));
    }

    @Test
    public void badKeyGivesNull() {
        // A 5-byte key is not a valid AES key length, and both calls return null instead of
        // throwing.
        assertNull(AES.encrypt(new byte[4], new byte[5]));
        assertNull(AES.decrypt(new byte[16], new byte[5]));
    }
}
