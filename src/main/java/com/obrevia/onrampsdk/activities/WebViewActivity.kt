/*
 * The widget screen that OnrampSDKManager.openWebView starts. It loads the widget URL in a WebView
 * watched by OnrampWebviewClient, registers JavaScriptInterface as the page's "Android" bridge and
 * finishes on the close broadcast. Its companion holds the host's listener and the two dialogs
 * that OnrampSDK and JavaScriptInterface show: the close confirmation and the auto-close dialog.
 */
package com.obrevia.onrampsdk.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import com.obrevia.onrampsdk.R
import com.obrevia.onrampsdk.interfaces.JavaScriptInterface
import com.obrevia.onrampsdk.listeners.OnrampSDKEventListener
import com.obrevia.onrampsdk.services.OnrampWebviewClient
import com.obrevia.onrampsdk.ui.StatusUpdates
import com.obrevia.onrampsdk.ui.WidgetResponse
import com.obrevia.onrampsdk.utils.BroadcastUtils
import com.obrevia.onrampsdk.utils.Constants
import com.obrevia.onrampsdk.utils.OnrampSDKManager
import com.google.gson.Gson

/**
 * Each screen reads three intent extras, extra_url, from and app_id, which StartFlowsTest shows
 * the start flows set; a missing string becomes "" and a missing app_id becomes 0.
 */
class WebViewActivity : Activity() {

    companion object {
        /**
         * Only one listener is held, and a later registration replaces the earlier one; while it
         * is null, the close confirmation reaches no one.
         */
        var onrampSDKEventListener: OnrampSDKEventListener? = null
        /**
         * Both dialogs belong to the latest screen created.
         */
        lateinit var alertDialog: AlertDialog
        /**
         * Reading either dialog before any screen's onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var autoCloseWebviewAlertDialog: AlertDialog

        fun registerOnrampSDKEventListener(listener: OnrampSDKEventListener) {
            onrampSDKEventListener = listener
        }
    }

    private lateinit var webView: WebView

    /**
     * Finishes on any intent that matches the filter, without reading it. Every open screen
     * registers its own receiver, so one close broadcast finishes all of them.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val appId = intent.getIntExtra("app_id", 0)

        webView = findViewById(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = OnrampWebviewClient(this, findViewById(R.id.loadingLayout)!!, intent.getStringExtra("from") ?: "")
        // The page reaches JavaScriptInterface as window.Android. It gets this activity and the
        // app_id, and WidgetScreenTest shows the app_id decides whether a close request skips the
        // dialog.
        webView.addJavascriptInterface(JavaScriptInterface(this, this, appId), "Android")
        // Handing over the WebView lets OnrampSDK.stopOnrampSDK destroy it and close this screen,
        // as WidgetScreenTest checks.
        OnrampSDKManager.setWebViewInstance(webView)

        // Yes broadcasts the close, which finishes this and any other open screen, then reports
        // the confirmed close; No only dismisses the dialog.
        alertDialog = AlertDialog.Builder(this)
            .setMessage("Are you sure you want to close?")
            .setPositiveButton("Yes") { _, _ ->
                BroadcastUtils.sendCloseActivityBroadcast(this)
                onrampSDKEventListener?.onDataReceived(
                    WidgetResponse(type = "ONRAMP_WIDGET_CLOSE_REQUEST_CONFIRMED", data = StatusUpdates(msg = "Widget closed"), isOnramp = true))
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .create()
        autoCloseWebviewAlertDialog = AlertDialog.Builder(this)
            .setMessage("Closing the widget")
            .setPositiveButton("OK") { _, _ -> OnrampSDKManager.closeWebView(this) }
            .create()

        val filter = IntentFilter(Constants.ACTION_CLOSE_WEBVIEW_ACTIVITY)
        // RECEIVER_NOT_EXPORTED exists from Android 13. BroadcastUtils sets the package on its
        // broadcast, so the app's own close still arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, filter)
        }
        // Loading comes last so that the bridge, client and receiver are in place first; a
        // JavaScript interface added after a load only appears on the next page.
        webView.loadUrl(intent.getStringExtra("extra_url") ?: "")
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    /**
     * Posts one JSON message to the page, holding only the values given.
     */
    fun sendEventsToWeb(type: String, status: String? = null, message: String? = null, progressPercent: String? = null) {
        // Nulls are dropped and Gson keeps the map's order, so sendEventsToWeb("nfcProgress",
        // progressPercent = "25") posts {"type":"nfcProgress","progressPercent":"25"}.
        val event = mapOf("type" to type, "status" to status, "message" to message, "progressPercent" to progressPercent)
        val json = Gson().toJson(event.filterValues { it != null })
        // Bridge calls arrive on the WebView's own thread, and evaluateJavascript must run on the
        // UI thread; a call already on the UI thread runs at once.
        runOnUiThread {
            webView.evaluateJavascript("window.postMessage($json, '*')", null)
        }
    }
}
