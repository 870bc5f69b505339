package com.mg.mjsdk.util;

import java.util.List;

import kotlin.text.StringsKt;

public final class URLUtil {
    public static final URLUtil INSTANCE = new URLUtil();

    private URLUtil() {
    }

    public static String getValueByName(String url, String name) {
        String query = url.substring(StringsKt.indexOf(url, "?", 0, false) + 1);
        // Returns the value of the first parameter with the given name.
        for (String keyValue : StringsKt.split(query, new String[]{"&"}, false, 0)) {
            if (StringsKt.startsWith(keyValue, name + '=', false)) {
                return StringsKt.replace(keyValue, name + '=', "", false);
            }
        }
        // An empty string, never null, means no parameter matched.
        return "";
    }
}
