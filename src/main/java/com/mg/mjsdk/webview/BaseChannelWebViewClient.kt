/*
 * Drives a channel web page's login, role and payment calls against the SDK server. sdkLogin posts
 * account and device data, saves the returned uid in preferences and answers the page through its
 * loginRespond script function. requestPayOrder and sdkRole read that saved uid, so they rely on
 * an earlier successful login, or they send whatever the preference holds. A pay URL is parsed
 * into PayParams, signed by the subclass's buildSignData and posted, and the server's order data
 * goes to the caller's onOrderReady. After the channel reports payment, checkPayState confirms it
 * before the subclass's reportOrderComplete runs.
 */
package com.mg.mjsdk.webview

import android.app.Activity
import android.os.Build
import android.webkit.WebView
import android.widget.Toast

import com.mg.mjsdk.network.HttpCallback
import com.mg.mjsdk.network.HttpResponse
import com.mg.mjsdk.network.HttpUtil
import com.mg.mjsdk.network.PayStateChecker
import com.mg.mjsdk.util.LogHelper
import com.mg.mjsdk.util.NetworkUtil
import com.mg.mjsdk.util.ParamsUtil
import com.mg.mjsdk.util.PreferenceUtil
import com.mg.mjsdk.util.URLUtil

import org.json.JSONObject

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * 渠道 WebView 客户端基类，提供登录、支付下单、角色上报及支付结果校验
 */
abstract class BaseChannelWebViewClient(activity: Activity) : SdkWebViewClient(activity) {

    /**
     * 构建签名参数（渠道自定义签名算法）
     */
    @Throws(UnsupportedEncodingException::class)
    abstract fun buildSignData(params: HashMap<String, String>)

    /**
     * 订单支付成功后上报订单信息
     * @param ptOrderNum 平台订单号
     * @param transNo    渠道流水号
     */
    abstract fun reportOrderComplete(ptOrderNum: String, transNo: String)

    /**
     * The order is reported only when the check passes; a failed check calls nothing, logs nothing
     * and shows nothing.
     */
    fun checkPayState(ptOrderNum: String, transNo: String) {
        PayStateChecker.check(ptOrderNum) { success ->
            if (success) {
                reportOrderComplete(ptOrderNum, transNo)
            }
        }
    }

    /**
     * Logging out only reloads the page, and no stored state such as the saved uid is cleared.
     */
    override fun logout(view: WebView) {
        LogHelper.logD("game_logout")
        view.reload()
    }

    /**
     * 游戏账号登录回调（重写以处理渠道自定义提示）
     */
    open fun onLoginServerResult(success: Boolean, msg: String) {
        // Only failures with a non-empty message are shown; on success sdkLogin passes the uid as
        // msg, and it is ignored here.
        if (!success && msg.isNotEmpty()) {
            toast(msg)
        }
    }

