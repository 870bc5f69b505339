package com.mg.mjsdk.network;

import N.C_2;
import N.D_2;
import N.d_2;
import N.e_2;

import java.io.IOException;

/**
 * GET 请求回调。
 */
public final class HttpUtil$get$1 implements e_2 {
    final HttpCallback callback;

    public HttpUtil$get$1(HttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(d_2 call, IOException e) {
        // Failures are also posted to the main thread, so callers never run on the network thread.
        HttpUtil.mHandler.post(() -> callback.onFailure(e));
    }

    @Override
    public void onResponse(d_2 call, C_2 response) throws IOException {
        D_2 responseBody = response.g;
        // A missing body becomes "", which parseResponse turns into a state -1 error instead of
        // null.
        String responseStr = responseBody != null ? responseBody.C() : null;
        if (responseStr == null) {
            responseStr = "";
        }
        // Parsing stays on the network thread. Only delivery moves to the main thread.
        HttpResponse httpResponse = HttpUtil.INSTANCE.parseResponse(responseStr);
        HttpUtil.mHandler.post(() -> callback.onResponse(httpResponse));
    }
}
