package com.mg.mjsdk.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mg.mjsdk.util.LogHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public abstract class SdkWebViewClient extends WebViewClient {

    private final Activity activity;

    private Function0<Unit> onLoginStarted;

    private Function0<Unit> onLoginFinished;

    public SdkWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * 以 http 开头的地址交给 WebView 加载；其余按 mjsdkapi 协议分发并拦截。
     */
    private final boolean dispatchUrl(WebView view,String url) {
        // Any URL starting with http, https included, returns false so the WebView loads it. Every
        // other URL, whether recognised or not, returns true and is kept from loading.
        if (url.startsWith("http")) {
            return false;
        } else {
            // Prefixes are tested in this order, and the first match wins. The start callback runs
            // before login, so it observes the login beginning.
            if (url.startsWith("mjsdkapi://login")) {
                notifyLoginStarted();
                login(view);
            } else if (url.startsWith("mjsdkapi://logout")) {
                logout(view);
            } else if (url.startsWith("mjsdkapi://role")) {
                submitRoleInfo(view,url);
            } else if (url.startsWith("mjsdkapi://pay")) {
                pay(view,url);
            } else {
                LogHelper.INSTANCE.logE("未识别的 mjsdkapi 协议: " + url);
            }
        }
        return true;
    }

    private final void notifyLoginStarted() {
        Function0<Unit> started = this.onLoginStarted;
        if (started != null) {
            // Clearing before invoking means a callback that sets a new one keeps it. A second
            // login dispatch with no new setter call fires nothing.
            this.onLoginStarted = null;
            started.invoke();
        }
    }

    public final Activity getActivity() {
        return this.activity;
    }

    /**
     * 处理 mjsdkapi://login（由子类实现）。
     */
    public abstract void login(WebView view);

    /**
     * 处理 mjsdkapi://logout（由子类实现）。
     */
    public abstract void logout(WebView view);

    /**
     * 处理 mjsdkapi://role，url 为完整协议地址（由子类实现）。
     */
    public abstract void submitRoleInfo( WebView view,  String url);

    /**
     * 处理 mjsdkapi://pay，url 为完整协议地址（由子类实现）。
     */
    public abstract void pay(WebView view,String url);

    /**
     * 触发一次登录结束回调，触发后即清除。
     */
    public final void notifyLoginFinished() {
        // Same clear-then-invoke order as notifyLoginStarted, so a nested set survives and
        // repeated calls are no-ops.
        Function0<Unit> finished = this.onLoginFinished;
        if (finished != null) {
            this.onLoginFinished = null;
            finished.invoke();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogHelper.INSTANCE.logD("onPageFinished => " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        LogHelper.INSTANCE.logD("onPageStarted => " + url);
        super.onPageStarted(view, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Logged for any failed resource, not only the main frame; the default handling still runs
        // afterwards.
        LogHelper.INSTANCE.logE("onReceivedError: " + request.getMethod() + " " + request.getUrl() + ", mainFrame=" + request.isForMainFrame() + ", code=" + error.getErrorCode() + ", " + error.getDescription());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        LogHelper.INSTANCE.logD("onReceivedHttpError: " + request.getMethod() + " " + request.getUrl() + ", mainFrame=" + request.isForMainFrame() + ", status=" + errorResponse.getStatusCode() + " " + errorResponse.getReasonPhrase());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * 设置登录开始回调，mjsdkapi://login 触发时调用一次后清除。
     */
    public final void setOnLoginStarted(Function0<Unit> onLoginStarted) {
        this.onLoginStarted = onLoginStarted;
    }

    /**
     * 设置登录结束回调，notifyLoginFinished 时调用一次后清除。
     */
    public final void setOnLoginFinished(Function0<Unit> onLoginFinished) {
        this.onLoginFinished = onLoginFinished;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        LogHelper.INSTANCE.logD("intercept request: " + request.getMethod() + " " + url);
        // A POST or other non-GET request returns null before reaching H5ResOverride and loads
        // normally.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        // WebView calls this method on a background thread, so the blocking fetches inside
        // intercept do not stall the UI thread.
        return H5ResOverride.INSTANCE.intercept(request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // This request-based overload and the String overload below both route through
        // dispatchUrl, so WebView versions that call either one behave the same.
        LogHelper.INSTANCE.logD("shouldOverrideUrlLoading(req) => " + request.getUrl() + ", mainFrame=" + request.isForMainFrame() + ", gesture=" + request.hasGesture() + ", redirect=" + request.isRedirect());
        String url = request.getUrl().toString();
        return this.dispatchUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogHelper.INSTANCE.logD("shouldOverrideUrlLoading => " + url);
        return this.dispatchUrl(view, url);
    }
}
