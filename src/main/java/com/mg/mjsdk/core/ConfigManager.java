/*
 * Holds process-wide SDK settings in static fields, so the INSTANCE singleton and direct static
 * access see the same values. HttpUtil reads the Application stored here when it adds common POST
 * fields, so setApplication must run before any post call.
 */
package com.mg.mjsdk.core;

import android.app.Application;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * 运行时配置管理器（客服 QQ、群号、Application 等）。
 * 单例。
 */
public final class ConfigManager {

    public static final ConfigManager INSTANCE = new ConfigManager();

    public static Application application;

    private ConfigManager() {}

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public Application getApplication() {
        // Until setApplication receives a non-null value this throws Kotlin's
        // UninitializedPropertyAccessException; the throw null after it only satisfies the
        // compiler.
        if (application == null) {
            Intrinsics.throwUninitializedPropertyAccessException("application");
            throw null;
        }
        return application;
    }

    public void setApplication(Application application) {
        ConfigManager.application = application;
    }

    private static String mServiceQQ  = "";
    private static String mServiceQQGroup = "";

    /** 读取 kf_qq / gp_qq。 */
    public void init(JSONObject jsonObject) {
        // optString yields an empty string for an absent key, so a missing field overwrites the
        // stored value with "" rather than keeping the old one.
        mServiceQQ = jsonObject.optString("kf_qq");
        mServiceQQGroup = jsonObject.optString("gp_qq");
    }
}
