/*
 * Tests PayStateChecker, which asks the order-result endpoint whether an order is paid and reports
 * true or false through a Kotlin Function1. The server subclass answers isPaid from the PAID set
 * and replies 500 while BROKEN is positive, so tests control both payment state and failures.
 * Polling is timed on the main looper: nextDelay reads the shadow looper's next scheduled task,
 * and idleFor advances virtual time, so 5-second intervals run without real waiting. PAID, BROKEN
 * and the server are static and shared by all tests, so each test uses its own order number.
 */
package com.mg.mjsdk.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import com.mg.mjsdk.Pump;
import com.mg.mjsdk.standin.GameServer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayStateCheckerTest {
    /**
     * A concurrent set, because MockWebServer's dispatcher reads it on its own thread while the
     * tests add to it.
     */
    static final Set<String> PAID = ConcurrentHashMap.newKeySet();
    /** Requests left to answer with 500. */
    static final AtomicInteger BROKEN = new AtomicInteger();
    static GameServer server;

    @Before
    public void serve() throws Exception {
        server = Pump.serve(server, key -> new GameServer(key) {
            @Override
            protected boolean isPaid(String order) {
                return PAID.contains(order);
            }

            @Override
            protected MockResponse dispatch(RecordedRequest request) {
                // getAndDecrement returns the value before decrementing, so BROKEN set to 1 fails
                // exactly one request. After that the count goes negative, and every request
                // reaches the normal dispatch.
                return BROKEN.getAndDecrement() > 0 ? new MockResponse().setResponseCode(500) : super.dispatch(request);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    private static Function1<Boolean, Unit> into(List<Boolean> results) {
        // Records every delivered result, so a test can check both the value and that it came only
        // once.
        return paid -> {
            results.add(paid);
            return Unit.INSTANCE;
        };
    }

    /** Ms to the main looper's next task; <= 0 when none waits. */
    private static long nextDelay() {
        // The scheduled time is on the uptime clock, so subtracting SystemClock.uptimeMillis gives
        // the remaining milliseconds.
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void callbacksForOneOrderShareOnePollAndLearnItIsPaid() throws Exception {
        PAID.add("PT-shared");
        List<Boolean> first = new ArrayList<>(), second = new ArrayList<>();
        // Both checks start before any answer arrives. Only one request is expected, because the
        // second takeRequest returns null, and both callbacks get true.
        PayStateChecker.INSTANCE.check("PT-shared", into(first));
        PayStateChecker.INSTANCE.check("PT-shared", into(second));
        Pump.until("both results", () -> !first.isEmpty() && !second.isEmpty());
        assertEquals(List.of(true), first);
        assertEquals(List.of(true), second);
        assertEquals("/order/payResultAction/?pt_order_num=PT-shared", server.takeRequest(1000).getPath());
        assertNull(server.takeRequest(200));
    }

    @Test
    public void emptyOrderIsFalseAtOnceWithoutARequest() throws Exception {
        List<Boolean> results = new ArrayList<>();
        // The empty order is answered synchronously: results already holds false when check
        // returns, and no request arrives within 300 ms.
        PayStateChecker.INSTANCE.check("", into(results));
        assertEquals(List.of(false), results);
        assertNull(server.takeRequest(300));
    }

    @Test
    public void unpaidOrderIsAskedEvery5sFor120sThenFalse() throws Exception {
        int before = server.getRequestCount();
        List<Boolean> results = new ArrayList<>();
        PayStateChecker.INSTANCE.check("PT-never", into(results));
        // There are 25 queries: the first at once and 24 more, each 5000 ms after the previous
        // answer. That is 24 × 5000 = 120000 ms. After the 25th unpaid answer the result is false
        // and nothing remains scheduled.
        for (int asked = 1; asked <= 25; asked++) {
            // The answer is handled off the main thread, so the test waits until either a result
            // is delivered or the next query is scheduled on the main looper.
            Pump.until("a result or the next query", () -> !results.isEmpty() || nextDelay() > 0);
            assertEquals(asked, server.getRequestCount() - before);
            if (asked < 25) {
                assertTrue(results.isEmpty());
                assertEquals(5000, nextDelay());
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
            }
        }
        assertEquals(List.of(false), results);
        assertTrue(nextDelay() <= 0);
    }

    @Test
    public void failedAnswerKeepsPollingUntilPaid() throws Exception {
        int before = server.getRequestCount();
        // The first query gets a 500 although the order is already paid. The test shows that a
        // failed answer schedules another query instead of reporting false; the second query
        // reports true, two requests in all.
        BROKEN.set(1);
        PAID.add("PT-late");
        List<Boolean> results = new ArrayList<>();
        PayStateChecker.INSTANCE.check("PT-late", into(results));
        Pump.until("the next query", () -> nextDelay() > 0);
        assertTrue(results.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
        Pump.until("the result", () -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertEquals(2, server.getRequestCount() - before);
    }

    @Test
    public void isPayAcceptsTrueNonZeroIntAndTrueOrOneText() throws Exception {
        // Counted as paid: boolean true, a nonzero int such as 2, and the texts "true" and "1".
        // Not paid: false, 0, the text "2", the double 1.0, JSON null and a null object.
        for (String yes : new String[] {"true", "2", "\"true\"", "\"1\""}) {
            assertTrue(yes, PayStateChecker.INSTANCE.parseIsPay(new JSONObject("{\"is_pay\":" + yes + "}")));
        }
        for (String no : new String[] {"false", "0", "\"2\"", "1.0", "null"}) {
            assertFalse(no, PayStateChecker.INSTANCE.parseIsPay(new JSONObject("{\"is_pay\":" + no + "}")));
        }
        assertFalse(PayStateChecker.INSTANCE.parseIsPay(null));
    }
}
