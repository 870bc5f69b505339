package com.mg.mjsdk.network;

import D.h_2;

import N.A;
import N.b_2;
import N.n_2;
import N.v_2;
import N.w_2;
import N.y_2;
import N.z_2;

import R.j_2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mg.mjsdk.core.ConfigManager;
import com.mg.mjsdk.util.EncryptUtil;
import com.mg.mjsdk.util.LogHelper;
import com.mg.mjsdk.util.ParamsUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 简单封装，GET/POST；POST 自动追加 channel_id、monitor_id 等公共参数和 sign。
 */
public final class HttpUtil {

    public static final HttpUtil INSTANCE = new HttpUtil();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Bound to the main looper, so every HttpCallback method runs on the UI thread.
     */
    final static Handler mHandler = new Handler(Looper.getMainLooper());

    private static final w_2 client;

    static {
        v_2 builder = new v_2();
        TimeUnit unit = TimeUnit.SECONDS;
        // 超时设置（秒）
        builder.r = O.c_2.b(10L, unit);
        builder.t = O.c_2.b(10L, unit);
        builder.s = O.c_2.b(30L, unit);
        client = new w_2(builder);
    }

    private HttpUtil() {
    }

    /** GET */
    public void get(String url, HashMap<String, String> params, HttpCallback callback) {
        String urlWithParams = url;
        try {
            // Null params means no query string. If encoding throws, the catch keeps the bare url
            // and the request goes out without parameters.
            String paramsString = params != null ? urlParamsFormat(params) : "";
            if (!paramsString.isEmpty()) {
                // Examples: "a?" or "a?x=1&" need no separator, "a?x=1" gets "&", and "a" gets
                // "?".
                boolean endsWithQuestion = url.contains("?") && (url.endsWith("?") || url.endsWith("&"));
                String separator = endsWithQuestion ? "" : (url.contains("?") ? "&" : "?");
                urlWithParams = url + separator + paramsString;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogHelper.INSTANCE.logD("url---" + urlWithParams);
        y_2 builder = new y_2();
        builder.c("GET", null);
        builder.d(urlWithParams);
        z_2 request = builder.a();
        // Runs asynchronously. The result arrives through HttpUtil$get$1.
        new j_2(client, request).e(new HttpUtil$get$1(callback));
    }

    /**
     * POST，自动追加 SDK 公共参数和签名。
     */
    public void post(String url, HashMap<String, String> params, HttpCallback callback) {
        // The caller's map is modified in place. A map reused from an earlier post still holds its
        // old sign, which then enters the new signature.
        if (params == null) {
            params = new HashMap<>();
        }
        // Must run before paramsToBody so that the common fields and sign are in the body.
        appendParams(params);
        logRequest(url, params);
        y_2 builder = new y_2();
        builder.c("POST", paramsToBody(params));
        builder.d(url);
        z_2 request = builder.a();
        new j_2(client, request).e(new HttpUtil$post$1(callback, url));
    }

    /** 按表单编码规则转义键和值，生成表单请求体。 */
    private A paramsToBody(Map<String, String> params) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are escaped one entry at a time, so names and values stay
            // index-aligned.
            names.add(b_2.b(entry.getKey(), 0, 0, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, false, null, 91));
            values.add(b_2.b(entry.getValue(), 0, 0, " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false, true, false, null, 91));
        }
        return new n_2(names, values);
    }

    private void appendParams(HashMap<String, String> params) {
        // Throws if ConfigManager.setApplication has not been called yet.
        Application app = ConfigManager.getInstance().getApplication();
        params.put("channel_id", ParamsUtil.getChannelId(app));
        params.put("monitor_id", ParamsUtil.getMonitorId(app));
        params.put("package_name", ParamsUtil.getChannelName(app));
        params.put("package_version", ParamsUtil.getPackageVersion(app).toString());
        params.put("sdk_version", ParamsUtil.getSdkVersion(app));
        params.put("game_id", ParamsUtil.getGameId(app));
        // Unix seconds, e.g. 1700000000123 ms becomes "1700000000".
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        // sign = upper-case MD5 of the game key immediately followed by the sorted pairs. For
        // example, key "K" with {a=1, b=2} hashes "Ka=1&b=2". sign is added only afterwards, so it
        // is not part of its own input.
        StringBuilder signBuilder = new StringBuilder();
        signBuilder.append(ParamsUtil.getGameKey(app)).append(paramsSort(params));
        String sign = EncryptUtil.INSTANCE.md5(signBuilder.toString()).toUpperCase(Locale.ROOT);
        params.put("sign", sign);
    }

    private void logRequest(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("url=").append(url).append("?");
        try {
            JSONObject obj = new JSONObject();
            for (Map.Entry<String, String> e : params.entrySet()) {
                obj.put(e.getKey(), e.getValue());
            }
            sb.append(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogHelper.INSTANCE.logD(sb.toString());
    }

    /**
     * Keys use String natural order, which is case-sensitive ("B" sorts before "a"). Values are
     * appended raw and unencoded. A null value appears as "null", and an empty map gives "".
     */
    public String paramsSort(Map<String, String> map) {
        List<String> keyList = new ArrayList<>(map.keySet());
        Collections.sort(keyList);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyList.size(); i++) {
            sb.append(keyList.get(i)).append("=").append(map.get(keyList.get(i)));
            if (i < keyList.size() - 1) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * 解析为统一结构：state、msg、data。
     * 仅 {@code state == 1} 为成功；否则按失败处理。
     */
    final HttpResponse parseResponse(String responseStr) {
        try {
            JSONObject json = new JSONObject(responseStr);
            int state = json.optInt("state");
            String msg = json.optString("msg");
            JSONObject data = json.optJSONObject("data");
            return new HttpResponse(state, msg, data, responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return new HttpResponse(e.toString());
        }
    }

    private String urlParamsFormat(Map<String, String> params) throws UnsupportedEncodingException {
        // The throws clause lets get() catch the UnsupportedEncodingException that the entry
        // encoder rethrows unchecked.
        return h_2.G(params.entrySet(), "&", null, null, HttpUtil$urlParamsFormat$1.INSTANCE, 30);
    }
}
