/*
 * Stand-in for the reader screen of the NFC passport library io.udentify.android.nfc, which no
 * registry here serves, and for the passport chip; the README names it. Once reading is allowed
 * and the screen resumes with auto-triggering credentials, it reads as a device would, a step every
 * fifth of a second on the main thread: its states, its progress up to 100, then the card data. A
 * birth or expiry date that is not six digits (YYMMDD) can't form the chip's access key and fails.
 */
package io.udentify.android.nfc.reader

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.udentify.android.nfc.ApiCredentials
import io.udentify.android.nfc.CardData

enum class NFCState { READING, DONE }

abstract class NFCReaderActivity : Activity() {

    private var readingAllowed = false

    protected fun allowNFCReading() {
        readingAllowed = true
    }

    abstract fun getCallerActivity(): Activity
    abstract fun getApiCredentials(): ApiCredentials?
    abstract fun onSuccess(cardData: CardData)
    abstract fun onFailure(throwable: Throwable)
    abstract fun onProgress(progress: Int)
    abstract fun onState(state: NFCState)

    override fun onResume() {
        super.onResume()
        val credentials = getApiCredentials()
        if (!readingAllowed || credentials == null || !credentials.autoTriggering) return
        val handler = Handler(Looper.getMainLooper())
        val yymmdd = Regex("\\d{6}")
        if (!credentials.mrzBirthDate.matches(yymmdd) || !credentials.mrzExpireDate.matches(yymmdd)) {
            handler.postDelayed({ onFailure(IllegalArgumentException("Birth and expiry dates must be YYMMDD")) }, STEP_MILLIS)
            return
        }
        handler.post { onState(NFCState.READING) }
        for (step in 1..4) {
            handler.postDelayed({ onProgress(step * 25) }, step * STEP_MILLIS)
        }
        handler.postDelayed({
            onState(NFCState.DONE)
            onSuccess(CardData(credentials.mrzDocNo, credentials.mrzBirthDate, credentials.mrzExpireDate))
        }, 5 * STEP_MILLIS)
    }

    private companion object {
        const val STEP_MILLIS = 200L
    }
}
