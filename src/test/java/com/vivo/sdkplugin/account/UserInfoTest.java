/*
 * Tests UserInfo's round trip through a string map, and how names, tokens and open ids resolve
 * through a parent account held in the UserInfoManager singleton. account fills the four fields
 * that resolution depends on. The second test registers root, mid and tokenless in the shared
 * manager. It then points one child at each of them in turn, and at an unknown id.
 */
package com.vivo.sdkplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserInfoTest {

    private static UserInfo account(String openId, String parent, String name, String token) {
        UserInfo info = new UserInfo();
        info.setOpenId(openId);
        info.setParentOpenId(parent);
        info.setUserName(name);
        info.setAuthToken(token);
        return info;
    }

    @Test
    public void savedAccountComesBackFromItsMap() {
        UserInfo info = account("o1", null, "neo", "t1");
        info.setVisitor(true);
        info.setLoginTime("1700000000");
        info.setPhoneNum("13800000000");
        info.setSk("");
        info.setQuestions(new ArrayList<>(Arrays.asList("pet", "", "city")));

        // toMap writes visitor as "1" and stores the phone under PhoneNum. It ends each non-empty
        // question with "%;", dropping the empty one, and leaves out the empty sk.
        Map<String, String> saved = info.toMap();
        assertEquals("1", saved.get("visitor"));
        assertEquals("13800000000", saved.get("PhoneNum"));
        assertEquals("pet%;city%;", saved.get("questions"));
        assertEquals(null, saved.get("sk"));

        UserInfo back = UserInfo.fromMap(saved);
        // fromMap followed by toMap gives the same map, and the login name is the phone number
        // when one is set. An empty map gives null.
        assertEquals(saved, back.toMap());
        assertEquals("13800000000", back.getLoginName());
        assertNull(UserInfo.fromMap(new HashMap<String, String>()));
    }

    @Test
    public void namesAndTokensResolveThroughTheParentAccount() {
        UserInfoManager accounts = UserInfoManager.getInstance();
        accounts.putUserInfo(account("root", null, "rootName", "rootToken"));
        accounts.putUserInfo(account("mid", "root", "midName", "midToken"));
        accounts.putUserInfo(account("tokenless", null, "bare", ""));

        UserInfo child = account("leaf", "mid", "leafName", "leafToken");
        // The child's parent is mid, and mid's parent is root. The login name comes from the top
        // account (rootName), while the token and effective open id come from the direct parent,
        // mid.
        assertEquals("rootName", child.getLoginName());
        assertEquals("midToken", child.getResolvedAuthToken());
        assertEquals("mid", child.getEffectiveOpenId());

        // A parent with an empty token supplies its name, but the child keeps its own token.
        child.setParentOpenId("tokenless");
        assertEquals("bare", child.getResolvedUserName());
        assertEquals("leafToken", child.getResolvedAuthToken());

        // An unknown parent id leaves both name and token as the child's own.
        child.setParentOpenId("nobody");
        assertEquals("leafName", child.getResolvedUserName());
        assertEquals("leafToken", child.getResolvedAuthToken());
    }
}
