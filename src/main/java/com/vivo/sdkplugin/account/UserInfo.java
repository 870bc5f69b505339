/*
 * Extends the base account record with a visitor flag and a login-time string and gives the whole
 * object a map form. toMap writes these two fields first and then lets writeToMap add the
 * inherited ones; fromMap reads them back and then hands the same map to readFromMap.
 * getEffectiveOpenId and hasParentOpenId treat a non-empty parentOpenId as taking precedence over
 * openId.
 */
package com.vivo.sdkplugin.account;

import android.text.TextUtils;

import com.vivo.unionsdk.utils.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户信息的Package
 */
public class UserInfo extends BaseUserInfo {
    protected boolean visitor = false;

    /**
     * 登录时间
     */
    private String loginTime;

    /**
     * Returns null, with an error log, for a null or empty map; otherwise it returns a new object,
     * even when no known key is present.
     */
    public static UserInfo fromMap(Map<String, String> map) {
        if (map == null || map.size() <= 0) {
            LOG.e("UserInfo", "newUserInfoFromJson error, map is null!");
            return null;
        }

        UserInfo info = new UserInfo();
        String visitor = map.get("visitor");
        if (!TextUtils.isEmpty(visitor)) {
            // Only the exact string "1" means visitor; "0" or any other non-empty value sets
            // false.
            info.setVisitor(String.valueOf(1).equals(visitor));
        }

        String loginTime = map.get("loginTime");
        if (!TextUtils.isEmpty(loginTime)) {
            info.setLoginTime(loginTime);
        }

        readFromMap(map, info);

        return info;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();

        // The visitor entry is always written as "1" or "0", so the result is never empty and
        // fromMap never returns null for it.
        map.put("visitor", String.valueOf(visitor ? 1 : 0));

        if (!TextUtils.isEmpty(loginTime)) {
            map.put("loginTime", loginTime);
        }

        writeToMap(map);

        return map;
    }

    /**
     * 设置是否是visitor登录，true则是
     */
    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    /**
     * 有效的openid
     */
    public String getEffectiveOpenId() {
        if (!TextUtils.isEmpty(parentOpenId)) {
            return parentOpenId;
        }

        return openId;
    }

    public boolean hasParentOpenId() {
        return !TextUtils.isEmpty(parentOpenId);
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }

    @Override
    public String toString() {
        // Field values, pwd and tokens included, are printed only when LOG.DEBUG is set; otherwise
        // the inherited default string is returned.
        if (LOG.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("UserInfo{");
            sb.append("mVisitor=").append(visitor);
            sb.append(", mLoginTime='").append(loginTime).append('\'');
            sb.append(", mOpenId='").append(openId).append('\'');
            sb.append(", mParentOpenId='").append(parentOpenId).append('\'');
            sb.append(", mUuid='").append(uuid).append('\'');
            sb.append(", mUserID='").append(userId).append('\'');
            sb.append(", mAuthToken='").append(authToken).append('\'');
            sb.append(", mSK='").append(sk).append('\'');
            sb.append(", mUserName='").append(userName).append('\'');
            sb.append(", mPwd='").append(pwd).append('\'');
            sb.append(", mNickName='").append(nickName).append('\'');
            sb.append(", mPhoneNum='").append(phoneNum).append('\'');
            sb.append(", mEmail='").append(email).append('\'');
            sb.append(", mQuestions=").append(questions);
            sb.append(", mOpenToken='").append(opentoken).append('\'');
            sb.append('}');
            return sb.toString();
        }

        return super.toString();
    }

}
