/*
 * Hosts the web view for the vivo channel: it supplies a channel-specific WebViewClient, has the
 * application initialize the vivo SDK on channel create, and activates only once. active starts
 * MainActivityTask with code 0 on a new thread, awaitChannelReady blocks on VivoChannelUtil with
 * 5000 and then posts code 1 to the UI thread, and onChannelReady calls postActive.
 */
package com.mg.mjsdk

import android.view.KeyEvent
import android.webkit.WebViewClient
import app.dispatch.MainActivityTask
import com.mg.mjsdk.util.LogHelper
import com.mg.mjsdk.util.VivoChannelUtil
import com.mg.mjsdk.webview.ChannelWebViewClient
import com.vivo.unionsdk.open.VivoExitCallback
import com.vivo.unionsdk.open.VivoUnionSDK

class MainActivity : BaseMainActivity() {

    override fun createWebViewClient(): WebViewClient = ChannelWebViewClient(this)

     override fun onChannelCreate() {
         (application as MgApplication).initVivoSdk()
     }

    override fun active() {
        LogHelper.logD("active===$isActivated")
        if (isActivated) return

        // Wait for the vivo SDK off the UI thread, then activate on the UI thread
        Thread(MainActivityTask(this, 0)).start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 通知VivoUnionSDK执行退出
            VivoUnionSDK.exit(this, object : VivoExitCallback {
                override fun onExitConfirm() {
                    finish()
                }

                override fun onExitCancel() {
                    LogHelper.logD("exit cancel")
                }
            })
            // Consuming the back press means the activity closes only through onExitConfirm, never
            // through the default back handling.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        @JvmStatic
        fun awaitChannelReady(activity: MainActivity) {
            VivoChannelUtil.awaitReady(5000)
            activity.runOnUiThread(MainActivityTask(activity, 1))
        }

        @JvmStatic
        fun onChannelReady(activity: MainActivity) {
            activity.postActive()
        }
    }

}
