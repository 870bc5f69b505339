/*
 * Checks on API 22, where no float array is passed (null), that AEntry's doubleBridge reads float
 * and double arguments from the int slots and then the stack, in order, just like ints.
 */
package com.vivo.unionsdk.sec.core.entry;

import static com.vivo.unionsdk.sec.core.entry.BridgeCall.PI;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.bits;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.high;
import static com.vivo.unionsdk.sec.core.entry.BridgeCall.low;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.unionsdk.sec.core.SdkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Android 5.1 (API 22): AEntry loads once per JVM, after SdkInfo.sdkInt is set here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AEntryBeforeAndroid6Test {
    @Before
    public void android51() {
        SdkInfo.sdkInt = 22;
    }

    @Test
    public void floatsAndDoublesShareTheIntRegistersThenTheStack() throws Throwable {
        long pi = Double.doubleToRawLongBits(PI);
        // Slot 0 holds 7, slot 1 the bits of 1.5f and slot 2 the low half of PI; the high half
        // goes on in stack word 3 and -2.5f's bits in stack word 4.
        int[] ints = {7, bits(1.5f), low(pi)};
        int[] stack = {0, 0, 0, high(pi), bits(-2.5f)};
        assertEquals(PI, BridgeCall.call("doubleBridge", "mixed", ints, stack, null));
        assertArrayEquals(new Object[]{7, 1.5f, PI, -2.5f}, BridgeCall.Targets.seen);
    }
}
