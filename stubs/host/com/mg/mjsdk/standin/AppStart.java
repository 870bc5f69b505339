/*
 * The start on this machine: Robolectric plays the Android host and creates MgApplication and
 * MainActivity from the manifest, with the stand-ins up (the game's servers, the vivo app store's
 * provider) and the app's log printed. Run it as the README says.
 */
package com.mg.mjsdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.R;
import com.mg.mjsdk.util.XmlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = new GameServer(XmlUtil.getStringValue(RuntimeEnvironment.getApplication(), "MG_GAME_KEY"));
        server.start();
        AppStoreProvider.installs.put("com.mg.mjsdk", "{\"install_referrer\":\"utm_source=vivo&channel_id=3001\"}");
        Robolectric.setupContentProvider(AppStoreProvider.class, AppStoreProvider.AUTHORITY);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("== consent dialog ==");
            print(dialog.findViewById(R.id.pd_policy_content));
            for (int id : new int[]{R.id.btnOpenProtocol, R.id.btnDisagree, R.id.btnAgree}) {
                System.out.println("[" + ((TextView) dialog.findViewById(id)).getText() + "]");
            }
            System.out.println("== agree ==");
            dialog.findViewById(R.id.btnAgree).performClick();
            WebView webView = activity.findViewById(R.id.webView);
            View cover = activity.findViewById(R.id.launch_cover);
            System.out.println("game screen: cover shown=" + (cover.getVisibility() == View.VISIBLE)
                    + ", webView url=" + shadowOf(webView).getLastLoadedUrl());
            // Lets the channel query, the init and activation replies and the cover timer run.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("cover shown after 30 s=" + (cover.getVisibility() == View.VISIBLE));
        } finally {
            server.shutdown();
        }
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
