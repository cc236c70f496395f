/*
 * Drives the NFC read that a page asks for. initiateNfc on the screen's bridge either answers with
 * an error at once or starts NfcReader. When the reader starts, the test plays its steps one
 * main-looper task at a time and keeps each new message the screen posts. The checks come in
 * order: a registered handler, NFC present and on, a transaction id, filled fields, then dates the
 * reader can use.
 */
package com.obrevia.onrampsdk

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import java.time.Duration
import com.obrevia.onrampsdk.activities.NfcReader
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.nfc.NfcManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NfcReadingTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * NfcManager's handler is global, so it is set before each test;
     * eachCheckAnswersThePageWithItsError removes it and sets it back.
     */
    @Before
    fun registerReader() = NfcManager.registerHandler(NfcReader)

    /**
     * Both shadows are needed: without the feature the read ends in NFC_NOT_SUPPORTED, as
     * deviceWithoutNfcIsNotSupported shows.
     */
    private fun screenWithNfc(): WebViewActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        return openWidgetScreen()
    }

    private fun WebViewActivity.lastSent() = shadowOf(webView).lastEvaluatedJavascript

    private fun error(message: String) = "window.postMessage({\"type\":\"nfcResponse\",\"status\":\"error\",\"message\":\"$message\"}, '*')"

    /** Asks for a read and plays Android's part for the reader screen; returns each message the page got. */
    private fun WebViewActivity.read(transactionId: String, documentNo: String, dob: String): List<String?> {
        bridge.initiateNfc("startNfc", transactionId, documentNo, dob, "300101")
        // If no reader was started, a check failed first, and its single error is already the last
        // script evaluated.
        val reader = shadowOf(app).nextStartedActivity ?: return listOf(lastSent())
        Robolectric.buildActivity(NfcReader::class.java, reader).setup()
        val looper = shadowOf(Looper.getMainLooper())
        val sent = mutableListOf<String?>()
        // Running one task at a time, instead of idle(), lets each progress message be seen before
        // the next one replaces it. A message equal to the previous one is kept only once.
        while (looper.nextScheduledTaskTime != Duration.ZERO) {
            looper.runToNextTask()
            if (sent.lastOrNull() != lastSent()) sent += lastSent()
        }
        return sent
    }

    @Test
    fun readPassportReportsProgressThenTheCardData() {
        val sent = screenWithNfc().read("tx-1", "P1234567", "900101")
        assertEquals("window.postMessage({\"type\":\"nfcProgress\",\"progressPercent\":\"25\"}, '*')", sent.first())
        assertEquals(
            "window.postMessage({\"type\":\"nfcResponse\",\"status\":\"success\",\"message\":" +
                "\"{\\\"documentNumber\\\":\\\"P1234567\\\",\\\"birthDate\\\":\\\"900101\\\",\\\"expireDate\\\":\\\"300101\\\"}\"}, '*')",
            sent.last())
        // Four progress steps, 25 to 100, plus the final answer make five.
        assertEquals(5, sent.size)
    }

    @Test
    fun deviceWithoutNfcIsNotSupported() {
        assertEquals(listOf(error("NFC_NOT_SUPPORTED")), openWidgetScreen().read("tx-1", "P1234567", "900101"))
    }

    @Test
    fun eachCheckAnswersThePageWithItsError() {
        val screen = screenWithNfc()
        NfcManager.unregisterHandler()
        assertEquals(listOf(error("NFC_NOT_SUPPORTED")), screen.read("tx-1", "P1234567", "900101"))
        NfcManager.registerHandler(NfcReader)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        assertEquals(listOf(error("NFC_NOT_ENABLED")), screen.read("tx-1", "P1234567", "900101"))
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        assertEquals(listOf(error("Transaction Id not found")), screen.read("", "P1234567", "900101"))
        assertEquals(listOf(error("Please fill all the fields")), screen.read("tx-1", "", "900101"))
        // The reader checks the date after it starts, so this error comes one step later instead
        // of at once.
        assertEquals(listOf(error("Birth and expiry dates must be YYMMDD")), screen.read("tx-1", "P1234567", "1990-01-01"))
    }
}
