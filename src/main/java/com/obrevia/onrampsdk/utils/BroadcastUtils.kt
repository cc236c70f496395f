/*
 * Sends the broadcast that tells WebViewActivity to close, kept within this app's package.
 */
package com.obrevia.onrampsdk.utils

import android.content.Context
import android.content.Intent

object BroadcastUtils {
    fun sendCloseActivityBroadcast(context: Context) {
        context.sendBroadcast(Intent(Constants.ACTION_CLOSE_WEBVIEW_ACTIVITY).setPackage(context.packageName))
    }
}
