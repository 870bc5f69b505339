/*
 * Stand-in for the vivo SDK's URL helpers: signs request parameters. The sign goes under "s"; its
 * value is the lower-case hex MD5 of the UTF-8 text "k1=v1&k2=v2..." with the keys sorted, a null
 * value written as empty and any "s" already in the map left out.
 */
package com.vivo.unionsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class UrlHelpers {
    public static final String SIGN_PARAM = "s";

    private UrlHelpers() {
    }

    /** Returns {name, value} of the sign parameter for params. */
    public static String[] getSignParamForPostRequest(HashMap<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (SIGN_PARAM.equals(e.getKey())) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return new String[]{SIGN_PARAM, hex.toString()};
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
