/* Stand-in for the vivo channel SDK's pay callback type: 0 paid, -1 cancelled, -100 unknown, else failed. */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int code, OrderResultInfo result);
}
