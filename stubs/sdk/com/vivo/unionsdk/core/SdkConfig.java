/* Stand-in for the vivo SDK's configuration: only the switch that turns the SDK's work on or off (on by default). */
package com.vivo.unionsdk.core;

public final class SdkConfig {
    private static final SdkConfig INSTANCE = new SdkConfig();

    private volatile boolean enabled = true;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
