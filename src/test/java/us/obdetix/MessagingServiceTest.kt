/*
 * Feeds RemoteMessages straight into the service that the manifest binds to Firebase's messaging
 * action and inspects the one notification it posts. The tests check the title and body after
 * decoding, the channel, and where a tap leads: MainActivity by default, or an ACTION_VIEW of the
 * message's url. Another test checks that onNewToken reaches the user agent of an activity that is
 * already open.
 */
package us.obdetix

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The service that the manifest declares for Firebase's messaging events, as the host starts it. */
    private fun service(): FirebaseMessagingService {
        // Resolving through the manifest tests whichever class is actually declared for the event,
        // not one named here.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // resolveService gives null when nothing handles the action, and the !! then fails the
        // test.
        val name = app.packageManager.resolveService(event, 0)!!.serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<FirebaseMessagingService>
        return Robolectric.buildService(type, event).create().get()
    }

    private fun deliver(vararg data: Pair<String, String>): Notification {
        // A data-only message; the title, body and url arrive as data keys, not as a notification
        // payload.
        service().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        // single() fails on zero or several notifications, so each delivery must post exactly one.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    }

    @Test
    fun messageIsShownDecodedOnItsChannelAndATapOpensTheApp() {
        // Form-style decoding is expected: %20 and + both become a space and %21 becomes "!".
        val notification = deliver("title" to "Hi%20there", "body" to "Good+news%21")
        assertEquals(MessagingService.CHANNEL_ID, notification.channelId)
        assertEquals("Hi there", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Good news!", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun aLiteralPercentSignIsShownAsSent() {
        // "% o" and "% t" are not valid escapes, so the text must come through unchanged instead
        // of failing to decode.
        val notification = deliver("title" to "50% off", "body" to "Save 10% today")
        assertEquals("50% off", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Save 10% today", notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aTapOnAMessageWithAUrlOpensItInAViewer() {
        val notification = deliver("title" to "News", "url" to "https://example.com/news")
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("https://example.com/news", tap.dataString)
    }

    @Test
    fun aNewTokenReachesTheOpenActivitysUserAgent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity exists before the token arrives, so the token must be pushed into the live
        // WebView, not only picked up at the next launch.
        service().onNewToken("token-42")
        assertTrue(webViewOf(activity).settings.userAgentString.contains(" Notifica NOT=token-42 "))
    }
}
