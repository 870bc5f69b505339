/*
 * A single check of AEntry's intBridge on API 31: a long that follows the receiver and an int must
 * be read whole from the stack, not split between int slot two and the stack as in the API 23
 * test. BridgeCall registers Targets.pair, builds the frame and compares what the target received.
 */
package com.vivo.unionsdk.sec.core.entry;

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

/** Android 12 (API 31): AEntry loads once per JVM, after SdkInfo.sdkInt is set here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AEntryAndroid12Test {
    @Before
    public void android12() {
        SdkInfo.sdkInt = 31;
    }

    @Test
    public void aLongDoesNotStartInIntSlotTwo() throws Throwable {
        BridgeCall.Targets receiver = new BridgeCall.Targets();
        int ref = SecCore.addObject(receiver);
        // Int slot 0 holds the receiver's handle, slot 1 holds 5, and slot 2 holds a -1 that must
        // be ignored; stack words 2 and 3 hold WIDE's low and then high half.
        assertEquals(5, BridgeCall.call("intBridge", "pair",
                new int[]{ref, 5, -1}, new int[]{0, 0, low(WIDE), high(WIDE)}, null));
        assertArrayEquals(new Object[]{receiver, 5, WIDE}, BridgeCall.Targets.seen);
    }
}
