/*
 * Immutable result of a request: server state, message, data object and raw text. Only state 1
 * counts as success, and getMessage and getMsg return the same field.
 */
package com.mg.mjsdk.network;

import org.json.JSONObject;

/**
 * 网络层统一返回结构
 */
public final class HttpResponse {

    private final int state;
    private final String msg;
    private final JSONObject data;
    private final String content;

    public HttpResponse(int state, String msg, JSONObject data, String content) {
        this.state = state;
        this.msg = msg;
        this.data = data;
        this.content = content;
    }

    public boolean isSuccess() {
        return state == 1;
    }

    public JSONObject getData() {
        return data;
    }

    public String getMessage() {
        return msg;
    }

    public String getOriginalString() {
        return content;
    }

    public int getState() {
        return state;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Failure form used when the body is not JSON: state -1 fails isSuccess, and the error text
     * serves as both the message and the raw content.
     */
    public HttpResponse(String errorMsg) {
        this(-1, errorMsg, null, errorMsg);
    }
}
