/*
 * Watches the SDK's WebView, logging page starts and errors and hiding a loading layout once a
 * page finishes. Link clicks go through shouldOverrideUrlLoading: payment or wallet scheme links
 * are sent to an installed app or a browser, and certain https links open externally. URLs
 * containing "phantom" are dropped, and everything else loads in the WebView. The from value
 * decides whether "/get-verified" links leave the WebView.
 */
package com.obrevia.onrampsdk.services

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.obrevia.onrampsdk.utils.Constants

internal class OnrampWebviewClient(private val context: Context,private val loadingLayout: LinearLayout,private val from:String): WebViewClient() {


    /**
     * On page started functions
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("OnrampSDK", "Page started loading: $url")
    }
    /**
     * On Recieving error
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Log any errors with webview
        val errorDesc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            error?.description
        } else {
            "unknown"
        }
        Log.e("OnrampSDK", "WebView error: ${errorDesc}, URL: ${request?.url}")

    }

    /**
     * On Recieving SSL errors
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The base WebViewClient cancels the load on an SSL error, so this method only adds
        // logging.
        super.onReceivedSslError(view, handler, error)
        Log.e("OnrampSDK", "SSL error: ${error?.primaryError}, URL: ${error?.url}")
    }


    /**
     *Should over ride loading of url into webview
      */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Log.d("OnrampSDK", "shouldOverrideUrlLoading: $url")
        if (isDeepLink(url)) {
            handleDeepLink(url!!)
            return true
        } else if (url != null && url.startsWith("https://") &&
            ((from == "startSDK" && url.contains(Constants.VIDEO_KYC_PATH)) || url.contains(Constants.FRESHDESK_PATH) || url.contains(Constants.DOCUMENTATION_PATH))) {

            // Try to open the standard HTML link in an external browser
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(webIntent)
            return true
        } else if (url != null && url.contains("phantom")) {
            // Returning true without starting anything means a matching URL is neither loaded nor
            // opened elsewhere.
            return true
        }

        // False lets the WebView load the URL itself.
        return false
    }

    /**
     * On page finshed functions
     *
     * hiding the loading layout
     */
    override fun onPageFinished(view: WebView, url: String) {
        Log.d("OnrampSDK", "Page finished loading: $url")
        // This runs on every finished page, and nothing in this class makes the layout visible
        // again.
        loadingLayout.visibility = View.GONE
    }


    /**
     * @param uri -> The URL to be checked
     * @return -> A boolean value Check if the URL is a deeplink
     */
    private fun isDeepLink(uri: String?): Boolean {
        // The match is a case-sensitive prefix test, and "wc:" has no slashes, so any URI
        // beginning "wc:" matches.
        val listOfDeepLinks = arrayOf(
            "paytmmp://",
            "gpay://",
            "bhim://",
            "upi://", "phonepe://", "wc:"
        )
        for (link in listOfDeepLinks) {
            // A null URI falls through to false, so the url passed to handleDeepLink is never
            // null.
            if (uri != null) {
                if (uri.startsWith(link)) {
                    return true
                }
            }
        }
        return false
    }

    private fun handleDeepLink(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // NEW_TASK is set so the activity can be started from a context that may not be an
        // Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Check if there's an app installed that can handle the intent
        val componentName = context.packageManager?.let { intent.resolveActivity(it) }

        if (componentName != null) {
            // An app can handle the deeplink, open it
            context.startActivity(intent)
        } else {
            // No app to handle the deeplink, open in a web browser
            val webpage: Uri = if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
                Uri.parse("https://$uri") // Add "https://" if not present
            } else {
                Uri.parse(uri)
            }

            val webIntent = Intent(Intent.ACTION_VIEW, webpage)
            context.startActivity(webIntent)
        }
    }

}
