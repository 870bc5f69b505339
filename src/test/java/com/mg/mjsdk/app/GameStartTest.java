/*
 * Checks what starting the game screen does once consent is stored: the WebView's settings and
 * clients, the jump URL, the 20 s launch cover, the init and activation requests and what their
 * replies change, console log forwarding and the back-key exit dialog. Replies are handled on the
 * main looper, so network effects are checked only after form, until or settle has let them run.
 */
package com.mg.mjsdk.app;

import static com.mg.mjsdk.Pump.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.core.ConfigManager;
import com.mg.mjsdk.util.PreferenceUtil;
import com.mg.mjsdk.webview.ChannelWebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GameStartTest extends AppTestBase {

    @Test
    public void gameScreenLoadsTheGameInAConfiguredWebView() {
        MainActivity activity = startGame();
        WebSettings settings = web(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // Normal HTTP caching is used, and media may play without a user gesture.
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(web(activity)).getWebViewClient() instanceof ChannelWebViewClient);
        assertEquals("https://api.game-sdk.example/jump/?gid=1001&package=android",
                shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(coverShown(activity));
    }

    @Test
    public void sdkInitReplyConfiguresServiceContacts() throws Exception {
        // mServiceQQ is static and survives between tests in one process. It is cleared first so
        // that a value left by an earlier test can't pass the check.
        statics(ConfigManager.class, "mServiceQQ").set(null, "");
        startGame();
        // alias_id 7 and game_id 1001 come from the app's configuration; the same numbers appear
        // in the jump and agreement URLs.
        Map<String, String> init = form("/construct/init");
        assertEquals("7", init.get("alias_id"));
        assertEquals("2", init.get("device_type"));
        assertEquals("1001", init.get("game_id"));
        // settle lets the init reply be parsed and applied before the statics are read.
        settle();
        assertEquals("81001", statics(ConfigManager.class, "mServiceQQ").get(null));
        assertEquals("91001", statics(ConfigManager.class, "mServiceQQGroup").get(null));
    }

    @Test
    public void deviceIsActivatedOnlyOnce() throws Exception {
        startGame();
        // Activation sends the ANDROID_ID that startServers put into secure settings, along with a
        // 32-hex uuid.
        Map<String, String> active = form("/user/active");
        assertEquals(ANDROID_ID,
                active.get("device_id"));
        assertTrue(active.get("uuid").matches("[0-9a-f]{32}"));
        // activate_key is set once the reply is handled, and the second start below must see it.
        until("activate_key", () -> PreferenceUtil.INSTANCE.getBoolean(app, "activate_key", false));

        startGame();
        // Once the second init has gone out and every reply has settled, /user/active must still
        // have been sent only once.
        until("second init", () -> sent("/construct/init").size() == 2);
        settle();
        assertEquals(1, sent("/user/active").size());
    }

    @Test
    public void coverIsHiddenAfter20Seconds() {
        MainActivity activity = startGame();
        // 19 s plus coverShown's 500 ms leaves the cover up at 19.5 s; one more second takes it to
        // 21 s, and the cover is hidden.
        idleFor(19_000);
        assertTrue(coverShown(activity));
        idleFor(1_000);
        assertFalse(coverShown(activity));
    }

    @Test
    public void pageConsoleMessagesAreLogged() {
        MainActivity activity = startGame();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        // Returning true means the client handled the message itself. Both levels are logged under
        // mj_h5 as "[JS][LEVEL] text (source:line)", ERROR at Log.ERROR and LOG at Log.DEBUG.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("boom", "game.js", 12, ConsoleMessage.MessageLevel.ERROR)));
        chrome.onConsoleMessage(new ConsoleMessage("ready", "game.js", 3, ConsoleMessage.MessageLevel.LOG));

        assertTrue(ShadowLog.getLogsForTag("mj_h5").stream().anyMatch(l ->
                l.type == Log.ERROR && l.msg.equals("[JS][ERROR] boom (game.js:12)")));
        assertTrue(ShadowLog.getLogsForTag("mj_h5").stream().anyMatch(l ->
                l.type == Log.DEBUG && l.msg.equals("[JS][LOG] ready (game.js:3)")));
    }

    @Test
    public void backKeyAsksVivoToConfirmExit() {
        MainActivity activity = startGame();
        // Back is consumed and opens an exit confirmation; negative keeps the game running,
        // positive finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        tap(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
