/*
 * Stand-in for Google Play services' location backend, which Robolectric doesn't have. Listed in
 * robolectric.properties, so it applies to every Robolectric run: LocationServices hands out a
 * client whose lastLocation answers the position that the platform's LocationManager holds, and
 * throws SecurityException, as Play services does, while the app has no location permission.
 */
package us.obdetix.stubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {

    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            client(activity)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            client(context)

        private fun client(context: Context): FusedLocationProviderClient {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                when (method.name) {
                    "getLastLocation" -> if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
                    } else {
                        throw SecurityException("Client must have a location permission")
                    }
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as FusedLocationProviderClient
        }

        private fun granted(context: Context, permission: String) =
            context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
