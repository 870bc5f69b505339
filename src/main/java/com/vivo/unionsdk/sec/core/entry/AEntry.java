/*
 * Rebuilds the Java arguments of a call from raw 32-bit int-register, stack and float words and
 * forwards them to SecCore.invokeRecord. Each typed bridge hands its method handle, extras and
 * stack pointer to handleBridge and unboxes the result to its own return type. handleBridge looks
 * up the CheckRecord for the method, has layoutArgs size and fill the slot arrays, then walks the
 * parameter list turning words into primitives and object references. The slot rules differ before
 * Android 6.0 and from Android 12 on, both keyed off SdkInfo.sdkInt.
 */
package com.vivo.unionsdk.sec.core.entry;

import android.os.Build;

import com.vivo.unionsdk.sec.core.SdkInfo;
import com.vivo.unionsdk.sec.core.SecCore;
import com.vivo.unionsdk.sec.core.SecCore.CheckRecord;
import com.vivo.unionsdk.sec.core.stream.Triple;
import com.vivo.unionsdk.sec.core.util.ArgPacking;

public final class AEntry {
    private AEntry() {}

    private static final boolean marshmallowOrLater = SdkInfo.sdkInt >= Build.VERSION_CODES.M;
    private static final boolean android12OrLater = SdkInfo.sdkInt >= Build.VERSION_CODES.S;

    private static final int[] EMPTY_INTS = new int[0];
    private static final float[] EMPTY_FLOATS = new float[0];

    /**
     * Slot counts computed once per method and cached in CheckRecord.layout, so later calls skip
     * the parameter walk in layoutArgs.
     */
    public static class ArgLayout {
        int intCount;
        int stackSlots;
        int floatCount;
    }

    private static Triple<int[], int[], float[]> layoutArgs(CheckRecord record, int extras, int sp) {
        int intCount = 0, stackSlots = 0, floatCount = 0;
        if (record.layout != null) {
            ArgLayout layout = (ArgLayout) record.layout;
            intCount = layout.intCount;
            stackSlots = layout.stackSlots;
            floatCount = layout.floatCount;
        } else {
            // A receiver takes the first int slot and the first stack slot.
            if (!record.isStatic) { intCount = 1; stackSlots = 1; }
            // For example, an instance method (int, long): the receiver gives 1 int and 1 stack
            // slot, the int raises these to 2 and 2, and the long raises ints to 3 and stack to 4.
            for (Class<?> paramType : record.paramTypes) {
                if (paramType == double.class) {
                    floatCount += 2;
                    stackSlots += 1; // double takes two stack slots
                } else if (paramType == float.class) {
                    floatCount += 1;
                } else {
                    if (paramType == long.class) {
                        // A long never starts in int slot 0, so for a static (long) the count goes
                        // 0, 1, 2, 3 and the value sits in slots 1 and 2.
                        if (intCount == 0) ++intCount;
                        if (intCount < 3) ++intCount;
                        ++stackSlots; // long takes two stack slots
                    }
                    // Int slots are capped at three; anything beyond them is read from the stack
                    // array.
                    if (intCount < 3) ++intCount;
                }
                ++stackSlots;
            }
            ArgLayout layout = new ArgLayout();
            layout.intCount = intCount;
            layout.stackSlots = stackSlots;
            layout.floatCount = floatCount;
            record.layout = layout;
        }

        float[] floats = EMPTY_FLOATS;
        if (marshmallowOrLater) { // separate float registers
            if (floatCount != 0) {
                // Float slots are capped at 16; floats and doubles past that are read from int or
                // stack slots in handleBridge.
                floats = new float[Math.min(ArgPacking.roundUpEven(floatCount), 16)];
            }
        } else { // floats share the int registers
            // Before Android 6.0, float bits are counted in the int slots, which are still capped
            // at three.
            intCount = Math.min(intCount + floatCount, 3);
        }
        int[] ints = intCount == 0 ? EMPTY_INTS : new int[intCount];
        int[] stack = stackSlots == 0 ? EMPTY_INTS : new int[stackSlots];
        // The arrays are sized here and filled in place by SecCore.getArgsA, so their sizes must
        // agree with the slot walk in handleBridge.
        SecCore.getArgsA(extras, sp, ints, stack, floats);
        return new Triple<>(ints, stack, floats);
    }

