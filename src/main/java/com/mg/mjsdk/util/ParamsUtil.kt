/*
 * Collects the SDK's identity and configuration values and caches them in process-wide fields.
 * Channel id and name come first from a META-INF/channel entry in the installed APK and fall back
 * to XmlUtil keys. Game id, key and versions come from XmlUtil. The UUID comes from an external
 * file, then from preferences, and is otherwise generated and saved. Fields are filled lazily
 * without synchronization, and an empty value is read again on the next call.
 */
package com.mg.mjsdk.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import java.util.zip.ZipFile

object ParamsUtil {

    private var sUUID: String? = null
    private var sChannelId: String? = null
    private var sChannelName: String? = null

    private var sSdkVersion: String? = null
    private var sPackageVersion: String? = null
    private var sGameId: String? = null
    private var sGameKey: String? = null
    private var sOaid: String? = null

    /**
     * Takes the first entry, in zip order, whose name starts with META-INF/channel and parses it.
     * Splitting META-INF/channel_abc_def___123 on ___ gives the prefix and 123. The part after the
     * slash is channel_abc_def, and dropping its first underscore-separated token leaves the name
     * abc_def, with id 123. The fields stay unchanged when no entry has a ___ separator.
     */
    private fun getChannelForApk(context: Context) {
        var zipFile: ZipFile? = null
        try {
            zipFile = ZipFile(context.applicationInfo.sourceDir)
            val entries = zipFile.entries()
            var target: String? = null
            while (entries.hasMoreElements()) {
                val e = entries.nextElement().name
                if (e.startsWith("META-INF/channel", false)) {
                    target = e
                    break
                }
            }
            if (target != null) {
                val locates = target.split("___")
                if (locates.size >= 2) {
                    val firstPart = locates[0].split("/")[1]
                    val split = firstPart.split("_")
                    sChannelName = firstPart.substring(split[0].length + 1)
                    sChannelId = locates[1]
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Closing in finally releases the APK handle whether parsing succeeds or throws an
            // IOException.
            try {
                zipFile?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun getChannelForXml(context: Context) {
        sChannelId = XmlUtil.getStringValue(context, "MG_CHANNEL_ID")
        sChannelName = XmlUtil.getStringValue(context, "MG_PACKAGE_NAME")
    }

    @JvmStatic
    fun getChannelId(context: Context): String {
        if (sChannelId.isNullOrEmpty()) {
            getChannelForApk(context)
        }
        // The XML fallback overwrites both channel fields, not just the id.
        if (sChannelId.isNullOrEmpty()) {
            getChannelForXml(context)
        }
        LogHelper.logD("channelId=$sChannelId")
        return sChannelId ?: ""
    }

    @JvmStatic
    fun getChannelName(context: Context): String {
        if (sChannelName.isNullOrEmpty()) {
            getChannelForApk(context)
        }
        LogHelper.logD("getChannelName1=$sChannelName")
        if (sChannelName.isNullOrEmpty()) {
            getChannelForXml(context)
        }
        LogHelper.logD("getChannelName2=$sChannelName")
        return sChannelName ?: ""
    }

    @JvmStatic
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    @JvmStatic
    fun getExtraData(context: Context): String {
        val model = getModel()
        val wifiName = NetworkUtil.getWifiName(context)
        val wifiMac = NetworkUtil.getWifiMac()
        val ip = NetworkUtil.getIPAddress(true)
        val operatorName = NetworkUtil.getNetworkOperatorName(context)
        val netType = if (NetworkUtil.is4G(context)) "4G" else ""
        val sysVersion = getSysVersion()
        val isInstallWechat = if (ApkUtil.isInstall(context, "com.tencent.mm")) 1 else 0
        val isInstallAlipay = if (ApkUtil.isInstall(context, "com.eg.android.AlipayGphone")) 1 else 0
        val isPlugged = if (DeviceUtil.isPlugged(context)) 1 else 0
        return (if (DeviceUtil.isEmulator(context)) "Y" else "N") + "|$model|$wifiName|$wifiMac|$ip|$operatorName|$netType|$sysVersion|wx$isInstallWechat|al$isInstallAlipay|cg$isPlugged"
    }

    @JvmStatic
    fun getGameId(context: Context): String {
        // Only a non-empty value is cached, so an empty XML result is looked up again on every
        // call. The other cached getters work the same way.
        if (sGameId.isNullOrEmpty()) {
            sGameId = XmlUtil.getStringValue(context, "MG_GAME_ID")
        }
        return sGameId ?: ""
    }

    @JvmStatic
    fun getGameKey(context: Context): String {
        if (sGameKey.isNullOrEmpty()) {
            sGameKey = XmlUtil.getStringValue(context, "MG_GAME_KEY")
        }
        return sGameKey ?: ""
    }

    @JvmStatic
    fun getModel(): String {
        var model: String? = Build.MODEL
        model = if (model != null) {
            // \s* matches whitespace runs anywhere in the string, so "Model X 1" becomes ModelX1.
            Pattern.compile("\\s*").matcher(model.trim()).replaceAll("")
        } else {
            ""
        }
        return model
    }

    @JvmStatic
    fun getMonitorId(context: Context): String {
        val monitorId = PreferenceUtil.getString(context, "monitor_id")
        // A stored monitor_id preference overrides the XML value, and neither value is cached.
        return if (monitorId.isEmpty()) {
            XmlUtil.getStringValue(context, "MG_MONITOR_ID")
        } else {
            monitorId
        }
    }

    @JvmStatic
    fun getOaid(): String {
        return sOaid ?: ""
    }

    @JvmStatic
    fun getPackageVersion(context: Context): String {
        if (sPackageVersion.isNullOrEmpty()) {
            sPackageVersion = XmlUtil.getStringValue(context, "MG_PACKAGE_VERSION")
        }
        return sPackageVersion ?: ""
    }

    @JvmStatic
    fun getSdkVersion(context: Context): String {
        if (sSdkVersion.isNullOrEmpty()) {
            sSdkVersion = XmlUtil.getStringValue(context, "MG_SDK_VERSION")
        }
        return sSdkVersion ?: ""
    }

    @JvmStatic
    fun getSysVersion(): String {
        return Build.VERSION.RELEASE
    }

    @JvmStatic
    fun getUUID(context: Context): String {
        if (!sUUID.isNullOrEmpty()) return sUUID!!

        LogHelper.logE("uuid 11 :: ")
        val externalStoragePath = FileUtil.getExternalStoragePath() + "/.mggame/mg.txt"
        sUUID = FileUtil.readFile(externalStoragePath) ?: ""
        // A value found on external storage is copied into preferences, so the next lookup can
        // still find it in preferences if the file cannot be read.
        if (!sUUID.isNullOrEmpty()) { // 从磁盘读取成功，需要重新写入到配置文件中
            PreferenceUtil.putString(context, "uuid_key", sUUID!!)
            return sUUID!!
        }

        LogHelper.logE("uuid 22 :: ")
        // 从配置文件获取
        sUUID = PreferenceUtil.getString(context, "uuid_key", "")
        if (!sUUID.isNullOrEmpty()) {
            return sUUID!!
        }

        LogHelper.logE("uuid 33 :: ")
        // 如都获取不到，就重生随机生成一个，保证每台设备都只生成一个
        sUUID = UUID.randomUUID().toString()
        sUUID = sUUID!!.replace("-", "").lowercase(Locale.ROOT)
        LogHelper.logE("uuid 44 :: $sUUID")
        PreferenceUtil.putString(context, "uuid_key", sUUID!!)
        return sUUID!!
    }
}
