/*
 * Launches an NFC document-reading screen on top of the Udentify reader activity and passes its
 * results to a callback supplied by the caller. readNfc stores the callback in a companion field
 * and packs the MRZ details and server settings into intent extras before starting the activity.
 * onCreate reads those extras back and builds ApiCredentials into another companion field, which
 * the base activity obtains through getApiCredentials. Success and failure are forwarded to the
 * callback, release it and close the screen, while progress and state updates are only forwarded.
 * Both fields are static, so only the callback from the latest readNfc call receives results.
 */
package com.obrevia.onrampsdk.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obrevia.onrampsdk.nfc.NfcHandler
import io.udentify.android.nfc.ApiCredentials
import io.udentify.android.nfc.CardData
import io.udentify.android.nfc.reader.NFCReaderActivity
import io.udentify.android.nfc.reader.NFCState

class NfcReader : NFCReaderActivity() {

    companion object : NfcHandler {
        private const val EXTRA_DOC_NO = "docNo"
        private const val EXTRA_DATE_OF_BIRTH = "dateOfBirth"
        private const val EXTRA_EXPIRE_DATE = "expireDate"
        private const val EXTRA_SERVER_URL = "serverUrl"
        private const val EXTRA_TRANSACTION_ID = "transactionID"
        private const val EXTRA_ACTIVE_AUTH = "isActiveAuthenticationEnabled"
        private const val EXTRA_PASSIVE_AUTH = "isPassiveAuthenticationEnabled"

        /**
         * Kept in the companion because the callback cannot travel inside the intent. Each readNfc
         * call overwrites it, and success or failure clears it.
         */
        private var staticCallback: NfcHandler.NfcCallback? = null
        /**
         * Stays null until onCreate has run startNfcReading, so getApiCredentials returns null
         * before then.
         */
        private var staticApiCredentials: ApiCredentials? = null

        override fun readNfc(
            context: Context,
            docNo: String,
            dateOfBirth: String,
            expireDate: String,
            serverUrl: String,
            transactionID: String,
            isActiveAuthenticationEnabled: Boolean,
            isPassiveAuthenticationEnabled: Boolean,
            callback: NfcHandler.NfcCallback
        ) {
            // Stored before startActivity so the callback is already in place by the time the
            // reader reports anything.
            staticCallback = callback

            val intent = Intent(context, NfcReader::class.java).apply {
                putExtra(EXTRA_DOC_NO, docNo)
                putExtra(EXTRA_DATE_OF_BIRTH, dateOfBirth)
                putExtra(EXTRA_EXPIRE_DATE, expireDate)
                putExtra(EXTRA_SERVER_URL, serverUrl)
                putExtra(EXTRA_TRANSACTION_ID, transactionID)
                putExtra(EXTRA_ACTIVE_AUTH, isActiveAuthenticationEnabled)
                putExtra(EXTRA_PASSIVE_AUTH, isPassiveAuthenticationEnabled)
                // NEW_TASK lets a non-Activity context such as an application context start the
                // screen. CLEAR_TOP removes any activities above an existing NfcReader in the
                // task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(intent)
        }

        @Suppress("unused")
        interface Callback {
            /**
             * Typed as Any, so receivers get the library's CardData object and must cast it
             * themselves.
             */
            fun onSuccess(cardData: Any)
            fun onFailure(throwable: Throwable)
            fun onProgress(percent: Int)
            fun onState(state: Any)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        allowNFCReading()

        // A missing string extra becomes an empty string rather than null, so credentials are
        // always built.
        val docNo = intent.getStringExtra(EXTRA_DOC_NO) ?: ""
        val dateOfBirth = intent.getStringExtra(EXTRA_DATE_OF_BIRTH) ?: ""
        val expireDate = intent.getStringExtra(EXTRA_EXPIRE_DATE) ?: ""
        val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL) ?: ""
        val transactionID = intent.getStringExtra(EXTRA_TRANSACTION_ID) ?: ""
        // When the extra is absent, both authentication flags default to enabled.
        val isActiveAuthenticationEnabled = intent.getBooleanExtra(EXTRA_ACTIVE_AUTH, true)
        val isPassiveAuthenticationEnabled = intent.getBooleanExtra(EXTRA_PASSIVE_AUTH, true)

        startNfcReading(
            docNo,
            dateOfBirth,
            expireDate,
            serverUrl,
            transactionID,
            isActiveAuthenticationEnabled,
            isPassiveAuthenticationEnabled
        )
    }

    private fun startNfcReading(
        docNo: String, dateOfBirth: String, expireDate: String,
        serverUrl: String, transactionID: String,
        isActiveAuthenticationEnabled: Boolean,
        isPassiveAuthenticationEnabled: Boolean,
    ) {
        // Auto-triggering is always switched on, whatever the caller passed.
        staticApiCredentials = ApiCredentials.Builder()
            .mrzDocNo(docNo)
            .mrzBirthDate(dateOfBirth)
            .mrzExpireDate(expireDate)
            .serverUrl(serverUrl)
            .transactionID(transactionID)
            .enableAutoTriggering(true)
            .isActiveAuthenticationEnabled(isActiveAuthenticationEnabled)
            .isPassiveAuthenticationEnabled(isPassiveAuthenticationEnabled)
            .build()
    }

    override fun getCallerActivity(): Activity = this

    override fun getApiCredentials(): ApiCredentials? = staticApiCredentials

    override fun onSuccess(cardData: CardData) {
        staticCallback?.onSuccess(cardData)
        staticCallback = null
        // Only success and failure finish the activity. Progress and state updates leave it open.
        finish()
    }

    override fun onFailure(throwable: Throwable) {
        staticCallback?.onFailure(throwable)
        staticCallback = null
        finish()
    }

    override fun onProgress(progress: Int) {
        staticCallback?.onProgress(progress)
    }

    override fun onState(state: NFCState) {
        staticCallback?.onState(state)
    }
}
