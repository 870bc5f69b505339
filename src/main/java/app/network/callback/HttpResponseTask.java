package app.network.callback;

import com.mg.mjsdk.network.HttpCallback;
import com.mg.mjsdk.network.HttpResponse;
import com.mg.mjsdk.network.HttpGetCallback;
import com.mg.mjsdk.network.HttpPostCallback;

/**
 * 基于 HttpCallback 字段的 HttpUtil 响应回调分发器
 */
public final class HttpResponseTask implements Runnable {
    public final HttpCallback callback;
    public final HttpResponse response;
    public final int mode;

    public HttpResponseTask(HttpCallback callback, HttpResponse response, int mode) {
        this.callback = callback;
        this.response = response;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 hands the response to HttpGetCallback.deliverResponse. Every other mode takes the
        // HttpPostCallback path, so only exactly 0 selects the first route.
        switch (mode) {
            case 0:
                HttpGetCallback.deliverResponse(callback, response);
                break;
            default:
                HttpPostCallback.deliverResponse(callback, response);
                break;
        }
    }
}
