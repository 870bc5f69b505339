/*
 * Checks ReflectUtils call chains written as JSON lists of {name, paramTypes, args,
 * setTargetToReturn}. parseCallSpecs turns the text into specs, invokeChain runs them one after
 * another on a target, and jsonFieldContainsAny and jsonFieldAtMost test the chain's result
 * against words or a limit. The second test expects text that does not parse, and chains that
 * fail, to give null from the first two methods. For the two checks it expects the caller's
 * boolean argument to come back where no string result is reached, and false from jsonFieldAtMost.
 */
package com.vivo.unionsdk.sec.core.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReflectUtilsTest {
    /**
     * On "Hello 12345": substring(0, 5) gives "Hello", with the "5" string accepted for an int
     * parameter, and toUpperCase gives "HELLO". length runs, but its result is not kept since
     * setTargetToReturn is false, so the chain yields "HELLO".
     */
    private static final String UPPER_HEAD = "[{\"name\":\"substring\",\"paramTypes\":[\"int\",\"int\"],"
            + "\"args\":[0,\"5\"],\"setTargetToReturn\":true},"
            + "{\"name\":\"toUpperCase\",\"setTargetToReturn\":true},"
            + "{\"name\":\"length\",\"setTargetToReturn\":false}]";
    /**
     * substring(6) on "Hello 12345" yields "12345", the number the limit checks compare.
     */
    private static final String TAIL = "[{\"name\":\"substring\",\"paramTypes\":[\"int\"],"
            + "\"args\":[6],\"setTargetToReturn\":true}]";

    @Test
    public void chainsFromJsonFeedTheStringChecks() {
        String device = "Hello 12345";
        assertEquals("HELLO", ReflectUtils.invokeChain(device, ReflectUtils.parseCallSpecs(UPPER_HEAD)));

        List<String> words = Arrays.asList("xyz", "ELL");
        assertTrue(ReflectUtils.jsonFieldContainsAny(device, UPPER_HEAD, words, false));
        // Here the boolean argument is true, but with a valid chain the result is still false,
        // because "HELLO" has no "xyz".
        assertFalse(ReflectUtils.jsonFieldContainsAny(device, UPPER_HEAD, words.subList(0, 1), true));
        assertTrue(ReflectUtils.jsonFieldAtMost(device, TAIL, 12345));
        assertFalse(ReflectUtils.jsonFieldAtMost(device, TAIL, 12344));
        // "HELLO" is not a number, so even the largest long limit gives false.
        assertFalse(ReflectUtils.jsonFieldAtMost(device, UPPER_HEAD, Long.MAX_VALUE));
    }

    @Test
    public void nullOrBadSpecsGiveNullAndTheCallersDefault() {
        assertNull(ReflectUtils.invokeChain(null, ReflectUtils.parseCallSpecs(TAIL)));
        // The spec lacks setTargetToReturn, so the whole list is rejected.
        assertNull(ReflectUtils.parseCallSpecs("[{\"name\":\"trim\"}]"));
        assertNull(ReflectUtils.parseCallSpecs("[{\"name\":\"a\",\"paramTypes\":[\"NoSuchType\"],"
                + "\"args\":[1],\"setTargetToReturn\":true}]"));
        assertNull(ReflectUtils.parseCallSpecs("[{\"name\":\"substring\",\"paramTypes\":[\"int\"],"
                + "\"args\":[\"six\"],\"setTargetToReturn\":true}]"));
        // The spec parses, but the method does not exist on String, so running the chain gives
        // null.
        assertNull(ReflectUtils.invokeChain("abc", ReflectUtils.parseCallSpecs(
                "[{\"name\":\"noSuchMethod\",\"setTargetToReturn\":true}]")));

        List<String> words = Arrays.asList("abc");
        assertTrue(ReflectUtils.jsonFieldContainsAny("abc", "not json", words, true));
        // 12.intValue() gives an Integer, not text, so the caller's true comes back as it did for
        // "not json".
        assertTrue(ReflectUtils.jsonFieldContainsAny(12, "[{\"name\":\"intValue\","
                + "\"setTargetToReturn\":true}]", words, true));
        assertFalse(ReflectUtils.jsonFieldAtMost("abc", null, 1));
    }
}