    /** @noinspection unused*/
    private static boolean booleanBridge(int artMethod, int originExtras, int sp) throws Throwable {
        // Each bridge casts the handler's result to its own wrapper type, so invokeRecord must
        // return exactly that wrapper; null in a primitive bridge throws NullPointerException on
        // unboxing.
        return (Boolean) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static byte byteBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Byte) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static char charBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Character) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static double doubleBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Double) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static float floatBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Float) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static int intBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Integer) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static long longBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Long) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static Object objectBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static short shortBridge(int artMethod, int originExtras, int sp) throws Throwable {
        return (Short) handleBridge(artMethod, originExtras, sp);
    }

    /** @noinspection unused*/
    private static void voidBridge(int artMethod, int originExtras, int sp) throws Throwable {
        handleBridge(artMethod, originExtras, sp);
    }

    private static Object handleBridge(int artMethod, int originExtras, int sp) throws Throwable {
        // The cloned extras are used for layout and reading; originExtras is only logged.
        int extras = (int) SecCore.cloneExtras(originExtras);
        SecCore.log("handleBridge: artMethod=%#x originExtras=%#x extras=%#x sp=%#x",
                artMethod, originExtras, extras, sp);
        // The record supplies isStatic, paramCount, paramTypes and the cached layout.
        CheckRecord record = SecCore.getCheckRecord(artMethod);
        // @formatter:off
        Triple<int[], int[], float[]> layoutTriple = layoutArgs(record, extras, sp);
        int[] ints = layoutTriple.first, stack = layoutTriple.second; float[] floats = layoutTriple.third;
        // @formatter:on
        long artThread = SecCore.currentArtThread0();
        // Object references arrive as int words and become objects through resolveObject against
        // the current thread.
        Object receiver = null;
        // si: stack slot, ii: int register, di: double float slot, fi: single float slot
        int si = 0, ii = 0, di = 0, fi = 0;
        // The receiver of an instance method always comes from int slot 0.
        if (!record.isStatic) { receiver = SecCore.resolveObject(artThread, ints[ii++]); ++si; }
        Object[] args;
        if (record.paramCount > 0) {
            args = new Object[record.paramCount];
            for (int i = 0; i < record.paramCount; ++i) {
                Class<?> paramType = record.paramTypes[i];
                Object arg;
                if (paramType == double.class) {
                    // A double starts at the slot that roundUpEven gives for the next single-float
                    // position, and never before slots earlier doubles used.
                    di = Math.max(di, ArgPacking.roundUpEven(fi));
                    if (di < floats.length) {
                        // The two float halves are packed into a double, and si moves once more
                        // because a double spans two stack slots.
                        float a = floats[di++]; float b = floats[di++]; arg = ArgPacking.packDouble(a, b); ++si;
                    } else {
                        int a, b;
                        // Int slots carry doubles only before Android 6.0; otherwise the halves
                        // come from the stack at si and si + 1.
                        if (ii < ints.length && !marshmallowOrLater) { a = ints[ii++]; }
                        else { a = stack[si]; }
                        ++si;
                        if (ii < ints.length && !marshmallowOrLater) { b = ints[ii++]; }
                        else { b = stack[si]; }
                        arg = ArgPacking.packDouble(a, b);
                    }
                } else if (paramType == float.class) {
                    // An even fi jumps past slots taken by doubles, while an odd fi fills the gap
                    // left when a double was aligned, as when (float, double, float) puts the
                    // second float in slot 1.
                    if ((fi & 1) == 0) fi = Math.max(di, fi); // skip slots already used by doubles
                    if (fi < floats.length) {
                        arg = floats[fi++];
                    } else {
                        if (ii < ints.length && !marshmallowOrLater) { arg = Float.intBitsToFloat(ints[ii++]); }
                        else { arg = Float.intBitsToFloat(stack[si]); }
                    }
                } else if (paramType == long.class) {
                    // The first long of a static method on Android 6.0 and later comes from int
                    // slots 1 and 2, as layoutArgs reserved, and si moves by two because continue
                    // skips the shared increment.
                    if (ii == 0 && record.isStatic && marshmallowOrLater) {
                        args[i] = ArgPacking.packLong(ints[1], ints[2]); ii = 3; si += 2;
                        continue;
                    } else {
                        // From Android 12 a long does not start in int slot 2, so with three int
                        // slots both of its halves come from the stack.
                        if (ii == 2 && android12OrLater) ++ii; // skip int slot 2 on Android 12 and later
                        int a, b;
                        if (ii < ints.length) { a = ints[ii++]; }
                        else { a = stack[si]; }
                        ++si;
                        if (ii < ints.length) { b = ints[ii++]; }
                        else { b = stack[si]; }
                        arg = ArgPacking.packLong(a, b);
                    }
                } else {
                    int value;
                    // Values past the int slots come from the stack at si, which counts every slot
                    // of earlier arguments, including those held in registers.
                    if (ii < ints.length) value = ints[ii++]; else value = stack[si];
                    if (paramType.isPrimitive()) {
                        // Narrow primitives arrive widened to an int word and are cut back here;
                        // any nonzero word is a true boolean.
                        if (paramType == int.class) arg = value;
                        else if (paramType == boolean.class) arg = value != 0;
                        else if (paramType == char.class) arg = (char) value;
                        else if (paramType == short.class) arg = (short) value;
                        else if (paramType == byte.class) arg = (byte) value;
                        else throw new AssertionError("Unknown primitive type: " + paramType);
                    } else {
                        arg = SecCore.resolveObject(artThread, value);
                    }
                }
                // Every parameter uses at least one stack slot, whether or not it was read from
                // one.
                args[i] = arg; ++si;
            }
        } else { args = SecCore.EMPTY_OBJECTS; }
        // A method with no parameters gets SecCore.EMPTY_OBJECTS.
        return SecCore.invokeRecord(record, receiver, args);
    }
}
