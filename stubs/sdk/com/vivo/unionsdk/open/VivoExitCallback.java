/* Stand-in for the vivo channel SDK's exit callback type. */
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitConfirm();

    void onExitCancel();
}
