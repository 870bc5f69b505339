package com.vivo.unionsdk.sec.core.entry;

import com.vivo.unionsdk.sec.core.SecCore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Plays the native hook's part for AEntry's tests: registers a Targets method under a new handle,
 * describes the frame the hooked call left, and calls one of AEntry's private bridges.
 */
final class BridgeCall {
    private static int nextHandle = 0x7000;

    /** Methods standing for hooked ones; each writes down the arguments it got. */
    public static class Targets {
        static Object[] seen;

        public static double mixed(int i, float f, double d, float g) {
            seen = new Object[]{i, f, d, g};
            return d;
        }

        public static long wide(long l, int i) {
            seen = new Object[]{l, i};
            return l;
        }

        public int pair(int i, long l) {
            seen = new Object[]{this, i, l};
            return i;
        }

        public Object narrow(String s, boolean z, char c, short h, byte b) {
            seen = new Object[]{this, s, z, c, h, b};
            return s;
        }
    }

    static final double PI = Math.PI;
    static final long WIDE = 0x0123_4567_89AB_CDEFL;

    static int low(long bits) {
        return (int) bits;
    }

    static int high(long bits) {
        return (int) (bits >>> 32);
    }

    static int bits(float f) {
        return Float.floatToRawIntBits(f);
    }

    static Object call(String bridge, String target, int[] ints, int[] stack, float[] floats)
            throws Throwable {
        Method method = null;
        for (Method m : Targets.class.getDeclaredMethods()) {
            if (m.getName().equals(target)) method = m;
        }
        int handle = nextHandle++;
        SecCore.putCheckRecord(handle, new SecCore.CheckRecord(method));
        SecCore.putFrame(handle, handle, ints, stack, floats);
        Method entry = AEntry.class.getDeclaredMethod(bridge, int.class, int.class, int.class);
        entry.setAccessible(true);
        try {
            return entry.invoke(null, handle, handle, handle);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
