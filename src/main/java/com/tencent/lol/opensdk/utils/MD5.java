package com.tencent.lol.opensdk.utils;

import java.security.MessageDigest;

public final class MD5 {

    /**
     * Indexed by a 4-bit value, from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * Lowercase hex MD5 of the bytes, or null if the digest is unavailable.
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
            // Two characters per byte, so the 16-byte MD5 digest becomes 32 characters.
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The shift and mask keep only the high nibble even for negative bytes. For
                // example, byte -1 gives index 15 ('f') for both halves.
                hex[i * 2] = HEX_DIGITS[(digest[i] >>> 4) & 0xf];
                hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0xf];
            }
            return new String(hex);
        } catch (Exception e) {
            // Any exception ends here as a null result.
            return null;
        }
    }
}
