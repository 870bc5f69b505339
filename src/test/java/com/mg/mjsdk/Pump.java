package com.mg.mjsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mg.mjsdk.standin.GameServer;
import com.mg.mjsdk.util.XmlUtil;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;

public final class Pump {
    /** Idles the paused main looper until done holds, for at most 10 s. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            if (!done.getAsBoolean()) Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** The class's server, started once with the manifest's game key, its old requests dropped. */
    public static GameServer serve(GameServer server, Function<String, GameServer> make) throws Exception {
        if (server == null) {
            server = make.apply(XmlUtil.getStringValue(RuntimeEnvironment.getApplication(), "MG_GAME_KEY"));
            server.start();
        }
        while (server.takeRequest(50) != null) { }
        return server;
    }
}
