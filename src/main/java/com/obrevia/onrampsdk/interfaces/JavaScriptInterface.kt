/*
 * Connects the web page in WebViewActivity to native code through two methods that the page calls
 * over the WebView JavaScript bridge. receiveStatusUpdates parses a JSON status message, decides
 * whether to close the activity or show the close dialog, and then passes the parsed message to
 * the shared static listener. initiateNfc moves to the UI thread, checks NFC availability and the
 * document fields, and then starts a read through NfcManager.getHandler(). The read's callbacks report
 * success, errors and progress back to the page through activity.sendEventsToWeb.
 */
package com.obrevia.onrampsdk.interfaces

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.nfc.NfcHandler
import com.obrevia.onrampsdk.nfc.NfcManager
import com.obrevia.onrampsdk.ui.StatusUpdates
import com.obrevia.onrampsdk.ui.WidgetResponse
import com.obrevia.onrampsdk.utils.BroadcastUtils
import com.obrevia.onrampsdk.utils.Constants
import com.obrevia.onrampsdk.utils.hasNfc
import com.obrevia.onrampsdk.utils.isNfcEnabled
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * appId decides how a close request is handled, by whether it appears in
 * Constants.hideCloseSDKModelAppIdList.
 */
class JavaScriptInterface(
    private val context: Context,
    private val activity: WebViewActivity,
    private val appId: Int
) {

    /**
     * Bridge methods run on a WebView background thread rather than the main thread, so any UI
     * work below is posted to the main thread.
     */
    @JavascriptInterface
    fun receiveStatusUpdates(data: String) {

        val gson = Gson()
        // Malformed JSON makes Gson throw here, so neither a close nor a listener callback
        // happens.
        val postUpdates = gson.fromJson(data, WidgetResponse::class.java)
        if(postUpdates.type == "ONRAMP_WIDGET_CLOSE_REQUEST"){

            // Listed apps skip the confirmation dialog. The activity is closed at once, and the
            // listener gets a made-up CLOSE_REQUEST_CONFIRMED with isOnramp true before it
            // gets the original request at the end.
            if(Constants.hideCloseSDKModelAppIdList.contains(appId)){
                BroadcastUtils.sendCloseActivityBroadcast(context)
                WebViewActivity.onrampSDKEventListener?.onDataReceived(
                    WidgetResponse(type = "ONRAMP_WIDGET_CLOSE_REQUEST_CONFIRMED", data = StatusUpdates(msg = "Widget closed"), isOnramp = true))
            }else{
                // The dialog must be shown on the main thread, because this method runs on the
                // bridge thread.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) {
                        WebViewActivity.alertDialog.show()
                    }
                }
            }

        }
        // Terminal outcomes close the activity. A plain CLOSE_REQUEST does not match here, so a
        // listed app gets exactly one close broadcast, from the branch above.
        if((postUpdates.type == "ONRAMP_WIDGET_TX_COMPLETED") || (postUpdates.type == "ONRAMP_WIDGET_TX_SENDING_FAILED") || (postUpdates.type == "ONRAMP_WIDGET_TX_PURCHASING_FAILED") || (postUpdates.type == "ONRAMP_WIDGET_TX_FINDING_FAILED") || (postUpdates.type == "ONRAMP_WIDGET_FAILED") || (postUpdates.type == "ONRAMP_WIDGET_TX_FAILED") || (postUpdates.type == "ONRAMP_WIDGET_CLOSE_REQUEST_CONFIRMED")){
            BroadcastUtils.sendCloseActivityBroadcast(context)
        }

        // Every message, including the close request, reaches the listener, and always after any
        // close broadcast.
        WebViewActivity.onrampSDKEventListener?.onDataReceived(postUpdates)
    }





    @JavascriptInterface
    fun initiateNfc(
        action: String?,
        transactionId: String?,
        documentNo: String?,
        dob: String?,
        expiryDate: String?
    ) {
        Log.d("OnrampNfcLocal", "Params: Action: $action, transactionId: $transactionId")
        // When context is not an Activity, nothing runs and the page gets no response.
        if (context is Activity) {
            context.runOnUiThread {
                // Only the "startNfc" action is handled; any other action is silently ignored.
                if (action == "startNfc") {
                    // NfcManager's own check comes before the device checks. A device without NFC
                    // hardware reports NFC_NOT_SUPPORTED, while hardware that is switched off
                    // reports NFC_NOT_ENABLED.
                    if (!NfcManager.isNfcEnabled()) {
                        activity.sendEventsToWeb(
                            Constants.TYPE_NFC_RESPONSE,
                            Constants.ERROR,
                            Constants.EVENT_NFC_NOT_SUPPORTED
                        )
                        return@runOnUiThread
                    }
                    if (context.hasNfc()) {
                        if (context.isNfcEnabled()) {
                            handleFetchNfcData(transactionId, documentNo, dob, expiryDate)
                        } else {
                            activity.sendEventsToWeb(
                                Constants.TYPE_NFC_RESPONSE,
                                Constants.ERROR,
                                Constants.EVENT_NFC_NOT_ENABLED
                            )
                        }
                    } else {
                        activity.sendEventsToWeb(
                            Constants.TYPE_NFC_RESPONSE,
                            Constants.ERROR,
                            Constants.EVENT_NFC_NOT_SUPPORTED
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure sends one error event and stops. For
     * example, an empty transactionId reports "Transaction Id not found" even when the other
     * fields are also empty.
     */
    private fun handleFetchNfcData(
        transactionId: String?,
        documentNo: String?,
        dob: String?,
        expiryDate: String?
    ) {
        if (transactionId.isNullOrEmpty()) {
            Log.d("OnrampNfcLocal", "transaction id null or empty")
            activity.sendEventsToWeb(
                Constants.TYPE_NFC_RESPONSE,
                Constants.ERROR,
                "Transaction Id not found"
            )
            return
        }
        if (documentNo.isNullOrEmpty() || expiryDate.isNullOrEmpty() || dob.isNullOrEmpty()) {
            Log.d("OnrampNfcLocal", "data is null or empty")
            activity.sendEventsToWeb(
                Constants.TYPE_NFC_RESPONSE,
                Constants.ERROR,
                "Please fill all the fields"
            )
            return
        }
        // A missing handler is reported to the page with the same code as missing hardware.
        val nfcHandler = NfcManager.getHandler()
        if (nfcHandler == null) {
            activity.sendEventsToWeb(
                Constants.TYPE_NFC_RESPONSE,
                Constants.ERROR,
                Constants.EVENT_NFC_NOT_SUPPORTED
            )
            return
        }
        nfcHandler.readNfc(
            context,
            documentNo,
            dob,
            expiryDate,
            "https://id-verify.example",
            transactionId,
            true,
            true,
            object : NfcHandler.NfcCallback {
                override fun onSuccess(cardData: Any) {
                    val gson = Gson()
                    // The card data is serialized to a JSON string, so it fits the string payload
                    // of sendEventsToWeb.
                    val stringifyCardData = gson.toJson(cardData)
                    Log.d("OnrampNfcLocal", "Success")
                    activity.sendEventsToWeb(
                        Constants.TYPE_NFC_RESPONSE,
                        Constants.SUCCESS,
                        stringifyCardData
                    )
                }

                override fun onFailure(throwable: Throwable) {
                    Log.e("OnrampNfcLocal", "Failure: ${throwable.localizedMessage}")
                    // localizedMessage can be null, in which case the error event carries no
                    // message text.
                    activity.sendEventsToWeb(
                        Constants.TYPE_NFC_RESPONSE,
                        Constants.ERROR,
                        throwable.localizedMessage
                    )
                }

                // Progress is sent under its own event name with only the percent as text, for
                // example "40".
                override fun onProgress(percent: Int) {
                    Log.i("OnrampNfcLocal", "Progress: $percent")
                    activity.sendEventsToWeb(
                        Constants.TYPE_NFC_PROGRESS,
                        progressPercent = percent.toString()
                    )
                }

                // State changes are only logged and never reach the page.
                override fun onState(state: Any) {
                    Log.d("OnrampNfcLocal", "State: $state")
                }
            },
        )
    }
}
