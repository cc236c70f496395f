package com.obrevia.onrampsdk.listeners

import com.obrevia.onrampsdk.ui.WidgetResponse

/**
 * Event listener interface for the Onramp SDK.
 * Implement this interface to receive data callbacks from the SDK.
 */
interface OnrampSDKEventListener {
    /**
     * Called when data is received from the SDK.
     *
     * @param data WidgetResponse containing the received event data
     */
    fun onDataReceived(data: WidgetResponse)
}
