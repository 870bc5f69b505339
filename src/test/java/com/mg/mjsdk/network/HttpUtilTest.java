/*
 * Tests HttpUtil's GET and POST against a local GameServer. It checks the form fields and sign
 * added to a POST, how a GET query is encoded, how each kind of reply becomes an HttpResponse, and
 * that a refused connection arrives as an IOException. Every request goes through call, which
 * records what the callback received and which looper it ran on, then drives the main looper until
 * something arrives. One static server is shared by the class: before each test it is passed to
 * Pump.serve and replaced by the result, and it is shut down once after the last test.
 */
package com.mg.mjsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.mg.mjsdk.Pump;
import com.mg.mjsdk.standin.GameServer;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    static GameServer server;

    @Before
    public void serve() throws Exception {
        // Pump.serve gets the previous server and a factory; the returned server is stored so stop
        // can shut it down after the last test.
        server = Pump.serve(server, GameServer::new);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    /** What reached the callback, which must run on the main looper. */
    private static Object call(boolean post, String url, HashMap<String, String> params) throws Exception {
        // got[0] holds the HttpResponse or the IOException; got[1] holds the looper the callback
        // ran on. The array lets the anonymous callback write results the method can read.
        Object[] got = new Object[2];
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                got[0] = response;
                got[1] = Looper.myLooper();
            }

            @Override
            public void onFailure(IOException e) {
                got[0] = e;
                got[1] = Looper.myLooper();
            }
        };
        if (post) {
            HttpUtil.getInstance().post(url, params, callback);
        } else {
            HttpUtil.getInstance().get(url, params, callback);
        }
        // The 300 ms sleep lets the background request finish while the main looper is not run. A
        // non-null got[0] at that point would mean the callback was delivered off the main thread.
        Thread.sleep(300);
        assertNull("delivered before the main looper ran", got[0]);
        Pump.until("the response", () -> got[0] != null);
        assertSame(Looper.getMainLooper(), got[1]);
        return got[0];
    }

    @Test
    public void postAddsCommonFieldsAndASignTheServerAccepts() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("note", "a b&c=d+中");
        // The time is taken in seconds before the call, so the time field the server receives can
        // be compared with a 5-second tolerance.
        long now = System.currentTimeMillis() / 1000;
        HttpResponse reply = (HttpResponse) call(true, "https://api.game-sdk.example/construct/init", params);

        assertTrue(reply.getOriginalString(), reply.isSuccess());
        assertEquals("81001", reply.getData().getString("kf_qq"));
        RecordedRequest request = server.takeRequest(1000);
        assertEquals("POST", request.getMethod());
        Map<String, String> form = GameServer.form(request);
        assertEquals("a b&c=d+中", form.get("note"));
        assertEquals("20", form.get("channel_id"));
        assertEquals("0", form.get("monitor_id"));
        assertEquals("mg_vivo", form.get("package_name"));
        assertEquals("1.0.0", form.get("package_version"));
        assertEquals("2.0.0", form.get("sdk_version"));
        assertEquals("1001", form.get("game_id"));
        assertTrue(Math.abs(Long.parseLong(form.get("time")) - now) <= 5);
        // The sign is 32 uppercase hex digits. The map equality shows post wrote the common fields
        // and the sign into the caller's own params map, so a map passed to post comes back
        // changed.
        assertTrue(form.get("sign").matches("[0-9A-F]{32}"));
        assertEquals(form, params);
    }

    @Test
    public void postWithoutParamsIsStillSignedAndAServerRefusalIsNoSuccess() throws Exception {
        HttpResponse active = (HttpResponse) call(true, "https://api2.sdk-server.example/user/active", null);
        assertTrue(active.getOriginalString(), active.isSuccess());

        HashMap<String, String> noUid = new HashMap<>();
        noUid.put("sdk_uid", "");
        // An empty sdk_uid makes the server refuse: state 0 and a message, which HttpResponse
        // reports as not successful, with null data.
        HttpResponse refused = (HttpResponse) call(true, "https://api2.sdk-server.example/user/sdkLogin", noUid);
        assertFalse(refused.isSuccess());
        assertEquals(0, refused.getState());
        assertEquals("sdk_uid is empty", refused.getMsg());
        assertNull(refused.getData());
    }

    @Test
    public void getAppendsEncodedQueryAndANonJsonReplyIsAnError() throws Exception {
        HashMap<String, String> query = new HashMap<>();
        query.put("game_id", "10 01");
        HttpResponse reply = (HttpResponse) call(false, "https://h5.resources.example/h5GameConfig/index?ext_id=7", query);

        RecordedRequest request = server.takeRequest(1000);
        assertEquals("GET", request.getMethod());
        // The new pair is appended with & after the existing ext_id query, and the space in "10
        // 01" is sent as +.
        assertEquals("/h5GameConfig/index?ext_id=7&game_id=10+01", request.getPath());
        // A body that is not JSON gives state -1, null data, and the raw body as the message.
        assertEquals(-1, reply.getState());
        assertFalse(reply.isSuccess());
        assertNull(reply.getData());
        assertEquals(reply.getMsg(), reply.getOriginalString());
    }

    @Test
    public void unreachableServerIsAFailureOnTheMainThread() throws Exception {
        // Port 1 on the loopback refuses the connection, so onFailure receives an IOException,
        // still on the main looper as call checks.
        assertTrue(call(false, "https://127.0.0.1:1/", null) instanceof IOException);
    }
}
