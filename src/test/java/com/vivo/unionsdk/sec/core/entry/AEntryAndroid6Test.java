/*
 * Checks how AEntry's bridges rebuild a call's arguments on API 23 from a frame that BridgeCall
 * builds. Ints and object handles come from the int slots, floats and doubles from a separate
 * float array, longs from int slots or the stack, and boolean, char, short and byte from full
 * words cut down to size. Each test compares the target's return value and Targets.seen.
 */
package com.vivo.unionsdk.sec.core.entry;

import static com.vivo.unionsdk.sec.core.entry.BridgeCall.PI;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.WIDE;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.high;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.low;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.unionsdk.sec.core.SdkInfo;
import com.vivo.unionsdk.sec.core.SecCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Android 6.0 (API 23), before 12: AEntry loads once per JVM, after SdkInfo.sdkInt is set here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AEntryAndroid6Test {
    @Before
    public void android6() {
        SdkInfo.sdkInt = 23;
    }

    @Test
    public void floatsComeFromFloatRegistersWithDoublesAlignedToPairs() throws Throwable {
        long pi = Double.doubleToRawLongBits(PI);
        // mixed(int, float, double, float): f takes float register 0, the double skips ahead to
        // the aligned pair 2–3, and g fills the register 1 that was left free, giving 7, 1.5f, PI,
        // -2.5f.
        float[] floats = {1.5f, -2.5f, Float.intBitsToFloat(low(pi)), Float.intBitsToFloat(high(pi))};
        // mixed is static, so int slot 0 holds the int 7 itself; the five stack words are all zero
        // and unused.
        assertEquals(PI, BridgeCall.call("doubleBridge", "mixed", new int[]{7}, new int[5], floats));
        assertArrayEquals(new Object[]{7, 1.5f, PI, -2.5f}, BridgeCall.Targets.seen);
    }

    @Test
    public void longsTakeIntSlotsOneAndTwoOrSpillToTheStack() throws Throwable {
        // Static wide(long, int): slot 0 is skipped, the long takes slots 1 and 2 (low half
        // first), and the int 9 comes from stack word 2.
        assertEquals(WIDE, BridgeCall.call("longBridge", "wide",
                new int[]{0, low(WIDE), high(WIDE)}, new int[]{0, 0, 9}, null));
        assertArrayEquals(new Object[]{WIDE, 9}, BridgeCall.Targets.seen);

        BridgeCall.Targets receiver = new BridgeCall.Targets();
        int ref = SecCore.addObject(receiver);
        // Instance pair(int, long): the receiver's handle and 5 fill slots 0 and 1, and the long
        // starts in slot 2 with its low half and finds its high half in stack word 3.
        assertEquals(5, BridgeCall.call("intBridge", "pair",
                new int[]{ref, 5, low(WIDE)}, new int[]{0, 0, 0, high(WIDE)}, null));
        assertArrayEquals(new Object[]{receiver, 5, WIDE}, BridgeCall.Targets.seen);
    }

    @Test
    public void referencesResolveAndNarrowWordsAreCutBack() throws Throwable {
        BridgeCall.Targets receiver = new BridgeCall.Targets();
        int ref = SecCore.addObject(receiver);
        // addObject returns handles that the bridge must resolve back to these objects.
        int hi = SecCore.addObject("hi");
        assertEquals("hi", BridgeCall.call("objectBridge", "narrow",
                new int[]{ref, hi, 2}, new int[]{0, 0, 0, 'x', 0x18000, 0x1FF}, null));
        assertArrayEquals(new Object[]{receiver, "hi", true, 'x', (short) -32768, (byte) -1},
                BridgeCall.Targets.seen);
    }
}
