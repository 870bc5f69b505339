/*
 * Tests ParamsUtil's channel id and name, its UUID, and the extra-data device string under
 * Robolectric. ParamsUtil caches sChannelId, sChannelName and sUUID in static fields. forget
 * clears them by reflection before each test, and again wherever a test needs a fresh read.
 * apkWith writes a small zip and points the application's sourceDir at it; the name of its second
 * entry carries the channel. The extra-data test reads a bare device first, then adds a dialer, a
 * light sensor, the com.tencent.mm package, a charger, Wi-Fi, an operator and LTE, and checks the
 * new string.
 */
package com.mg.mjsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ParamsUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** ParamsUtil keeps these for the process. */
    @Before
    public void forget() throws Exception {
        // The fields are static, so set(null, null) clears them. Without this, a value cached by
        // an earlier test would be returned.
        for (String name : new String[] {"sChannelId", "sChannelName", "sUUID"}) {
            Field field = ParamsUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private void apkWith(String entry) throws Exception {
        File apk = tmp.newFile();
        // Both entries are empty; the channel is taken only from the second entry's name.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.putNextEntry(new ZipEntry(entry));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void channelComesFromTheApkEntryAndIsKept() throws Exception {
        // In "channel_huawei_store___37", the text between "channel_" and "___" is the name
        // (huawei_store) and the part after "___" is the id (37).
        apkWith("META-INF/channel_huawei_store___37");
        assertEquals("37", ParamsUtil.getChannelId(app));
        assertEquals("huawei_store", ParamsUtil.getChannelName(app));
        // Swapping in another APK after the first read changes nothing; the cached 37 is still
        // returned.
        apkWith("META-INF/channel_other___99");
        assertEquals("37", ParamsUtil.getChannelId(app));
    }

    @Test
    public void channelFallsBackToTheManifestWithoutAUsableEntry() throws Exception {
        // An entry without "___" cannot be split, so both values come from the manifest: id 20 and
        // name mg_vivo. A missing APK file gives the same manifest name.
        apkWith("META-INF/channel_nosplit");
        assertEquals("20", ParamsUtil.getChannelId(app));
        assertEquals("mg_vivo", ParamsUtil.getChannelName(app));
        forget();
        app.getApplicationInfo().sourceDir = tmp.getRoot() + "/missing.apk";
        assertEquals("mg_vivo", ParamsUtil.getChannelName(app));
    }

    @Test
    public void uuidIsMadeOnceKeptAndAStoredFileWins() throws Exception {
        String made = ParamsUtil.getUUID(app);
        // The first UUID is 32 lowercase hex characters. After forget the same value comes back,
        // so it is stored beyond the static field.
        assertTrue(made, made.matches("[0-9a-f]{32}"));
        forget();
        assertEquals(made, ParamsUtil.getUUID(app));

        // With external storage mounted, a UUID in .mggame/mg.txt wins over the stored one, with
        // its trailing newline dropped. It is then written to the preferences under uuid_key.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), ".mggame/mg.txt");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "from-file\n");
        forget();
        assertEquals("from-file", ParamsUtil.getUUID(app));
        assertEquals("from-file", PreferenceUtil.INSTANCE.getString(app, "uuid_key", ""));
    }

    @Test
    public void extraDataJoinsTheDeviceFacts() throws Exception {
        // The MAC and IP parts come from NetworkUtil on both device setups, so they are built once
        // and used in both expected strings.
        String tail = NetworkUtil.INSTANCE.getWifiMac() + "|" + NetworkUtil.INSTANCE.getIPAddress(true) + "|";
        String model = ParamsUtil.getModel();
        // A bare device: nothing dials, so it counts as an emulator.
        assertEquals("Y|" + model + "|<unknown ssid>|" + tail + "||" + Build.VERSION.RELEASE + "|wx0|al0|cg0",
                ParamsUtil.getExtraData(app));

        // Registering an activity that answers ACTION_DIAL for tel: URIs changes the first field
        // from Y to N.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName dialer = new ComponentName("com.dialer", "com.dialer.Dial");
        pm.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, dial);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        pm.installPackage(wechat);
        // A sticky broadcast stays available to later readers; with plugged set to 2, the last
        // field reads cg1.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("CMCC");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));

        // Fields in order: emulator flag, model, SSID, MAC, IP, operator, network type, release,
        // then the wx, al and cg flags. A connected LTE mobile network shows as 4G, and al stays 0
        // despite the changes.
        assertEquals("N|" + model + "|Home|" + tail + "CMCC|4G|" + Build.VERSION.RELEASE + "|wx1|al0|cg1",
                ParamsUtil.getExtraData(app));
    }
}
