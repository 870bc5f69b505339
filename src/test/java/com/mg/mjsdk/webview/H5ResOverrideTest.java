/*
 * Tests SdkWebViewClient.shouldInterceptRequest, which replaces some page resources with content
 * fetched from the game server. load builds a WebResourceRequest with a chosen method and URL plus
 * three headers. It hands the request, with a null WebView, to a client whose four overridden
 * actions do nothing. The server answers 500 on /h5 paths while resourcesDown is set, serves a
 * fixed body for /img/index_bg.jpg, and otherwise uses the normal GameServer dispatch. A null
 * result means the request is left to the WebView.
 */
package com.mg.mjsdk.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.mg.mjsdk.Pump;
import com.mg.mjsdk.standin.GameServer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5ResOverrideTest {
    /** When set, h5GameConfig and h5Res answer 500. */
    static volatile boolean resourcesDown;
    static GameServer server;

    @Before
    public void serve() throws Exception {
        // The flag is static and one test sets it, so it is reset before every test.
        resourcesDown = false;
        server = Pump.serve(server, key -> new GameServer(key) {
            @Override
            protected MockResponse dispatch(RecordedRequest request) {
                // encodedPath has no query, so startsWith("/h5") matches h5GameConfig and h5Res
                // whatever their parameters.
                String path = request.getRequestUrl().encodedPath();
                if (resourcesDown && path.startsWith("/h5")) return new MockResponse().setResponseCode(500);
                if (path.equals("/img/index_bg.jpg")) return new MockResponse().setBody("original image");
                return super.dispatch(request);
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        server.shutdown();
    }

    private static WebResourceResponse load(String method, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() {
                return Map.of("User-Agent", "test-agent", "Cookie", "sid=1", "X-Other", "x");
            }
        };
        // The four actions are no-ops, so only the interception path runs.
        SdkWebViewClient client = new SdkWebViewClient(null) {
            public void login(WebView view) { }
            public void logout(WebView view) { }
            public void submitRoleInfo(WebView view, String url) { }
            public void pay(WebView view, String url) { }
        };
        return client.shouldInterceptRequest(null, request);
    }

    private static byte[] body(WebResourceResponse r) throws Exception {
        return r.getData().readAllBytes();
    }

    @Test
    public void configJsComesFromH5GameConfigWithTheBrowserHeaders() throws Exception {
        // The config script, with any query, is replaced by JavaScript built from h5GameConfig;
        // its text contains game id 1001 and ext id 7.
        WebResourceResponse js = load("GET", "https://game.example/js/h5_config.js?v=3");

        assertEquals("application/javascript", js.getMimeType());
        assertEquals("UTF-8", js.getEncoding());
        assertEquals(200, js.getStatusCode());
        String text = new String(body(js), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\"1001\"") && text.contains("\"7\""));
        RecordedRequest request = server.takeRequest(1000);
        // Under HTTP/2 the host travels in the :authority pseudo-header instead of Host, so both
        // are read.
        String host = request.getHeader(":authority"); // HTTP/2
        assertEquals("h5.resources.example", host != null ? host : request.getHeader("Host"));
        assertEquals("/h5GameConfig/index?game_id=1001&ext_id=7", request.getPath());
        // Only User-Agent and Cookie are copied from the page request; X-Other is not forwarded.
        assertEquals("test-agent", request.getHeader("User-Agent"));
        assertEquals("sid=1", request.getHeader("Cookie"));
        assertNull(request.getHeader("X-Other"));
    }

    @Test
    public void backgroundComesFromH5ResAsACacheableImage() throws Exception {
        // The background comes from h5Res as bytes that begin with the PNG signature. It is
        // cacheable for 86400 s, which is 24 hours, and any origin may read it.
        WebResourceResponse bg = load("GET", "https://game.example/img/index_bg.png");

        assertEquals("image/png", bg.getMimeType());
        byte[] png = body(bg);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals("max-age=86400", bg.getResponseHeaders().get("Cache-Control"));
        assertEquals("*", bg.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("/h5Res/index?game_id=1001&ext_id=7", server.takeRequest(1000).getPath());
    }

    @Test
    public void whenResourcesFailBackgroundFallsBackToTheOriginalThenToTheWebView() throws Exception {
        // With both h5 endpoints failing, index_bg.jpg is fetched from its own URL and served as
        // image/jpeg. When the original cannot be served, and for the config script, null is
        // returned.
        resourcesDown = true;
        WebResourceResponse original = load("GET", "https://h5.resources.example/img/index_bg.jpg");
        assertEquals("image/jpeg", original.getMimeType());
        assertEquals("original image", new String(body(original), StandardCharsets.UTF_8));

        assertNull(load("GET", "https://h5.resources.example/img/index_bg_gone.jpg"));
        assertNull(load("GET", "https://game.example/js/h5_config.js"));
    }

    @Test
    public void otherRequestsAndNonGetPassUntouched() throws Exception {
        // A POST to the config script and a GET for an unrelated image are not intercepted, and no
        // request reaches the server within 300 ms.
        assertNull(load("POST", "https://game.example/js/h5_config.js"));
        assertNull(load("GET", "https://game.example/img/logo.png"));
        assertNull(server.takeRequest(300));
    }
}
