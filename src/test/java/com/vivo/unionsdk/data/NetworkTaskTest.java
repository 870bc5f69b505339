/*
 * Runs NetworkTask.run() synchronously against a local MockWebServer and writes each listener
 * callback to a list of strings, so the success, stream and failure paths are compared as plain
 * lists. CODE_PARSER turns {"code": n} into a Code result, Calls logs "ok:n" or "fail:resultCode",
 * and StreamCalls also logs raw bodies as "stream:text". The second constructor argument chooses
 * the request: the tests assert a POST for 2 and a GET for 1. SdkConfig's enabled flag lives in a
 * singleton, so stop() switches it back on after each test.
 */
package com.vivo.unionsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;

import com.vivo.unionsdk.core.SdkConfig;
import com.vivo.unionsdk.utils.UrlHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkTaskTest {
    /**
     * A minimal DataResult that only carries the parsed code, so Calls can log it.
     */
    static class Code extends DataResult {
        final int code;

        Code(int code) {
            this.code = code;
        }
    }

    /** Reads {"code": n} the way an SDK parser reads its response. */
    static final DataParser CODE_PARSER = new DataParser() {
        @Override
        public DataResult parseData(JSONObject response) throws JSONException {
            return new Code(response.getInt("code"));
        }
    };

    /** Writes down each callback: "ok:<code>" or "fail:<code>". */
    static class Calls implements DataLoadListener {
        final List<String> calls = new ArrayList<>();
        String failMessage;

        @Override
        public void onDataLoadSucceeded(DataResult result) {
            // The cast holds only because every task in these tests that parses its reply uses
            // CODE_PARSER.
            calls.add("ok:" + ((Code) result).code);
        }

        @Override
        public void onDataLoadFailed(DataLoadError error) {
            calls.add("fail:" + error.getResultCode());
            // Only the latest failure's message is kept, and a failure without a message
            // overwrites it with null.
            failMessage = error.getResultMessage();
        }
    }

    static class StreamCalls extends Calls implements StreamDataListener {
        @Override
        public void onStreamReceived(InputStream stream) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
            // body would make next() throw NoSuchElementException.
            calls.add("stream:" + new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
        }
    }

    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
        // The last test turns the flag off; without this the singleton would stay disabled for any
        // test that runs later in the same JVM.
        SdkConfig.getInstance().setEnabled(true);
    }

    private String url() {
        return server.url("/api").toString();
    }

    @Test
    public void formPostCarriesTheSignParameter() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("openId", "o 1");
        params.put("amount", "600");
        // The sign is computed from a copy of params, so nothing this call does to its map can
        // reach the map given to NetworkTask; element 1 is the value that must show up as form
        // field "s".
        String sign = UrlHelpers.getSignParamForPostRequest(new HashMap<>(params))[1];
        server.enqueue(new MockResponse().setBody("{\"code\": 7}"));
        Calls log = new Calls();
        new NetworkTask(params, 2, url(), log, CODE_PARSER).run();

        assertEquals(Arrays.asList("ok:7"), log.calls);
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        // With a "?" in front, Uri reads the urlencoded POST body as a query string and decodes
        // each value, so "o 1" can be compared with its space.
        Uri form = Uri.parse("?" + post.getBody().readUtf8());
        assertEquals("o 1", form.getQueryParameter("openId"));
        assertEquals("600", form.getQueryParameter("amount"));
        assertEquals(sign, form.getQueryParameter("s"));
    }

    @Test
    public void getIsParsedAndWithoutAParserAStreamListenerGetsTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\": 8}\n"));
        server.enqueue(new MockResponse().setBody("raw bytes"));
        StreamCalls log = new StreamCalls();
        // The trailing newline in the body must not stop CODE_PARSER from reading code 8.
        new NetworkTask(null, 1, url(), log, CODE_PARSER).run();
        // With no parser, the body goes unparsed to onStreamReceived, because the listener is a
        // StreamDataListener.
        new NetworkTask(null, 1, url(), log, null).run();
        assertEquals(Arrays.asList("ok:8", "stream:raw bytes"), log.calls);
        // Only the first recorded request is checked; both tasks use method 1.
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void failuresReachTheListenerAsCodes() throws Exception {
        Calls log = new Calls();
        server.enqueue(new MockResponse().setResponseCode(500));
        new NetworkTask(null, 1, url(), log, CODE_PARSER).run();
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        new NetworkTask(null, 1, url(), log, CODE_PARSER).run();
        // A 500 status is reported as code 2 and a 200 reply whose body is not JSON as code 1, and
        // neither brings a message.
        assertEquals(Arrays.asList("fail:2", "fail:1"), log.calls);
        assertNull(log.failMessage);

        // A server that is started and then shut down gives a URL on a port where nothing listens,
        // so the connection itself fails.
        MockWebServer dead = new MockWebServer();
        dead.start(InetAddress.getByName("127.0.0.1"), 0);
        String gone = dead.url("/api").toString();
        dead.shutdown();
        new NetworkTask(null, 1, gone, log, CODE_PARSER).run();
        // The connection failure brings a fixed message, and it is logged as fail:0 (the third
        // entry asserted below).
        assertEquals("请检查网络或稍后再试", log.failMessage);

        SdkConfig.getInstance().setEnabled(false);
        new NetworkTask(null, 1, url(), log, CODE_PARSER).run();
        // The count stays at 2, the requests of the first two tasks, so the disabled task sends
        // nothing; the list below has no fourth entry, so it also calls no listener method.
        assertEquals(2, server.getRequestCount());
        assertEquals(Arrays.asList("fail:2", "fail:1", "fail:0"), log.calls);
    }
}
