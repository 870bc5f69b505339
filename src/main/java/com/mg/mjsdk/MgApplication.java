/*
 * Registers the application with ConfigManager and starts the union SDK only when protocol
 * agreement is already stored. initVivoSdk runs its body once per process: it signals privacy
 * agreement, fetches channel info and registers a handler for missed orders. For each missed
 * order, the handler checks the payment state of its CP order number and reports the transaction
 * complete only when the order is paid.
 */
package com.mg.mjsdk;

import android.app.Application;
import android.util.Log;

import com.mg.mjsdk.core.ConfigManager;
import com.mg.mjsdk.core.MJProtocolStore;
import com.mg.mjsdk.network.PayStateChecker;
import com.mg.mjsdk.util.VivoChannelUtil;
import com.vivo.unionsdk.open.MissOrderEventHandler;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class MgApplication extends Application {

    /**
     * Static, so the guard holds across calls for the whole process; it is set before the SDK
     * calls so that a second call returns at once.
     */
    private static volatile boolean inited;

    public final void initVivoSdk() {
        if (inited) return;
        inited = true;

        VivoUnionSDK.onPrivacyAgreed(this);
        VivoChannelUtil.INSTANCE.fetchChannelInfo(this);
        VivoUnionSDK.registerMissOrderEventHandler(this, new MissOrderEventHandler() {
            @Override
            public void process(List<OrderResultInfo> list) {
                // A null list is treated as empty, so no order is checked.
                for (OrderResultInfo order : list == null ? Collections.<OrderResultInfo>emptyList() : list) {
                    Log.i("mgH5", "miss order: transNo=" + order.getTransNo() + ", cpOrder=" + order.getCpOrderNumber());
                    PayStateChecker.INSTANCE.check(order.getCpOrderNumber(), new Function1<Boolean, Unit>() {
                        public Unit invoke(Boolean paid) {
                            // Orders that are not paid are not reported complete.
                            if (paid) {
                                VivoUnionSDK.reportOrderComplete(
                                        CollectionsKt.arrayListOf(order.getTransNo()),
                                        true);
                            }
                            return Unit.INSTANCE;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigManager.INSTANCE.setApplication(this);

        if (MJProtocolStore.INSTANCE.isAgreed(this)) {
            initVivoSdk();
        }
    }
}
