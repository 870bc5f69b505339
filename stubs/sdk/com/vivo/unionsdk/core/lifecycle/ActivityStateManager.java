/*
 * Stand-in for the vivo SDK's activity state holder: keeps the current state (0 until set) and
 * tells every listener on each setState. Listeners may add or remove listeners, or set the state
 * again, from onStateChanged.
 */
package com.vivo.unionsdk.core.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityStateManager {
    private static final ActivityStateManager INSTANCE = new ActivityStateManager();

    private final List<ActivityStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state;

    private ActivityStateManager() {
    }

    public static ActivityStateManager getInstance() {
        return INSTANCE;
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        state = newState;
        for (ActivityStateListener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }

    public void addListener(ActivityStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ActivityStateListener listener) {
        listeners.remove(listener);
    }
}
