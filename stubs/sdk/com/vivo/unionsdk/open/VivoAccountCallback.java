/* Stand-in for the vivo channel SDK's account callback type. */
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String userName, String openid, String authToken);

    void onVivoAccountLoginCancel();

    void onVivoAccountLogout(int code);
}
