/*
 * Polls the pay-result endpoint for an order until it reports payment or the time budget runs out,
 * then calls each callback registered for that order once with the outcome. check registers
 * callbacks in waitingCallbacks and starts a chain of query, retry and finish. Only the first
 * check for an order starts that chain, and later checks join its list. Retries are delayed on a
 * main-looper handler, and finish removes the entry, so a later check starts a new poll.
 */
package com.mg.mjsdk.network;

import android.os.Handler;
import android.os.Looper;

import com.mg.mjsdk.util.LogHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * 轮询订单支付状态：每 5 秒查询一次，累计 120 秒后按未支付结束。
 * 同一订单的多个回调合并为一次轮询。
 */
public final class PayStateChecker {

    public static final PayStateChecker INSTANCE = new PayStateChecker();

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps an order number to its pending callbacks; each access synchronizes on this map.
     */
    private static final HashMap<String, List<Function1<Boolean, Unit>>> waitingCallbacks = new HashMap<>();

    private PayStateChecker() {
    }

    public static void check(String ptOrderNum, Function1<Boolean, Unit> onResult) {
        // An empty order number is answered false at once and never polled.
        if (ptOrderNum.length() == 0) {
            LogHelper.INSTANCE.logE("PayStateChecker: ptOrderNum is empty");
            onResult.invoke(false);
            return;
        }

        synchronized (waitingCallbacks) {
            List<Function1<Boolean, Unit>> callbacks = waitingCallbacks.get(ptOrderNum);
            // An order already being polled only gains another listener, and no second query chain
            // starts.
            if (callbacks != null) {
                callbacks.add(onResult);
                return;
            }
            List<Function1<Boolean, Unit>> list = CollectionsKt.arrayListOf(onResult);
            waitingCallbacks.put(ptOrderNum, list);
        }
        LogHelper.INSTANCE.logD("PayStateChecker start: " + ptOrderNum);
        INSTANCE.query(ptOrderNum, 0L);
    }

    final void finish(String ptOrderNum, boolean paid) {
        List<Function1<Boolean, Unit>> callbacks;
        synchronized (waitingCallbacks) {
            // Removed under the lock but invoked outside it, so a callback that calls check again
            // starts a fresh poll instead of joining a list that has already been answered.
            callbacks = waitingCallbacks.remove(ptOrderNum);
        }
        if (callbacks == null) {
            // A second finish for the same order, or a finish for an unknown order, does nothing.
            return;
        }
        LogHelper.INSTANCE.logD("PayStateChecker result: " + ptOrderNum + " confirmed=" + paid);
        for (Function1<Boolean, Unit> callback : callbacks) {
            callback.invoke(paid);
        }
    }

    private final void query(String ptOrderNum, long elapsed) {
        String url = "https://pay.service.example/order/payResultAction/?pt_order_num=" + ptOrderNum;
        HttpUtil.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                LogHelper.INSTANCE.logD("PayStateChecker==>" + response.getOriginalString());
                // A state other than 1 or an unpaid flag is handled like a network failure and
                // retried.
                if (response.isSuccess() && parseIsPay(response.getData())) {
                    finish(ptOrderNum, true);
                } else {
                    retry(ptOrderNum, elapsed);
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogHelper.INSTANCE.logE("PayStateChecker fail==>" + e);
                retry(ptOrderNum, elapsed);
            }
        });
    }

    final boolean parseIsPay(JSONObject data) {
        // Accepts a Boolean, a non-zero Integer, or exactly the strings "true" or "1". Anything
        // else, such as a Long, a Double, "TRUE" or a null data object, means not paid.
        Object raw = data != null ? data.opt("is_pay") : null;
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Integer) {
            return (Integer) raw != 0;
        }
        if (raw instanceof String) {
            String text = (String) raw;
            return text.equals("true") || text.equals("1");
        }
        return false;
    }

    final void retry(String ptOrderNum, long elapsed) {
        // Queries run at elapsed 0, 5000, and so on up to 120000, so 25 unpaid answers end with
        // false. Elapsed counts only the delays, so the wall time is 24 waits of 5 seconds plus
        // the duration of each request.
        if (elapsed >= 120000L) {
            LogHelper.INSTANCE.logE("PayStateChecker timeout: " + ptOrderNum);
            finish(ptOrderNum, false);
            return;
        }
        handler.postDelayed(() -> query(ptOrderNum, elapsed + 5000L), 5000L);
    }
}
