/*
 * Holds fixed values shared across the SDK: base URLs for live and test use, path fragments, an
 * intent action name, NFC event names, and message type and status strings.
 */
package com.obrevia.onrampsdk.utils

object Constants {
    const val APP_DOMAIN = "https://app.example"
    const val TEST_APP_DOMAIN = "https://test.app.example/sandbox"
    const val PATH = "/main"
    const val MERCHANT_ORIGIN_ID = "OnrampSDKAndroid"
    const val ACTION_CLOSE_WEBVIEW_ACTIVITY = "com.example.ACTION_CLOSE_WEBVIEW_ACTIVITY"
    const val VIDEO_KYC_PATH = "/get-verified"
    const val FRESHDESK_PATH = "freshdesk.com"
    const val DOCUMENTATION_PATH = "user-guides"
    /**
     * Unlike its neighbours this is a val, because an IntArray cannot be a compile-time constant.
     */
    val hideCloseSDKModelAppIdList = intArrayOf(956556)
    const val INITIATE_KYC_PATH = "/initiate-kyc/"

    const val UDENTIFY_SERVER_URL = "https://kyc-server.example"

    const val EVENT_NFC_NOT_SUPPORTED = "NFC_NOT_SUPPORTED"
    const val EVENT_NFC_NOT_ENABLED = "NFC_NOT_ENABLED"

    const val TYPE_NFC_RESPONSE = "nfcResponse"
    const val TYPE_NFC_PROGRESS = "nfcProgress"
    const val SUCCESS = "success"
    const val ERROR = "error"
}
