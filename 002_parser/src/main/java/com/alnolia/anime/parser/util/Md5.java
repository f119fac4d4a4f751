/*
 * Hashes a string with MD5 and returns the digest as lowercase hexadecimal, or "" when MD5 is
 * unavailable.
 */
package com.alnolia.anime.parser.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5
{
    public static String md5(String string)
    {
        MessageDigest digest = null;
        byte[] bytes = null;
        String output = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        synchronized (digest) {
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // between platforms.
            digest.update(string.getBytes());
            bytes = digest.digest();
        }

        output = new BigInteger(1, bytes).toString(16);
        // BigInteger drops leading zeros; padding restores them to the full 32 characters.
        while (output.length() < 32) {
            output = "0" + output;
        }

        return output;
    }
}
