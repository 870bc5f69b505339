/*
 * Stand-in for the vivo channel SDK's open API, a sign-in and billing service that is not rebuilt
 * here. It lets the app's code run on this machine: sign-in answers with an account of this
 * device, payment takes no money and answers unpaid, the exit dialog is a plain AlertDialog and
 * the report calls only log what they were given.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.vivo.sdkplugin.account.UserInfo;
import com.vivo.sdkplugin.account.UserInfoManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class VivoUnionSDK {
    private static final String TAG = "VivoUnionSDK";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Context appContext;

    /** What the app registered; the SDK's side answers through these. */
    public static VivoAccountCallback accountCallback;
    public static MissOrderEventHandler missOrderHandler;

    /** Paid orders that the game has not reported complete yet. */
    private static final List<OrderResultInfo> heldOrders = new ArrayList<>();

    /** Takes the payment. This stand-in takes no money: every payment ends unpaid. */
    public static class Cashier {
        public OrderResultInfo pay(VivoPayInfo info) {
            return null;
        }
    }

    public static Cashier cashier = new Cashier();

    private VivoUnionSDK() {
    }

    public static void onPrivacyAgreed(Context context) {
        appContext = context.getApplicationContext();
        Log.i(TAG, "onPrivacyAgreed");
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        missOrderHandler = handler;
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        accountCallback = callback;
    }

    /** Signs in the account of this device: its open id is fixed per device and app, the token is new. */
    public static void login(Activity activity) {
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String openId = UUID.nameUUIDFromBytes((activity.getPackageName() + "/" + device)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        UserInfo info = new UserInfo();
        info.setOpenId(openId);
        info.setUserName("vivo_" + openId.substring(0, 8));
        info.setAuthToken(UUID.randomUUID().toString());
        UserInfoManager.getInstance().putUserInfo(info);
        Log.i(TAG, "login: openId=" + openId);
        MAIN.post(() -> accountCallback.onVivoAccountLogin(info.getLoginName(), openId, info.getAuthToken()));
    }

    public static void reportLoginResult(Activity activity, String code, String msg) {
        Log.i(TAG, "reportLoginResult: code=" + code + ", msg=" + msg);
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        Log.i(TAG, "reportRoleInfo: " + roleInfo);
    }

    public static void payV2(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        Log.i(TAG, "payV2: cpOrderNo=" + info.getCpOrderNo() + ", amount=" + info.getOrderAmount()
                + ", signature=" + info.getVivoSignature());
        OrderResultInfo paid = cashier.pay(info);
        if (paid != null) {
            synchronized (heldOrders) {
                heldOrders.add(paid);
            }
        }
        MAIN.post(() -> callback.onVivoPayResult(paid != null ? 0 : -1, paid));
    }

    /** Hands the registered handler the paid orders not reported complete. */
    public static void queryMissOrderResult(String openId) {
        List<OrderResultInfo> missed;
        synchronized (heldOrders) {
            missed = new ArrayList<>(heldOrders);
        }
        Log.i(TAG, "queryMissOrderResult: openId=" + openId + ", orders=" + missed.size());
        if (missOrderHandler != null) {
            missOrderHandler.process(missed);
        }
    }

    public static void reportOrderComplete(List<String> transNos, boolean fromMissOrder) {
        Log.i(TAG, "reportOrderComplete: " + transNos + ", fromMissOrder=" + fromMissOrder);
        synchronized (heldOrders) {
            heldOrders.removeIf(order -> transNos.contains(order.getTransNo()));
        }
    }

    public static void exit(Activity activity, VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> callback.onExitConfirm())
                .setNegativeButton("取消", (dialog, which) -> callback.onExitCancel())
                .setCancelable(false)
                .show();
    }

    /** Answers with the channel that the package declares in its MG_CHANNEL_ID meta-data. */
    public static void getChannelInfo(ChannelInfoCallback callback) {
        String channel = null;
        try {
            Bundle meta = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = meta != null ? meta.get("MG_CHANNEL_ID") : null;
            channel = value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getChannelInfo", e);
        }
        callback.onReadResult(channel);
    }
}
