/*
 * Stand-in for the vivo SDK's device info: the Android API level. Not final, so that a test can
 * set another level before the classes that read it load.
 */
package com.vivo.unionsdk.sec.core;

import android.os.Build;

public final class SdkInfo {
    public static int sdkInt = Build.VERSION.SDK_INT;

    private SdkInfo() {
    }
}