    /**
     * decode throws UnsupportedEncodingException only for a bad charset name, but malformed
     * percent escapes throw IllegalArgumentException; requestPayOrder catches both.
     */
    @Throws(UnsupportedEncodingException::class)
    fun parsePayParams(url: String): PayParams {
        val productName = URLDecoder.decode(URLUtil.getValueByName(url, "product_name"), "UTF-8")
        val totalFeeOrigin = URLUtil.getValueByName(url, "total_fee")
        // total_fee is read as a whole number of hundredths; an empty or non-numeric value gives
        // null and is kept as raw text below.
        val totalFeeInt = totalFeeOrigin.toLongOrNull()
        // 金额除以 100，整除时不带小数
        val totalFee: String = if (totalFeeInt != null) {
            // For example, 600 gives "6" and 650 gives "6.5", because the division by 100.0 runs
            // only when there is a remainder.
            if (totalFeeInt % 100 == 0L) {
                (totalFeeInt / 100).toString()
            } else {
                (totalFeeInt / 100.0).toString()
            }
        } else {
            totalFeeOrigin
        }
        val productId = URLUtil.getValueByName(url, "product_id")
        // Every "{0}" in the decoded name becomes the converted amount, so "{0} gems" with a
        // total_fee of 650 becomes "6.5 gems".
        val newProductName = productName.replace("{0}", totalFee)
        val serverId = URLUtil.getValueByName(url, "server_id")
        val serverName = URLDecoder.decode(URLUtil.getValueByName(url, "server_name"), "UTF-8")
        val roleId = URLUtil.getValueByName(url, "role_id")
        val roleName = URLDecoder.decode(URLUtil.getValueByName(url, "role_name"), "UTF-8")
        val roleLevel = URLUtil.getValueByName(url, "role_level")
        val cpOrderNum = URLUtil.getValueByName(url, "cp_order_num")
        val ext = URLUtil.getValueByName(url, "ext")
        // Built from the converted amount, so a total_fee of 650 yields the package name followed
        // by ".6.5".
        val appstoreId = activity.packageName + "." + totalFee
        // totalFee keeps the raw page value, not the converted one, and requestPayOrder posts that
        // raw value as total_fee.
        return PayParams(
            productId = productId,
            productName = newProductName,
            serverId = serverId,
            serverName = serverName,
            roleId = roleId,
            roleName = roleName,
            roleLevel = roleLevel,
            cpOrderNum = cpOrderNum,
            totalFee = totalFeeOrigin,
            ext = ext,
            appstoreId = appstoreId
        )
    }

    /**
     * appstoreId is private, so outside code can reach it only through toString.
     */
    data class PayParams(
        val productId: String,
        val productName: String,
        val serverId: String,
        val serverName: String,
        val roleId: String,
        val roleName: String,
        val roleLevel: String,
        val cpOrderNum: String,
        val totalFee: String,
        val ext: String,
        private val appstoreId: String
    ) {
        override fun toString(): String =
            "PayParams(productId=$productId, productName=$productName, serverId=$serverId, serverName=$serverName, roleId=$roleId, roleName=$roleName, roleLevel=$roleLevel, cpOrderNum=$cpOrderNum, totalFee=$totalFee, ext=$ext, appstoreId=$appstoreId)"
    }

    /**
     * Any exception from parsing, signing or starting the post is caught below and shown as a
     * toast, so the caller gets no error back. onOrderReady runs only when the server reports
     * success with a data object.
     */
    open fun requestPayOrder(url: String, extraParams: Map<String, String> = emptyMap(), onOrderReady: (JSONObject, PayParams) -> Unit
                             ) {
        try {
            val p = parsePayParams(url)

            val params = HashMap<String, String>()
            params["uid"] = PreferenceUtil.getString(activity, "mg_user_uid")
            params["product_id"] = p.productId
            params["product_name"] = p.productName
            params["server_id"] = p.serverId
            params["server_name"] = p.serverName
            params["role_id"] = p.roleId
            params["role_name"] = p.roleName
            params["role_level"] = p.roleLevel
            params["cp_order_num"] = p.cpOrderNum
            params["total_fee"] = p.totalFee
            params["ext"] = p.ext
            // Extra values go in after the standard keys, so an extra key with the same name
            // replaces the standard value. They are added before signing, so buildSignData sees
            // them too.
            params.putAll(extraParams)
            // The call returns nothing, so any signature has to be written into params itself
            // before the post.
            buildSignData(params)
            HttpUtil.getInstance().post("https://pay.sdk-server.example/order/sdkPay", params, object : HttpCallback {
                override fun onFailure(e: IOException) {
                    LogHelper.logE("pay fail==>$e")
                    toast("支付异常")
                }

                override fun onResponse(response: HttpResponse) {
                    LogHelper.logD("pay==>${response.getOriginalString()}")
                    val orderData = response.getData()
                    // A success state with no data object counts as a failure and is toasted.
                    if (response.isSuccess && orderData != null) {
                        onOrderReady(orderData, p)
                    } else {
                        LogHelper.logE("pay order fail: state=${response.getState()}, msg=${response.getMsg()}")
                        toast("支付异常: ${response.getMsg()}")
                    }
                }
            })
        } catch (e: Exception) {
            LogHelper.logE("pay error: ${e.message}")
            toast("支付异常")
        }
    }

