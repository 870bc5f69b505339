package com.mg.mjsdk.util;

import java.util.List;

public final class URLUtil {
    public static final URLUtil INSTANCE = new URLUtil();

    private URLUtil() {
    }

    public static String getValueByName(String url, String name) {
        String query = url.substring(url.indexOf('?') + 1);
        // Returns the value of the first parameter with the given name.
        for (String keyValue : query.split("&")) {
            if (keyValue.startsWith(name + '=')) {
                return keyValue.replace(name + '=', "");
            }
        }
        // An empty string, never null, means no parameter matched.
        return "";
    }
}
