/*
 * Stand-in for the vivo SDK's command callback: the answer to a command the game sent, carrying
 * the command code and the string parameters of the reply. The SDK's command dispatcher fills the
 * parameters through addParam and then calls doExec.
 */
package com.vivo.unionsdk.cmd;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public abstract class Callback {
    private final int commandCode;
    private final Map<String, String> params = new HashMap<>();

    public Callback(int commandCode) {
        this.commandCode = commandCode;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public abstract void doExec(Context context, boolean success);
}
