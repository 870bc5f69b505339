/*
 * Wraps one private SharedPreferences file named mgSdk, fetched lazily from the first context
 * passed and reused for every later call. Writes use commit, so they block the calling thread
 * until the change is stored, and the returned success flag is ignored.
 */
package com.mg.mjsdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

/**
 * Shared Preference Util
 */
@SuppressLint("ApplySharedPref")
object PreferenceUtil {

    private var sharedPreferences: SharedPreferences? = null

    @SuppressLint("CommitPrefEdits")
    private fun getEditor(context: Context): SharedPreferences.Editor {
        // Each put opens its own editor on the cached instance, so separate calls are committed
        // separately.
        return getSharedPreferences(context)!!.edit()
    }

    private fun getSharedPreferences(context: Context): SharedPreferences? {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("mgSdk", Context.MODE_PRIVATE)
        }
        return sharedPreferences
    }

    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean {
        sharedPreferences = getSharedPreferences(context)
        return sharedPreferences!!.getBoolean(key, defaultValue)
    }

    fun getString(context: Context, key: String, defValue: String = ""): String {
        sharedPreferences = getSharedPreferences(context)
        // Both a missing key and a stored null yield defValue.
        return sharedPreferences!!.getString(key, defValue) ?: defValue
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        getEditor(context).putBoolean(key, value).commit()
    }

    fun putString(context: Context, key: String, value: String) {
        getEditor(context).putString(key, value).commit()
    }

}
