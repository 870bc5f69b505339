/*
 * Tests that two SDK callbacks parse their reply parameters into the AuthenticManager singleton.
 * deliver adds key/value pairs taken from the alternating varargs, then calls doExec with the
 * success flag. The manager is shared, so later assertions in a test see what earlier deliveries
 * stored.
 */
package com.vivo.sdkplugin.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.vivo.unionsdk.authentic.AuthenticManager;
import com.vivo.unionsdk.open.VivoPayInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallbacksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AuthenticManager manager = AuthenticManager.getInstance();

    /** Plays the SDK dispatcher: fills the reply's parameters and runs the callback. */
    private void deliver(com.vivo.unionsdk.cmd.Callback callback, boolean success, String... keyValues) {
        // Pairs are read two at a time, so keyValues must have even length.
        for (int i = 0; i < keyValues.length; i += 2) {
            callback.addParam(keyValues[i], keyValues[i + 1]);
        }
        callback.doExec(context, success);
    }

    @Test
    public void realNameStatusReachesAuthenticManager() {
        // resultCode "1" is stored as status 1, and a non-numeric "verified" gives 104.
        deliver(new AuthenticStatusCallback(), true, "authenticOriginCode", "0", "authenticResultCode", "1");
        assertEquals(1, manager.getAuthenticStatus());

        deliver(new AuthenticStatusCallback(), true, "authenticResultCode", "verified");
        assertEquals(104, manager.getAuthenticStatus());

        // A delivery with success false leaves the status at 104.
        deliver(new AuthenticStatusCallback(), false, "authenticResultCode", "2");
        assertEquals(104, manager.getAuthenticStatus());
    }

    @Test
    public void payOrderInfoReachesAuthenticManager() {
        // With resultCode 0, VivoPayInfo is filled from the parameters. payOperationType goes into
        // the ext params beside subPkgName com.vivo.game.
        deliver(new PayOrderInfoCallback(), true, "resultCode", "0", "appId", "app1",
                "cpOrderNumber", "cp-9", "productName", "Gems", "productDesc", "60 gems",
                "orderAmount", "600", "vivoSignature", "sig", "extuid", "u7",
                "notifyUrl", "https://notify.example/pay", "expireTime", "20991231",
                "payOperationType", "2", "extInfo", "x=1");
        VivoPayInfo info = manager.getPayOrderInfo();
        assertEquals("app1", info.getAppId());
        assertEquals("cp-9", info.getCpOrderNo());
        assertEquals("Gems", info.getProductName());
        assertEquals("60 gems", info.getProductDesc());
        assertEquals("600", info.getOrderAmount());
        assertEquals("sig", info.getVivoSignature());
        assertEquals("u7", info.getExtUid());
        assertEquals("https://notify.example/pay", info.getNotifyUrl());
        assertEquals("20991231", info.getExpireTime());
        assertEquals("x=1", info.getExtInfo());
        assertEquals("com.vivo.game", info.getExtParams().get("subPkgName"));
        assertEquals("2", info.getExtParams().get("payOperationType"));

        // A nonzero resultCode leaves no order info: the getter returns null.
        deliver(new PayOrderInfoCallback(), true, "resultCode", "1", "appId", "app1");
        assertNull(manager.getPayOrderInfo());
    }
}
