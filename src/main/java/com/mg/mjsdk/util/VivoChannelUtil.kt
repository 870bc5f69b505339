/*
 * Gets a vivo install channel once per install, saves it in preferences and reports it to a
 * backend, while other threads can wait until the lookup ends. queryChannelInfo asks the app store
 * content provider, parses the returned JSON and pulls a monitor id out of its install referrer.
 * If that id is found, it is saved and the raw value is uploaded. If not, fallbackChannelInfo asks
 * the vivo SDK instead. The shared readyLatch is released when the query ends, so awaitReady lets
 * callers block until the first lookup is done.
 */
package com.mg.mjsdk.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import app.dispatch.ActivityTaskRunnable

import com.mg.mjsdk.network.HttpCallback
import com.mg.mjsdk.network.HttpResponse
import com.mg.mjsdk.network.HttpUtil
import com.vivo.unionsdk.open.ChannelInfoCallback
import com.vivo.unionsdk.open.VivoUnionSDK

import java.io.IOException
import java.net.URLDecoder
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object VivoChannelUtil {
    /**
     * Count of one, never reset: after the first query ends, every later awaitReady returns at
     * once.
     */
    private val readyLatch = CountDownLatch(1)

    fun fetchChannelInfo(context: Context) {
        Thread(ActivityTaskRunnable(context, 2)).start()
    }

    /**
     * Runs the query on the caller's thread, which can block on the provider call and on the SDK
     * fallback for up to 1.5 s.
     */
    @JvmStatic
    fun runChannelTask(context: Context) {
        queryChannelInfo(context)
    }

    fun awaitReady(timeoutMillis: Long) {
        try {
            // The await result is dropped, so a timeout and a finished query look the same to the
            // caller.
            readyLatch.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt()
        }
    }

    // Reads the channel info from the vivo app store provider once; releases waiters when done.
    private fun queryChannelInfo(context: Context) {
        val appContext = context.applicationContext
        try {
            // A stored monitor id skips the whole query, but the finally block still releases
            // waiters.
            if (PreferenceUtil.getString(appContext, "monitor_id").isEmpty()) {
                val bundle = Bundle().apply {
                    putString("package_name", appContext.packageName)
                }

                val uri = Uri.parse("content://com.bbk.appstore.provider.appstatus")
                val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A null client leaves result null, which ends as the "empty" case below.
                    appContext.contentResolver.acquireUnstableContentProviderClient(uri)
                        ?.use { client ->
                            client.call("read_channel", null, bundle)
                        }
                } else {
                    @Suppress("DEPRECATION")
                    appContext.contentResolver.call(uri, "read_channel", null, bundle)
                }

                val channelValue = result?.getString("channelValue")
                if (channelValue.isNullOrEmpty()) {
                    LogHelper.logD("vivo channel empty")
                    return
                }

                val channelInfo = JSONObject(channelValue)
                // optInt gives 0 when "code" is missing, so a reply without a code counts as
                // success.
                if (channelInfo.optInt("code") != 0) {
                    LogHelper.logE("vivo channel fail: " + channelInfo.optString("message"))
                    return
                }

                val value = channelInfo.optString("value")
                if (value.isEmpty()) {
                    LogHelper.logD("vivo channel value empty")
                    return
                }

                // Saved before the referrer is parsed, so it is kept even when no monitor id is
                // found.
                PreferenceUtil.putString(appContext, "query_key", value)

                // The monitor id is the value of the first "channel_id=" pair in the install referrer.
                val referrer = JSONObject(value).optString("install_referrer")
                var monitorId = ""
                if (referrer.isNotEmpty()) {
                    val decoded = URLDecoder.decode(referrer, "UTF-8")
                    for (part in decoded.split("&")) {
                        // For "a=1&channel_id=42&b=3" this matches the second part, and monitorId
                        // becomes "42".
                        if (part.startsWith("channel_id=", false)) {
                            val index = part.indexOf('=')
                            monitorId = if (index == -1) {
                                part
                            } else {
                                part.substring(index + 1, part.length)
                            }
                            break
                        }
                    }
                }

                if (monitorId.isNotEmpty()) {
                    PreferenceUtil.putString(appContext, "monitor_id", monitorId)
                    // The raw value is uploaded only on this path; ids from the SDK fallback are
                    // never uploaded.
                    uploadAttribution(appContext, value)
                } else {
                    fallbackChannelInfo(appContext)
                }

                // monitorId is still empty here after the fallback, even if the SDK stored an id.
                LogHelper.logD("vivo channel: monitorId=$monitorId")
            }
        } catch (e: Exception) {
            LogHelper.logE("vivo channel error: " + e.message)
        } finally {
            // Runs on the skip path, on every early return and on exceptions, so waiters are
            // always released.
            readyLatch.countDown()
        }
    }

    // Asks the vivo SDK for the channel and waits up to 1.5 s for a numeric answer.
    private fun fallbackChannelInfo(context: Context) {
        val fallbackLatch = CountDownLatch(1)
        VivoUnionSDK.getChannelInfo(object : ChannelInfoCallback {
            override fun onReadResult(channelInfo: String?) {
                try {
                    // Only digits are accepted: "123" is stored, while "12a" or null is rejected.
                    if (channelInfo.isNullOrEmpty() || !channelInfo.all { it.isDigit() }) {
                        LogHelper.logD("vivo channel info invalid: $channelInfo")
                        return
                    }
                    LogHelper.logD("vivo channel info: $channelInfo")
                    PreferenceUtil.putString(context, "monitor_id", channelInfo)
                } finally {
                    fallbackLatch.countDown()
                }
            }
        })
        // The await result is ignored; a late callback can still store monitor_id after this
        // returns.
        fallbackLatch.await(1500L, TimeUnit.MILLISECONDS)
    }

    private fun uploadAttribution(context: Context, data: String) {
        val params = HashMap<String, String>()
        params["channel"] = "vivo"
        params["uuid"] = ParamsUtil.getUUID(context)
        params["device_id"] = ParamsUtil.getDeviceId(context)
        params["data"] = data

        // The post is asynchronous and failures are only logged. Since monitor_id is already
        // saved, later queries skip the lookup and never retry the upload.
        HttpUtil.getInstance().post(
            "https://api2.sdk-backend.example/user/uploadAttribution",
            params,
            object : HttpCallback {
                override fun onFailure(e: IOException) {
                    LogHelper.logE("uploadAttribution fail==>$e")
                }

                override fun onResponse(response: HttpResponse) {
                    LogHelper.logD("uploadAttribution==>" + response.originalString)
                }
            }
        )
    }
}
