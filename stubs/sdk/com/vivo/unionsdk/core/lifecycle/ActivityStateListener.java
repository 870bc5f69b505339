/* Stand-in for the vivo SDK's listener of ActivityStateManager's state. */
package com.vivo.unionsdk.core.lifecycle;

public interface ActivityStateListener {
    void onStateChanged(int state);
}
