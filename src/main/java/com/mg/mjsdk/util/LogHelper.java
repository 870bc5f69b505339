/*
 * Writes debug and error messages to logcat under one fixed tag, so they can be filtered together.
 */
package com.mg.mjsdk.util;

import android.util.Log;

public final class LogHelper {
    public static final LogHelper INSTANCE = new LogHelper();

    private LogHelper() {
    }

    public static void logD(String message) {
        Log.d("mj_h5", message);
    }

    public static void logE(String message) {
        Log.e("mj_h5", message);
    }
}
