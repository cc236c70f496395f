/*
 * Defines the contract for reading a passport chip over NFC. A caller passes the document number,
 * birth and expiry dates, server URL, transaction ID and two authentication switches in one call,
 * and gets results back through a four-method callback. The implementation is supplied from
 * outside and reached via NfcManager.
 */
package com.obrevia.onrampsdk.nfc

import android.content.Context

/**
 * NFC handler interface for passport reading functionality
 */
interface NfcHandler {
    
    /**
     * Start NFC reading process
     * @param context Android context
     * @param docNo Document number from passport
     * @param dateOfBirth Date of birth
     * @param expireDate Expiry date
     * @param serverUrl Server URL
     * @param transactionId Transaction ID to be passed to the NFC library
     * @param isActiveAuthenticationEnabled Whether active authentication is enabled
     * @param isPassiveAuthenticationEnabled Whether passive authentication is enabled
     * @param callback Callback for handling NFC results
     */
    fun readNfc(
        context: Context,
        docNo: String,
        dateOfBirth: String,
        expireDate: String,
        serverUrl: String,
        transactionId: String,
        isActiveAuthenticationEnabled: Boolean,
        isPassiveAuthenticationEnabled: Boolean,
        callback: NfcCallback
    )
    
    /**
     * Callback interface for NFC operations
     */
    interface NfcCallback {
        // Results arrive only through these methods, so the caller reacts to progress, state
        // changes, the final card data or a failure as each is reported.
        fun onProgress(percent: Int)
        // State and card data are typed as Any, so a receiver must cast them to whatever type the
        // implementing handler actually emits.
        fun onState(state: Any)
        fun onSuccess(cardData: Any)
        fun onFailure(throwable: Throwable)
    }
}
