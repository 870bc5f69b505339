/*
 * Decides, for each request a WebView is about to load, whether to answer it with a body fetched
 * here instead. intercept matches the URL against two marker strings read from resources, then
 * hands off to replaceConfigJs or replaceIndexBg. Both build an endpoint address with buildResUrl
 * and call get. get runs a blocking call on the shared lazy OkHttp client and returns bytes plus a
 * bare mime type, or null. A null anywhere on the path lets the WebView load the request itself.
 */
package com.mg.mjsdk.webview;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.mg.mjsdk.core.ConfigManager;
import com.mg.mjsdk.util.LogHelper;
import com.mg.mjsdk.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 在拦截点把 h5_config.js 与游戏背景图的请求换成从资源接口拉取的内容，其余放行。
 *
 * 资源标识从 strings 读取：
 *  - MG_O_CP_INFO：URL 含该值时视为 h5_config.js → 从服务器拉取并替换，失败交还原始请求；
 *  - MG_O_INDEX_BG：URL 含该值时视为游戏背景图 → 从服务器拉取替换，失败先改取原图，仍失败交还 WebView 原生加载。
 * strings 值为空则对应特征不生效。资源地址带上 MG_GAME_ID / MG_O_ALIAS_ID 作为 game_id / ext_id。
 */
public final class H5ResOverride {

    public static final H5ResOverride INSTANCE = new H5ResOverride();

    /**
     * Lower-case suffixes compared against the lower-cased path, so .JPG also matches. They only
     * decide whether an image request is logged, never whether it is replaced.
     */
    private static final List<String> IMAGE_EXTS =
            CollectionsKt.listOf(new String[]{".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp"});

    /**
     * The client is built by H5ResClientFactory and is shared by every fetch made here.
     */
    private static final Lazy<OkHttpClient> client = LazyKt.lazy(H5ResClientFactory.INSTANCE);

    private H5ResOverride() {
    }

    /**
     * 一次 GET 的结果。
     *
     * @param contentType 响应的 Content-Type（仅 mime 部分，已去掉参数）；为 null 表示响应未带
     *                    或为空，由调用方按资源类型兜底。
     */
    public static final class Fetched {
        /**
         * Never empty when built by get, because get returns null for a zero-byte body.
         */
        private final byte[] bytes;
        private final String contentType;

        public Fetched(byte[] b, String ct) {
            bytes = b;
            contentType = ct;
        }

        public final byte[] getBytes() {
            return bytes;
        }

        public final String getContentType() {
            return contentType;
        }
    }

    /**
     * 拦截入口。返回 null 表示不替换（交还系统默认加载）；
     * 返回非 null 表示直接用该响应作为请求结果。
     */
    public final WebResourceResponse intercept(WebResourceRequest request) {
        // Any method other than GET returns null, so the WebView sends the request unchanged.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        String url = request.getUrl().toString();
        Context context = ConfigManager.INSTANCE.getApplication();

        String cpKey = XmlUtil.INSTANCE.getStringValue(context, "MG_O_CP_INFO");
        // The config marker is tested first, so a URL containing both markers is treated as the
        // config script. The length check stops an unset marker from matching every URL.
        if (cpKey.length() > 0 && url.contains(cpKey)) {
            LogHelper.INSTANCE.logD("[H5Res] 命中配置JS标识 cpKey=" + cpKey + " url=" + url);
            return replaceConfigJs(url, request, context);
        }
        String bgKey = XmlUtil.INSTANCE.getStringValue(context, "MG_O_INDEX_BG");
        boolean bgMatch = bgKey.length() > 0 && url.contains(bgKey);
        // An image URL that lacks the background marker still reaches the final return null;
        // isImageRequest only feeds this log line.
        boolean isImage = isImageRequest(url);
        // 诊断：命中背景图标识或带图片后缀的请求都记录一条
        if (bgMatch || isImage) {
            LogHelper.INSTANCE.logD("[H5Res] 图片请求 命中=" + bgMatch + " bgKey=" +
                    (bgKey.length() == 0 ? "<空>" : bgKey) + " url=" + url);
        }
        if (bgMatch) {
            return replaceIndexBg(url, request, context);
        }
        return null;
    }

