/*
 * Builds the HTTP client used for resource fetches, as a Kotlin zero-argument lambda. Its single
 * INSTANCE is handed to a lazy holder, so the client is built once, with 15-second connect and
 * read timeouts.
 */
package com.mg.mjsdk.webview;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import okhttp3.OkHttpClient;

final class H5ResClientFactory extends Lambda implements Function0 {

    public static final H5ResClientFactory INSTANCE = new H5ResClientFactory();

    public H5ResClientFactory() {
        super(0);
    }

    @Override
    public final OkHttpClient invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // 两项超时均设为 15 秒
        builder.connectTimeout(15L, unit);
        builder.readTimeout(15L, unit);
        return builder.build();
    }
}
