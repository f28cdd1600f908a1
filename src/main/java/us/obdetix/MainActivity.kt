/*
 * Defines size and time constants and the activity that shows the site in a WebView. onCreate
 * loads the page and registers for tokens. Each token that MessagingService broadcasts is saved;
 * then a new user agent and bridge are built, and the page reloads. onResume asks the current
 * bridge for a location report, which the bridge skips if one was sent less than 15 minutes
 * earlier.
 */
package us.obdetix

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.location.LocationServices
import us.obdetix.app.R
import us.obdetix.common.Constants
import us.obdetix.common.Settings

const val KB= 1024

const val MB = 1024 * KB

const val SECOND = 1000L

/**
 * 60 × 1000 = 60,000 ms, so HOUR is 3,600,000 ms.
 */
const val MINUTE = 60 * SECOND

const val HOUR = 60 * MINUTE

/**
 * The WebView shell around the site at base_url. The page reaches the app through the "Android"
 * JavaScript bridge, and learns the install id and push token from the user agent.
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var webViewUserAgent: String
    /**
     * Replaced on each setUserAgent call, so it holds the bridge built for the latest user agent.
     */
    private lateinit var webAppInterface: WebAppInterface

    /**
     * Receives the token that MessagingService broadcasts, keeps it and hands it to the site.
     */
    private val tokenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent that carries no token is ignored.
            val token = intent.getStringExtra(Constants.Keys.FCM_NOTIFICATION_TOKEN) ?: return
            AppModule.preferences.edit {
                putString(Constants.Keys.FCM_NOTIFICATION_TOKEN, token)
            }
            // The token is saved first because setUserAgent reads it back from preferences. The
            // reload lets the page pick up the new user agent and bridge.
            setUserAgent()
            webView.reload()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        // The WebView's default user agent is kept before any change, so each later setUserAgent
        // call builds on the original text and not on an earlier custom one.
        webViewUserAgent = webView.settings.userAgentString
        // This has to run before onResume, which uses the webAppInterface that it creates.
        setUserAgent()
        webView.loadUrl(getString(R.string.base_url))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(tokenReceiver, IntentFilter(Constants.Keys.FCM_TOKEN_READY))
        ActivityCompat.requestPermissions(this, arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    override fun onResume() {
        super.onResume()
        webAppInterface.updateLocation(false)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver)
        super.onDestroy()
    }

    /**
     * Sets the user agent, and registers a bridge that reports with it; the page gets the new
     * bridge when it loads again.
     */
    private fun setUserAgent() {
        val userAgent = if (Settings.TEST_USER_AGENT_ENABLED) {
            Constants.Strings.TEST_USER_AGENT
        } else {
            val app = Constants.Strings.APP_NAME_USER_AGENT
            // Before any token is saved this gives "", so nothing follows NOT= in the user agent.
            val token = AppModule.preferences.getString(Constants.Keys.FCM_NOTIFICATION_TOKEN, "")
            "$webViewUserAgent $app/1.0 Notifica ID=${AppModule.instanceId} " +
                    "$app/1.0 Notifica NOT=$token ${app}_End_Flag_Notifica"
        }
        webView.settings.userAgentString = userAgent
        webAppInterface = WebAppInterface(this, userAgent, LocationServices.getFusedLocationProviderClient(this))
        // The last report time is read back from preferences, so the 15-minute gap holds across
        // new bridges and app restarts.
        webAppInterface.lastLocationUpdateTime =
            AppModule.preferences.getLong(Constants.Keys.APP_LAST_LOCATION_UPDATE_TIME, 0L)
        webView.addJavascriptInterface(webAppInterface, "Android")
    }
}
