/*
 * Formats one byte as two upper-case hex digits for the magic-number text in H5ResOverride's logs.
 * It is a Kotlin one-argument lambda with a typed invoke and a generic invoke that unboxes any
 * Number.
 */
package com.mg.mjsdk.webview;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class HexByteFormatter extends Lambda implements Function1 {

    public static final HexByteFormatter INSTANCE = new HexByteFormatter();

    public HexByteFormatter() {
        super(1);
    }

    /**
     * 单个字节转成两位大写十六进制。
     */
    public final CharSequence invoke(byte b) {
        // Masking with 255 maps the signed byte to 0–255, so -1 prints FF rather than a
        // sign-extended value.
        return String.format("%02X", b & 255);
    }

    @Override
    public Object invoke(Object o) {
        return invoke(((Number) o).byteValue());
    }
}
