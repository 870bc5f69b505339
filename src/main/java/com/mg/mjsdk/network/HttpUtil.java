/*
 * Sends form POSTs and query-string GETs through one shared OkHttpClient and turns every received
 * body into an HttpResponse. Before sending, a POST gets the SDK's common fields from the
 * Application in ConfigManager, a time stamp, and an upper-case MD5 sign over the sorted fields.
 * Calls return at once. OkHttp completes them on its own threads, and HttpGetCallback or
 * HttpPostCallback then post the parsed result to mHandler, which runs on the main looper.
 */
package com.mg.mjsdk.network;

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

import kotlin.collections.CollectionsKt;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * HTTP 简单封装，GET/POST；POST 自动追加 channel_id、monitor_id 等公共参数和 sign。
 */
public final class HttpUtil {

    public static final HttpUtil INSTANCE = new HttpUtil();

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Package-visible so that both callback classes can post their result tasks to the main thread
     * through it.
     */
    final static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One client serves all requests, so they share its connection pool and the timeouts set
     * below.
     */
    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // 超时设置（秒）
        builder.connectTimeout(10L, unit);
        builder.writeTimeout(10L, unit);
        // Reads get 30 seconds, three times the connect and write limits.
        builder.readTimeout(30L, unit);
        client = builder.build();
    }

    private HttpUtil() {
    }

    /** GET */
    public void get(String url, HashMap<String, String> params, HttpCallback callback) {
        String urlWithParams = url;
        try {
            String paramsString = params != null ? urlParamsFormat(params) : "";
            if (!paramsString.isEmpty()) {
                // Chooses the joiner: "a?x=1" gets "&", "a?" or "a?x=1&" gets nothing, and "a"
                // gets "?".
                boolean endsWithQuestion = url.contains("?") && (url.endsWith("?") || url.endsWith("&"));
                String separator = endsWithQuestion ? "" : (url.contains("?") ? "&" : "?");
                urlWithParams = url + separator + paramsString;
            }
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the request still goes out to the bare url without parameters.
            e.printStackTrace();
        }
        LogHelper.INSTANCE.logD("url---" + urlWithParams);
        Request.Builder builder = new Request.Builder();
        builder.method("GET", null);
        builder.url(urlWithParams);
        Request request = builder.build();
        // Runs asynchronously. The result arrives through HttpGetCallback.
        client.newCall(request).enqueue(new HttpGetCallback(callback));
    }

    /**
     * POST，自动追加 SDK 公共参数和签名。
     */
    public void post(String url, HashMap<String, String> params, HttpCallback callback) {
        // A null map is replaced so the common fields still go out; a supplied map is changed in
        // place and still holds the added fields and sign after the call.
        if (params == null) {
            params = new HashMap<>();
        }
        // Must run before the body is built, since the sign covers every field added here.
        appendParams(params);
        logRequest(url, params);
        Request.Builder builder = new Request.Builder();
        builder.method("POST", paramsToBody(params));
        builder.url(url);
        Request request = builder.build();
        client.newCall(request).enqueue(new HttpPostCallback(callback, url));
    }

    /** 按表单编码规则转义键和值，生成表单请求体。 */
    private RequestBody paramsToBody(Map<String, String> params) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        return body.build();
    }

    private void appendParams(HashMap<String, String> params) {
        // Throws if ConfigManager has no Application yet.
        Application app = ConfigManager.getInstance().getApplication();
        params.put("channel_id", ParamsUtil.getChannelId(app));
        params.put("monitor_id", ParamsUtil.getMonitorId(app));
        params.put("package_name", ParamsUtil.getChannelName(app));
        params.put("package_version", ParamsUtil.getPackageVersion(app).toString());
        params.put("sdk_version", ParamsUtil.getSdkVersion(app));
        params.put("game_id", ParamsUtil.getGameId(app));
        // Seconds since the epoch, not milliseconds.
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        StringBuilder signBuilder = new StringBuilder();
        // The sign source is the game key followed directly by the sorted string, with no
        // separator: key "K" with fields a=1 and b=2 gives "Ka=1&b=2". The sign field is put
        // afterwards, so it is never part of its own input.
        signBuilder.append(ParamsUtil.getGameKey(app)).append(paramsSort(params));
        String sign = EncryptUtil.INSTANCE.md5(signBuilder.toString()).toUpperCase(Locale.ROOT);
        params.put("sign", sign);
    }

    private void logRequest(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Output looks like url=...?{"a":"1"}, with every field, the sign included, shown as a
        // JSON object.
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
     * Builds key=value pairs joined by & in String natural key order, which puts upper-case keys
     * before lower-case ones. Values are not encoded, a null value appears as "null", and an empty
     * map gives "".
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
            // optInt returns 0 for a missing or non-numeric state, so such replies count as
            // failures; optJSONObject gives null when data is absent or not an object.
            int state = json.optInt("state");
            String msg = json.optString("msg");
            JSONObject data = json.optJSONObject("data");
            return new HttpResponse(state, msg, data, responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any body that is not a JSON object, the empty string included, becomes a state -1
            // response, and the original text is dropped.
            return new HttpResponse(e.toString());
        }
    }

    private String urlParamsFormat(Map<String, String> params) throws UnsupportedEncodingException {
        // Joins entries with & in HashMap iteration order, with no prefix, postfix or length
        // limit, formatting each one with UrlParamFormatter.
        return CollectionsKt.joinToString(params.entrySet(), "&", "", "", -1, "...", UrlParamFormatter.INSTANCE);
    }
}
