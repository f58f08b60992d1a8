/*
 * Small static helpers for a digest string and the wall-clock time.
 */
package com.sytevio.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PortableUtils {

    /**
     * Base64 of the MD5 digest of the text's UTF-8 bytes.
     */
    public static String calculateMD5DigestBase64encode(String text) throws NoSuchAlgorithmException {
        // An MD5 digest is 16 bytes, so the Base64 text is always 24 characters ending in "==".
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(digest);
    }

    /**
     * Milliseconds since the Unix epoch, read from the system clock.
     */
    public static long getUnixTimeMilliseconds() {
        return System.currentTimeMillis();
    }
}
