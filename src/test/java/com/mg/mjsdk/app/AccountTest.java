package com.mg.mjsdk.app;

import static com.mg.mjsdk.Pump.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.util.PreferenceUtil;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login, logout and role report. */
public class AccountTest extends AppTestBase {

    /**
     * The login answer reaches the page as a javascript: URL, so the last loaded URL is how tests
     * read what the SDK answered.
     */
    private static String lastUrl(MainActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    @Test
    public void loginSignsInWithVivoAndAnswersThePage() throws Exception {
        MainActivity activity = startGame();
        // page returns shouldOverrideUrlLoading's result, so true means the SDK took the scheme
        // URL instead of letting the WebView navigate.
        assertTrue(page(activity, "mjsdkapi://login"));
        Map<String, String> login = form("/user/sdkLogin");
        // sdk_uid must equal the openId vivo logged, which ties the server request to vivo's
        // sign-in.
        String openId = login.get("sdk_uid");
        assertTrue(vivoLogged("login: openId=" + openId));
        assertFields(login, "device_type", "2", "reg_time", "",
                "device_id", ANDROID_ID);
        // Only the uuid's shape is checked: 32 lowercase hex characters.
        assertTrue(login.get("uuid").matches("[0-9a-f]{32}"));
        // extra must start with Y or N and end with |wx0|al0| and then cg0 or cg1; the middle is
        // not checked. The actual value is the failure message.
        assertTrue(login.get("extra"), login.get("extra").matches("[YN]\\|.*\\|wx0\\|al0\\|cg[01]"));

        until("loginRespond", () -> lastUrl(activity).startsWith("javascript:"));
        // loginRespond gets six quoted arguments: '1', then mg_ plus the openId, then code_ plus
        // the sent sdk_token, then '1','0','0'. For openId X the second argument is 'mg_X'.
        assertEquals("javascript:loginRespond('1','mg_" + openId + "','code_" + login.get("sdk_token") + "','1','0','0')",
                lastUrl(activity));
        assertEquals("mg_" + openId, pref("mg_user_uid"));
        assertTrue(vivoLogged("reportLoginResult: code=0"));
        // After a successful login, missed orders are queried for the same openId.
        assertTrue(vivoLogged("queryMissOrderResult: openId=" + openId));
        assertFalse(coverShown(activity));
    }

    @Test
    public void coverWaits60SecondsFromLoginInsteadOf20FromLaunch() {
        MainActivity activity = startGame();
        // With the sign-in held open, login never completes, so only a timer can hide the cover.
        holdVivoSignIn();
        idleFor(10_000);
        page(activity, "mjsdkapi://login");
        // This is 59 s after login and 69 s after launch, and the cover is still up, so the 20 s
        // launch timer no longer applies.
        idleFor(59_000);
        assertTrue(coverShown(activity));
        // This 500 ms plus coverShown's 500 ms reaches 60.5 s after login, past the 60 s limit, so
        // the cover is gone.
        idleFor(500);
        assertFalse(coverShown(activity));
    }

    @Test
    public void loginRefusedByServerToastsAndReportsFailureToVivo() throws Exception {
        // The server answers this path with state 0 and the message, and the app treats that as a
        // refusal.
        server.failing.put("/user/sdkLogin", "account banned");
        MainActivity activity = startGame();
        page(activity, "mjsdkapi://login");
        until("toast", () -> "account banned".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(vivoLogged("reportLoginResult: code=-1, msg=account banned"));
        // No uid is stored on failure; pref gives "" for an absent key.
        assertEquals("", pref("mg_user_uid"));
        assertFalse(vivoLogged("queryMissOrderResult"));
        assertFalse(coverShown(activity));
    }

    @Test
    public void cancelledVivoSignInHidesTheCover() throws Exception {
        MainActivity activity = startGame();
        holdVivoSignIn();
        page(activity, "mjsdkapi://login");
        idleFor(1_000);
        // Acts for vivo through the real callback that holdVivoSignIn saved. The cover must drop
        // at once, without waiting for a timer.
        vivo.onVivoAccountLoginCancel();
        assertFalse(coverShown(activity));
    }

    @Test
    public void gameLogoutReloadsThePage() {
        MainActivity activity = startGame();
        assertTrue(page(activity, "mjsdkapi://logout"));
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void vivoAccountLogoutReloadsTheCurrentGamePage() throws Exception {
        // A game screen that this process showed earlier, closed since (e.g. recreated).
        startGame().finish();
        MainActivity activity = startGame();
        page(activity, "mjsdkapi://login");
        until("login", () -> lastUrl(activity).startsWith("javascript:loginRespond"));

        // vivo's own logout arrives after a completed login; it must reload the live screen's
        // WebView, not the finished one's.
        VivoUnionSDK.accountCallback.onVivoAccountLogout(0);
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void roleIsReportedToVivoAndTheServerWithTheStoredUid() throws Exception {
        MainActivity activity = startGame();
        // The uid is stored directly, skipping login, because the role report reads it from
        // preferences.
        PreferenceUtil.INSTANCE.putString(app, "mg_user_uid", "mg_42");
        assertTrue(page(activity, "mjsdkapi://role?server_id=s9&server_name=%E4%B8%80%E5%8C%BA&role_id=r7"
                + "&role_name=%E9%98%BF%E6%98%8E&role_level=30&vip_level=3&update_time=1700000000"));
        assertTrue(vivoLogged("reportRoleInfo: VivoRoleInfo{roleId=r7, roleLevel=30, roleName=阿明, "
                + "serviceAreaId=s9, serviceAreaName=一区}"));
        // The percent-encoded names arrive decoded. vip_level and update_time go only to the
        // server, because vivo's role info has no fields for them.
        assertFields(form("/user/role"), "uid", "mg_42", "server_id", "s9", "server_name", "一区",
                "role_id", "r7", "role_name", "阿明", "role_level", "30", "vip_level", "3",
                "update_time", "1700000000");
    }
}
