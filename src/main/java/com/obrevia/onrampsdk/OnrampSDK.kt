/*
 * Builds a JSON request from the caller's parameter map, gets a URL from OnrampApiService for one
 * of three flows (transaction, login or KYC), and passes that URL to OnrampSDKManager.openWebView.
 * A failed request shows a toast instead. Each entry point copies the map, adds fixed keys, drops
 * null values and serialises the rest with Gson, then launches a coroutine on the main dispatcher
 * for the request. Listener registration is handed to OnrampSDKManager. Stopping goes through a
 * dialog held statically on WebViewActivity, and this object keeps no state of its own.
 */
package com.obrevia.onrampsdk

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.widget.Toast
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.listeners.OnrampSDKEventListener
import com.obrevia.onrampsdk.network.OnrampApiService
import com.obrevia.onrampsdk.utils.Constants
import com.obrevia.onrampsdk.utils.OnrampSDKManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OnrampSDK {
    /**
     * Starts the Onramp SDK with the specified parameters.
     * This method generates a URL for the transaction and opens it in a WebView.
     * 
     * @param context The Android Context
     * @param params A map containing the transaction parameters
     */
    @JvmStatic
    fun startOnrampSDK(context: Context, params: Map<String, Any?>) {
        // appId is only used when it is stored as an Int; a Long, String or missing value becomes
        // 0 before it reaches openWebView.
        val appId = (params["appId"] as? Int) ?: 0

        val displayMetrics = context.resources.displayMetrics
        var statusBarHeight = 0
        var navigationBarHeight = 0

        // getIdentifier returns 0 when the platform has no such dimension resource, so the bar
        // height then stays 0 and is not subtracted.
        val statusBarResId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarResId > 0) {
            statusBarHeight = context.resources.getDimensionPixelSize(statusBarResId)
        }

        val navBarResId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navBarResId > 0) {
            navigationBarHeight = context.resources.getDimensionPixelSize(navBarResId)
        }
        // The pixel height is converted to dp by dividing by density, and toInt truncates: 2400 px
        // minus 84 and 126 gives 2190, and 2190 / 2.625 = 834.28, so the height sent is 834.
        val usableHeightPx = displayMetrics.heightPixels - statusBarHeight - navigationBarHeight
        val height = (usableHeightPx / displayMetrics.density).toInt()

        // Create parameters with additional SDK-specific data
        val paramsWithExtras = params.toMutableMap().apply {
            // put replaces any "origin" or "clientHeight" the caller supplied, so these values
            // always come from the SDK.
            put("origin", Constants.MERCHANT_ORIGIN_ID)
            put("clientHeight", height)
        }

        // Keys whose value is null are left out of the JSON request entirely.
        val nonNullParams = paramsWithExtras.filterValues { it != null }
        val jsonParams = Gson().toJson(nonNullParams)

        // The call returns before the URL is fetched, and the context is used later, on the main
        // thread, for either the WebView or the toast.
        CoroutineScope(Dispatchers.Main).launch {
            Log.d("OnrampSDK", "Fetching URL from API...")

            // Call the API to generate URL
            val result = OnrampApiService.generateUrl(jsonParams, OnrampApiService.FLOW_TRANSACTION)

            // Only one of the two blocks runs, depending on whether the Result holds a URL or an
            // exception.
            result.onSuccess { url ->
                Log.d("OnrampSDK", "Screen height: $height")
                Log.d("OnrampSDK", "Generated URL: $url")
                // The string tag and the appId are passed through unchanged, and OnrampSDKManager
                // decides what they mean.
                OnrampSDKManager.openWebView(context, url, "startSDK", appId)
            }.onFailure { error ->
                Log.e("OnrampSDK", "Failed to generate URL: ${error.message}")
                Toast.makeText(context, "Failed to start Onramp: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Starts the Onramp Login SDK with the specified parameters.
     * This method generates a login URL and opens it in a WebView.
     * 
     * @param context The Android Context
     * @param params A map containing the login parameters
     */
    @JvmStatic
    fun startOnrampLogin(context: Context, params: Map<String, Any?>) {
        val appId = (params["appId"] as? Int) ?: 0

        // Create parameters with additional SDK-specific data
        val paramsWithExtras = params.toMutableMap().apply {
            // Login and KYC requests add "mode" set to "overlay" and send no clientHeight, unlike
            // the transaction flow.
            put("mode", "overlay")
            put("origin", Constants.MERCHANT_ORIGIN_ID)
        }

        val nonNullParams = paramsWithExtras.filterValues { it != null }
        val jsonParams = Gson().toJson(nonNullParams)

        CoroutineScope(Dispatchers.Main).launch {
            Log.d("OnrampSDK", "Fetching login URL from API...")

            // Call the API to generate login URL
            val result = OnrampApiService.generateUrl(jsonParams, OnrampApiService.FLOW_LOGIN)

            result.onSuccess { url ->
                Log.d("onramp_login_url", url)
                // The tag "loginSdk" marks this WebView as the login flow when it is passed to
                // OnrampSDKManager.
                OnrampSDKManager.openWebView(context, url, "loginSdk", appId)
            }.onFailure { error ->
                Log.e("OnrampSDK", "Failed to generate login URL: ${error.message}")
                Toast.makeText(context, "Failed to start login: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Initiates the Onramp KYC process with the specified parameters.
     * This method generates a KYC URL and opens it in a WebView.
     * 
     * @param context The Android Context
     * @param params A map containing the KYC parameters
     */
    @JvmStatic
    fun initiateOnrampKyc(context: Context, params: Map<String, Any?>) {
        val appId = (params["appId"] as? Int) ?: 0

        // Create parameters with additional SDK-specific data
        val paramsWithExtras = params.toMutableMap().apply {
            put("mode", "overlay")
            put("origin", Constants.MERCHANT_ORIGIN_ID)
        }

        val nonNullParams = paramsWithExtras.filterValues { it != null }
        val jsonParams = Gson().toJson(nonNullParams)

        CoroutineScope(Dispatchers.Main).launch {
            Log.d("OnrampSDK", "Fetching KYC URL from API...")

            // Call the API to generate KYC URL
            val result = OnrampApiService.generateUrl(jsonParams, OnrampApiService.FLOW_KYC)

            result.onSuccess { url ->
                Log.d("onramp_kyc_url", url)
                // The tag "initiateKyc" marks the KYC flow in the same way.
                OnrampSDKManager.openWebView(context, url, "initiateKyc", appId)
            }.onFailure { error ->
                Log.e("OnrampSDK", "Failed to generate KYC URL: ${error.message}")
                Toast.makeText(context, "Failed to start KYC: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Registers a listener for Onramp SDK events.
     * 
     * @param listener The event listener to register
     */
    fun registerOnrampSDKEventListener(listener: OnrampSDKEventListener) {
        // Only forwards the listener, so OnrampSDKManager decides how listeners are stored.
        OnrampSDKManager.registerOnrampSDKEventListener(listener)
    }


    /**
     * Stops the Onramp SDK and closes any open WebView.
     * This method shows the auto-close dialog and confirms it programmatically.
     */

    fun stopOnrampSDK() {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                // The dialog is shown before its button is looked up, because
                // AlertDialog.getButton returns null until the dialog has been created. Clicking
                // the positive button then runs that dialog's own positive handler to close the
                // WebView.
                WebViewActivity.autoCloseWebviewAlertDialog.show();
                WebViewActivity.autoCloseWebviewAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }

    }
}
