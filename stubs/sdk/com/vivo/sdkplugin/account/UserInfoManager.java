/* Stand-in for the vivo SDK's account store: holds the signed-in accounts in memory, keyed by openId. */
package com.vivo.sdkplugin.account;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserInfoManager {
    private static final UserInfoManager INSTANCE = new UserInfoManager();

    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();

    private UserInfoManager() {
    }

    public static UserInfoManager getInstance() {
        return INSTANCE;
    }

    /** Returns null for an unknown or empty openId. */
    public UserInfo getUserInfo(String openId) {
        return TextUtils.isEmpty(openId) ? null : users.get(openId);
    }

    /** Replaces any account held under the same openId; an account without openId is ignored. */
    public void putUserInfo(UserInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getOpenId())) {
            users.put(info.getOpenId(), info);
        }
    }
}
