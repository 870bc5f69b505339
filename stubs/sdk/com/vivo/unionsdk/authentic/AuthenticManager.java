/*
 * Stand-in for the vivo SDK's real-name authentication manager: keeps the last real-name status
 * and the last pay order info it was given (the SDK forwards them to the game's listeners).
 */
package com.vivo.unionsdk.authentic;

import com.vivo.unionsdk.open.VivoPayInfo;

public final class AuthenticManager {
    private static final AuthenticManager INSTANCE = new AuthenticManager();

    private volatile int authenticStatus;
    private volatile VivoPayInfo payOrderInfo;

    private AuthenticManager() {
    }

    public static AuthenticManager getInstance() {
        return INSTANCE;
    }

    public void onAuthenticStatus(int status) {
        authenticStatus = status;
    }

    public void onPayOrderInfo(VivoPayInfo info) {
        payOrderInfo = info;
    }

    public int getAuthenticStatus() {
        return authenticStatus;
    }

    public VivoPayInfo getPayOrderInfo() {
        return payOrderInfo;
    }
}
