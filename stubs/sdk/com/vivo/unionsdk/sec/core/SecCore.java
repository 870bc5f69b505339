/*
 * Stand-in for the vivo SDK's SecCore. The real one is native: it reads a hooked ART frame's
 * registers and stack and resolves object references against an ART thread. Here the caller
 * describes all of that in plain tables instead: putCheckRecord registers the method standing
 * behind an artMethod handle, putFrame gives the int and float register words under an extras
 * handle and the stack words under an sp handle, and addObject makes an object reference (an
 * index into one object table; reference 0 is null). invokeRecord really invokes the record's
 * Method. Kept small: only what AEntry calls, plus those registration methods.
 */
package com.vivo.unionsdk.sec.core;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SecCore {
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    private static final Map<Integer, CheckRecord> records = new ConcurrentHashMap<>();
    private static final Map<Integer, int[]> intRegisters = new ConcurrentHashMap<>();
    private static final Map<Integer, float[]> floatRegisters = new ConcurrentHashMap<>();
    private static final Map<Integer, int[]> stacks = new ConcurrentHashMap<>();
    private static final List<Object> objects = new ArrayList<>();

    private SecCore() {
    }

    /** The method behind a hooked call, and what the bridge needs to know of its parameters. */
    public static class CheckRecord {
        public final Method method;
        public final boolean isStatic;
        public final int paramCount;
        public final Class<?>[] paramTypes;
        /** Filled by the bridge the first time it lays out this method's arguments. */
        public Object layout;

        public CheckRecord(Method method) {
            this.method = method;
            this.isStatic = Modifier.isStatic(method.getModifiers());
            this.paramTypes = method.getParameterTypes();
            this.paramCount = paramTypes.length;
        }
    }

    public static void putCheckRecord(int artMethod, CheckRecord record) {
        records.put(artMethod, record);
    }

    /** A null array describes no words of that kind. */
    public static void putFrame(int extras, int sp, int[] ints, int[] stack, float[] floats) {
        intRegisters.put(extras, ints == null ? new int[0] : ints);
        floatRegisters.put(extras, floats == null ? new float[0] : floats);
        stacks.put(sp, stack == null ? new int[0] : stack);
    }

    public static synchronized int addObject(Object object) {
        objects.add(object);
        return objects.size();
    }

    /** The frame described here never changes, so the clone of an extras handle is the handle itself. */
    public static long cloneExtras(int extras) {
        return extras;
    }

    public static void log(String format, Object... args) {
        Log.d("SecCore", String.format(format, args));
    }

    public static CheckRecord getCheckRecord(int artMethod) {
        CheckRecord record = records.get(artMethod);
        if (record == null) {
            throw new IllegalArgumentException("no check record for " + artMethod);
        }
        return record;
    }

    /** Fills each array from the words described for the frame; words not described read as 0. */
    public static void getArgsA(int extras, int sp, int[] ints, int[] stack, float[] floats) {
        copy(intRegisters.get(extras), ints);
        copy(stacks.get(sp), stack);
        float[] f = floatRegisters.get(extras);
        if (f != null) {
            System.arraycopy(f, 0, floats, 0, Math.min(f.length, floats.length));
        }
    }

    private static void copy(int[] from, int[] to) {
        if (from != null) {
            System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
        }
    }

    public static long currentArtThread0() {
        return Thread.currentThread().getId();
    }

    /** One table serves every thread here, so thread is not consulted. */
    public static synchronized Object resolveObject(long thread, int ref) {
        if (ref <= 0 || ref > objects.size()) {
            return null;
        }
        return objects.get(ref - 1);
    }

    /** Invokes the record's method; what the method throws is thrown on unwrapped. */
    public static Object invokeRecord(CheckRecord record, Object thiz, Object[] args) throws Throwable {
        record.method.setAccessible(true);
        try {
            return record.method.invoke(thiz, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
