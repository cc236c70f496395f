/*
 * The host app's part, under Robolectric, kept out of the test run and started alone:
 *   mvn -q test -Dtest=HostAppExample -Dflow=transaction|login|kyc -Dparams=appId=2,coinCode=usdt
 * It points the SDK at the API server stand-in, starts the chosen flow from a host Activity, plays
 * Android's part by starting the screen the SDK asks for, prints what the screen loaded (or the
 * failure toast), then stops the SDK.
 */
package com.obrevia.onrampsdk.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.obrevia.onrampsdk.OnrampSDK
import com.obrevia.onrampsdk.R
import com.obrevia.onrampsdk.activities.NfcReader
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.listeners.OnrampSDKEventListener
import com.obrevia.onrampsdk.network.OnrampApiService
import com.obrevia.onrampsdk.nfc.NfcManager
import com.obrevia.onrampsdk.stubs.GenerateUrlServer
import com.obrevia.onrampsdk.ui.WidgetResponse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HostAppExample {

    @Test
    fun run() = GenerateUrlServer().use { server ->
        OnrampSDK.registerOnrampSDKEventListener(object : OnrampSDKEventListener {
            override fun onDataReceived(data: WidgetResponse) = println("Event: $data")
        })
        NfcManager.registerHandler(NfcReader)
        OnrampApiService.setBaseUrl(server.baseUrl)

        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val params = System.getProperty("params", "appId=2").split(",").associate {
            val (key, value) = it.split("=", limit = 2)
            key to (value.toIntOrNull() ?: value)
        }
        when (System.getProperty("flow", "transaction")) {
            "login" -> OnrampSDK.startOnrampLogin(host, params)
            "kyc" -> OnrampSDK.initiateOnrampKyc(host, params)
            else -> OnrampSDK.startOnrampSDK(host, params)
        }

        var started: Intent? = null
        runMainUntil {
            started = shadowOf(host.application).nextStartedActivity
            started != null || ShadowToast.getTextOfLatestToast() != null
        }
        if (started == null) {
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            return@use
        }
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
        println("Widget loaded: ${shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        OnrampSDK.stopOnrampSDK()
        shadowOf(Looper.getMainLooper()).idle()
        println("Widget screen closed: ${screen.isFinishing}")
    }
}

/**
 * Runs the main thread until [done] holds, for up to ten seconds, as the SDK's work comes back to it
 * from other threads.
 */
fun runMainUntil(done: () -> Boolean): Boolean {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
