/*
 * Stand-in for the vivo app store's status provider (content://com.bbk.appstore.provider.appstatus),
 * which is another program on a vivo device. It answers `read_channel` from the install data it
 * was given, per package, as the store would after installing the game.
 */
package com.mg.mjsdk.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AppStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "com.bbk.appstore.provider.appstatus";

    /** Package name to the install data (a JSON text such as {"install_referrer":"..."}). */
    public static final Map<String, String> installs = new HashMap<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"read_channel".equals(method)) return null;
        String value = installs.get(extras != null ? extras.getString("package_name") : null);
        JSONObject channel = new JSONObject();
        try {
            channel.put("code", value != null ? 0 : 1);
            channel.put("message", value != null ? "ok" : "no install record");
            channel.put("value", value != null ? value : "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putString("channelValue", channel.toString());
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
