/* Stand-in for the vivo SDK's LOG helper: writes to android.util.Log under the caller's tag. */
package com.vivo.unionsdk.utils;

import android.util.Log;

public final class LOG {
    /** When set, callers may print details (such as account fields) that are hidden otherwise. */
    public static boolean DEBUG = false;

    private LOG() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
