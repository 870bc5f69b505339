/*
 * Persists acceptance of the service agreement as a single boolean preference under KEY_AGREED.
 * isAgreed reports false until markAgreed has stored true in the same preferences.
 */
package com.mg.mjsdk.core;

import android.content.Context;

import com.mg.mjsdk.util.PreferenceUtil;

/**
 * 服务协议同意状态存储。
 * 同意后写入 {@link PreferenceUtil}，后续调用 {@link #isAgreed(Context)} 返回 true。
 */
public final class MJProtocolStore {

    /**
     * Both methods must use this same key; changing it makes an earlier agreement read as not
     * agreed.
     */
    private static final String KEY_AGREED = "mj_sdk_protocol_agreed";

    private MJProtocolStore() {}

    public static final MJProtocolStore INSTANCE = new MJProtocolStore();

    public boolean isAgreed(Context context) {
        return PreferenceUtil.INSTANCE.getBoolean(context, KEY_AGREED, false);
    }

    /** 标记用户已同意协议 */
    public void markAgreed(Context context) {
        PreferenceUtil.INSTANCE.putBoolean(context, KEY_AGREED, true);
    }
}
