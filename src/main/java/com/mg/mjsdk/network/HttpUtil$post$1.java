package com.mg.mjsdk.network;

import N.C_2;
import N.D_2;
import N.d_2;
import N.e_2;

import com.mg.mjsdk.util.LogHelper;

import java.io.IOException;

/**
 * POST 请求回调。
 */
public final class HttpUtil$post$1 implements e_2 {
    final HttpCallback callback;
    final String url;

    public HttpUtil$post$1(HttpCallback callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onFailure(d_2 call, IOException e) {
        // Delivered on the main thread, like onResponse.
        HttpUtil.mHandler.post(() -> callback.onFailure(e));
    }

    @Override
    public void onResponse(d_2 call, C_2 response) throws IOException {
        D_2 responseBody = response.g;
        String responseStr = responseBody != null ? responseBody.C() : null;
        // A missing body becomes "", so parseResponse reports a state -1 error instead of
        // receiving null.
        if (responseStr == null) {
            responseStr = "";
        }
        // The raw body is logged with its url before parsing, so unparseable replies still show up
        // in logs.
        LogHelper.INSTANCE.logD("url=" + url + ", onResponse=" + responseStr);
        HttpResponse httpResponse = HttpUtil.INSTANCE.parseResponse(responseStr);
        HttpUtil.mHandler.post(() -> callback.onResponse(httpResponse));
    }
}
