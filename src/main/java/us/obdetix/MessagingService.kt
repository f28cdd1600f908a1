/*
 * Handles Firebase Cloud Messaging events. A new token subscribes the app to two topics and is
 * broadcast locally to MainActivity, which saves it. Each incoming message becomes a notification.
 * Tapping it opens the message's data url in whatever app handles it, or opens MainActivity when
 * there is no url. The title and body come from the notification part, or else from the data map,
 * and are URL-decoded when they decode cleanly.
 */
package us.obdetix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.URLDecoder
import java.io.UnsupportedEncodingException
import timber.log.Timber
import us.obdetix.app.R
import us.obdetix.common.Constants

class MessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "br.com.conecte.notifications"
    }

    /**
     * On Android, creating a channel whose id already exists only updates its name and
     * description, so this can run for every message. It returns the id it was given.
     */
    private fun createNotificationChannel(channelId: String, channelName: String): String{
        val chan = NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH)
        chan.enableVibration(true)
        chan.setShowBadge(true)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
        return channelId
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("onNewToken: $token")
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.subscribeToTopic("android")
        firebaseMessaging.subscribeToTopic("all")
        val intent = Intent(Constants.Keys.FCM_TOKEN_READY)
        intent.putExtra(Constants.Keys.FCM_NOTIFICATION_TOKEN, token)
        LocalBroadcastManager.getInstance(ConecteApplication.shared).apply {
            // sendBroadcastSync delivers the intent to the receivers registered at that moment
            // before it returns.
            sendBroadcastSync(intent)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Timber.d("Received message: $remoteMessage")
        Timber.d("Data: ${remoteMessage.data}")
        Timber.d("Notification: ${remoteMessage.notification}")
        Timber.d("Link: ${remoteMessage.notification?.link}")

        val url = remoteMessage.data["url"] ?: ""
        // A non-empty url gives an ACTION_VIEW intent for that URI. An empty or missing url gives
        // an intent for MainActivity.
        val intent = if (url.isEmpty()) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
        }.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        Timber.d("Built intent: $intent")

        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_ONE_SHOT instead.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_ONE_SHOT else PendingIntent.FLAG_IMMUTABLE)

        Timber.d("Notification intent: $pendingIntent")

        // Below Android O no channel is used and the builder gets an empty id. From O on, the
        // string resource is only the channel's visible name, and CHANNEL_ID is the id that is
        // returned.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = getString(R.string.default_notification_channel_id)
            channelId = createNotificationChannel(CHANNEL_ID, channelId)
        }

        // The notification payload takes priority and the data map is the fallback; either value
        // may end up null.
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"]
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"]

        Timber.d("Notification info: title=$title, body=$body")
        var notificationBuilder: NotificationCompat.Builder? = null
        try {
            notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_status_bar_icon_white)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        try {
            // A null or empty title leaves the title unset. Decoding turns "Hello%20World" or
            // "Hello+World" into "Hello World".
            if(title != null) {
                if(title.isEmpty().not()) {
                    notificationBuilder?.setContentTitle(URLDecoder.decode(title, "UTF-8"))
                }
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            // Not URL-encoded, such as a literal "%": shown as sent.
            notificationBuilder?.setContentTitle(title)
        }

        try {
            if(body != null) {
                if(body.isEmpty().not()) {
                    notificationBuilder?.setContentText(URLDecoder.decode(body, "UTF-8"))
                }
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            // As with the title, a body that fails to decode is shown as it was sent.
            notificationBuilder?.setContentText(body)
        }

        if(notificationBuilder != null) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Math.random() is in [0, 1), so the id runs from 0 to Int.MAX_VALUE - 1. Each message
            // therefore usually shows as its own notification and does not replace an earlier one.
            val randomUID = (Math.random() * Int.MAX_VALUE).toInt()
            notificationManager.notify(randomUID, notificationBuilder.build())
        }
    }

}
