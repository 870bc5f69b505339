/*
 * Checks whether a package is installed by asking PackageManager for its package info. A missing
 * package throws NameNotFoundException, which is logged and turned into false.
 */
package com.mg.mjsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ApkUtil {
    public static final ApkUtil INSTANCE = new ApkUtil();

    private ApkUtil() {
    }

    public static final boolean isInstall(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager.getPackageInfo(packageName, 0) != null) {
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
