/*
 * Reads network facts about the device from NetworkInterface and from the Wi-Fi, telephony and
 * connectivity system services. It keeps no state, so each call queries afresh. Every method
 * except getIpAddressByWifi catches any exception and returns an empty string or false instead.
 */
package com.mg.mjsdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.text.format.Formatter
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtil {

    /**
     * 获取IPV4或IPV6的ip地址
     *
     * @param useIPv4 true，返回ipv4的地址，false返回ipv6的地址
     * @return ip地址
     */
    fun getIPAddress(useIPv4: Boolean): String {
        // Returns the first non-loopback address of the requested family, taking interfaces that
        // are up in enumeration order. With useIPv4 false any non-IPv4 address counts, link-local
        // ones included. The result is empty when nothing matches or enumeration throws.
        try {
            val nis = NetworkInterface.getNetworkInterfaces()
            while (nis.hasMoreElements()) {
                val ni = nis.nextElement()
                if (!ni.isUp) continue
                val addresses = ni.inetAddresses
                while (addresses.hasMoreElements()) {
                    val inetAddress = addresses.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        if (useIPv4 && inetAddress is Inet4Address) {
                            return inetAddress.hostAddress ?: ""
                        }
                        if (!useIPv4 && inetAddress !is Inet4Address) {
                            return inetAddress.hostAddress ?: ""
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * 获取WiFi下的ip
     *
     * @param context The context.
     * @return the ip address
     */
    fun getIpAddressByWifi(context: Context): String {
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // dhcpInfo.ipAddress packs the address with its first octet in the low byte, so 0x0100A8C0
        // formats as 192.168.0.1. Unlike the other methods, this one has no exception handling.
        @Suppress("DEPRECATION")
        return Formatter.formatIpAddress(wm.dhcpInfo.ipAddress)
    }

    fun getNetworkOperatorName(context: Context): String {
        try {
            val manager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return manager.networkOperatorName ?: ""
        } catch (e: Exception) {
        }

        return ""
    }

    fun getWifiMac(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()

                // Only the first interface named wlan0 or eth0 that reports a hardware address is
                // used. One with a null address is skipped, while an empty address ends the search
                // with an empty result.
                if ("wlan0" == networkInterface.name || "eth0" == networkInterface.name) {
                    val hardwareAddress = networkInterface.hardwareAddress ?: continue
                    if (hardwareAddress.isEmpty()) return ""
                    val buf = StringBuilder()
                    for (b in hardwareAddress) {
                        // %02X prints a Byte as unsigned, so -1 becomes FF. Bytes 0x02 and 0xAB
                        // give 02:AB: before the trailing colon is deleted.
                        buf.append(String.format("%02X:", b))
                    }
                    if (buf.isNotEmpty()) {
                        buf.deleteCharAt(buf.length - 1)
                    }
                    return buf.toString()
                }
            }
        } catch (e: Exception) {
        }

        return ""

    }


    fun getWifiName(context: Context): String {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            // SSIDs may come back wrapped in double quotes, and every quote character is removed,
            // so "Home" becomes Home.
            return wifiInfo.ssid?.trim()?.replace("\"", "") ?: ""
        } catch (e: Exception) {
        }

        return ""
    }

    fun is4G(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION")
            val info = connectivityManager.activeNetworkInfo
            return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_MOBILE && info.subtype == TelephonyManager.NETWORK_TYPE_LTE
        } catch (e: Exception) {
        }

        return false
    }


}
