/*
 * Base for turning a parsed JSON response into a DataResult. Subclasses implement parseData and
 * may override resetErrorMsg and ignorResultCodeCheck, whose defaults return the message unchanged
 * and false.
 */
package com.vivo.unionsdk.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class of data parser.
 */

public abstract class DataParser {
    /**
     * Response field names shared with subclasses.
     */
    public static final String BASE_RESP_CODE = "respCode";
    public static final String BASE_RESP_MSG = "respMsg";
    public static final String BASE_RET_CODE = "retcode";
    public static final String BASE_STAT = "stat";
    public static final String BASE_MSG = "msg";
    protected Context mContext;

    public abstract DataResult parseData(JSONObject responseObject) throws JSONException;

    public String resetErrorMsg(int code, String msg) {
        return msg;
    }

    public DataParser(Context context) {
        // Keeps the application context rather than the one passed in. A null context throws a
        // NullPointerException here.
        mContext = context.getApplicationContext();
    }

    /**
     * Leaves mContext null, so subclasses built this way cannot rely on it.
     */
    public DataParser() {
    }

    public boolean ignorResultCodeCheck() {
        return false;
    }
}
