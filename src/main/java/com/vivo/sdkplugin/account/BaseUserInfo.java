/*
 * Holds one account's credentials and profile strings and converts them to and from a flat string
 * map. writeToMap puts only non-empty fields under fixed keys, and the static readFromMap copies
 * only non-empty values back through the setters, so the two must agree on key spelling. Security
 * questions travel as one joined string built by joinQuestions and undone by splitQuestions. Name
 * and token lookups that follow parentOpenId ask UserInfoManager for the linked account, so they
 * depend on that account being registered there.
 */
package com.vivo.sdkplugin.account;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * 基础的用户信息 package
 */
public class BaseUserInfo {
    protected String pwd;
    protected String openId;
    /**
     * 交叉注册的openId
     */
    protected String parentOpenId;
    protected String uuid;
    protected String userId;
    protected String authToken;
    protected String sk;
    protected String userName;
    protected String nickName;
    protected String phoneNum;
    protected String email;
    /**
     * Kept as separate entries here; in a map they become one string with each entry ended by
     * "%;".
     */
    protected ArrayList<String> questions;
    protected String opentoken;

    public BaseUserInfo() {
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getOpentoken() {
        return opentoken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getParentOpenId() {
        return parentOpenId;
    }

    /**
     * Follows parentOpenId through UserInfoManager and returns the linked account's resolved name,
     * which may in turn follow its own parent; only when there is no parent id or the manager has
     * no such account is this object's userName returned, even if that is null.
     */
    public String getResolvedUserName() {
        if (!TextUtils.isEmpty(parentOpenId)) {
            BaseUserInfo userInfo = UserInfoManager.getInstance().getUserInfo(parentOpenId);
            if (userInfo != null) {
                return userInfo.getResolvedUserName();
            }
        }
        return userName;
    }

    /**
     * Unlike the name lookup this goes one level only: the parent's raw authToken wins when it is
     * non-empty, otherwise this object's own token is returned, so a parent found with an empty
     * token still yields the child's token.
     */
    public String getResolvedAuthToken() {
        if (!TextUtils.isEmpty(parentOpenId)) {
            BaseUserInfo userInfo = UserInfoManager.getInstance().getUserInfo(parentOpenId);
            if (userInfo != null && !TextUtils.isEmpty(userInfo.getAuthToken()))
                return userInfo.getAuthToken();
        }
        return authToken;
    }

    /**
     * 重新解析的用户账号：返回登录手机号，没有则返回帐户名
     */
    public String getLoginName() {
        String loginName = phoneNum;
        if (!TextUtils.isEmpty(loginName)) {
            return loginName;
        }

        return getResolvedUserName();
    }

    public String getSk() {
        return sk;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setParentOpenId(String parentOpenId) {
        this.parentOpenId = parentOpenId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setSk(String sk) {
        // Empty or null input is ignored, so this setter can never clear an sk already stored.
        if (TextUtils.isEmpty(sk)) {
            return;
        }
        this.sk = sk;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setOpentoken(String openToken) {
        this.opentoken = openToken;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setQuestions(ArrayList<String> questions) {
        this.questions = questions;
    }

    /**
     * The caller supplies a mutable map; fields that are null or empty get no entry, so any entry
     * already in the map under that key is left as it was.
     */
    public void writeToMap(Map<String, String> map) {
        if (!TextUtils.isEmpty(openId)) {
            map.put("openId", openId);
        }

        if (!TextUtils.isEmpty(parentOpenId)) {
            map.put("parentOpenId", parentOpenId);
        }

        if (!TextUtils.isEmpty(uuid)) {
            map.put("uuid", uuid);
        }

        if (!TextUtils.isEmpty(userId)) {
            map.put("userId", userId);
        }

        if (!TextUtils.isEmpty(authToken)) {
            map.put("authToken", authToken);
        }

        if (!TextUtils.isEmpty(sk)) {
            map.put("sk", sk);
        }

        if (!TextUtils.isEmpty(userName)) {
            map.put("userName", userName);
        }

        if (!TextUtils.isEmpty(pwd)) {
            map.put("pwd", pwd);
        }

        if (!TextUtils.isEmpty(nickName)) {
            map.put("nickName", nickName);
        }
        // This key is capitalised "PhoneNum", unlike the others; readFromMap looks up the same
        // spelling, so both must change together.
        if (!TextUtils.isEmpty(phoneNum)) {
            map.put("PhoneNum", phoneNum);
        }

        if (!TextUtils.isEmpty(email)) {
            map.put("email", email);
        }

        // joinQuestions returns an empty string when every entry is empty, and this check keeps
        // that out of the map.
        String q = joinQuestions(questions);
        if (!TextUtils.isEmpty(q)) {
            map.put("questions", q);
        }

        if (!TextUtils.isEmpty(opentoken)) {
            map.put("opentoken", opentoken);
        }

    }



    /**
     * Fills userInfo in place and only overwrites fields whose key holds a non-empty value, so
     * fields missing from the map keep their current values; a null or empty map returns before
     * userInfo is touched, while a non-empty map requires a non-null userInfo.
     */
    public static void readFromMap(Map<String, String> map, BaseUserInfo userInfo) {
        if (map == null || map.size() <= 0)
            return;

        String openId = map.get("openId");
        if (!TextUtils.isEmpty(openId)) {
            userInfo.setOpenId(openId);
        }

        String parentOpenId = map.get("parentOpenId");
        if (!TextUtils.isEmpty(parentOpenId)) {
            userInfo.setParentOpenId(parentOpenId);
        }

        String uuid = map.get("uuid");
        if (!TextUtils.isEmpty(uuid)) {
            userInfo.setUuid(uuid);
        }

        String userId = map.get("userId");
        if (!TextUtils.isEmpty(userId)) {
            userInfo.setUserId(userId);
        }

        String authToken = map.get("authToken");
        if (!TextUtils.isEmpty(authToken)) {
            userInfo.setAuthToken(authToken);
        }

        String sk = map.get("sk");
        if (!TextUtils.isEmpty(sk)) {
            userInfo.setSk(sk);
        }

        String userName = map.get("userName");
        if (!TextUtils.isEmpty(userName)) {
            userInfo.setUserName(userName);
        }

        String pwd = map.get("pwd");
        if (!TextUtils.isEmpty(pwd)) {
            userInfo.setPwd(pwd);
        }

        String nickName = map.get("nickName");
        if (!TextUtils.isEmpty(nickName)) {
            userInfo.setNickName(nickName);
        }

        String phoneNum = map.get("PhoneNum");
        if (!TextUtils.isEmpty(phoneNum)) {
            userInfo.setPhoneNum(phoneNum);
        }

        String email = map.get("email");
        if (!TextUtils.isEmpty(email)) {
            userInfo.setEmail(email);
        }

        String q = map.get("questions");
        if (!TextUtils.isEmpty(q)) {
            // Parsing "a%;b%;" yields [a, b]; if only separators remain the list is empty and the
            // current questions are kept.
            ArrayList<String> questions = splitQuestions(q);
            if (questions != null && questions.size() > 0) {
                userInfo.setQuestions(questions);
            }
        }

        String openToken = map.get("opentoken");
        if (!TextUtils.isEmpty(openToken)) {
            userInfo.setOpentoken(openToken);
        }
    }

    /**
     * Appends each non-empty entry followed by "%;", e.g. [a, "", b] becomes "a%;b%;"; a null or
     * empty list gives null. An entry that itself contains "%;" comes back as two entries after
     * splitQuestions.
     */
    private static String joinQuestions(ArrayList<String> questions) {
        if (questions != null && questions.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String str : questions) {
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                builder.append(str).append("%;");
            }

            return builder.toString();
        }

        return null;
    }

    private static ArrayList<String> splitQuestions(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        ArrayList<String> strings = new ArrayList<String>();
        // String.split drops the trailing empty piece left by the final separator, and the loop
        // below drops empty pieces from doubled separators.
        String[] array = str.split("%;");
        if (array != null && array.length > 0) {
            for (String s : array) {
                if (!TextUtils.isEmpty(s)) {
                    strings.add(s);
                }
            }
        }

        return strings;
    }
}
