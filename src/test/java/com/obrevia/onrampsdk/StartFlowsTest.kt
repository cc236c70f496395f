/*
 * Starts each flow of OnrampSDK against a GenerateUrlServer and checks where it ends. It ends
 * either in an intent for the widget screen, whose extras carry the flow name, the appId and the
 * URL the server built, or in a failure toast. The result comes back to the main thread from other
 * threads, so both helpers poll with runMainUntil.
 */
package com.obrevia.onrampsdk

import android.app.Activity
import android.content.Intent
import com.obrevia.onrampsdk.example.runMainUntil
import com.obrevia.onrampsdk.network.OnrampApiService
import com.obrevia.onrampsdk.stubs.GenerateUrlServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartFlowsTest {
    private val server = GenerateUrlServer()
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The null walletAddress is left out of the request: the expected URLs echo only
     * appId=5&coinCode=usdt.
     */
    private val params = mapOf("appId" to 5, "coinCode" to "usdt", "walletAddress" to null)

    /**
     * The trailing slash does no harm: aReplyWithoutUrlFails sets a base URL without one and still
     * reaches /generate-url.
     */
    @Before
    fun pointAtServer() = OnrampApiService.setBaseUrl(server.baseUrl + "/")

    @After
    fun stopServer() = server.close()

    private fun assertScreenOpened(from: String, url: Regex) {
        var started: Intent? = null
        // runMainUntil returns false after its 200 rounds, which fails the assertion instead of
        // hanging the test.
        assertTrue(runMainUntil { started = shadowOf(host.application).nextStartedActivity; started != null })
        val screen = started!!
        val loaded = screen.getStringExtra("extra_url")!!
        assertEquals(from, screen.getStringExtra("from"))
        assertEquals(5, screen.getIntExtra("app_id", 0))
        assertTrue(loaded, url.matches(loaded))
    }

    private fun assertToast(text: String) {
        assertTrue(runMainUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun transactionFlowOpensTheWidgetTheServerBuilt() {
        OnrampSDK.startOnrampSDK(host, params)
        // Only the transaction flow adds clientHeight, a number not fixed here; login and KYC add
        // mode=overlay instead.
        assertScreenOpened("startSDK", Regex("${server.baseUrl}/widget/transaction\\?appId=5&coinCode=usdt&origin=OnrampSDKAndroid&clientHeight=\\d+"))
    }

    @Test
    fun loginFlowOpensTheOverlayWidget() {
        OnrampSDK.startOnrampLogin(host, params)
        assertScreenOpened("loginSdk", Regex("${server.baseUrl}/widget/login\\?appId=5&coinCode=usdt&mode=overlay&origin=OnrampSDKAndroid"))
    }

    @Test
    fun kycFlowOpensTheOverlayWidget() {
        OnrampSDK.initiateOnrampKyc(host, params)
        assertScreenOpened("initiateKyc", Regex("${server.baseUrl}/widget/kyc\\?appId=5&coinCode=usdt&mode=overlay&origin=OnrampSDKAndroid"))
    }

    @Test
    fun anErrorAnswerEndsInTheFailureToast() {
        OnrampSDK.startOnrampSDK(host, mapOf("coinCode" to "usdt"))
        // Without appId the server answers 400, and the toast carries both the status and the
        // body.
        assertToast("Failed to start Onramp: API error: 400 - {\"error\":\"appId is required\"}")
    }

    @Test
    fun aReplyWithoutUrlFails() {
        val noUrl = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        noUrl.createContext("/generate-url") { exchange ->
            exchange.sendResponseHeaders(200, 11)
            exchange.responseBody.use { it.write("{\"data\":{}}".toByteArray()) }
        }
        noUrl.start()
        OnrampApiService.setBaseUrl("http://127.0.0.1:${noUrl.address.port}")
        OnrampSDK.initiateOnrampKyc(host, params)
        // The KYC flow words its failure as "Failed to start KYC", unlike the transaction flow's
        // "Failed to start Onramp".
        assertToast("Failed to start KYC: URL not found in response")
        noUrl.stop(0)
    }
}
