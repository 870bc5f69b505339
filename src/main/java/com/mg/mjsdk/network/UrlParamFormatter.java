/*
 * A Kotlin one-argument function that turns a map entry into key=value, with both parts
 * URL-encoded as UTF-8; HttpUtil.urlParamsFormat uses it as the joinToString transform. For
 * example, key "a b" and value "x&y" give "a+b=x%26y".
 */
package com.mg.mjsdk.network;

import java.net.URLEncoder;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * 将参数条目编码为 key=value（UTF-8 URL 编码）。
 */
final class UrlParamFormatter extends Lambda implements Function1 {
    public static final UrlParamFormatter INSTANCE = new UrlParamFormatter();

    public final CharSequence invoke(Map.Entry<String, String> entry) {
        try {
            String key = entry.getKey();
            String value = entry.getValue();
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (Throwable thrown) {
            // Lets the checked UnsupportedEncodingException pass through joinToString, which
            // declares none, so HttpUtil.get can still catch it; sneakyThrow never actually
            // returns.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object invoke(Object o) {
        // Bridge for callers that see only the erased Function1 signature.
        return invoke((Map.Entry) o);
    }

    public UrlParamFormatter() {
        super(1);
    }

    /** 原样抛出受检异常，不做包装。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
