/*
 * Checks what a launch of MainActivity sets up: the WebView loads base_url with JavaScript on and
 * a WebAppInterface registered as "Android". Its user agent is the stock one followed by tagged
 * install-id and token fields and an end flag, and a second launch yields the identical string.
 */
package us.obdetix

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.obdetix.app.R

/**
 * Expects the WebView to be the first child of the content frame; any other layout makes the cast
 * throw.
 */
internal fun webViewOf(activity: Activity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchLoadsTheSiteWithTheInstallIdInTheUserAgentAndTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertEquals(activity.getString(R.string.base_url), shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadow.getJavascriptInterface("Android") is WebAppInterface)

        val userAgent = webView.settings.userAgentString
        // Group 1 is the stock prefix, group 2 a 36-character lowercase hex-and-dash id, and group
        // 3 the token, which may be empty when none has arrived.
        val shape = Regex("(.*) CONECTE/1\\.0 Notifica ID=([0-9a-f-]{36}) CONECTE/1\\.0 Notifica NOT=(\\S*) " +
                "CONECTE_End_Flag_Notifica")
        val parts = shape.matchEntire(userAgent)!!.groupValues
        // A fresh WebView's agent equals the prefix, so the app appends to the stock agent rather
        // than replacing it.
        assertEquals(WebView(activity).settings.userAgentString, parts[1])
        assertEquals(AppModule.instanceId, parts[2])

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(userAgent, webViewOf(second).settings.userAgentString)
    }
}
