/*
 * Builds a VivoPayInfo from the parameters of a remote pay-order reply and passes it to
 * AuthenticManager.onPayOrderInfo.
 */
package com.vivo.sdkplugin.callback;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.unionsdk.authentic.AuthenticManager;
import com.vivo.unionsdk.cmd.Callback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.utils.LOG;

/**
 * 远程返回支付订单信息的回调
 */
public class PayOrderInfoCallback extends Callback {
    public PayOrderInfoCallback() {
        super(50203);
    }

    @Override
    public void doExec(Context context, boolean success) {
        // The success flag is not checked; on any reply the manager is called, with null when
        // createPayInfo rejects the result code.
        VivoPayInfo payInfo = createPayInfo();
        AuthenticManager.getInstance().onPayOrderInfo(payInfo);
    }

    private VivoPayInfo createPayInfo() {
        String retCode = getParam("resultCode");
        LOG.d("authentic.UnionRemotePayGameOrderInfoCallback", "createVivoPayInfo retCode = "
                + retCode);
        // TextUtils.equals accepts null, so a missing resultCode is treated like any code other
        // than "0" and yields null.
        if (!TextUtils.equals(retCode, "0")) {
            return null;
        }
        // Each order field is copied into the builder as received, null included; no value is
        // checked here.
        VivoPayInfo.Builder builder = new VivoPayInfo.Builder();
        String appId = getParam("appId");
        builder.setAppId(appId);
        String cpOrderId = getParam("cpOrderNumber");
        builder.setCpOrderNo(cpOrderId);
        String productName = getParam("productName");
        builder.setProductName(productName);
        String productDesc = getParam("productDesc");
        builder.setProductDesc(productDesc);
        String orderAmount = getParam("orderAmount");
        builder.setOrderAmount(orderAmount);
        String vivoSign = getParam("vivoSignature");
        builder.setVivoSignature(vivoSign);
        String extUid = getParam("extuid");
        builder.setExtUid(extUid);
        String notifyUrl = getParam("notifyUrl");
        builder.setNotifyUrl(notifyUrl);
        String expireTime = getParam("expireTime");
        builder.setExpireTime(expireTime);
        // The sub-package name is a fixed constant added as an extra parameter, not read from the
        // reply.
        String subPkgName = "com.vivo.game";
        builder.appendExtParams("subPkgName", subPkgName);
        String type = getParam("payOperationType");
        builder.appendExtParams("payOperationType", type);
        String extinfo = getParam("extInfo");
        builder.setExtInfo(extinfo);
        return builder.build();
    }
}