    /**
     * Every outcome ends with notifyLoginFinished, which runs after onLoginServerResult has been
     * given the result.
     */
    fun sdkLogin(sdkUid: String, sdkToken: String, regTime: String, webView: WebView) {
        val params = HashMap<String, String>()
        params["sdk_uid"] = sdkUid
        params["sdk_token"] = sdkToken
        params["reg_time"] = regTime
        params["wifi_name"] = NetworkUtil.getWifiName(activity)
        params["inner_ip"] = NetworkUtil.getIpAddressByWifi(activity)
        params["extra"] = ParamsUtil.getExtraData(activity)
        params["oaid"] = ParamsUtil.getOaid()
        params["device_brand"] = Build.MANUFACTURER
        params["device_type"] = "2"
        params["device_id"] = ParamsUtil.getDeviceId(activity)
        params["device_name"] = ParamsUtil.getModel()
        params["device_version"] = ParamsUtil.getSysVersion()
        params["uuid"] = ParamsUtil.getUUID(activity)

        HttpUtil.getInstance().post("https://api2.sdk-server.example/user/sdkLogin", params, object : HttpCallback {
            override fun onFailure(e: IOException) {
                LogHelper.logE("login fail==>$e")
                onLoginServerResult(false, e.message ?: "network error")
                notifyLoginFinished()
            }

            override fun onResponse(response: HttpResponse) {
                // A failed state returns here, so neither the uid preference nor the page is
                // updated.
                if (!response.isSuccess) {
                    LogHelper.logE("login fail==>${response.message}")
                    onLoginServerResult(false, response.message)
                    notifyLoginFinished()
                    return
                }
                LogHelper.logD("login==>${response.getOriginalString()}")
                val data = response.getData()
                val code = data?.optString("code")
                // If the response has no data, uid is empty, and that empty value is still saved
                // and sent to the page.
                val uid = data?.optString("uid") ?: ""
                // The uid is saved before the page is answered, so later pay and role requests
                // read this value.
                PreferenceUtil.putString(activity, "mg_user_uid", uid)
                onLoginServerResult(true, uid)
                // Missing flags default to 0.
                val showWechatIcon = data?.optInt("show_wechat_icon", 0) ?: 0
                val showPhoneBindIcon = data?.optInt("show_phone_bind_icon", 0) ?: 0
                val showWecomIcon = data?.optInt("show_wecom_icon", 0) ?: 0
                // Values go inside single-quoted JavaScript strings, and the first argument is
                // always '1' on this path.
                webView.loadUrl("javascript:loginRespond('1','$uid','${code ?: ""}','$showPhoneBindIcon','$showWechatIcon','$showWecomIcon')")
                notifyLoginFinished()
            }
        })
    }

    /**
     * The report's result is only logged on success or failure, and the caller gets nothing back.
     */
    fun sdkRole(serverId: String, serverName: String, roleId: String, roleName: String, roleLevel: String, vipLevel: String, updateTime: String) {
        val params = HashMap<String, String>()
        params["uid"] = PreferenceUtil.getString(activity, "mg_user_uid")
        params["server_id"] = serverId
        params["server_name"] = serverName
        params["role_id"] = roleId
        params["role_name"] = roleName
        params["role_level"] = roleLevel
        params["vip_level"] = vipLevel
        params["update_time"] = updateTime
        HttpUtil.getInstance().post("https://api2.sdk-server.example/user/role", params, object : HttpCallback {
            override fun onFailure(e: IOException) {
                LogHelper.logE("role fail==>$e")
            }

            override fun onResponse(response: HttpResponse) {
                LogHelper.logD("role==>${response.getOriginalString()}")
            }
        })
    }

    /**
     * runOnUiThread makes this callable from any thread, including the HTTP callbacks above.
     */
    fun toast(msg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
