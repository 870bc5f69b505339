/*
 * Connects a game page in a WebView to VivoUnionSDK for login, payment and role reporting, on top
 * of BaseChannelWebViewClient. For login, the WebView is saved, SDK login starts, and the shared
 * account callback finds the newest instance, stores the openid in channelUid and passes the
 * credentials to sdkLogin with that view. When the server login result arrives, it is reported to
 * the SDK, and on success missed orders are queried with channelUid. For payment, a server order
 * must carry a signature before payV2 runs, and a successful result goes on to checkPayState. Role
 * data is parsed from the URL and sent to both the SDK and sdkRole.
 */
package com.mg.mjsdk.webview

import android.app.Activity
import android.webkit.WebView

import com.mg.mjsdk.util.LogHelper
import com.mg.mjsdk.util.URLUtil
import com.mg.mjsdk.util.XmlUtil
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoAccountCallback
import com.vivo.unionsdk.open.VivoPayCallback
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoRoleInfo
import com.vivo.unionsdk.open.VivoUnionSDK

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.net.URLEncoder

// vivo 渠道的 WebViewClient：登录、支付、角色上报走 VivoUnionSDK
class ChannelWebViewClient(activity: Activity) : BaseChannelWebViewClient(activity) {

    // 登录时传入的 WebView，账号回调里用它完成登录
    private var loginView: WebView? = null

    // vivo 登录回调返回的 openid，支付时作为 extUid
    private var channelUid: String = ""

    /**
     * currentRef is set before registration, and each new instance overwrites it, so only the
     * newest client receives account callbacks; older ones are ignored.
     */
    init {
        currentRef = WeakReference(this)
        registerAccountCallbackOnce()
    }

    companion object {
        // 账号回调全局只注册一次，回调里通过 currentRef 找到最新的实例
        @Volatile
        private var callbackRegistered = false
        /**
         * Because the reference is weak, a client that has been collected yields null, and the
         * callbacks then only log or do nothing.
         */
        private var currentRef: WeakReference<ChannelWebViewClient>? = null
    }

    // ===================== 登录 =====================

    private fun registerAccountCallbackOnce() {
        // The flag is never reset, so the callback stays bound to the activity of the first
        // instance that registered it.
        if (callbackRegistered) return
        callbackRegistered = true
        VivoUnionSDK.registerAccountCallback(activity, object : VivoAccountCallback {
            override fun onVivoAccountLogin(userName: String, openid: String, authToken: String) {
                val client = currentRef?.get()
                val view = client?.loginView
                // The login is dropped and only logged if the newest client is gone or login was
                // never called on it, because loginView is still null.
                if (client != null && view != null) {
                    client.channelUid = openid
                    client.sdkLogin(openid, authToken, "", view)
                    return
                }
                LogHelper.logE("account login: client or view lost")
            }

            override fun onVivoAccountLoginCancel() {
                LogHelper.logD("vivo login cancel")
                // A cancelled login only notifies the newest instance, if it still exists.
                currentRef?.get()?.notifyLoginFinished()
            }

            override fun onVivoAccountLogout(code: Int) {
                LogHelper.logD("vivo account logout, code=$code")
                // On logout, the page that started login is reloaded.
                currentRef?.get()?.loginView?.reload()
            }
        })
    }

    override fun login(view: WebView) {
        LogHelper.logD("game_login")
        // The view must be stored before SDK login, because the account callback reads it from
        // here.
        loginView = view
        VivoUnionSDK.login(activity)
    }

    // 服务端登录结果同步给 vivo，成功后补查漏单
    override fun onLoginServerResult(success: Boolean, msg: String) {
        super.onLoginServerResult(success, msg)
        if (success) {
            VivoUnionSDK.reportLoginResult(activity, "0", "")
            // This uses the openid saved by the account callback.
            VivoUnionSDK.queryMissOrderResult(channelUid)
        } else {
            VivoUnionSDK.reportLoginResult(activity, "-1", msg)
        }
    }

    // ===================== vivo 支付 =====================

    override fun pay(view: WebView, url: String) {
        requestPayOrder(url) { order, params ->
            val orderId = order.optString("order_id")
            val notifyUrl = order.optString("notify_url")
            val signature = order.optString("pay_signature")
            // optString returns an empty string for a missing key, so a missing signature stops
            // payment here; orderId and notifyUrl are not checked.
            if (signature.isEmpty()) {
                LogHelper.logE("pay_signature is empty")
                toast("\u652f\u4ed8\u5f02\u5e38")
                return@requestPayOrder
            }
            startVivoPay(orderId, notifyUrl, signature, params.productName, params.totalFee,
                params.roleId, params.roleName, params.serverName)
        }
    }

