/*
 * Bridges OkHttp's GET completion to an HttpCallback. The body is read on OkHttp's callback thread
 * and parsed by HttpUtil.parseResponse, and the result or the IOException is posted as a task to
 * HttpUtil's main-looper handler.
 */
package com.mg.mjsdk.network;

import java.io.IOException;

import app.network.callback.HttpErrorTask;
import app.network.callback.HttpResponseTask;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GET 请求回调。
 */
public final class HttpGetCallback implements Callback {
    final HttpCallback callback;

    public HttpGetCallback(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        HttpUtil.mHandler.post(new HttpErrorTask(callback, e, 0));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        // string() consumes the body stream, so it is read once here; a missing body becomes "",
        // which parseResponse turns into a state -1 response rather than a failure callback.
        String responseStr = responseBody != null ? responseBody.string() : null;
        if (responseStr == null) {
            responseStr = "";
        }
        HttpResponse httpResponse = HttpUtil.INSTANCE.parseResponse(responseStr);
        HttpUtil.mHandler.post(new HttpResponseTask(callback, httpResponse, 0));
    }

    /**
     * These helpers call the HttpCallback directly on whatever thread invokes them.
     */
    public static void deliverFailure(HttpCallback callback, IOException e) {
        callback.onFailure(e);
    }

    public static void deliverResponse(HttpCallback callback, HttpResponse response) {
        callback.onResponse(response);
    }
}
