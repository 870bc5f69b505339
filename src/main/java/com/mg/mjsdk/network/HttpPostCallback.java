/*
 * Follows the same flow as HttpGetCallback for POST requests. The request url is kept only so that
 * the raw body can be logged next to it before parsing. Parsed responses and IOExceptions are
 * posted to HttpUtil's main-looper handler rather than delivered on OkHttp's thread.
 */
package com.mg.mjsdk.network;

import com.mg.mjsdk.util.LogHelper;

import java.io.IOException;

import app.network.callback.HttpErrorTask;
import app.network.callback.HttpResponseTask;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * POST 请求回调。
 */
public final class HttpPostCallback implements Callback {
    final HttpCallback callback;
    final String url;

    public HttpPostCallback(HttpCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpUtil.mHandler.post(new HttpErrorTask(callback, e, 1));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        String responseStr = responseBody != null ? responseBody.string() : null;
        if (responseStr == null) {
            responseStr = "";
        }
        // Logged before parsing so a non-JSON reply stays visible, because parseResponse replaces
        // that text with the exception message.
        LogHelper.INSTANCE.logD("url=" + url + ", onResponse=" + responseStr);
        HttpResponse httpResponse = HttpUtil.INSTANCE.parseResponse(responseStr);
        HttpUtil.mHandler.post(new HttpResponseTask(callback, httpResponse, 1));
    }

    public static void deliverFailure(HttpCallback callback, IOException e) {
        callback.onFailure(e);
    }

    public static void deliverResponse(HttpCallback callback, HttpResponse response) {
        callback.onResponse(response);
    }
}
