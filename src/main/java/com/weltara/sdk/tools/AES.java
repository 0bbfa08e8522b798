/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and a fixed IV of sixteen zero bytes,
 * using its own padding scheme. Input whose length is already a multiple of the block size is
 * encrypted unchanged. Other input is zero-filled to a block boundary, and one extra plaintext
 * byte records how many zeros were added. decrypt tells the two cases apart only by whether the
 * length is a block multiple, so it inverts output of encrypt made with the same key. Both methods
 * return null on any failure.
 */
package com.weltara.sdk.tools;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    /**
     * Worked example: for 20 bytes and a 16-byte block, remainder is 4 and padding is 12, so 32
     * bytes are encrypted and the result is 33 bytes long, with 12 as its last byte.
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));

            int blockSize = cipher.getBlockSize();
            int remainder = data.length % blockSize;
            if (remainder == 0) {
                return cipher.doFinal(data);
            } else {
                // Zero-pad to a full block and append the pad length as one trailing byte
                int padding = blockSize - remainder;
                int paddedLength = data.length + padding;
                byte[] paddedData = new byte[paddedLength + 1];
                System.arraycopy(data, 0, paddedData, 0, data.length);
                // Encrypts in place over the zero-filled buffer; the extra trailing byte lies
                // outside the cipher range and is written afterwards as plain text.
                cipher.doFinal(paddedData, 0, paddedLength, paddedData, 0);
                paddedData[paddedLength] = (byte) padding;
                return paddedData;
            }
        } catch (Throwable th) {}
        return null;
    }

    public static byte[] decrypt(byte[] data, byte[] keyBytes) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));

            int blockSize = cipher.getBlockSize();
            // A block-multiple length means encrypt appended no marker byte.
            if (data.length % blockSize == 0) {
                return cipher.doFinal(data);
            } else {
                // Decrypt all but the trailing pad-length byte, then take off that many padding bytes
                int len = data.length - 1;
                byte[] paddedData = new byte[len];
                cipher.doFinal(data, 0, len, paddedData, 0);
                // Continuing the example, len is 32 and the marker is 12, so the first 20
                // decrypted bytes are returned.
                return Arrays.copyOf(paddedData, len - data[len]);
            }
        } catch (Throwable th) {}
        return null;
    }
}
