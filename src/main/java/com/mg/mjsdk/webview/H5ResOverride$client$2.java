package com.mg.mjsdk.webview;

import I.a_2;

import J.d_2;

import N.v_2;
import N.w_2;

import O.c_2;

import java.util.concurrent.TimeUnit;

final class H5ResOverride$client$2 extends d_2 implements a_2 {

    public static final H5ResOverride$client$2 INSTANCE = new H5ResOverride$client$2();

    public H5ResOverride$client$2() {
        super(0);
    }

    @Override
    public final w_2 invoke() {
        v_2 builder = new v_2();
        TimeUnit unit = TimeUnit.SECONDS;
        // 两项超时均设为 15 秒
        builder.r = c_2.b(15L, unit);
        // Both timeouts on this builder are 15 seconds. The client below is built from it and
        // shared by all H5ResOverride fetches.
        builder.s = c_2.b(15L, unit);
        return new w_2(builder);
    }
}
