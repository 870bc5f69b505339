package com.mg.mjsdk.util;

import M.d_2;
import M.l;

import java.util.List;

public final class URLUtil {
    public static final URLUtil INSTANCE = new URLUtil();

    private URLUtil() {
    }

    public final String getValueByName(String url, String name) {
        String query = url.substring(d_2.P(url, "?", 0, false, 6) + 1);
        // Returns the value of the first parameter that contains the given name.
        for (String keyValue : (List<String>) d_2.Y(query, new String[]{"&"})) {
            if (d_2.L(keyValue, name)) {
                return l.H(keyValue, name + '=', "");
            }
        }
        // An empty string, never null, means no parameter matched.
        return "";
    }
}