    /** h5_config.js：改从 h5GameConfig 接口取内容返回。 */
    private static WebResourceResponse replaceConfigJs(String url, WebResourceRequest request, Context context) {
        String newUrl = buildResUrl("/h5GameConfig/index", context);
        Fetched res = get(newUrl, request);
        // No retry against the original URL happens here; null makes the WebView fetch the
        // original script itself.
        if (res == null) {
            LogHelper.INSTANCE.logE("[H5Res] h5_config.js 替换失败，回退原始请求: " + url);
            return null;
        }
        LogHelper.INSTANCE.logD("[H5Res] h5_config.js 替换: " + url + " → " + newUrl +
                " (" + res.bytes.length + "B)");
        // 用服务返回的 Content-Type，无则用 application/javascript
        String ct = res.contentType != null ? res.contentType : "application/javascript";
        return webResponse(res.bytes, ct);
    }

    /**
     * 游戏背景图：先从 h5Res 接口取图；失败则用 OkHttp 直接取原图 URL，
     * 两者都失败才交还 WebView 原生加载。返回的响应带 Content-Type、缓存与 CORS 头。
     * Content-Type 不是图片类型时只记录日志，照常返回。
     */
    private static WebResourceResponse replaceIndexBg(String url, WebResourceRequest request, Context context) {
        String newUrl = buildResUrl("/h5Res/index", context);
        LogHelper.INSTANCE.logD("[H5Res] 背景图 开始替换 url=" + url + " → " + newUrl);
        Fetched res = get(newUrl, request);
        // used holds whichever fetch succeeded. res stays null after a failed first fetch, so the
        // completion log can name the source.
        Fetched used = res;
        if (res != null) {
            LogHelper.INSTANCE.logD("[H5Res] h5Res 新图成功 " + describe(res));
        } else {
            LogHelper.INSTANCE.logE("[H5Res] h5Res 新图失败，回退原图: " + url);
            // The fallback fetches the page's own image URL through the same client, forwarding
            // the same four headers.
            used = get(url, request);
            if (used == null) {
                // 原图也拉不到才交还 WebView 原生加载
                LogHelper.INSTANCE.logE("[H5Res] 原图也失败，交还 WebView 原生加载: " + url);
                return null;
            }
        }
        String ct = used.contentType;
        // A response without a usable Content-Type is served as JPEG.
        if (ct == null) {
            ct = "image/jpeg";
        }
        // Content-Type 不是图片类型时记录诊断信息
        if (!ct.startsWith("image/")) {
            LogHelper.INSTANCE.logE("[H5Res] 返回内容非图片 mime=" + ct + " " + describe(used));
        }
        LogHelper.INSTANCE.logD("[H5Res] 背景图 替换完成 source=" +
                (res != null ? "h5Res" : "原图回退") + " mime=" + ct + " " + describe(used) + " url=" + url);
        // webResponse fixes status 200. The map below then becomes the response headers, repeating
        // the mime type and allowing one day of caching (86400 seconds).
        WebResourceResponse resp = webResponse(used.bytes, ct);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", ct);
        headers.put("Cache-Control", "max-age=86400");
        // 允许跨域取背景图
        headers.put("Access-Control-Allow-Origin", "*");
        resp.setResponseHeaders(headers);
        return resp;
    }

    /**
     * 拼接新资源地址。
     *
     * @param apiPath 接口路径，如 /h5Res/index
     * @param context 用于读取 gameId/extId 的上下文
     */
    private static String buildResUrl(String apiPath, Context context) {
        String gameId = XmlUtil.INSTANCE.getStringValue(context, "MG_GAME_ID");
        String extId = XmlUtil.INSTANCE.getStringValue(context, "MG_O_ALIAS_ID");
        // Values are appended as read from resources. Example: game id 12 and alias id 7 end the
        // address in /h5Res/index?game_id=12&ext_id=7.
        return "https://h5.resources.example" + apiPath + "?game_id=" + gameId + "&ext_id=" + extId;
    }

