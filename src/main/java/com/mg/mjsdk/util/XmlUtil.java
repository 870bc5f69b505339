/*
 * Reads values from the app's manifest meta-data. The Bundle is fetched from PackageManager on
 * first use and kept in a static field, so later lookups skip the package query. The int and
 * string getters turn a missing key, missing meta-data or a failed lookup into a default value.
 */
package com.mg.mjsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class XmlUtil {
    public static final XmlUtil INSTANCE = new XmlUtil();
    /**
     * Shared by every caller for the life of the process and never refreshed. It stays null when
     * the app declares no meta-data, so each later call queries PackageManager again.
     */
    private static Bundle metaData;

    private XmlUtil() {
    }

    // Reads the application's manifest meta-data once and caches it.
    private final Bundle getMetaData(Context app) {
        Bundle bundle = metaData;
        if (bundle != null) {
            return bundle;
        }
        try {
            PackageManager packageManager = app.getPackageManager();
            String packageName = app.getPackageName();
            // Without GET_META_DATA, info.metaData is null.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data entries, and that null is
            // returned to getValue.
            metaData = info.metaData;
            return metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private final Object getValue(Context context, String key) {
        Bundle data = getMetaData(context);
        if (data == null) {
            return null;
        }
        return data.get(key);
    }

    public final int getIntValue(Context context, String key, int defaultValue) {
        Object value = getValue(context, key);
        if (value == null) {
            return defaultValue;
        }
        // A key that holds a non-Integer value, such as a string, also gives defaultValue.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public static String getStringValue(Context context, String key) {
        Object value = INSTANCE.getValue(context, key);
        if (value == null) {
            return "";
        }
        // Any stored type is turned into text, for example an Integer 5 becomes "5".
        return value.toString();
    }
}
