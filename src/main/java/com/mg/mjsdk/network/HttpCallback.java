/*
 * Receives HttpUtil results: a parsed HttpResponse when a body arrived, or the IOException that
 * OkHttp reported.
 */
package com.mg.mjsdk.network;

import java.io.IOException;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(IOException e);
}
