package com.obrevia.onrampsdk

import android.os.Looper
import android.webkit.WebView
import com.obrevia.onrampsdk.activities.WebViewActivity
import com.obrevia.onrampsdk.interfaces.JavaScriptInterface
import com.obrevia.onrampsdk.utils.OnrampSDKManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opens the widget screen as the SDK does, with Android's part played by starting the intent sent.
 */
fun openWidgetScreen(from: String = "startSDK", appId: Int = 7): WebViewActivity {
    val app = RuntimeEnvironment.getApplication()
    OnrampSDKManager.openWebView(app, "https://widget.example/$from", from, appId)
    return Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
}

val WebViewActivity.webView: WebView get() = findViewById(R.id.webView)!!

/** The page's view of the bridge that the screen registered. */
val WebViewActivity.bridge get() = shadowOf(webView).getJavascriptInterface("Android") as JavaScriptInterface

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
