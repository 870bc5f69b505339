/*
 * Hosts a web game in a full-screen WebView and starts it only once the user has agreed to the
 * protocol. onCreate either shows the agreement dialog or calls startGame directly. Agreeing
 * stores consent and starts the game; rejecting opens a revise-or-exit alert. startGame inflates
 * the layout, runs the subclass hooks, configures the WebView, sends the init request, loads the
 * game URL and schedules a 20 s fallback that fades out the launch cover. When the client is an
 * SdkWebViewClient, a login start replaces that timer with a 60 s one, and a login finish hides
 * the cover at once.
 */
package com.mg.mjsdk;

import app.dispatch.ActivityTaskRunnable;
import app.dispatch.DialogClickDispatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mg.mjsdk.core.ConfigManager;
import com.mg.mjsdk.core.MJProtocolStore;
import com.mg.mjsdk.network.HttpCallback;
import com.mg.mjsdk.network.HttpResponse;
import com.mg.mjsdk.network.HttpUtil;
import com.mg.mjsdk.ui.MJProtocolDialog;
import com.mg.mjsdk.util.LogHelper;
import com.mg.mjsdk.util.ParamsUtil;
import com.mg.mjsdk.util.PreferenceUtil;
import com.mg.mjsdk.util.XmlUtil;
import com.mg.mjsdk.webview.SdkWebViewClient;

import java.io.IOException;
import java.util.HashMap;

import kotlin.Unit;

