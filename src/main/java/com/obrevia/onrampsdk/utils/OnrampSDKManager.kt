/*
 * Launches WebViewActivity with the URL and app id, passes listener registration on to it, and
 * tears down the WebView handed in through setWebViewInstance before broadcasting that the
 * activity should close.
 */
package com.obrevia.onrampsdk.utils

import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.listeners.OnrampSDKEventListener
import java.lang.ref.WeakReference

object OnrampSDKManager {

    /**
     * Held weakly so this object never keeps a finished WebView alive.
     */
    private var webViewRef: WeakReference<WebView>? = null
    fun openWebView(context: Context, url: String, from: String, appId: Int) {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("extra_url", url)
        intent.putExtra("from", from)
        intent.putExtra("app_id", appId)
        // Required because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun setWebViewInstance(webView: WebView?) {
        webViewRef = if (webView != null) WeakReference(webView) else null
    }


    fun registerOnrampSDKEventListener(listener: OnrampSDKEventListener) {
        WebViewActivity.registerOnrampSDKEventListener(listener)
    }

    fun closeWebView(context: Context) {
        webViewRef?.get()?.apply {
            stopLoading()
            loadUrl("about:blank")
            webChromeClient = null
            destroy()
        }

        // Cleared even when the WebView was already collected, so a later close has nothing to
        // destroy.
        webViewRef = null
        BroadcastUtils.sendCloseActivityBroadcast(context)
    }
}
