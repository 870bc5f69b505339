/*
 * Stand-in for the vivo SDK's activity name check. Rule: an activity is tracked (can be the game's
 * current activity) unless its canonical name is null or empty (anonymous and local classes) or it
 * belongs to the SDK's own com.vivo. packages.
 */
package com.vivo.unionsdk;

import android.text.TextUtils;

public final class ActivityNameChecker {
    private ActivityNameChecker() {
    }

    public static boolean isTrackedActivity(String canonicalName) {
        return !TextUtils.isEmpty(canonicalName) && !canonicalName.startsWith("com.vivo.");
    }
}