import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public abstract class BaseMainActivity extends Activity {

    /**
     * Null until startGame inflates the layout, so initWebView and loadGameNow, which read it
     * through getWebView, only work after that point.
     */
    protected WebView webView;
    /**
     * Overlay shown above the WebView until it fades out; it is set back to null after the fade so
     * later hide calls return early.
     */
    private View launchCover;

    /**
     * Kept so onDestroy can dismiss an open dialog; the agree and disagree callbacks clear it.
     */
    private MJProtocolDialog protocolDialog;

    /**
     * Bound to the main looper so delayed tasks run on the UI thread, where they may animate
     * views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written in startGame before onChannelCreate; volatile so reads on other threads see the
     * value once it is set.
     */
    private volatile boolean channelStarted;

    /**
     * Held as single instances so removeCallbacks can cancel exactly these delayed posts.
     */
    private final Runnable hideCoverRunnable = new ActivityTaskRunnable(this, 0);
    private final Runnable loginTimeoutRunnable = new ActivityTaskRunnable(this, 1);

    /**
     * Both timeouts end the same way, by hiding the cover, so the game shows even if login never
     * reports that it has finished.
     */
    public static void onLaunchCoverTimeout(BaseMainActivity activity) {
        activity.hideLaunchCover();
    }

    public static void onLoginTimeout(BaseMainActivity activity) {
        activity.hideLaunchCover();
    }

    /**
     * Subclasses may return false to skip the dialog; onCreate then calls startGame without
     * checking stored agreement.
     */
    public boolean useBuiltInProtocolDialog() {
        return true;
    }

    /**
     * Runs last in initSDK, after active() and after the init request has been issued.
     */
    public void onChannelInit() {

    }

    /**
     * Prefers MG_BOX_ID and falls back to MG_GAME_ID only when the box id is empty. For example,
     * MG_BOX_ID "" with MG_GAME_ID "123" returns "123".
     */
    public final String gameId() {
        String gid = XmlUtil.INSTANCE.getStringValue(this, "MG_BOX_ID");
        if (gid.length() <= 0) {
            gid = XmlUtil.INSTANCE.getStringValue(this, "MG_GAME_ID");
        }
        return gid;
    }

    /**
     * Runs in startGame after the layout is inflated and before the WebView is configured.
     */
    public abstract void onChannelCreate();

    public abstract void active();

    /**
     * Called once by initWebView; returning an SdkWebViewClient enables the login hooks that
     * control the cover.
     */
    public abstract WebViewClient createWebViewClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that carries this flag finishes this instance before any window or WebView
        // setup.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        Window window = getWindow();
        // requestFeature must come before content is added, which is why setContentView waits
        // until startGame.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean showProtocol = useBuiltInProtocolDialog() && !MJProtocolStore.INSTANCE.isAgreed(this);

        if (showProtocol) {
            showProtocolDialog();
        } else {
            startGame();
        }
    }

    /**
     * The agree path clears the field, stores consent, then starts the game. The disagree path
     * clears the field and shows the reject alert. The third callback only opens the agreement
     * page and leaves the field set.
     */
    private void showProtocolDialog() {
        protocolDialog = new MJProtocolDialog(
                this,
                () -> {
                    protocolDialog = null;
                    MJProtocolStore.INSTANCE.markAgreed(this);
                    LogHelper.INSTANCE.logD("user agreed protocol");
                    startGame();
                    return Unit.INSTANCE;
                },
                () -> {
                    protocolDialog = null;
                    LogHelper.INSTANCE.logD("user disagreed protocol");
                    showProtocolRejectDialog();
                    return Unit.INSTANCE;
                },
                () -> {
                    openProtocolPage();
                    return Unit.INSTANCE;
                }
        );
        protocolDialog.show();
    }

    /**
     * Not cancelable, so the user must choose between revising and exiting; dismissing it any
     * other way would leave neither a dialog nor a game.
     */
    private void showProtocolRejectDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mg_mj_alert_title)
                .setMessage(R.string.mg_mj_alert_reject_message)
                .setPositiveButton(
                        R.string.mg_mj_action_revise,
                        new DialogClickDispatcher(this, 0))
                .setNegativeButton(
                        R.string.mg_mj_action_exit,
                        new DialogClickDispatcher(this, 1))
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a new protocol dialog so the user can agree after all.
     */
    public static void onReviseClick(BaseMainActivity activity, DialogInterface dialog, int which) {
        activity.showProtocolDialog();
    }

    public static void onExitClick(BaseMainActivity activity, DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * The order matters: the layout must exist before findViewById, the channel hook runs before
     * the WebView setup, and initWebView sets JavaScript and the client before the URL loads.
     */
    private void startGame() {
        setContentView(R.layout.activity_main);
        launchCover = findViewById(R.id.launch_cover);
        webView = findViewById(R.id.webView);
        LogHelper.INSTANCE.logD("startGame: launch cover shown");

        channelStarted = true;
        onChannelCreate();
        initWebView();
        initSDK();
        loadGameUrl();

        // 20 000 ms, so the cover fades after 20 s unless a login start cancels this timer or a
        // hide happens first.
        mainHandler.postDelayed(hideCoverRunnable, 20_000L);
    }

    private void initSDK() {
        active();
        initMjSdk();
        onChannelInit();
    }

    /**
     * Sends the alias id (MG_O_ALIAS_ID, default 0, sent as "0") with device details and a fixed
     * device_type of "2". On success the response data goes to ConfigManager; a failure or a
     * missing data object only logs and leaves the config unchanged.
     */
    private void initMjSdk() {
        HashMap<String, String> map = new HashMap<>();
        map.put("alias_id", XmlUtil.INSTANCE.getIntValue(this, "MG_O_ALIAS_ID", 0) + "");
        map.put("device_brand", Build.MANUFACTURER);
        map.put("device_type", "2");
        map.put("device_id", ParamsUtil.getDeviceId(this));
        map.put("device_name", ParamsUtil.getModel());
        map.put("device_version", ParamsUtil.getSysVersion());
        map.put("uuid", ParamsUtil.getUUID(this));

        HttpUtil.getInstance().post(
                "https://api.game-sdk.example/construct/init",
                map,
                new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (!response.isSuccess()) {
                            LogHelper.INSTANCE.logE("initSdk fail==>" + response.getMessage());
                            return;
                        }

                        LogHelper.INSTANCE.logD("initSdk==>" + response.getOriginalString());
                        JSONObject data = response.getData();
                        if (data != null) {
                            ConfigManager.getInstance().init(data);
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogHelper.INSTANCE.logE("initSdk fail==>" + e);
                    }
                });
    }

    /**
     * Sends the same device fields without the alias id; a successful response stores activate_key
     * as true.
     */
    public final void postActive() {
        HashMap<String, String> map = new HashMap<>();
        map.put("device_brand", Build.MANUFACTURER);
        map.put("device_type", "2");
        map.put("device_id", ParamsUtil.getDeviceId(this));
        map.put("device_name", ParamsUtil.getModel());
        map.put("device_version", ParamsUtil.getSysVersion());
        map.put("uuid", ParamsUtil.getUUID(this));

        HttpUtil.getInstance().post(
                "https://api.game-sdk.example/user/active",
                map,
                new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (!response.isSuccess()) {
                            LogHelper.INSTANCE.logE("active fail==>" + response.getMessage());
                        } else {
                            PreferenceUtil.INSTANCE.putBoolean(BaseMainActivity.this, "activate_key", true);
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        LogHelper.INSTANCE.logE("active fail==>" + e);
                    }
                });
    }

    /**
     * False until postActive has recorded a successful response.
     */
    public final boolean isActivated() {
        return PreferenceUtil.INSTANCE.getBoolean(this, "activate_key", false);
    }

    public final WebView getWebView() {
        return webView;
    }

    public final void setWebView(WebView webView) {
        this.webView = webView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        // Remote WebView debugging is turned on only for debuggable builds.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets game audio and video start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        WebViewClient client = createWebViewClient();
        getWebView().setWebViewClient(client);

        // Only an SdkWebViewClient gets the login hooks; with any other client, only the 20 s
        // timer or the lifecycle hides the cover.
        SdkWebViewClient sdkClient = client instanceof SdkWebViewClient
                ? (SdkWebViewClient) client
                : null;
        if (sdkClient != null) {
            sdkClient.setOnLoginStarted(() -> {
                onLoginFlowStarted();
                return Unit.INSTANCE;
            });
            sdkClient.setOnLoginFinished(() -> {
                hideLaunchCover();
                return Unit.INSTANCE;
            });
        }

        // Sends JS console output to the app log, using logE for ERROR and logD for other levels;
        // returning true marks the message as handled.
        getWebView().setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                ConsoleMessage.MessageLevel level = cm.messageLevel();
                String msg = cm.message();
                String source = cm.sourceId();
                int line = cm.lineNumber();
                // For example: "[JS][ERROR] x is undefined (game.js:12)".
                String text = "[JS][" + level + "] " + msg + " (" + source + ":" + line + ")";
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    LogHelper.INSTANCE.logE(text);
                } else {
                    LogHelper.INSTANCE.logD(text);
                }
                return true;
            }
        });
    }

    /**
     * Cancels the 20 s timer and any earlier login timer, then arms a new 60 s timer, so a
     * repeated login start restarts the full window.
     */
    private void onLoginFlowStarted() {
        LogHelper.INSTANCE.logD("onLoginFlowStarted");
        mainHandler.removeCallbacks(hideCoverRunnable);
        mainHandler.removeCallbacks(loginTimeoutRunnable);
        mainHandler.postDelayed(loginTimeoutRunnable, 60_000L);
    }

    /**
     * Both timers are cancelled first so a pending timeout cannot fire again. A null or hidden
     * cover returns early, which makes repeated calls do nothing. The end action nulls the field
     * only if it still refers to the view that faded.
     */
    private void hideLaunchCover() {
        mainHandler.removeCallbacks(hideCoverRunnable);
        mainHandler.removeCallbacks(loginTimeoutRunnable);
        View cover = launchCover;
        if (cover == null) return;
        if (cover.getVisibility() != View.VISIBLE) return;
        LogHelper.INSTANCE.logD("hideLaunchCover: fade out");
        cover.animate()
                .alpha(0f)
                .setDuration(250L)
                .withEndAction(() -> {
                    cover.setVisibility(View.GONE);
                    if (launchCover == cover) {
                        launchCover = null;
                    }
                })
                .start();
    }

    /**
     * Subclasses may override this to delay or change loading; by default it loads at once.
     */
    public void loadGameUrl() {
        loadGameNow();
    }

    public final void loadGameNow() {
        String url = "https://api.game-sdk.example/jump/?gid=" + gameId() + "&package=android";
        LogHelper.INSTANCE.logD("load h5: " + url);
        getWebView().loadUrl(url);
    }

    /**
     * Uri.Builder encodes the game_id and ext_id values. Any throwable, for example when no
     * activity can handle the view intent, is logged and not raised.
     */
    public void openProtocolPage() {
        String url = Uri.parse("https://api.game-sdk.example/jump/agreement")
                .buildUpon()
                .appendQueryParameter("game_id", gameId())
                .appendQueryParameter("ext_id", String.valueOf(XmlUtil.INSTANCE.getIntValue(this, "MG_O_ALIAS_ID", 0)))
                .build()
                .toString();

        LogHelper.INSTANCE.logD("open protocol: " + url);

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            LogHelper.INSTANCE.logE("open protocol fail: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.INSTANCE.logD("MainActivity onDestroy");

        // Removing the pending tasks stops a fade from running after the activity has been
        // destroyed.
        mainHandler.removeCallbacks(hideCoverRunnable);
        mainHandler.removeCallbacks(loginTimeoutRunnable);

        // Dismissing the dialog here keeps its window from outliving the activity.
        if (protocolDialog != null) {
            protocolDialog.dismiss();
        }
        protocolDialog = null;

        super.onDestroy();
    }
}
