/* Stand-in for the vivo SDK's argument packing: joins two 32-bit words, low word first, into a long or a double's bits. */
package com.vivo.unionsdk.sec.core.util;

public final class ArgPacking {
    private ArgPacking() {
    }

    /** The smallest even number not below n. */
    public static int roundUpEven(int n) {
        return (n + 1) & ~1;
    }

    public static long packLong(int low, int high) {
        return ((long) high << 32) | (low & 0xffffffffL);
    }

    public static double packDouble(int low, int high) {
        return Double.longBitsToDouble(packLong(low, high));
    }

    public static double packDouble(float low, float high) {
        return packDouble(Float.floatToRawIntBits(low), Float.floatToRawIntBits(high));
    }
}