    private fun startVivoPay(
        orderId: String,
        notifyUrl: String,
        signature: String,
        productName: String,
        orderAmount: String,
        roleId: String,
        roleName: String,
        serverName: String
    ) {
        // The same resource key is read in buildSignData, so the signed appId matches the one sent
        // to the SDK.
        val appId = XmlUtil.getStringValue(activity, "vivoUnionAppId")
        val info = VivoPayInfo.Builder()
            .setAppId(appId)
            .setCpOrderNo(orderId)
            .setNotifyUrl(notifyUrl)
            .setOrderAmount(orderAmount)
            .setProductName(productName)
            .setProductDesc(productName)
            .setRoleId(roleId)
            .setRoleName(roleName)
            .setServerName(serverName)
            .setVivoSignature(signature)
            .setExtUid(channelUid)
            .build()
        VivoUnionSDK.payV2(activity, info, object : VivoPayCallback {
            override fun onVivoPayResult(code: Int, result: OrderResultInfo?) {
                when (code) {
                    // A success code with a null or empty transNo does nothing further.
                    0 -> {
                        val transNo = result?.transNo
                        if (!transNo.isNullOrEmpty()) {
                            checkPayState(orderId, transNo)
                        }
                    }
                    -1 -> toast("\u5df2\u53d6\u6d88\u652f\u4ed8")
                    -100 -> LogHelper.logE("pay unknown, transNo=" + result?.transNo)
                    else -> {
                        LogHelper.logE("pay failed, code=$code")
                        toast("\u652f\u4ed8\u5931\u8d25")
                    }
                }
            }
        })
    }

    override fun reportOrderComplete(ptOrderNum: String, transNo: String) {
        // Only transNo is reported; ptOrderNum is not used.
        VivoUnionSDK.reportOrderComplete(arrayListOf(transNo), false)
    }

    // ===================== 签名串构建 =====================

    // 按 key=value 用 & 拼接后 URL 编码，放入 data 字段
    @Throws(UnsupportedEncodingException::class)
    override fun buildSignData(params: HashMap<String, String>) {
        // Fields are joined in this fixed order. For example, appId=A, cp_order_num=1001 and
        // total_fee=600 give "appId=A&cpOrderNo=1001&orderAmount=600&…". A missing param becomes
        // the text "null", because a null is concatenated into the string.
        val signData = listOf(
            "appId" to XmlUtil.getStringValue(activity, "vivoUnionAppId"),
            "cpOrderNo" to params["cp_order_num"],
            "orderAmount" to params["total_fee"],
            "productName" to params["product_name"],
            "productDesc" to params["product_name"],
            "roleId" to params["role_id"],
            "roleName" to params["role_name"],
            "serverName" to params["server_name"]
        ).joinToString("&") { it.first + "=" + it.second }
        // The whole joined string is encoded once, so each & and = becomes %26 and %3D inside
        // data.
        params["data"] = URLEncoder.encode(signData, "UTF-8")
    }

    // ===================== 角色上报 =====================

    override fun submitRoleInfo(view: WebView, url: String) {
        try {
            LogHelper.logD("role => " + url)
            val serverId = URLUtil.getValueByName(url, "server_id")
            // Only the two name fields are URL-decoded; the ids, levels and times are passed on as
            // they appear in the URL.
            val serverName = URLDecoder.decode(URLUtil.getValueByName(url, "server_name"), "UTF-8")
            val roleId = URLUtil.getValueByName(url, "role_id")
            val roleName = URLDecoder.decode(URLUtil.getValueByName(url, "role_name"), "UTF-8")
            val roleLevel = URLUtil.getValueByName(url, "role_level")
            val updateTime = URLUtil.getValueByName(url, "update_time")
            val vipLevel = URLUtil.getValueByName(url, "vip_level")
            // The SDK is called before sdkRole. Any exception in parsing or reporting is caught
            // and only logged, so a failure before this point skips both reports.
            VivoUnionSDK.reportRoleInfo(VivoRoleInfo(roleId, roleLevel, roleName, serverId, serverName))
            sdkRole(serverId, serverName!!, roleId, roleName!!, roleLevel, vipLevel, updateTime)
        } catch (e: Exception) {
            LogHelper.logE("role error: " + e.message)
        }
    }
}
