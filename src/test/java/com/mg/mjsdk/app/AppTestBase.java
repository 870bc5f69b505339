package com.mg.mjsdk.app;

import static com.mg.mjsdk.Pump.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.R;
import com.mg.mjsdk.network.HttpUtil;
import com.mg.mjsdk.standin.AppStoreProvider;
import com.mg.mjsdk.standin.GameServer;
import com.mg.mjsdk.util.PreferenceUtil;
import com.mg.mjsdk.util.XmlUtil;
import com.vivo.unionsdk.open.VivoAccountCallback;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the game's servers for each test and offers the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The game's servers: records what they were sent, fails the paths a test names. */
    static class Server extends GameServer {
        final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
        final Map<String, String> failing = new ConcurrentHashMap<>();
        final Set<String> paid = ConcurrentHashMap.newKeySet();

        Server(String key) {
            super(key);
        }

        @Override
        protected MockResponse dispatch(RecordedRequest request) {
            requests.add(request);
            String msg = failing.get(request.getRequestUrl().encodedPath());
            return msg != null ? new MockResponse().setBody("{\"state\":0,\"msg\":\"" + msg + "\"}")
                    : super.dispatch(request);
        }

        @Override
        protected boolean isPaid(String ptOrderNum) {
            return paid.contains(ptOrderNum);
        }
    }

    static final String ANDROID_ID = "a1b2c3d4e5f60718";
    Context app;
    Server server;
    /** vivo's real account callback while a test holds the sign-in open. */
    VivoAccountCallback vivo;

    @Before
    public void startServers() throws Exception {
        // The app keeps the preferences of the first test's context; each test starts from its own.
        statics(PreferenceUtil.class, "sharedPreferences").set(null, null);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        server = new Server(XmlUtil.getStringValue(app, "MG_GAME_KEY"));
        server.start();
    }

    @After
    public void stopServers() throws Exception {
        settle();
        server.shutdown();
        if (vivo != null) VivoUnionSDK.accountCallback = vivo;
        VivoUnionSDK.cashier = new VivoUnionSDK.Cashier();
        AppStoreProvider.installs.clear();
    }

    /** The user stays in vivo's sign-in: it answers only when the test acts for vivo. */
    void holdVivoSignIn() {
        vivo = VivoUnionSDK.accountCallback;
        VivoUnionSDK.accountCallback = new VivoAccountCallback() {
            public void onVivoAccountLogin(String userName, String openid, String authToken) {}
            public void onVivoAccountLoginCancel() {}
            public void onVivoAccountLogout(int code) {}
        };
    }

    static void assertFields(Map<String, String> actual, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i], keyValues[i + 1], actual.get(keyValues[i]));
        }
    }

    static Field statics(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A later launch: consent already given. */
    MainActivity startGame() {
        PreferenceUtil.INSTANCE.putBoolean(app, "mj_sdk_protocol_agreed", true);
        MainActivity a = launch();
        // A device on Wi-Fi: its DHCP data (Robolectric's WifiManager has none).
        shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        return a;
    }

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.webView);
    }

    /** The page's part: the game asks the SDK for something through its URL scheme. */
    static boolean page(MainActivity a, String url) {
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        return client.shouldOverrideUrlLoading(web(a), url);
    }

    /** Lets the cover's fade-out end, then tells whether it is still shown. */
    static boolean coverShown(MainActivity a) {
        idleFor(500);
        return a.findViewById(R.id.launch_cover).getVisibility() == View.VISIBLE;
    }

    /** Taps a button of the latest AlertDialog; the dialog delivers the tap through the looper. */
    static void tap(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until no request is in flight and every reply has been handled. */
    static void settle() throws Exception {
        OkHttpClient client = (OkHttpClient) statics(HttpUtil.class, "client").get(null);
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = client.dispatcher().runningCallsCount() == 0 ? quiet + 1 : 0;
        }
    }

    List<RecordedRequest> sent(String path) {
        return server.requests.stream()
                .filter(r -> r.getRequestUrl().encodedPath().replaceAll("(.)/$", "$1").equals(path))
                .collect(Collectors.toList());
    }

    /** The form of the first POST to path, once it has been sent. */
    Map<String, String> form(String path) throws InterruptedException {
        until(path, () -> !sent(path).isEmpty());
        return GameServer.form(sent(path).get(0));
    }

    static boolean vivoLogged(String text) {
        return ShadowLog.getLogsForTag("VivoUnionSDK").stream().anyMatch(l -> l.msg.contains(text));
    }

    String pref(String key) {
        return PreferenceUtil.INSTANCE.getString(app, key, "");
    }
}
