package com.weltara.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class AESTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void partialBlocksAreZeroPaddedWithTheirPadLength() {
        byte[] block = "exactly 16 bytes".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = AES.encrypt(block, KEY);
        assertEquals(16, sealed.length);
        assertArrayEquals(block, AES.decrypt(sealed, KEY));

        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        sealed = AES.encrypt(hello, KEY);
        assertEquals(17, sealed.length);
        assertEquals(11, sealed[16]);
        byte[] opened = AES.decrypt(sealed, KEY);
        assertArrayEquals(Arrays.copyOf(hello, 16), opened);
    }

    @Test
    public void badKeyGivesNull() {
        assertNull(AES.encrypt(new byte[4], new byte[5]));
        assertNull(AES.decrypt(new byte[16], new byte[5]));
    }
}
