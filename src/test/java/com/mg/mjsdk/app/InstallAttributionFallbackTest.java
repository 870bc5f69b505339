/*
 * Runs one first start with a store whose install referrer has utm_source but no channel_id. The
 * monitor id falls back to 20 for both activation and the stored preference, and no attribution
 * upload is sent.
 */
package com.mg.mjsdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mg.mjsdk.standin.AppStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/** One test a class: the channel is read once per process (on agree or game start). */
public class InstallAttributionFallbackTest extends AppTestBase {

    @Test
    public void referrerWithoutChannelIdFallsBackToVivoChannelInfo() throws Exception {
        AppStoreProvider.installs.put(app.getPackageName(), "{\"install_referrer\":\"utm_source=vivo\"}");
        // The provider must be registered before startGame, which is when the channel is read.
        Robolectric.setupContentProvider(AppStoreProvider.class, AppStoreProvider.AUTHORITY);
        startGame();

        assertEquals("20", form("/user/active").get("monitor_id"));
        assertEquals("20", pref("monitor_id"));
        // settle first, so that an upload still in flight would be counted.
        settle();
        assertTrue(sent("/user/uploadAttribution").isEmpty());
    }
}
