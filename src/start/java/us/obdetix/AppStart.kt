package us.obdetix

import android.app.Activity
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.obdetix.app.R
import us.obdetix.stubs.StandInServer

/**
 * The app's start here: Robolectric creates the application and the launcher activity from the
 * manifest, with the stand-in server up, the location permission granted and a position on the
 * device. Not part of the tests; run it with mvn -B -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandInServer(app.getString(R.string.base_url)).use { server ->
            setPosition(app)
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(launcher.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, launcher).setup().get()
            val webView = webViewOf(activity)
            println("Application: ${app.javaClass.name}, activity: ${type.name}")
            println("Loaded URL: ${shadowOf(webView).lastLoadedUrl}")
            println("User agent: ${webView.settings.userAgentString}")
            shadowOf(Looper.getMainLooper()).idle()
            println("Server recorded: ${server.reports.poll(10, TimeUnit.SECONDS)}")
        }
    }
}
