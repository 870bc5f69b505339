/*
 * Computes MD5 digests of strings and returns them as lowercase hexadecimal text.
 */
package com.mg.mjsdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.Charsets;

public final class EncryptUtil {
    public static final EncryptUtil INSTANCE = new EncryptUtil();

    private EncryptUtil() {
    }

    public final String md5(String msg) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encoding as UTF-8 makes the digest independent of the device's default charset.
            byte[] bytes = msg.getBytes(Charsets.UTF_8);
            byte[] encryBytes = digest.digest(bytes);
            return bytesToHex(encryBytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null rather than an empty string when MD5 is unavailable.
            return null;
        }
    }

    public final String bytesToHex(byte[] byteArray) {
        StringBuilder sb = new StringBuilder();
        for (byte byteItem : byteArray) {
            // Masking with 255 treats the byte as unsigned, so -1 becomes "ff"; single digits get
            // a leading zero ("a" becomes "0a"), and a 16-byte digest gives 32 characters.
            String hex = Integer.toHexString(byteItem & 255);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
