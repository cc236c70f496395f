/*
 * Exercises the widget screen as the page and the host see it. Status messages go in through the
 * screen's bridge, and the listener records each event type in order. The tests check when the
 * screen finishes, what the close dialog does, what stopOnrampSDK tears down and how the
 * WebViewClient routes links. idleMain runs the main-thread work that each step posts.
 */
package com.obrevia.onrampsdk

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.example.runMainUntil
import com.obrevia.onrampsdk.listeners.OnrampSDKEventListener
import com.obrevia.onrampsdk.ui.WidgetResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    @Before
    fun registerListener() {
        OnrampSDK.registerOnrampSDKEventListener(object : OnrampSDKEventListener {
            override fun onDataReceived(data: WidgetResponse) {
                events += data.type
            }
        })
    }

    private fun status(type: String) = """{"type":"$type","data":{"msg":"m"},"isOnramp":true}"""

    @Test
    fun screenLoadsTheWidgetAndPassesEventsOnUntilATerminalOneClosesIt() {
        val screen = openWidgetScreen()
        assertEquals("https://widget.example/startSDK", shadowOf(screen.webView).lastLoadedUrl)

        // A pending transaction is passed on to the listener but leaves the screen open; the
        // completed one closes it.
        screen.bridge.receiveStatusUpdates(status("ONRAMP_WIDGET_TX_PENDING"))
        idleMain()
        assertFalse(screen.isFinishing)
        screen.bridge.receiveStatusUpdates(status("ONRAMP_WIDGET_TX_COMPLETED"))
        idleMain()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("ONRAMP_WIDGET_TX_PENDING", "ONRAMP_WIDGET_TX_COMPLETED"), events)
    }

    @Test
    fun closeRequestIsConfirmedFirstUnlessTheAppSkipsTheDialog() {
        val screen = openWidgetScreen()
        screen.bridge.receiveStatusUpdates(status("ONRAMP_WIDGET_CLOSE_REQUEST"))
        // The dialog is shown by work posted to the main thread, so the test waits for it.
        assertTrue(runMainUntil { WebViewActivity.alertDialog.isShowing })
        WebViewActivity.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertFalse(WebViewActivity.alertDialog.isShowing || screen.isFinishing)

        // The companion still holds the same dialog object, so showing it again gives a second
        // chance at Yes.
        WebViewActivity.alertDialog.show()
        WebViewActivity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertTrue(screen.isFinishing)
        assertEquals(listOf("ONRAMP_WIDGET_CLOSE_REQUEST", "ONRAMP_WIDGET_CLOSE_REQUEST_CONFIRMED"), events)

        events.clear()
        // With appId 956556 the close request skips the dialog and closes the screen at once. The
        // confirmed event reaches the listener before the request itself.
        val skipping = openWidgetScreen(appId = 956556)
        skipping.bridge.receiveStatusUpdates(status("ONRAMP_WIDGET_CLOSE_REQUEST"))
        idleMain()
        assertTrue(skipping.isFinishing)
        // The dialog now belongs to the skipping screen, the latest one created, and is not
        // showing.
        assertFalse(WebViewActivity.alertDialog.isShowing)
        assertEquals(listOf("ONRAMP_WIDGET_CLOSE_REQUEST_CONFIRMED", "ONRAMP_WIDGET_CLOSE_REQUEST"), events)
    }

    @Test
    fun stoppingTheSdkTearsDownTheWebViewAndClosesTheScreen() {
        val screen = openWidgetScreen()
        OnrampSDK.stopOnrampSDK()
        idleMain()
        assertTrue(shadowOf(screen.webView).wasDestroyCalled())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun linksOpenOutsideLoadInPlaceOrAreDropped() {
        val screen = openWidgetScreen()
        val webView = screen.webView
        val client = shadowOf(webView).webViewClient
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app)

        assertTrue(client.shouldOverrideUrlLoading(webView, "upi://pay?pa=shop@bank"))
        assertEquals("https://upi://pay?pa=shop@bank", started.nextStartedActivity.dataString)
        val upiApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "upi.app"; name = "Pay" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("gpay://pay")), upiApp)
        assertTrue(client.shouldOverrideUrlLoading(webView, "gpay://pay"))
        assertEquals("gpay://pay", started.nextStartedActivity.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://kyc.example/get-verified"))
        assertEquals("https://kyc.example/get-verified", started.nextStartedActivity.dataString)
        // This wallet link is taken from the WebView yet starts nothing, as the null check below
        // shows; the widget's own link loads in place.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://wallet.example/phantom/connect"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://widget.example/next"))
        assertNull(started.nextStartedActivity)

        // A finished page hides the loading layout.
        client.onPageFinished(webView, "https://widget.example/startSDK")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loadingLayout)!!.visibility)

        val login = openWidgetScreen("loginSdk")
        // In the login flow the same KYC link stays in the WebView instead of opening outside.
        assertFalse(shadowOf(login.webView).webViewClient.shouldOverrideUrlLoading(login.webView, "https://kyc.example/get-verified"))
    }
}
