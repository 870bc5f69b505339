/*
 * Turns a remote real-name authentication reply into a status code and hands it to
 * AuthenticManager.onAuthenticStatus.
 */
package com.vivo.sdkplugin.callback;

import android.content.Context;

import com.vivo.unionsdk.authentic.AuthenticManager;
import com.vivo.unionsdk.cmd.Callback;
import com.vivo.unionsdk.utils.LOG;

/**
 * 实名认证的回调
 */
public class AuthenticStatusCallback extends Callback {

    public AuthenticStatusCallback() {
        super(50202);
    }

    @Override
    public void doExec(Context context, boolean success) {
        // A failed reply returns before any status is reported.
        if (!success) {
            return;
        }
        int ret = 103;
        // A null or non-numeric authenticResultCode makes Integer.valueOf throw, so 104 replaces
        // the value; the finally block delivers whichever value ret holds.
        try {
            String origin = getParam("authenticOriginCode");
            String result = getParam("authenticResultCode");
            LOG.d("Authentic.QueryAuthenticStatusCallback", "doExec: origin = " + origin + "; result = " + result);
            ret = Integer.valueOf(result);
        } catch (Exception e) {
            ret = 104;
            LOG.e("Authentic.QueryAuthenticStatusCallback", "parser result is error. " + e);
        } finally {
            AuthenticManager.getInstance().onAuthenticStatus(ret);
        }
    }
}
