package app.network.callback;

import com.mg.mjsdk.network.HttpCallback;
import com.mg.mjsdk.network.HttpGetCallback;
import com.mg.mjsdk.network.HttpPostCallback;

import java.io.IOException;

/**
 * 基于 HttpCallback 字段的 HttpUtil 错误回调分发器
 */
public final class HttpErrorTask implements Runnable {
    public final HttpCallback callback;
    public final IOException e;
    public final int mode;

    public HttpErrorTask(HttpCallback callback, IOException e, int mode) {
        this.callback = callback;
        this.e = e;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 delivers the failure through HttpGetCallback, and any other value through
        // HttpPostCallback. Both receive callback and e as stored.
        switch (mode) {
            case 0:
                HttpGetCallback.deliverFailure(callback, e);
                break;
            default:
                HttpPostCallback.deliverFailure(callback, e);
                break;
        }
    }
}