    private static OkHttpClient getClient() {
        // The first call runs H5ResClientFactory; later calls reuse the same client.
        return client.getValue();
    }

    /**
     * GET 指定地址，只转发原请求的 User-Agent / Origin / Cookie / Referer 头。
     *
     * 返回字节及响应的 Content-Type（无则 null，由调用方兜底）。非 2xx、正文为空或出现异常时返回 null。
     */
    private static Fetched get(String newUrl, WebResourceRequest request) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(newUrl);
            // Header names are compared case-insensitively but added with their original spelling.
            // Every header other than these four is dropped.
            Map<String, String> headers = request.getRequestHeaders();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                switch (key.toLowerCase(Locale.ROOT)) {
                    case "user-agent":
                    case "origin":
                    case "cookie":
                    case "referer":
                        builder.addHeader(key, val);
                        break;
                }
            }
            // execute() blocks the calling thread. try-with-resources closes the response on every
            // exit path, including the early null returns.
            try (Response rsp = getClient().newCall(builder.build()).execute()) {
                int code = rsp.code();
                // Any status outside 200–299, such as 304 or 404, yields null.
                if (code < 200 || code >= 300) {
                    LogHelper.INSTANCE.logE("[H5Res] GET 非 2xx: " + code + " " + newUrl);
                    return null;
                }
                ResponseBody body = rsp.body();
                if (body == null) {
                    LogHelper.INSTANCE.logE("[H5Res] GET 响应体为空(body=null): " + newUrl);
                    return null;
                }
                byte[] bytes = body.bytes();
                if (bytes.length == 0) {
                    LogHelper.INSTANCE.logE("[H5Res] GET 响应体 0 字节: " + newUrl);
                    return null;
                }
                String ct = rsp.header("Content-Type");
                if (ct != null) {
                    // Keeps only the mime part, so "image/png; charset=x" becomes "image/png".
                    // Without a ';' the whole value is kept and trimmed. A value that is blank
                    // after trimming becomes null, and callers then apply their own default.
                    ct = StringsKt.trim(StringsKt.substringBefore(ct, ';', ct)).toString();
                    if (ct.length() == 0) ct = null;
                }
                // 诊断：记录取回的字节数与 Content-Type
                LogHelper.INSTANCE.logD("[H5Res] GET code=" + code +
                        " url=" + newUrl +
                        " len=" + bytes.length + "B" +
                        " ct=" + (ct != null ? ct : "-"));
                return new Fetched(bytes, ct);
            }
        } catch (Exception e) {
            LogHelper.INSTANCE.logE("[H5Res] GET 异常: " + newUrl + " " + e.getMessage());
            return null;
        }
    }

    /** 结果摘要：长度、Content-Type 与前 4 字节的十六进制文件头。 */
    private static String describe(Fetched res) {
        byte[] b = res.bytes;
        StringBuilder head = new StringBuilder();
        // Reads at most four leading bytes, so a 2-byte body yields four hex digits. Example:
        // bytes 0x0A 0xFF give magic=0AFF.
        int n = Math.min(4, b.length);
        for (int i = 0; i < n; i++) {
            head.append(HexByteFormatter.INSTANCE.invoke(b[i]));
        }
        return "len=" + b.length + "B ct=" + (res.contentType != null ? res.contentType : "-") +
                " magic=" + head;
    }

    /** 构造 200 OK 的 WebResourceResponse，编码固定 UTF-8。 */
    private static WebResourceResponse webResponse(byte[] bytes, String contentType) {
        // The same UTF-8 encoding argument is passed for images as well as scripts.
        WebResourceResponse resp = new WebResourceResponse(
                contentType, "UTF-8", new ByteArrayInputStream(bytes));
        resp.setStatusCodeAndReasonPhrase(200, "OK");
        return resp;
    }

    /**
     * 是否图片请求：去掉 query 后按扩展名判定。
     */
    private static boolean isImageRequest(String url) {
        // Cuts the URL only at the first '?', not at '#'. So "bg.PNG?v=2" matches, but "bg.png#x"
        // does not.
        String path = StringsKt.substringBefore(url, '?', url).toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTS) {
            if (path.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
