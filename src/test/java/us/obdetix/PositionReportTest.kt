/*
 * Checks that MainActivity sends the device position to save_gps_server.asp and honours a repeat
 * interval, using StandInServer to capture the requests. The tests also check the location-error
 * toast for a failed request and for a missing permission. setPosition prepares the permission and
 * the last known GPS fix that ShadowLocationServices' client reads.
 */
package us.obdetix

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.edit
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import us.obdetix.app.R
import us.obdetix.common.Constants
import us.obdetix.stubs.StandInServer

/** Grants the location permission and puts a position on the device. */
internal fun setPosition(app: Application) {
    // The stubbed fused client throws SecurityException without this grant and otherwise answers
    // the GPS provider's last known fix.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        // The report test compares these exact values with zero tolerance, so they must come back
        // unchanged.
        latitude = -23.5505
        longitude = -46.6333
    }
    shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
}

@RunWith(RobolectricTestRunner::class)
class PositionReportTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every test starts with permission and a fix; the error test then
     * revokes the permission part-way through.
     */
    @Before
    fun setPosition() = setPosition(app)

    /** Launches MainActivity and returns the bridge that it registered for the page. */
    private fun launch(): WebAppInterface {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work posted during setup, which is where the launch starts its own report.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebAppInterface
    }

    @Test
    fun reportsReachTheServerAndRepeatOnlyAfterTheInterval() {
        // Clears the stored time so the interval cannot hold back the first launch's report.
        AppModule.preferences.edit { remove(Constants.Keys.APP_LAST_LOCATION_UPDATE_TIME) }
        StandInServer(app.getString(R.string.base_url)).use { server ->
            val bridge = launch()
            // The request runs off the test thread, so poll waits up to 10 s; !! fails the test if
            // nothing arrives.
            val onFront = server.reports.poll(10, TimeUnit.SECONDS)!!
            assertEquals(-23.5505, onFront.latitude, 0.0)
            assertEquals(-46.6333, onFront.longitude, 0.0)

            // Called with no argument, the bridge reports again at once; Report is a data class,
            // so the equal check covers latitude, longitude and user agent.
            bridge.updateLocation()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(onFront, server.reports.poll(10, TimeUnit.SECONDS))

            // Nothing may arrive in 500 ms, so neither the new launch nor updateLocation(false)
            // reports while the interval is running.
            launch().updateLocation(false)
            assertNull(server.reports.poll(500, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun aFailedRequestOrNoPermissionShowsTheLocationError() {
        val error = app.getString(R.string.location_error)
        // No StandInServer is running here, so the request fails.
        launch().updateLocation()
        // Waits up to about 200 × 50 ms = 10 s, idling the main looper so the toast that the
        // failed request posts can be shown.
        repeat(200) {
            if (ShadowToast.getTextOfLatestToast() == null) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast())

        // Clears the earlier toast so the next check cannot pass on the stale one.
        ShadowToast.reset()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch().updateLocation()
        // No idling happens, so a denied permission must show the toast during the call itself.
        assertEquals(error, ShadowToast.getTextOfLatestToast())
    }
}
