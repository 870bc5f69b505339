/*
 * Runs a first launch against a slow store whose referrer carries channel_id=3001, then agrees to
 * consent. The channel id must be uploaded along with the raw install JSON and stored as
 * monitor_id. Activation must also carry it, which the 300 ms delay shows means activation waits
 * for the store's answer.
 */
package com.mg.mjsdk.app;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.mg.mjsdk.R;
import com.mg.mjsdk.standin.AppStoreProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** One test a class: the channel is read once per process (on agree or game start). */
public class InstallAttributionTest extends AppTestBase {

    /** A store that takes its time to answer. */
    public static class SlowStore extends AppStoreProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // call can't throw checked exceptions, so an interruption is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return super.call(method, arg, extras);
        }
    }

    @Test
    public void storeReferrerChannelIdIsStoredUploadedAndAwaitedByActivation() throws Exception {
        String install = "{\"install_referrer\":\"utm_source=vivo&channel_id=3001\"}";
        AppStoreProvider.installs.put(app.getPackageName(), install);
        Robolectric.setupContentProvider(SlowStore.class, AppStoreProvider.AUTHORITY);
        // Launches without consent, so the store is read when Agree is clicked.
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();

        // data is the exact JSON the store returned; monitor_id comes from its channel_id.
        assertFields(form("/user/uploadAttribution"), "channel", "vivo", "data", install, "monitor_id", "3001");
        assertEquals("3001", pref("monitor_id"));
        assertEquals("activation waits for the channel", "3001", form("/user/active").get("monitor_id"));
    }
}
