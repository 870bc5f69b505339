/* Stand-in for the vivo SDK's SafetyTask: a Runnable whose run() calls doTask() and logs, rather than throws, what it throws. */
package com.vivo.unionsdk.utils;

public abstract class SafetyTask implements Runnable {

    public abstract void doTask();

    @Override
    public final void run() {
        try {
            doTask();
        } catch (Throwable t) {
            LOG.e("SafetyTask", "task failed", t);
        }
    }
}
